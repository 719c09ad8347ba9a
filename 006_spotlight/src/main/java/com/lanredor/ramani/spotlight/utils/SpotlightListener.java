/*
 * Declares a single-method callback that passes implementers a spotlight name string.
 */
package com.lanredor.ramani.spotlight.utils;

public interface SpotlightListener {

    void onUserClicked(String spotlightsName);
}
