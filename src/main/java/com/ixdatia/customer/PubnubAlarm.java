package com.ixdatia.customer;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixdatia.utility.AutocabUtility;

/**
 * Alarm receiver that restarts the pubnub service while a ride is running.
 */
public class PubnubAlarm extends BroadcastReceiver {
	NotificationManager nm;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only restarts the service while a ride is running; otherwise the alarm is logged and
		// ignored.
		if (!AutocabUtility.isRideRunning(context)) {
			Log.d("kill", "return from alarm");
		} else {
			Intent myIntent = new Intent(context, PubnubService.class);
			context.startService(myIntent);
			context.startService(new Intent(context, GpsReadingService.class)); // fast during the ride
		}
	}
}
