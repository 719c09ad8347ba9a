/*
 * Exercises RSMapServices end to end against GeoApiStandIn, whose request log the tests read back
 * to see what was sent. Each test first signs in through apiKey so the static TOKEN is set, then
 * calls one service method with a listener whose callbacks fill Result holders, and waits on them
 * by driving the main looper. Expected values come from temp(), which mirrors the layer's formula
 * so a value at a given place, day and elevation can be checked exactly. TOKEN and
 * WMS_SERVICE_PARAMETERS are static, so setup resets both and no test inherits another test's
 * sign-in or parameters.
 */
package com.lanredor.ramani.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.geoapi.GeoApiStandIn;
import stubs.geoapi.StandInRunner;

@RunWith(StandInRunner.class)
public class RSMapServicesTest {

    /** A callback's result, waited for on the main looper where AsyncTask delivers it. */
    static final class Result<T> {
        /**
         * The value passed to the last set call, which may be null, so it is never used on its own
         * to tell whether a callback came.
         */
        T value;
        /**
         * Tells a delivered null apart from no callback yet; tests set it back to false before
         * they reuse a holder for a second call.
         */
        boolean done;

        void set(T value) {
            this.value = value;
            done = true;
        }

        /**
         * Polls up to 1500 times, each time running the main looper's pending work and then
         * sleeping 20 ms, so it waits about 30 seconds before failing with "no callback".
         */
        T await() throws InterruptedException {
            for (int i = 0; i < 1500 && !done; i++) {
                // Callbacks posted to the main looper run only when the test drives it, so without
                // this idle, done would never turn true.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("no callback", done);
            return value;
        }
    }

    private GeoApiStandIn standIn;
    /**
     * JUnit builds a new test object for each test method, so each test gets its own
     * RSMapServices; only its static fields carry over, and signIn clears those.
     */
    private final RSMapServices services = new RSMapServices();

    @Before
    public void signIn() throws Exception {
        // The map holds the one account the service accepts, user alice with key key-1, so
        // apiKey("wrong") fails and apiKey("key-1") succeeds.
        standIn = GeoApiStandIn.start(Collections.singletonMap("alice", "key-1"));
        // a fresh app: no token yet
        RSMapServices.TOKEN = "";
        // Clears parameters that an earlier test's sign-in may have added, so URLs built here
        // carry only this test's token.
        RSMapServices.WMS_SERVICE_PARAMETERS.clear();
    }

    /**
     * Always signs in as alice and returns what the callback reports: true for key-1 and false for
     * any other key.
     */
    private boolean apiKey(String key) throws Exception {
        final Result<Boolean> result = new Result<Boolean>();
        services.apiKey(key, "alice", RuntimeEnvironment.getApplication(), result::set);
        return result.await();
    }

