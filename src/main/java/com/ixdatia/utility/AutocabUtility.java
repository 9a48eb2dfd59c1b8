/*
 * Static helpers for the customer ride screens. They read and write ride state kept as strings in
 * application preferences through CommonUtility, turn geocoding JSON into android Address objects,
 * and draw pickup and driver markers on a GoogleMap. They also keep the list of Vehicle objects:
 * per-type driver counts, nearest-driver messages, and a copy cached in preferences. State is
 * shared through the public static fields here and through static fields of CustomerMainActivity
 * (bitmap, pickupMarker, popupAdapter, citiesArray). Some flows need a call order:
 * getStringFromLocation with forCurrentLocation fills the src* preferences that isValidAddress and
 * replaceCityStateCountry compare against, and counts must be reset before autoAndTaxiCalculation
 * adds to them.
 */
package com.ixdatia.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.ixdatia.customer.AutocabApplication;
import com.ixdatia.customer.CustomerMainActivity;
import com.ixdatia.customer.R;
import com.ixdatia.horizontallistview.HorizontalListView;
import com.ixdatia.horizontallistview.VehicleAdapter;
import com.ixdatia.imgloader.ImageLoader;
import com.ixdatia.model.Vehicle;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the locale-less toLowerCase, toUpperCase and SimpleDateFormat calls
 * below, which follow the device's default locale.
 */
@SuppressLint("DefaultLocale")
public class AutocabUtility {

	public static Marker driverMarker = null;
	public static int mapZoomLevel = 0;
	public static int taxiCount = 0, autoCount = 0;
	/**
	 * Longest edge, in pixels, that scaleDown fits every map icon into. It starts at 0.0, so it
	 * must be set to a positive size before any marker is drawn, or scaleDown would ask for a
	 * bitmap 0 pixels wide.
	 */
	public static float scalePixel = 0.0F;

