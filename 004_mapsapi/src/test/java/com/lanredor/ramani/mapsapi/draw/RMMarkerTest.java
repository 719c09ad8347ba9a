/*
 * Drives RMMarker on a MapFixture map with taps and frames, then checks the outcome through views
 * and items. Adding a single point moves the map to it, and a tap just above the point opens an
 * info window inside the fixture's frame. That window sits 40 px above the point, follows the map
 * when it moves, reports its item when clicked and closes when the item is removed. Bulk adds must
 * leave the map where it is, and removals by point take only the first match.
 */
package com.lanredor.ramani.mapsapi.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lanredor.ramani.mapsapi.MapFixture;
import com.lanredor.ramani.mapsapi.R;
import com.lanredor.ramani.mapsapi.draw.overlay.RMMarkerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RMMarkerTest {

    @Test
    public void aTappedMarkerOpensItsInfoWindowAboveIt() throws Exception {
        MapFixture fixture = new MapFixture();
        RMMarker marker = new RMMarker(fixture.mapView);
        GeoPoint at = new GeoPoint(10.0, 20.0);
        marker.add(at);
        // The map reaches the added point only across frames, so 700 ms of them are driven before
        // the centre is checked.
        fixture.frames(700);
        assertEquals(10.0, fixture.map.getMapPosition().getLatitude(), 1e-6);
        assertEquals(20.0, fixture.map.getMapPosition().getLongitude(), 1e-6);
        RMMarkerItem item = (RMMarkerItem) marker.getItemList().get(0);
        // An item added from a bare point carries the title "Marker".
        assertEquals("Marker", item.getTitle());

        final List<RMMarkerItem> clicked = new ArrayList<>();
        marker.setInfoWindowClickListener(clicked::add);
        Point pixel = fixture.pixel(at);
        // The tap lands 10 px above the point, which the test expects to hit the marker's symbol.
        fixture.tap(new Point(pixel.x, pixel.y - 10));
        // The window's views are looked up in the fixture's frame; null there means no window is
        // open.
        View window = fixture.frame.findViewById(R.id.bubble_title);
        assertTrue("info window open", window != null);
        View bubble = (View) window.getParent();
        assertEquals("Marker", ((TextView) window).getText().toString());
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.bubble_description).getVisibility());
        // With only a title and a description, the sub-description and image rows stay hidden.
        assertEquals(View.GONE, bubble.findViewById(R.id.bubble_subdescription).getVisibility());
        assertEquals(View.GONE, bubble.findViewById(R.id.bubble_image).getVisibility());
        // bottom centre at the marker, less the symbol's height
        assertEquals(pixel.x, bubble.getX() + bubble.getMeasuredWidth() / 2f, 1);
        // The 40 px is the symbol's height, with 1 px of tolerance for rounding.
        assertEquals(pixel.y - 40, bubble.getY() + bubble.getMeasuredHeight(), 1);

        bubble.performClick();
        assertSame(item, clicked.get(0));

        // the window follows the marker when the map moves
        fixture.map.setMapPosition(9.0, 19.0, 1 << 10);
        fixture.frame();
        Point moved = fixture.pixel(at);
        // Centring 1 degree south and west moves the marker's point more than 50 px up the view at
        // this zoom.
        assertTrue(moved.y < pixel.y - 50);
        // One frame is enough for the window to follow the marker.
        assertEquals(moved.y - 40, bubble.getY() + bubble.getMeasuredHeight(), 1);

        marker.remove(item);
        assertTrue(marker.getItemList().isEmpty());
        assertEquals(null, fixture.frame.findViewById(R.id.bubble_title));
    }

    @Test
    public void aLongDescriptionWrapsAndTheWindowStaysAboveTheMarker() throws Exception {
        MapFixture fixture = new MapFixture();
        RMMarker marker = new RMMarker(fixture.mapView);
        GeoPoint at = new GeoPoint(0.0, 0.0);
        // Seventy copies of a word give a description long enough to wrap, which changes the
        // window's height.
        marker.addMarkerItems(Arrays.asList(new RMMarkerItem("Long", String.join(" ", Collections.nCopies(70, "words")), at)));
        fixture.frames(300);
        Point pixel = fixture.pixel(at);
        fixture.tap(new Point(pixel.x, pixel.y - 10));
        View bubble = (View) fixture.frame.findViewById(R.id.bubble_title).getParent();
        // Laid-out width and height are checked here, so the placement must still hold after
        // wrapping.
        assertEquals(pixel.x, bubble.getX() + bubble.getWidth() / 2f, 1);
        assertEquals(pixel.y - 40, bubble.getY() + bubble.getHeight(), 1);
    }

    @Test
    public void bulkAddsDoNotMoveTheMapAndRemovalsTakeTheFirstMatch() throws Exception {
        MapFixture fixture = new MapFixture();
        RMMarker marker = new RMMarker(fixture.mapView);
        GeoPoint twice = new GeoPoint(5.0, 5.0), other = new GeoPoint(-5.0, 5.0);
        // The same point twice gives two items; with the two marker items below, that makes five.
        marker.addPoints(Arrays.asList(twice, twice, other));
        RMMarkerItem third = new RMMarkerItem("T", "", other), fourth = new RMMarkerItem("F", "", other);
        marker.addMarkerItems(Arrays.asList(third, fourth));
        fixture.frames(300);
        assertEquals(0, fixture.map.getMapPosition().getLatitude(), 1e-6);
        assertEquals(5, marker.getItemList().size());

        // Only the first item at that point goes, so one item at (5, 5) is left.
        marker.remove(twice);
        assertEquals(4, marker.getItemList().size());
        marker.removeMarkerItems(Arrays.asList(third));
        assertFalse(marker.getItemList().contains(third));
        // The list is now the (5, 5) item, the (-5, 5) point item and fourth. One item per given
        // point is removed, first match first, so the point item at (-5, 5) goes and fourth stays.
        marker.removeItems(Arrays.asList(twice, other));
        assertEquals(Arrays.asList(fourth), marker.getItemList());
    }
}
