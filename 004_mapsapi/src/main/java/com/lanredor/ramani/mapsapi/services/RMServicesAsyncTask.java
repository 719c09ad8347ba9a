/*
 * Runs one map-service request off the main thread and reports the outcome to a listener on the
 * main thread. Each constructor fills only the fields its request kind needs, together with the
 * task. doInBackground dispatches on that task to one request method. That method writes reply
 * text into message, a byte stream into inputStream, or per-item replies into resultList, and sets
 * failed when a call throws. onPostExecute then picks the listener callback from the requested
 * format and from message and failed, so all these fields are per-execution state.
 */
package com.lanredor.ramani.mapsapi.services;

import android.os.AsyncTask;
import android.util.Log;

import com.lanredor.ramani.mapsapi.utils.RMUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.ResponseBody;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

public class RMServicesAsyncTask extends AsyncTask<String, Void, String> {

    private BoundingBox boundingBox;
    /**
     * Return kind for the area request; only the six-argument path constructor sets it, so it is
     * null for every other request.
     */
    private RMMapInfo.Return returnType;

    private ArrayList<RMServicesModel> listData;

    private RMMapInfo.DataType dataType;

    private ArrayList<GeoPoint> path;

    /**
     * query is read only by sqlAPIRequest and time only by the mosaic request; layerID is shared
     * by most request kinds.
     */
    private String layerID, time, query;

    private RMMapServices.Task task;

    private Map<String, Object> fields;

    private RMMapInfo.Type format;

    private RMMapServices.RMServiceListener listener;

    private GeoPoint point;

    /**
     * Body stream for image replies; it stays null until a request method assigns it and is handed
     * unread to onByteResult.
     */
    private InputStream inputStream;

    /**
     * Pixel size and cloudiness are used only by the mosaic request.
     */
    private int width, height, cloudiness;

    /**
     * Holds the reply text, a single error text, or the ';'-joined errors of a batch. It starts
     * empty, so an empty message means that no text arrived.
     */
    String message = "";

    /**
     * Set when a request threw: message then holds the error text, not a response.
     */
    private boolean failed;

    /**
     * One point-profile reply per successful batch item, in listData order; delivered through
     * onStringArrayResult for JSONLD.
     */
    private ArrayList<String> resultList = new ArrayList<>();

    RMServicesAsyncTask(RMMapServices.Task task, GeoPoint point, String layerID, RMMapInfo.Type format,
                        RMMapServices.RMServiceListener listener) {
        this.task = task;
        this.point = point;
        this.layerID = layerID;
        this.format = format;
        this.listener = listener;
    }

    /**
     * Batch form: no point or layer is set, so getPointProfile takes its listData branch.
     */
    RMServicesAsyncTask(RMMapServices.Task task, ArrayList<RMServicesModel> list, RMMapInfo.Type format,
                        RMMapServices.RMServiceListener listener) {
        this.task = task;
        this.format = format;
        this.listData = list;
        this.listener = listener;
    }

    RMServicesAsyncTask(RMMapServices.Task task, ArrayList<GeoPoint> path, String layerID,
                        RMMapInfo.Type format, RMMapServices.RMServiceListener listener) {
        this.task = task;
        this.format = format;
        this.path = path;
        this.layerID = layerID;
        this.listener = listener;
    }

    /**
     * Path request that also carries the return kind that getArea converts with
     * RMUtils.getReturnType.
     */
    public RMServicesAsyncTask(RMMapServices.Task task, ArrayList<GeoPoint> path, String layerID,
                               RMMapInfo.Type format, RMMapInfo.Return returnPar,
                               RMMapServices.RMServiceListener listener) {
        this(task, path, layerID, format, listener);
        this.returnType = returnPar;
    }

