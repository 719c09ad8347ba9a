/*
 * Checks how the shape layers enter and leave the map's layer list and how many geometries they
 * hold. Lines need two points and polygons three before anything shows. The input-package shapes
 * go in at the index they are given and keep their points and style across hide and show. The
 * scale bar goes on top of the layer list and comes off again. Drawable counts are read by
 * reflection from a private field of vtm's VectorLayer.
 */
package com.lanredor.ramani.mapsapi.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanredor.ramani.mapsapi.MapFixture;
import com.lanredor.ramani.mapsapi.input.Polygon;
import com.lanredor.ramani.mapsapi.input.Polyline;
import com.lanredor.ramani.mapsapi.input.overlay.ScaleBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.utils.SpatialIndex;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShapesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own map and point lists.
     */
    private final MapFixture fixture = new MapFixture();
    private final ArrayList<GeoPoint> triangle = new ArrayList<>(Arrays.asList(
            new GeoPoint(0.0, 0.0), new GeoPoint(1.0, 1.0), new GeoPoint(0.0, 2.0)));
    /**
     * A copy of the first two vertices: enough for a line, one short of a polygon.
     */
    private final ArrayList<GeoPoint> two = new ArrayList<>(triangle.subList(0, 2));

    /** How many drawables a vector layer holds in its index. */
    private static int drawables(VectorLayer layer) throws Exception {
        // Depends on the private field name in vtm's VectorLayer; if that name changes, this
        // throws NoSuchFieldException.
        Field index = VectorLayer.class.getDeclaredField("mDrawables");
        index.setAccessible(true);
        return ((SpatialIndex<?>) index.get(layer)).size();
    }

    @Test
    public void linesShowWithTwoPointsAtTheirIndex() {
        RMPolyLine line = new RMPolyLine(fixture.map);
        line.createLine(two);
        assertTrue(line.getVisibility());
        assertEquals(two, line.getPoints());
        line.clearPath();
        assertFalse(line.getVisibility());
        assertTrue(line.getPoints().isEmpty());

        Polyline input = new Polyline(fixture.map);
        // One point is below the minimum, so the layer stays hidden and is not added to the map.
        input.createLine(new ArrayList<>(two.subList(0, 1)), 1);
        assertFalse(input.getVisibility());
        assertFalse(fixture.map.layers().contains(input));
        // The second argument is the layer index, which get(1) below checks.
        input.createLine(two, 1);
        assertSame(input, fixture.map.layers().get(1));
        input.hide();
        assertFalse(fixture.map.layers().contains(input));
        // show puts the layer back at the same index with the same points.
        input.show();
        assertEquals(two, input.getPoints());
        assertSame(input, fixture.map.layers().get(1));
    }

    @Test
    public void polygonsNeedThreePoints() throws Exception {
        RMPolygon polygon = new RMPolygon(fixture.map);
        polygon.createPolygon(two);
        assertTrue(drawables(polygon) == 0);
        polygon.createPolygon(triangle);
        // Creating the same polygon a second time still leaves one drawable, so a new call
        // replaces the old shape rather than adding another.
        polygon.createPolygon(triangle);
        assertEquals(1, drawables(polygon));
        polygon.removePolygon();
        assertTrue(drawables(polygon) == 0);

        Polygon input = new Polygon(fixture.map);
        input.createPolygon(two, 1);
        assertFalse(input.getVisibility());
        input.createPolygon(triangle, 1);
        assertSame(input, fixture.map.layers().get(1));
        assertEquals(1, drawables(input));
        Style red = Style.builder().fillColor(0xffff0000).build();
        // The style is set while the polygon is shown and must still be its style after hide and
        // show.
        input.setStyle(red);
        input.hide();
        assertFalse(fixture.map.layers().contains(input));
        input.show();
        assertSame(red, input.getPolygon().getStyle());
        assertEquals(triangle, input.getPoints());
        // the list that getPoints gave, edited and handed back
        ArrayList<GeoPoint> edited = input.getPoints();
        edited.add(new GeoPoint(-1.0, 1.0));
        input.createPolygon(edited, 1);
        assertTrue(input.getVisibility());
        // Four points means that passing back the very list getPoints returned does not lose the
        // added vertex.
        assertEquals(4, input.getPoints().size());
    }

    @Test
    public void scaleBarGoesOnTopAndAway() {
        ScaleBar scaleBar = new ScaleBar(fixture.mapView);
        scaleBar.setScaleBar(true);
        // The scale bar is expected as the last, topmost layer.
        int top = fixture.map.layers().size() - 1;
        assertTrue(fixture.map.layers().get(top) instanceof MapScaleBarLayer);
        scaleBar.setScaleBar(false);
        // After turning it off, some other layer is on top.
        assertFalse(fixture.map.layers().get(fixture.map.layers().size() - 1) instanceof MapScaleBarLayer);
    }
}
