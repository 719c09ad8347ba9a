package com.lanredor.ramani.mapsapi.services;

import com.lanredor.ramani.mapsapi.services.layer.RMUrlTileSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.oscim.core.Tile;
import org.oscim.tiling.source.HttpEngine;

/**
 * @par RMHttpEngine
 * <br>
 * An interface that declares the loading of tiles for a specified tile source.
 */

public interface RMHttpEngine {

    void close();

    void setCache(OutputStream os);

    boolean requestCompleted(boolean success);

    void sendRequest(Tile tile) throws IOException;

    InputStream read() throws IOException;

    interface Factory {
        public HttpEngine create(RMUrlTileSource tileSource);
    }
}
