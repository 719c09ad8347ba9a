/*
 * Checks that a gesture layer added on top of the map gives its listener the geo point under a tap
 * or a long press. It also checks that a listener returning false lets the tap through to a marker
 * layer below. Both tests go through the shared MapFixture: pixel() gives the screen point of a
 * GeoPoint, and tap() and longPress() replay the gesture at that point.
 */
package com.lanredor.ramani.mapsapi.services.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanredor.ramani.mapsapi.MapFixture;
import com.lanredor.ramani.mapsapi.R;
import com.lanredor.ramani.mapsapi.draw.RMMarker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RMGestureEventsTest {

    private final MapFixture fixture = new MapFixture();
    /**
     * The two points lie on either side of the equator, so the second test's listener can tell
     * them apart by the sign of the latitude alone.
     */
    private final GeoPoint north = new GeoPoint(0.1, 0.05), south = new GeoPoint(-0.1, -0.05);

    @Test
    public void aListenerGetsThePointUnderTheFinger() {
        final List<GeoPoint> taps = new ArrayList<>(), presses = new ArrayList<>();
        fixture.map.layers().add(new RMGestureEvents(fixture.map, new RMGestureEvents.RMGestureListener() {
            @Override
            public boolean onGestureTap(GeoPoint point) {
                // List.add always returns true, so this listener reports every tap and every press
                // as consumed.
                return taps.add(point);
            }

            @Override
            public boolean onGestureLongPress(GeoPoint geoPoint) {
                return presses.add(geoPoint);
            }
        }));
        fixture.tap(fixture.pixel(north));
        fixture.longPress(fixture.pixel(south));
        // Compared within 1e-4 degrees, because the point goes out to screen coordinates and back
        // before it reaches the listener.
        assertEquals(north.getLatitude(), taps.get(0).getLatitude(), 1e-4);
        assertEquals(north.getLongitude(), taps.get(0).getLongitude(), 1e-4);
        assertEquals(south.getLatitude(), presses.get(0).getLatitude(), 1e-4);
        assertEquals(south.getLongitude(), presses.get(0).getLongitude(), 1e-4);
    }

    @Test
    public void theDefaultListenerLeavesTheGestureToTheLayersBelow() {
        RMMarker marker = new RMMarker(fixture.mapView);
        marker.add(north, false);
        marker.add(south, false);
        fixture.map.layers().add(new RMGestureEvents(fixture.map, new RMGestureEvents.RMGestureListener() {
            @Override
            public boolean onGestureTap(GeoPoint point) {
                // a tap taken here never reaches the markers
                return point.getLatitude() < 0;
            }
        }));
        Point pixel = fixture.pixel(north);
        // Tapping 10 pixels above the north point still gives a positive latitude, so the listener
        // returns false and the markers get the tap; their info window then puts a bubble title in
        // the frame.
        fixture.tap(new Point(pixel.x, pixel.y - 10));
        assertNotNull(fixture.frame.findViewById(R.id.bubble_title));

        // The north bubble is closed first, so the null check below can only pass if the south tap
        // never reached the markers.
        marker.hideInfoWindow();
        pixel = fixture.pixel(south);
        fixture.tap(new Point(pixel.x, pixel.y - 10));
        // The south point has a negative latitude, so the listener returns true and keeps the tap,
        // and no bubble opens.
        assertNull(fixture.frame.findViewById(R.id.bubble_title));
    }
}
