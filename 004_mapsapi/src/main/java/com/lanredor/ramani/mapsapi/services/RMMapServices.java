/*
 * Runs map and dataset service requests off the main thread and reports their results back through
 * listener callbacks. Each public request method wraps one or more RMMapInfo calls in an anonymous
 * AsyncTask on the shared thread pool executor, then reports from onPostExecute on the main
 * thread, tagged with a Task value. Results arrive as text, string lists or unread byte streams,
 * depending on the call and the requested type. The listener fields are read only when a task
 * finishes, while query params and the date are held statically in RMServicesManager and
 * RMMapInfo, so they are shared by every instance and every request still in flight.
 */
package com.lanredor.ramani.mapsapi.services;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.lanredor.ramani.mapsapi.utils.RMUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

/**
 * Silences the lint warning that each anonymous AsyncTask below keeps a reference to this instance
 * until it finishes.
 */
@SuppressLint("StaticFieldLeak")
public class RMMapServices {

    /**
     * Tags tell a shared listener which request a callback belongs to. OPeNDAP is shared by two
     * methods and STORE by three overloads, so the tag alone does not always identify the call.
     */
    public enum Task {
        POINT_PROFILE, TRANSECT, VERTICLE, TIME_SERIES, LAYER_ATTR, AREA, SQL_API, SPARQL,
        STORE,SEARCH, OPeNDAP, MAP, LIST_DATASET, LEGEND_GRAPHIC, MOSAIC
    }

    /**
     * Every method is called from onPostExecute, so it runs on the main thread. Which method fires
     * depends on the request: getPointProfile can fire onStringArrayResult and then onFailed for
     * the same batch.
     */
    public interface RMServiceListener {
        void onStringResult(Task task, String result);
        void onStringArrayResult(Task task, ArrayList<String> strings);
        /**
         * The stream comes from an OkHttp ResponseBody and is handed over unread, so the receiver
         * owns it and has to read and close it.
         */
        void onByteResult(Task task, InputStream bytes);
        void onFailed(Task task, String error);
    }

    /**
     * Separate from RMServiceListener because only getAnimation reports through it, with one
     * stream per time step.
     */
    public interface AnimationListener {
        void onGetAnimation(ArrayList<InputStream> inputStream);
    }

    /**
     * Read when each task finishes, not when it starts, so whichever listener is set at completion
     * gets the result. While it is null, results are dropped with no other trace.
     */
    private RMServiceListener listener;
    private AnimationListener animationListener;

    /**
     * Replaces any earlier listener. One instance has a single listener shared by all its
     * requests.
     */
    public void setRMServiceListener(RMServiceListener _listener) {
        listener = _listener;
    }

