/*
 * Static, stateless helpers for a map client. They rewrite layer IDs and service URLs, map request
 * enums to query strings, and turn point lists into coordinate text, which getGeom wraps in an SQL
 * geometry call. prepareStore builds an INSERT statement in which a the_geom value is placed
 * unquoted, as that SQL, and every other value is quoted as text. The rest compute bounding boxes
 * and their eight edge and corner points, read streams into text or bitmaps, and space out
 * offsets. The only shared data is the date pattern in Constants.
 */
package com.lanredor.ramani.mapsapi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lanredor.ramani.mapsapi.services.RMMapInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

public class RMUtils {

    /**
     * IDs containing "analytics" or "ddl." keep their prefix. Any other ID containing "ddlx."
     * loses its underscores, and all remaining IDs gain a "ddl." prefix. Slashes then become dots
     * in every case, so "roads/main" becomes "ddl.roads.main".
     */
    public static String convertLayerID(String layerID) {
        if (!layerID.contains("analytics") && !layerID.contains("ddl.")) {
            if (layerID.contains("ddlx.")) {
                layerID = layerID.replace("_", "");
            } else {
                layerID = "ddl." + layerID;
            }
        }
        layerID = layerID.replace("/", ".");
        return layerID;
    }

    /**
     * To check whether the layer is analytical or not.
     *
     * @param layerID The ID of the layer.
     *
     * @return <b>true</b> when the layerID contains "analytics" or "app-lab".
     * <br><b>false</b> otherwise.
     */
    public static synchronized boolean analytics(String layerID) {
        return (layerID.contains("analytics") || layerID.contains("app-lab"));
    }

    /**
     * To get the date from the time in long format.
     *
     * @param dateInLong The time for date in long format.
     *
     * @return The date in String format.
     */
    public static String getDate(Long dateInLong) {
        // The long is unboxed, so a null argument throws NullPointerException. It is read as
        // milliseconds since the epoch and formatted in the default time zone and locale.
        DateFormat dateFormat = new SimpleDateFormat(RMUtils.Constants.STRING_DATE_FORMAT_YMD, Locale.getDefault());
        return dateFormat.format(new Date(dateInLong));
    }

    /**
     * Requires a non-empty string; for "" the start index is -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String getLastChar(String lastChar) {
        return lastChar.substring(lastChar.length() - 1);
    }

    public static String getLastSubFolder(String getLastSubFolder) {
        // split drops trailing empty strings, so a trailing slash is ignored and "a/b/dods/"
        // yields "dods".
        String[] subFolder = getLastSubFolder.split("/");
        return subFolder[(subFolder.length > 0) ? subFolder.length - 1 : 0];
    }

    public static String convertToMapURL(String convertToMapURL) {
        if (!convertToMapURL.isEmpty()) {
            if (convertToMapURL.contains("/")) {
                if (getLastSubFolder(convertToMapURL).equals("dods")) {
                    convertToMapURL = removeLastSubFolder(convertToMapURL);
                }
                if (!getLastChar(convertToMapURL).equals("/")) {
                    convertToMapURL += "/";
                }
                convertToMapURL += "wmsmap";
            }
        }
        return convertToMapURL;
    }

    public static String removeLastSubFolder(String removeLastSubFolder) {
        String[] subFolder = removeLastSubFolder.split("/");
        StringBuilder newURL = new StringBuilder();
        for (int i = 0; i < subFolder.length - 1; i++) {
            newURL.append(subFolder[i]).append("/");
        }
        return newURL.toString();
    }

    public static String getFormat(RMMapInfo.Type dataType) {
        switch (dataType) {
            case XML:
                return "text/xml";
            case JSON:
                return "text/json";
            case JSONLD:
                return "text/json-ld";
            case PNG:
                return "image/png";
            case SVG:
                return "image/svg";
            case TIFF:
                return "image/tiff";
            // Any type not listed here falls back to JSON.
            default:
                return "text/json";
        }
    }

    public static String getReturnType(RMMapInfo.Return returnResponse) {
        switch (returnResponse) {
            case HISTOGRAM:
                return "histogram";
            case AGGREGATE:
                return "aggregate";
            // Any value other than HISTOGRAM or AGGREGATE asks for all records.
            default:
                return "all";
        }
    }

    /**
     * Each point becomes longitude, "%20" (a percent-encoded space), then latitude, and points are
     * joined by commas. For example, points (lat 1, lon 2) and (lat 3, lon 4) give
     * "2.0%201.0,4.0%203.0".
     */
    public static String convertToTheGeomPoints(ArrayList<GeoPoint> listGeoPoint, RMMapInfo.DataType dataType) {
        StringBuilder pointToString = new StringBuilder();
        for (int i = 0; i < listGeoPoint.size(); i++) {
            pointToString.append(listGeoPoint.get(i).getLongitude())
                    .append("%20").append(listGeoPoint.get(i).getLatitude())
                    .append(i == listGeoPoint.size() - 1 ? "" : ",");
        }
        // Polygon rings must be closed, so the first point is repeated at the end. For these two
        // types an empty list throws IndexOutOfBoundsException.
        if (dataType == RMMapInfo.DataType.POLYGON || dataType == RMMapInfo.DataType.MULTIPOLYGON) {
            pointToString.append(",").append(listGeoPoint.get(0).getLongitude())
                    .append("%20").append(listGeoPoint.get(0).getLatitude());
        }
        // getGeom adds the outer parentheses itself. POLYGON gets one more pair here so that the
        // ring is nested, and MULTIPOLYGON gets two, so that it reads as a polygon holding a ring.
        switch (dataType) {
            case MULTILINESTRING:
                return "(" + pointToString.toString() + ")";
            case POLYGON:
                return "(" + pointToString.toString() + ")";
            case MULTIPOLYGON:
                return "((" + pointToString.toString() + "))";
            case POINT:
            case LINESTRING:
            case CIRCULARSTRING:
            default:
                return pointToString.toString();
        }
    }

