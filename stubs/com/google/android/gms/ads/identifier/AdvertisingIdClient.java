package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Stand-in for Play services' AdvertisingIdClient (an ad service): a random id made once and kept in the app's own preferences; nothing is sent. */
public final class AdvertisingIdClient {

	public static final class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * Any thread works here; the library throws IllegalStateException when called on the main
	 * thread.
	 */
	public static synchronized Info getAdvertisingIdInfo(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
		String id = preferences.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString("id", id).commit();
		}
		return new Info(id);
	}
}
