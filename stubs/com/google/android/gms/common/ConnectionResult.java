package com.google.android.gms.common;

/** Stand-in for Play services' ConnectionResult: the stand-in services always connect. */
public final class ConnectionResult {
	public static final int SUCCESS = 0;

	public boolean hasResolution() {
		// Fixed false; the library checks for a resolution intent.
		return false;
	}
}
