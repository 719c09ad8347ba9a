/*
 * Wraps a remote map service for an Android app: it checks an API key, hands out WMS tile layers,
 * runs point, transect, area, vertical-profile, time-series and animation queries, searches
 * features in the visible map region, and inserts points, lines and polygons through an SQL
 * endpoint. Each public query starts an AsyncTask on the thread pool. Its doInBackground builds a
 * parameter map, turns it into a URL through RequestServices.urlStr, sends it, and decodes the
 * reply as a Bitmap or JSONObject; onPostExecute then hands the result to the matching
 * RamaniListener callback, mostly as null when something fails. apiKey must finish first, because
 * it stores the token in static state that getMap and both feature-info calls check. Most layer
 * queries first fetch layer metadata to get the time and colour settings they send.
 */
package com.lanredor.ramani.api.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps its own RequestServices helper and API key, but the user name, token and WMS
 * parameters are static, so a key checked through one instance is seen by every other instance
 * too.
 */
public class RSMapServices {

    private final String TAG = RSMapServices.class.getSimpleName();
    /**
     * Set by apiKey before the key check runs, so it holds the last name passed even when the
     * check fails; it is used in the tile-layer, search and SQL-update URLs.
     */
    protected static String USERNAME = "";
    private String APIKEY = "";
    /**
     * Empty until a key check succeeds; while it is empty, getMap, getFeatureInfo and
     * getFeatureInfoJson return null without sending anything.
     */
    protected static String TOKEN = "";
    /**
     * Helper that builds query URLs, sends GET and POST requests, reads streams into strings,
     * converts layer IDs, fetches layer metadata and runs SQL for the tasks below.
     */
    private RequestServices mRequest = new RequestServices();
    /**
     * Extra parameters shared by all instances and handed to each tile layer made by getMap;
     * setParams merges into it and a successful key check adds the token under the key token. A
     * later value for the same key replaces the earlier one.
     */
    protected static Map<String, String> WMS_SERVICE_PARAMETERS = new HashMap<String, String>();

