package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Stand-in for Play services' LocationClient (a device): hands on to android.location.LocationManager
 * (GPS and network providers, at the request's interval), so a run or test sets the location
 * there (e.g. with Robolectric's shadow location manager). connect() reports onConnected from the
 * main looper; disconnect() stops the updates.
 */
public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean connecting;
	private boolean connected;
	private android.location.LocationListener updates;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	public void connect() {
		if (connecting || connected) {
			return;
		}
		connecting = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (connecting) {
					connecting = false;
					connected = true;
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
		if (updates != null) {
			locationManager.removeUpdates(updates);
			updates = null;
		}
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Works before connect() here and uses only the interval; the library throws
	 * IllegalStateException when not connected and honours priority and fastest interval.
	 */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		if (updates != null) {
			locationManager.removeUpdates(updates);
		}
		updates = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		for (String provider : PROVIDERS) {
			if (locationManager.getAllProviders().contains(provider)) {
				locationManager.requestLocationUpdates(provider, request.getInterval(), 0, updates, Looper.getMainLooper());
			}
		}
	}
}
