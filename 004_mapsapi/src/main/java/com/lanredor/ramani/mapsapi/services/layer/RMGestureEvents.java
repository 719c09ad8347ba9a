/*
 * A map layer that turns five kinds of gesture into map coordinates and forwards them to one
 * listener. onGesture converts the event's screen position through the map viewport and calls the
 * listener method that matches the gesture type. It returns that method's boolean as the handled
 * flag. RMGestureListener gives no-op defaults that return false, so callers override only the
 * gestures they react to.
 */
package com.lanredor.ramani.mapsapi.services.layer;

import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

public class RMGestureEvents extends Layer implements GestureListener {

    private final RMGestureListener listener;

    public RMGestureEvents(Map map, RMGestureListener listener) {
        super(map);

        this.listener = listener;
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {

        // The checks run in this order and the first match with a listener returns. With a null
        // listener, every check falls through to the final false.
        if (g instanceof Gesture.Tap) {
            // The viewport turns the event's pixel position into latitude and longitude under the
            // current map position and zoom.
            GeoPoint p = mMap.viewport().fromScreenPoint(e.getX(), e.getY());

            if (listener != null) {
                return this.listener.onGestureTap(p);
            }
        }

        if (g instanceof Gesture.TripleTap) {
            GeoPoint p = mMap.viewport().fromScreenPoint(e.getX(), e.getY());

            if (listener != null) {
                return this.listener.onGestureTripleTap(p);
            }
        }

        if (g instanceof Gesture.TwoFingerTap) {
            GeoPoint p = mMap.viewport().fromScreenPoint(e.getX(), e.getY());

            if (listener != null) {
                return this.listener.onGestureTwoFingerTap(p);
            }
        }

        if (g instanceof Gesture.Press) {
            GeoPoint p = mMap.viewport().fromScreenPoint(e.getX(), e.getY());

            if (listener != null) {
                return this.listener.onGesturePress(p);
            }
        }

        if (g instanceof Gesture.LongPress) {
            GeoPoint p = mMap.viewport().fromScreenPoint(e.getX(), e.getY());

            if (listener != null) {
                return this.listener.onGestureLongPress(p);
            }
        }

        // Reached for any other gesture type, or when no listener is set, and it reports the
        // gesture as not handled.
        return false;
    }

    /**
     * Package-private, so code outside this package subclasses RMGestureListener rather than
     * implementing this interface.
     */
    interface GestureListenerDefault {
        boolean onGestureTwoFingerTap(GeoPoint point);

        boolean onGestureTap(GeoPoint point);

        boolean onGesturePress(GeoPoint point);

        boolean onGestureLongPress(GeoPoint geoPoint);

        boolean onGestureTripleTap(GeoPoint point);
    }

    /**
     * Every method returns false and marks the gesture unhandled; subclasses override the gestures
     * they consume and return true for them.
     */
    public static class RMGestureListener implements GestureListenerDefault {

        @Override
        public boolean onGestureTwoFingerTap(GeoPoint point) {
            return false;
        }

        @Override
        public boolean onGestureTap(GeoPoint point) {
            return false;
        }

        @Override
        public boolean onGesturePress(GeoPoint point) {
            return false;
        }

        @Override
        public boolean onGestureLongPress(GeoPoint geoPoint) {
            return false;
        }

        @Override
        public boolean onGestureTripleTap(GeoPoint point) {
            return false;
        }
    }
}
