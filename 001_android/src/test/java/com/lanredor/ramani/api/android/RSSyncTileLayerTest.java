/*
 * Checks the tile URL that RSSyncTileLayer builds: a WMS GetMap request on the user's tilecache
 * path, with the tile's Web Mercator bounding box and any extra parameters passed in.
 */
package com.lanredor.ramani.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RSSyncTileLayerTest {

    @Test
    public void tileUrlIsTheWmsGetMapOfTheTile() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", "t1");
        params.put("STYLES", "boxfill/rainbow");
        // Tile (0, 0) at zoom 1 is the top-left quarter of the world, so x runs from
        // -20037508.347892 to 0 and y from 0 to 20037508.347892.
        URL url = ((RSSyncTileLayer) RSSyncTileLayer.tileLayer("ddl.demo.temp", "alice", params)).getTileUrl(0, 0, 1);

        assertEquals("/cloud/wms/alice/tilecache", url.getPath());
        Set<String> query = new HashSet<String>(Arrays.asList(url.getQuery().split("&")));
        for (String expected : new String[]{"SERVICE=WMS", "REQUEST=GetMap", "SRS=EPSG:3857",
                "LAYERS=ddl.demo.temp", "WIDTH=256", "token=t1", "STYLES=boxfill/rainbow",
                "BBOX=-20037508.347892,0.000000,0.000000,20037508.347892"}) {
            assertTrue(expected + " in " + query, query.contains(expected));
        }

        // another layer's provider sends its own layer and user, and none of the first one's params
        URL other = ((RSSyncTileLayer) RSSyncTileLayer.tileLayer("ddl.demo.rain", "bob", null)).getTileUrl(0, 0, 1);
        assertEquals("/cloud/wms/bob/tilecache", other.getPath());
        assertTrue(other.getQuery(), other.getQuery().contains("LAYERS=ddl.demo.rain") && !other.getQuery().contains("token="));
    }
}