    /**
     * The strings are joined with commas and used as given. Unlike the GeoPoint overload, this one
     * adds no closing point and no parentheses; an empty list yields "".
     */
    public static String convertToTheGeomPoints(ArrayList<String> listGeoPoint) {
        StringBuilder pointToString = new StringBuilder();
        for (int i = 0; i < listGeoPoint.size(); i++) {
            pointToString.append(listGeoPoint.get(i))
                    .append(i == listGeoPoint.size() - 1 ? "" : ",");
        }
        return pointToString.toString();
    }

    public static String getGeom(String geom, RMMapInfo.DataType dataType, String projection) {
        geom = geom.replace("'", "''"); // the text stands inside an SQL literal
        // The result has the form ST_GeomFromText('POINT(2 1)',p), where p is the projection
        // inserted as given. Types not listed here return an empty string.
        switch (dataType) {
            case MULTILINESTRING:
                return "ST_GeomFromText('MULTILINESTRING(" + geom + ")',"
                        + projection
                        + ")";
            case POLYGON:
                return "ST_GeomFromText('POLYGON(" + geom + ")',"
                        + projection
                        + ")";
            case MULTIPOLYGON:
                return "ST_GeomFromText('MULTIPOLYGON(" + geom + ")',"
                        + projection
                        + ")";
            case POINT:
                return "ST_GeomFromText('POINT(" + geom + ")',"
                        + projection
                        + ")";
            case LINESTRING:
                return "ST_GeomFromText('LINESTRING(" + geom + ")',"
                        + projection
                        + ")";
            case CIRCULARSTRING:
                return "ST_GeomFromText('CIRCULARSTRING(" + geom + ")',"
                        + projection
                        + ")";
            default:
                return "";
        }
    }

    public static String getMetadataConfig(String metadata) {
        // Strips brackets and double quotes from a JSON-style array, so ["a","b"] becomes a,b.
        return metadata.replace("[", "").replace("]", "").replace("\"", "");
    }

    public static BoundingBox getBoundingBox(GeoPoint geoPoint, float boundSize) {
        // The box is boundSize degrees on each side of the point, with no clamping to valid
        // latitude or longitude. The point (10, 20) with size 0.5 gives latitudes 9.5 to 10.5 and
        // longitudes 19.5 to 20.5.
        GeoPoint LL = new GeoPoint(geoPoint.getLatitude() - boundSize, geoPoint.getLongitude() - boundSize);
        GeoPoint UR = new GeoPoint(geoPoint.getLatitude() + boundSize, geoPoint.getLongitude() + boundSize);
        return new BoundingBox(LL.getLatitude(), LL.getLongitude(), UR.getLatitude(), UR.getLongitude());
    }

    public static BoundingBox getBoundingBox(ArrayList<GeoPoint> geoPoints) {
        // The running maximums start at the lowest valid values and the minimums at the highest,
        // so the first point replaces all four. A single point gives a box of zero size.
        double maxLatitude = -90,
                minLatitude = 90,
                maxLongitude = -180,
                minLongitude = 180;

        for (GeoPoint geoPoint : geoPoints) {
            maxLatitude = geoPoint.getLatitude() > maxLatitude ? geoPoint.getLatitude() : maxLatitude;
            minLatitude = geoPoint.getLatitude() < minLatitude ? geoPoint.getLatitude() : minLatitude;

            maxLongitude = geoPoint.getLongitude() > maxLongitude ? geoPoint.getLongitude() : maxLongitude;
            minLongitude = geoPoint.getLongitude() < minLongitude ? geoPoint.getLongitude() : minLongitude;
        }

        return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
    }

    public static GeoPoint[] getBoundDirection(GeoPoint geoPoint, float boundSize) {
        BoundingBox boundingBox = getBoundingBox(geoPoint, boundSize);
        return getBoundDirection(boundingBox);
    }

