/*
 * Computes an offline route between two Android locations and packages it as a JourneyModel.
 * getRoutingPath checks the inherited readiness state, then passes the coordinates, vehicle type
 * and the inherited graphHopper instance to MapMatchingHelper to get a GraphHopper Path. getRoute
 * turns that path into turn instructions, per-step InstructionModel entries, a Location for each
 * path point, and totals. getRouteInBackground runs getRoute on the AsyncTask thread pool and
 * reports the start, the result or an error message through a GenerateRouteListener.
 */
package com.lanredor.ramani.routing;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.graphhopper.routing.Path;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.TranslationMap;
import com.lanredor.locationmanager.listeners.LMListener;
import com.lanredor.locationmanager.snaptoroad.OfflineRouting;
import com.lanredor.ramani.routing.helper.InstructionModel;
import com.lanredor.ramani.routing.helper.JourneyModel;
import com.lanredor.ramani.routing.helper.MapMatchingHelper;
import com.lanredor.ramani.routing.listener.RoutingListener;
import com.lanredor.ramani.routing.utils.Utils;

import java.util.ArrayList;

public class OfflineRoute extends OfflineRouting {

    private String TAG = "OfflineRoute";
    private MapMatchingHelper mapMatchingHelper = new MapMatchingHelper();

    public OfflineRoute(String FolderPath, LMListener.OfflineRoutingListener loadRoutingListener) {
        super(FolderPath, loadRoutingListener);
    }

    public OfflineRoute(String FolderPath) {
        super(FolderPath);
    }

    /**
     * Returns null both when routing data is not ready and when either point is null, but only the
     * first case is logged; exceptions from the helper propagate to the caller.
     */
    public Path getRoutingPath(Location startPoint, Location endPoint, String vehicleType) throws Exception {
        if (isRoutingReady()) {
            if (startPoint != null && endPoint != null) {
                return mapMatchingHelper.mapMatchingData(startPoint.getLatitude(), startPoint.getLongitude(),
                        endPoint.getLatitude(), endPoint.getLongitude(), vehicleType, graphHopper);
            }
        } else {
            Log.e(TAG, "Routing Data not Ready yet");
        }
        return null;
    }

    /**
     * Returns null for a null path or one whose isFound is false, so callers passing an unchecked
     * path must handle null.
     */
    public InstructionList getInstructionList(Path path) {
        if (path != null && path.isFound()) {
            return path.calcInstructions(new TranslationMap().doImport().get(""));
        }
        return null;
    }