    /**
     * Mosaic parameters; the bounding box, size, time and cloudiness are passed unchanged to both
     * getMosaic calls.
     */
    public RMServicesAsyncTask(RMMapServices.Task task, String layerid, BoundingBox boundingBox, int width, int height,
                               String time, int cloudiness, RMMapInfo.Type format, RMMapServices.RMServiceListener listener) {
        this.task = task;
        this.layerID = layerid;
        this.boundingBox = boundingBox;
        this.format = format;
        this.width = width;
        this.height = height;
        this.time = time;
        this.cloudiness = cloudiness;
        this.listener = listener;
    }

    RMServicesAsyncTask(RMMapServices.Task task, String layerID, RMMapInfo.Type format, RMMapServices.RMServiceListener listener) {
        this.task = task;
        this.layerID = layerID;
        this.format = format;
        this.listener = listener;
    }

    /**
     * Query-only request; the format is fixed to JSON, so onPostExecute reports through the text
     * callbacks.
     */
    public RMServicesAsyncTask(RMMapServices.Task task, String query, RMMapServices.RMServiceListener listener) {
        this.task = task;
        this.query = query;
        this.format = RMMapInfo.Type.JSON;
        this.listener = listener;
    }

    /**
     * Stores one point with its field values in the named dataset layer.
     */
    public RMServicesAsyncTask(RMMapServices.Task store, String datasetLayerName, GeoPoint point,
                               Map<String, Object> fields, RMMapServices.RMServiceListener listener) {
        this.task = store;
        this.layerID = datasetLayerName;
        this.point = point;
        this.fields = fields;
        this.format = RMMapInfo.Type.JSON;
        this.listener = listener;
    }

    /**
     * Stores a multi-point geometry of the given data type with its field values.
     */
    public RMServicesAsyncTask(RMMapServices.Task store, String datasetLayerName,
                               ArrayList<GeoPoint> points, Map<String, Object> fields, RMMapInfo.DataType dataType,
                               RMMapServices.RMServiceListener listener) {
        this.task = store;
        this.layerID = datasetLayerName;
        this.path = points;
        this.fields = fields;
        this.format = RMMapInfo.Type.JSON;
        this.dataType = dataType;
        this.listener = listener;
    }

    /**
     * The execute arguments are ignored and every input comes from the constructor; a task that
     * matches no branch returns the still-empty message.
     */
    @Override
    protected String doInBackground(String... strings) {

        if (task == RMMapServices.Task.POINT_PROFILE) {
            return getPointProfile();
        } else if (task == RMMapServices.Task.LAYER_ATTR) {
            return getMetadata();
        } else if (task == RMMapServices.Task.VERTICLE) {
            return getVerticleProfile();
        } else if (task == RMMapServices.Task.TRANSECT) {
            return getTransect();
        } else if (task == RMMapServices.Task.TIME_SERIES) {
            return getTimeSeriesProfile();
        } else if (task == RMMapServices.Task.AREA) {
            return getArea();
        } else if (task == RMMapServices.Task.MOSAIC) {
            return getMosaic();
        } else if (task == RMMapServices.Task.LEGEND_GRAPHIC) {
            return getLegendGraphic();
        } else if (task == RMMapServices.Task.SQL_API) {
            return sqlAPIRequest();
        } else if (task == RMMapServices.Task.STORE) {
            return store();
        }

        return message;
    }

    /**
     * When point is set and path is non-empty, both store calls run and message keeps only the
     * second reply.
     */
    private String store() {

        try {
            if (point != null)
                message = RMMapInfo.store(layerID, point, fields);

            if (path != null && path.size() > 0)
                message = RMMapInfo.store(layerID, path, fields, dataType);
        } catch (Exception e) {
            e.printStackTrace();
            message = e.getMessage();
            failed = true;
        }

        return message;
    }

    /**
     * Sends the raw query and returns the reply text, or the error text with failed set.
     */
    private String sqlAPIRequest() {

        try {
            message = RMMapInfo.sqlApi(query);
        } catch (Exception e) {
            e.printStackTrace();
            message = e.getMessage();
            failed = true;
        }

        return message;
    }

