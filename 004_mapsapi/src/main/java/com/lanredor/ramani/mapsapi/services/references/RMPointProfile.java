package com.lanredor.ramani.mapsapi.services.references;

import android.text.TextUtils;

import com.lanredor.ramani.mapsapi.services.RMMapInfo;
import com.lanredor.ramani.mapsapi.services.RMMapServices;
import com.lanredor.ramani.mapsapi.services.RMServicesManager;
import com.lanredor.ramani.mapsapi.services.RMServicesModel;
import com.lanredor.ramani.mapsapi.utils.AsyncTaskHelper;
import com.lanredor.ramani.mapsapi.utils.RMUtils;

import java.util.ArrayList;
import java.util.Objects;

import org.oscim.core.GeoPoint;

/**
 * Class for getting point Profile
 */
public class RMPointProfile {

	private static final String TAG = "RMPointProfile";
	private final RMMapServices.RMServiceListener listener;

	private final RMMapServices.Task TASK_POINT_PROFILE = RMMapServices.Task.POINT_PROFILE;

	public RMPointProfile(RMMapServices.RMServiceListener listener) {
		this.listener = listener;
	}

	/**
	 * @param point   geo point model
	 * @param layerID is layer id
	 * @param type    {@link com.lanredor.ramani.mapsapi.services.RMMapInfo.Type}
	 * @return response string
	 * @throws Exception for exception while sending request to server
	 */
	public String getPointProfile(GeoPoint point, String layerID, RMMapInfo.Type type) throws Exception {
		// The info format sent is derived from type. Exceptions from the request pass straight to
		// the caller.
		String result = RMMapInfo.getPointProfile(point, layerID, RMUtils.getFormat(type));
		RMUtils.logging(TAG, "getPointProfile result : " + result);
		return result;
	}

	/**
	 * Method for get point profile result using async task
	 *
	 * @param point   is geo point model
	 * @param layerID is layer id
	 * @param type    is info format type
	 */
	public void getPointProfileTask(final GeoPoint point, final String layerID, final RMMapInfo.Type type) {
		new AsyncTaskHelper() {
			private String result = "";
			String errorMessage = "";

			@Override
			public void doInBackground() {
				super.doInBackground();
				try {
					result = getPointProfile(point, layerID, type);
					// The server can return an exception report as an ordinary body. Any result
					// containing "ServiceExceptionReport" is treated as a failure, and the whole
					// text goes to onFailed.
					if (result.contains("ServiceExceptionReport")) {
						errorMessage = result;
					}
				} catch (Exception e) {
					errorMessage = Objects.toString(e.getMessage(), e.toString());
				}
			}

			@Override
			public void onFinished() {
				super.onFinished();
				if (listener != null) {
					if (!TextUtils.isEmpty(errorMessage)) {
						listener.onFailed(TASK_POINT_PROFILE, errorMessage);
					} else {
						listener.onStringResult(TASK_POINT_PROFILE, result);
					}
				}
			}
		}.start();
	}

	/**
	 * @param listData is array of request models
	 * @return String array of responses
	 * @throws Exception for exception while sending request to server
	 * @see RMPointProfile#getPointProfile(GeoPoint, String, RMMapInfo.Type)
	 */
	public ArrayList<String> getPointProfile(ArrayList<RMServicesModel> listData) throws Exception {
		ArrayList<String> listResult = new ArrayList<>();
		StringBuilder errorString = new StringBuilder();
		// Requests run in list order, and one failure does not stop the later ones. If any request
		// fails, all collected results are discarded. A single exception is then thrown with the
		// messages joined by ';', for example "timeout;bad layer".
		for (RMServicesModel model : listData) {
			try {
				// A model with empty params does not call setParams.
				// The lock keeps other tasks' params out between the set and this request, as in
				// RMMapServices.getPointProfile.
				synchronized (RMServicesManager.class) {
					if(!model.getParams().isEmpty()) {
						RMServicesManager.setParams(model.getParams());
					}
					listResult.add(getPointProfile(model.getPoint(), model.getLayerID(), model.getType()));
				}
			} catch (Exception e) {
				// error messages are joined with ';'
				if (errorString.length() > 0) {
					errorString.append(";");
				}
				errorString.append(e.getMessage());
			}
		}
		if (!TextUtils.isEmpty(errorString.toString())) {
			throw new Exception(errorString.toString());
		}
		return listResult;
	}

