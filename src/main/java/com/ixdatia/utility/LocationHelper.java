/*
 * Helpers for a ride's pickup and ETA data, all stored in application preferences through
 * CommonUtility. getAddress turns a coordinate into an address line and passes its city, state and
 * country to the autocomplete adapter. compareEtaRideId and getDurationMinutes both test the
 * current ride id from AutocabUtility ride info against the stored "etaRideId", which
 * getDurationMinutes rewrites once for each new ride. savelastPickuplocationOnLocal keeps a
 * capped, de-duplicated JSON array of pickup streets in a preference that
 * setLastPickupLocationArray reads back.
 */
package com.ixdatia.utility;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.util.Log;

import com.ixdatia.customer.PlacesAutoCompleteAdapter;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {

	/**
	 * Returns "" when offline, when no Address comes back, or on any exception. Otherwise only the
	 * first Address is used, with its second address line appended after a comma when present. The
	 * city is saved under "pickupSrcCity" even when pickupAdapter is null.
	 */
	public static String getAddress(Activity context,
			LatLng latLong, final PlacesAutoCompleteAdapter pickupAdapter) {
		String address = "";
		try {
			if(CommonUtility.isConnectingToInternet(context)){
				List<Address> list = AutocabUtility.getStringFromLocation(context,latLong.latitude, latLong.longitude,false);
				if(list.size()>0){
					Address add = list.get(0);
					String line = add.getAddressLine(0);
					if(add.getAddressLine(1)!=null)
						line += ", "+add.getAddressLine(1);
					String city = add.getLocality();
					String state = add.getAdminArea();
					String country = add.getCountryName();
					CommonUtility.setApplicationPreferences(context, "pickupSrcCity", city);
					address = line;
					if(pickupAdapter!=null){
					pickupAdapter.setCity(city);
					pickupAdapter.setState(state);
					pickupAdapter.setCountry(country);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * True only when the stored ride id parses to a positive int equal to the int in the
	 * "etaRideId" preference; a null or non-numeric ride id gives false. Once getDurationMinutes
	 * has run for a ride it has stored that id, so this then returns true.
	 */
	public static Boolean compareEtaRideId(Activity context) {
		Boolean compare = false;
		String rideId = AutocabUtility.getValueFromRideInfo(context, "rideId");
		if (rideId == null) {
			compare = false;
		} else {
			int realRideId = 0;
			try {
				realRideId = Integer.parseInt(rideId);
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
				compare = false;
				return compare;
			}
			if (realRideId > 0) {
				String etaRideIdStr = CommonUtility.getApplicationPreferences(
						context, "etaRideId");
				int etaRideId = Integer.parseInt(etaRideIdStr);
				if (realRideId != etaRideId) {
					compare = false;
				} else {
					compare = true;
				}
			} else {
				compare = false;
			}
		}
		return compare;
	}

	/**
	 * Converts duration into minutes by dividing by 60 and rounding, and anything under 60 becomes
	 * 1. Example: 150 gives round(2.5) = 3, and 20 gives 1. Without a numeric ride id the result
	 * is "".
	 */
	public static String getDurationMinutes(Activity context, float duration) {
		String mints = "";
		int mint = Math.round((duration / 60));
		if (duration < 60) {
			mint = 1;
		}
		String rideId = AutocabUtility.getValueFromRideInfo(context, "rideId");
		if (rideId == null) {
			mints = "";
		} else {
			int realRideId = 0;
			try {
				realRideId = Integer.parseInt(rideId);
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
				mints = "";
				return mints;
			}
			if (realRideId > 0) {
				String etaRideIdStr = CommonUtility.getApplicationPreferences(
						context, "etaRideId");
				int etaRideId = Integer.parseInt(etaRideIdStr);
				// For a ride not seen yet, the minutes pass once through
				// AutocabUtility.calculateEtaMinutes and the ride id is stored, so later calls for
				// the same ride skip this adjustment.
				if (realRideId != etaRideId) {
					mint = AutocabUtility.calculateEtaMinutes(context, mint,
							false);
					CommonUtility.setApplicationPreferences(context,
							"etaRideId", rideId);
				}
			}
			Log.d("longclick", "duration " + duration + ", " + mint);
			String sMint = "" + mint;
			// Pads to two digits only when duration exceeds 60, so 150 gives "03" while exactly 60
			// gives "1".
			if (duration > 60) {
				if (mint < 10)
					sMint = "0" + mint;
			}
			mints = sMint;
		}
		return mints;
	}

	public static void savelastPickuplocationOnLocal(Context context,
			JSONObject response) {
		if (response != null) {
			String srcStreet = CommonUtility.getStringFromJsonObject(response,
					"srcStreet");
			if (!srcStreet.equals("")) {
				String locationsCr = CommonUtility.getApplicationPreferences(
						context, "savelastPickuplocationOnLocal");
				JSONArray jLoacation = null;
				try {
					// A stored value of "0" is treated as no saved list yet.
					if (locationsCr.equals("0"))
						jLoacation = new JSONArray();
					else
						jLoacation = new JSONArray(locationsCr);
					boolean isLocationExists = false;
					for (int i = 0; i < jLoacation.length(); i++) {
						String location = jLoacation.getString(i);
						if (location.equals(srcStreet)) {
							isLocationExists = true;
							break;
						}
					}
					Log.d("ridecancellation","before "+jLoacation.length()+" : "+jLoacation.toString());
					if (!isLocationExists) {
						// The list holds at most 15 streets: when it already has 15, the oldest at
						// index 0 is dropped before appending, so the newest street always sits
						// last.
						if (jLoacation.length() > 14)
							jLoacation = CommonUtility.removeJsonArrayItem(
									jLoacation, 0);
						jLoacation.put(srcStreet);
					}
					Log.d("ridecancellation","after "+jLoacation.length()+" : "+jLoacation.toString());
					CommonUtility.setApplicationPreferences(context,
							"savelastPickuplocationOnLocal",
							jLoacation.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void setLastPickupLocationArray(Context context,
			ArrayList<String> savedFavList) {
		String locationsCr = CommonUtility.getApplicationPreferences(context,
				"savelastPickuplocationOnLocal");
		JSONArray jLoacation = null;
		// Appends the stored streets, oldest first, onto the caller's list without clearing it; a
		// "0" value means nothing is stored.
		if (savedFavList != null && !locationsCr.equals("0")) {
			try {
				jLoacation = new JSONArray(locationsCr);
				for (int i = 0; i < jLoacation.length(); i++) {
					String location = jLoacation.getString(i);
					savedFavList.add(location);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
