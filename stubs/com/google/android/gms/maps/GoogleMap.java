package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps Android API's GoogleMap (a renderer): keeps markers, camera and
 * listeners and calls the listeners as a map would; draws nothing. The my-location layer takes
 * the device location from android.location.LocationManager (GPS and network providers), so a
 * run or test sets it there. clickInfoWindow, clickMap and getMarkers let a run or test do what a
 * user's tap does.
 */
public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private Marker infoWindowMarker;
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener cameraChangeListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMapClickListener mapClickListener;
	private OnMapLoadedCallback mapLoadedCallback;
	private OnMyLocationChangeListener myLocationChangeListener;
	private LocationListener myLocationUpdates;

	GoogleMap(Context context) {
		this.context = context.getApplicationContext();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, holder);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
		infoWindowMarker = null;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		final CameraPosition position = camera;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(position);
				}
			}
		});
	}

	/** The camera jumps to the end of the animation, and the listener hears of it as after a move. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setMyLocationEnabled(boolean enabled) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (enabled && myLocationUpdates == null) {
			myLocationUpdates = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (myLocationChangeListener != null) {
						myLocationChangeListener.onMyLocationChange(location);
					}
				}
			};
			for (String provider : PROVIDERS) {
				if (locationManager.getAllProviders().contains(provider)) {
					locationManager.requestLocationUpdates(provider, 0, 0, myLocationUpdates, Looper.getMainLooper());
				}
			}
			// The layer starts from the last known fix: GPS, else network.
			Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last == null) {
				last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			final Location location = last;
			final LocationListener updates = myLocationUpdates;
			if (location != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (myLocationUpdates == updates) {
							updates.onLocationChanged(location);
						}
					}
				});
			}
		} else if (!enabled && myLocationUpdates != null) {
			locationManager.removeUpdates(myLocationUpdates);
			myLocationUpdates = null;
		}
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/** The map is ready once it exists: the callback runs from the main looper. */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null && mapLoadedCallback == callback) {
					callback.onMapLoaded();
				}
			}
		});
	}

	/** Markers are not tapped here: a tap on the map is clickMap. */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	/** What a marker asks of the map that added it. One info window at a time; its view comes from the adapter, getInfoWindow first. */
	private final Marker.Holder holder = new Marker.Holder() {
		@Override
		public void remove(Marker marker) {
			markers.remove(marker);
			showInfoWindow(marker, false);
		}

		@Override
		public void showInfoWindow(Marker marker, boolean show) {
			if (!show) {
				if (infoWindowMarker == marker) {
					infoWindowMarker = null;
				}
			} else if (markers.contains(marker)) {
				infoWindowMarker = marker;
				// The adapter's views are dropped here; the library draws them as the marker's
				// window.
				if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
					infoWindowAdapter.getInfoContents(marker);
				}
			}
		}

		@Override
		public boolean isInfoWindowShown(Marker marker) {
			return infoWindowMarker == marker;
		}
	};

	// What a user's taps do (for a run or a test)

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** A tap on the info window that is shown; false when that marker shows none. */
	public boolean clickInfoWindow(Marker marker) {
		if (marker == null || infoWindowMarker != marker) {
			return false;
		}
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
		return true;
	}

	/** A tap on the map away from markers: the shown info window closes, then the listener runs. */
	public void clickMap(LatLng point) {
		infoWindowMarker = null;
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}
}
