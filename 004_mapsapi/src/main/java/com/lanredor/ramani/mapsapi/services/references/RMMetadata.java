/*
 * Fetches layer metadata from the map server and hands the text to LayerAttributes for parsing.
 * getMetadata checks authentication, builds the query, sends it synchronously, and returns the
 * body or throws. getMetadataTask runs that call in the background and reports either the error
 * message or the result string to the listener under the LAYER_ATTR task. parseData converts a
 * returned string into LayerAttributes.
 */
package com.lanredor.ramani.mapsapi.services.references;

import android.text.TextUtils;
import android.util.Log;

import com.lanredor.ramani.mapsapi.services.RMMapServices;
import com.lanredor.ramani.mapsapi.services.RMParams;
import com.lanredor.ramani.mapsapi.services.RMServicesManager;
import com.lanredor.ramani.mapsapi.services.models.LayerAttributes;
import com.lanredor.ramani.mapsapi.utils.AsyncTaskHelper;
import com.lanredor.ramani.mapsapi.utils.RMUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.ResponseBody;

/**
 * Class for getting metadata
 */
public class RMMetadata {

	private static final String TAG = "RMMetadata";
	private final RMMapServices.RMServiceListener listener;
	private RMMapServices.Task TASK_METADATA = RMMapServices.Task.LAYER_ATTR;

	public RMMetadata(RMMapServices.RMServiceListener listener) {
		this.listener = listener;
	}

	/**
	 * @param layerID is Layer name
	 * @return response string
	 * @throws Exception for exception while sending request to server
	 */
	public String getMetadata(String layerID) throws Exception {
		// Authentication is checked before any URL is built, so no request is sent without a
		// token.
		if (!RMServicesManager.isAuth()) {
			throw new Exception("Missing Token");
		}

		final String result;


		// The layer ID goes into the query twice, under layerName and LAYER, and TIME is sent
		// empty.
		Map<String, String> params = new HashMap<>();
		params.put("item", "layerDetails");
		params.put("layerName", layerID);
		params.put("LAYER", layerID);
		params.put("TIME", "");
		params.put("REQUEST", RMParams.RequestType.GetMetadata.name()); // "GetMetadata"
		String urlParams = RMServicesManager.urlParam(params, true);
		// The path segment is the part of the layer ID before its first dot; for example,
		// "ocean.temp" gives "ocean", while the full ID still travels in the query.
		String URL = "https://maps.example/wms/" + RMServicesManager.getDatabase() + "/" + layerID.split("\\.")[0] + "?" + urlParams;

		try {
			RMUtils.logging(TAG, "getMetadata : " + URL);
			ResponseBody responseBody = RMServicesManager.sendRequest(URL);
			if(responseBody != null) {
				// When the encoded parameters contain "rss", the body is read through its byte
				// stream; otherwise it is read with string().
				if (urlParams.contains("rss")) {
					InputStream inputStream = responseBody.byteStream();
					result = RMUtils.convertStreamToString(inputStream);
				} else {
					result = responseBody.string();
					Log.d(TAG, "getMetadata responseBody : " + result);
				}
				return result;
			}
		} catch (Exception ex){
			ex.printStackTrace();
			RMUtils.logging(TAG, "getMetadata : " + ex.toString());
			// The exception is rethrown as a plain Exception carrying only the message of the
			// original.
			throw new Exception(ex.getMessage());
		}
		// Reached only when the response body is null.
		throw new Exception("No Metadata Response");
	}

	/**
	 * Method for get Metadata result using async task
	 *
	 * @param layerID String layer ID (dataset + layer)
	 */
	public void getMetadataTask(final String layerID) {

		new AsyncTaskHelper() {
			// Both fields are written on the background thread and read in onFinished; an empty
			// errorMessage is what signals success.
			private String result = "";
			private String errorMessage = "";

			@Override
			public void doInBackground() {
				super.doInBackground();

				try {

					result = getMetadata(layerID);

				} catch (Exception e) {
					// Falls back to toString when the message is null, so a failure never leaves
					// errorMessage empty and is never reported as success.
					errorMessage = Objects.toString(e.getMessage(), e.toString());
				}

			}

			@Override
			public void onFinished() {
				super.onFinished();
				// With no listener, the result and any error are dropped.
				if (listener != null) {
					if(!TextUtils.isEmpty(errorMessage)) {
						listener.onFailed(TASK_METADATA, errorMessage);
					} else {
						listener.onStringResult(TASK_METADATA, result);
					}
				}
			}
		}.start();
	}

	/**
	 * @param result is response from getMetadata
	 * @return LayerAttributes object
	 */
	public static LayerAttributes parseData(String result) throws Exception {
		// A null result produces an instance with every field at its default, while malformed JSON
		// throws the wrapped exception.
		return new LayerAttributes(result);
	}

}