    /**
     * Reads the stream line by line, ending every line with '\n' (so a final line without one
     * gains it), and closes the stream. The text is then re-encoded with the platform default
     * charset and those bytes decoded as charset s; an unknown charset name throws
     * UnsupportedEncodingException.
     */
    private String convert(InputStream inputStream, String s) throws IOException
    {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            total.append(line).append('\n');
        } inputStream.close();
        return new String(total.toString().getBytes(), s);
    }

    /**
     * Merges into the static map rather than replacing it, so keys absent from params keep their
     * values; call it before getMap so the map already holds these values when it is handed to a
     * tile layer.
     */
    public void setParams(Map<String, String> params){
        WMS_SERVICE_PARAMETERS.putAll(params);
    }
    /**
     * Builds one INSERT statement from a column-to-value map. Column names and values come from
     * the same pass over the keys, so they stay aligned whatever order the HashMap yields.
     * Example: layer public.trees with name=O'Neil and the_geom=ST_GeomFromText(...) gives INSERT
     * INTO "public"."trees" ("name","the_geom") VALUES ('O''Neil',ST_GeomFromText(...)) in some
     * key order.
     */
    private String prepareStore(String layerID, Map<String, String> fields){
        Iterator iterator = fields.keySet().iterator();
        String stringFields = "";
        String stringValues = "";
        while(iterator.hasNext()){
            Object key = iterator.next();
            Object value = fields.get(key);
            stringFields += quote(key, '"')+",";
            // the_geom holds the geometry SQL that this class builds; other values are text literals
            stringValues += (key.equals("the_geom") ? value : quote(value, '\''))+",";

        }
        // Drops the trailing comma from both lists; every caller in this class puts the_geom
        // first, so the map is never empty when it gets here.
        stringFields = stringFields.substring(0, stringFields.length()-1);
        stringValues = stringValues.substring(0, stringValues.length()-1);
        // quote wraps the whole ID as one identifier, then each dot becomes a closing quote, dot
        // and opening quote: "public.trees" turns into "public"."trees". Every dot splits, so an
        // ID with two dots yields three quoted parts.
        return "INSERT INTO "+quote(layerID, '"').replace(".", "\".\"")+" ("+stringFields+") VALUES ("+stringValues+") ";
    }
    // an SQL identifier (mark ") or text literal (mark '), the mark doubled inside
    private static String quote(Object text, char mark){
        // Example: quote("O'Neil", '\'') gives 'O''Neil', and quote("a\"b", '"') gives "a""b"; a
        // null value becomes the text null inside the marks, by String.valueOf.
        return mark + String.valueOf(text).replace(String.valueOf(mark), "" + mark + mark) + mark;
    }
    /**
     * Checks the key against the service in the background and reports true or false to the
     * callback on the main thread. On success it fills TOKEN and adds the token to the shared WMS
     * parameters, which the map and feature-info calls need, so callers should wait for this
     * callback before using them.
     */
    public void apiKey(final String apiKey, final String username, final Context context, final RamaniListener.onAPICheckDone onAPICheckDone){
        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void ... voids){
                // Both values are stored before the request goes out, so USERNAME changes even
                // when the key is rejected or the request fails.
                USERNAME = username;
                APIKEY = apiKey;
                String pkg = context.getPackageName();
                String serviceUrl = "https://maps.example/users/index.php/home/checkkey?username="+username+"&apikey="+apiKey+"&package="+pkg;
                InputStream responseData = mRequest.sendRequest(serviceUrl);
                JSONObject jsonObject;
                Boolean success = false;
                try {
                    // The whole reply is read into a string and parsed; if it is not JSON, or
                    // lacks success, the parse throws before success is set, and false is
                    // returned.
                    String resultString = mRequest.convertStreamToString(responseData);
                    jsonObject = new JSONObject(resultString);
                    success = jsonObject.getBoolean("success");
                    // token is read before success is checked, so the reply must carry it even
                    // when success is false; if it is missing, getString throws and the catch
                    // returns whatever success already holds, with TOKEN left unchanged.
                    String token = jsonObject.getString("token");

                    if (success) {
                        // From here on getMap and the feature-info calls stop returning null; the
                        // token also joins the shared WMS parameters that tile layers receive.
                        TOKEN = token;
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("token", token);
                        WMS_SERVICE_PARAMETERS.putAll(params);
                        Log.d(TAG, "Response key: token received");
                    } else {
                        Log.e(TAG, "Response key: wrong Api Key " );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // Runs on the main thread with the value from doInBackground; a missing listener
                // simply drops the result.
                if(onAPICheckDone != null){
                    onAPICheckDone.APICheckDone(success);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Returns a tile provider for the layer, or null while no token is set. An ID containing '/'
     * is rewritten before use; other IDs pass through unchanged.
     */
    public TileProvider getMap(String layerID){
        if(!TOKEN.isEmpty()){
            // Example: my-data/sst_v1 loses hyphens (mydata/sst_v1), then underscores
            // (mydata/sstv1), slashes become dots (mydata.sstv1), and the prefix gives
            // ddl.mydata.sstv1.
            if(layerID.indexOf("/")>-1){
                layerID = layerID.replace("-", "");
                layerID = layerID.replace("_", "");
                layerID = layerID.replace("/", ".");
                layerID = "ddl."+layerID;
            }
            // The static parameter map object itself is passed along with the user name, so it
            // carries the token once a key check has succeeded.
            return RSSyncTileLayer.tileLayer(layerID, USERNAME, WMS_SERVICE_PARAMETERS);
        }else{
            return null;
        }
    }
    /**
     * Asks the WMS server for the feature value at one point as XML and passes the text of the
     * first value element to the callback, or null when there is no token, no reply, or no closing
     * value tag.
     */
    public void getFeatureInfo(final LatLng point, final String layerIDMap, final RamaniListener.onGetFeatureInfoDone onGetFeatureInfoDone){
        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void ... voids){
                String featureInfo;
                // The layer ID is converted before the token check, so this runs even when the
                // task then returns null for lack of a token.
                String layerID = mRequest.convertLayer(layerIDMap);
                if(TOKEN.isEmpty()){
                    return null;
                }else {
                    // The query box spans half a degree on each side of the point: for lat 10, lon
                    // 20 the box runs from lat 9.5 to 10.5 and lon 19.5 to 20.5.
                    LatLng LL = new LatLng(point.latitude - .5, point.longitude - .5);
                    LatLng UR = new LatLng(point.latitude + .5, point.longitude + .5);
                    Map<String,String> params = new HashMap<String,String>();
                    params.put("REQUEST", "GetFeatureInfo");
                    params.put("QUERY_LAYERS", layerID);
                    params.put("VERSION", "1.3.0");
                    params.put("STYLES", "");
                    params.put("CRS", "CRS:84");
                    params.put("WIDTH", "256");
                    params.put("HEIGHT", "256");
                    params.put("I", "128");
                    params.put("J", "128");
                    params.put("INFO_FORMAT", "text/xml");
                    String urlStr = mRequest.urlStr(params);
                    // BBOX is appended directly to the string from urlStr, longitude before
                    // latitude as CRS:84 orders them; the example point gives
                    // BBOX=19.5,9.5,20.5,10.5.
                    urlStr += "BBOX=" + LL.longitude + "," + LL.latitude + "," + UR.longitude + "," + UR.latitude;
                    InputStream inputStream = mRequest.sendRequest(urlStr);
                    featureInfo = mRequest.convertStreamToString(inputStream);
                    // Takes the text after the first <value> (seven characters long) up to the
                    // next </value>: a reply of <r><value>12.3</value></r> gives 12.3, and any
                    // later value elements are ignored.
                    if (featureInfo != null && featureInfo.contains("</value>")) {
                        featureInfo = featureInfo.substring(featureInfo.indexOf("<value>") + 7);
                        featureInfo = featureInfo.substring(0, featureInfo.indexOf("</value>"));
                    } else {
                        featureInfo = null; // no reply, or a reply with no value
                    }
                    return featureInfo;
                }
            }

            @Override
            protected void onPostExecute(String featureInfo) {
                super.onPostExecute(featureInfo);
                // Called on the main thread, with null in every failure case above.
                if(onGetFeatureInfoDone != null){
                    onGetFeatureInfoDone.featureInfo(featureInfo);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Same point query as getFeatureInfo but with INFO_FORMAT text/json, passing the whole reply
     * as a JSONObject instead of extracting one value.
     */
    public void getFeatureInfoJson(final LatLng point, final String layerIDMap, final RamaniListener.onGetFeatureInfoDone onGetFeatureInfoDone){
        new AsyncTask<Void, Void, JSONObject>(){
            @Override
            protected JSONObject doInBackground(Void ... voids){
                String featureInfo;
                String layerID = mRequest.convertLayer(layerIDMap);
                if(TOKEN.isEmpty()){
                    return null;
                }else {
                    LatLng LL = new LatLng(point.latitude - .5, point.longitude - .5);
                    LatLng UR = new LatLng(point.latitude + .5, point.longitude + .5);
                    Map<String,String> params = new HashMap<String,String>();
                    params.put("REQUEST", "GetFeatureInfo");
                    params.put("QUERY_LAYERS", layerID);
                    params.put("VERSION", "1.3.0");
                    params.put("STYLES", "");
                    params.put("CRS", "CRS:84");
                    params.put("WIDTH", "256");
                    params.put("HEIGHT", "256");
                    params.put("I", "128");
                    params.put("J", "128");
                    params.put("INFO_FORMAT", "text/json");
                    String urlStr = mRequest.urlStr(params);
                    urlStr += "BBOX=" + LL.longitude + "," + LL.latitude + "," + UR.longitude + "," + UR.latitude;
                    InputStream inputStream = mRequest.sendRequest(urlStr);
                    featureInfo = mRequest.convertStreamToString(inputStream);
                    // Any non-null reply is parsed; a reply that is not a JSON object is logged
                    // and yields null, as does the missing token or a null reply.
                    if (featureInfo != null) {
                        try {
                            return new JSONObject(featureInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }else {
                        return null;
                    }
                }
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                if(onGetFeatureInfoDone != null){
                    onGetFeatureInfoDone.featureInfoJson(jsonObject);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches a PNG of the layer's values along the given line of points, at the layer's nearest
     * time from its metadata, and passes the decoded Bitmap (or null) to the callback.
     */
    public void getTransect(final ArrayList<LatLng> bbox, String layerIDMap, final RamaniListener.onGetTransectDone onGetTransectDone){
        new AsyncTask<Void, Void, Bitmap>(){
            @Override
            protected Bitmap doInBackground(Void ... voids){
                String layerID = layerIDMap;
                String numColorBands = "",
                        nearestTimeIso = "",
                        scaleRange = "",
                        logScaling = "",
                        defaultPalette = "";
                // Only IDs containing ddl. are passed through convertLayer; after that the ID must
                // contain '/', or the task ends with null before any request.
                if(layerID.indexOf("ddl.")>-1)
                {
                    layerID = mRequest.convertLayer(layerID);
                }
                if(layerID.indexOf("/")<0) {
                    return null;
                }
                // A null metadata reply ends the task. If one key is missing, getString throws and
                // every field read after it keeps its empty string; the request is still sent,
                // with an empty TIME if nearestTimeIso was not read.
                JSONObject getMetadata = mRequest.getMetadata(layerID);
                if(getMetadata == null){
                    return null;
                }else{
                    try {
                        numColorBands = getMetadata.getString("numColorBands");
                        nearestTimeIso = getMetadata.getString("nearestTimeIso");
                        defaultPalette = getMetadata.getString("defaultPalette");
                        logScaling = getMetadata.getString("logScaling");
                        scaleRange = getMetadata.getString("scaleRange");
                        // scaleRange arrives as the text of a JSON array such as ["0","35"];
                        // stripping the brackets and quotes leaves 0,35.
                        scaleRange = scaleRange.replace("[", "");
                        scaleRange = scaleRange.replace("]", "");
                        scaleRange = scaleRange.replace("\"", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Map<String,String> params = new HashMap<String,String>();
                params.put("REQUEST", "GetTransect");
                params.put("LAYER", layerID);
                params.put("CRS", "EPSG:4326");
                params.put("VERSION", "1.1.1");
                params.put("TIME", nearestTimeIso);
                params.put("FORMAT", "image/png");
                String urlStr = mRequest.urlStr(params);
                // Each point adds longitude, an encoded space and latitude, then a comma, and the
                // trailing comma stays: points (lat 1, lon 2) and (lat 3, lon 4) give
                // LINESTRING=2.0%201.0,4.0%203.0, appended straight after the urlStr output.
                String sBbox = "LINESTRING=";
                for(int i=0; i<bbox.size(); i++){
                    LatLng loc = bbox.get(i);
                    sBbox += loc.longitude + "%20" + loc.latitude+",";
                }
                urlStr += sBbox;
                InputStream inputStream = mRequest.sendRequest(urlStr);
                try {
                    BufferedInputStream buf = new BufferedInputStream(inputStream);
                    // decodeStream gives null when the bytes are not an image, and that null
                    // reaches the callback; an exception, for instance from closing a null stream,
                    // is logged and also yields null.
                    Bitmap bMap = BitmapFactory.decodeStream(buf);
                    inputStream.close();
                    buf.close();
                    return bMap;
                } catch (Exception e) {
                    Log.e("Error reading file", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if(onGetTransectDone != null){
                    onGetTransectDone.getTransectBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Same transect request as getTransect but asking for text/json, passing the parsed reply
     * instead of a bitmap; bbox is a raw list, and each element must be a LatLng because it is
     * cast.
     */
    public void getTransectJson(final ArrayList bbox, String layerIDMap, final RamaniListener.onGetTransectDone onGetTransectDone){
        new AsyncTask<Void, Void, JSONObject>(){
            @Override
            protected JSONObject doInBackground(Void ... voids){
                String layerID = layerIDMap;
                String numColorBands = "",
                        nearestTimeIso = "",
                        scaleRange = "",
                        logScaling = "",
                        defaultPalette = "";
                if(layerID.indexOf("ddl.")>-1)
                {
                    // Converts layerIDMap, the original argument, which at this point is still the
                    // same string as layerID.
                    layerID = mRequest.convertLayer(layerIDMap);
                }
                if(layerID.indexOf("/")<0) {
                    return null;
                }
                JSONObject getMetadata = mRequest.getMetadata(layerID);
                if(getMetadata == null){
                    return null;
                }else{
                    try {
                        numColorBands = getMetadata.getString("numColorBands");
                        nearestTimeIso = getMetadata.getString("nearestTimeIso");
                        defaultPalette = getMetadata.getString("defaultPalette");
                        logScaling = getMetadata.getString("logScaling");
                        scaleRange = getMetadata.getString("scaleRange");
                        scaleRange = scaleRange.replace("[", "");
                        scaleRange = scaleRange.replace("]", "");
                        scaleRange = scaleRange.replace("\"", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Map<String,String> params = new HashMap<String,String>();
                params.put("REQUEST", "GetTransect");
                params.put("LAYER", layerID);
                params.put("CRS", "EPSG:4326");
                params.put("VERSION", "1.1.1");
                params.put("TIME", nearestTimeIso);
                params.put("FORMAT", "text/json");
                String urlStr = mRequest.urlStr(params);
                String sBbox = "LINESTRING=";
                for(int i=0; i<bbox.size(); i++){
                    LatLng loc = (LatLng) bbox.get(i);
                    sBbox += loc.longitude + "%20" + loc.latitude+",";
                }
                urlStr += sBbox;
                InputStream inputStream = mRequest.sendRequest(urlStr);
                // The reply is parsed only when it is not null; unparsable text is logged and
                // gives null.
                String responseJson = mRequest.convertStreamToString(inputStream);
                if (responseJson != null) {
                    try {
                        return new JSONObject(responseJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                if(onGetTransectDone != null){
                    onGetTransectDone.getTransectJson(jsonObject);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Samples a 20x20 grid over the bounding box of path, keeps the grid points inside the
     * polygon, and sends the first and last inside point of each row as a line to a GetTransect
     * request that returns a histogram image, passed to the callback as a Bitmap or null.
     */
    public void getArea(final List<LatLng> path, String layerIDMap, final RamaniListener.onGetAreaDone onGetAreaDone){
        new AsyncTask<Void, Void, Bitmap>(){
            @Override
            protected Bitmap doInBackground(Void ... voids){
                String layerID = layerIDMap;
                String numColorBands = "",
                        nearestTimeIso = "",
                        scaleRange = "",
                        logScaling = "",
                        defaultPalette = "";
                if(layerID.indexOf("ddl.")>-1)
                {
                    layerID = mRequest.convertLayer(layerIDMap);
                }
                if(layerID.indexOf("/")<0) {
                    return null;
                }
                // Raw list that becomes the LINESTRING: at most two points per grid row, rows
                // ordered south to north.
                ArrayList bbox = new ArrayList();
                // The polygon's bounding box gives the grid's south-west origin and its span.
                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                for (LatLng coor : path)
                {
                    bounds.include(coor);
                }

                LatLng sw = bounds.build().southwest;
                LatLng ne = bounds.build().northeast;

                // Example: a path spanning 2.0 degrees of latitude gives ystep 0.1, so rows sit at
                // sw.latitude plus 0.0 to 1.9; the grid never reaches the north or east edge
                // itself. The steps are cast to float, so they carry float precision.
                int maxBox = 20;
                float ystep = (float) (Math.abs(sw.latitude - ne.latitude) / maxBox);
                float xstep = (float) (Math.abs(sw.longitude - ne.longitude) / maxBox);
                Boolean flag = true;

                List<ArrayList> ayCoor = new ArrayList<ArrayList>();
                for (int y = 0; y < maxBox; y++) {
                    ArrayList<LatLng> axCoor = new ArrayList<LatLng>();
                    for (int x = 0; x < maxBox; x++) {
                        // Row y and column x: rows run from south to north, columns from west to
                        // east.
                        LatLng coor = new LatLng(sw.latitude + (ystep * (y)), sw.longitude + (xstep * (x)));
                        // Each grid point is tested by ray casting against path; only inside
                        // points are kept, so a row can end up empty.
                        flag = pointInPolygon(coor, path);
                        if (flag)
                        {
                            axCoor.add(coor);
                        }
                    }
                    // Every row list is added, including empty ones, so ayCoor always holds 20
                    // rows.
                    ayCoor.add(axCoor);
                }
                // For each row, its westernmost inside point and then its easternmost are added; a
                // row with one inside point adds it twice and an empty row adds nothing. With
                // inside columns 3 to 9, the row adds column 3, then column 9, so the line crosses
                // each row west to east, then jumps to the next row north.
                for (ArrayList<LatLng> al : ayCoor)
                {
                    int x=0;
                    int size = al.size();
                    for (LatLng latlng : al)
                    {
                        if (x == 0)
                        {
                            bbox.add(latlng);
                        }
                        if (x == (size - 1))
                        {
                            bbox.add(latlng);
                        }
                        x++;
                    }

                }
                // Metadata is fetched only after the grid work, so a null metadata reply ends the
                // task after the sampling loop has already run.
                JSONObject getMetadata = mRequest.getMetadata(layerID);
                if(getMetadata == null){
                    return null;
                }else{
                    try {
                        numColorBands = getMetadata.getString("numColorBands");
                        nearestTimeIso = getMetadata.getString("nearestTimeIso");
                        defaultPalette = getMetadata.getString("defaultPalette");
                        logScaling = getMetadata.getString("logScaling");
                        scaleRange = getMetadata.getString("scaleRange");
                        scaleRange = scaleRange.replace("[", "");
                        scaleRange = scaleRange.replace("]", "");
                        scaleRange = scaleRange.replace("\"", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }



                // Besides TIME, the colour settings from the metadata go along, ELEVATION is fixed
                // at 0 and return is set to histogram; a field that failed to parse is sent as an
                // empty string.
                Map<String,String> params = new HashMap<String,String>();
                params.put("REQUEST", "GetTransect");
                params.put("LAYER", layerID);
                params.put("CRS", "EPSG:4326");
                params.put("VERSION", "1.1.1");
                params.put("ELEVATION", "0");
                params.put("TIME", nearestTimeIso);
                params.put("FORMAT", "image/png");
                params.put("COLORSCALERANGE", scaleRange);
                params.put("NUMCOLORBANDS", numColorBands);
                params.put("LOGSCALE", logScaling);
                params.put("PALETTE", defaultPalette);
                params.put("return", "histogram");
                String urlStr = mRequest.urlStr(params);
                String sBbox = "LINESTRING=";
                for (int i = 0; i < bbox.size(); i++) {
                    LatLng loc = (LatLng) bbox.get(i);
                    sBbox += loc.longitude + "%20" + loc.latitude + ",";
                }
                urlStr += sBbox;
                InputStream inputStream = mRequest.sendRequest(urlStr);
                try {
                    BufferedInputStream buf = new BufferedInputStream(inputStream);
                    // A reply that is not an image decodes to null and that null is passed on; an
                    // exception while decoding or closing is logged and also gives null.
                    Bitmap bMap = BitmapFactory.decodeStream(buf);
                    if(inputStream!=null){
                        inputStream.close();
                    }
                    if(buf != null){
                        buf.close();
                    }
                    return bMap;
                } catch (Exception e) {
                    Log.e("Error reading file", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if(onGetAreaDone != null){
                    onGetAreaDone.getArea(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Same grid sampling and GetTransect request as getArea, but asking for text/json and sending
     * the caller's returnType as the return parameter where getArea fixes it to histogram; the
     * parsed reply goes to the callback.
     */
    public void getAreaJson(final List<LatLng> path, String layerIDMap, final String returnType, final RamaniListener.onGetAreaDone onGetAreaDone){
        new AsyncTask<Void, Void, JSONObject>(){
            @Override
            protected JSONObject doInBackground(Void ... voids){
                String layerID = layerIDMap;
                String numColorBands = "",
                        nearestTimeIso = "",
                        scaleRange = "",
                        logScaling = "",
                        defaultPalette = "";
                if(layerID.indexOf("ddl.")>-1)
                {
                    layerID = mRequest.convertLayer(layerIDMap);
                }
                if(layerID.indexOf("/")<0) {
                    return null;
                }
                // The grid and row selection below match getArea step for step, so a change to one
                // method's sampling needs the same change in the other.
                ArrayList bbox = new ArrayList();
                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                for (LatLng coor : path)
                {
                    bounds.include(coor);
                }

                LatLng sw = bounds.build().southwest;
                LatLng ne = bounds.build().northeast;

                int maxBox = 20;
                float ystep = (float) (Math.abs(sw.latitude - ne.latitude) / maxBox);
                float xstep = (float) (Math.abs(sw.longitude - ne.longitude) / maxBox);
                Boolean flag = true;

                List<ArrayList> ayCoor = new ArrayList<ArrayList>();
                for (int y = 0; y < maxBox; y++) {
                    ArrayList<LatLng> axCoor = new ArrayList<LatLng>();
                    for (int x = 0; x < maxBox; x++) {
                        LatLng coor = new LatLng(sw.latitude + (ystep * (y)), sw.longitude + (xstep * (x)));
                        flag = pointInPolygon(coor, path);
                        if (flag)
                        {
                            axCoor.add(coor);
                        }
                    }
                    ayCoor.add(axCoor);
                }
                for (ArrayList<LatLng> al : ayCoor)
                {
                    int x=0;
                    int size = al.size();
                    for (LatLng latlng : al)
                    {
                        if (x == 0)
                        {
                            bbox.add(latlng);
                        }
                        if (x == (size - 1))
                        {
                            bbox.add(latlng);
                        }
                        x++;
                    }

                }

                JSONObject getMetadata = mRequest.getMetadata(layerID);
                if(getMetadata == null){
                    return null;
                }else{
                    try {
                        numColorBands = getMetadata.getString("numColorBands");
                        nearestTimeIso = getMetadata.getString("nearestTimeIso");
                        defaultPalette = getMetadata.getString("defaultPalette");
                        logScaling = getMetadata.getString("logScaling");
                        scaleRange = getMetadata.getString("scaleRange");
                        scaleRange = scaleRange.replace("[", "");
                        scaleRange = scaleRange.replace("]", "");
                        scaleRange = scaleRange.replace("\"", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Map<String,String> params = new HashMap<String,String>();
                params.put("REQUEST", "GetTransect");
                params.put("LAYER", layerID);
                params.put("CRS", "EPSG:4326");
                params.put("VERSION", "1.1.1");
                params.put("ELEVATION", "0");
                params.put("TIME", nearestTimeIso);
                params.put("FORMAT", "text/json");
                params.put("COLORSCALERANGE", scaleRange);
                params.put("NUMCOLORBANDS", numColorBands);
                params.put("LOGSCALE", logScaling);
                params.put("PALETTE", defaultPalette);
                // returnType is passed through unchecked, so whatever the caller gives becomes the
                // return value in the URL.
                params.put("return", returnType);
                String urlStr = mRequest.urlStr(params);
                String sBbox = "LINESTRING=";
                for (int i = 0; i < bbox.size(); i++) {
                    LatLng loc = (LatLng) bbox.get(i);
                    sBbox += loc.longitude + "%20" + loc.latitude + ",";
                }
                urlStr += sBbox;

                // Only JSONException is caught here; the reply is null-checked before parsing, and
                // both null and unparsable replies give null.
                InputStream inputStream = null;
                try {
                    inputStream = mRequest.sendRequest(urlStr);
                    String metaData = mRequest.convertStreamToString(inputStream);
                    if (metaData != null) {
                        return new JSONObject(metaData);
                    } else {
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                if(onGetAreaDone != null){
                    onGetAreaDone.getAreaJSONObject(jsonObject);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Fetches a PNG vertical profile of the layer at one point, at the layer's nearest time from
     * its metadata, and passes the Bitmap (or null) to the callback.
     */
    public void getVerticleProfile(final LatLng point, String layerIDMap, final RamaniListener.onGetVerticleProfileDone onGetVerticleProfileDone){
        new AsyncTask<Void, Void, Bitmap>(){
            @Override
            protected Bitmap doInBackground(Void ... voids){
                String layerID = layerIDMap;
                String nearestTimeIso = "";
                if(layerID.indexOf("ddl.")>-1)
                {
                    layerID = mRequest.convertLayer(layerID);
                }
                if(layerID.indexOf("/")<0) {
                    return null;
                }
                // Only nearestTimeIso is read from the metadata; if it is missing, TIME is sent
                // empty.
                JSONObject getMetadata = mRequest.getMetadata(layerID);
                if(getMetadata == null){
                    return null;
                }else{
                    try {
                        nearestTimeIso = getMetadata.getString("nearestTimeIso");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Map<String,String> params = new HashMap<String,String>();
                params.put("REQUEST", "GetVerticalProfile");
                params.put("LAYER", layerID);
                params.put("CRS", "CRS:84");
                params.put("TIME", nearestTimeIso);
                params.put("FORMAT", "image/png");
                String urlStr = mRequest.urlStr(params);
                // POINT is longitude, an encoded space, then latitude: lat 10, lon 20 gives
                // POINT=20.0%2010.0.
                urlStr += "POINT=" + point.longitude + "%20" + point.latitude;
                InputStream inputStream = mRequest.sendRequest(urlStr);
                try {
                    BufferedInputStream buf = new BufferedInputStream(inputStream);
                    // A reply that is not an image decodes to null, which reaches the callback;
                    // exceptions are logged and also give null.
                    Bitmap bMap = BitmapFactory.decodeStream(buf);
                    inputStream.close();
                    buf.close();
                    return bMap;
                } catch (Exception e) {
                    Log.e("Error reading file", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if(onGetVerticleProfileDone != null){
                    onGetVerticleProfileDone.getVerticleProfile(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Same vertical-profile request as getVerticleProfile with FORMAT text/json; the parsed reply
     * goes to the callback.
     */
    public void getVerticleProfileJson(final LatLng point, String layerIDMap, final RamaniListener.onGetVerticleProfileDone onGetVerticleProfileDone){
        new AsyncTask<Void, Void, JSONObject>(){
            @Override
            protected JSONObject doInBackground(Void ... voids){
                String layerID = layerIDMap;
                String nearestTimeIso = "";
                if(layerID.indexOf("ddl.")>-1)
                {
                    layerID = mRequest.convertLayer(layerID);
                }
                if(layerID.indexOf("/")<0) {
                    return null;
                }
                JSONObject getMetadata = mRequest.getMetadata(layerID);
                if(getMetadata == null){
                    return null;
                }else{
                    try {
                        nearestTimeIso = getMetadata.getString("nearestTimeIso");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Map<String,String> params = new HashMap<String,String>();
                params.put("REQUEST", "GetVerticalProfile");
                params.put("LAYER", layerID);
                params.put("CRS", "CRS:84");
                params.put("TIME", nearestTimeIso);
                params.put("FORMAT", "text/json");
                String urlStr = mRequest.urlStr(params);
                urlStr += "POINT=" + point.longitude + "%20" + point.latitude;
                InputStream inputStream = mRequest.sendRequest(urlStr);
                // The reply is parsed only when it is not null; unparsable text is logged and
                // gives null.
                String responseJson = mRequest.convertStreamToString(inputStream);
                if (responseJson != null) {
                    try {
                        return new JSONObject(responseJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                if(onGetVerticleProfileDone != null){
                    onGetVerticleProfileDone.getVerticleProfileJSONObject(jsonObject);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches a PNG time-series plot of the layer at one point through a GetPoint request at
     * elevation 0 and the nearest time from the metadata, and passes the Bitmap (or null) to the
     * callback.
     */
    public void getTimeseriesProfile(final LatLng point, String layerIDMap, final RamaniListener.onGetTimeSeriesProfile onGetTimeSeriesProfile){
        new AsyncTask<Void, Void, Bitmap>(){
            @Override
            protected Bitmap doInBackground(Void ... voids){
                String layerID = layerIDMap;
                String nearestTimeIso = "",
                        supportedStyles = "",
                        defaultPalette = "",
                        numColorBands = "",
                        scaleRange = "",
                        logScaling ="";

                if(layerID.indexOf("ddl.")>-1)
                {
                    layerID = mRequest.convertLayer(layerID);
                }
                if(layerID.indexOf("/")<0) {
                    return null;
                }
                JSONObject getMetadata = mRequest.getMetadata(layerID);
                if(getMetadata == null){
                    return null;
                }else {
                    try {
                        nearestTimeIso = getMetadata.getString("nearestTimeIso");
                        supportedStyles = getMetadata.getString("supportedStyles");
                        // supportedStyles arrives as JSON array text; stripping brackets and
                        // quotes turns ["boxfill"] into boxfill, and ["a","b"] into a,b.
                        supportedStyles = supportedStyles.replace("[", "");
                        supportedStyles = supportedStyles.replace("]", "");
                        supportedStyles = supportedStyles.replace("\"", "");
                        defaultPalette = getMetadata.getString("defaultPalette");
                        logScaling =getMetadata.getString("logScaling");
                        numColorBands = getMetadata.getString("numColorBands");
                        scaleRange = getMetadata.getString("scaleRange");
                        scaleRange = scaleRange.replace("[", "");
                        scaleRange = scaleRange.replace("]", "");
                        scaleRange = scaleRange.replace("\"", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Map<String,String> params = new HashMap<String,String>();
                params.put("LAYER", layerID);
                params.put("TIME", nearestTimeIso);
                params.put("REQUEST", "GetPoint");
                params.put("ELEVATION", "0");
                // FORMAT carries the slash already percent-encoded while INFO_FORMAT carries it
                // raw; both reach urlStr as written.
                params.put("FORMAT", "image%2Fpng");
                params.put("CRS", "CRS:84");
                params.put("INFO_FORMAT", "image/png");
                params.put("QUERY_LAYERS", layerID);
                String urlStr = mRequest.urlStr(params);
                // The point is sent as longitude, an encoded space, then latitude, as in the
                // vertical-profile queries.
                urlStr += "POINT=" + point.longitude + "%20" + point.latitude;
                InputStream inputStream = mRequest.sendRequest(urlStr);
                try {
                    BufferedInputStream buf = new BufferedInputStream(inputStream);
                    Bitmap bMap = BitmapFactory.decodeStream(buf);
                    inputStream.close();
                    buf.close();
                    return bMap;
                } catch (Exception e) {
                    Log.e("Error reading file", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if(onGetTimeSeriesProfile != null){
                    onGetTimeSeriesProfile.getTimeSeriesProfile(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Same GetPoint request as getTimeseriesProfile but with text/json formats; the parsed reply,
     * or null, goes to the callback.
     */
    public void getTimeseriesProfileJson(final LatLng point, String layerIDMap, final RamaniListener.onGetTimeSeriesProfile onGetTimeSeriesProfile){
        new AsyncTask<Void, Void, JSONObject>(){
            @Override
            protected JSONObject doInBackground(Void ... voids){
                String layerID = layerIDMap;
                // The ID is checked and converted before the metadata fields are declared; a
                // missing '/' ends the task with null before any request.
                if(layerID.indexOf("ddl.")>-1)
                {
                    layerID = mRequest.convertLayer(layerID);
                }
                if(layerID.indexOf("/")<0) {
                    return null;
                }
                String nearestTimeIso = "",
                        supportedStyles = "",
                        defaultPalette = "",
                        numColorBands = "",
                        scaleRange = "",
                        logScaling ="";

                JSONObject getMetadata = mRequest.getMetadata(layerID);
                if(getMetadata == null){
                    return null;
                }else{
                    try {
                        nearestTimeIso = getMetadata.getString("nearestTimeIso");
                        supportedStyles = getMetadata.getString("supportedStyles");
                        supportedStyles = supportedStyles.replace("[", "");
                        supportedStyles = supportedStyles.replace("]", "");
                        supportedStyles = supportedStyles.replace("\"", "");
                        defaultPalette = getMetadata.getString("defaultPalette");
                        logScaling =getMetadata.getString("logScaling");
                        numColorBands = getMetadata.getString("numColorBands");
                        scaleRange = getMetadata.getString("scaleRange");
                        scaleRange = scaleRange.replace("[", "");
                        scaleRange = scaleRange.replace("]", "");
                        scaleRange = scaleRange.replace("\"", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Map<String,String> params = new HashMap<String,String>();
                params.put("LAYER", layerID);
                params.put("TIME", nearestTimeIso);
                params.put("REQUEST", "GetPoint");
                params.put("ELEVATION", "0");
                params.put("FORMAT", "text%2Fjson");
                params.put("CRS", "CRS:84");
                params.put("INFO_FORMAT", "text/json");
                params.put("QUERY_LAYERS", layerID);
                String urlStr = mRequest.urlStr(params);
                urlStr += "POINT=" + point.longitude + "%20" + point.latitude;
                InputStream inputStream = mRequest.sendRequest(urlStr);
                // The reply is parsed only when it is not null; unparsable text is logged and
                // gives null.
                String responseJson = mRequest.convertStreamToString(inputStream);
                if (responseJson != null) {
                    try {
                        return new JSONObject(responseJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                if(onGetTimeSeriesProfile != null){
                    onGetTimeSeriesProfile.getTimeSeriesProfileJSONObject(jsonObject);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds an animation by requesting one 256x256 PNG GetMap frame per entry of timeStep over
     * the layer's bounding box from its metadata, and passes the list of Bitmaps to the callback.
     */
    public void getAnimation(String layerIDMap, final String[] timeStep, final RamaniListener.onGetAnimation onGetAnimation){
        new AsyncTask<Void, Void, ArrayList<Bitmap>>(){
            @Override
            protected ArrayList<Bitmap> doInBackground(Void ... voids){
                String layerID = layerIDMap;
                if(layerID.indexOf("ddl.")>-1)
                {
                    layerID = mRequest.convertLayer(layerID);
                }
                if(layerID.indexOf("/")<0) {
                    return null;
                }
                Map<String,String> params = new HashMap<String,String>();
                // Starts empty; if the metadata lacks bbox, the getDouble calls below throw and
                // each frame goes out without a BBOX.
                JSONArray bbox = new JSONArray();
                String nearestTimeIso = "",
                        supportedStyles = "",
                        defaultPalette = "",
                        numColorBands = "",
                        scaleRange = "",
                        logScaling ="";
                JSONObject getMetadata = mRequest.getMetadata(layerID);
                if(getMetadata == null){
                    return null;
                }else {
                    try {
                        // bbox is read first, so if it is missing the exception also skips every
                        // later field, leaving style, palette and colour settings empty.
                        bbox = getMetadata.getJSONArray("bbox");
                        nearestTimeIso = getMetadata.getString("nearestTimeIso");
                        supportedStyles = getMetadata.getString("supportedStyles");
                        supportedStyles = supportedStyles.replace("[", "");
                        supportedStyles = supportedStyles.replace("]", "");
                        supportedStyles = supportedStyles.replace("\"", "");
                        defaultPalette = getMetadata.getString("defaultPalette");
                        logScaling =getMetadata.getString("logScaling");
                        numColorBands = getMetadata.getString("numColorBands");
                        scaleRange = getMetadata.getString("scaleRange");
                        scaleRange = scaleRange.replace("[", "");
                        scaleRange = scaleRange.replace("]", "");
                        scaleRange = scaleRange.replace("\"", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ArrayList<Bitmap> bitmapArray = new ArrayList<Bitmap>();
                // Frames are requested one after another on this background thread, each with a
                // fresh parameter map, and added in timeStep order.
                for(String time : timeStep) {
                    params = new HashMap<String,String>();
                    params.put("REQUEST", "GetMap");
                    params.put("LAYERS", layerID);
                    params.put("ELEVATION", "0");
                    params.put("TIME", time);
                    params.put("TRANSPARENT", "true");
                    // Example: style boxfill and palette rainbow give STYLES=boxfill/rainbow; if
                    // both failed to parse, the value is just /.
                    params.put("STYLES", supportedStyles+"/"+defaultPalette);
                    params.put("COLORSCALERANGE", scaleRange);
                    params.put("NUMCOLORBANDS", numColorBands);
                    params.put("LOGSCALE", logScaling);
                    params.put("SERVICE", "WMS");
                    params.put("VERSION", "1.1.1");
                    params.put("REQUEST", "GetMap");
                    params.put("EXCEPTIONS", "application%2Fvnd.ogc.se_inimage");
                    params.put("FORMAT", "image%2Fpng");
                    params.put("SRS", "EPSG%3A4326");
                    params.put("WIDTH", "256");
                    params.put("HEIGHT", "256");

                    String urlStr = mRequest.urlStr(params);
                    try {
                        // The four bbox numbers are sent in the order the metadata stores them.
                        urlStr += "BBOX=" + bbox.getDouble(0) + "," + bbox.getDouble(1) + "," + bbox.getDouble(2) + "," + bbox.getDouble(3);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    InputStream inputStream = mRequest.sendRequest(urlStr);
                    try {
                        BufferedInputStream buf = new BufferedInputStream(inputStream);
                        Bitmap bMap = BitmapFactory.decodeStream(buf);
                        inputStream.close();
                        buf.close();
                        // A frame that does not decode is added as null; a frame whose request
                        // throws is logged and skipped, so the list can be shorter than timeStep.
                        bitmapArray.add(bMap);
                    } catch (Exception e) {
                        Log.e("Error reading file", e.toString());
                    }
                }
                // The list is returned even when it is empty; only a bad layer ID or a null
                // metadata reply give null.
                return bitmapArray;
            }

            @Override
            protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
                super.onPostExecute(bitmaps);
                if(onGetAnimation != null){
                    onGetAnimation.getAnimationList(bitmaps);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes layerIDMap to getMetadata unchanged, without the ddl. conversion or the '/' check the
     * other queries apply.
     */
    public void getLayerAttributes(final String layerIDMap, final RamaniListener.onGetMetadataDone onGetMetadataDone){
        new AsyncTask<Void, Void, JSONObject>(){
            @Override
            protected JSONObject doInBackground(Void ... params){
                return mRequest.getMetadata(layerIDMap);
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                if(onGetMetadataDone != null){
                    onGetMetadataDone.getMetadata(jsonObject);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Searches the cloud layer for records that match keywords inside the part of the map now on
     * screen, passes the JSON reply (or null) to the callback, and when showOnMap is true also
     * puts a marker on the map for each hit.
     */
    public void search(final GoogleMap _map, final String layerCloudID, final JSONObject keywords,Boolean showOnMap, final RamaniListener.onSearchDone onSearchDone){
        new AsyncTask<Void, Void, JSONObject>(){

            LatLng topLeft;
            private LatLngBounds curScreen;
            private final ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
            // Runs on the main thread, where the map's projection may be read; the corners are
            // captured here because doInBackground runs on another thread.
            @Override protected void onPreExecute() {
                super.onPreExecute();
                final Point _topLeft = new Point(0,0);
                // Screen pixel (0,0) is the top-left corner of the map view, giving the north-west
                // corner of the search box.
                topLeft = _map.getProjection().fromScreenLocation(_topLeft);
                curScreen = _map.getProjection().getVisibleRegion().latLngBounds;
            }
            @Override
            protected JSONObject doInBackground(Void ... params){
                // The bottom-right corner is built from the visible region: its south latitude and
                // east longitude.
                LatLng bottomRight = new LatLng(curScreen.southwest.latitude, curScreen.northeast.longitude);
                // Envelope coordinates are [longitude, latitude] pairs, top-left first, then
                // bottom-right.
                String sFilter = "{\"geo_shape\" :" +
                    "{" +
                    "\"geometry\" :" +
                        "{" +
                       "\"shape\" : {" +
                            "\"type\" : \"envelope\"," +
                            "\"coordinates\" : [[" +
                                topLeft.longitude+", "+topLeft.latitude +"]," +
                                "["+bottomRight.longitude+", "+bottomRight.latitude+"]" +
                            "] " +
                        "}" +
                    "}" +
                "}" +
                "}";
                // keywords is inserted as its JSON text: {"name":"well"} gives {"term"
                // :{"name":"well"}}.
                String sTerm = "{\"term\" :"+keywords+"}";
                String sMed = "{\"bool\": {\"must\": ["+
                    "{"+
                        "\"bool\": {"+
                            "\"should\": ["+sTerm+"]"+
                        "}"+
                    "}"+
                "]"+
                "}"+
                "}";
                // Wraps the term query, and a filter that requires both the missing-field clause
                // and the screen envelope.
                String sBase = "{\"query\" :"+
                    "{"+
                        "\"filtered\" : {"+
                            "\"query\" :{"+
                                "\"bool\": {"+
                                    "\"should\": "+sMed+
                                "}"+
                            "},"+
                            "\"filter\" :{"+
                                "\"bool\" : {"+
                                    "\"must\" : [{"+
                                        "\"missing\": {\"field\": \"gc2_version_end_date\"}"+
                                    "},"+
                                    sFilter+
                                    "]"+
                                "}"+
                            "}"+
                        "}"+
                    "}"+
                "}";
                try {
                    // The whole query goes URL-encoded as UTF-8 in a form body, with size=100
                    // asking for at most 100 hits.
                    String query = URLEncoder.encode(sBase, "utf-8");

                    // layerCloudID must contain a dot: the first two dot-separated parts become
                    // path segments, so public.trees gives .../USERNAME/public/trees. With no dot,
                    // lid[1] throws and the task returns null.
                    String[] lid = layerCloudID.split("\\.");
                    String stringUrl = "https://maps.example/cloud/api/v1/elasticsearch/search/" + USERNAME + "/" + lid[0] + "/" + lid[1];
                    String data = "q=" + query + "&size=100";
                    String result = mRequest.sendPostRequest(stringUrl, data);

                    JSONObject jsonResult = new JSONObject(result);
                    // Markers are only collected here; they are added to the map in onPostExecute,
                    // on the main thread.
                    if(showOnMap==true){
                        JSONObject jsonHits = jsonResult.getJSONObject("hits");
                        JSONArray hits = jsonHits.getJSONArray("hits");
                        for(int i=0; i<hits.length(); i++){
                            JSONObject current = hits.getJSONObject(i);
                            JSONObject _source = hits.getJSONObject(i).getJSONObject("_source");
                            JSONObject _geometry = _source.getJSONObject("geometry");
                            JSONArray _coordinates =_geometry.getJSONArray("coordinates");
                            // The coordinates array holds longitude at index 0 and latitude at
                            // index 1; a hit without that point geometry throws and the task
                            // returns null.
                            double _lat = _coordinates.getDouble(1);
                            double _lon = _coordinates.getDouble(0);
                            LatLng _mPoint = new LatLng(_lat, _lon);
                            markers.add(new MarkerOptions().position(_mPoint));
                        }
                    }
                    return jsonResult;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                // Markers gathered before any failure are still added, even when jsonObject is
                // null.
                for(MarkerOptions marker : markers){
                    _map.addMarker(marker);
                }
                if(onSearchDone != null){
                    onSearchDone.getSearch(jsonObject);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    /**
     * Posts a JSON body holding the layer key and the URL-encoded SQL to the SQL update endpoint
     * for USERNAME, and only logs the reply; it returns nothing and takes no callback.
     */
    private void setMapQuery(final String layerCloudID, final String query){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void ... params){

                String url = "https://maps.example/cloud/api/v1/sql/updatesql/"+USERNAME;
// Create a new HttpClient and Post Header
                String result = "";
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(url);
                    String json = "";
                    // The key is the layer ID with .the_geom appended, for example
                    // public.trees.the_geom.
                    String lid = layerCloudID + ".the_geom";
                    // build jsonObject
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.accumulate("_key_", lid);
                    // The SQL is URL-encoded before being placed in the JSON, so the body reads
                    // {"data":{"_key_":...,"data":...}}.
                    jsonObject.accumulate("data", URLEncoder.encode(query, "utf-8"));
                    JSONObject jsonData = new JSONObject();
                    jsonData.accumulate("data", jsonObject);

                    // convert JSONObject to JSON to String
                    json = jsonData.toString();

                    // set json to StringEntity
                    StringEntity se = new StringEntity(json);

                    // set httpPost Entity
                    httpPost.setEntity(se);

                    // Set some headers to inform server about the type of the content
                    httpPost.setHeader("Accept", "application/json");
                    httpPost.setHeader("Content-type", "application/json");
                    // Execute POST request to the given URL
                    HttpResponse httpResponse = httpclient.execute(httpPost);

                    // receive response as inputStream
                    InputStream inputStream = httpResponse.getEntity().getContent();
                    // convert inputstream to string
                    if(inputStream != null){
                        result = mRequest.convertStreamToString(inputStream);
                    }else{
                        result = "Did not work!";

                    }
                    // The reply is only logged; nothing reaches a caller.
                    Log.e(TAG, "result "+result);
                } catch (Exception e) {
                    // Any failure, in building the body, sending or reading, ends up here and the
                    // task ends quietly.
                    Log.d("InputStream", e.getLocalizedMessage());
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Inserts one row into the cloud layer with a point geometry plus the given fields, and passes
     * the SQL reply to the callback.
     */
    public void storePoint(final String layerCloudID, final Map<String, String> fields, final LatLng point, final RamaniListener.onStorePointDone onStorePointDone){
        new AsyncTask<Void, Void, JSONObject>(){

            @Override
            protected JSONObject doInBackground(Void ... params){
                Map<String, String> params1 = new HashMap<String, String>();
                // Example: lat 10, lon 20 gives ST_GeomFromText('POINT(20.0 10.0)',4326), a WKT
                // point in SRID 4326 with longitude first.
                params1.put("the_geom", "ST_GeomFromText('POINT("+point.longitude+" "+point.latitude+")',4326)");
                params1.putAll(fields);
                String query = prepareStore(layerCloudID, params1);
                // sqlApi runs the INSERT built by prepareStore; its JSON reply, whatever it holds,
                // goes to the callback.
                return mRequest.sqlApi(query);
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                if(onStorePointDone != null){
                    onStorePointDone.storePoint(jsonObject);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inserts one row whose geometry is a single-ring MULTIPOLYGON through the markers, plus the
     * given fields, and passes the SQL reply to the callback.
     */
    public void storePolygon(final String layerCloudID, final Map<String, String> fields, final ArrayList markers, final RamaniListener.onStorePolygonDone onStorePolygonDone){
        new AsyncTask<Void, Void, JSONObject>(){

            @Override
            protected JSONObject doInBackground(Void ... params){
                Map<String, String> params1 = new HashMap<String, String>();
                String sPoint = "";
                // Each marker must be a LatLng; longitude and latitude are joined as in the
                // LINESTRING queries, each pair followed by a comma.
                for(int i=0; i<markers.size(); i++){
                    LatLng loc = (LatLng) markers.get(i);
                    sPoint += loc.longitude + "%20" + loc.latitude+",";
                }
                // close the ring with the first point
                LatLng firstPoint = (LatLng) markers.get(0);
                sPoint += firstPoint.longitude + "%20" + firstPoint.latitude;
                // Three markers give four positions, the last equal to the first, wrapped in three
                // levels of parentheses as one polygon with one ring.
                params1.put("the_geom", "ST_GeomFromText('MULTIPOLYGON((("+sPoint+")))',4326)");
                params1.putAll(fields);
                String query = prepareStore(layerCloudID, params1);
                // The INSERT goes through prepareStore, so the_geom is written unquoted and the
                // other fields as quoted text.
                return mRequest.sqlApi(query);
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                if(onStorePolygonDone != null){
                    onStorePolygonDone.storePolygon(jsonObject);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inserts one row whose geometry is a MULTILINESTRING through the markers in order, plus the
     * given fields, and passes the SQL reply to the callback.
     */
    public void storeLine(final String layerCloudID, final Map<String, String> fields, final ArrayList markers, final RamaniListener.onStoreLineDone onStoreLineDone){
        new AsyncTask<Void, Void, JSONObject>(){
            @Override
            protected JSONObject doInBackground(Void ... params){
                String sPoint = "";
                for(int i=0; i<markers.size(); i++){
                    LatLng loc = (LatLng) markers.get(i);
                    sPoint += loc.longitude + "%20" + loc.latitude+",";
                }
                // Drops the trailing comma, so two markers give
                // MULTILINESTRING((lon1%20lat1,lon2%20lat2)).
                sPoint = sPoint.substring(0, sPoint.length()-1);
                Map<String, String> params1 = new HashMap<String, String>();
                params1.put("the_geom", "ST_GeomFromText('MULTILINESTRING((" + sPoint + "))',4326)");
                params1.putAll(fields);
                String query = prepareStore(layerCloudID, params1);
                // The INSERT goes through prepareStore like the point and polygon stores.
                return mRequest.sqlApi(query);
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                if(onStoreLineDone != null){
                    onStoreLineDone.storeLine(jsonObject);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

        // ray casting: an odd number of edge crossings means the point is inside
        private boolean pointInPolygon(LatLng point, List<LatLng> polygon)  {
            // Every edge is tested, the last one joining the final vertex back to the first, so
            // path need not repeat its first point.
            int crossings = 0;
            for (int i=0; i<polygon.size(); i++){
                LatLng a = polygon.get(i),
                        b = polygon.get(i+1 >= polygon.size() ? 0 : i+1);
                if (rayCrossesSegment(point, a, b))
                    crossings++;
            }
            // Example: a point inside a convex shape sends its eastward ray across one edge, so 1
            // crossing is odd and true; a point west of the shape crosses two edges, even, so
            // false.
            return crossings%2 ==1;
        }

        /**
         * Tests whether a ray from ppoint toward increasing longitude crosses edge a-b: once the
         * ends are ordered so a is the lower one, it rejects edges outside the point's latitude
         * band or lying wholly west of it, accepts edges wholly east, and otherwise compares
         * slopes.
         */
        private boolean rayCrossesSegment(LatLng ppoint, LatLng a, LatLng b){
            double px = ppoint.longitude,
                    py = ppoint.latitude,
                    ax = a.longitude,
                    ay = a.latitude,
                    bx = b.longitude,
                    by = b.latitude;
            // Puts the southern end in a, so the band test and the slopes below measure from the
            // lower end.
            if (ay > by) {
                ax = b.longitude;
                ay = b.latitude;
                bx = a.longitude;
                by = a.latitude;
            }
            // alter longitude to cater for 180 degree crossings
            if (px < 0 || ax < 0 || bx < 0) { px += 360; ax += 360; bx += 360; }
            // if the point has the same latitude as a or b, increase slightly py
            if (py == ay || py == by) py += 0.00000001;

            // if py > b.y or py < a.y
            // or px > maximum longitude of a or b
            // the test ray doesn't intersect the line
            if ((py > by || py < ay) || (px > Math.max(ax, bx))) return false;

            // compare ray to longitudinal ray
            if (px < Math.min(ax, bx)){
                // The edge lies wholly east of the point inside its latitude band, so the eastward
                // ray must cross it.
                return true;
            }else{
                // red is the edge's slope from a, blue the slope from a to the point. Example:
                // edge (0,0) to (2,2) gives red 1; point (0.5,1) gives blue 2, which is at least
                // 1, so it crosses, while point (1.5,1) gives blue 0.67, so it does not.
                double red = (ax != bx) ? ((by - ay) / (bx - ax)) : Double.POSITIVE_INFINITY;
                double blue = (ax != px) ? ((py - ay) / (px - ax)) : Double.POSITIVE_INFINITY;
                // blue >= red puts the point west of the edge's line; for a vertical edge red is
                // infinite, and only a point with the same longitude as a, making blue infinite
                // too, counts as a crossing.
                return (blue >= red);
            }
        }
}
