package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in for Google Analytics (an analytics service): makes Trackers that keep their hits in memory; nothing is sent. */
public final class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
