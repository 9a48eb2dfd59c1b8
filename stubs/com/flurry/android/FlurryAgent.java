package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Flurry analytics (an analytics service): sessions and events are logged, and the
 * names of the events are kept in memory (getEvents() shows them to a test). Nothing is sent.
 */
public final class FlurryAgent {
	private static final List<String> events = new ArrayList<String>();

	/**
	 * The API key is ignored here; the real agent uses it to identify the app to Flurry's service.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i("Flurry", "session start " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i("Flurry", "session end " + context.getClass().getSimpleName());
	}

	public static synchronized void onEvent(String eventName, Map<String, String> parameters) {
		events.add(eventName);
		Log.i("Flurry", "event " + eventName + " " + parameters);
	}

	/** The names of the events logged so far, oldest first (for tests). */
	public static synchronized List<String> getEvents() {
		return new ArrayList<String>(events);
	}
}
