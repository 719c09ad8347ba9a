package com.lanredor.ramani.mapsapi.input;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lanredor.ramani.mapsapi.MapView;
import com.lanredor.ramani.mapsapi.R;
import com.lanredor.ramani.mapsapi.input.overlay.DefaultInfoWindow;
import com.lanredor.ramani.mapsapi.input.overlay.ExtendedMarkerItem;
import com.lanredor.ramani.mapsapi.input.overlay.InfoWindow;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.event.Event;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

/**
 * One map layer holding either a single item (markerItem) or a list (markerItems); each add clears
 * the other. It also handles its own item taps and long presses.
 */
public class Marker extends ItemizedLayer<ExtendedMarkerItem> implements ItemizedLayer.OnItemGestureListener
        <ExtendedMarkerItem>, Map.UpdateListener {

    private InfoWindow infoWindow;
    private MapView mMapView;
    private MarkerSymbol markerSymbol;
    private Bitmap mIcon;
    /**
     * Layer position used when the layer is inserted on show; it defaults to the layer count at
     * construction, so the marker goes on top.
     */
    private int index;

    private MarkerItem mItemWithInfoWindow;
    private ExtendedMarkerItem markerItem;
    private ArrayList<ExtendedMarkerItem> markerItems;

    private boolean snapToCenter = false;
    private boolean markerBillboard = true;
    private boolean showInfoWindow = true;
    /**
     * True while this layer sits in the map's layers; it keeps show() from adding items or the
     * layer twice.
     */
    private boolean show = false;

    private Drawable image;
    private MarkerSymbol.HotspotPlace place = MarkerSymbol.HotspotPlace.BOTTOM_CENTER;
    private String title = "";
    private String description = "";
    private String subDescription = "";

    private final Point mTmpPoint = new Point();

    public Marker(MapView mapView, Context context) {
        this(mapView, new MarkerSymbol(AndroidGraphics.drawableToBitmap(context.getResources()
                .getDrawable(R.drawable.marker_red)), MarkerSymbol.HotspotPlace.BOTTOM_CENTER));
    }

    public Marker(MapView mapView, MarkerSymbol markerSymbol) {
        this(mapView, markerSymbol, (InfoWindow) null);
    }

    public Marker(MapView mapView, MarkerSymbol markerSymbol, InfoWindow infoWindow) {
        super(mapView.map(), markerSymbol);

        mMapView = mapView;
        this.markerSymbol = markerSymbol;
        mIcon = markerSymbol.getBitmap();
        mItemWithInfoWindow = null;
        // Captured now, so layers added later end up above this one when it is shown.
        index = mMap.layers().size();

        setMarkerListener(this);
        setInfoWindow(infoWindow);
    }

    public Marker(MapView mapView, Context context, ArrayList<ExtendedMarkerItem> items) {
        this(mapView, new MarkerSymbol(AndroidGraphics.drawableToBitmap(context.getResources()
                .getDrawable(R.drawable.marker_red)), MarkerSymbol.HotspotPlace.BOTTOM_CENTER), items, null);
    }

    public Marker(MapView mapView, MarkerSymbol markerSymbol, ArrayList<ExtendedMarkerItem> items) {
        this(mapView, markerSymbol, items, null);
    }

    public Marker(MapView mapView, MarkerSymbol markerSymbol, ArrayList<ExtendedMarkerItem> items,
                  InfoWindow infoWindow) {

        super(mapView.map(), items, markerSymbol, null);

        mMapView = mapView;
        this.markerSymbol = markerSymbol;
        markerItems = items;
        mIcon = markerSymbol.getBitmap();
        mItemWithInfoWindow = null;
        index = mMap.layers().size();

        setMarkerListener(this);
        setInfoWindow(infoWindow);
        // The list constructor shows at once; the others wait for an add call.
        show();
    }

    /**
     * Sets an InfoWindow, or a default one when null
     *
     * @param infoWindow the InfoWindow to use
     */
    public void setInfoWindow(InfoWindow infoWindow) {
        if (infoWindow != null) {
            this.infoWindow = infoWindow;
        } else {
            // After this the window is never null, so other methods call isOpen and close without
            // a null check.
            this.infoWindow = new DefaultInfoWindow(mMapView);
        }
    }

    /**
     * Sets the marker's listener.
     * @param markerListener the marker's listener to set.
     */
    public void setMarkerListener(OnItemGestureListener<ExtendedMarkerItem> markerListener) {
        mOnItemGestureListener = markerListener;
    }

    /**
     * Adds a marker to the map
     * @param geoPoint the location to add the marker
     */
    public void add(GeoPoint geoPoint) {
        add(title, description, geoPoint);
    }

    /**
     * Adds a marker to the map
     * @param geoPoint the location to add the marker
     * @param setToCenter snap to center while adding the marker
     */
    public void add(GeoPoint geoPoint, boolean setToCenter) {
        // The flag persists and also applies to later add calls.
        setToCenter(setToCenter);
        add(title, description, geoPoint);
    }

    /**
     * Adds a marker to the map
     * @param title title for marker
     * @param description description for marker
     * @param geoPoint the location to add the marker
     * @param setToCenter snap to center while adding the marker
     */
    public void add(String title, String description, GeoPoint geoPoint,
                    boolean setToCenter) {
        setToCenter(setToCenter);
        add(title, description, geoPoint);
    }

    /**
     * Adds a marker to the map
     * @param geoPoint the location to add the marker
     * @param icon the icon to use
     */
    public void add(GeoPoint geoPoint, Drawable icon) {
        add(title, description, geoPoint, icon, snapToCenter);
    }

    /**
     * Adds a marker to the map
     * @param geoPoint the location to add the marker
     * @param icon the icon to use
     * @param setToCenter snap to center while adding the marker
     */
    public void add(GeoPoint geoPoint, Drawable icon, boolean setToCenter) {
        add(title, description, geoPoint, icon, setToCenter);
    }

    /**
     * Adds a marker to the map
     * @param title title for marker
     * @param description description for marker
     * @param geoPoint the location to add the marker
     * @param icon the icon to use
     */
    public void add(String title, String description, GeoPoint geoPoint,
                    Drawable icon) {
        add(title, description, geoPoint, icon, snapToCenter);
    }

    /**
     * Adds a marker to the map
     * @param geoPoint the location to add the marker
     * @param markerSymbol marker symbol
     */
    public void add(GeoPoint geoPoint, MarkerSymbol markerSymbol) {
        add(title, description, geoPoint, markerSymbol);
    }

    /**
     * Adds a marker to the map
     * @param title title for marker
     * @param description description for marker
     * @param geoPoint the location to add the marker
     * @param icon the icon to use
     * @param setToCenter snap to center while adding the marker
     */
    public void add(String title, String description, GeoPoint geoPoint,
                    Drawable icon, boolean setToCenter) {
        // Rebuilds the symbol from this icon with the current hotspot and billboard values. It
        // replaces any symbol set earlier, and the icon persists for later adds.
        setIcon(icon);
        setToCenter(setToCenter);
        add(title, description, geoPoint);
    }

    /**
     * Adds a marker to the map
     * @param title title for marker
     * @param description description for marker
     * @param geoPoint the location to add the marker
     * @param markerSymbol marker symbol
     */
    public void add(String title, String description, GeoPoint geoPoint,
                    MarkerSymbol markerSymbol) {
        // The symbol persists for later adds, but mIcon is not updated, so a later setIcon,
        // setMarkerSpot or setMarkerBillboard rebuilds from the old icon.
        setMarkerSymbol(markerSymbol);
        add(title, description, geoPoint);
    }

    /**
     * Adds a marker to the map
     * @param title title for marker
     * @param description description for marker
     * @param geoPoint the location to add the marker
     */
    public void add(String title, String description, GeoPoint geoPoint) {
        // Clears items, closes the window, detaches the layer and resets show, so show() below
        // re-attaches with only the new item.
        removeMarker();
        markerItems = null;

        // Title, description, sub description, image and symbol are read at this moment; setters
        // called afterwards only affect later adds.
        markerItem = new ExtendedMarkerItem(title, description,
                geoPoint, markerSymbol);
        markerItem.setSubDescription(subDescription);
        markerItem.setImage(image);

        // Centers before the layer is shown, and only when snapToCenter is set.
        animateToCenter();
        show();
    }

    /**
     * Adds a marker to the map
     * @param items marker items from list
     */
    public void add(ArrayList<ExtendedMarkerItem> items) {
        removeMarker();
        markerItem = null;

        markerItems = items;

        show();
    }

    /**
     * Shows the added marker, call after initialization
     */
    public void show() {
        // Does nothing when already shown or when there is nothing to show.
        if (!show && (markerItem != null || markerItems != null)) {
            show = true;
            if(markerItem != null){
                addItem(markerItem);
            }
            if(markerItems != null){
                addItems(markerItems);
            }
            // index must lie within 0 and the current layer count, or the insert fails.
            mMap.layers().add(index, this);
            mMap.updateMap(true);
        }
    }

    /**
     * Hides the added marker, call after initialization
     */
    public void hide() {
        if (show) {
            // markerItem and markerItems are kept, so a later show() restores the same content.
            removeMarker();
        }
    }

    /**
     * Gets if the marker is showing or not
     * @return show the visibility of the marker
     */
    public boolean isShowing() {
        return show;
    }

    /**
     * Snap marker to center on map
     */
    public void animateToCenter(){
        if (markerItem != null && markerItem.getPoint() != null
                && snapToCenter){
            mMapView.setMapPosition(markerItem.getPoint());
        }
    }

    /**
     * Sets whether the map centers on the marker when it is added
     * @param setToCenter Whether to set to center or not
     */
    public void setToCenter(boolean setToCenter){
        snapToCenter = setToCenter;
    }

    /**
     * Sets the title for marker InfoWindow
     * @param title title for the marker InfoWindow
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the description for marker InfoWindow
     * @param description description for the marker InfoWindow
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Sets the sub title for marker InfoWindow
     * @param subDescription sub title for the marker InfoWindow
     */
    public void setSubDescription(String subDescription) {
        this.subDescription = subDescription;
    }

    /**
     * Sets the image for marker InfoWindow
     * @param drawable image for the marker InfoWindow
     */
    public void setImage(Drawable drawable) {
        this.image = drawable;
    }

    /**
     * Sets icon for marker
     * @param icon icon for the marker
     */
    public void setIcon(Drawable icon) {
        mIcon = AndroidGraphics.drawableToBitmap(icon);
        // Like setMarkerSpot and setMarkerBillboard, this only affects items created by later add
        // calls.
        setMarkerSymbol();
    }

    /**
     * Sets the hotspot place for marker
     * @param place marker symbol's hotspot location
     */
    public void setMarkerSpot(MarkerSymbol.HotspotPlace place) {
        this.place = place;
        setMarkerSymbol();
    }

    /**
     * Sets the billboard behaviour for marker
     * @param billboard marker symbol's billboard behaviour
     */
    public void setMarkerBillboard(boolean billboard) {
        markerBillboard = billboard;
        setMarkerSymbol();
    }

    /**
     * Sets the marker symbol
     * @param markerSymbol marker symbol
     */
    public void setMarkerSymbol(MarkerSymbol markerSymbol) {
        this.markerSymbol = markerSymbol;
    }

    /**
     * Sets marker symbol by merging icon and options
     */
    public void setMarkerSymbol() {
        this.markerSymbol = new MarkerSymbol(mIcon, place, markerBillboard);
    }

    /**
     * Sets index for the layer on map
     * @param index index to place marker on
     */
    public void setIndexLayer(int index) {
        // Read on the next show; a layer already on the map does not move.
        this.index = index;
    }


    /**
     * gets marker item
     * @return marker item
     */
    public ExtendedMarkerItem getMarkerItem() {
        return markerItem;
    }

    /**
     * gets array list of marker items
     * @return array list of marker items
     */
    public List<ExtendedMarkerItem> getMarkerItems() {
        // Null after a single-point add.
        return markerItems;
    }

    /**
     * gets index for layer
     * @return index for the layer on map
     */
    public int getIndexLayer() {
        return index;
    }

    /**
     * gets marker symbol's hotspot place
     * @return marker symbol's hotspot place
     */
    public MarkerSymbol.HotspotPlace getMarkerSpot() {
        return place;
    }

    /*******************************************************************
     * InfoWindow
     */
    @Override
    protected boolean activateSelectedItems(MotionEvent e, ActiveItem task) {
        // The superclass returns false when no item was hit, so a tap on empty map closes the
        // bubble.
        boolean ret = super.activateSelectedItems(e, task);
        if (!ret)
            // hide bubble on tap on empty map.
            hideInfoWindow();

        return ret;
    }

    @Override
    public void onMapEvent(Event e, MapPosition mapPosition) {

        // Keeps the open bubble pinned above its item while the map moves. It is offset by the
        // current symbol's bitmap height. Example: item at screen (200, 500) with a 48 px icon
        // puts the window at (200, 452).
        if (infoWindow.isOpen()) {
            // Assumes the window was opened through showBubbleOnItem, which records the item.
            GeoPoint gp = mItemWithInfoWindow.getPoint();
            Point p = mTmpPoint;
            mMap.viewport().toScreenPoint(gp, p);
            infoWindow.position((int) p.x, (int) p.y -
                    (markerSymbol.getBitmap().getHeight()));

        }

    }

    /**
     * Enables InfoWindow to show
     */
    public void enableInfoWindow(boolean bool) {
        showInfoWindow = bool;
    }

    /**
     * Shows the bubble of the first marker in the list
     */
    public void showInfoWindow() {
        // The list must not be empty; index 0 is read directly.
        showBubbleOnItem(0);
    }

    /**
     * Shows the bubble of 1 marker in the list
     */
    public void showInfoWindow(int index) {
        showBubbleOnItem(index);
    }

    /**
     * Gets the marker's infowindow
     * @return infowindow
     */
    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    /**
     * Checks if the infowindow is open
     * @return whether the infowindow is open
     */
    public boolean infoWindowOpen() {
        return infoWindow.isOpen();
    }

    /**
     * Shows the bubble of the marker in the list
     */
    public void showBubbleOnItem(int index) {

        ExtendedMarkerItem item = mItemList.get(index);

        // Set before the null check, so a null entry clears the tracked item.
        mItemWithInfoWindow = item;

        if (item != null) {
            item.showBubble(infoWindow);
            // Opening a bubble also pans the map to the item.
            mMap.animator().animateTo(item.geoPoint);
            mMap.updateMap(true);

            setFocus(item);
        }
    }


    /**
     * Hides the bubble of the marker in the list
     */
    public void hideInfoWindow() {
        infoWindow.close();
        mItemWithInfoWindow = null;
    }

    /**
     * Gets the marker whose infowindow is open
     * @return the marker item
     */
    public MarkerItem getInfoWindowItem() {
        // Returns null once the window is closed, even if an item is still tracked.
        if (infoWindow.isOpen()) {
            return mItemWithInfoWindow;
        } else {
            return null;
        }
    }

    /**
     * Gets the index of a Marker item from the list
     * @return index of the marker in the list
     */
    public int getInfoWindowItemId() {
        MarkerItem item = getInfoWindowItem();

        if (item == null) {
            // -1 means no bubble is open.
            return -1;
        } else {
            return mItemList.indexOf(item);
        }
    }

    /**
     * Removes item from the array
     * @param item item to remove from list
     * @return bool if item was removed
     */
    @Override
    public boolean removeItem(ExtendedMarkerItem item) {
        boolean ret = super.removeItem(item);
        // Compared by identity; only closes the window if the removed item is the one showing it.
        if (mItemWithInfoWindow == item) {
            hideInfoWindow();
        }

        return ret;
    }

    /**
     * Removes all items from the array
     */
    @Override
    public void removeAllItems() {
        super.removeAllItems();
        hideInfoWindow();
    }

    /*******************************************************************
     * InfoWindow MarkerItem
     */
    @Override
    public boolean onItemSingleTapUp(int index, ExtendedMarkerItem item) {
        // If any bubble is open, even another item's, the tap closes it rather than switching.
        // Returning true consumes the tap.
        if(showInfoWindow){
            if (infoWindow.isOpen()) {
                hideInfoWindow();
            } else {
                showInfoWindow(index);
            }
            return true;
        }
        return false;
    }

    /**
     * Toggles the InfoWindow on item long press
     * @param index index to show
     * @param item item to show
     * @return bool if the press was handled
     */
    @Override
    public boolean onItemLongPress(int index, ExtendedMarkerItem item) {
        // Same toggle as a single tap. When the window is disabled, both gestures pass through.
        if(showInfoWindow){
            if (infoWindow.isOpen()) {
                hideInfoWindow();
            } else {
                showInfoWindow(index);
            }
            return true;
        }
        return false;
    }

    /**
     * Removes marker from map
     */
    public void removeMarker(){
        // Reset first so a later show() re-adds the layer; the item fields are not cleared.
        show = false;
        removeAllItems();
        hideInfoWindow();
        mMap.layers().remove(this);
        mMap.updateMap(true);
    }
}
