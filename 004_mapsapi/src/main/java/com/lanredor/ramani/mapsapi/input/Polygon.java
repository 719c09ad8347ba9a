/*
 * Draws one filled polygon on a map as its own vector layer. createPolygon replaces mPoints with
 * the given points and calls show. show needs at least three points; it builds a PolygonDrawable
 * from them with mStyle and inserts this layer into the map's layer list at layerIndex. hide and
 * clearPath take the layer off the map but keep the points, so a later show rebuilds and
 * re-inserts it. The show flag keeps the layer from being added twice.
 */
package com.lanredor.ramani.mapsapi.input;

import java.util.ArrayList;

import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

public class Polygon extends VectorLayer {
    private Style mStyle;
    private final ArrayList<GeoPoint> mPoints;
    private PolygonDrawable mDrawable;

    private boolean show = false;
    private int layerIndex = 0;

    public Polygon(Map map) {
        this(map, Style.defaultStyle());
    }

    public Polygon(Map map, int fill) {
        this(map, Style.builder().fillColor(fill).build());
    }

    public Polygon(Map map, int line, int fill) {
        this(map, Style.builder().strokeColor(line).fillColor(fill).build());
    }

    public Polygon(Map map, int line, int fill, float width) {
        this(map, Style.builder()
                .strokeColor(line).strokeWidth(width).fillColor(fill).build());
    }

    public Polygon(Map map, Style style) {
        super(map);
        mStyle = style;
        mPoints = new ArrayList<>();
        // Defaults to the current layer count, so the polygon goes above every layer present at
        // construction.
        layerIndex = mMap.layers().size();
    }

    public void createPolygon(ArrayList<GeoPoint> points){
        createPolygon(points, layerIndex);
    }

    public void createPolygon(ArrayList<GeoPoint> points, int index){
        // a copy: the caller may hand back the list that getPoints returns
        points = new ArrayList<>(points);
        clearPath();
        mPoints.clear();
        mPoints.addAll(points);

        layerIndex = index;

        show();
    }

    public void show(){
        if (!show && mPoints.size() >= 3){
            show = true;
            updatePoints();
            mMap.layers().add(layerIndex, this);
            mMap.updateMap(true);
        }
    }

    public void hide(){
        if (show){
            clearPath();
        }
    }

    public void setStyle(Style style) {
        // A new style appears only when show rebuilds the drawable, which happens after hide or
        // createPolygon.
        mStyle = style;
    }

    public ArrayList<GeoPoint> getPoints() {
        return mPoints;
    }

    public Style getStyle(){
        return mStyle;
    }

    public PolygonDrawable getPolygon(){
        return mDrawable;
    }

    public int getLayerIndex(){
        return layerIndex;
    }

    public boolean getVisibility() {
        return show;
    }

    public void clearPath(){
        show = false;
        mMap.layers().remove(this);
        mMap.updateMap(true);
    }

    private void updatePoints() {

        synchronized (this) {
            if (mDrawable != null) {
                remove(mDrawable);
                mDrawable = null;
            }

            if (!mPoints.isEmpty()) {
                mDrawable = new PolygonDrawable(mPoints, mStyle);
                // A geometry that PolygonDrawable could not build is dropped, so nothing is drawn
                // for these points.
                if (mDrawable.getGeometry() == null) {
                    mDrawable = null;

                } else {
                    add(mDrawable);
                }
            }
        }
        // Submitted with zero delay, outside the lock, so the layer's worker re-renders the
        // changed drawables.
        mWorker.submit(0);
    }
}
