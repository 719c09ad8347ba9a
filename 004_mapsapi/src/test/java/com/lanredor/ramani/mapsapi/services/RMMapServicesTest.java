/*
 * Runs RMMapServices against a local GeoApiStandIn server, started for each test with one account
 * and its key, and signs in before every test. Each service call answers through the listeners set
 * in setUp, which ServiceRecorder queues. recorder.next hands answers back in the order the calls
 * produced them, so each call is followed by one read. Expected values come from temp, the
 * server's formula for the demo temperature layer. Request text comes from the server's request
 * log.
 */
package com.lanredor.ramani.mapsapi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanredor.ramani.mapsapi.account.RMAccountManager;
import com.lanredor.ramani.mapsapi.services.models.GetPointAttributes;
import com.lanredor.ramani.mapsapi.services.models.GetVerticalProfileAttributes;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.robolectric.RuntimeEnvironment;

import stubs.geoapi.GeoApiStandIn;
import stubs.geoapi.StandInRunner;

@RunWith(StandInRunner.class)
public class RMMapServicesTest {

    /**
     * The services take the layer as demo.temp; the answers below name the dataset demo/temp.
     */
    private static final String LAYER = "demo.temp";
    private GeoApiStandIn standIn;
    private final RMMapServices services = new RMMapServices();
    private final ServiceRecorder recorder = new ServiceRecorder();

    /**
     * Example: temp(2, 4, 2, 0) = 15 + 1 - 0.4 + 2 - 0 = 17.6. Day is 2 on 7 September, the date
     * the tests normally use, and 0 on 5 September. An elevation of 100 takes 5 off.
     */
    public static double temp(double lat, double lon, int day, double elevation) {
        // the stand-in's demo/temp formula (stubs/geoapi layers.properties)
        return 15 + 0.5 * lat - 0.1 * lon + day - 0.05 * elevation;
    }

    public static boolean signIn(String apiKey) throws InterruptedException {
        // The account manager reports success or failure through a callback, so the result is
        // collected in a list and idleUntil runs until it arrives.
        final ArrayList<Boolean> auth = new ArrayList<>();
        RMAccountManager.init(RuntimeEnvironment.getApplication(), auth::add, new RMAccountManager.RMAccountModel("alice", "public", apiKey));
        ServiceRecorder.idleUntil(() -> !auth.isEmpty());
        return auth.get(0);
    }

    @Before
    public void setUp() throws Exception {
        // Only this one key is known, so any other key fails sign-in.
        standIn = GeoApiStandIn.start(Collections.singletonMap("alice", "key-1"));
        services.setRMServiceListener(recorder);
        services.setAnimationListener(recorder);
        // Clears the shared WMS parameters before each test, so values follow temp with elevation
        // 0.
        services.clearParams();
        assertTrue(signIn("key-1"));
    }

    private String lastRequest() {
        // The newest entry in the server's request log, used to check what a call sent.
        return standIn.requests().get(standIn.requests().size() - 1);
    }

    private static Bitmap bitmap(Object stream) {
        // Binary answers come as streams. Decoding gives the bitmap whose size is checked, or null
        // if the stream is not an image.
        return BitmapFactory.decodeStream((InputStream) stream);
    }

    @Test
    public void aWrongKeyLeavesNoToken() throws Exception {
        assertFalse(signIn("wrong"));
        services.getPoint(new GeoPoint(2.0, 4.0), LAYER, RMMapInfo.Type.JSON);
        // With no token, getPoint still answers through the point listener, with the text "Missing
        // Token" as its result.
        assertEquals("Missing Token", recorder.next().string());
        // The static transect call returns null when there is no token.
        assertNull(RMMapInfo.getTransect(new ArrayList<>(Arrays.asList(new GeoPoint(0.0, 0.0))), LAYER, "text/json"));
        services.getMosaic(LAYER, new BoundingBox(0.0, 0.0, 1.0, 1.0), 8, 8, "2017-09-07", 10, RMMapInfo.Type.PNG);
        // The mosaic reports the same text through its failure callback instead.
        ServiceRecorder.Call failed = recorder.next();
        assertEquals("failed", failed.kind);
        assertEquals("Missing Token", failed.value);
    }

