package com.lanredor.ramani.mapsapi.services;

import android.util.Log;

import com.lanredor.ramani.mapsapi.utils.RMUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

/**
 * @par RMMapInfo
 * <br>
 * Exposes APIs for getting information about maps hosted on the cloud service.
 *
 */
public class RMMapInfo {

    private static final String TAG = "RMMapInfo";

    private static final String API_URL = "https://cloud.geoservice.example";
    private static final String WMS_URL = API_URL + "/wms/";
    private static final String SQL_URL = API_URL + "/api/v1/sql/";
    private static final String SPARQL_URL = "http://semantics.geoservice.example/openrdf-sesame/repositories/";

    private static final String geometryColumnName = "the_geom";

    private static final String CONTENT = "Content-Type" ;
    private static final String ACCEPT = "Accept" ;

    public enum Type {
        XML, JSON, JSONLD, PNG, SVG, TIFF
    }

    public enum Return {
        ALL, HISTOGRAM, AGGREGATE
    }

    public enum DataType {
        POINT, POLYGON, LINESTRING, MULTILINESTRING, MULTIPOLYGON, CIRCULARSTRING
    }

    static String date = "2017-09-07";

    public static void setDate(Long millis) {
        date = RMUtils.getDate(millis);
    }

    /**
     * @return {@link JSONObject} :  Gets Map metadata: Returns JSON with a metadata information snippet about the extent of the bounding box of the layer, the projection, the supported textual output formats of the layer (via ‘info_formats’) etc. for the given layer name.
     *
     * @param useParam Use parameters for atomic output of the metadata
     */
    public static JSONObject getMetadata(String layerID, boolean useParam) {
        if (RMServicesManager.isAuth()) {
            final String URL = WMS_URL + RMServicesManager.getDatabase() + "/" + layerID.split("\\.")[0] + "?" +
                    RMServicesManager.urlParam(RMParams.getMetaDataParams(layerID), useParam);

            try {
                Log.d(TAG, "getMetadata : " +URL.split("\\?")[0]);

                ResponseBody responseBody = RMServicesManager.sendRequest(URL);
                if (responseBody != null) {
                    return new JSONObject(responseBody.string());
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "getMetadata : " + e.toString());
            }
        }

        return null;
    }

    /**
     *  Exposes APIs for fetching data from a remote OPeNDAP Service
     */

    /**
     * @return {@link JSONObject} : Data displayed in the URL in JSON format
     *
     * @param shortenURL OPeNDAP Shortened URL
     * */
    public static JSONObject getOPeNDAPURLData(String shortenURL) throws Exception {
        String URL = shortenURL + ".raw";

        String result = RMServicesManager.sendRequest(URL).string();
        return new JSONObject(result);
    }

    /**
     * @return {@link String} : Data displayed in the URL WMS in XML format
     *
     * @param OPeNDAPURL OPeNDAP URL
     * */
    public static String getOPeNDAPURLWMSData(String OPeNDAPURL) throws Exception {
        String URL = (!RMUtils.getLastChar(OPeNDAPURL).equals("/")) ? OPeNDAPURL + "/" + "wms.xml" :
            OPeNDAPURL + "wms.xml";

        return RMServicesManager.sendRequest(URL).string();
    }


    /**
     *  Executes a WPS request for fetching information about all bands/layers of a given spatially explicit point.
     */

    /**
     * @return {@link String} : Returns the point profile response
     *
     * @param geoPoint Location of coordinate for point profile in EPSG:4326
     * @param mime Optional parameter for output type or format [SVG|JSON|JSONLD|PNG|TIFF]
     *
     * */
    public static String getPointProfile(GeoPoint geoPoint, String layerID, String mime) throws Exception {

        if(!RMServicesManager.isAuth()){
            return "Missing Token";
        }

        Map<String, String> params = RMParams.getPointProfileParams(geoPoint, layerID, mime);
       final String URL = WMS_URL + RMServicesManager.getDatabase() + "/" + layerID.split("\\.")[0] + "?" +
               RMServicesManager.urlParam(params, true);

        return RMServicesManager.sendRequest(URL).string();
    }

