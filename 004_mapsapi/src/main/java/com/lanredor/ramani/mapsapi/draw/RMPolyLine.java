package com.lanredor.ramani.mapsapi.draw;

import android.graphics.Color;

import java.util.List;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.map.Map;
import org.oscim.theme.styles.LineStyle;

/**
 * It allows you to Draw PolyLine on map vtm
 */
public class RMPolyLine extends PathLayer {

    private Map mMap;
    /**
     * True only between createLine and the next clearPath. It does not track whether the layer
     * itself is enabled.
     */
    private boolean show = false;

    /**
     * Instance RMPolyLine
     * @param map Map
     * @param line Line style
     */
    public RMPolyLine(Map map, LineStyle line) {
        super(map, line);
        mMap = map;
        mMap.layers().add(this);
    }

    /**
     * Instance RMPolyLine
     * @param map Map
     */
    public RMPolyLine(Map map) {
        this(map, Color.BLUE, 3f);
    }

    /**
     * Instance RMPolyLine
     * @param map Map
     * @param color Line color
     */
    public RMPolyLine(Map map, int color) {
        this(map, new LineStyle(color, 3f, Paint.Cap.BUTT));
    }

    /**
     * Instance RMPolyLine
     * @param map Map
     * @param color Line color
     * @param width Line width
     */
    public RMPolyLine(Map map, int color, float width) {
        this(map, new LineStyle(color, width, Paint.Cap.BUTT));
    }

    /**
     * This API is to allow user to set the list of LatLng.
     *
     * @param listPoints List of LatLng
     */
    public void createLine(List<GeoPoint> listPoints) {
        clearPath();
        // clearPath resets show to false, so show must be set after it and not before.
        setPoints(listPoints);
        show = true;
    }

    /**
     * Gets the visibility state of the current Polyline.
     * Returns true if polyline is visible else false
     */
    public boolean getVisibility() {
        return show;
    }


    // This method is used to remove the current Polyline presented by the
    // current vtm_map
    @Override
    public void clearPath() {
        super.clearPath();
        show = false;
        // Forces a redraw so the cleared path disappears at once.
        mMap.updateMap(true);
    }


}