    /**
     * With a non-empty listData, each model is requested in turn with its own format. A failing
     * item appends its error and the loop goes on to the next item. Otherwise, the single point
     * and layerID are requested.
     */
    private String getPointProfile() {

        if (task == RMMapServices.Task.POINT_PROFILE) {

            try {

                if (listData != null && listData.size() > 0) {
                    for (RMServicesModel servicesModel : listData) {
                        try {
                            if (!servicesModel.getParams().isEmpty()) {
                                RMServicesManager.setParams(servicesModel.getParams());
                            }

                            // A failed item adds nothing here, so resultList can be shorter than
                            // listData. For example, if the second of three items throws, the list
                            // holds replies one and three at indices 0 and 1.
                            resultList.add(RMMapInfo.getPointProfile(servicesModel.getPoint(), servicesModel.getLayerID(),
                                    RMUtils.getFormat(servicesModel.getType())));
                        } catch (Exception e) {
                            // collect all errors, separated by ';'
                            message += (message.isEmpty() ? "" : ";") + e.getMessage();
                            failed = true;
                        }
                    }
                } else {

                    // The result is the message, as for the other text requests.
                    return message = RMMapInfo.getPointProfile(point, layerID, RMUtils.getFormat(format));
                }
            } catch (Exception e) {
                message = e.getMessage();
                failed = true;
            }
        }

        // Reached after a batch or an outer failure; a fully successful batch logs an empty
        // message.
        Log.e(RMServicesAsyncTask.class.getName(), "getPointProfileL message : " + message);
        return message;
    }

    private String getMetadata() {
        if (task == RMMapServices.Task.LAYER_ATTR) {
            try {
                message = RMMapInfo.getLayerAttributes(layerID);
            } catch (Exception e) {
                message = e.getMessage();
                failed = true;
            }
        }

        return message;
    }

    /**
     * A null body leaves both message and inputStream unset, which onPostExecute reports as a
     * failure with an empty text for JSON and XML.
     */
    private String getVerticleProfile() {
        if (task == RMMapServices.Task.VERTICLE) {
            try {
                ResponseBody body = RMMapInfo.getVerticleProfile(point, layerID, RMUtils.getFormat(format));
                if (body != null) {
                    // JSON and XML are read as text; PNG, SVG and TIFF stay a stream. For
                    // JSONLD the body is ignored and message stays empty.
                    switch (format) {
                        case JSON:
                        case XML:
                            // string() reads the whole body into memory, so the response is
                            // complete before the main thread sees it.
                            message = body.string();
                            break;
                        case PNG:
                        case SVG:
                        case TIFF:
                            // The stream is not read here; the listener reads it in onByteResult.
                            inputStream = body.byteStream();
                            break;
                    }
                }
            } catch (Exception e) {
                message = e.getMessage();
                failed = true;
                e.printStackTrace();
            }
        }

        return message;
    }

    private String getTransect() {
        if (task == RMMapServices.Task.TRANSECT) {
            try {

                // The response body type depends on format: JSON and XML are read as text, PNG,
                // SVG and TIFF are kept as a stream for the listener.
                ResponseBody body = RMMapInfo.getTransect(path, layerID, RMUtils.getFormat(format));
                if (body != null) {
                    switch (format) {
                        case JSON:
                        case XML:
                            message = body.string();
                            break;
                        case PNG:
                        case SVG:
                        case TIFF:
                            inputStream = body.byteStream();
                            break;
                    }
                }
            } catch (Exception e) {
                message = e.getMessage();
                failed = true;
                e.printStackTrace();
            }
        }

        return message;
    }

    /**
     * Same handling as the vertical profile, for a time series at the point.
     */
    private String getTimeSeriesProfile() {
        if (task == RMMapServices.Task.TIME_SERIES) {
            try {
                ResponseBody body = RMMapInfo.getTimeSeriesProfile(point, layerID, RMUtils.getFormat(format));
                if (body != null) {
                    switch (format) {
                        case JSON:
                        case XML:
                            message = body.string();
                            break;
                        case PNG:
                        case SVG:
                        case TIFF:
                            inputStream = body.byteStream();
                            break;
                    }
                }
            } catch (Exception e) {
                message = e.getMessage();
                failed = true;
                e.printStackTrace();
            }
        }

        return message;
    }

