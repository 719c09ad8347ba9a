/*
 * Sends blocking HTTP requests to the geo API and turns the replies into strings or JSON.
 * sendRequest GETs a URL and returns the raw response stream, and convertStreamToString reads that
 * stream into text. getMetadata, convertLayer and sqlApi build their URLs from RSMapServices'
 * static USERNAME, TOKEN and WMS_SERVICE_PARAMETERS. Failures come back as null, except in
 * convertLayer, which falls back to the layer name it was given.
 */
package com.lanredor.ramani.api.android;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestServices {
    private final String TAG = RSMapServices.class.getSimpleName();
    private String WMS_URL = "https://geo-api.example/ddl/wms?";

    protected InputStream sendRequest(String url) {

        // permitAll replaces the calling thread's policy so that network I/O does not throw
        // NetworkOnMainThreadException; the relaxed policy stays in force on that thread
        // afterwards.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            // A URL without a scheme is a bare query string and is prefixed with WMS_URL.
            if (url.indexOf("://") < 0) // a bare query string is sent to the WMS endpoint
            {
                URLEncoder.encode(url, "utf-8");
                url = WMS_URL + url;
            }
            // the query may carry the access token, so only the part before it is logged
            int queryStart = url.indexOf('?');
            Log.e("sendRequest", "url : " + (queryStart < 0 ? url : url.substring(0, queryStart)));
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);

            try {
                HttpResponse response = httpclient.execute(httpget);
                if (response == null) {
                    Log.e(TAG, "Unable to complete your request");
                    return null;
                }
                // The caller owns the returned stream; convertStreamToString closes it once it has
                // read to the end.
                return response.getEntity().getContent();
            } catch (ClientProtocolException e) {
                Log.e(TAG, "Caught ClientProtocolException " + e.getMessage());
                return null;
            } catch (IOException e) {
                // IOException and other exceptions fall through to the null return below.
                Log.e(TAG, "Caught IOException " + e.getMessage());
            } catch (Exception ex) {
                Log.e(TAG, "Caught Exception " + ex.getMessage());
            }
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes parameters verbatim as the request body in the platform default charset and rejoins
     * the reply lines with '\n', so the text always ends with a newline; any exception gives null.
     */
    protected String sendPostRequest(String reqUrl, String parameters) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        BufferedReader reader = null;

        try {
            URL url = new URL(reqUrl);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(parameters);
            wr.flush();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;

            // Read Server Response
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n"); // Append server response in
                // string
            }
            return sb.toString();
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Asks the API to resolve a layer id to a layer name. Failure, "success" false, or a missing
     * "success" key (JSONException) all return the argument object unchanged.
     */
    protected String convertLayer(String layer) {
        String url = "https://geo-api.example/cloud/api/v1/baselayerjs/convertlayer?uname=" + RSMapServices.USERNAME + "&layerid=" + layer;
        InputStream inputStream = sendRequest(url);
        String result = convertStreamToString(inputStream);
        String layerName = layer;
        if (result == null) { // the request failed
            return layerName;
        }
        try {
            JSONObject jsonObj = new JSONObject(result);
            Boolean success = jsonObj.getBoolean("success");
            if (success) {
                layerName = jsonObj.getString("layer");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return layerName;

    }

    /**
     * readLine strips line terminators, so "a\nb" comes back as "ab". A null stream gives null,
     * while a read error returns whatever text was read before the error.
     */
    protected String convertStreamToString(InputStream is)
    {
        String line = "";
        StringBuilder total = new StringBuilder();
        if (is != null) {
            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                try {

                    while ((line = rd.readLine()) != null) {
                        total.append(line);
                    }
                    rd.close();
                } catch (Exception e) {
                    Log.e("Exception :", e.toString());
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }
        return total.toString();
    }

    public JSONObject getMetadata(String Layer) {
        String layer = Layer;
        String url = "";
        if (Layer.indexOf("ddl.") > -1) {
            layer = convertLayer(Layer);
        }

        // The token is checked only after conversion, so a "ddl." layer still triggers the
        // convertlayer request when no token is set.
        if (RSMapServices.TOKEN.isEmpty()) {
            return null;
        }
        // Reference comparison: true when no conversion ran or convertLayer returned the same
        // object. Such names without '/' use the REST meta path; all others build a WMS
        // GetMetadata query.
        if (layer == Layer && Layer.indexOf("/") <= -1) {
            url = "https://geo-api.example/cloud/api/v1/meta/" + RSMapServices.USERNAME + "/" + Layer;
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("item", "layerDetails");
            params.put("layerName", layer);
            params.put("time", "");
            params.put("request", "GetMetadata");
            // urlStr returns a bare query string with no scheme, so sendRequest prefixes it with
            // WMS_URL.
            url = urlStr(params);
        }
        InputStream inputStream = sendRequest(url);
        String metaData = convertStreamToString(inputStream);
        if (metaData == null) { // the request failed
            return null;
        }
        try {
            return new JSONObject(metaData);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Merges the shared parameters into the caller's own map, overwriting equal keys, then joins
     * the pairs in HashMap order with a trailing '&'; e.g. {item=layerDetails} alone becomes
     * "item=layerDetails&".
     */
    protected String urlStr(Map<String, String> params)
    {
        if (RSMapServices.WMS_SERVICE_PARAMETERS != null) {
            params.putAll(RSMapServices.WMS_SERVICE_PARAMETERS);
        }
        Iterator iterator = params.keySet().iterator();
        String url = "";
        while(iterator.hasNext()) {
            Object key = iterator.next();
            Object value = params.get(key);
            url += key + "=" + value + "&";
        }
        return url;
    }

    /**
     * URL-encodes the SQL as UTF-8 and sends the token in the query. The method returns null on a
     * failed request, or when the reply is not a JSON object, for example a JSON array.
     */
    public JSONObject sqlApi(String sqlQuery)
    {
        try {
            // URLEncoder encodes spaces as '+', which is form encoding rather than %20.
            String sql = URLEncoder.encode(sqlQuery, "utf-8");
            String url = "https://geo-api.example/cloud/api/v1/sql/" + RSMapServices.USERNAME + "?q=" + sql + "&token=" + RSMapServices.TOKEN;

            InputStream is = sendRequest(url);
            String result = convertStreamToString(is);
            if (result == null) {
                return null;
            } else {
                return new JSONObject(result);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
