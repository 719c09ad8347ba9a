/*
 * Requests a vertical profile of a map layer at one point and returns the raw HTTP body, either
 * directly or through a background task that reports to a listener. The direct call needs an
 * authenticated session, builds the query parameters, tries to add a TIME value from the layer's
 * metadata, and sends the request to a URL built from the database name and the layer ID. The task
 * variant runs the direct call on a worker thread and keeps the body as text for JSON or as a
 * stream for PNG and SVG. It then hands the outcome to the listener on the main thread. Overloads
 * without a CRS use "CRS:84".
 */
package com.lanredor.ramani.mapsapi.services.references;

import android.text.TextUtils;

import com.lanredor.ramani.mapsapi.services.RMMapInfo;
import com.lanredor.ramani.mapsapi.services.RMMapServices;
import com.lanredor.ramani.mapsapi.services.RMParams;
import com.lanredor.ramani.mapsapi.services.RMServicesManager;
import com.lanredor.ramani.mapsapi.utils.AsyncTaskHelper;
import com.lanredor.ramani.mapsapi.utils.RMUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;

public class RMVerticleProfile {
    /**
     * Tag passed with every listener callback so the listener can tell which service answered.
     */
    private RMMapServices.Task TASK_VERTICLE = RMMapServices.Task.VERTICLE;

    private final RMMapServices.RMServiceListener listener;

    // constructor
    public RMVerticleProfile(RMMapServices.RMServiceListener listener) {
        this.listener = listener;
    }

    // Requests the vertical profile of a layer at the given point
    public ResponseBody getVerticle(
            GeoPoint point,
            String layerID,
            RMMapInfo.Type type,
            String crs
    ) throws Exception {
        // Checked before any parameter or metadata work, so an unauthenticated call fails fast
        // with an exception instead of a request.
        if (!RMServicesManager.isAuth()) {
            throw new Exception("Missing Token");
        }

        Map<String, String> params = new HashMap<>();
        params.put("REQUEST", RMParams.RequestType.GetVerticalProfile.name());
        params.put("LAYER", layerID);
        params.put("CRS", crs);
        params.put("FORMAT", RMUtils.getFormat(type));

        // Longitude comes first, then latitude, joined by an already percent-encoded space;
        // longitude 20.0 and latitude 10.0 give "20.0%2010.0".
        params.put("POINT", point.getLongitude() + "%20" + point.getLatitude());

        // A metadata failure is only logged, and the request then goes out without TIME; a null
        // nearestTimeIso sends TIME as an empty string instead.
        try {
            String resultMetadata = new RMMetadata(listener).getMetadata(layerID);
            JSONObject jsonMetadata = new JSONObject(resultMetadata);
            String nearestTimeIso = jsonMetadata.isNull("nearestTimeIso") ? "" : jsonMetadata.getString("nearestTimeIso");
            params.put("TIME", nearestTimeIso);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the part of the layer ID before its first dot forms the path segment, so "abc.temp"
        // becomes ".../wms/<database>/abc"; an ID without a dot is used whole.
        String URL = "https://cloud.ramani.lanredor.com/wms/" + RMServicesManager.getDatabase() + "/" + layerID.split("\\.")[0] + "?" + RMServicesManager.urlParam(params, true);

        return RMServicesManager.sendRequest(URL);
    }

    public ResponseBody getVerticle(
            GeoPoint point,
            String layerID,
            RMMapInfo.Type type
    ) throws Exception {
        return getVerticle(point, layerID, type, "CRS:84");
    }

    // Runs the vertical profile request in the background and reports to the listener
    public void getVerticleTask(
            GeoPoint point,
            String layerID,
            RMMapInfo.Type type,
            String crs
    ) {
        new AsyncTaskHelper() {
            private String responseStr;
            private InputStream inputStream;
            private String errorMessage;

            @Override
            public void doInBackground() {
                super.doInBackground();

                try {
                    ResponseBody responseBody = getVerticle(point, layerID, type, crs);
                    if (responseBody != null) {
                        // Any other type leaves both fields null, so the listener receives no
                        // callback for it.
                        switch (type) {
                            case JSON:
                                responseStr = responseBody.string();
                                break;
                            case PNG:
                            case SVG:
                                // The stream is not read here; the listener gets it as it is and
                                // reads it.
                                inputStream = responseBody.byteStream();
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Falls back to the exception's toString when it has no message, so any thrown
                    // exception still leads to onFailed.
                    errorMessage = Objects.toString(e.getMessage(), e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
                if (listener != null) {
                    // Failure is reported when a request threw; a null body reaches the listener
                    // as a null result.
                    if (!TextUtils.isEmpty(errorMessage)) {
                        listener.onFailed(TASK_VERTICLE, errorMessage);
                    } else {
                        switch (type) {
                            case JSON:
                                listener.onStringResult(TASK_VERTICLE, responseStr);
                                break;
                            case PNG:
                            case SVG:
                                listener.onByteResult(TASK_VERTICLE, inputStream);
                                break;
                        }
                    }
                }
            }
        }.start();
    }

    public void getVerticleTask(
            GeoPoint point,
            String layerID,
            RMMapInfo.Type type
    ) {
        getVerticleTask(point, layerID, type, "CRS:84");
    }

}