    /**
     * Area request over the path polygon; returnType is passed as set by the constructor,
     * including null.
     */
    private String getArea() {
        if (task == RMMapServices.Task.AREA) {
            try {
                ResponseBody body = RMMapInfo.getArea(path, layerID, RMUtils.getFormat(format),
                        RMUtils.getReturnType(returnType));
                if (body != null) {
                    switch (format) {
                        case JSON:
                        case XML:
                            message = body.string();
                            break;
                        case PNG:
                        case SVG:
                        case TIFF:
                            inputStream = body.byteStream();
                            break;
                    }
                }
            } catch (Exception e) {
                message = e.getMessage();
                failed = true;
                e.printStackTrace();
            }
        }

        return message;
    }

    /**
     * Only image formats send a request; for JSON or XML nothing is sent and message stays empty.
     */
    private String getMosaic() {
        if (task == RMMapServices.Task.MOSAIC) {
            switch (format) {
                case PNG:
                case TIFF:
                case SVG:
                    try {
                        // first request only checks for an error response; the image is requested again
                        ResponseBody body = RMMapInfo.getMosaic(layerID, boundingBox, width, height,
                                time, cloudiness, format);

                        // Reading the body as text consumes it, so this body cannot also supply
                        // the image stream.
                        String resultString = body.string();

                        // This is a literal substring match that includes the space after the
                        // colon. For example, a reply containing {"success": false, ...} becomes
                        // message, which onPostExecute reports through onFailed.
                        if (resultString.contains("\"success\": false")) {
                            message = resultString;
                            inputStream = null;
                        } else {
                            // A second identical request is made because the first body was
                            // already consumed by string().
                            body = RMMapInfo.getMosaic(layerID, boundingBox, width, height,
                                    time, cloudiness, format);
                            inputStream = body.byteStream();
                        }
                    } catch (Exception e) {
                        message = e.getMessage();
                        failed = true;
                        e.printStackTrace();
                    }
                    break;
                case JSON:
                case XML:
                    break;
            }
        }

        return message;
    }

    /**
     * Checks neither task nor format. The legend image goes to inputStream, and it reaches
     * onByteResult only when the task's format is PNG, SVG or TIFF.
     */
    private String getLegendGraphic() {

        try {
            inputStream = RMMapInfo.getLegendGraphic(layerID).byteStream();
        } catch (Exception e) {
            e.printStackTrace();
            message = e.getMessage();
            failed = true;
        }

        return message;
    }

    /**
     * Runs on the main thread after doInBackground; nothing is reported when listener is null.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (listener != null) {

            switch (format) {
                case PNG:
                case SVG:
                case TIFF:
                    // For image formats, any text counts as failure, whether it came from a thrown
                    // error or from a mosaic error reply, which does not set failed.
                    if (!message.isEmpty()) {
                        listener.onFailed(task, message);
                    } else {
                        listener.onByteResult(task, inputStream);
                    }
                    break;
                case XML:
                case JSON:
                    // For XML and JSON, text in message means a body arrived, unless a request
                    // threw. Else onFailed gets the raw result.
                    if (!failed && !message.isEmpty()) {
                        // result is the value doInBackground returned, which is message for every
                        // request method.
                        listener.onStringResult(task, result);
                    } else {
                        listener.onFailed(task, result);
                    }
                    break;
                // The collected list is always delivered, even when some items failed. Any joined
                // errors then follow through onFailed, so one execution can fire both callbacks.
                case JSONLD:
                    listener.onStringArrayResult(task, resultList);
                    if (!message.isEmpty()) {
                        listener.onFailed(task, message);
                    }
                    break;
            }

            super.onPostExecute(result);
        }
    }
}