    /**
     * Both the profile text and the error text come back as the task result. The message field
     * alone decides which callback gets it.
     */
    public void getPoint(final GeoPoint point, final String layerID, final RMMapInfo.Type type) {

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            // Stays empty unless the catch block runs, so an empty value marks success.
            String message = "";

            @Override
            protected String doInBackground(String... strings) {
                try {
                    return RMMapInfo.getPointProfile(point, layerID, RMUtils.getFormat(type));
                } catch (Exception e) {
                    // When getMessage() is null, the text falls back to e.toString(), which
                    // carries the exception class name, so a failure still leaves the message
                    // non-empty.
                    message = Objects.toString(e.getMessage(), e.toString());
                    return message;
                }
            }

            @Override
            protected void onPostExecute(String s) {
                // With no listener set, the result is discarded.
                if (listener != null) {
                    if (message.isEmpty()) {
                        listener.onStringResult(Task.POINT_PROFILE, s);
                    } else {
                        listener.onFailed(Task.POINT_PROFILE, s);
                    }
                }
                super.onPostExecute(s);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs every model one after another in a single task and reports once. Only successful
     * responses go into the result list, in input order, so an index in the result need not match
     * the index in data once a request fails.
     */
    public void getPointProfile(final ArrayList<RMServicesModel> data) {

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            // Filled on the background thread and read in onPostExecute. AsyncTask makes writes
            // from doInBackground visible there.
            ArrayList<String> result = new ArrayList<>();

            @Override
            protected String doInBackground(String... strings) {

                StringBuilder errorMessage = new StringBuilder();

                // A failure in one model is caught inside the loop, so the remaining models are
                // still requested.
                for (RMServicesModel model : data) {
                    try {
                        // The params go through a static call, so they are not tied to this task.
                        // A model with empty params reuses whatever params were set last,
                        // including ones set by other requests.
                        // The lock keeps other tasks' params out between the set and this request.
                        synchronized (RMServicesManager.class) {
                            if (!model.getParams().isEmpty()) {
                                setParams(model.getParams());
                            }
                            result.add(RMMapInfo.getPointProfile(model.getPoint(), model.getLayerID(), RMUtils.getFormat(model.getType())));
                        }
                    } catch (Exception e) {
                        // A separator goes in only once text exists. For example, failures
                        // "timeout" then "404" give "timeout;404". A null message is appended as
                        // the text null.
                        errorMessage.append(errorMessage.toString().isEmpty() ? "" : ";").append(e.getMessage());
                    }
                }
                // An empty string means every model succeeded.
                return errorMessage.toString();
            }

            @Override
            protected void onPostExecute(String s) {
                if (listener != null) {
                    // The list is always delivered, even when it is empty because every request
                    // failed. Any errors then follow as a separate onFailed call.
                    listener.onStringArrayResult(Task.POINT_PROFILE, result);
                    if (!s.isEmpty()) listener.onFailed(Task.POINT_PROFILE, s);
                }
                super.onPostExecute(s);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Expands each model into a square grid of nearby points and requests profiles for every grid
     * point.
     */
    public void getPointCube(final ArrayList<RMServicesModel> data, int grid) {
        // Only odd grid sizes of at least 3 are handled
        if (grid < 3 || grid % 2 == 0) return;

        // Each source model becomes its own batch, so the listener gets one onStringArrayResult
        // per input model. The batches can finish in any order.
        for (RMServicesModel m : data) {
            final ArrayList<RMServicesModel> models = new ArrayList<>();
            // The same offset list is used for both axes, so n offsets give n×n points.
            ArrayList<Float> index = RMUtils.getCubeIndex(grid, m.getRadius());
            for (Float i : index) {
                for (Float u : index) {
                    // The outer offset shifts latitude and the inner one shifts longitude. If the
                    // offsets were -0.1, 0 and 0.1 around (10, 20), the first point is (9.9, 19.9)
                    // and the last is (10.1, 20.1), giving 9 points in all.
                    double lat = m.getPoint().getLatitude() + i;
                    double lon = m.getPoint().getLongitude() + u;
                    // Params, layer, type and radius are copied unchanged, so each grid point is
                    // requested the way its source model would be.
                    models.add(new RMServicesModel(new GeoPoint(lat, lon), m.getLayerID(), m.getType(), m.getParams(), m.getRadius()));
                }
            }
            // Starts a separate background task per source model rather than one task for all of
            // them.
            getPointProfile(models);
        }
    }

    /**
     * Requests a profile along a path of points. The type picks both the response format and
     * whether the listener gets text or a stream.
     */
    public void getTransect(final ArrayList<GeoPoint> bBox, final String layerID, final RMMapInfo.Type type) {

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            // Only one of result and inputStream is set per run, matching the branch that
            // onPostExecute picks from the same type.
            private String result;
            private InputStream inputStream;
            private Task task = Task.TRANSECT;

            @Override
            protected String doInBackground(String... strings) {

                String message = "";

                try {

                    ResponseBody responseBody = RMMapInfo.getTransect(bBox, layerID, RMUtils.getFormat(type));

                    // JSON is read fully into a String on the background thread. PNG, SVG and any
                    // other type are passed on as an unread stream.
                    switch (type) {
                        case JSON:
                            result = responseBody.string();
                            break;
                        case PNG:
                        case SVG:
                        default:
                            inputStream = responseBody.byteStream();
                            break;
                    }
                } catch (Exception e) {
                    // The same fallback as in getPoint keeps the failure text non-empty. The stack
                    // trace is also printed.
                    message = Objects.toString(e.getMessage(), e.toString());
                    e.printStackTrace();
                }

                return message;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (listener != null) {
                    // A non-empty return value means the request failed. Otherwise the type check
                    // repeats the choice made in doInBackground.
                    if (!s.isEmpty()) {
                        listener.onFailed(task, s);
                    } else if (type.equals(RMMapInfo.Type.JSON)) {
                        listener.onStringResult(task, result);
                    } else {
                        listener.onByteResult(task, inputStream);
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow as getTransect, but for a single point, tagged VERTICLE.
     */
    public void getVerticleProfile(final GeoPoint point, final String layerID, final RMMapInfo.Type type) {

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            private String result;
            private InputStream inputStream;
            private Task task = Task.VERTICLE;

            @Override
            protected String doInBackground(String... strings) {

                String message = "";

                try {
                    ResponseBody responseBody = RMMapInfo.getVerticleProfile(point, layerID, RMUtils.getFormat(type));
                    switch (type) {
                        case JSON:
                            result = responseBody.string();
                            break;
                        case PNG:
                        case SVG:
                        default:
                            inputStream = responseBody.byteStream();
                            break;
                    }
                } catch (Exception e) {
                    message = Objects.toString(e.getMessage(), e.toString());
                    e.printStackTrace();
                }

                return message;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (listener != null) {
                    if (!s.isEmpty()) {
                        listener.onFailed(task, s);
                    } else if (type.equals(RMMapInfo.Type.JSON)) {
                        listener.onStringResult(task, result);
                    } else {
                        listener.onByteResult(task, inputStream);
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow as getTransect, but for a single point, tagged TIME_SERIES.
     */
    public void getTimeSeriesProfile(final GeoPoint point, final String layerID, final RMMapInfo.Type type) {

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            private String result;
            private InputStream inputStream;
            private Task task = Task.TIME_SERIES;

            @Override
            protected String doInBackground(String... strings) {

                String message = "";

                try {

                    ResponseBody responseBody = RMMapInfo.getTimeSeriesProfile(point, layerID, RMUtils.getFormat(type));

                    switch (type) {
                        case JSON:
                            result = responseBody.string();
                            break;
                        case PNG:
                        case SVG:
                        default:
                            inputStream = responseBody.byteStream();
                            break;
                    }
                } catch (Exception e) {
                    message = Objects.toString(e.getMessage(), e.toString());
                    e.printStackTrace();
                }

                return message;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (listener != null) {
                    if (!s.isEmpty()) {
                        listener.onFailed(task, s);
                    } else if (type.equals(RMMapInfo.Type.JSON)) {
                        listener.onStringResult(task, result);
                    } else {
                        listener.onByteResult(task, inputStream);
                    }
                }
            }
        };


        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces the animation listener, which only getAnimation reads.
     */
    public void setAnimationListener(AnimationListener _listener) {
        animationListener = _listener;
    }

    /**
     * Fetches one stream per entry of timeStep. No failure callback exists here: on an exception,
     * the listener gets the empty list created just before the call.
     */
    public void getAnimation(final String layerIDMap, final String[] timeStep) {

        AsyncTask<Boolean, Void, Boolean> task = new AsyncTask<Boolean, Void, Boolean>() {

            ArrayList<InputStream> inputStreams;

            @Override
            protected Boolean doInBackground(Boolean... booleans) {

                try {
                    // Setting an empty list first means the listener gets an empty list, not null,
                    // when getAnimation throws.
                    inputStreams = new ArrayList<>();
                    inputStreams = RMMapInfo.getAnimation(layerIDMap, timeStep);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The Boolean result is not used. onPostExecute reads the inputStreams field
                // instead.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (animationListener != null) {
                    animationListener.onGetAnimation(inputStreams);
                }
                super.onPostExecute(aBoolean);
            }
        };


        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the attributes as the toString() text of whatever getLayerAttributes returns.
     */
    public void getLayerAttributes(final String layerID) {

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            String result;
            Task task = Task.LAYER_ATTR;

            @Override
            protected String doInBackground(String... strings) {

                String message = "";

                try {
                    // A null return here throws inside the try, so it is reported as a failure.
                    result = RMMapInfo.getLayerAttributes(layerID).toString();
                } catch (Exception e) {
                    message = Objects.toString(e.getMessage(), e.toString());
                }

                return message;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (listener != null) {
                    if (!s.isEmpty()) {
                        listener.onFailed(task, s);
                    } else {
                        listener.onStringResult(task, result);
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the legend image for a layer and always hands it over as a stream.
     */
    public void getLegendGraphic(final String layerID) {

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            Task task = Task.LEGEND_GRAPHIC;
            InputStream inputStream;

            @Override
            protected String doInBackground(String... strings) {

                String message = "";

                try {
                   inputStream = RMMapInfo.getLegendGraphic(layerID).byteStream();
                } catch (Exception e) {
                    message = Objects.toString(e.getMessage(), e.toString());
                }

                return message;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (listener != null) {
                    if (!s.isEmpty()) {
                        listener.onFailed(task, s);
                    } else {
                        listener.onByteResult(task, inputStream);
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Static, so it changes the params for later requests from every instance. getPointProfile
     * calls this inside its lock.
     */
    public void setParams(Map<String, String> params) {
        RMServicesManager.setParams(params);
    }

    /**
     * Also static and shared, like setParams.
     */
    public void clearParams() {
        RMServicesManager.clearParams();
    }

    /**
     * Requests data for an area bounded by path. The requested format and the return type are both
     * converted through RMUtils before the call.
     */
    public void getArea(final ArrayList<GeoPoint> path, final String layerID, final RMMapInfo.Type type, final RMMapInfo.Return returnType) {

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            private String result;
            private InputStream inputStream;
            private Task task = Task.AREA;

            @Override
            protected String doInBackground(String... strings) {

                String message = "";

                try {

                    ResponseBody responseBody = RMMapInfo.getArea(path, layerID,
                            RMUtils.getFormat(type), RMUtils.getReturnType(returnType));

                    switch (type) {
                        case JSON:
                            result = responseBody.string();
                            break;
                        case PNG:
                        case SVG:
                        default:
                            inputStream = responseBody.byteStream();
                            break;
                    }
                } catch (Exception e) {
                    message = Objects.toString(e.getMessage(), e.toString());
                    e.printStackTrace();
                }

                return message;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (listener != null) {
                    if (!s.isEmpty()) {
                        listener.onFailed(task, s);
                    } else if (type.equals(RMMapInfo.Type.JSON)) {
                        listener.onStringResult(task, result);
                    } else {
                        listener.onByteResult(task, inputStream);
                    }
                }
            }
        };


        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stored statically in RMMapInfo, so the date applies to later requests from every instance.
     */
    public void setDate(Long millis) {
        RMMapInfo.setDate(millis);
    }

    /**
     * The failure text comes from e.toString(), so it includes the exception class name. Methods
     * that use getMessage() give only the message, or e.toString() where it has none.
     */
    public void sqlApi(final String query) {

        // On failure doInBackground returns null, but the message is set, so the null object never
        // reaches jsonObject.toString().
        AsyncTask<JSONObject, Void, JSONObject> task = new AsyncTask<JSONObject, Void, JSONObject>() {

            String message = "";

            @Override
            protected JSONObject doInBackground(JSONObject... jsonObjects) {
                try {
                    return RMMapInfo.sqlApi(query);
                } catch (Exception e) {
                    message = e.toString();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                if (listener != null) {
                    if (message.isEmpty()) {
                        // The JSON result is passed on as text, so listeners parse it again if
                        // they need structure.
                        listener.onStringResult(Task.SQL_API, jsonObject.toString());
                    } else {
                        listener.onFailed(Task.SQL_API, message);
                    }
                }
            }
        };


        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs a SPARQL query on a dataset and reads the whole response body as a String on the
     * background thread.
     */
    public void sparqlApi(final String dataset, final String query) {

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            String message = "";

            @Override
            protected String doInBackground(String... strings) {

                try {
                    return RMMapInfo.sparqlAPI(dataset, query).string();
                } catch (Exception e) {
                    message = e.toString();
                    e.printStackTrace();
                }

                // Returned only on failure. onPostExecute still branches on the message field, not
                // on this value.
                return message;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (listener != null) {
                    if (message.isEmpty()) {
                        listener.onStringResult(Task.SPARQL, s);
                    } else {
                        listener.onFailed(Task.SPARQL, message);
                    }
                }
            }
        };


        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores one point with its fields in a dataset layer. The reply JSON comes back as text
     * tagged STORE.
     */
    public void store(final String datasetLayerName, final GeoPoint point, final Map<String, String> fields) {

        AsyncTask<JSONObject, Void, JSONObject> task = new AsyncTask<JSONObject, Void, JSONObject>() {

            String message = "";

            @Override
            protected JSONObject doInBackground(JSONObject... jsonObjects) {
                try {
                    return RMMapInfo.store(datasetLayerName, point, fields);
                } catch (Exception e) {
                    message = e.toString();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                if (listener != null) {
                    if (message.isEmpty()) {
                        listener.onStringResult(Task.STORE, jsonObject.toString());
                    } else {
                        listener.onFailed(Task.STORE, message);
                    }
                }
            }
        };


        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores a list of points. The dataType tells RMMapInfo how to treat them, and the reply is
     * tagged STORE like the single-point overload.
     */
    public void store(final String datasetLayerName, final ArrayList<GeoPoint> points, final Map<String, String> fields,
                      final RMMapInfo.DataType dataType) {

        AsyncTask<JSONObject, Void, JSONObject> task = new AsyncTask<JSONObject, Void, JSONObject>() {

            String message = "";

            @Override
            protected JSONObject doInBackground(JSONObject... jsonObjects) {
                try {
                    return RMMapInfo.store(datasetLayerName, points, fields, dataType);
                } catch (Exception e) {
                    message = e.toString();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {

                if (listener != null) {
                    if (message.isEmpty()) {
                        listener.onStringResult(Task.STORE, jsonObject.toString());
                    } else {
                        listener.onFailed(Task.STORE, message);
                    }
                }
                super.onPostExecute(jsonObject);
            }
        };


        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same as the list overload, but the points arrive already as a String.
     */
    public void store(final String datasetLayerName, final String points, final Map<String, String> fields,
                      final RMMapInfo.DataType dataType) {

        AsyncTask<JSONObject, Void, JSONObject> task = new AsyncTask<JSONObject, Void, JSONObject>() {

            String message = "";

            @Override
            protected JSONObject doInBackground(JSONObject... jsonObjects) {
                try {
                    return RMMapInfo.store(datasetLayerName, points, fields, dataType);
                } catch (Exception e) {
                    message = e.toString();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {

                if (listener != null) {
                    if (message.isEmpty()) {
                        listener.onStringResult(Task.STORE, jsonObject.toString());
                    } else {
                        listener.onFailed(Task.STORE, message);
                    }
                }
                super.onPostExecute(jsonObject);
            }
        };


        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches all dataset layer names. The list is carried in a field, so the JSONObject result is
     * always null and unused.
     */
    public void getAllDatasetLayerName() {
        AsyncTask<JSONObject, Void, JSONObject> task = new AsyncTask<JSONObject, Void, JSONObject>() {

            String message = "";
            // Starts empty, so the listener never gets null when the call returns a list.
            ArrayList<String> tablesName = new ArrayList<>();

            @Override
            protected JSONObject doInBackground(JSONObject... jsonObjects) {
                try {
                    tablesName = RMMapInfo.getAllDatasetLayerName();
                } catch (Exception e) {
                    message = e.toString();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {

                if (listener != null) {
                    if (message.isEmpty()) {
                        listener.onStringArrayResult(Task.LIST_DATASET, tablesName);
                    } else {
                        listener.onFailed(Task.LIST_DATASET, message);
                    }
                }
                super.onPostExecute(jsonObject);
            }
        };


        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Searches a dataset layer inside a bounding box with keyword filters given as JSON.
     */
    public void search(final String datasetLayerName, final BoundingBox bBox, final JSONObject keywords) {

        AsyncTask<JSONObject, Void, JSONObject> task = new AsyncTask<JSONObject, Void, JSONObject>() {

            String message = "";

            @Override
            protected JSONObject doInBackground(JSONObject... jsonObjects) {
                try {
                    return RMMapInfo.search(datasetLayerName, bBox, keywords);
                } catch (Exception e) {
                    message = e.toString();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {

                if (listener != null) {
                    if (message.isEmpty()) {
                        listener.onStringResult(Task.SEARCH, jsonObject.toString());
                    } else {
                        listener.onFailed(Task.SEARCH, message);
                    }
                }
                super.onPostExecute(jsonObject);
            }
        };


        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resolves a shortened URL, then turns the URL it points to into a map URL.
     */
    public void getAnalyticsMap(final String shortenURL) {
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            String message = "";

            @Override
            protected String doInBackground(String... strings) {
                try {

                    JSONObject result = RMMapInfo.getOPeNDAPURLData(shortenURL);

                    // Expects a reply shaped like {"value": {"url": ...}}. A missing key throws
                    // JSONException, which goes to the failure path.
                    String url = result.getJSONObject("value")
                            .getString("url");

                    return RMUtils.convertToMapURL(url);

                } catch (Exception e) {
                    // The error text becomes the task result, and the message field marks it as a
                    // failure for onPostExecute.
                    message = Objects.toString(e.getMessage(), e.toString());
                    return message;
                }
            }

            @Override
            protected void onPostExecute(String s) {

                if (listener != null) {
                    if (message.isEmpty()) {
                        listener.onStringResult(Task.MAP, s);
                    } else {
                        listener.onFailed(Task.MAP, s);
                    }
                }
                super.onPostExecute(s);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resolves a shortened URL and hands the whole reply JSON over as text.
     */
    public void getAnalyticsURLData(String shortenURL) {

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                String message;
                try {

                    JSONObject result = RMMapInfo.getOPeNDAPURLData(shortenURL);
                    message = result.toString();

                } catch (Exception e) {
                    // There is no onFailed path: the exception message, which may be null, goes to
                    // onStringResult like a normal result.
                    message = e.getMessage();
                }

                return message;
            }

            @Override
            protected void onPostExecute(String s) {

                if (listener != null) {
                    listener.onStringResult(Task.OPeNDAP, s);
                }
                super.onPostExecute(s);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Makes two requests in sequence: the first resolves the shortened URL, and the second fetches
     * WMS data from the URL found under value.url.
     */
    public void getAnalyticsWMSData(String shortenURL) {

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                String message;
                try {

                    JSONObject result = RMMapInfo.getOPeNDAPURLData(shortenURL);

                    message = RMMapInfo.getOPeNDAPURLWMSData(
                            result.getJSONObject("value").getString("url"));

                } catch (Exception e) {
                    // As in getAnalyticsURLData, failures reach the listener through
                    // onStringResult with the exception message.
                    message = e.getMessage();
                }

                return message;
            }

            @Override
            protected void onPostExecute(String s) {

                if (listener != null) {
                    listener.onStringResult(Task.OPeNDAP, s);
                }
                super.onPostExecute(s);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches a mosaic image for a bounding box and size. A null stream, not a message field,
     * marks failure here.
     */
    public void getMosaic(final String layerid, final BoundingBox boundingBox, final int width, final int height,
                          final String time, final int cloudiness, final RMMapInfo.Type format) {


        AsyncTask<String, Void, InputStream> task = new AsyncTask<String, Void, InputStream>() {

            private String message;

            @Override
            protected InputStream doInBackground(String... strings) {

                try {
                    return RMMapInfo.getMosaic(layerid, boundingBox, width, height, time, cloudiness, format);
                } catch (Exception e) {
                   // getMessage() can be null, so onFailed may receive a null error.
                   message = e.getMessage();
                    return null;
                }

            }

            @Override
            protected void onPostExecute(InputStream inputStream) {

                if (listener != null) {
                    // A null stream from getMosaic without an exception also goes to onFailed,
                    // with message still null.
                    if (inputStream != null) {
                        listener.onByteResult(Task.MOSAIC,  inputStream);
                    } else {
                        listener.onFailed(Task.MOSAIC, message);
                    }
                }
                super.onPostExecute(inputStream);
            }
        };


        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
