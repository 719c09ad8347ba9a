package com.lanredor.ramani.mapsapi.services;

import com.lanredor.ramani.mapsapi.account.RMAccountManager;
import com.lanredor.ramani.mapsapi.utils.RMUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Account state and HTTP of the map services: the checked account, the token it was given, and
 * the WMS parameters that every request shares.
 */
public class RMServicesManager {

    private static final String TAG = "RMServicesManager";
    private static final String CHECK_KEY_URL = "https://cloud.geoservice.example/users/index.php/home/checkkey";

    private static final OkHttpClient client = new OkHttpClient();
    private static final Map<String, String> sharedParams = new HashMap<>();
    private static RMAccountManager.RMAccountModel account;
    private static String key = "";

    /**
     * Asks the service whether the account's API key is valid and keeps the account and the
     * token it issues. A failed check leaves no token, so isAuth() is false.
     */
    public static void checkAccount(RMAccountManager.RMAccountModel accountModel) {
        account = accountModel;
        key = "";
        try {
            String url = CHECK_KEY_URL + "?username=" + accountModel.getUsername() + "&apikey=" + accountModel.getApiKey();
            JSONObject result = new JSONObject(sendRequest(url).string());
            if (result.getBoolean("success")) {
                key = result.getString("token");
            }
        } catch (Exception e) {
            RMUtils.logging(TAG, "checkAccount : " + e.toString());
        }
    }

    public static boolean isAuth() {
        return !key.isEmpty();
    }

    public static String getUsername() {
        return account != null ? account.getUsername() : "";
    }

    public static String getDatabase() {
        return account != null ? account.getDatabase() : "";
    }

    public static String getKey() {
        return key;
    }

    public static void setParams(Map<String, String> params) {
        sharedParams.putAll(params);
    }

    public static void clearParams() {
        sharedParams.clear();
    }

    /**
     * @return "k=v&…" of params and the token, and of the shared params when useParam is true;
     * a shared param replaces a given one of the same name. Values are sent as they are.
     */
    public static String urlParam(Map<String, String> params, boolean useParam) {
        Map<String, String> all = new LinkedHashMap<>(params);
        if (useParam) {
            all.putAll(sharedParams);
        }
        all.put("token", key);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : all.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(param.getKey()).append("=").append(param.getValue());
        }
        return query.toString();
    }

    public static ResponseBody sendRequest(String url) throws IOException {
        return sendRequest(new Request.Builder().url(url).build());
    }

    public static ResponseBody sendRequest(String url, RequestBody body) throws IOException {
        return sendRequest(new Request.Builder().url(url).post(body).build());
    }

    public static ResponseBody sendRequest(Request request) throws IOException {
        return client.newCall(request).execute().body();
    }

    /**
     * @return the body of a form POST of data, sent as it is
     */
    public static String sendPostRequest(String url, String data) throws IOException {
        return sendRequest(url, RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), data)).string();
    }
}
