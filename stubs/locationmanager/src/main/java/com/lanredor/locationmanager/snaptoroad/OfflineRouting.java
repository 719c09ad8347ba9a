/*
 * Location-manager stand-in (stubs/locationmanager): a small working replacement for the maker's
 * location-manager library, which cannot be had; only what 005_routing uses. It loads a GraphHopper
 * graph folder for real, off the main thread, then is ready and tells the listener.
 */
package com.lanredor.locationmanager.snaptoroad;

import android.os.AsyncTask;

import com.graphhopper.GraphHopper;
import com.lanredor.locationmanager.listeners.LMListener;

public class OfflineRouting {

    protected GraphHopper graphHopper;
    private volatile boolean routingReady;

    public OfflineRouting(String folderPath) {
        this(folderPath, null);
    }

    public OfflineRouting(final String folderPath, final LMListener.OfflineRoutingListener listener) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                GraphHopper hopper = new GraphHopper().forMobile();
                hopper.setCHEnabled(false);
                try {
                    if (!hopper.load(folderPath)) {
                        return false;
                    }
                } catch (RuntimeException e) {
                    // a folder that holds no graph
                    return false;
                }
                graphHopper = hopper;
                routingReady = true;
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (listener != null) {
                    listener.onOfflineRoutingLoaded(success);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isRoutingReady() {
        return routingReady;
    }
}
