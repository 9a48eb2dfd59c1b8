/*
 * Broadcast receiver that, when a ride is marked running, schedules a repeating wake-up alarm that
 * fires PubnubAlarm every five minutes; when no ride is running it only logs.
 */
package com.ixdatia.customer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixdatia.utility.AutocabUtility;

public class BootReceiver extends BroadcastReceiver {
	AlarmManager am;
	Context context = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		// am must be set before setRepeatingAlarm runs, because the ride-running branch uses it.
		am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);			
		this.context = context;
		setRepeatingAlarm(context);
	}

	public void setRepeatingAlarm(Context context) {
		if (AutocabUtility.isRideRunning(context) == false) {
			Log.d("BootReceiver", "setRepeatingAlarm ride not running");
		}else{
			Log.d("BootReceiver", "setRepeatingAlarm ride running");
			Intent intent = new Intent(context, PubnubAlarm.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					4565, intent,PendingIntent.FLAG_CANCEL_CURRENT);
			// The first alarm fires at once, then every 5 * 60 * 1000 = 300000 ms.
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5 * 60 * 1000,
					pendingIntent);
		}
	}
}