    @Test
    public void pointProfilesAreTheValuesAtThePoints() throws Exception {
        services.getPoint(new GeoPoint(2.0, 4.0), LAYER, RMMapInfo.Type.JSON);
        GetPointAttributes point = new GetPointAttributes(recorder.next().string());
        assertEquals(temp(2, 4, 2, 0), Double.parseDouble(point.getValue()), 1e-9);
        assertEquals(24, point.getiIndex());

        Map<String, String> noParams = new HashMap<>();
        // Both models have radius 0 and empty parameters. The list of answers keeps the models'
        // order, so index 1 is the (3, 1) point.
        services.getPointProfile(new ArrayList<>(Arrays.asList(new RMServicesModel(new GeoPoint(1.0, 1.0), LAYER, RMMapInfo.Type.JSON, noParams, 0),
                new RMServicesModel(new GeoPoint(3.0, 1.0), LAYER, RMMapInfo.Type.JSON, noParams, 0))));
        ArrayList<?> two = (ArrayList<?>) recorder.next().value;
        assertEquals(temp(3, 1, 2, 0), Double.parseDouble(new GetPointAttributes((String) two.get(1)).getValue()), 1e-9);

        int before = standIn.requests().size();
        ArrayList<RMServicesModel> cube = new ArrayList<>(Collections.singletonList(
                new RMServicesModel(new GeoPoint(2.0, 2.0), LAYER, RMMapInfo.Type.JSON, noParams, 0.5f)));
        // The size-4 call sends no request, as the count of nine shows, and the first answer read
        // is the size-3 grid.
        services.getPointCube(cube, 4);
        services.getPointCube(cube, 3);
        ArrayList<?> nine = (ArrayList<?>) recorder.next().value;
        assertEquals(9, nine.size());
        assertEquals(9, standIn.requests().size() - before);
        GetPointAttributes corner = new GetPointAttributes((String) nine.get(0));
        // The first point lies at (1, 1), one degree below the centre (2, 2) on both axes, with
        // radius 0.5.
        assertEquals(1, corner.getLatitude(), 1e-6);
        assertEquals(1, corner.getLongitude(), 1e-6);
    }

    @Test
    public void theSetDateIsTheTimeOfPointAndTransect() throws Exception {
        // 5 September makes day 0 in temp, for both the point and the transect.
        services.setDate(new GregorianCalendar(2017, Calendar.SEPTEMBER, 5, 12, 0).getTimeInMillis());
        try {
            services.getPoint(new GeoPoint(2.0, 4.0), LAYER, RMMapInfo.Type.JSON);
            assertEquals(temp(2, 4, 0, 0), Double.parseDouble(new GetPointAttributes(recorder.next().string()).getValue()), 1e-9);
            services.getTransect(new ArrayList<>(Arrays.asList(new GeoPoint(0.0, 0.0), new GeoPoint(3.0, 4.0))), LAYER, RMMapInfo.Type.JSON);
            JSONArray points = new JSONObject(recorder.next().string()).getJSONArray("points");
            assertEquals(temp(3, 4, 0, 0), points.getJSONObject(1).getDouble("value"), 1e-9);
        } finally {
            // Puts back 7 September, the date behind day 2 in the other tests' expected values.
            services.setDate(new GregorianCalendar(2017, Calendar.SEPTEMBER, 7, 12, 0).getTimeInMillis());
        }
    }

    @Test
    public void sharedParamsReachTheRequestUntilCleared() throws Exception {
        // ELEVATION reaches the request as an extra parameter: 100 lowers the value by 5.
        services.setParams(Collections.singletonMap("ELEVATION", "100"));
        services.getPoint(new GeoPoint(2.0, 4.0), LAYER, RMMapInfo.Type.JSON);
        assertEquals(temp(2, 4, 2, 100), Double.parseDouble(new GetPointAttributes(recorder.next().string()).getValue()), 1e-9);
        services.clearParams();
        services.getPoint(new GeoPoint(2.0, 4.0), LAYER, RMMapInfo.Type.JSON);
        assertEquals(temp(2, 4, 2, 0), Double.parseDouble(new GetPointAttributes(recorder.next().string()).getValue()), 1e-9);
    }

