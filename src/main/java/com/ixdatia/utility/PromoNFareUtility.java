/*
 * Calls the promo and fare service under Constant.iGoreServiceURL and keeps the partner, service,
 * reward and app-preference values in static fields that live as long as the process.
 * getDataByGetMethod performs the call and reads the reply through
 * JsonPostRequestServices.readBody. replaceVehicleDataKeys converts the vehicle list to the key
 * names the app reads. getFareCardUrl builds a fare URL from the stored partnerId and serviceId,
 * so those must be set before it is called.
 */
package com.ixdatia.utility;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the promo and fare service (Constant.iGoreServiceURL) and holds the partner, service
 * and reward values it answered for this run of the app.
 */
public class PromoNFareUtility {

	/**
	 * Used for both the connect and the read timeout, as in JsonPostRequestServices.
	 */
	private static final int TIMEOUT = 20000;

	// Server key -> key the app reads (AutocabUtility.parseVehicleWebservice).
	private static final String[][] VEHICLE_KEYS = {
		{ "id", "vehicleId" },
		{ "name", "vehicleType" },
		{ "btn_icon", "vehicle_btn_icon_url" },
		{ "map_icon", "vehicle_map_icon_url" },
		{ "driver_count", "count" },
		{ "nearest_driver_message", "nearestDriverMessage" } };

	/**
	 * These statics are shared by every screen and, in tests, by every test in the same process
	 * until they are set again.
	 */
	private static String partnerId;
	private static String serviceId;
	private static String reward;
	private static boolean appPrefFlag;

	public static String getPartnerId() {
		return partnerId;
	}

	public static void setPartnerId(String partnerId) {
		PromoNFareUtility.partnerId = partnerId;
	}

	public static String getServiceId() {
		return serviceId;
	}

	public static void setServiceId(String serviceId) {
		PromoNFareUtility.serviceId = serviceId;
	}

	public static String getReward() {
		return reward;
	}

	public static void setReward(String reward) {
		PromoNFareUtility.reward = reward;
	}

	public static boolean getAppPrefFlag() {
		return appPrefFlag;
	}

	public static void setAppPrefFlag(boolean appPrefFlag) {
		PromoNFareUtility.appPrefFlag = appPrefFlag;
	}

	/**
	 * Sends a GET or PUT (with an empty body) and answers the reply as a JSONObject or JSONArray.
	 * An empty reply, one that is not JSON, and a failed GET give null. A failed PUT (a check,
	 * whose callers read an empty reply as valid) gives the service's error shape,
	 * {"errors":[{"message":...}]}.
	 */
	public static Object getDataByGetMethod(String url, String httpMethod) {
		// The method never throws: every outcome is a JSONObject, a JSONArray, or null.
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod(httpMethod);
			// For PUT, the empty output stream is opened and closed so that a Content-Length of 0
			// is sent before the reply is read.
			if ("PUT".equals(httpMethod)) {
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(0);
				connection.getOutputStream().close();
			}
			// trim makes a reply of only whitespace count as empty, and it also strips whitespace
			// before the value is parsed.
			String text = JsonPostRequestServices.readBody(connection).trim();
			if (text.length() == 0) {
				return null;
			}
			// nextValue can also return a string, number or boolean; the next line turns those
			// into null.
			Object value = new JSONTokener(text).nextValue();
			return (value instanceof JSONObject || value instanceof JSONArray) ? value : null;
		} catch (Exception e) {
			Log.e("PromoNFareUtility", url + " failed: " + e);
			try {
				// For a failed PUT, this builds {"errors":[{"message":"Could not reach the server.
				// Please try again."}]}; a GET gives null.
				return "PUT".equals(httpMethod) ? new JSONObject().put("errors", new JSONArray().put(
						new JSONObject().put("message", "Could not reach the server. Please try again."))) : null;
			} catch (JSONException never) {
				return null;
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Renames the server's vehicle keys to the ones the app reads. Text that already has the app's
	 * keys, or that is not a JSON array, comes back unchanged.
	 */
	public static String replaceVehicleDataKeys(String jsonArrayText) {
		// Null is passed through, so callers can hand over an absent reply without checking it
		// first.
		if (jsonArrayText == null) {
			return null;
		}
		try {
			// Text that is not a JSON array throws here and comes back unchanged from the catch
			// block.
			JSONArray vehicles = new JSONArray(jsonArrayText);
			for (int i = 0; i < vehicles.length(); i++) {
				// Elements that are not objects are skipped, not removed.
				JSONObject vehicle = vehicles.optJSONObject(i);
				if (vehicle == null) {
					continue;
				}
				for (String[] pair : VEHICLE_KEYS) {
					// Example: {"id":3,"name":"Auto"} becomes
					// {"vehicleId":3,"vehicleType":"Auto"}. If an object already has the app key
					// as well, the server's value overwrites it.
					if (vehicle.has(pair[0])) {
						vehicle.put(pair[1], vehicle.get(pair[0]));
						vehicle.remove(pair[0]);
					}
				}
			}
			return vehicles.toString();
		} catch (JSONException e) {
			// The caller gets back its own text, not a partly renamed copy.
			return jsonArrayText;
		}
	}

	/** The fare entries of the current partner and service for one city and vehicle. */
	public static String getFareCardUrl(String cityId, String vehicleId) {
		// With partner P1, city 5, service S2 and vehicle 3, this gives iGoreServiceURL +
		// "fares/partner/P1/market/5/service/S2/vehicle/3". An unset id becomes the text null.
		return Constant.iGoreServiceURL + "fares/partner/" + partnerId + "/market/" + cityId + "/service/" + serviceId
				+ "/vehicle/" + vehicleId;
	}
}
