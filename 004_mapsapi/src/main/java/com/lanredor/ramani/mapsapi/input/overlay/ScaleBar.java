package com.lanredor.ramani.mapsapi.input.overlay;

import org.oscim.android.MapView;

import org.oscim.map.Map;
import org.oscim.scalebar.DefaultMapScaleBar;
import org.oscim.scalebar.MapScaleBarLayer;

/**
 * @par ScaleBar
 * <br>
 * Extends scale bar to be displayed on the map. The scale bar represents the current scale of the map and also supports different units (metric and imperial).
 *
 */
public class ScaleBar {

    private Map map;
    private MapScaleBarLayer scaleBarLayer;

    public ScaleBar(MapView mapView) {
        this(mapView, 2, DefaultMapScaleBar.ScaleBarMode.BOTH);
    }

    public ScaleBar(MapView mapView, float dpi, DefaultMapScaleBar.ScaleBarMode scaleBarMode) {
        map = mapView.map();
        DefaultMapScaleBar mapScaleBar = new DefaultMapScaleBar(map, dpi);
        mapScaleBar.setScaleBarMode(scaleBarMode);
        scaleBarLayer = new MapScaleBarLayer(map, mapScaleBar);
    }

    public void setScaleBar(boolean b) {
        if (b) {
            map.layers().add(map.layers().size(), scaleBarLayer);
        } else {
            map.layers().remove(scaleBarLayer);
        }
    }
}