    @Test
    public void profilesComeAsJsonOrPicture() throws Exception {
        ArrayList<GeoPoint> line = new ArrayList<>(Arrays.asList(new GeoPoint(0.0, 0.0), new GeoPoint(1.0, 2.0), new GeoPoint(3.0, 4.0)));
        services.getTransect(line, LAYER, RMMapInfo.Type.JSON);
        JSONArray points = new JSONObject(recorder.next().string()).getJSONArray("points");
        // Index 2 is the third vertex, (3, 4).
        assertEquals(temp(3, 4, 2, 0), points.getJSONObject(2).getDouble("value"), 1e-9);
        services.getTransect(line, LAYER, RMMapInfo.Type.PNG);
        assertEquals(30, bitmap(recorder.next().value).getWidth());

        services.getVerticleProfile(new GeoPoint(1.0, 2.0), LAYER, RMMapInfo.Type.JSON);
        GetVerticalProfileAttributes profile = new GetVerticalProfileAttributes(recorder.next().string());
        assertEquals("demo/temp", profile.getDataset());
        assertEquals(1, profile.getLatitude(), 1e-9);
        // The profile's time is midnight UTC of the set date.
        assertEquals("2017-09-07T00:00:00.000Z", profile.getTime());

        services.getTimeSeriesProfile(new GeoPoint(1.0, 2.0), LAYER, RMMapInfo.Type.JSON);
        JSONArray series = new JSONObject(recorder.next().string()).getJSONArray("data");
        // Three entries, the first at day 0, so the series starts on 5 September.
        assertEquals(3, series.length());
        assertEquals(temp(1, 2, 0, 0), series.getJSONObject(0).getDouble("value"), 1e-9);
        services.getTimeSeriesProfile(new GeoPoint(1.0, 2.0), LAYER, RMMapInfo.Type.PNG);
        assertEquals(30, bitmap(recorder.next().value).getWidth());
    }

    @Test
    public void areaAnswersEachReturn() throws Exception {
        ArrayList<GeoPoint> square = new ArrayList<>(Arrays.asList(new GeoPoint(0.0, 0.0), new GeoPoint(0.0, 2.0), new GeoPoint(2.0, 2.0), new GeoPoint(2.0, 0.0)));
        // Points are (lat, lon). The request writes each as lon then lat, keeps the input order
        // and closes the ring, so (0, 2) becomes "2.0 0.0".
        services.getArea(square, LAYER, RMMapInfo.Type.JSON, RMMapInfo.Return.AGGREGATE);
        JSONObject aggregate = new JSONObject(recorder.next().string()).getJSONObject("aggregate");
        // the closed ring: four corners and the first again
        assertEquals(5, aggregate.getInt("count"));
        assertTrue(lastRequest().contains("LINESTRING=0.0 0.0,2.0 0.0,2.0 2.0,0.0 2.0,0.0 0.0"));
        services.getArea(square, LAYER, RMMapInfo.Type.JSON, RMMapInfo.Return.HISTOGRAM);
        JSONObject histogram = new JSONObject(recorder.next().string());
        assertEquals(10, histogram.getJSONArray("histogram").length());
        // HISTOGRAM gives ten bins and no aggregate; ALL below gives both.
        assertFalse(histogram.has("aggregate"));
        services.getArea(square, LAYER, RMMapInfo.Type.JSON, RMMapInfo.Return.ALL);
        JSONObject all = new JSONObject(recorder.next().string());
        assertTrue(all.has("aggregate") && all.has("histogram"));
        services.getArea(square, LAYER, RMMapInfo.Type.PNG, RMMapInfo.Return.HISTOGRAM);
        assertEquals(100, bitmap(recorder.next().value).getWidth());
    }

    @Test
    public void mapsLegendAndMosaicArePictures() throws Exception {
        services.getAnimation(LAYER, new String[]{"2017-09-05", "2017-09-07"});
        ArrayList<?> frames = (ArrayList<?>) recorder.next().value;
        assertEquals(2, frames.size());
        Bitmap first = bitmap(frames.get(0)), last = bitmap(frames.get(1));
        assertEquals(256, first.getWidth());
        // The two dates differ by two days in temp, so the same pixel must differ in colour.
        assertFalse(first.getPixel(128, 128) == last.getPixel(128, 128));

        services.getLegendGraphic(LAYER);
        assertEquals(100, bitmap(recorder.next().value).getHeight());

        services.getMosaic(LAYER, new BoundingBox(0.0, 0.0, 5.0, 10.0), 20, 10, "2017-09-07", 10, RMMapInfo.Type.PNG);
        // The picture's width is the width argument, 20.
        assertEquals(20, bitmap(recorder.next().value).getWidth());
        services.getMosaic(LAYER, new BoundingBox(0.0, 0.0, 5.0, 10.0), 20, 10, "2017-09-07", 10, RMMapInfo.Type.TIFF);
        byte[] tiff = new byte[4];
        assertEquals(4, ((InputStream) recorder.next().value).read(tiff));
        // A TIFF answer is the raw stream, and its first two bytes are the TIFF byte-order mark,
        // MM or II.
        assertTrue(new String(tiff, 0, 2).equals("MM") || new String(tiff, 0, 2).equals("II"));
    }

    @Test
    public void layerAttributesAreTheMetadata() throws Exception {
        services.getLayerAttributes(LAYER);
        JSONObject metadata = new JSONObject(recorder.next().string());
        assertEquals("degC", metadata.getString("units"));
    }

