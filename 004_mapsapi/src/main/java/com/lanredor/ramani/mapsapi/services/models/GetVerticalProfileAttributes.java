/*
 * Parses a vertical-profile JSON response into a serializable bean holding type, dataset, time,
 * one point's two coordinates, and two lists built from that point's variable and data arrays. The
 * nested Variable and Data classes hold name/units and height/value pairs, with setters that
 * return this for chaining. The constructor fills everything in one pass, in the order the keys
 * are read. It prints and swallows any exception, so a malformed response yields a partly filled
 * instance instead of an error.
 */
package com.lanredor.ramani.mapsapi.services.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class GetVerticalProfileAttributes implements Serializable {

	private String type;
	private String dataset;
	private String time;
	private double latitude;
	private double longitude;
	/**
	 * Both lists are created at declaration, so they are empty rather than null when parsing fails
	 * before reaching them.
	 */
	private List<Variable> listVariable = new ArrayList<>();
	private List<Data> listData = new ArrayList<>();

	/**
	 * One variable entry of the profile; name and units are stored exactly as given.
	 */
	public static class Variable implements Serializable {
		private String name;
		private String units;

		public Variable setName(String name) {
			this.name = name;
			return this;
		}

		public String getName() {
			return name;
		}

		public Variable setUnits(String units) {
			this.units = units;
			return this;
		}

		public String getUnits() {
			return units;
		}
	}

	/**
	 * One sample of the profile; height and value are kept as strings rather than converted to
	 * numbers.
	 */
	public static class Data implements Serializable {
		private String height;
		private String value;

		public Data setHeight(String height) {
			this.height = height;
			return this;
		}

		public String getHeight() {
			return height;
		}

		public Data setValue(String value) {
			this.value = value;
			return this;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * @param jsonString from getVerticalProfile response
	 */
	public GetVerticalProfileAttributes(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			setType(jsonObject.getString("type"));

			// The expected nesting is verticalprofile, then point, then coordinates, variable and
			// data under point.
			JSONObject verticalProfileObj = jsonObject.getJSONObject("verticalprofile");
			setDataset(verticalProfileObj.getString("dataset"));
			setTime(verticalProfileObj.getString("time"));

			JSONObject pointObj = verticalProfileObj.getJSONObject("point");
			JSONArray coordinatesArr = pointObj.getJSONArray("coordinates");
			// Index 0 is stored as latitude and index 1 as longitude; for example, [1.5, 36.8]
			// gives latitude 1.5 and longitude 36.8.
			setLatitude(coordinatesArr.getDouble(0));
			setLongitude(coordinatesArr.getDouble(1));

			JSONArray variablesArr = pointObj.getJSONArray("variable");
			listVariable.clear();
			if (variablesArr.length() > 0) {
				// Each entry needs both name and units; a missing key throws and ends parsing,
				// leaving earlier variables in the list and the data list empty.
				for (int i =0; i < variablesArr.length(); i++) {
					JSONObject variableObj = variablesArr.getJSONObject(i);
					Variable variable = new Variable()
							.setName(variableObj.getString("name"))
							.setUnits(variableObj.getString("units"));
					listVariable.add(variable);
				}
			}

			JSONArray dataArr = pointObj.getJSONArray("data");
			listData.clear();
			if (dataArr.length() > 0) {
				// Data entries are read in array order, so list positions match the response's
				// order of heights.
				for (int i = 0; i < dataArr.length(); i++) {
					JSONObject dataObj = dataArr.getJSONObject(i);
					Data data = new Data()
							.setHeight(dataObj.getString("height"))
							.setValue(dataObj.getString("value"));
					listData.add(data);
				}
			}
		} catch (Exception e) {
			// Printing and continuing means callers cannot tell a failed parse from a response
			// that really had empty arrays.
			e.printStackTrace();
		}
	}

	public String getType() {
		return type;
	}

	public GetVerticalProfileAttributes setType(String type) {
		this.type = type;
		return this;
	}

	public String getDataset() {
		return dataset;
	}

	public GetVerticalProfileAttributes setDataset(String dataset) {
		this.dataset = dataset;
		return this;
	}

	public String getTime() {
		return time;
	}

	public GetVerticalProfileAttributes setTime(String time) {
		this.time = time;
		return this;
	}

	public double getLatitude() {
		return latitude;
	}

	public GetVerticalProfileAttributes setLatitude(double latitude) {
		this.latitude = latitude;
		return this;
	}

	public double getLongitude() {
		return longitude;
	}

	public GetVerticalProfileAttributes setLongitude(double longitude) {
		this.longitude = longitude;
		return this;
	}
}
