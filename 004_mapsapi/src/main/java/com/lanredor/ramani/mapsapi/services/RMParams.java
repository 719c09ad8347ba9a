/*
 * Builds the query-parameter maps for the map service's requests. Most factories start from a base
 * of SERVICE, REQUEST, LAYER and FORMAT. They then add a point or line, a time, and, for images,
 * legends and areas, the colour-scale keys read from the layer's metadata JSON. Some factories
 * reuse others and overwrite keys: getTimeParams turns a vertical-profile map into a GetPoint
 * request, and getAreaParams extends a transect. getImageParams starts from an empty map and sets
 * none of the base keys.
 */
package com.lanredor.ramani.mapsapi.services;

import com.lanredor.ramani.mapsapi.utils.RMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

/**
 * The WMS/WPS parameters of each request that RMMapInfo sends. Values are sent as they are, so a
 * space inside a point is already written as %20. A null metadata (a failed lookup) leaves out
 * what would come from it.
 */
public class RMParams {

    /**
     * Each constant's name is sent as the REQUEST value, so renaming a constant changes what the
     * server receives.
     */
    public enum RequestType {
        GetMetadata, GetMap, GetTransect, GetVerticalProfile, GetPoint, GetPointProfile, GetLegendGraphic
    }

    /**
     * @return a metadata value with brackets and quotes removed, or "" when there is none
     */
    private static String metadata(JSONObject metadata, String key) {
        // A null metadata object, or a missing or JSON-null key, gives "", so the parameter is
        // still sent but empty.
        return metadata == null || metadata.isNull(key) ? "" : RMUtils.getMetadataConfig(metadata.optString(key));
    }

    private static Map<String, String> request(RequestType type, String layerID, String mime) {
        // Each call makes a new HashMap, so callers may add or overwrite keys freely; its
        // iteration order is not defined.
        Map<String, String> params = new HashMap<>();
        params.put("SERVICE", "WMS");
        params.put("REQUEST", type.name());
        params.put("LAYER", layerID);
        params.put("FORMAT", mime);
        return params;
    }

    /**
     * @return "lon%20lat,lon%20lat,…" of the points
     */
    private static String points(ArrayList<GeoPoint> points) {
        StringBuilder line = new StringBuilder();
        for (GeoPoint point : points) {
            // A comma goes before every point except the first. For example, points at longitude
            // 10, latitude 50 and longitude 11, latitude 51 give "10.0%2050.0,11.0%2051.0". An
            // empty list gives "".
            line.append(line.length() == 0 ? "" : ",").append(point.getLongitude()).append("%20").append(point.getLatitude());
        }
        return line.toString();
    }

    /**
     * Adds the colour scale of the layer's metadata.
     */
    private static Map<String, String> style(Map<String, String> params, JSONObject metadata) {
        // All four keys are put even when there is no metadata; they are then empty.
        params.put("COLORSCALERANGE", metadata(metadata, "scaleRange"));
        params.put("NUMCOLORBANDS", metadata(metadata, "numColorBands"));
        params.put("LOGSCALE", metadata(metadata, "logScaling"));
        params.put("PALETTE", metadata(metadata, "defaultPalette"));
        return params;
    }

    public static Map<String, String> getMetaDataParams(String layerID) {
        Map<String, String> params = request(RequestType.GetMetadata, layerID, "text/json");
        params.put("item", "layerDetails");
        params.put("layerName", layerID);
        params.put("TIME", "");
        return params;
    }

    public static Map<String, String> getPointProfileParams(GeoPoint geoPoint, String layerID, String mime) {
        Map<String, String> params = request(RequestType.GetPointProfile, layerID, mime);
        params.put("INFO_FORMAT", mime);
        params.put("CRS", "CRS:84");
        // TIME takes the static RMMapInfo.date as it stands when the map is built.
        params.put("TIME", RMMapInfo.date);
        params.put("POINT", geoPoint.getLongitude() + "%20" + geoPoint.getLatitude());
        return params;
    }

    public static Map<String, String> getTransectParams(JSONObject metadata, ArrayList<GeoPoint> bbox, String layerID, String mime) {
        Map<String, String> params = request(RequestType.GetTransect, layerID, mime);
        params.put("VERSION", "1.1.1");
        params.put("CRS", "EPSG:4326");
        params.put("TIME", RMMapInfo.date);
        // The points of the list are sent in order as the transect's line.
        params.put("LINESTRING", points(bbox));
        return params;
    }