	/**
	 * Method for get point profile result using async task (can handle multi request)
	 *
	 * @param list is array option (point, layerID, type)
	 */
	public void getPointProfileTask(final ArrayList<RMServicesModel> list) {
		new AsyncTaskHelper() {
			private ArrayList<String> listResult;
			private String errorMessage = "";

			@Override
			public void doInBackground() {
				super.doInBackground();
				try {
					// Any failed request in the batch ends as one joined message, and no partial
					// list is delivered.
					listResult = getPointProfile(list);
				} catch (Exception e) {
					errorMessage = Objects.toString(e.getMessage(), e.toString());
				}
			}

			@Override
			public void onFinished() {
				super.onFinished();
				if (listener != null) {
					if (!TextUtils.isEmpty(errorMessage)) {
						listener.onFailed(TASK_POINT_PROFILE, errorMessage);
					} else {
						listener.onStringArrayResult(TASK_POINT_PROFILE, listResult);
					}
				}
			}
		}.start();
	}

	/**
	 * @param listData is array of point and radius
	 * @param grid     is the minimum size (grid must bigger than 3, and must be odd number)
	 * @return String array of responses
	 * @throws Exception for exception while sending request to server
	 * @see RMPointProfile#getPointProfile(GeoPoint, String, RMMapInfo.Type)
	 */
	public ArrayList<String> getPointCube(ArrayList<RMServicesModel> listData, int grid) throws Exception {
		// grid must be odd and at least 3; 3 itself is accepted. For example, 4 or 1 throws.
		if (grid >= 3 && grid % 2 != 0) {
			ArrayList<String> listResult = new ArrayList<>();
			for (RMServicesModel m : listData) {
				ArrayList<RMServicesModel> model = new ArrayList<>();
				// Each offset pair is added in degrees to the point's latitude and longitude. An
				// index of n offsets makes n×n sample points per input, so 3 offsets give 9
				// requests.
				ArrayList<Float> index = RMUtils.getCubeIndex(grid, m.getRadius());
				for (Float i : index) {
					for (Float u : index) {
						double lat = m.getPoint().getLatitude() + i;
						double lon = m.getPoint().getLongitude() + u;
						// Every grid point copies layer, type, params and radius from its source
						// model.
						model.add(new RMServicesModel(new GeoPoint(lat, lon), m.getLayerID(), m.getType(), m.getParams(), m.getRadius()));
					}
				}
				// Each input point's grid is fetched as one batch. Results append per input, then
				// row offset i, then column offset u. A failure in any batch throws and discards
				// everything gathered so far.
				listResult.addAll(getPointProfile(model));
			}
			return listResult;
		}
		throw new Exception("grid must bigger than 3, and must be odd number (3, 5, 7, or etc)");
	}

	/**
	 * Method for get point cube (multi responses) result using async task (can handle multi request)
	 *
	 * @param data    is array of point and radius
	 * @param grid    is the minimum grid size (grid must bigger than 3, and must be odd number)
	 * @see RMPointProfile#getPointCube(ArrayList, int)
	 */
	public void getPointCubeTask(final ArrayList<RMServicesModel> data, final int grid) {
		new AsyncTaskHelper() {
			private ArrayList<String> listResult;
			private String errorMessage = "";

			@Override
			public void doInBackground() {
				super.doInBackground();
				try {
					RMUtils.logging(TAG, "getPointCubeTask : " + data.toString());
					// An invalid grid lands here as an exception, and its message goes to
					// onFailed.
					listResult = getPointCube(data, grid);
				} catch (Exception e) {
					errorMessage = Objects.toString(e.getMessage(), e.toString());
				}
			}

			@Override
			public void onFinished() {
				super.onFinished();
				if (listener != null) {
					if (!TextUtils.isEmpty(errorMessage)) {
						listener.onFailed(TASK_POINT_PROFILE, errorMessage);
					} else {
						listener.onStringArrayResult(TASK_POINT_PROFILE, listResult);
					}
				}
			}
		}.start();
	}

}
