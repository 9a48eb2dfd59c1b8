package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (an analytics service): each hit sent is logged and kept
 * in memory with the screen name set at the time ("screenName"); getHits() shows them to a test.
 * Nothing is sent.
 */
public class Tracker {
	private final String trackingId;
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Has no effect here; the library then collects the advertising id with each hit.
	 */
	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("screenName", screenName);
		hits.add(hit);
		Log.i("Analytics", trackingId + " " + hit);
	}

	/** The hits sent so far, oldest first (for tests). */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