    /**
     * Any failure to get a found path, including data not ready or a null point, surfaces as an
     * exception with the message "Route Not Found"; a normal return is never null.
     */
    public JourneyModel getRoute(Location startPoint, Location endPoint, String vehicleType) throws Exception {
        Path pathResponse = getRoutingPath(startPoint, endPoint, vehicleType);
        if (pathResponse == null || !pathResponse.isFound()) {
            throw new Exception("Route Not Found");
        }
        // Cannot be null here, because the path was just checked as found.
        InstructionList mInstructionList = getInstructionList(pathResponse);
        JourneyModel journeyData = new JourneyModel();
        journeyData.setInstructions(mInstructionList);

        // A list of its own for each route, so a journey already handed out keeps its steps.
        ArrayList<InstructionModel> instructionObj = new ArrayList<>();
        for (int i = 0; i < mInstructionList.size(); i++) {
            InstructionModel data = new InstructionModel();
            Log.d("getRoute", "title : " + mInstructionList.get(i).getName());
            Log.d("getRoute", "distance : " + mInstructionList.get(i).getDistance());
            Log.d("getRoute", "sign : " + mInstructionList.get(i).getSign());
            Log.d("getRoute", "DirectionName : " + Utils.getManuverName(mInstructionList.get(i).getSign()));
            Log.d("getRoute", "getMessage : " + mInstructionList.get(i).getAnnotation().getMessage());
            data.setTitle(mInstructionList.get(i).getName());
            data.setCurrentDistance(mInstructionList.get(i).getDistance());
            // The label is derived from the distance stored on the line above, so
            // setCurrentDistance must run first.
            data.setDistanceName(Utils.distanceConverter(data.getCurrentDistance()));
            data.setIcon(Utils.getIconManuver(mInstructionList.get(i).getSign()));
            data.setManuver(Utils.getManuverName(mInstructionList.get(i).getSign()));
            data.setTime(mInstructionList.get(i).getTime());
            data.setPointList(mInstructionList.get(i).getPoints());
            instructionObj.add(data);
        }

        Log.e("getRoute", "Total points : " + mInstructionList.size());

        ArrayList<Location> geoPoints = new ArrayList<>();
        // Copies the path geometry in order, so index i of geoPoints matches point i of
        // calcPoints.
        for (int i = 0; i < pathResponse.calcPoints().size(); i++) {
            Log.d("getRoute", "i : [" + i + "] listPoints : " + "lat[" + pathResponse.calcPoints().getLat(i) + "]," + "lon[" + pathResponse.calcPoints().getLon(i) + "]");
            Location mlocation = new Location("");
            mlocation.setLatitude(pathResponse.calcPoints().getLat(i));
            mlocation.setLongitude(pathResponse.calcPoints().getLon(i));
            geoPoints.add(mlocation);
        }


        // Totals come from the Path as a whole rather than being summed from the instructions.
        journeyData.setDistance(pathResponse.getDistance());
        journeyData.setDistanceTime(pathResponse.getTime());
        journeyData.setTotalNode(pathResponse.calcNodes().size());
        journeyData.setGeoPoints(geoPoints);
        journeyData.setInstructionObj(instructionObj);
        journeyData.setVehicleType(vehicleType);

        return journeyData;
    }


    /**
     * Returns at once; the journey arrives only through the listener callbacks. With a null
     * listener the route is still computed, but nothing is reported.
     */
    public void getRouteInBackground(Location startPoint, Location endPoint, String vehicleType, RoutingListener.GenerateRouteListener generateRouteListener) {
        new getRouteBackground(OfflineRoute.this, startPoint, endPoint, vehicleType, generateRouteListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Being a static nested class, the task holds no implicit outer reference and reaches the
     * route object only through its own field.
     */
    private static class getRouteBackground extends AsyncTask<Void, Void, JourneyModel> {
        private OfflineRoute offlineRoute;
        private RoutingListener.GenerateRouteListener generateRouteListener;
        /**
         * Replaced by the exception's message when getRoute throws, which may itself be null. It
         * is reported only when the result is null.
         */
        private String errorMessage = "No Error Founded";
        private String vehicleType;
        private Location startPoint;
        private Location endPoint;

        public getRouteBackground(OfflineRoute offlineRoute, Location startPoint, Location endPoint, String vehicleType, RoutingListener.GenerateRouteListener generateRouteListener) {
            this.offlineRoute = offlineRoute;
            this.startPoint = startPoint;
            this.endPoint = endPoint;
            this.vehicleType = vehicleType;
            this.generateRouteListener = generateRouteListener;
        }

        @Override
        protected void onPreExecute() {
            // AsyncTask runs this on the main thread before the background work starts, so the
            // listener hears of the start before any result.
            if (generateRouteListener != null) {
                generateRouteListener.onRoutingPrepared();
            }
            super.onPreExecute();
        }

        @Override
        protected JourneyModel doInBackground(Void... voids) {
            try {
                // The catch lets the task always complete, so onPostExecute chooses between the
                // done and failed callbacks.
                return offlineRoute.getRoute(startPoint, endPoint, vehicleType);
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JourneyModel journeyModel) {
            super.onPostExecute(journeyModel);
            if (generateRouteListener != null) {
                // A null result only comes from the catch branch, because getRoute either returns
                // a journey or throws.
                if (journeyModel != null) {
                    generateRouteListener.onRoutingDone(journeyModel);
                } else {
                    generateRouteListener.onRoutingFailed(errorMessage);
                }
            }
        }
    }

}
