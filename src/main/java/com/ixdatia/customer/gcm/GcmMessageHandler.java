/*
 * Turns each incoming push message into a system notification. onHandleIntent logs every extra and
 * wraps the "title" extra in a small JSON payload. If a title is present, it posts an
 * auto-cancelling notification; tapping it opens CustomerMainActivity with that payload in the
 * "pndata" extra. Each notification takes a new id from a counter shared across the process. The
 * same id is used as the PendingIntent request code, so notifications neither replace each other
 * nor share a payload.
 */
package com.ixdatia.customer.gcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.ixdatia.customer.CustomerMainActivity;
import com.ixdatia.customer.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GcmMessageHandler extends IntentService 
{
	
	/**
	 * Created in onCreate on the main thread, so runnables posted from the worker thread in
	 * onHandleIntent run on the main thread.
	 */
	private Handler handler;
	/**
	 * Static, so ids keep rising across intents for as long as the process lives.
	 */
	private static final AtomicInteger idCounter = new AtomicInteger();
	String mes;
	
	public GcmMessageHandler() {super("GcmMessageHandler");}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		handler = new Handler();
	}
	// Unique id per notification so several can be shown at once
	
    public static int getID() {
    	  // The first id is 1, and incrementAndGet keeps ids distinct across threads.
    	  return idCounter.incrementAndGet();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Bundle extras = intent.getExtras();
		// Each extra is logged with its value and class.
		for (String key : extras.keySet()) {
		      Object value = extras.get(key);
		      Log.d("push", String.format("%s %s (%s)", key,
		          value.toString(), value.getClass().getName()));
		    }
		long when = System.currentTimeMillis();
		String title = extras.getString("title");
		String jsonTitle = title;
		if(title!=null)
		{
			// The title is escaped as a JSON string because it is spliced into the JSON by hand. For
			// example, say "hi" becomes say \"hi\", and a backslash or line break is escaped too.
			jsonTitle=JSONObject.quote(title);
			// quote also wraps the result in double quotes, and this substring removes only that
			// outer pair.
			jsonTitle=jsonTitle.substring(1, jsonTitle.length() - 1);
		}
		// When title is null, data holds the text null, but it is only used inside the title check
		// below.
		String data="{\"message\":\""+jsonTitle+"\",\"purpose\":\"generalNotification\"}";

		// Pushes without a title produce no notification.
		if(title!=null){	
		Context context = getApplicationContext();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification.Builder(context).setTicker(title).setSmallIcon(R.drawable.app_icon)
				.setWhen(when).build();				
				
		String titleApp = context.getString(R.string.app_name);
	
			Intent notificationIntent = new Intent(context, CustomerMainActivity.class);
			notificationIntent.putExtra("pndata",data);
			// Together these flags bring an existing CustomerMainActivity to the top and deliver
			// the intent to it instead of stacking a new copy.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			int notificationID = GcmMessageHandler.getID();
			// A distinct request code per notification keeps each PendingIntent separate, and
			// FLAG_UPDATE_CURRENT replaces extras if a matching one exists.
			PendingIntent pendingintent = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			notification.contentIntent = pendingintent;
			// The app name is the heading and the pushed title is the body text.
			notification.extras.putCharSequence(Notification.EXTRA_TITLE, titleApp);
			notification.extras.putCharSequence(Notification.EXTRA_TEXT, title);
			// FLAG_AUTO_CANCEL removes the notification when it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			mNotificationManager.notify(notificationID, notification);
		}
		
	}
	public void showToast(){
	      // Toasts must be shown from a looper thread, so this posts to the main-thread handler.
	      handler.post(new Runnable() {
	          @Override
	          public void run() 
	          {
	              Toast.makeText(getApplicationContext(),mes, Toast.LENGTH_LONG).show();
	          }
	      });

	}
	public Boolean checktopMostActivity()
	{
		try 
		{
	    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	    // This reads the most recent task, and any exception, such as an empty list, makes the
	    // method return false.
	    List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
	    String topActivityInfo =taskInfo.get(0).topActivity.getClassName();
	    Log.e("Top Activity", topActivityInfo);
	    if(topActivityInfo.equals("com.ixdatia.customer.CustomerMainActivity"))
	    {
	    	return true;
	    }
	    else
	    	return false;
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
		return false;
	}

	private static void generateNotification(Context context, String message,String status, String id, Intent intent2) {
	}

}