    /**
     *  Creates a Temporal and Spatial Profile using the Web Processing Service.
     */
    /**
     * @return {@link ResponseBody} : Returns data after calling transect and creating temporal profiles
     *
     * @param bbox Optional parameter for csv
     * @param layerID Id of layer for transect and temporal profiles
     * @param mime Optional parameter for output type or format [SVG|JSON|JSONLD|PNG|TIFF]
     *
     * */
    public static ResponseBody getTransect(ArrayList<GeoPoint> bbox, String layerID, String mime) throws Exception {
        if(!RMServicesManager.isAuth()){
            return null;
        }
        final String URL = WMS_URL + RMServicesManager.getDatabase() + "/" + layerID.split("\\.")[0] + "?" +
                RMServicesManager.urlParam(RMParams.getTransectParams(getMetadata(layerID, false), bbox, layerID, mime), true);

        Log.d(TAG, "getTransect : " + URL.split("\\?")[0]);
        return RMServicesManager.sendRequest(URL);
    }

    /**
     * @return {@link ResponseBody} :  Creates Vertical Profile using the Web Processing Service.
     *
     * @param geoPoint Optional parameter for geo coordinates for xml
     * @param layerID Id of layer for vertical profiles
     * @param mime Optional parameter for output type or format [SVG|JSON|JSONLD|PNG|TIFF]
     */
    public static ResponseBody getVerticleProfile (GeoPoint geoPoint, String layerID, String mime) throws Exception {
        if(!RMServicesManager.isAuth()){
            return null;
        }
        final String URL = WMS_URL + RMServicesManager.getDatabase() + "/" + layerID.split("\\.")[0] + "?" +
                RMServicesManager.urlParam(RMParams.getVerticleParams(getMetadata(layerID, false), geoPoint, layerID, mime), true);

        Log.d(TAG, "getVerticleProfile : " + URL.split("\\?")[0]);
        return RMServicesManager.sendRequest(URL);
    }

    /**
     *  Creates a Time Series Profile using the Web Processing Service
     */

    /**
     * @return {@link ResponseBody} : Gets Time Series Profile request at a single coordinate point within an area
     *
     * @param geoPoint Optional parameter for geo coordinates for xml
     * @param layerID Id of layer for time series profile
     * @param mime Optional parameter for output type or format [SVG|JSON|JSONLD|PNG|TIFF]
     * */
    public static ResponseBody getTimeSeriesProfile (GeoPoint geoPoint, String layerID, String mime) throws Exception {
        if(!RMServicesManager.isAuth()){
            return null;
        }
        final String URL = WMS_URL + RMServicesManager.getDatabase() + "/" + layerID.split("\\.")[0] + "?" +
                RMServicesManager.urlParam(RMParams.getTimeParams(getMetadata(layerID, false), geoPoint, layerID, mime), true);

        Log.d(TAG, "getTimeSeriesProfile : " + URL.split("\\?")[0]);
        return RMServicesManager.sendRequest(URL);
    }

    /**
     *  Creates Animation using the Web Processing Service.
     */

