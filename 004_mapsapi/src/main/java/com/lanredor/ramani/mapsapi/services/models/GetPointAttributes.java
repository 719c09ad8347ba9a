/*
 * Parses a JSON point-query response into a serializable bean. The constructor reads the top-level
 * type and coordinates, then layer, id, time, value and grid indices from the first element of the
 * features array. Setters return this so calls can be chained. Parse errors are printed and
 * swallowed, so an instance can be left partly filled, and null input leaves every field at its
 * default.
 */
package com.lanredor.ramani.mapsapi.services.models;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPointAttributes implements Serializable{

	private String type;
	private double latitude;
	private double longitude;
	private String layer;
	private String id;
	private String time;
	private String value;
	private int iIndex;
	private int jIndex;

	/**
	 * New instance of GetPointAttributes.
	 *
	 * @param json response string from GetPointProfile
	 */
	public GetPointAttributes(String json){
		// Null input skips parsing entirely: strings stay null and numbers stay 0.
		if(json != null) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				setType(jsonObject.getString("type"));
				setLatitude(jsonObject.getDouble("latitude"));
				setLongitude(jsonObject.getDouble("longitude"));

				JSONArray jsonArray = jsonObject.getJSONArray("features");
				// Only the first feature is read; an empty array leaves layer, id, time, value and
				// both indices at their defaults.
				if (jsonArray.length() > 0) {
					JSONObject feature0 = jsonArray.getJSONObject(0);
					setLayer(feature0.getString("layer"));
					setId(feature0.getString("id"));
					// isNull is true for a missing key or a JSON null, so time stays null in
					// either case; the other keys use getString, which throws when absent.
					if (!feature0.isNull("time")) {
						setTime(feature0.getString("time"));
					}
					setValue(feature0.getString("value"));

					// iIndex and jIndex sit inside the nested property object, not on the feature
					// itself.
					JSONObject propertyJson = feature0.getJSONObject("property");
					setiIndex(propertyJson.getInt("iIndex"));
					setjIndex(propertyJson.getInt("jIndex"));
				}
			} catch (Exception e) {
				// The exception is discarded after printing, and values set before the failure
				// remain; for example, a response with no features key still keeps its type,
				// latitude and longitude.
				e.printStackTrace();
			}
		}
	}

	public String getType() {
		return type;
	}

	public GetPointAttributes setType(String type) {
		this.type = type;
		return this;
	}

	public double getLatitude() {
		return latitude;
	}

	public GetPointAttributes setLatitude(double latitude) {
		this.latitude = latitude;
		return this;
	}

	public double getLongitude() {
		return longitude;
	}

	public GetPointAttributes setLongitude(double longitude) {
		this.longitude = longitude;
		return this;
	}

	public String getLayer() {
		return layer;
	}

	public GetPointAttributes setLayer(String layer) {
		this.layer = layer;
		return this;
	}

	public String getId() {
		return id;
	}

	public GetPointAttributes setId(String id) {
		this.id = id;
		return this;
	}

	public String getTime() {
		return time;
	}

	public GetPointAttributes setTime(String time) {
		this.time = time;
		return this;
	}

	public String getValue() {
		return value;
	}

	public GetPointAttributes setValue(String value) {
		this.value = value;
		return this;
	}

	public int getiIndex() {
		return iIndex;
	}

	public GetPointAttributes setiIndex(int iIndex) {
		this.iIndex = iIndex;
		return this;
	}

	public int getjIndex() {
		return jIndex;
	}

	public GetPointAttributes setjIndex(int jIndex) {
		this.jIndex = jIndex;
		return this;
	}
}
