/*
 * Checks a map account in the background and reports the result to one listener. init relaxes the
 * calling thread's StrictMode policy and stores the listener in a static field. It then runs
 * RMServicesManager.checkAccount off the UI thread, and when that finishes it passes
 * RMServicesManager.isAuth() to the listener on the UI thread. RMAccountModel carries the
 * credentials handed to the check.
 */
package com.lanredor.ramani.mapsapi.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;

import com.lanredor.ramani.mapsapi.services.RMServicesManager;

public class RMAccountManager {

    /**
     * Static, so each init call replaces it, and a task still running reports to whichever
     * listener was stored last.
     */
    private static RMAccountManagerListener mListener;

    @SuppressLint("StaticFieldLeak")
    public static void init(final Context context, RMAccountManagerListener listener,
                            final RMAccountModel rmAccountModel) {
        //
        // Create policy to allow all in thread
        //
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Lets the calling thread do disk and network work without StrictMode penalties, and the
        // policy stays in force after init returns.
        StrictMode.setThreadPolicy(policy);
        mListener = listener;
        AsyncTask<Void, Void, Void> load = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                RMServicesManager.checkAccount(
                        rmAccountModel);
                return null;
            }

            @Override
            protected void onPostExecute(Void props) {
                super.onPostExecute(props);
                // Runs on the UI thread after doInBackground completes, and a null listener throws
                // here.
                mListener.onMapAuthDone(RMServicesManager.isAuth());
            }
        };
        load.execute();
    }

    /**
     * @desc Model to hold the account data
     */
    public static class RMAccountModel {
        private String apiKey;
        private String database;
        private String username;
        private String schema;

        public RMAccountModel(String username, String schema, String apikey) {
            this.username = username;
            // The database always copies username, and the constructor takes its arguments in the
            // order username, schema, apikey.
            this.database = username;
            this.schema = schema;
            this.apiKey = apikey;
        }

        public String getApiKey() {
            return apiKey;
        }

        public String getDatabase() {
            return database;
        }

        public String getSchema() {
            return schema;
        }

        public String getUsername() {
            return username;
        }
    }

    /*
     * @desc Listener notified when the account check is done
     */
    public interface RMAccountManagerListener {
        void onMapAuthDone(boolean mapAuth);
    }
}
