/*
 * Draws a line through a list of points as a PathLayer that can be taken off and put back on the
 * map. createLine saves the points in lines and calls show. show needs at least two points; it
 * copies them into the path and inserts this layer at layerIndex. clearPath and hide empty the
 * path and remove the layer, while lines keeps the points for the next show.
 */
package com.lanredor.ramani.mapsapi.input;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.map.Map;

public class Polyline extends PathLayer {

    private Map mMap;
    private ArrayList<GeoPoint> lines = new ArrayList<>();

    private boolean show = false;
    private int layerIndex = 0;

    public Polyline(Map map) {
        this(map, Color.BLUE, 3f);
    }

    public Polyline(Map map, int line) {
        this(map, line, 3f);
    }

    public Polyline(Map map, int line, float width) {
        super(map, line, width);
        mMap = map;
        layerIndex = mMap.layers().size();
    }

    public void createLine(ArrayList<GeoPoint> points){
        createLine(points, layerIndex);
    }

    public void createLine(ArrayList<GeoPoint> points, int index){
        clearPath();
        lines.clear();
        lines.addAll(points);

        layerIndex = index;

        show();
    }

    public void show(){
        if (!show && lines.size() >= 2){
            show = true;
            // Rebuilds the path from lines, so points added later through addPoint or
            // addGreatCircle are gone after the next hide and show.
            setPoints(lines);
            mMap.layers().add(layerIndex, this);
            mMap.updateMap(true);
        }
    }

    public void hide(){
        if (show){
            clearPath();
        }
    }

    public int getLayerIndex(){
        return layerIndex;
    }

    public boolean getVisibility() {
        return show;
    }

    @Override
    public void addPoint(GeoPoint pt) {
        super.addPoint(pt);
    }

    @Override
    public void addPoint(int lat, int lon) {
        super.addPoint(lat, lon);
    }

    @Override
    public void addGreatCircle(GeoPoint  a, GeoPoint  b) {
        super.addGreatCircle(a, b);
    }

    @Override
    public void addGreatCircle(GeoPoint  a, GeoPoint  b, int numPoints) {
        super.addGreatCircle(a, b, numPoints);
    }

    @Override
    public List<GeoPoint> getPoints() {
        return super.getPoints();
    }

    @Override
    public void clearPath(){
        super.clearPath();
        // Resetting show lets a later show call put the layer back on the map.
        show = false;
        mMap.layers().remove(this);
        mMap.updateMap(true);
    }
}
