/*
 * Location-manager stand-in (stubs/locationmanager): a small working replacement for the maker's
 * location-manager library, which cannot be had; only what 005_routing uses.
 */
package com.lanredor.locationmanager.listeners;

public interface LMListener {

    interface OfflineRoutingListener {
        /**
         * The graph folder has been loaded (success) or could not be (not success); on the main
         * thread.
         */
        void onOfflineRoutingLoaded(boolean success);
    }
}
