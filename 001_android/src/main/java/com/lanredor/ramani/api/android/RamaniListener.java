/*
 * Declares callback interfaces, each taking the result of one kind of request. Results arrive as a
 * JSONObject, a Bitmap, a String, a boolean or a list of Bitmaps. Several interfaces pair a JSON
 * method with a Bitmap or String method for the same request, so an implementer supplies both.
 */
package com.lanredor.ramani.api.android;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONObject;

public interface RamaniListener {

    /**
     * Takes only a success flag and no payload.
     */
    interface onAPICheckDone {
        void APICheckDone(boolean success);
    }

    interface onGetMetadataDone {
        void getMetadata(JSONObject metaData);
    }

    interface onGetTransectDone {
        void getTransectBitmap(Bitmap bm);
        void getTransectJson(JSONObject jsonObject);
    }

    interface onGetFeatureInfoDone {
        void featureInfoJson(JSONObject result);
        void featureInfo(String response);
    }

    interface onGetAreaDone {
        void getAreaJSONObject(JSONObject result);
        void getArea(Bitmap image);
    }

    interface onGetVerticleProfileDone {
        void getVerticleProfileJSONObject(JSONObject result);
        void getVerticleProfile(Bitmap image);
    }

    interface onGetTimeSeriesProfile {
        void getTimeSeriesProfileJSONObject(JSONObject result);
        void getTimeSeriesProfile(Bitmap image);
    }

    interface onGetAnimation {
        /**
         * Takes all frames at once as one list of Bitmaps rather than frame by frame.
         */
        void getAnimationList(ArrayList<Bitmap> animationList);
    }

    interface onSearchDone {
        void getSearch(JSONObject result);
    }

    interface onStorePointDone {
        void storePoint(JSONObject result);
    }


    interface onStoreLineDone {
        void storeLine(JSONObject result);

    }

    interface onStorePolygonDone {
        void storePolygon(JSONObject result);
    }
}