	/**
	 * Parses the "rideInfo" preference as JSON and returns one value from it. A stored "0" means
	 * there is no ride, and it gives "", as does text that fails to parse.
	 */
	public static String getValueFromRideInfo(Context context, String key) {
		String rideInfo = CommonUtility.getApplicationPreferences(context, "rideInfo");
		String value = "";
		if (!rideInfo.equals("0")) {
			try {
				JSONObject rideJsonObject = new JSONObject(rideInfo);
				value = CommonUtility.getStringFromJsonObject(rideJsonObject, key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return value;
	}

	/**
	 * Same source as getValueFromRideInfo, but returns the whole object. It gives null both when
	 * "rideInfo" is "0" and when the text is not valid JSON, so callers must check for null.
	 */
	public static JSONObject getRideInfoJsonObject(Context context) {
		String rideInfo = CommonUtility.getApplicationPreferences(context, "rideInfo");
		JSONObject rideJsonObject = null;
		if (!rideInfo.equals("0")) {
			try {
				rideJsonObject = new JSONObject(rideInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rideJsonObject;
	}

	/**
	 * Tallies drivers per vehicle. Each driver's "vehicleType" is matched against vehicle IDs, not
	 * type names, and the matched count goes up by one. Counts are added to what is already there.
	 * For example, a vehicle with ID "2" and count "1", plus three drivers of type "2", ends with
	 * "4". A fresh tally therefore needs resetAllVehicleCount first. The try sits inside the loop,
	 * so one bad driver entry is printed and skipped while the rest are still counted.
	 */
	public static void autoAndTaxiCalculation(JSONArray driverArray, ArrayList<Vehicle> vehicleArray) {
		Vehicle vehicle = null;
		for (int i = 0; i < driverArray.length(); i++) {
			try {
				vehicle = getVehicleObjectByVehicleId(vehicleArray, driverArray.getJSONObject(i).getString("vehicleType"));
				if (vehicle != null) {
					// The count is kept as a string, so the sum is turned back into text.
					vehicle.setCount("" + (vehicle.getCountInt() + 1));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds one marker per driver at its "lat"/"lng", using the map icon of the vehicle whose ID
	 * equals the driver's "vehicleType". The map is not cleared here, so the markers are added to
	 * whatever is already drawn. When the pickup city is not allowed, nothing is drawn, and every
	 * count and nearest-driver message is reset instead.
	 */
	public static void addDriverAnnotation(Activity activity, JSONArray driverArray, GoogleMap mMap, ArrayList<Vehicle> vehicleArray) {

		if (!allowLocationUpdate(activity)) {
			resetAllVehicleCount(vehicleArray);
			return;
		}

		if (vehicleArray == null || vehicleArray.size() == 0) {
			return;
		}

		try {
			JSONObject temp_json;
			LatLng driverLatLng;

			// Unlike autoAndTaxiCalculation, the try wraps the whole loop. A driver object missing
			// "lat", "lng" or "vehicleType" therefore stops all remaining markers.
			for (int i = 0; i < driverArray.length(); i++) {
				temp_json = driverArray.getJSONObject(i);
				driverLatLng = new LatLng(Double.parseDouble(temp_json.getString("lat")), Double.parseDouble(temp_json.getString("lng")));

				Vehicle vehicle = getVehicleObjectByVehicleId(vehicleArray, temp_json.getString("vehicleType"));

				// A driver with an unknown type is skipped. A missing icon ends the loop, and later
				// drivers get no marker.
				if (vehicle == null) {
					continue;
				}

				// The loaded and scaled icon is stored in the static CustomerMainActivity.bitmap,
				// so after this loop that field holds the icon of the last driver handled.
				ImageLoader imgLoader = new ImageLoader(activity);
				CustomerMainActivity.bitmap = imgLoader.getBitmap(vehicle.getVehicle_map_icon_url());
				
				CustomerMainActivity.bitmap = AutocabUtility.scaleDown(CustomerMainActivity.bitmap, scalePixel, false);

				if (CustomerMainActivity.bitmap == null) {
					return;
				}

				mMap.addMarker(new MarkerOptions().position(driverLatLng).icon(BitmapDescriptorFactory.fromBitmap(CustomerMainActivity.bitmap)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the map from scratch. It clears every marker, re-adds the red pickup pin from the
	 * pickUpLat/pickUpLong preferences, and adds the driver marker only while the ride has not
	 * started and coordinates are given. It then centres the camera on the driver, or on the
	 * current location. Because of clear(), driver annotations drawn earlier are gone after this
	 * call, and CustomerMainActivity.pickupMarker is replaced with a new marker each time.
	 */
	public static void setDriverPositionOnMap(Context context, GoogleMap mMap, String latitude, String longitude, String rideType,
			ArrayList<Vehicle> vehicleArray) {

		LatLng currentLatLng = getCurrentLocationLatLong(context);
		LatLng latLong = null;

		// A null rideType means no driver is shown: the camera target is the current location from
		// srcLat/srcLong, and latitude and longitude are ignored. Otherwise both strings must
		// parse as doubles.
		if (rideType == null) {
			latLong = currentLatLng;
		} else {
			latLong = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
		}

		LatLng pickupLatLong = getPickupLocationLatLong(context);

		mMap.clear();
		mMap.setMyLocationEnabled(true);

		CustomerMainActivity.pickupMarker = mMap.addMarker(new MarkerOptions().position(pickupLatLong)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red)).title("Tap To Set Pickup Location").draggable(false));

		// The pin carries a title for its info window, but the window stays hidden until the user
		// taps the pin.
		CustomerMainActivity.pickupMarker.hideInfoWindow();

		// The driver marker uses rideType as a vehicle ID to pick its icon. That ID must exist in
		// vehicleArray for the icon lookup to succeed.
		if (!isRideStarted(context) && rideType != null && latitude != null && longitude != null) {
			Vehicle vehicle = getVehicleObjectByVehicleId(vehicleArray, rideType);
			ImageLoader imgLoader = new ImageLoader(context);
			
			CustomerMainActivity.bitmap = imgLoader.getBitmap(vehicle.getVehicle_map_icon_url());
			
			CustomerMainActivity.bitmap = AutocabUtility.scaleDown(CustomerMainActivity.bitmap, scalePixel, false);
			mMap.addMarker(new MarkerOptions().position(latLong).icon(BitmapDescriptorFactory.fromBitmap(CustomerMainActivity.bitmap)));
		}

		// Zoom only ever moves in to 12, never out. A map at zoom 10 animates to 12 on the target,
		// while a map at 15 keeps 15 and only recentres.
		if (mMap.getCameraPosition().zoom < 12) {
			Log.d("animateCamera", "AutocabUtility animateCamera " + Thread.currentThread().getStackTrace()[2].getLineNumber());
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLong, 12));
		} else {
			Log.d("animateCamera", "AutocabUtility animateCamera " + Thread.currentThread().getStackTrace()[2].getLineNumber());
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLong, mMap.getCameraPosition().zoom));
		}

		// The info window adapter is set again after clear(), so the new pickup pin uses
		// CustomerMainActivity.popupAdapter.
		mMap.setInfoWindowAdapter(CustomerMainActivity.popupAdapter);
	}

	/**
	 * Only the exact string "true" counts. Any other stored text, including "TRUE", reads as not
	 * running.
	 */
	public static boolean isRideRunning(Context context) {
		return CommonUtility.getApplicationPreferences(context, "isRideRunning").equals("true");
	}

	public static boolean isRideStarted(Context context) {
		return CommonUtility.getApplicationPreferences(context, "isRideStarted").equals("true");
	}

	/**
	 * Plays the device's default notification sound once. A null ringtone or any other failure is
	 * printed and swallowed, so the caller is never interrupted.
	 */
	public static void playAlertSound(Context context) {
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* Get List<Address> from String address */
	@SuppressWarnings("deprecation")
	public static List<Address> getLocationFromString(String address) throws JSONException {

		// Forward-geocodes free text through JsonPostRequestServices and builds at most one
		// Address from the first result. The return values tell the failure kinds apart: null for
		// errorcode "999" or a parsing exception; an empty list for code "999"/"9999", a null
		// response, no results, or hasLatitude false; otherwise a one-element list.
		Log.e("btnSetting", "getLocationFromString called" + address);

		String query = "";

		List<Address> retList = new ArrayList<Address>();

		// UTF-8 is a charset every Java platform must support, so this catch is not expected to
		// run. If it did, the query would stay "" and the request would go out without an address.
		try {
			query = "address=" + URLEncoder.encode(address, "UTF-8")
					+ "&ka&sensor=false";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		JSONObject jsonObject = null;

		jsonObject = JsonPostRequestServices.getDataByGetMethod(
				Constant.GOOGLE_API_HOST + "/maps/api/geocode/json?", query);

		Log.e("dialogbox", "json Response" + jsonObject);

		// Checked before "code" so that the two server signals give different results: null here,
		// an empty list for "code" below.
		if (jsonObject != null && jsonObject.has("errorcode")) {
			if (jsonObject.getString("errorcode").equals("999")) {
				return null;
			}
		}

		if (jsonObject != null && jsonObject.has("code")) {
			if (jsonObject.getString("code").equals("999")
					|| jsonObject.getString("code").equals("9999")) {

				return retList;

			}
		}

		Address addr = null;

		if (jsonObject != null) {
			try {

				addr = new Address(Locale.getDefault());

				JSONArray resultArray = (JSONArray) jsonObject.get("results");

				Log.d("getStringFromLocation", "getStringFromLocation results "
						+ resultArray);

				if (resultArray.length() != 0) {

					// Only the first result is used. Any further matches in the response are
					// ignored.
					JSONObject result = ((JSONArray) jsonObject.get("results"))
							.getJSONObject(0);

					// Some responses carry an explicit "hasLatitude" flag on the result. When it
					// is false, the address is treated as unusable and an empty list comes back.
					if (result.has("hasLatitude")) {
						if (result.getBoolean("hasLatitude") == false) {
							return retList;
						}

					}

					String formattedAddress = result.getString("formatted_address");

					addr.setAddressLine(0, formattedAddress);
					addr.setCountryName(getAddressComponent(result, "country"));
					addr.setLocality(getAddressComponent(result, "locality"));
					addr.setAdminArea(getAddressComponent(result,
							"administrative_area_level_1"));

					Log.e("currentTime", "latitude "
							+ result.has("latitude")
							+ ", location "
							+ result.has("location"));

					// Two response shapes are accepted: flat "latitude"/"longitude" keys on the
					// result, or the nested geometry.location form. The nested form falls back to
					// 0.0 for any missing level.
					if (result.has("latitude")) {
						addr.setLatitude(result.getDouble("latitude"));
						addr.setLongitude(result.getDouble("longitude"));
					} else {
						addr.setLatitude(getAddressLatitude(result));
						addr.setLongitude(getAddressLongitude(result));
					}

					retList.add(addr);

				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while building the Address, such as a missing "results" or
				// "formatted_address" key, returns null rather than a partly filled list.
				retList = null;
			}
		}
		return retList;

	}

	/**
	 * Reverse-geocodes lat/lng with a blocking HTTP GET, so it must run off the UI thread. It uses
	 * a 20 s connect timeout and a 19 s read timeout, and builds one Address from the first result
	 * when the status is OK. With forCurrentLocation it also stores the long and short city, state
	 * and country names and the formatted address in preferences. Network failures return null and
	 * mark the network as slow. Any other failure returns the list as it stood, which can be empty
	 * or already hold the address.
	 */
	@SuppressWarnings("deprecation")
	public static List<Address> getStringFromLocation(Activity activity, double lat, double lng, boolean forCurrentLocation) {
		String address;
		List<Address> retList = new ArrayList<Address>();
		boolean isNetSlow = false;

		try {

			// Locale.ENGLISH keeps the decimal point as "." on any device. %f prints six decimals,
			// for example 28.603251. The names come in English, as the served cities are named.
			address = String.format(Locale.ENGLISH, Constant.GOOGLE_API_HOST + "/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=en", lat, lng);

			HttpGet httpGet = new HttpGet(address);
			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			int timeoutSocket = 19000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			HttpClient client = new DefaultHttpClient(httpParams);
			StringBuilder stringBuilder = new StringBuilder();

			HttpResponse response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
			int b;

			// The reader decodes UTF-8, so each read() returns a whole character and multi-byte
			// place names arrive intact.
			while ((b = stream.read()) != -1) {
				stringBuilder.append((char) b);
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject = new JSONObject(stringBuilder.toString());

			retList = new ArrayList<Address>();

			// The status is compared ignoring case. Any status other than OK leaves the list empty
			// and is not treated as a slow network.
			if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {

				JSONArray results = jsonObject.getJSONArray("results");

				Log.d("getStringFromLocation", "results " + results);

				// An OK status with an empty results array throws here. The general catch below
				// then returns the still-empty list.
				JSONObject result = results.getJSONObject(0);
				String formattedAddress = result.getString("formatted_address");
				Address addr = new Address(Locale.getDefault());
				addr.setAddressLine(0, formattedAddress);
				addr.setCountryName(getAddressComponent(result, "country"));
				addr.setLocality(getAddressComponent(result, "locality"));
				addr.setCountryCode(getAddressComponentByShortName(result,
						"country"));
				addr.setAdminArea(getAddressComponent(result,
						"administrative_area_level_1"));

				retList.add(addr);

				// Only a lookup of the device's own position overwrites the src* preferences.
				// Looking up some other point leaves the stored home city untouched.
				if (forCurrentLocation) {
					CommonUtility
							.setApplicationPreferences(activity, "srcCity",
									getAddressComponent(result, "locality"));

					CommonUtility
							.setApplicationPreferences(
									activity,
									"srcState",
									getAddressComponent(result,
											"administrative_area_level_1"));

					CommonUtility.setApplicationPreferences(activity,
							"srcCountry",
							getAddressComponent(result, "country"));

					CommonUtility.setApplicationPreferences(activity,
							"srcCityShortCode",
							getAddressComponentByShortName(result, "locality"));

					CommonUtility
							.setApplicationPreferences(
									activity,
									"srcStateShortCode",
									getAddressComponentByShortName(result,
											"administrative_area_level_1"));

					CommonUtility.setApplicationPreferences(activity,
							"srcCountryShortCode",
							getAddressComponentByShortName(result, "country"));
					CommonUtility.setApplicationPreferences(activity,
							"CurrentAddress", formattedAddress);
				}

			}

		} catch (ConnectTimeoutException e) {
			// Connect and read timeouts, socket errors and unresolved hosts all return null and
			// report a slow network. Other exceptions fall through to the last catch and return a
			// list.
			e.printStackTrace();
			isNetSlow = true;
			JsonPostRequestServices.updateNetPerformance(isNetSlow);
			return null;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			isNetSlow = true;
			JsonPostRequestServices.updateNetPerformance(isNetSlow);
			return null;
		} catch (SocketException e) {
			e.printStackTrace();
			isNetSlow = true;
			JsonPostRequestServices.updateNetPerformance(isNetSlow);
			return null;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			isNetSlow = true;
			JsonPostRequestServices.updateNetPerformance(isNetSlow);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached on success and on non-network failures, both of which report the network as not
		// slow.
		JsonPostRequestServices.updateNetPerformance(isNetSlow);

		return retList;

	}

	/* Get Address Component */
	public static String getAddressComponent(JSONObject result,
			String componentName) throws Exception {
		// Returns the long_name of the first address component whose first entry in "types" equals
		// componentName, and "" when none matches. Only types[0] is compared: a component typed
		// ["locality", "political"] matches "locality", but one typed ["political", "locality"]
		// does not. A result without "address_components" throws.
		JSONArray jsonArray = result.getJSONArray("address_components");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject res = jsonArray.getJSONObject(i);
			JSONArray types = res.getJSONArray("types");
			if (types == null || types.length() == 0) {
				continue;
			}
			if (types.getString(0).equals(componentName)) {
				return res.getString("long_name");
			}
		}
		return "";
	}

	public static String getAddressComponentByShortName(JSONObject result,
			String componentName) throws Exception {
		// Same search as getAddressComponent, but returns short_name. A country component might
		// give "United States" as long_name and "US" here.
		JSONArray jsonArray = result.getJSONArray("address_components");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject res = jsonArray.getJSONObject(i);
			JSONArray types = res.getJSONArray("types");
			if (types == null || types.length() == 0) {
				continue;
			}
			if (types.getString(0).equals(componentName)) {
				return res.getString("short_name");
			}
		}
		return "";
	}

	/* Get Address Latitude */
	public static Double getAddressLatitude(JSONObject result) throws Exception {
		// Walks geometry, then location, then lat. A missing level at any step gives 0.0 instead
		// of an exception.
		Double latitude = 0.00;
		if (!result.has("geometry")) {
			return latitude;
		}
		JSONObject jsonObject = result.getJSONObject("geometry");
		if (!jsonObject.has("location")) {
			return latitude;
		}
		jsonObject = jsonObject.getJSONObject("location");
		if (!jsonObject.has("lat")) {
			return latitude;
		}
		return jsonObject.getDouble("lat");
	}

	/* Get Address Longitude */
	public static Double getAddressLongitude(JSONObject result)
			throws Exception {
		// Same walk as getAddressLatitude, reading "lng" and falling back to 0.0.
		Double longitude = 0.00;
		if (!result.has("geometry")) {
			return longitude;
		}
		JSONObject jsonObject = result.getJSONObject("geometry");
		if (!jsonObject.has("location")) {
			return longitude;
		}
		jsonObject = jsonObject.getJSONObject("location");
		if (!jsonObject.has("lng")) {
			return longitude;
		}
		return jsonObject.getDouble("lng");
	}

	/**
	 * The stored status only moves forward. If the stored status is 2, status 3 stores 3 and
	 * returns true; a repeated or older status such as 2 returns false and changes nothing.
	 * Duplicate or late events are ignored this way.
	 */
	public static boolean checkRideStatus(Context context, int status) {
		int storedStatus = getRideStatus(context);
		boolean result = false;
		if (storedStatus < status) {
			setRideStatus(context, status);
			result = true;
		}
		return result;
	}

	/**
	 * An empty preference reads as status 0. Any other stored text must be an integer for
	 * parseInt.
	 */
	public static int getRideStatus(Context context) {
		String rideStatus = CommonUtility.getApplicationPreferences(context,
				"rideStatus");

		if (rideStatus.equals("")) {
			rideStatus = "0";
		}

		return Integer.parseInt(rideStatus);
	}

	public static void setRideStatus(Context context, int status) {
		CommonUtility.setApplicationPreferences(context, "rideStatus", ""
				+ status);
	}

	/**
	 * When the stored id differs from rideId, rideId is stored under key. It returns false only
	 * when the ids differed and either a ride is running or a real id (not "" or "0") was stored
	 * before. Traces: stored "45", incoming "45" gives true with no write; stored "0", incoming
	 * "45", no ride running stores "45" and gives true; stored "44", incoming "45" stores "45" and
	 * gives false.
	 */
	public static boolean isEqualsToRideId(Context context, String key,
			String rideId) {
		boolean result = true;

		String completeRideId = CommonUtility.getApplicationPreferences(
				context, key);
		if (!completeRideId.equals(rideId)) {
			CommonUtility.setApplicationPreferences(context, key, rideId);

			if (isRideRunning(context)
					|| (!completeRideId.equals("") && !completeRideId
							.equals("0"))) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Maps a message purpose to a chain of ride-id keys and runs isEqualsToRideId on each in
	 * order. Only the result for the last key in the chain is returned. An unknown purpose writes
	 * nothing and returns false. The purpose strings must match exactly, including
	 * "allDriverRrejected" as spelled.
	 */
	public static boolean evaluatePubnubData(Context context, String purpose,
			String rideId) {

		boolean equalsToRideId = false;

		if (purpose.equals("rideComplete")) {
			// The earlier keys are written too. When a message for an earlier stage arrives after
			// this one with the same id, its check then finds the id already stored.
			isEqualsToRideId(context, "acceptedRideId", rideId);
			isEqualsToRideId(context, "driverHasArrivedRideId", rideId);
			isEqualsToRideId(context, "startedRideId", rideId);
			equalsToRideId = isEqualsToRideId(context, "completeRideId", rideId);
		} else if (purpose.equals("driverArrived")) {
			isEqualsToRideId(context, "acceptedRideId", rideId);
			isEqualsToRideId(context, "driverHasArrivedRideId", rideId);
			equalsToRideId = isEqualsToRideId(context, "startedRideId", rideId);
		} else if (purpose.equals("driverWaiting")) {
			isEqualsToRideId(context, "acceptedRideId", rideId);
			equalsToRideId = isEqualsToRideId(context, "driverHasArrivedRideId", rideId);
		} else if (purpose.equals("driverRideResponse")) {
			equalsToRideId = isEqualsToRideId(context, "acceptedRideId", rideId);
		} else if (purpose.equals("allDriverRrejected")) {
			equalsToRideId = isEqualsToRideId(context, "rejectedRideId", rideId);
		} else if (purpose.equals("rideRejectedFromPortal")) {
			equalsToRideId = isEqualsToRideId(context, "cancelledRideId", rideId);
		}

		return equalsToRideId;
	}

	/**
	 * Builds "HH:mm:ss,rideId" from the current time in the default time zone, for example
	 * "14:05:09,123". When rideInfo is not valid JSON, such as "0", the id part is empty and the
	 * result looks like "14:05:09,".
	 */
	public static String getCurrentMinuteSecond(Context context) {

		String rideInfo = CommonUtility.getApplicationPreferences(context, "rideInfo");
		JSONObject rideJsonObject = null;
		try {
			rideJsonObject = new JSONObject(rideInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String rideid = "";

		if (rideJsonObject != null) {
			rideid = CommonUtility.getStringFromJsonObject(rideJsonObject, "rideId");
		}
		Date dt = new Date();
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		return (format.format(dt) + "," + rideid);
	}


	/**
	 * Returns true only when a pickup latitude is already stored. Otherwise it copies
	 * srcLat/srcLong into the pickup keys if srcLat is set, but still returns false on this call.
	 * A second call would then return true.
	 */
	public static boolean isCurrentLocationSet(Context context) {
		boolean result = false;

		if (!CommonUtility.getApplicationPreferences(context, "pickUpLat").equals("0")) {
			result = true;
		} else {
			String srcLat = CommonUtility.getApplicationPreferences(context, "srcLat");
			String srcLong = CommonUtility.getApplicationPreferences(context, "srcLong");

			if (!srcLat.equals("0")) {
				CommonUtility.setApplicationPreferences(context, "pickUpLat", srcLat);
				CommonUtility.setApplicationPreferences(context, "pickUpLong",srcLong);
			}
		}

		return result;
	}

	/**
	 * Both preferences must hold numbers. A stored "0" parses to 0.0, giving a pickup at (0, 0).
	 */
	public static LatLng getPickupLocationLatLong(Context context) {
		String pickupLat = CommonUtility.getApplicationPreferences(context,"pickUpLat");

		String pickupLong = CommonUtility.getApplicationPreferences(context,
				"pickUpLong");

		LatLng pickupLatLong = new LatLng(Double.parseDouble(pickupLat),
				Double.parseDouble(pickupLong));

		return pickupLatLong;
	}

	/**
	 * Same parsing as getPickupLocationLatLong, for the device position stored under
	 * srcLat/srcLong.
	 */
	public static LatLng getCurrentLocationLatLong(Context context) {
		String srcLat = CommonUtility.getApplicationPreferences(context,
				"srcLat");
		String srcLong = CommonUtility.getApplicationPreferences(context,
				"srcLong");

		LatLng currentLatLong = new LatLng(Double.parseDouble(srcLat),
				Double.parseDouble(srcLong));

		return currentLatLong;

	}

	/**
	 * Appends a single fixed "lat,lng" string to the given list.
	 */
	public static void initializeTestLocationArray(
			ArrayList<String> locationArray) {
		locationArray.add("28.603251,77.228773");
	}

	/**
	 * Each country_codes entry is read as "dialDigits,countryCode". For example, an entry "1,US"
	 * with countryCode "US" gives "+1". The first entry whose trimmed second part matches wins.
	 * When none matches, the result stays "+91".
	 */
	public static String getCountryZipCode(Activity activity,
			String countryCode) {
		String CountryPhoneCode = "+91";
		String[] countryCodes = activity.getResources().getStringArray(
				R.array.country_codes);
		for (int i = 0; i < countryCodes.length; i++) {
			String[] parts = countryCodes[i].split(",");
			if (parts[1].trim().equals(countryCode.trim())) {
				CountryPhoneCode = "+" + parts[0];
				break;
			}
		}
		return CountryPhoneCode;
	}

	/**
	 * A number containing "+" is checked against each "+dialDigits" in country_codes order, and
	 * the first one found anywhere in the number wins. That code is stored as countryPhoneCode and
	 * every occurrence of it is removed from the number. Order matters: with "+1" listed before
	 * "+1242", the number "+12425551234" loses only "+1". A number without "+" is returned
	 * unchanged and "+91" is stored. A "+" number with no match is returned unchanged and the
	 * preference is left alone.
	 */
	public static String getCellNumberFromString(Activity activity,
			String cellNo) {
		if (cellNo.contains("+")) {
			String[] countryCodes = activity.getResources().getStringArray(
					R.array.country_codes);
			for (int i = 0; i < countryCodes.length; i++) {
				String[] parts = countryCodes[i].split(",");
				String countryPhoneCode = "+" + parts[0].trim();
				if (cellNo.contains(countryPhoneCode)) {
					CommonUtility.setApplicationPreferences(activity,
							"countryPhoneCode", countryPhoneCode);
					cellNo = cellNo.replace(countryPhoneCode, "");
					break;
				}
			}
		} else {
			CommonUtility.setApplicationPreferences(activity, "countryPhoneCode",
					"+91");
		}
		return cellNo;
	}

	/**
	 * A null or "0" preference falls back to "+91", and that default is also saved for later
	 * calls.
	 */
	public static String getCountryPhoneCode(Activity activity) {
		String countryPhoneCode = CommonUtility.getApplicationPreferences(activity, "countryPhoneCode");
		if (countryPhoneCode == null || countryPhoneCode.equals("0")) {
			CommonUtility.setApplicationPreferences(activity, "countryPhoneCode", "+91");
			countryPhoneCode = "+91";
		}
		return countryPhoneCode;
	}

	/**
	 * The code is prepended unless it already appears anywhere in cellNo. With "+91", "9876543210"
	 * becomes "+919876543210".
	 */
	public static String getCellNoWithCountryPhoneCode(Activity activity,
			String cellNo) {
		String countryPhoneCode = getCountryPhoneCode(activity);
		if (!cellNo.contains(countryPhoneCode)) {
			cellNo = countryPhoneCode + cellNo;
		}
		return cellNo;
	}

	/**
	 * Removes every occurrence of the stored code, not only a leading one.
	 */
	public static String removeCountryPhoneCodeFromCellNo(Activity activity,
			String cellNo) {
		String countryPhoneCode = getCountryPhoneCode(activity);
		cellNo = cellNo.replace(countryPhoneCode, "");
		return cellNo;
	}

	/**
	 * Returns false when address starts with the stored "City, State, Country" long names. It also
	 * returns false for the "CityShort, StateShort, CountryShort" form, or one beginning
	 * "CityShort, StateShort, ". Otherwise it returns true, so a bare city-level address is
	 * rejected while "12 Main Road, City, State, Country" passes. If any stored long name is "0",
	 * the address passes without comparison.
	 */
	public static boolean isValidAddress(Activity activity, String address,Address addressObj) {

		boolean result = false;

		String strCity = CommonUtility.getApplicationPreferences(activity, "srcCity");
		String strState = CommonUtility.getApplicationPreferences(activity, "srcState");
		String strCountry = CommonUtility.getApplicationPreferences(activity,"srcCountry");

		String strCityShortCode = CommonUtility.getApplicationPreferences(activity, "srcCityShortCode");
		String strStateShortCode = CommonUtility.getApplicationPreferences(activity, "srcStateShortCode");
		String strCountryShortCode = CommonUtility.getApplicationPreferences(activity, "srcCountryShortCode");

		if (!strCity.equals("0") && !strState.equals("0")
				&& !strCountry.equals("0")) {

			String addressToCompare = strCity + ", " + strState + ", "
					+ strCountry;

			if (address.equals(addressToCompare)
					|| address.indexOf(addressToCompare) == 0) {
				result = false;
			} else {
				// The short-code comparisons run only when all three short codes are stored. If
				// any is "0", the address passes at this point.
				if (!strCityShortCode.equals("0")
						&& !strStateShortCode.equals("0")
						&& !strCountryShortCode.equals("0")) {
					addressToCompare = strCityShortCode + ", "
							+ strStateShortCode + ", " + strCountryShortCode;

					if (address.equals(addressToCompare)
							|| address.indexOf(addressToCompare) == 0) {
						result = false;
					} else {
						addressToCompare = strCityShortCode + ", "
								+ strStateShortCode + ", ";

						if (address.equals(addressToCompare)
								|| address.indexOf(addressToCompare) == 0) {
							result = false;
						} else {

							result = true;
						}
					}
				} else {
					result = true;
				}
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Drops a trailing ", City, State, Country" built from the stored long names: "12 Main Road,
	 * City, State, Country" becomes "12 Main Road". It needs all three names stored and the suffix
	 * to match exactly, including case.
	 */
	public static String replaceCityStateCountry(Context context, String address) {

		String strCity = CommonUtility.getApplicationPreferences(context, "srcCity");
		String strState = CommonUtility.getApplicationPreferences(context, "srcState");
		String strCountry = CommonUtility.getApplicationPreferences(context,"srcCountry");

		if (!strCity.equals("0") && !strState.equals("0")
				&& !strCountry.equals("0")) {
			String addressToCompare = ", " + strCity + ", " + strState + ", "
					+ strCountry;

			if (address.endsWith(addressToCompare)) {
				address = address.replace(addressToCompare, "");
			}
		}

		return address;
	}

	/**
	 * Returns the distance in metres from the given point to the current pickup marker. It returns
	 * 0 when there is no marker yet.
	 */
	public static float getDistanceFromPreviousPickupLocation(Context context, double latitude, double longitude) {
		float distance = 0;
		if (CustomerMainActivity.pickupMarker == null) {
			return distance;
		}

		LatLng previousPickupLatLong = CustomerMainActivity.pickupMarker.getPosition();
		Location previousPickupLocation = new Location("A");
		previousPickupLocation.setLatitude(previousPickupLatLong.latitude);
		previousPickupLocation.setLongitude(previousPickupLatLong.longitude);

		// A stored latitude or longitude of exactly 0 is treated as no previous pickup. A marker
		// lying on the equator or the prime meridian therefore also gives 0.
		if (previousPickupLatLong.latitude == 0 || previousPickupLatLong.longitude == 0) {
			return distance;
		}

		Location currentPickupLocation = new Location("B");
		currentPickupLocation.setLatitude(latitude);
		currentPickupLocation.setLongitude(longitude);

		distance = currentPickupLocation.distanceTo(previousPickupLocation);

		return distance;
	}

	/**
	 * This is a plain substring test, so ", US" also accepts ", USA" and ", IN" also accepts any
	 * text starting with those letters after a comma. For example, "Main St, Austin, TX, USA"
	 * returns true.
	 */
	public static boolean filterAutoCompleteSearchResult(Context context,String addressToCompare) {

		return addressToCompare.contains(", India")
				|| addressToCompare.contains(", IN")
				|| addressToCompare.contains(", United States")
				|| addressToCompare.contains(", US");

	}

	public static void sendScreenNameToGoogleAnalytics(Activity activity, String screenName) {
		// The application object must be an AutocabApplication for this cast. The screen name set
		// on the tracker stays on it for later hits.
		Tracker tracker = ((AutocabApplication) activity.getApplication()).getTracker(AutocabApplication.TrackerName.APP_TRACKER);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	// Category, Action, Label can be same as per your requirements
	public static void sendEventToGoogleAnalytics(Activity activity,
			String screenName, String category, String action, String label) {

		// Every event is sent with a value of 1.
		Tracker tracker = ((AutocabApplication) activity.getApplication())
				.getTracker(AutocabApplication.TrackerName.APP_TRACKER);

		tracker.setScreenName(screenName);

		tracker.send(new HitBuilders.EventBuilder().setCategory(category)
				.setAction(action).setLabel(label).setValue(1L).build());
	}

	/**
	 * Adjusts an ETA using three preference values: a limit and two offsets. beforeRide picks the
	 * plain keys, otherwise the "BC" keys are used. With limit 5, below-offset 2 and above-offset
	 * 4: 3 gives 5, 5 gives 9, and 7 gives 11. A limit of 0 or less leaves minutes unchanged. All
	 * three preferences must hold integers.
	 */
	public static int calculateEtaMinutes(Activity activity, int minutes, boolean beforeRide) {
		int minutesLimit, minutesAboveLimit, minutesBelowLimit;

		if (beforeRide) {
			String minutesLimitStr = CommonUtility.getApplicationPreferences(activity, "minutesLimit");
			minutesLimit = Integer.parseInt(minutesLimitStr);

			String minutesAboveLimitStr = CommonUtility.getApplicationPreferences(activity, "minutesAboveLimit");
			minutesAboveLimit = Integer.parseInt(minutesAboveLimitStr);

			String minutesBelowLimitStr = CommonUtility.getApplicationPreferences(activity, "minutesBelowLimit");
			minutesBelowLimit = Integer.parseInt(minutesBelowLimitStr);
		} else {
			String minutesLimitStr = CommonUtility.getApplicationPreferences(activity, "minutesLimitBC");
			minutesLimit = Integer.parseInt(minutesLimitStr);

			String minutesAboveLimitStr = CommonUtility.getApplicationPreferences(activity, "minutesAboveLimitBC");
			minutesAboveLimit = Integer.parseInt(minutesAboveLimitStr);

			String minutesBelowLimitStr = CommonUtility.getApplicationPreferences(activity, "minutesBelowLimitBC");
			minutesBelowLimit = Integer.parseInt(minutesBelowLimitStr);
		}

		if (minutesLimit > 0) {
			if (minutes < minutesLimit) {
				minutes += minutesBelowLimit;
			} else {
				minutes += minutesAboveLimit;
			}
		}

		return minutes;
	}

	public static boolean allowLocationUpdate(Context context) {
		String pickupCityAllowed = CommonUtility.getApplicationPreferences(context, "pickupCityAllowed");

		// Unset ("0", or "") or an exact "YES" allows updates, and the match is case-sensitive.
		return pickupCityAllowed.equals("") || pickupCityAllowed.equals("0") || pickupCityAllowed.equals("YES");
	}

	/**
	 * Production is detected by a substring match of Constant.SERVICE_URL against three fixed
	 * hosts, including their scheme. Any other service URL counts as staging.
	 */
	public static boolean isProductionBuild() {
		if (Constant.SERVICE_URL.contains("http://api.ridenow.example")
				|| Constant.SERVICE_URL.contains("http://api1.ridenow.example")
				|| Constant.SERVICE_URL.contains("http://api2.ridenow.example")) {
			return true;
		}

		return false;
	}

	/**
	 * Chooses the launch event name, adding a "Staging" prefix outside production.
	 */
	public static String getOnLaunchEventStr() {
		return isProductionBuild() ? "OnLaunchEvent" : "StagingOnLaunchEvent";
	}
	public static String getOnRegisterEventStr() {
		return isProductionBuild() ? "OnRegisterEvent" : "StagingOnRegisterEvent";
	}

	/**
	 * Linear search by type name. It returns the first match, and null for a null list, a null
	 * type or no match.
	 */
	public static Vehicle getVehicleObjectByVehicleType(ArrayList<Vehicle> vehicleArray, String vehicleType) {

		if (vehicleArray == null || vehicleType == null) {
			return null;
		}

		for (Vehicle vehicle : vehicleArray) {
			if (vehicleType.equals(vehicle.getVehicleType())) {
				return vehicle;
			}
		}

		return null;
	}

	/**
	 * IDs are compared as strings, so "2" and "02" do not match. It returns the first vehicle with
	 * an equal ID, or null.
	 */
	public static Vehicle getVehicleObjectByVehicleId(ArrayList<Vehicle> vehicleArray, String vehicleId) {

		if (vehicleArray == null || vehicleId == null) {
			return null;
		}

		for (Vehicle vehicle : vehicleArray) {
			if (vehicleId.equals(vehicle.getVehicleID())) {
				return vehicle;
			}
		}

		return null;
	}

	/**
	 * Sets every count to "0" and rewrites every nearest-driver message to the "No ... available
	 * nearby" form.
	 */
	public static void resetAllVehicleCount(ArrayList<Vehicle> vehicleArray) {

		if (vehicleArray == null) {
			return;
		}
		for (Vehicle vehicle : vehicleArray) {
			vehicle.setCount("0");
		}

		clearNearestDriverMessage(vehicleArray);
	}

	/**
	 * Returns true as soon as one vehicle has a count above 0. A null or empty list gives false.
	 */
	public static boolean isVehicleExists(ArrayList<Vehicle> vehicleArray) {
		boolean result = false;

		if (vehicleArray == null) {
			return result;
		}

		for (Vehicle vehicle : vehicleArray) {
			if (vehicle.getCountInt() > 0) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Empties the strip by handing the adapter a new empty list and setting the list size to 0.
	 */
	public static void makeListViewEmpty(VehicleAdapter vehicleAdapter, HorizontalListView horizontalListView) {
		vehicleAdapter.updateAdapterList(new ArrayList<Vehicle>());
		horizontalListView.setListSize(0);
	}

	/**
	 * Finds the driver with the shortest OK duration in elementArray and returns a display
	 * message, which is also stored on the matching vehicle. A vehicleTypeInt of -1 searches every
	 * driver. A value above -1 is a vehicle ID and limits the search to that type. It returns ""
	 * for an unknown ID, the "No ... available" text when the type's count is 0 or no element
	 * fits, and null when the JSON cannot be read.
	 */
	public static String calculateNearestDriver(Activity activity, JSONArray elementArray, JSONArray driverArray, ArrayList<Vehicle> vehicleArray,
			int vehicleTypeInt) {
		

		Vehicle vehicle = null;
		String textToShow = "";

		if (vehicleTypeInt > -1)
		{
			// With the type "Taxi", the default text is "No taxi available nearby\nVehicle Type
			// TAXI".
			vehicle = AutocabUtility.getVehicleObjectByVehicleId(vehicleArray, vehicleTypeInt + "");
			if (vehicle == null) {
				return textToShow;
			}
			
			String vehicleTypeStr = vehicle.getVehicleType().toLowerCase();
			textToShow = "No " + vehicleTypeStr + " available nearby"
					+ "\nVehicle Type " + vehicleTypeStr.toUpperCase();

			if (vehicle.getCountInt() == 0) {
				vehicle.setNearestDriverMessage(textToShow);
				return textToShow;
			}
		}

		float minSeconds = -1;

		try {
			JSONObject jsonObj, durationJsonObj;
			String elementStatus;
			float minutes;
			int minVehicleType = 0;
			int minutesIndex = 0;
			int minIntValue = 0;
			float seconds = 0;
			String secondsStr = "";
			String minutesStr = "";
			
			for (int i = 0; i < elementArray.length(); i++) {
				jsonObj = elementArray.getJSONObject(i);
				elementStatus = jsonObj.getString("status");
				if (!elementStatus.equals("OK")) {
					continue;
				}
				durationJsonObj = jsonObj.getJSONObject("duration");
				// duration.value is read as seconds. It is parsed from its string form, so numeric
				// and quoted values both work.
				seconds = Float.parseFloat(durationJsonObj.getString("value"));

				// elementArray and driverArray are matched by index, so element i of one must
				// describe the driver at index i of the other.
				JSONObject driverObject = driverArray.getJSONObject(i);

				if (vehicleTypeInt == -1) {
					// A minSeconds of -1 means no candidate yet. Any OK element then takes over,
					// and later elements replace it only when strictly shorter, so ties keep the
					// earlier driver. The compared numbers are raw seconds, which orders the same
					// as minutes.
					if (minSeconds < 0) {
						minSeconds = seconds;
						minVehicleType = driverObject.getInt("vehicleType");
						minutesIndex = i;
					} else if (seconds < minSeconds) {
						minSeconds = seconds;
						minVehicleType = driverObject.getInt("vehicleType");
						minutesIndex = i;
					}
				} else if (vehicleTypeInt == driverObject.getInt("vehicleType"))
				{

					if (minSeconds < 0) {
						minSeconds = seconds;
						minVehicleType = driverObject.getInt("vehicleType");
						minutesIndex = i;
					} else if (seconds < minSeconds) {
						minSeconds = seconds;
						minVehicleType = driverObject.getInt("vehicleType");
						minutesIndex = i;
					}
				}
			}	

			// No OK element for the type asked, so there is no time to show: a type asked for keeps
			// its "No ... available" text, and any type gives the empty string.
			if (minSeconds < 0) {
				if (vehicle != null) {
					vehicle.setNearestDriverMessage(textToShow);
				}
				return textToShow;
			}

			if (vehicleTypeInt == -1) {
				// For the any-type search, the winning driver's vehicleType must equal some
				// vehicle ID in vehicleArray, because the message is built from that vehicle.
				vehicle = AutocabUtility.getVehicleObjectByVehicleId(vehicleArray, "" + minVehicleType);
			}

			String vehicleTypeStr = vehicle.getVehicleType().toLowerCase();

			// The winning element is re-read, and its value equals minSeconds.
			secondsStr = elementArray.getJSONObject(minutesIndex)
					.getJSONObject("duration").getString("value");

			seconds = Float.parseFloat(secondsStr);
			// Minutes round to nearest: 150 s gives 2.5 and rounds to 3, and 89 s gives 1.48 and
			// rounds to 1. Anything up to 60 s becomes 1 on the next step, including 20 s, which
			// would otherwise round to 0.
			minutes = seconds / 60;
			minIntValue = Math.round(minutes);
			
			
			//Return min 1 instead of 0 minute
			minIntValue = seconds <= 60 ? 1 : minIntValue;

			// The pre-ride offsets are applied after the 1-minute floor. With limit 5 and
			// below-offset 2, a 1-minute driver shows as 3 minutes.
			minIntValue = AutocabUtility.calculateEtaMinutes(activity, minIntValue, true);

			// Only exactly 1 takes the singular, so 0 or negative totals read "minutes".
			if (minIntValue == 1) {
				minutesStr = minIntValue + " minute";
			} else {
				minutesStr = minIntValue + " minutes";
			}

			// A specific type adds the "\nVehicle Type" line. The any-type message is the single
			// sentence, for example "Nearest taxi is 3 minutes away."
			if (vehicleTypeInt > -1) {
				textToShow = "Nearest " + vehicleTypeStr + " is " + minutesStr + " away." + "\nVehicle Type " + vehicleTypeStr.toUpperCase();
			} else {
				textToShow = "Nearest " + vehicleTypeStr + " is " + minutesStr + " away.";
			}

			vehicle.setNearestDriverMessage(textToShow);
		} catch (JSONException e) {
			e.printStackTrace();
			// Null, not "", marks a JSON failure. No message is stored on any vehicle in that
			// case.
			textToShow = null;
		}

		return textToShow;
	}

	/**
	 * Rewrites each vehicle's message to the same "No ... available nearby" text that
	 * calculateNearestDriver uses, built from the vehicle's own type.
	 */
	public static void clearNearestDriverMessage(ArrayList<Vehicle> vehicleArray) {
		if (vehicleArray == null) {
			return;
		}
		
		for (Vehicle vehicle : vehicleArray) {
			String vehicleTypeStr = vehicle.getVehicleType().toLowerCase();
			String textToShow = "No " + vehicleTypeStr + " available nearby"
					+ "\nVehicle Type " + vehicleTypeStr.toUpperCase();

			vehicle.setNearestDriverMessage(textToShow);
		}
	}

	public static void enableDisableVehicleInteraction(boolean enable) {
		// The flag is a static on VehicleAdapter, so it enables or disables every adapter instance
		// at once.
		VehicleAdapter.isEnabled = enable;
	}

	public static void setAutocabServicesNotAvailableMessage(Activity activity, TextView txtView_nearestauto) {

		// The text view is touched only when the partner id and service id are set and the app
		// flag is true. Otherwise it keeps whatever it showed.
		if (PromoNFareUtility.getPartnerId() != null && PromoNFareUtility.getServiceId() != null && PromoNFareUtility.getAppPrefFlag()) {
			Log.d("rLayout_waiting", "AutocabUtility PartnerId '" + PromoNFareUtility.getPartnerId() + "' ServiceId '"
					+ PromoNFareUtility.getServiceId() + "'");

			// A null city clears the label. Otherwise the message names the stored pickup city and
			// uses a smaller 12 sp size.
			String pickupSrcCity = CommonUtility.getApplicationPreferences(activity, "pickupSrcCity");
			if (pickupSrcCity == null) {
				txtView_nearestauto.setText("");
			} else {
				String message = "RideNow services are not available for " + pickupSrcCity;
				txtView_nearestauto.setText(message);
				txtView_nearestauto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}
		}
	}

	public static void setNearestDriverLabelText(TextView txtView_nearestauto, String text) {
		// Sets the size back to 16 sp, undoing the 12 sp used by the services-not-available
		// message.
		txtView_nearestauto.setText(text);
		txtView_nearestauto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	}

	/**
	 * Turns vehicle JSON into Vehicle objects in array order. The key names first pass through
	 * PromoNFareUtility.replaceVehicleDataKeys. Null or "" input gives null. A single entry
	 * missing a required key discards the whole list and also gives null.
	 */
	public static ArrayList<Vehicle> parseVehicleWebservice(String listStr) {
		ArrayList<Vehicle> list = null;

		if (listStr == null) {
			return list;
		} else if (listStr.equals("")) {
			return list;
		}
		String vehicleDataStr = PromoNFareUtility.replaceVehicleDataKeys(listStr);
		try {

			list = new ArrayList<Vehicle>();
			JSONArray jsonArray = new JSONArray(vehicleDataStr);
			JSONObject vehicleObjec;
			for (int i = 0; i < jsonArray.length(); i++) {
				vehicleObjec = jsonArray.getJSONObject(i);

				// count is optional
				String count = null;
				if (vehicleObjec.has("count")) {
					count = vehicleObjec.getString("count");
				}

				String vehicleId = vehicleObjec.getString("vehicleId");
				String vehicleType = vehicleObjec.getString("vehicleType");
				String vehicle_btn_icon_url = vehicleObjec.getString("vehicle_btn_icon_url");
				String vehicle_map_icon_url = vehicleObjec.getString("vehicle_map_icon_url");

				Vehicle vehicle = new Vehicle();

				// A missing count is set as null.
				vehicle.setCount(count);
				vehicle.setVehicleID(vehicleId);
				vehicle.setVehicleType(vehicleType);
				vehicle.setVehicle_map_icon_url(vehicle_map_icon_url);
				vehicle.setVehicle_btn_icon_url(vehicle_btn_icon_url);

				if (vehicleObjec.has("nearestDriverMessage")) {
					vehicle.setNearestDriverMessage(vehicleObjec.getString("nearestDriverMessage"));
				}

				list.add(vehicle);

			}

		} catch (JSONException e) {
			e.printStackTrace();
			list = null;
		}

		return list;
	}

	/**
	 * Writes the same key names that parseVehicleWebservice reads, in list order. A null or empty
	 * list stores "". In org.json, putting a null value removes the key, so a null count or
	 * message is simply left out.
	 */
	public static void saveVehicleArrayToPreference(Activity activity, ArrayList<Vehicle> vehicleArray, String preferenceName) {
		if (vehicleArray == null || vehicleArray.size() == 0) {
			//Reset
 			CommonUtility.setApplicationPreferences(activity, preferenceName, "");
			return;
		}

		try {
			JSONArray jsonArray = new JSONArray();
			JSONObject vehicleObjec;

			for (Vehicle vehicle : vehicleArray) {
				vehicleObjec = new JSONObject();

				vehicleObjec.put("count", vehicle.getCount());
				vehicleObjec.put("vehicleId", vehicle.getVehicleID());
				vehicleObjec.put("vehicleType", vehicle.getVehicleType());
				vehicleObjec.put("vehicle_btn_icon_url", vehicle.getVehicle_btn_icon_url());
				vehicleObjec.put("vehicle_map_icon_url", vehicle.getVehicle_map_icon_url());

				vehicleObjec.put("nearestDriverMessage", vehicle.getNearestDriverMessage());

				jsonArray.put(vehicleObjec);
			}

			Log.d("dynamic_vehicles", "vehicleArray " + jsonArray.toString());

			CommonUtility.setApplicationPreferences(activity, preferenceName,
					jsonArray.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the list with the one saved by the previous call, and overwrites the saved copy
	 * with the current list before comparing. Each call is therefore compared with the one before
	 * it. It returns true only when both lists have the same length and every position has the
	 * same vehicleId, vehicleType and both icon URLs. Counts and messages are not compared, and a
	 * reordered list returns false. A missing or invalid previous value returns false.
	 */
	public static boolean isSameAsPreviousVehicleArray(Activity activity, ArrayList<Vehicle> vehicleArray) {
		boolean result = true;

		String previousVehicleArrayStr = CommonUtility.getApplicationPreferences(activity, "previousVehicleArray");

		saveVehicleArrayToPreference(activity, vehicleArray, "previousVehicleArray");

		if (!CommonUtility.isValidPreferenceValue(previousVehicleArrayStr)) {
			return false;
		}

		try {
			JSONArray previousVehicleArray = new JSONArray(previousVehicleArrayStr);

			if (previousVehicleArray == null || previousVehicleArray.length() == 0) {
				return false;
			}

			if (previousVehicleArray.length() != vehicleArray.size()) {
				return false;
			}

			for (int i = 0; i < previousVehicleArray.length(); i++) {
				JSONObject previousVehicle = new JSONObject(previousVehicleArray.getString(i));
				Vehicle currentVehicle = vehicleArray.get(i);

				// vehicleId
				int previousVehicleId = previousVehicle.getInt("vehicleId");
				// The stored vehicleId is read as an int and compared with getVehicleIDInt, so "2"
				// and "02" count as equal here, unlike in getVehicleObjectByVehicleId.
				int currentVehicleId = currentVehicle.getVehicleIDInt();
				if (previousVehicleId != currentVehicleId) {
					return false;
				}

				// vehicleType
				String previousVehicleType = previousVehicle.getString("vehicleType");
				String currentVehicleType = currentVehicle.getVehicleType();
				if (!previousVehicleType.equals(currentVehicleType)) {
					return false;
				}

				// vehicle_btn_icon_url
				String previousVehicleButtonUrl = previousVehicle.getString("vehicle_btn_icon_url");
				String currentVehicleButtonUrl = currentVehicle.getVehicle_btn_icon_url();
				if (!previousVehicleButtonUrl.equals(currentVehicleButtonUrl)) {
					return false;
				}

				String previousVehicleMapIconUrl = previousVehicle.getString("vehicle_map_icon_url");
				String currentVehicleMapIconUrl = currentVehicle.getVehicle_map_icon_url();
				if (!previousVehicleMapIconUrl.equals(currentVehicleMapIconUrl)) {
					return false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Fits the image inside a square of maxImageSize while keeping its aspect ratio, by using the
	 * smaller of the two ratios. A 100x50 image with max 40 gives ratio min(0.4, 0.8) = 0.4, so
	 * 40x20. Smaller images are enlarged: 20x10 with max 40 becomes 40x20. A null image gives
	 * null.
	 */
	public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {

		if (realImage == null) {
			return null;
		}

		float ratio = Math.min(
				maxImageSize / realImage.getWidth(),
				maxImageSize / realImage.getHeight());

		int width = Math.round(ratio * realImage.getWidth());
		int height = Math.round(ratio * realImage.getHeight());

		Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width,
				height, filter);

		return newBitmap;

	}

	/**
	 * Runs only for a response with code "1" and a non-empty "vehicleData". It asks ImageLoader
	 * for the button and map icon of every vehicle. The bitmaps are not kept here; URLs that give
	 * no bitmap are logged.
	 */
	public static void downloadVehicleImages(Activity activity, JSONObject driverAroundResponseObj) {
		try {
			if (driverAroundResponseObj != null && driverAroundResponseObj.has("code") && driverAroundResponseObj.getString("code").equals("1")) {
				if (driverAroundResponseObj.has("vehicleData") && driverAroundResponseObj.getJSONArray("vehicleData").length() != 0) {
					ArrayList<Vehicle> vehicleArrayList = AutocabUtility.parseVehicleWebservice(driverAroundResponseObj.getString("vehicleData"));

					Log.d("dynamic_vehicles", "vehicleArrayList " + vehicleArrayList);

					ImageLoader imgLoader = new ImageLoader(activity);

					Bitmap bitmap = null;
					for (Vehicle vehicle : vehicleArrayList) {
						bitmap = imgLoader.getBitmap(vehicle.getVehicle_btn_icon_url());
						if (bitmap == null) {
							Log.d("dynamic_vehicles2", "not downloaded " + vehicle.getVehicle_btn_icon_url());
						}

						if (imgLoader.getBitmap(vehicle.getVehicle_map_icon_url()) == null) {
							Log.d("dynamic_vehicles2", "not downloaded " + vehicle.getVehicle_map_icon_url());
						}
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches the stored pickupSrcCity against each cityName in CustomerMainActivity.citiesArray,
	 * ignoring case, and returns that entry's cityId. It gives null when the preference is not
	 * valid, the array is null, no city matches, or an entry cannot be read.
	 */
	public static String getCurrentCityId(Context context) {
		String cityId = null;

		String cityName = CommonUtility.getApplicationPreferences(context, "pickupSrcCity");

		if (CommonUtility.isValidPreferenceValue(cityName)
				&& CustomerMainActivity.citiesArray != null) {

			String city;
			try {
				for (int i = 0; i < CustomerMainActivity.citiesArray.length(); i++) {
					city = CustomerMainActivity.citiesArray.getJSONObject(i)
							.getString("cityName");
					if (city.toLowerCase().equals(cityName.toLowerCase())) {
						cityId = CustomerMainActivity.citiesArray
								.getJSONObject(i).getString("cityId");
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return cityId; 

	}
}
