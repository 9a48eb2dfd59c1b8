/*
 * Background service that follows the device location through the Play services location client
 * and publishes each usable fix. onCreate builds a one-minute high-accuracy request and connects;
 * onConnected then registers for updates with that request. Each start command checks whether a
 * ride is running and, if the request's interval does not match that state, disconnects, retunes
 * the request and reconnects so the new settings are registered. Each fix with nonzero latitude
 * and longitude is saved to preferences and announced with a broadcast.
 */
package com.ixdatia.customer;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class GpsReadingService extends Service implements LocationListener,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	/**
	 * Created in onCreate; updates are requested only from onConnected.
	 */
	private LocationClient mLocationClient;
	/**
	 * Its interval doubles as the current mode: 60000 ms while idle, 10000 ms during a ride.
	 */
	private LocationRequest mLocationRequest;

	@Override
	public void onCreate() {

		mLocationRequest = LocationRequest.create();
		if (mLocationRequest != null) {
			mLocationRequest
					.setInterval(60000L);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			mLocationRequest
					.setFastestInterval(60000L);

			mLocationClient = new LocationClient(getApplicationContext(), this,
					this);
			mLocationClient.connect();
		}
	}

	@Override
	public void onStart(Intent intent, int startid) {
		if (mLocationRequest == null) {
			mLocationRequest = LocationRequest.create();
			if (mLocationRequest == null) {
				return;
			}
		}

		if (!mLocationClient.isConnected())
			mLocationClient.connect();

		// Slow updates while no ride is running, fast updates during a ride
		if (AutocabUtility.isRideRunning(getApplicationContext()) == false) {
			// Retuning happens only on a mode change, so repeated start commands in the same state
			// leave the connection alone.
			if (mLocationRequest.getInterval() != 60000L) {
				// Disconnecting and reconnecting makes onConnected run again, which re-registers
				// updates with the changed request.
				mLocationClient.disconnect();
				mLocationRequest
						.setInterval(60000L);
				mLocationRequest
						.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				mLocationRequest
						.setFastestInterval(60000L);
				mLocationClient.connect();
			}

		} else {
			if (mLocationRequest.getInterval() != 10000L) {
				mLocationClient.disconnect();
				mLocationRequest
						.setInterval(10000L);
				mLocationRequest
						.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				// During a ride updates come about every 10 s, but may arrive as often as every 1
				// s.
				mLocationRequest
						.setFastestInterval(1000L);
				mLocationClient.connect();
			}

		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult conn) {
		if (!conn.hasResolution()) {
			Log.i("info", "No resolution is available");
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.i("info", "Location Client is Connected");
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
		// The availability check is only logged and does not change behaviour.
		Log.e("info", "Service Connect status :: " + isServicesConnected());
	}

	@Override
	public void onDisconnected() {
		Log.e("info", "Location Client is Disconnected");
	}

	@Override
	public void onLocationChanged(Location location) {
		// A fix lying exactly on the equator or prime meridian is dropped along with null ones,
		// e.g. latitude 0.0 with longitude 12.3.
		if (location == null || location.getLatitude() == 0
				|| location.getLongitude() == 0)
			return;
		CommonUtility.setApplicationPreferences(getApplicationContext(),
				"srcLong", "" + location.getLongitude());
		CommonUtility.setApplicationPreferences(getApplicationContext(),
				"srcLat", "" + location.getLatitude());
		Intent i = new Intent(
				"com.ixdatia.customer.LOCATION_CHANGED");
		// The broadcast carries no extras; the coordinates travel only through the saved
		// preferences.
		sendBroadcast(i);

	}

	/**
	 * Checks whether Google Play services is available.
	 * 
	 * @return true if Google Play services is available, otherwise false
	 */
	private boolean isServicesConnected() {

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			return true;
			// Google Play services was not available for some reason
		} else {
			return false;
		}
	}

	@Override
	public void onDestroy() {
		mLocationClient.disconnect();
		super.onDestroy();
	}
}
