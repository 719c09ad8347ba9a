package com.lanredor.ramani.mapsapi.services;

import java.util.Map;

import org.oscim.core.GeoPoint;

/**
 * One point request: where, on which layer, in which format, with which extra WMS parameters, and
 * the radius between the points of a point cube.
 */
public class RMServicesModel {

    private final GeoPoint point;
    private final String layerID;
    private final RMMapInfo.Type type;
    private final Map<String, String> params;
    private final float radius;

    public RMServicesModel(GeoPoint point, String layerID, RMMapInfo.Type type, Map<String, String> params, float radius) {
        this.point = point;
        this.layerID = layerID;
        this.type = type;
        this.params = params;
        this.radius = radius;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getLayerID() {
        return layerID;
    }

    public RMMapInfo.Type getType() {
        return type;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public float getRadius() {
        return radius;
    }
}
