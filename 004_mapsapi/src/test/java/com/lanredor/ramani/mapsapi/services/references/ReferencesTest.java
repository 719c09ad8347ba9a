/*
 * Runs the metadata, point-profile and vertical-profile clients against GeoApiStandIn under
 * StandInRunner and checks what arrives at a ServiceRecorder. Each task call is followed by one
 * recorder.next(), which takes the oldest recorded callback. Calls within a test therefore have to
 * be read in the order they were made.
 */
package com.lanredor.ramani.mapsapi.services.references;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.lanredor.ramani.mapsapi.services.RMMapInfo;
import com.lanredor.ramani.mapsapi.services.RMMapServicesTest;
import com.lanredor.ramani.mapsapi.services.RMServicesModel;
import com.lanredor.ramani.mapsapi.services.ServiceRecorder;
import com.lanredor.ramani.mapsapi.services.models.GetPointAttributes;
import com.lanredor.ramani.mapsapi.services.models.GetVerticalProfileAttributes;
import com.lanredor.ramani.mapsapi.services.models.LayerAttributes;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;

import stubs.geoapi.GeoApiStandIn;
import stubs.geoapi.StandInRunner;

@RunWith(StandInRunner.class)
public class ReferencesTest {

    private final ServiceRecorder recorder = new ServiceRecorder();

    @Before
    public void setUp() throws Exception {
        GeoApiStandIn.start(Collections.singletonMap("alice", "key-1"));
        assertTrue(RMMapServicesTest.signIn("key-1"));
    }

    private static RMServicesModel model(double lat, double lon) {
        return new RMServicesModel(new GeoPoint(lat, lon), "demo.temp", RMMapInfo.Type.JSON, new HashMap<>(), 1);
    }

    @Test
    public void metadataParsesIntoLayerAttributes() throws Exception {
        new RMMetadata(recorder).getMetadataTask("demo.temp");
        LayerAttributes attributes = RMMetadata.parseData(recorder.next().string());
        assertEquals("degC", attributes.getUnits());
        assertEquals(Arrays.asList("2017-09-05", "2017-09-06", "2017-09-07"), attributes.getDatesWithData());
        // The z-axis values come back as strings, in the order the layer lists them.
        assertArrayEquals(new String[]{"0", "10", "50", "100"}, attributes.getzAxisValues());
    }

    @Test
    public void pointProfileTasksReportValuesOrTheServiceException() throws Exception {
        RMPointProfile profile = new RMPointProfile(recorder);
        profile.getPointProfileTask(new GeoPoint(2.0, 4.0), "demo.temp", RMMapInfo.Type.JSON);
        // The expected number comes from RMMapServicesTest.temp for the same point. The tolerance
        // only absorbs floating-point error in the text round trip.
        assertEquals(RMMapServicesTest.temp(2, 4, 2, 0), Double.parseDouble(new GetPointAttributes(recorder.next().string()).getValue()), 1e-9);

        profile.getPointProfileTask(new ArrayList<>(Arrays.asList(model(1, 1), model(2, 2))));
        // A list of two models gives a single array callback with one answer per model.
        assertEquals(2, ((ArrayList<?>) recorder.next().value).size());

        profile.getPointCubeTask(new ArrayList<>(Collections.singletonList(model(0, 0))), 3);
        ArrayList<?> cube = (ArrayList<?>) recorder.next().value;
        // A grid of 3 gives 3 × 3 = 9 point answers, and the last of them, index 8, must report
        // latitude 2.
        assertEquals(9, cube.size());
        assertEquals(2, new GetPointAttributes((String) cube.get(8)).getLatitude(), 1e-6);

        profile.getPointCubeTask(new ArrayList<>(Collections.singletonList(model(0, 0))), 4);
        // A grid of 4 is refused: it produces a failed callback whose text starts with "grid
        // must", not a result.
        ServiceRecorder.Call badGrid = recorder.next();
        assertEquals("failed", badGrid.kind);
        assertTrue(badGrid.string().startsWith("grid must"));

        // outside the layer the service answers with an exception report
        profile.getPointProfileTask(new GeoPoint(50.0, 50.0), "demo.temp", RMMapInfo.Type.JSON);
        ServiceRecorder.Call outside = recorder.next();
        assertEquals("failed", outside.kind);
        assertTrue(outside.string().contains("ServiceExceptionReport"));
    }

    @Test
    public void verticalProfileTaskGivesJsonOrPicture() throws Exception {
        RMVerticleProfile profile = new RMVerticleProfile(recorder);
        profile.getVerticleTask(new GeoPoint(1.0, 2.0), "demo.temp", RMMapInfo.Type.JSON);
        GetVerticalProfileAttributes attributes = new GetVerticalProfileAttributes(recorder.next().string());
        assertEquals("verticalprofile", attributes.getType());
        // The longitude must equal 2, the second GeoPoint argument, so latitude and longitude keep
        // their places through the request.
        assertEquals(2, attributes.getLongitude(), 1e-9);
        profile.getVerticleTask(new GeoPoint(1.0, 2.0), "demo.temp", RMMapInfo.Type.PNG);
        assertEquals(40, BitmapFactory.decodeStream((InputStream) recorder.next().value).getWidth());
    }
}
