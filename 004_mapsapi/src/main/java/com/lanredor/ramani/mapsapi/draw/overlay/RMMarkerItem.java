/*
 * Extends the library MarkerItem with a subdescription, an image for the info window, and a stored
 * copy of its marker symbol. Every constructor leads to the five-argument one. That constructor
 * passes title, description and point up to MarkerItem, then sets and keeps the symbol. The
 * setters write fields directly and return this, so calls can be chained.
 */
package com.lanredor.ramani.mapsapi.draw.overlay;

import android.graphics.drawable.Drawable;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * RMMarkerItem
 * Convert given parameters to MarkerItem
 */
public class RMMarkerItem extends MarkerItem {

    private MarkerSymbol markerSymbol;
    private String subDescription;
    private Drawable drawable;


    public RMMarkerItem(GeoPoint geoPoint) {
        // Defaults are title "Marker", a description made from geoPoint.toString() (so geoPoint
        // must not be null), an empty subdescription and a null symbol.
        this("Marker", "point : " + geoPoint.toString(), "", geoPoint);
    }

    public RMMarkerItem(String title, String description, GeoPoint geoPoint) {
        this(title, description, "", geoPoint, null);
    }

    public RMMarkerItem(String title, String description, String subDescription, GeoPoint geoPoint) {
        this(title, description, subDescription, geoPoint, null);
    }

    public RMMarkerItem(String title, String description, GeoPoint geoPoint, Drawable drawable) {
        // The drawable is turned into a bitmap anchored at its bottom centre, so the tip at the
        // bottom of the icon marks the point.
        this(title, description, "", geoPoint, new MarkerSymbol(AndroidGraphics.drawableToBitmap(drawable), MarkerSymbol.HotspotPlace.BOTTOM_CENTER));
    }

    public RMMarkerItem(String aTitle, String aDescription, String subDescription, GeoPoint aGeoPoint, MarkerSymbol aMarker) {
        super(aTitle, aDescription, aGeoPoint);
        // The symbol is also kept in markerSymbol, so getMarkerSymbol returns the value passed
        // here, null included.
        setMarker(aMarker);

        this.markerSymbol = aMarker;
        this.subDescription = subDescription;
    }

    public RMMarkerItem(String aTitle, String aDescription, GeoPoint aGeoPoint, Drawable drawable, Drawable image) {
        this(aTitle, aDescription, "", aGeoPoint, new MarkerSymbol(AndroidGraphics.drawableToBitmap(drawable), MarkerSymbol.HotspotPlace.BOTTOM_CENTER));
        // Two drawables take separate roles: drawable becomes the map icon, and image is the
        // picture that the info window shows through getImage. It is set after chaining because
        // the chained constructor has no image parameter.
        this.drawable = image;
    }

    public RMMarkerItem setTitle(String title) {
        // title and description are fields inherited from MarkerItem.
        this.title = title;
        return this;
    }

    public RMMarkerItem setDescription(String description) {
        this.description = description;
        return this;
    }

    public RMMarkerItem setSubDescription(String subDescription) {
        this.subDescription = subDescription;
        return this;
    }

    public RMMarkerItem setImage(Drawable anImage) {
        // A null image makes the default info window hide its image row.
        this.drawable = anImage;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public String getSubDescription() {
        return subDescription;
    }

    public Drawable getImage() {
        return drawable;
    }

    public MarkerSymbol getMarkerSymbol(){
        return markerSymbol;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The fields are joined into one line, and null values print as "null".
        sb.append("title='").append(title).append('\'');
        sb.append("description='").append(description).append('\'');
        sb.append("subDescription='").append(subDescription).append('\'');
        sb.append(", Point=").append(geoPoint.toString());
        sb.append(", markerSymbol=").append(markerSymbol);
        sb.append('}');
        return sb.toString();
    }
}