    @Test
    public void sqlStoresAndListsTheTables() throws Exception {
        // The table is created only if absent and then emptied, so the rows read back are just the
        // three stored here.
        services.sqlApi("CREATE TABLE IF NOT EXISTS public.routes (name VARCHAR, the_geom GEOMETRY)");
        assertTrue(new JSONObject(recorder.next().string()).getBoolean("success"));
        services.sqlApi("DELETE FROM public.routes");
        // The delete's answer is read only to keep the queue in step with the calls.
        recorder.next();
        Map<String, String> fields = new HashMap<>();
        // The apostrophe checks that a value containing a quote is stored as given.
        fields.put("name", "a's");
        services.store("public.routes", new GeoPoint(1.0, 2.0), fields);
        assertTrue(new JSONObject(recorder.next().string()).getBoolean("success"));
        fields.put("name", "b");
        // Points are (lat, lon) and stored as lon lat, with the ring closed by the first point,
        // which gives POLYGON ((2 1, 4 3, 2 5, 2 1)).
        services.store("public.routes", new ArrayList<>(Arrays.asList(new GeoPoint(1.0, 2.0), new GeoPoint(3.0, 4.0), new GeoPoint(5.0, 2.0))),
                fields, RMMapInfo.DataType.POLYGON);
        recorder.next();
        fields.put("name", "c");
        // A string geometry is passed as URL-encoded x y pairs, "2 1,4 3" once decoded, and is
        // stored as written.
        services.store("public.routes", "2%201,4%203", fields, RMMapInfo.DataType.LINESTRING);
        recorder.next();

        // Ordered by name a, b, c, so rows 0 to 2 are the point, the polygon and the line.
        services.sqlApi("SELECT name, ST_AsText(the_geom) AS wkt FROM public.routes ORDER BY name");
        JSONArray rows = new JSONObject(recorder.next().string()).getJSONArray("features");
        assertEquals("POINT (2 1)", rows.getJSONObject(0).getJSONObject("properties").getString("wkt"));
        assertEquals("a's", rows.getJSONObject(0).getJSONObject("properties").getString("name"));
        assertEquals("POLYGON ((2 1, 4 3, 2 5, 2 1))", rows.getJSONObject(1).getJSONObject("properties").getString("wkt"));
        assertEquals("LINESTRING (2 1, 4 3)", rows.getJSONObject(2).getJSONObject("properties").getString("wkt"));

        services.getAllDatasetLayerName();
        List<?> tables = (List<?>) recorder.next().value;
        // The server already holds a places table, which the search test also uses.
        assertTrue(tables.toString(), tables.contains("routes") && tables.contains("places"));
        services.sqlApi("SELECT nothing FROM nowhere");
        // A bad query answers through the normal listener with success false.
        assertFalse(new JSONObject(recorder.next().string()).getBoolean("success"));
    }

    @Test
    public void searchAndSparqlFindTheirRows() throws Exception {
        services.search("public.places", new BoundingBox(0.0, 0.0, 10.0, 10.0), new JSONObject("{\"kind\":\"cafe\"}"));
        JSONArray hits = new JSONObject(recorder.next().string()).getJSONObject("hits").getJSONArray("hits");
        // Two rows inside the box have kind cafe.
        assertEquals(2, hits.length());

        services.sparqlApi("demo", "SELECT ?label WHERE { ?layer a <http://semantics.geoservice.example/ontology#Layer> ; "
                + "<http://www.w3.org/2000/01/rdf-schema#label> ?label } ORDER BY ?label");
        JSONArray bindings = new JSONObject(recorder.next().string()).getJSONObject("results").getJSONArray("bindings");
        assertEquals(2, bindings.length());
        // Sorted by label, so the first binding is "Air temperature".
        assertEquals("Air temperature", bindings.getJSONObject(0).getJSONObject("label").getString("value"));
    }

    @Test
    public void analyticsLinksLeadToTheDataset() throws Exception {
        String link = "https://geo-api.example/s/demo.temp";
        services.getAnalyticsMap(link);
        // The link's last segment, demo.temp, becomes the dataset path demo/temp on the same host.
        assertEquals("https://geo-api.example/opendap/demo/temp/wmsmap", recorder.next().string());
        services.getAnalyticsURLData(link);
        assertEquals("https://geo-api.example/opendap/demo/temp/dods",
                new JSONObject(recorder.next().string()).getJSONObject("value").getString("url"));
        services.getAnalyticsWMSData(link);
        assertTrue(recorder.next().string().contains("<Name>demo/temp</Name>"));
    }
}
