/*
 * Checks that getBoundingBox takes the less negative values as maxima when both points are south
 * and west: -1.3 and -36.8, not -4.0 and -39.7.
 */
package com.lanredor.ramani.mapsapi.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

public class RMUtilsTest {

    @Test
    public void boundingBoxFitsPointsSouthAndWest() {
        BoundingBox box = RMUtils.getBoundingBox(new ArrayList<>(Arrays.asList(new GeoPoint(-1.3, -36.8), new GeoPoint(-4.0, -39.7))));
        assertEquals(-1.3, box.getMaxLatitude(), 1e-6);
        assertEquals(-36.8, box.getMaxLongitude(), 1e-6);
        assertEquals(-4.0, box.getMinLatitude(), 1e-6);
    }
}