    /**
     * Scans the log from newest to oldest, so the result is the latest request containing
     * REQUEST=<name>, or null when none does.
     */
    private String lastRequest(String request) {
        List<String> requests = standIn.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).contains("REQUEST=" + request)) {
                return requests.get(i);
            }
        }
        return null;
    }

    /**
     * Worked example: temp(2, 4, 2, 0) = 15 + 1 - 0.4 + 2 - 0 = 17.6.
     */
    private static double temp(double lat, double lon, int day, double elevation) {
        // the stand-in's demo/temp formula (stubs/geoapi layers.properties)
        return 15 + 0.5 * lat - 0.1 * lon + day - 0.05 * elevation;
    }

    @Test
    public void apiKeyGivesTheTokenThatGetMapSends() throws Exception {
        // After a failed key no token is held, and getMap returns null rather than a layer.
        assertFalse(apiKey("wrong"));
        assertNull(services.getMap("demo/temp"));

        assertTrue(apiKey("key-1"));
        URL url = ((RSSyncTileLayer) services.getMap("demo/temp")).getTileUrl(1, 0, 1);
        // The query is compared as a set of parameters, so their order in the URL does not matter.
        Set<String> query = new HashSet<String>(Arrays.asList(url.getQuery().split("&")));
        assertTrue(query.toString(), query.contains("LAYERS=ddl.demo.temp"));
        assertTrue(query.toString(), query.contains("token=" + RSMapServices.TOKEN));
        // The token must appear exactly once, so a URL that adds it both from the stored
        // parameters and separately fails here.
        assertEquals(1, query.stream().filter(p -> p.startsWith("token=")).count());
    }

    @Test
    public void featureInfoIsTheValueAtThePoint() throws Exception {
        apiKey("key-1");
        final Result<String> text = new Result<String>();
        final Result<JSONObject> json = new Result<JSONObject>();
        RamaniListener.onGetFeatureInfoDone listener = new RamaniListener.onGetFeatureInfoDone() {
            public void featureInfoJson(JSONObject result) { json.set(result); }
            public void featureInfo(String response) { text.set(response); }
        };
        services.getFeatureInfo(new LatLng(2, 4), "ddl.demo.temp", listener);
        // Sampling uses day 2 here, giving temp(2, 4, 2, 0) = 17.6, and the plain-text reply is
        // parsed as that number.
        assertEquals(temp(2, 4, 2, 0), Double.parseDouble(text.await()), 1e-9);
        services.getFeatureInfoJson(new LatLng(-4, 6), "demo/temp", listener);
        // Worked example: temp(-4, 6, 2, 0) = 15 - 2 - 0.6 + 2 = 14.4, read from the reply's value
        // field.
        assertEquals(temp(-4, 6, 2, 0), json.await().getDouble("value"), 1e-9);
        // a reply with no value (the layer is unknown) gives null
        text.done = false;
        // The same listener and holder are reused, which is why done was reset just above.
        services.getFeatureInfo(new LatLng(2, 4), "ddl.demo.nothing", listener);
        assertNull(text.await());
    }

    @Test
    public void transectFollowsTheLine() throws Exception {
        apiKey("key-1");
        final Result<Bitmap> bitmap = new Result<Bitmap>();
        final Result<JSONObject> json = new Result<JSONObject>();
        RamaniListener.onGetTransectDone listener = new RamaniListener.onGetTransectDone() {
            public void getTransectBitmap(Bitmap bm) { bitmap.set(bm); }
            public void getTransectJson(JSONObject jsonObject) { json.set(jsonObject); }
        };
        // A three-vertex line is used, and the reply is expected to hold one point for each
        // vertex.
        ArrayList<LatLng> line = new ArrayList<LatLng>(Arrays.asList(new LatLng(0, 0), new LatLng(1, 2), new LatLng(3, 4)));
        services.getTransectJson(line, "ddl.demo.temp", listener);
        JSONArray points = json.await().getJSONArray("points");
        assertEquals(3, points.length());
        // The middle vertex (1, 2) gives temp(1, 2, 2, 0) = 15 + 0.5 - 0.2 + 2 = 17.3.
        assertEquals(temp(1, 2, 2, 0), points.getJSONObject(1).getDouble("value"), 1e-9);
        services.getTransect(line, "demo/temp", listener);
        assertEquals(30, bitmap.await().getWidth());
    }

    @Test
    public void areaSamplesTheInsideOfThePolygon() throws Exception {
        apiKey("key-1");
        final Result<Bitmap> bitmap = new Result<Bitmap>();
        final Result<JSONObject> json = new Result<JSONObject>();
        RamaniListener.onGetAreaDone listener = new RamaniListener.onGetAreaDone() {
            public void getAreaJSONObject(JSONObject result) { json.set(result); }
            public void getArea(Bitmap image) { bitmap.set(image); }
        };
        // A square with corners at 0 and 10 in both latitude and longitude.
        List<LatLng> square = Arrays.asList(new LatLng(0, 0), new LatLng(0, 10), new LatLng(10, 10), new LatLng(10, 0));
        services.getAreaJson(square, "ddl.demo.temp", "aggregate", listener);
        JSONObject aggregate = json.await().getJSONObject("aggregate");

        // each of the 20 grid rows gives its first and last point inside the square
        String line = lastRequest("GetTransect");
        // The offset 11 is the length of "LINESTRING=", and splitting on commas and closing braces
        // yields one "x y" string per sampled point.
        String[] points = line.substring(line.indexOf("LINESTRING=") + 11).split("[,}]");
        Set<String> expected = new HashSet<String>();
        // Points are written longitude first, so row 3 expects "0.5 1.5" and "9.5 1.5"; over 20
        // rows the second coordinate runs from 0.0 to 9.5 in steps of 0.5.
        for (int row = 0; row < 20; row++) {
            expected.add("0.5 " + row * 0.5);
            expected.add("9.5 " + row * 0.5);
        }
        // Only the first 40 points are compared, as a set, so the order of points along the line
        // does not matter.
        assertEquals(expected, new HashSet<String>(Arrays.asList(points).subList(0, 40)));
        // 20 rows times 2 points gives a count of 40.
        assertEquals(40, aggregate.getInt("count"));
        // The coldest sample has latitude 0 and longitude 9.5: 15 + 0 - 0.95 + 2 = 16.05.
        assertEquals(temp(0, 9.5, 2, 0), aggregate.getDouble("min"), 1e-9);

        services.getArea(square, "demo/temp", listener);
        assertEquals(100, bitmap.await().getHeight());
        // The picture form of the area query asks the transect endpoint for a histogram instead of
        // point values.
        assertTrue(lastRequest("GetTransect").contains("return=histogram"));
    }

    @Test
    public void verticalProfileHasAValueAnElevation() throws Exception {
        apiKey("key-1");
        final Result<Bitmap> bitmap = new Result<Bitmap>();
        final Result<JSONObject> json = new Result<JSONObject>();
        RamaniListener.onGetVerticleProfileDone listener = new RamaniListener.onGetVerticleProfileDone() {
            public void getVerticleProfileJSONObject(JSONObject result) { json.set(result); }
            public void getVerticleProfile(Bitmap image) { bitmap.set(image); }
        };
        services.getVerticleProfileJson(new LatLng(1, 2), "ddl.demo.temp", listener);
        JSONArray data = json.await().getJSONObject("verticalprofile").getJSONObject("point").getJSONArray("data");
        // The profile at one point holds four levels.
        assertEquals(4, data.length());
        // The third level sits at elevation 50: 15 + 0.5 - 0.2 + 2 - 2.5 = 14.8.
        assertEquals(temp(1, 2, 2, 50), data.getJSONObject(2).getDouble("value"), 1e-9);
        services.getVerticleProfile(new LatLng(1, 2), "demo/temp", listener);
        assertEquals(40, bitmap.await().getWidth());
    }

    @Test
    public void timeSeriesHasAValueADay() throws Exception {
        apiKey("key-1");
        final Result<Bitmap> bitmap = new Result<Bitmap>();
        final Result<JSONObject> json = new Result<JSONObject>();
        RamaniListener.onGetTimeSeriesProfile listener = new RamaniListener.onGetTimeSeriesProfile() {
            public void getTimeSeriesProfileJSONObject(JSONObject result) { json.set(result); }
            public void getTimeSeriesProfile(Bitmap image) { bitmap.set(image); }
        };
        services.getTimeseriesProfileJson(new LatLng(1, 2), "ddl.demo.temp", listener);
        JSONArray data = json.await().getJSONArray("data");
        // The series holds three entries, and the first one is day 0.
        assertEquals(3, data.length());
        // Worked example: temp(1, 2, 0, 0) = 15 + 0.5 - 0.2 = 15.3.
        assertEquals(temp(1, 2, 0, 0), data.getJSONObject(0).getDouble("value"), 1e-9);
        services.getTimeseriesProfile(new LatLng(1, 2), "demo/temp", listener);
        assertEquals(30, bitmap.await().getWidth());
    }

    @Test
    public void animationHasAFrameATimeStep() throws Exception {
        apiKey("key-1");
        final Result<ArrayList<Bitmap>> frames = new Result<ArrayList<Bitmap>>();
        // Two time strings are passed, and one frame is expected for each.
        services.getAnimation("ddl.demo.temp", new String[]{"2017-09-05", "2017-09-07"}, frames::set);
        ArrayList<Bitmap> bitmaps = frames.await();
        assertEquals(2, bitmaps.size());
        // the later day is warmer: the same pixel has another colour
        assertFalse(bitmaps.get(0).getPixel(128, 128) == bitmaps.get(1).getPixel(128, 128));
    }

    @Test
    public void layerAttributesAreTheMetadata() throws Exception {
        apiKey("key-1");
        final Result<JSONObject> metadata = new Result<JSONObject>();
        services.getLayerAttributes("ddl.demo.temp", metadata::set);
        assertEquals("degC", metadata.await().getString("units"));
        // Reads from the holder's value directly, since await already returned the same object on
        // the line above.
        assertEquals("2017-09-07T00:00:00.000Z", metadata.value.getString("nearestTimeIso"));
        // the converted name is the one asked for
        assertTrue(standIn.requests().stream().anyMatch(r -> r.contains("layerName=demo/temp")));
        // The dotted name must never reach the metadata request; only the converted slash form may
        // be sent.
        assertFalse(standIn.requests().stream().anyMatch(r -> r.contains("layerName=ddl.")));

        // the service cannot be reached: conversion and metadata fail, the callback gets null
        GeoApiStandIn.stop();
        // The holder is reset so that await waits for this second callback rather than returning
        // the first result.
        metadata.done = false;
        services.getLayerAttributes("ddl.demo.temp", metadata::set);
        assertNull(metadata.await());
    }

    @Test
    public void searchPutsAMarkerAtEachHitInView() throws Exception {
        apiKey("key-1");
        final List<LatLng> markers = new ArrayList<LatLng>();
        // The projection maps a screen point (x, y) to LatLng(10 - y, x), so (2, 7) becomes (3,
        // 2); every other call gets a visible region spanning 0 to 10 in both directions.
        final IProjectionDelegate projection = (IProjectionDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IProjectionDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("fromScreenLocation")) {
                        Point p = (Point) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                        return new LatLng(10 - p.y, p.x);
                    }
                    LatLng sw = new LatLng(0, 0), ne = new LatLng(10, 10);
                    return new VisibleRegion(sw, new LatLng(0, 10), new LatLng(10, 0), ne, new LatLngBounds(sw, ne));
                });
        GoogleMap map = new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    // Every map call throws unless it runs on the main looper, so the test fails
                    // if search touches the map from a background thread.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        throw new IllegalStateException("Not on the main thread");
                    }
                    if (method.getName().equals("addMarker")) {
                        markers.add(((MarkerOptions) args[0]).getPosition());
                        return null;
                    }
                    // Calls other than addMarker and getProjection return null.
                    return method.getName().equals("getProjection") ? projection : null;
                }));
        final Result<JSONObject> result = new Result<JSONObject>();
        services.search(map, "public.places", new JSONObject("{\"kind\":\"cafe\"}"), true, result::set);
        // The hit list is nested under hits.hits in the result.
        assertEquals(2, result.await().getJSONObject("hits").getJSONArray("hits").length());
        // Markers are compared as a set, so the order in which they are added does not matter.
        assertEquals(new HashSet<LatLng>(Arrays.asList(new LatLng(3, 2), new LatLng(5, 4))), new HashSet<LatLng>(markers));
    }

    @Test
    public void storedShapesLandInTheTable() throws Exception {
        apiKey("key-1");
        // Runs SQL through RequestServices directly, both to prepare the table and to read back
        // what the store calls wrote.
        RequestServices request = new RequestServices();
        assertTrue(request.sqlApi("CREATE TABLE IF NOT EXISTS public.shapes (name VARCHAR, the_geom GEOMETRY)").getBoolean("success"));
        request.sqlApi("DELETE FROM public.shapes");
        Map<String, String> fields = new HashMap<String, String>();
        ArrayList<LatLng> points = new ArrayList<LatLng>(Arrays.asList(new LatLng(1, 2), new LatLng(3, 4), new LatLng(5, 2)));

        final Result<JSONObject> stored = new Result<JSONObject>();
        fields.put("name", "point's");
        services.storePoint("public.shapes", fields, new LatLng(1, 2), stored::set);
        assertTrue(stored.await().getBoolean("success"));
        fields.put("name", "line");
        // Each store call reuses the holder, so done is reset before the next call.
        stored.done = false;
        services.storeLine("public.shapes", fields, points, stored::set);
        stored.await();
        fields.put("name", "polygon");
        stored.done = false;
        services.storePolygon("public.shapes", fields, points, stored::set);
        stored.await();

        // Rows are ordered by name, which gives line, then point's, then polygon.
        JSONArray rows = request.sqlApi("SELECT name, ST_AsText(the_geom) AS wkt FROM public.shapes ORDER BY name").getJSONArray("features");
        assertEquals(3, rows.length());
        // Coordinates come back longitude first, so LatLng(1, 2) appears as "2 1"; the line is
        // stored as a MULTILINESTRING.
        assertEquals("MULTILINESTRING ((2 1, 4 3, 2 5))", rows.getJSONObject(0).getJSONObject("properties").getString("wkt"));
        assertEquals("POINT (2 1)", rows.getJSONObject(1).getJSONObject("properties").getString("wkt"));
        assertEquals("point's", rows.getJSONObject(1).getJSONObject("properties").getString("name"));
        // The polygon is stored closed, with the first point repeated at the end.
        assertEquals("MULTIPOLYGON (((2 1, 4 3, 2 5, 2 1)))", rows.getJSONObject(2).getJSONObject("properties").getString("wkt"));
        assertEquals("Station", request.sqlApi("SELECT name FROM public.places WHERE name LIKE 'St%'")
                .getJSONArray("features").getJSONObject(0).getJSONObject("properties").getString("name"));
        // Bad SQL returns success false instead of throwing.
        assertFalse(request.sqlApi("SELECT nothing FROM nowhere").getBoolean("success"));
    }
}
