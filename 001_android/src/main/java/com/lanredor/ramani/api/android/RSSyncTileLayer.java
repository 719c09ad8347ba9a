/*
 * Turns map tile coordinates (x, y, zoom) into WMS GetMap URLs over the square Web Mercator
 * extent. tileLayer returns an anonymous subclass whose synchronized getTileUrl refills this
 * instance's USERNAME and parameter map on every call. It then calls urlTile, which computes the
 * tile's bounding box and appends it to the prefix that urlStr builds from that same state.
 */
package com.lanredor.ramani.api.android;

import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public abstract class RSSyncTileLayer extends UrlTileProvider {
    /**
     * Upper-left corner of the EPSG:3857 square in metres; each coordinate is half of MAP_SIZE.
     */
    private final static double[] TILE_ORIGIN = {-20037508.34789244, 20037508.34789244};
    private final static int ORIG_X = 0; // Tile origin in the upper left corner
    private final static int ORIG_Y = 1;
    private final static double MAP_SIZE = 20037508.34789244 * 2;
    private final static String TAG = RSSyncTileLayer.class.getSimpleName();

    private static String WMS_URL = "https://geo-api.example/cloud/wms/";
    protected String USERNAME = "";
    // each provider its own: tile threads of two layers never mix their parameters
    protected final Map<String, String> WMS_SERVICE_PARAMETERS = new HashMap<String, String>();

    public RSSyncTileLayer(int width, int height) {
        super(width, height);
    }

    /**
     * Builds this provider's query prefix in HashMap iteration order. The trailing '&' lets urlTile
     * append BBOX directly.
     */
    protected String urlStr() {
        Iterator iterator = WMS_SERVICE_PARAMETERS.keySet().iterator();
        String url = WMS_URL + USERNAME + "/tilecache?";
        while (iterator.hasNext()) {
            Object key = iterator.next();
            Object value = WMS_SERVICE_PARAMETERS.get(key);
            url += key + "=" + value + "&";
        }
        return url;
    }

    protected String urlTile(int x, int y, int zoom) {
        // Tile edge in metres halves per zoom level: zoom 0 gives one tile of 40075016.69, zoom 1
        // gives 20037508.35.
        double tileSize = MAP_SIZE / Math.pow(2, zoom);

        double minx = TILE_ORIGIN[ORIG_X] + x * tileSize;
        double maxx = TILE_ORIGIN[ORIG_X] + (x+1) * tileSize;
        // Tile rows count downward from the top edge, so the lower bound subtracts (y+1) tiles;
        // e.g. zoom 1, x=1, y=0 gives BBOX 0,0,20037508.35,20037508.35.
        double miny = TILE_ORIGIN[ORIG_Y] - (y+1) * tileSize;
        double maxy = TILE_ORIGIN[ORIG_Y] - y * tileSize;


        // Locale.US keeps '.' as the decimal separator whatever the device locale is; %f prints
        // six decimals.
        return urlStr() + String.format(Locale.US, "BBOX=%f,%f,%f,%f", minx, miny, maxx, maxy);
    }


    public static TileProvider tileLayer(final String layer, final String username, final Map<String, String> params) {
        return new RSSyncTileLayer(256, 256) {
            @Override
            public synchronized URL getTileUrl(int x, int y, int zoom) {
                USERNAME = username;

                WMS_SERVICE_PARAMETERS.put("SERVICE", "WMS");
                WMS_SERVICE_PARAMETERS.put("REQUEST", "GetMap");
                WMS_SERVICE_PARAMETERS.put("VERSION", "1.1.1");
                WMS_SERVICE_PARAMETERS.put("FORMAT", "image/png");
                WMS_SERVICE_PARAMETERS.put("WIDTH", "256");
                WMS_SERVICE_PARAMETERS.put("HEIGHT", "256");
                WMS_SERVICE_PARAMETERS.put("TRANSPARENT", "true");
                WMS_SERVICE_PARAMETERS.put("SRS", "EPSG:3857");
                WMS_SERVICE_PARAMETERS.put("LAYERS", layer);
                WMS_SERVICE_PARAMETERS.put("STYLES", "");
                // The caller's params are added after the defaults, so a caller key such as FORMAT
                // replaces the fixed value.
                if (params != null) {
                    WMS_SERVICE_PARAMETERS.putAll(params);
                }



                String urlStr = urlTile(x, y, zoom);

                try {
                    return new URL(urlStr);
                } catch (MalformedURLException e) {
                    // Rethrows as an unchecked error because getTileUrl cannot declare
                    // MalformedURLException.
                    throw new AssertionError(e);
                }
            }
        };
    }
}
