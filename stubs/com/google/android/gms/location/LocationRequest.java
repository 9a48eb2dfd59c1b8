package com.google.android.gms.location;

/** Stand-in for Play services' LocationRequest: the interval and priority of location updates. */
public final class LocationRequest {
	/**
	 * A stub value; the library's constant is 100.
	 */
	public static final int PRIORITY_HIGH_ACCURACY = 1;

	private long interval;
	private long fastestInterval;
	private int priority;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long millis) {
		interval = millis;
	}

	public void setFastestInterval(long millis) {
		fastestInterval = millis;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
