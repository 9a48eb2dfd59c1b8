package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (a push service): register() gives a registration id made
 * from the app's package and the sender ids, with no network. deliver() hands a push to the app
 * as the service would: it starts the app's push handler, com.ixdatia.customer.gcm.GcmMessageHandler,
 * with the push's extras.
 */
public class GoogleCloudMessaging {
	private static final String HANDLER = "com.ixdatia.customer.gcm.GcmMessageHandler";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		String key = context.getPackageName() + ":" + TextUtils.join(",", senderIds);
		// Never throws IOException here; the library throws it when the service can't be reached.
		return "standin-" + UUID.nameUUIDFromBytes(key.getBytes("UTF-8"));
	}

	/** A push arriving for the app (for a run or a test). */
	public static void deliver(Context context, Bundle extras) {
		Intent intent = new Intent().setClassName(context, HANDLER).putExtras(extras);
		context.startService(intent);
	}
}
