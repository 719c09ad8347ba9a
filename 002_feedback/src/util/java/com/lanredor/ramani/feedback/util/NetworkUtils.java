package com.lanredor.ramani.feedback.util;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class NetworkUtils {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * POSTs the body to the URL. An IOException when the call fails.
     */
    public static ResponseBody sendRequest(String url, RequestBody body) throws IOException {
        return client.newCall(new Request.Builder().url(url).post(body).build()).execute().body();
    }
}
