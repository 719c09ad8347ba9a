package com.lanredor.ramani.mapsapi.draw;

import com.lanredor.ramani.mapsapi.R;
import com.lanredor.ramani.mapsapi.draw.overlay.RMDefaultInfoWindow;
import com.lanredor.ramani.mapsapi.draw.overlay.RMInfoWindow;
import com.lanredor.ramani.mapsapi.draw.overlay.RMMarkerItem;

import java.util.Collection;
import java.util.Objects;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.event.Event;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.oscim.utils.ThreadUtils;

/**
 * RMMarker
 * Simplify the use of adding and removing markers from map on
 * <p>HOW TO USE : Instantiate object of this class
 *
 * <pre>
 *                  // Add Marker
 *                  rmMarker.add(new GeoPoint(lat, lng));
 *
 *                  // Remove Marker
 *                  rmMarker.remove(new GeoPoint(lat, lng));
 * </pre>
 */
public class RMMarker extends ItemizedLayer implements ItemizedLayer.OnItemGestureListener<MarkerInterface>,
        Map.UpdateListener {

    /**
     * Reused as the output buffer for every toScreenPoint projection, so repositioning the info
     * window allocates no new Point.
     */
    private final Point point;
    private RMInfoWindow rmInfoWindow;
    private MarkerSymbol markerSymbol;
    /**
     * The item whose info window is open. It is null when no window is open, and onMapEvent only
     * repositions while it is set.
     */
    private RMMarkerItem itemWithInfoWindow;
    private RMInfoWindow.RMInfoWindowClickListener infoWindowListener;

    /**
     * Instance RMMarker
     * Use default marker symbol and info window
     */
    public RMMarker(MapView mapView) {
        this(mapView, new MarkerSymbol(AndroidGraphics.drawableToBitmap(mapView.getContext().getResources().getDrawable(R.drawable.marker_red)), MarkerSymbol.HotspotPlace.BOTTOM_CENTER));
    }

    /**
     * Instance RMMarker
     * Use default info window
     */
    public RMMarker(MapView mapView, MarkerSymbol markerSymbol) {
        this(mapView, markerSymbol, new RMDefaultInfoWindow(mapView));
    }

    /**
     * Instance RMMarker
     */
    public RMMarker(MapView mapView, MarkerSymbol markerSymbol, RMInfoWindow rmInfoWindow) {
        super(mapView.map(), markerSymbol);

        this.markerSymbol = markerSymbol;
        point = new Point();

        // The constructor registers this layer as its own gesture listener and adds it to the map,
        // so constructing one is enough to show markers. Constructing it twice adds two layers.
        setOnItemGestureListener(this);
        this.rmInfoWindow = rmInfoWindow;
        mMap.layers().add(this);
    }

    /**
     * Add marker on map on given LatLon and animate to center on it
     *
     * @param geoPoint LatLon of marker
     */
    public RMMarker add(GeoPoint geoPoint) {
        return add(geoPoint, true);
    }

    /**
     * Add marker on map on given LatLon and optionally animate to center on it
     *
     * @param geoPoint         LatLon of marker
     * @param isAnimateToCenter animate to center marker or not
     */
    public RMMarker add(GeoPoint geoPoint, boolean isAnimateToCenter) {
        return add(new RMMarkerItem(geoPoint), isAnimateToCenter);
    }

    /**
     * Add marker item on map and animate to center on it
     *
     * @param item marker item to add
     */
    public RMMarker add(RMMarkerItem item) {
        add(item, true);
        return this;
    }

    /**
     * Add marker item on map and optionally animate to center on it
     *
     * @param item marker item to add
     * @param isAnimateToCenter animate to center marker or not
     */
    public RMMarker add(RMMarkerItem item, boolean isAnimateToCenter) {
        addItem(item);
        // Only the new item's point is centred. The marker is added whether or not the map
        // animates.
        if (isAnimateToCenter) animateToCenter(item.getPoint());
        return this;
    }

    /**
     * Animate map to center on given LatLon
     */
    private void animateToCenter(GeoPoint geoPoint) {
        // Only the centre is replaced. The other fields of the current map position are passed on
        // unchanged.
        MapPosition mapPosition = mMap.getMapPosition();
        mapPosition.setPosition(geoPoint);
        animateToCenter(mapPosition);
    }

    /**
     * Animate map to center on given MapPosition
     */
    private void animateToCenter(final MapPosition mapPosition) {
        // The animator is driven from the main thread. Calls from other threads are posted to the
        // map, and both paths animate for 500 ms.
        if (!ThreadUtils.isMainThread()) {
            map().post(() -> mMap.animator().animateTo(500, mapPosition));
        } else mMap.animator().animateTo(500, mapPosition);
    }

    /**
     * Remove marker from map on given MarkerItem
     *
     * @param item to be removed from map
     */
    public void remove(RMMarkerItem item) {
        // Removing any item closes the open info window, even if the window belonged to another
        // marker.
        super.removeItem(item);
        update();
        hideInfoWindow();
        // Animates to the position the map already has, so the centre stays where it is.
        animateToCenter(mMap.getMapPosition());
    }

    /**
     * Remove marker from map on given LatLon
     *
     * @param geoPoint to be removed from map
     */
    public void remove(GeoPoint geoPoint) {
        // Check if list is empty
        if (getItemList() == null || getItemList().size() <= 0) return;

        // Remove item at given LatLon
        for (MarkerInterface item : getItemList())
            if (Objects.equals(geoPoint, item.getPoint())) {
                // Only the first item whose point equals geoPoint is removed. The break also ends
                // the loop right after the list changes.
                super.removeItem(item);
                update();
                hideInfoWindow();
                animateToCenter(mMap.getMapPosition());
                break;
            }
    }

    /**
     * It allows you to show the Info Windows
     */
    public void showInfoWindow(MarkerInterface item, RMInfoWindow.RMInfoWindowClickListener listener) {
        // A MarkerInterface that is not an RMMarkerItem fails this cast. A null item returns
        // without changing anything.
        RMMarkerItem markerItem = (RMMarkerItem) item;
        if (markerItem == null) return;

        // Set before opening so that later map events can keep the window anchored to this item.
        itemWithInfoWindow = markerItem;
        rmInfoWindow.open(markerItem, listener);
        mMap.animator().animateTo(markerItem.geoPoint);
        mMap.updateMap(true);
        setFocus(markerItem);
        if (rmInfoWindow.isOpen()) {

            GeoPoint geoPoint = markerItem.getPoint();
            mMap.viewport().toScreenPoint(geoPoint, point);
            // The window sits above the marker by the layer symbol's height, which fits a
            // BOTTOM_CENTER hotspot. For example, a marker at screen (200, 400) with a 48 px
            // bitmap places the window at (200, 352).
            rmInfoWindow.position((int) point.x, (int) point.y - markerSymbol.getBitmap().getHeight());
        }
    }


    /**
     * It allows you to set the Info Window Listener
     */
    public void setInfoWindowClickListener(RMInfoWindow.RMInfoWindowClickListener listener) {
        this.infoWindowListener = listener;
    }

    /**
     * It allows you to hide the Info Window
     */
    public void hideInfoWindow() {
        if (rmInfoWindow != null) {
            rmInfoWindow.close();
            itemWithInfoWindow = null;
        }
    }

    @Override
    public boolean onItemSingleTapUp(int index, MarkerInterface item) {
        // The stored listener is read when the click happens, so a listener set after the tap
        // still receives it.
        showInfoWindow(item, new RMInfoWindow.RMInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(RMMarkerItem markerItem) {
                // it is used to pass the data listener
                if (infoWindowListener != null)
                    infoWindowListener.onInfoWindowClick(markerItem);
            }
        });
        // Returning true consumes the tap so it goes no further.
        return true;
    }

    @Override
    public boolean onItemLongPress(int index, MarkerInterface item) {
        // Long presses are consumed with no action.
        return true;
    }

    @Override
    public void onMapEvent(Event e, MapPosition mapPosition) {
        // Reprojects the item on each map event so the open window follows the marker during
        // panning and zooming.
        if (itemWithInfoWindow != null && rmInfoWindow.isOpen()) {
            GeoPoint geoPoint = itemWithInfoWindow.getPoint();
            mMap.viewport().toScreenPoint(geoPoint, point);
            rmInfoWindow.position((int) point.x, (int) point.y - markerSymbol.getBitmap().getHeight());
        }
    }


    /**
     * Add multiple markers to the map
     *
     * @param geoPoints Collection of points
     */
    public void addPoints(Collection<GeoPoint> geoPoints) {
        // Bulk adds pass false so the map does not animate once per point.
        for (GeoPoint point : geoPoints) add(point, false);
    }

    /**
     * Add multiple RMMarkerItem to the map
     *
     * @param rmMarkerItems Collection of RMMarkerItem
     */
    public void addMarkerItems(Collection<RMMarkerItem> rmMarkerItems) {
        for (RMMarkerItem markerItem : rmMarkerItems) add(markerItem, false);
    }

    /**
     * Remove multiple marker from the map
     *
     * @param geoPoints Collection of points
     */
    public void removeItems(Collection<GeoPoint> geoPoints) {
        // Each call removes only the first marker at that point and may animate. The same point
        // listed twice removes two markers.
        for (GeoPoint geoPoint : geoPoints) remove(geoPoint);
    }

    /**
     * Remove multiple RMMarkerItem of the map
     *
     * @param rmMarkerItems Collection of RMMarkerItem
     */
    public void removeMarkerItems(Collection<RMMarkerItem> rmMarkerItems) {
        for (RMMarkerItem markerItem : rmMarkerItems) remove(markerItem);

    }
}
