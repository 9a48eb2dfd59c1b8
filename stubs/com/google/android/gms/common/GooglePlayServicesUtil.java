package com.google.android.gms.common;

import android.content.Context;

/** Stand-in for Play services' GooglePlayServicesUtil: the stand-ins in stubs/ are always there. */
public final class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// Fixed SUCCESS; the library checks the device's installed services.
		return ConnectionResult.SUCCESS;
	}
}
