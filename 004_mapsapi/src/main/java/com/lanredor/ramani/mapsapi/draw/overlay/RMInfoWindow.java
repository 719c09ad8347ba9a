package com.lanredor.ramani.mapsapi.draw.overlay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.oscim.android.MapView;

/**
 * A window shown over the map above a marker. The MapView is a SurfaceView and holds no children,
 * so the window goes into the MapView's parent ViewGroup.
 */
public abstract class RMInfoWindow {

    protected View mView;
    private final MapView mMapView;
    private boolean mIsOpen;

    public RMInfoWindow(int layoutResId, MapView mapView) {
        mMapView = mapView;
        mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, null);
    }

    /**
     * Fills the window from the item and shows it; a click on it reports the item to the listener.
     */
    public void open(final RMMarkerItem item, final RMInfoWindowClickListener listener) {
        close();
        onOpen(item);
        mView.setOnClickListener(v -> {
            if (listener != null) listener.onInfoWindowClick(item);
        });
        ((ViewGroup) mMapView.getParent()).addView(mView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mIsOpen = true;
    }

    /**
     * Puts the window's bottom centre at (x, y), relative to the map's centre as
     * Viewport.toScreenPoint gives it. The window is measured as the parent lays it out: at most
     * the parent's inner size, so long text wraps.
     */
    public void position(int x, int y) {
        ViewGroup parent = (ViewGroup) mMapView.getParent();
        mView.measure(atMost(parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()),
                atMost(parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom()));
        mView.setX(mMapView.getX() + mMapView.getWidth() / 2f + x - mView.getMeasuredWidth() / 2f);
        mView.setY(mMapView.getY() + mMapView.getHeight() / 2f + y - mView.getMeasuredHeight());
    }

    /**
     * @return a measure spec of at most the size, or unspecified while the parent has no size yet
     */
    private static int atMost(int size) {
        return size > 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST) : View.MeasureSpec.UNSPECIFIED;
    }

    public void close() {
        if (mIsOpen) {
            ((ViewGroup) mView.getParent()).removeView(mView);
            mIsOpen = false;
            onClose();
        }
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public abstract void onOpen(RMMarkerItem item);

    public abstract void onClose();

    public interface RMInfoWindowClickListener {
        void onInfoWindowClick(RMMarkerItem markerItem);
    }
}
