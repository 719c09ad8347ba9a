/*
 * Callback contracts for route generation and address search. OfflineRoute's background task calls
 * onRoutingPrepared before routing, then exactly one of onRoutingDone or onRoutingFailed.
 */
package com.lanredor.ramani.routing.listener;

import com.lanredor.ramani.routing.helper.JourneyModel;
import com.lanredor.ramani.routing.helper.SearchAddressModel;

import java.util.ArrayList;

public interface RoutingListener {

    interface GenerateRouteListener {
        void onRoutingPrepared();

        void onRoutingProgress(String msg, float reachPercentage);

        void onRoutingDone(JourneyModel journeyModel);

        void onRoutingFailed(String message);

    }

    interface SearchAddressListener {
        void onSearchAddressDone(ArrayList<SearchAddressModel> addressList);

        void onSelectedItemSearch(SearchAddressModel item, int positions);
    }
}
