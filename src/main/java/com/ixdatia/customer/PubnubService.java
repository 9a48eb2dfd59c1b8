/*
 * Keeps a Pubnub subscription open on the channel name stored in application preferences and
 * routes incoming JSON messages. onCreate builds the client, each start request runs a
 * PushListener task that subscribes with PushReceiver as the callback, and onDestroy unsubscribes
 * from the channel read again from preferences. PushReceiver drops driverLocation messages and
 * saves a changed driver contact into the stored ride info. Other JSON messages go out as a
 * broadcast when CustomerMainActivity is on top, or start that activity otherwise.
 */
package com.ixdatia.customer;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.Constant;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PubnubService extends Service {

	/**
	 * Created in onCreate, which the service lifecycle runs before onStart and onDestroy, so both
	 * can use it.
	 */
	Pubnub pubnub;

	String PUSHCHANNEL = "androidsample";
	/**
	 * One receiver instance handles the messages for every subscribe this service makes.
	 */
	PushReceiver mPushReceiver = new PushReceiver();
	/**
	 * Starts out pending; onStart executes it and swaps in a new one once it has finished.
	 */
	PushListener mPushListener = new PushListener();

	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and runs only through start requests.
		return null;
	}

	public void onCreate() {
		super.onCreate();
		pubnub = new Pubnub(Constant.PUBNUB_PUB_KEY, Constant.PUBNUB_SUB_KEY,
				Constant.PUBNUB_SECTRET_KEY, "", false,
				getApplicationContext());
	}

	@SuppressWarnings("deprecation")
	public void onDestroy() {
		super.onDestroy();
		
		Log.d("kill", "PubnubService Destroyed");

		// Stop listening on the stored channel.
		HashMap<String, Object> args = new HashMap<String, Object>();
		// The channel is read from preferences again rather than kept from onStart, so a changed
		// preference changes which channel is left.
		String channel = CommonUtility.getApplicationPreferences(getApplicationContext(), "channel_name");
		args.put("channel",channel);
		pubnub.unsubscribe(args);

	}

	@SuppressWarnings({ "deprecation", })
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);

		// An AsyncTask can be executed only once, so a finished listener must be replaced before a
		// repeat start.
		if (mPushListener.getStatus() == AsyncTask.Status.FINISHED) {
			mPushListener = new PushListener();
		}
		// A listener that is still running is left alone, so repeated start requests do not run a
		// second subscribe alongside it.
		if (mPushListener.getStatus() != AsyncTask.Status.RUNNING) {
			String channel = CommonUtility.getApplicationPreferences(getApplicationContext(), "channel_name");		
			mPushListener.execute(channel);
		}

	}

	/**
	 * To check whether the top activity is CustomerMainActivity or not.
	 * 
	 * @return true if it is CustomerMainActivity, false otherwise.
	 */
	public Boolean checktopMostActivity() {
		try {
			ActivityManager am = (ActivityManager) getApplicationContext()
					.getSystemService(Context.ACTIVITY_SERVICE);

			List<ActivityManager.RunningTaskInfo> taskInfo = am
					.getRunningTasks(1);

			// getRunningTasks(1) returns at most the front task. An empty list throws here, and
			// the catch then leads to false.
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			String className = componentInfo.getClassName();
			Log.e("Top Activity", className);
			// Only an exact match on the full class name returns true; any other name or any
			// exception gives false.
			if (className.equals("com.ixdatia.customer.CustomerMainActivity"))
				return true;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return false;
	}

	class PushListener extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {

				HashMap<String, Object> args = new HashMap<String, Object>(2);
				args.put("channel", arg0[0]);
				args.put("callback", mPushReceiver);
				pubnub.subscribe(args);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The task returns TRUE even when subscribe threw, and onStart never reads the result.
			return Boolean.TRUE;
		}

	}

	class PushReceiver implements Callback {

		@SuppressWarnings("deprecation")
		private void generateNotification(Context context, String title,
				String message, Uri uri) {
			int icon = R.drawable.ic_launcher;
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, message, when);
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
			PendingIntent contentIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, notificationIntent, 0);
			notification.contentIntent = contentIntent;
			notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
			notification.extras.putCharSequence(Notification.EXTRA_TEXT, message);
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 1 makes each new notification replace the one shown before.
			nm.notify(1, notification);
			
		}

		public boolean subscribeCallback(String channel, Object message) {
			try {
				// Messages are ignored while pubnub is disabled.
				// While disabled, every message is dropped and false is returned.
				if(!CustomerMainActivity.enablePubnub){
					return false;
				}
				if (message instanceof JSONObject) {
					Log.e("Pubnub Received", message.toString());
					JSONObject jsonobj = (JSONObject) message;
					// getString throws when "purpose" is missing; the catch below logs it and the
					// method returns true.
					String strpurpose = jsonobj.getString("purpose");
					if (strpurpose.equals("driverLocation")) {
						return false;
					} else if (strpurpose.equals("driverNumberChanged")) {	
						String strRideInfo = CommonUtility.getApplicationPreferences(getApplicationContext(),"rideInfo");
						// A stored value of "0" is skipped. Otherwise the saved ride JSON is
						// parsed, given the new driverContact and written back.
						if(!strRideInfo.equals("0")){
							JSONObject rideObj = new JSONObject(strRideInfo);
							rideObj.put("driverContact", jsonobj.getString("driverContact"));
							CommonUtility.setApplicationPreferences(getApplicationContext(), "rideInfo", rideObj.toString());
						}
						return false;
					}
					Log.d("pubnubreceived", jsonobj.toString());
					// The message is either broadcast only to this package or passed to a newly
					// started CustomerMainActivity as the pndata extra.
					if (checktopMostActivity()) {
		                Intent i = new Intent("com.ixdatia.customer.SOME_MESSAGE");
		               i.putExtra("message", jsonobj.toString());
		               i.setPackage(getPackageName());
		               sendBroadcast(i);
					} else {
						Intent in = new Intent(PubnubService.this,
								CustomerMainActivity.class);
						// NEW_TASK is needed to start an activity from a service context, and
						// CLEAR_TOP reuses an existing CustomerMainActivity in the task.
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						in.putExtra("pndata", jsonobj.toString());
						PubnubService.this.startActivity(in);

					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("exception in pubnub received", e.toString());
			}
			// Non-JSON messages and forwarded JSON messages both end here with true; only the
			// early branches above return false.
			return true;
		}

		public void errorCallback(String channel, Object message) {
			Log.e("ErrorCallback", "Channel:" + channel + "-"
					+ message.toString());
		}

		public void connectCallback(String channel) {
			Log.e("ConnectCallback", "Connected to channel :" + channel);
		}

		public void reconnectCallback(String channel) {
			Log.e("ReconnectCallback", "Reconnected to channel :" + channel);
		}

		public void disconnectCallback(String channel) {
			Log.e("DisconnectCallback", "Disconnected to channel :" + channel);
		}

	}
}