    /**
     * @return {@link ArrayList<InputStream>} : Creates Animation using the Web Processing Service.
     *
     * @param layerID Id of layer for animation
     * @param timeStep Time interval for creating animations at a given time
     *
     * */
    public static ArrayList<InputStream> getAnimation(String layerID, String[] timeStep) {
        ArrayList<InputStream> array = new ArrayList<>();
        if(!RMServicesManager.isAuth()){
            return null;
        }
               for(String time : timeStep){
            try {
                final String URL = WMS_URL + RMServicesManager.getDatabase() + "/" + layerID.split("\\.")[0] + "?" +
                        RMServicesManager.urlParam(RMParams.getAnimationParams(getMetadata(layerID, false), layerID, time), true);

                Log.d(TAG, "getAnimation : " +URL.split("\\?")[0]);
                InputStream inputStream = RMServicesManager.sendRequest(URL).byteStream();
                array.add(inputStream);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return array;
    }

    /**
     *  Adds WPS Processes for getting attributes of a given area, returning statistics like aggregations, sum, average, total count, and histogram (number of classes)
     */

    /**
     * @return {@link ResponseBody} : Getting information about all bands/layers of a given area of a polygon
     *
     * @param path Optional parameter for polygon for csv
     * @param layerID Id of layer for area
     * @param mime Optional parameter for output type or format [SVG|JSON|JSONLD|PNG|TIFF]
     * @param aggregate Aggregate type, if specified. [ALL|HISTOGRAM]
     * */
    public static ResponseBody getArea(ArrayList<GeoPoint> path, String layerID, String mime, String aggregate) throws Exception {

        if(!RMServicesManager.isAuth()){
            return null;
        }
        final String URL = WMS_URL + RMServicesManager.getDatabase() + "/" + layerID.split("\\.")[0] + "?" +
                RMServicesManager.urlParam(RMParams.getAreaParams(getMetadata(layerID, false), path, layerID, mime, aggregate), true);

        Log.d(TAG, "getArea : " + URL.split("\\?")[0]);
        return RMServicesManager.sendRequest(URL);
    }


    /**
     *  Returns an image which represents the classes of the application schema.
     */

    /**
     * @return {@link ResponseBody} : The legend image of the layer
     *
     * @param layerID Id of layer for legend image
     * */
    public static ResponseBody getLegendGraphic(String layerID) throws Exception {

        if(!RMServicesManager.isAuth()){
            return null;
        }
        final String URL = WMS_URL + RMServicesManager.getDatabase() + "/" + layerID.split("\\.")[0] + "?" +
                RMServicesManager.urlParam(RMParams.getLegendGraphicParams(getMetadata(layerID, false), layerID), true);

        Log.d(TAG, "getLegendGraphic : " + URL.split("\\?")[0]);
        return RMServicesManager.sendRequest(URL);
    }

    /**
     * @return {@link JSONObject}: Gets Layer attributes by using the metadata service
     * Get Layer attributes
     * @param layerIDMap ID of layer for attributes
     *
     * */
    public static JSONObject getLayerAttributes(String layerIDMap) {
        return getMetadata(layerIDMap, true);
    }


    /**
     * @return {@link InputStream} : Gets Image after querying the geolocation and time extents of a datacube
     *
     * @param layerID Id of layer for image
     * @param boundingBox Optional parameter to clip the layer with a bounding box
     * @param width Image width
     * @param height Image height
     * @param time Time for the temporal requests about the layer values (Unix Timestamp in milliseconds or DATETIME ISO8601)
     * @param cloudiness Optional parameter filters out images with a cloudiness higher than the specified value
     * @param format Output format; PNG, otherwise TIFF
     *
     * */
    public static InputStream getMosaic(String layerID, BoundingBox boundingBox, int width, int height, String time, int cloudiness, Type format) throws Exception {
        if(!RMServicesManager.isAuth()){
            throw new Exception("Missing Token");
        }

        String mimeType = RMUtils.getFormat(Type.TIFF);
        if(format == Type.PNG) {
            mimeType = RMUtils.getFormat(format);
        }

        String params = "token=" + RMServicesManager.getKey() + "&SERVICE=WMS&VERSION=1.1.1&CRS=EPSG:4326&request=GetMosaic&layer=" + layerID + "&" +
                RMServicesManager.urlParam(RMParams.getImageParams(layerID, boundingBox, width, height, time, cloudiness, format), true);
        final String URL = WMS_URL + "/" + RMServicesManager.getUsername() + "/" + layerID.split("\\.")[0] + "?" + params;
        Log.e("getMosaic", "URL : " + URL.split("\\?")[0]);

        Request request = new Request.Builder()
                .url(URL)
                .header(CONTENT, mimeType)
                .header(ACCEPT, mimeType)
                .build();

        ResponseBody responseBody = RMServicesManager.sendRequest(request);

        return responseBody.byteStream();
    }

    /**
     *  Exposes the map service which supports the retrieval of map and feature information from FeatureTypes
     */

    /**
     * @return {@link JSONObject} : Stores features in the specified datasetLayerName
     *
     * @param datasetLayerName Layer name
     * @param geoPoint Geometry(latitude, longitude) of the point vector
     * @param params Key Value parameters for the destination
     *
     * <b>Note:</b> key value params need parameters for table structure
     *
     */
    public static JSONObject store(String datasetLayerName, GeoPoint geoPoint, Map<String, String> params) throws Exception {
        final HashMap<String, String> map = new HashMap<String, String>();

        map.put(geometryColumnName, RMUtils.getGeom(geoPoint.getLongitude() + " " + geoPoint.getLatitude() , DataType.POINT, "4326"));
        map.putAll(params);

        String query = RMUtils.prepareStore(datasetLayerName, map);

        return execSQL(query);
    }

    /**
     * @return {@link JSONObject}: Stores features in the specified datasetLayerName
     *
     * @param datasetLayerName Layer name
     * @param geopoints Geometry
     * @param params Key Value parameters for the destination
     * @param dataType Data Type [point, multipoint, polygon, line, multiline, polygon...]
     *
     * <b>Note:</b> key value params need parameters for table structure
     *
     */
    public static JSONObject store(String datasetLayerName, ArrayList<GeoPoint> geopoints, Map<String, String> params, DataType dataType) throws Exception {
        final HashMap<String, String> map = new HashMap<String, String>();

        map.put(geometryColumnName, RMUtils.getGeom(RMUtils.convertToTheGeomPoints(geopoints, dataType), dataType, "4326"));
        map.putAll(params);

        String query = RMUtils.prepareStore(datasetLayerName, map);

        return execSQL(query);
    }

    /**
     * @return {@link JSONObject}: Stores features in the specified datasetLayerName
     *
     * @param datasetLayerName Layer name
     * @param str Geometry
     * @param params Key Value parameters for the destination
     * @param dataType Data Type [point, multipoint, polygon, line, multiline, polygon...]
     *
     * <b>Note:</b> key value params need parameters for table structure
     *
     */
    public static JSONObject store(String datasetLayerName, String str, Map<String, String> params, DataType dataType) throws Exception {
        str = RMUtils.getGeom(str, dataType, "4326");
        final HashMap<String, String> map = new HashMap<String, String>();

        map.put(geometryColumnName, str);
        map.putAll(params);

        String query = RMUtils.prepareStore(datasetLayerName, map);

        return execSQL(query);
    }

    /**
     * @return GeoJSON of table data passed in.
     *
     * @param datasetLayerName Layer name
     */
    public static JSONObject getDatasetLayer(String datasetLayerName) throws Exception {
        String query = RMUtils.prepareGet(datasetLayerName);

        return sqlApi(query);
    }

    /**
     * @return All dataset layer names in the public schema.
     */
    public static ArrayList<String> getAllDatasetLayerName() throws Exception {
        ArrayList<String> tablesName = new ArrayList<>();
        JSONObject obj = sqlApi("SELECT table_name FROM information_schema.tables WHERE table_schema='public' AND table_type= 'BASE TABLE'");

        JSONArray array = obj.getJSONArray("features");
        for(int i = 0; i < array.length(); i++) {
            tablesName.add(array.getJSONObject(i).getJSONObject("properties").getString("table_name"));
        }

        return tablesName;
    }

    /**
     * @return Result of the SQL query, in the manner of the CartoDB SQL API
     *
     * @param sql query string
     */
    public static JSONObject sqlApi(String sql) throws Exception {
        String str = URLEncoder.encode(sql, "utf-8");
        final String URL = SQL_URL + RMServicesManager.getUsername() + "?q=" + str + "&key=" + RMServicesManager.getKey();

        String result = RMServicesManager.sendRequest(URL).string();
        return new JSONObject(result);
    }


    /**
     * Posts the query as JSON to the SQL API.
     */
    private static JSONObject execSQL(String sql) throws Exception {
        String result = null;

        try{
            JSONObject postData = new JSONObject();
            postData.put("q", sql);
            postData.put("key", RMServicesManager.getKey());

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, postData.toString());

            final String URL = API_URL + "/api/v2/sql/"+ RMServicesManager.getUsername();
            result = RMServicesManager.sendRequest(URL, body).string();

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            throw e; // the request's own error, not the parse of a missing result
        }
        return new JSONObject(result);
    }

        /**
         * @return {@link JSONObject}:  Get features from GC2 Gazzeter database using Elaasticsearch search technology
         *
         * @param tableName Table name of layer in GC2
         * @param boundingBox bounding box of map view
         * @param params Parameters for the query
         *
         * <b>Note:</b> The structure of the parameter is essential that its key-name value are known
         */
    public static JSONObject search(String tableName, BoundingBox boundingBox, JSONObject params) {
        GeoPoint view1 = new GeoPoint(boundingBox.getMaxLatitude(), boundingBox.getMinLongitude());
        GeoPoint view2 = new GeoPoint(boundingBox.getMinLatitude(), boundingBox.getMaxLongitude());

        String sFilter = "{\"geo_shape\" :" + "{\"geometry\" :{\"shape\" : {\"type\" : \"envelope\"," +
                "\"coordinates\" : [[" + view1.getLongitude() + ", " + view1.getLatitude() + "]," +
                "[" + view2.getLongitude() + ", " + view2.getLatitude() + "]] }}}}";

        String sTerm = "{\"term\" :" + params + "}";
        String sMed = "{\"bool\": {\"must\": [{\"bool\": {\"should\": [" + sTerm + "]}}]}}";
        String sBase =  "{\"query\" :" +
                "{\"filtered\" : {\"query\" :" +
                "{\"bool\": {\"should\": " + sMed + "}}"+
                ",\"filter\" :" +
                "{\"bool\" : {\"must\" : [" +
                "{\"missing\": {\"field\": \"gc2_version_end_date\"}}," +
                sFilter + "]}}}}}";

        try {
            String str = URLEncoder.encode(sBase, "utf-8");
            String[] lid = tableName.split("\\.");
            final String stringUrl = "https://geoservice.example/cloud/api/v1/elasticsearch/search/" + RMServicesManager.getUsername() + "/" + lid[0] + "/" + lid[1] ;
            final String data = "q=" + str + "&size=100";

            String result = RMServicesManager.sendPostRequest(stringUrl, data);
            return new JSONObject(result);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * @return {@link ResponseBody}: Exposes a SPARQL (SPARQL Protocol And RDF Query Language) endpoint. This API takes headers and returns data using the headers.
     *
     * @param dataset  dataset name
     * @param sparqlQuery  Query string to for sparql query
     */

    public static ResponseBody sparqlAPI(String dataset, String sparqlQuery) {
        try{
            final String URL = SPARQL_URL + dataset + "?query=" + URLEncoder.encode(sparqlQuery, "utf-8");
            Log.d(TAG, "sparql URL : " + URL);

            Request request = new Request.Builder()
                    .url(URL)
                    .header(CONTENT, "application/rdf+xml")
                    .header(ACCEPT, "application/sparql-results+json")
                    .build();

            return RMServicesManager.sendRequest(request);

        } catch (Exception e) {
            Log.d(TAG, "sparqlAPI error : " + e.toString());
            e.printStackTrace();
        }

        return null;
    }
}
