/*
 * Parses a layer-metadata JSON response into units, bounding box, scale range, supported styles,
 * dates with data, palettes, colour band count, descriptive strings and optional z-axis values.
 * Required keys are read directly, while optional keys are guarded by isNull checks. Any failure
 * is rethrown wrapped in a checked Exception. The nested datesWithData object is flattened into
 * zero-padded year-month-day strings and matching Calendar objects added in the same step, so the
 * two lists line up by index. Null input leaves every field at its default.
 */
package com.lanredor.ramani.mapsapi.services.models;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayerAttributes {

	private String units;
	private String[] boundingBox;
	private String[] scaleRanges;
	/**
	 * Filled together with calendarDates, so the same index in both lists refers to the same day.
	 */
	private ArrayList<String> datesWithData = new ArrayList<>();
	public ArrayList<Calendar> calendarDates = new ArrayList<>();
	private ArrayList<String> datesWithTimesData = new ArrayList<>();
	private int numColorBands;
	private String moreInfo;
	private String copyright;
	private String[] supportedStyles;
	private ArrayList<String> palettes = new ArrayList<>();
	private String defaultPalette;
	private String logScaling;
	/**
	 * The z-axis fields stay null unless the response has a zaxis object with the matching key.
	 */
	public String[] zAxisValues;
	public String zAxisUnits;

	public LayerAttributes(String result) throws Exception {
		if (result != null) {
			try {
				JSONObject object = new JSONObject(result);
				// units, bbox, scaleRange and supportedStyles are required; a missing one throws
				// and fails the whole constructor.
				units = object.getString("units");
				JSONArray bboxArray = object.getJSONArray("bbox");
				boundingBox = new String[bboxArray.length()];
				for (int i = 0; i < bboxArray.length(); i ++) {
					boundingBox[i] = bboxArray.getString(i);
				}
				JSONArray scaleRangesArray = object.getJSONArray("scaleRange");
				scaleRanges = new String[scaleRangesArray.length()];
				for (int i = 0; i < scaleRangesArray.length(); i ++) {
					scaleRanges[i] = scaleRangesArray.getString(i);
				}
				JSONArray supportedStylesArray = object.getJSONArray("supportedStyles");
				supportedStyles = new String[supportedStylesArray.length()];
				for (int i = 0; i < supportedStylesArray.length(); i ++) {
					supportedStyles[i] = supportedStylesArray.getString(i);
				}
				// The expected shape is year keys mapping to month keys, and each month key maps
				// to an array of day numbers.
				if(!object.isNull("datesWithData")) {
					JSONObject datesWithDataJson = object.getJSONObject("datesWithData");
					datesWithData.clear();
					calendarDates.clear();
					// Order follows the iteration of keys() and is not sorted here, so the date
					// lists are not guaranteed to be chronological.
					for (Iterator<String> iterYear = datesWithDataJson.keys(); iterYear.hasNext(); ) {
						String year = iterYear.next();
						for (Iterator<String> iterMonth = datesWithDataJson.getJSONObject(year).keys(); iterMonth.hasNext(); ) {
							String month = iterMonth.next();
							JSONArray datesArray = datesWithDataJson.getJSONObject(year).getJSONArray(month);
							for (int i = 0; i < datesArray.length(); i++) {
								// monthStr is reset from the raw key for each day, so padding is
								// never applied twice.
								String monthStr = month;
								// Month keys are treated as 1-based numbers; a non-numeric key
								// throws NumberFormatException, which surfaces through the
								// wrapping catch.
								int monthInt = Integer.parseInt(month);
								// Month or day values of 0 or less are skipped rather than
								// rejected.
								if (monthInt > 0) {
									if (monthInt < 10) {
										monthStr = "0" + month;
									}
									String dateStr = datesArray.getString(i);
									int date = Integer.parseInt(dateStr);
									if (date > 0) {
										if (date < 10) {
											dateStr = "0" + dateStr;
										}
										// Example: year "2020", month "3" and day "7" give
										// "2020-03-07", and the Calendar is set to year 2020,
										// month index 2, day 7.
										String completedDate = year + "-" + monthStr + "-" + dateStr;
										datesWithData.add(completedDate);
										// set changes only the date fields, so the hour, minute
										// and second stay those of the moment of parsing.
										Calendar day = Calendar.getInstance();
										// Calendar months are zero-based
										day.set(Integer.parseInt(year), monthInt - 1, date);
										calendarDates.add(day);
									}
								}
							}
						}
					}
				}

				// Optional keys that are absent keep their defaults: numColorBands 0, string
				// fields null, and palettes empty.
				if (!object.isNull("numColorBands")) {
					numColorBands = object.getInt("numColorBands");
				}
				if (!object.isNull("moreInfo")) {
					moreInfo = object.getString("moreInfo");
				}
				if (!object.isNull("copyright")) {
					copyright = object.getString("copyright");
				}
				if (!object.isNull("palettes")) {
					palettes.clear();
					JSONArray palettesArr = object.getJSONArray("palettes");
					for (int i = 0; i < palettesArr.length(); i++) {
						palettes.add(palettesArr.getString(i));
					}
				}
				if (!object.isNull("defaultPalette")) {
					defaultPalette = object.getString("defaultPalette");
				}
				if (!object.isNull("logScaling")) {
					logScaling = object.getString("logScaling");
				}

				// units and values under zaxis are independently optional; either can be present
				// without the other.
				if (!object.isNull("zaxis")) {
					JSONObject zAxisObj = object.getJSONObject("zaxis");
					if (!zAxisObj.isNull("units")) {
						zAxisUnits = zAxisObj.getString("units");
					}
					if (!zAxisObj.isNull("values")) {
						JSONArray zAxisValuesArr = zAxisObj.getJSONArray("values");
						zAxisValues = new String[zAxisValuesArr.length()];
						for (int i = 0; i < zAxisValuesArr.length(); i++) {
							zAxisValues[i] = zAxisValuesArr.getString(i);
						}
					}
				}

			} catch (Exception e) {
				// The original exception becomes the cause, so its type and stack trace are kept
				// for callers.
				throw new Exception(e);
			}
		}
	}

	public String getUnits() {
		return units;
	}

	public String[] getBoundingBox() {
		return boundingBox;
	}

	public ArrayList<String> getDatesWithData() {
		return datesWithData;
	}

	public ArrayList<String> getDatesWithTimesData() {
		return datesWithTimesData;
	}

	public ArrayList<Calendar> getCalendarDates() {
		return calendarDates;
	}

	public String[] getScaleRanges() {
		return scaleRanges;
	}

	public ArrayList<String> getPalettes() {
		return palettes;
	}

	public String[] getSupportedStyles() {
		return supportedStyles;
	}

	public String getDefaultPalette() {
		return defaultPalette;
	}

	public int getNumColorBands() {
		return numColorBands;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getLogScaling() {
		return logScaling;
	}

	public String getMoreInfo() {
		return moreInfo;
	}

	public String getzAxisUnits() {
		return zAxisUnits;
	}

	public String[] getzAxisValues() {
		return zAxisValues;
	}
}