    public static GeoPoint[] getBoundDirection(ArrayList<GeoPoint> geoPoints) {
        BoundingBox boundingBox = getBoundingBox(geoPoints);
        return getBoundDirection(boundingBox);
    }

    /**
     * The order is north-middle, south-middle, east-middle, west-middle, then the NE, NW, SE and
     * SW corners. For latitudes 0..2 and longitudes 0..4 with centre (1, 2), this gives (2,2),
     * (0,2), (1,4), (1,0), (2,4), (2,0), (0,4), (0,0).
     */
    public static GeoPoint[] getBoundDirection(BoundingBox boundingBox) {
        GeoPoint[] bound = new GeoPoint[8];

        GeoPoint LL = new GeoPoint(boundingBox.getMinLatitude(), boundingBox.getMinLongitude());
        GeoPoint UR = new GeoPoint(boundingBox.getMaxLatitude(), boundingBox.getMaxLongitude());
        GeoPoint CC = boundingBox.getCenterPoint();

        bound[0] = new GeoPoint(UR.getLatitude(), CC.getLongitude());
        bound[1] = new GeoPoint(LL.getLatitude(), CC.getLongitude());
        bound[2] = new GeoPoint(CC.getLatitude(), UR.getLongitude());
        bound[3] = new GeoPoint(CC.getLatitude(), LL.getLongitude());
        bound[4] = new GeoPoint(UR.getLatitude(), UR.getLongitude());
        bound[5] = new GeoPoint(UR.getLatitude(), LL.getLongitude());
        bound[6] = new GeoPoint(LL.getLatitude(), UR.getLongitude());
        bound[7] = new GeoPoint(LL.getLatitude(), LL.getLongitude());

        return bound;
    }

    public static String convertStreamToString(java.io.InputStream is) {
        // The reader uses the platform default charset. Each line gets a '\n' after it, so CRLF
        // endings become '\n' and the text always ends with one.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            // On a read error the text read so far is still returned.
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static Bitmap convertStreamToBitmap(InputStream inputStream) {
        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            // BitmapFactory returns null when the data cannot be decoded, and any exception here
            // also ends in a null result. The streams are closed only when decoding does not
            // throw.
            Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream);
            inputStream.close();
            bufferedInputStream.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fields and values are appended in one pass over the key set, so their orders always match.
     * The map must hold at least one entry, or the trailing-comma trim below gets an end index of
     * -1 and throws.
     */
    public static String prepareStore(String dataBaseName, Map<String, String> config) {
        Iterator iterator = config.keySet().iterator();

        StringBuilder stringFields = new StringBuilder(),
                stringValues = new StringBuilder();

        Object key;
        Object value;

        while (iterator.hasNext()) {
            key = iterator.next();
            value = config.get(key);
            stringFields.append(quote(key, '"')).append(",");
            // the_geom holds the geometry SQL that getGeom builds; other values are text literals
            stringValues.append(key.equals("the_geom") ? value : quote(value, '\'')).append(",");
        }

        String field = stringFields.toString().substring(0, stringFields.length() - 1);
        String values = stringValues.toString().substring(0, stringValues.length() - 1);

        // The quoted table name has each dot turned into a closing quote, a dot and an opening
        // quote, so s.t becomes "s"."t". A name holding a value O'Hara under key name yields
        // INSERT INTO "s"."t" ("name") VALUES( 'O''Hara').
        return "INSERT INTO " + quote(dataBaseName, '"').replace(".", "\".\"") + " (" + field + ") VALUES( " + values + ")";
    }

    // an SQL identifier (mark ") or text literal (mark '), the mark doubled inside
    private static String quote(Object text, char mark) {
        // String.valueOf turns null into the text "null", so a null value is stored as the string
        // 'null', not SQL NULL.
        return mark + String.valueOf(text).replace(String.valueOf(mark), "" + mark + mark) + mark;
    }

    public static String prepareGet(String dataBaseName) {
        // The name is used as given, without the quoting that prepareStore applies.
        return "SELECT * FROM " + dataBaseName;
    }

    public static ArrayList<Float> getCubeIndex(int size, float radius) {
        ArrayList<Float> value = new ArrayList<>();
        // half is size minus size/2 rounded half up. Size 4 gives half 2 and values -4r, -2r, 0,
        // 2r, while size 3 gives half 1 and values -2r, 0, 2r. Odd sizes centre on zero, even
        // sizes sit one step low, and steps are 2r apart.
        int half = size - Math.round(size / 2f);
        for (int i = 0; i < size; i++) {
            value.add(Math.round(i - half) * radius * 2f);
        }
        return value;
    }

    public static void logging(String tag, String message) {
        // Logs at debug level.
        Log.d(tag, message);
    }

    /**
     * The fields of an interface are implicitly public static final, so this is a constant holder
     * used only by getDate.
     */
    private interface Constants {

        String STRING_DATE_FORMAT_YMD = "yyyy-MM-dd";
    }
}
