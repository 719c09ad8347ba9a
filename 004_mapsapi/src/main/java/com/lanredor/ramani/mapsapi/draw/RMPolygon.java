package com.lanredor.ramani.mapsapi.draw;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

/**
 * It allows you to Draw Polygon on map vtm
 */
public class RMPolygon extends VectorLayer {

    private final Style style;

    /**
     * Holds the caller's list reference. Changes the caller makes to that list later are visible
     * here.
     */
    private List<GeoPoint> listPoints = new ArrayList<>();
    PolygonDrawable polygonDrawable;


    /**
     * Instance RMPolygon
     *
     * @param map Map
     */
    public RMPolygon(Map map) {
        // The default is a red fill at 30% alpha with a red stroke 2 px wide.
        this(map, Style.builder().buffer(0.5)
                .fillColor(Color.RED)
                .fillAlpha(0.3f)
                .strokeColor(Color.RED)
                .strokeWidth(2.0f)
                .build());
    }

    /**
     * Instance RMPolygon
     *
     * @param map   Map
     * @param style Style
     */
    public RMPolygon(Map map, Style style) {
        super(map);
        this.style = style;
        mMap.layers().add(this);
    }


    /**
     * This API is to allow user to set the list of LatLng.
     *
     * <p> minimum is 3 points
     *
     * @param listPoints List of LatLng
     */
    public void createPolygon(List<GeoPoint> listPoints) {
        // The old polygon is removed first, so a rejected point list still leaves the map without
        // a polygon.
        removePolygon();

        // Lists with fewer than three points are logged and ignored.
        if (listPoints != null && listPoints.size() <= 2) {
            Log.e("Polygon Failed!!", "3 Points Minimum!!");
            return;
        }

        this.listPoints = listPoints;
        polygonDrawable = new PolygonDrawable(listPoints, style);
        add(polygonDrawable);
    }

    /**
     * This method is used to remove the current Polygon presented by the
     * current vtm_map
     */
    public void removePolygon() {
        // Safe to call repeatedly. After the first call the field is null and later calls do
        // nothing.
        if (polygonDrawable != null) {
            remove(polygonDrawable);
            polygonDrawable = null;
        }
    }

}
