/*
 * Builds a small routing graph once from a bundled OSM file, then tests OfflineRoute on it. The
 * tests cover loading with a result callback, routing directly and in the background, and failing
 * with no graph, before loading ends, or when a point is off the car network. Tests wait by idling
 * the Robolectric main looper between checks, so callbacks posted to it can run.
 */
package com.lanredor.ramani.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;
import com.lanredor.ramani.routing.helper.InstructionModel;
import com.lanredor.ramani.routing.helper.JourneyModel;
import com.lanredor.ramani.routing.listener.RoutingListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineRouteTest {

    /**
     * Set once in importGraph and only read by the tests; every OfflineRoute below loads from this
     * folder.
     */
    private static String graphFolder;

    /** Imports the test's street map into a graph folder, as an app ships one. */
    @BeforeClass
    public static void importGraph() throws Exception {
        // The resource is copied to a real file because setDataReaderFile takes a file path, not a
        // stream.
        File osm = File.createTempFile("junction", ".osm");
        Files.copy(OfflineRouteTest.class.getResourceAsStream("/junction.osm"), osm.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        graphFolder = Files.createTempDirectory("graph").toString();
        // Both car and foot are encoded, so the "car" vehicle used by the tests exists in the
        // graph.
        GraphHopper hopper = new GraphHopperOSM().setDataReaderFile(osm.getPath()).setGraphHopperLocation(graphFolder)
                .setEncodingManager(new EncodingManager("car,foot")).forMobile();
        hopper.setCHEnabled(false);
        hopper.importOrLoad();
        // Closing releases the graph, so each OfflineRoute below loads it from the folder on its
        // own.
        hopper.close();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds of 20 ms, about 30 s in all; after that the assertion fails the test
        // if the condition is still false.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Location at(double lat, double lon) {
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    private static OfflineRoute readyRoute() throws InterruptedException {
        List<Boolean> loaded = new ArrayList<>();
        // The constructor returns before loading ends, and the result arrives through loaded::add,
        // so the test waits for the first value.
        OfflineRoute route = new OfflineRoute(graphFolder, loaded::add);
        idleUntil(() -> !loaded.isEmpty());
        assertTrue(loaded.get(0));
        assertTrue(route.isRoutingReady());
        return route;
    }

    /** Records the calls of a route listener, in order. */
    private static final class Calls implements RoutingListener.GenerateRouteListener {
        final List<Object> calls = new ArrayList<>();

        public void onRoutingPrepared() {
            calls.add("prepared");
        }

        public void onRoutingProgress(String msg, float reachPercentage) {
            calls.add(msg);
        }

        public void onRoutingDone(JourneyModel journeyModel) {
            calls.add(journeyModel);
        }

        public void onRoutingFailed(String message) {
            calls.add("failed: " + message);
        }
    }

    @Test
    public void aRouteTurnsIntoTheSideStreet() throws Exception {
        OfflineRoute route = readyRoute();
        JourneyModel journey = route.getRoute(at(52.5001, 13.4010), at(52.5050, 13.4051), "car");
        assertTrue(journey.getDistance() > 500);
        assertTrue(journey.getDistanceTime() > 0);
        Location first = journey.getGeoPoints().get(0), last = journey.getGeoPoints().get(journey.getGeoPoints().size() - 1);
        // Route ends snap to the nearest road, so they are checked within 30 m rather than for
        // equality.
        assertTrue(first.distanceTo(at(52.5001, 13.4010)) < 30);
        assertTrue(last.distanceTo(at(52.5050, 13.4051)) < 30);

        ArrayList<InstructionModel> steps = journey.getInstructionObj();
        // Step 0 starts on the first street, and step 1 must be the left turn into Side Street.
        InstructionModel turn = steps.get(1);
        assertEquals("Side Street", turn.getTitle());
        assertEquals("Turn left", turn.getManuver());
        assertEquals(R.drawable.ic_turn_left, turn.getIcon());
        // The text must be in distanceConverter's metre form for the same distance, which also
        // means this step is shorter than 1 km.
        assertEquals(Math.round(turn.getCurrentDistance()) + " m", turn.getDistanceName());
        assertEquals("Finish", steps.get(steps.size() - 1).getManuver());
        assertEquals(R.drawable.ic_finish, steps.get(steps.size() - 1).getIcon());

        // the next route does not touch the steps of a journey already handed out
        List<InstructionModel> before = new ArrayList<>(steps);
        route.getRoute(at(52.5050, 13.4051), at(52.5001, 13.4010), "car");
        // InstructionModel does not override equals, so this compares the step objects by
        // identity: the same objects must remain, in the same order.
        assertEquals(before, journey.getInstructionObj());
    }

    @Test
    public void aRouteInTheBackgroundReportsPreparedThenDone() throws Exception {
        OfflineRoute route = readyRoute();
        Calls calls = new Calls();
        route.getRouteInBackground(at(52.5001, 13.4010), at(52.5050, 13.4051), "car", calls);
        // A progress message would also be recorded. Waiting for exactly two calls and finding a
        // JourneyModel second therefore needs no progress call before done.
        idleUntil(() -> calls.calls.size() == 2);
        assertEquals("prepared", calls.calls.get(0));
        assertTrue(calls.calls.get(1) instanceof JourneyModel);
    }

    @Test
    public void aFolderThatIsNoGraphFailsToLoad() throws Exception {
        List<Boolean> loaded = new ArrayList<>();
        // An empty folder holds no graph, so the load callback must report false.
        OfflineRoute route = new OfflineRoute(Files.createTempDirectory("empty").toString(), loaded::add);
        idleUntil(() -> !loaded.isEmpty());
        assertFalse(loaded.get(0));
        try {
            route.getRoute(at(52.5001, 13.4010), at(52.5050, 13.4051), "car");
            fail("routed without a graph");
        } catch (Exception e) {
            // With no graph loaded, getRoute throws rather than returning a journey, and the
            // message is exactly "Route Not Found".
            assertEquals("Route Not Found", e.getMessage());
        }
    }

    @Test
    public void routingFailsBeforeTheGraphIsReadyAndOffTheGraph() throws Exception {
        Calls early = new Calls();
        // This constructor takes no load callback, and routing starts at once, before the graph
        // has finished loading; the second recorded call must be the failure.
        new OfflineRoute(graphFolder).getRouteInBackground(at(52.5001, 13.4010), at(52.5050, 13.4051), "car", early);
        idleUntil(() -> early.calls.size() == 2);
        assertEquals("failed: Route Not Found", early.calls.get(1));

        Calls far = new Calls();
        // on Park Path, which no car may use
        readyRoute().getRouteInBackground(at(52.5001, 13.4010), at(52.5401, 13.4020), "car", far);
        idleUntil(() -> far.calls.size() == 2);
        // The text expected here is the one MapMatchingHelper throws when a point does not lie on
        // the car graph.
        assertTrue(far.calls.get(1).toString(), far.calls.get(1).toString().startsWith("failed: Point not on the road network"));
    }
}
