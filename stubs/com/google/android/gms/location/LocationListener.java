package com.google.android.gms.location;

import android.location.Location;

/** Stand-in for Play services' location LocationListener: hears the fixes a LocationClient hands on. */
public interface LocationListener {
	void onLocationChanged(Location location);
}