    public static Map<String, String> getVerticleParams(JSONObject metadata, GeoPoint geoPoint, String layerID, String mime) {
        Map<String, String> params = request(RequestType.GetVerticalProfile, layerID, mime);
        params.put("CRS", "CRS:84");
        params.put("TIME", RMMapInfo.date);
        params.put("POINT", geoPoint.getLongitude() + "%20" + geoPoint.getLatitude());
        return params;
    }

    public static Map<String, String> getTimeParams(JSONObject metadata, GeoPoint geoPoint, String layerID, String mime) {
        // Starts from the vertical-profile map, then overwrites REQUEST with GetPoint and TIME
        // with the metadata's nearest time instead of RMMapInfo.date. CRS, POINT, SERVICE, LAYER
        // and FORMAT carry over.
        Map<String, String> params = getVerticleParams(metadata, geoPoint, layerID, mime);
        params.put("REQUEST", RequestType.GetPoint.name());
        params.put("TIME", metadata(metadata, "nearestTimeIso"));
        params.put("QUERY_LAYERS", layerID);
        params.put("INFO_FORMAT", mime);
        params.put("ELEVATION", "0");
        return params;
    }

    public static Map<String, String> getAnimationParams(JSONObject metadata, String layerID, String time) {
        Map<String, String> params = style(request(RequestType.GetMap, layerID, "image/png"), metadata);
        params.put("LAYERS", layerID);
        params.put("VERSION", "1.1.1");
        params.put("SRS", "EPSG:4326");
        params.put("TIME", time);
        params.put("ELEVATION", "0");
        params.put("TRANSPARENT", "true");
        // STYLES joins the two metadata values with a slash; with no metadata it is just "/".
        params.put("STYLES", metadata(metadata, "supportedStyles") + "/" + metadata(metadata, "defaultPalette"));
        params.put("WIDTH", "256");
        params.put("HEIGHT", "256");
        // BBOX is the metadata's bbox value after the same bracket and quote removal, not the
        // request's own area.
        params.put("BBOX", metadata(metadata, "bbox"));
        return params;
    }

    /**
     * The area is the closed ring of the path, sent as a LINESTRING.
     */
    public static Map<String, String> getAreaParams(JSONObject metadata, ArrayList<GeoPoint> path, String layerID, String mime, String aggregate) {
        // Copies the path and appends its first point so the line closes, e.g. A, B, C becomes A,
        // B, C, A. An empty path throws IndexOutOfBoundsException at get(0).
        ArrayList<GeoPoint> ring = new ArrayList<>(path);
        ring.add(path.get(0));
        // style runs on the finished transect map, so the area request carries both the closed
        // line and the colour-scale keys.
        Map<String, String> params = style(getTransectParams(metadata, ring, layerID, mime), metadata);
        params.put("ELEVATION", "0");
        params.put("return", aggregate);
        return params;
    }

    public static Map<String, String> getLegendGraphicParams(JSONObject metadata, String layerID) {
        Map<String, String> params = style(request(RequestType.GetLegendGraphic, layerID, "image/png"), metadata);
        params.put("COLORBARONLY", "true");
        return params;
    }

    public static Map<String, String> getImageParams(String layerID, BoundingBox boundingBox, int width, int height, String time, int cloudiness, RMMapInfo.Type format) {
        Map<String, String> params = new HashMap<>();
        // The order is minimum longitude, minimum latitude, maximum longitude, maximum latitude.
        params.put("BBOX", boundingBox.getMinLongitude() + "," + boundingBox.getMinLatitude() + ","
                + boundingBox.getMaxLongitude() + "," + boundingBox.getMaxLatitude());
        params.put("WIDTH", String.valueOf(width));
        params.put("HEIGHT", String.valueOf(height));
        params.put("TIME", time);
        params.put("CLOUDINESS", String.valueOf(cloudiness));
        // Only PNG is kept. Every other format, null included, is sent as TIFF.
        params.put("FORMAT", RMUtils.getFormat(format == RMMapInfo.Type.PNG ? format : RMMapInfo.Type.TIFF));
        return params;
    }
}
