/*
 * Shows a splash layout and, after SPLASH_TIME milliseconds, routes by the stored
 * "userLoginStatus" preference, then finishes itself. onStart also logs a one-time launch event to
 * Flurry with the device id and, when available, the advertising id. The "onLaunchEventFlurry"
 * preference marks that event as done, and isFlurryEventStarted lets onStop end only a session
 * this screen started.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;

public class SplashActivity extends Activity {

	/**
	 * Delay in milliseconds, 4000 here, before initialize runs.
	 */
	private static final int SPLASH_TIME = 4000;
	private Boolean isFlurryEventStarted = false;
	/**
	 * Created while the activity is constructed on the main thread, so the delayed initialize also
	 * runs there.
	 */
	private final Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spashscreen_layout);
		
		//HANDLER to run after specific time
		try {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					initialize();				
				}
			}, SPLASH_TIME);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Leaving the splash (back, or a rotation that makes a new one) drops the pending route.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Status "0" opens registration, "1" the main screen, and "2" registration confirmation with
	 * the commingFromSplash extra set to "1". Any other value opens nothing, and the splash still
	 * finishes.
	 */
	public void initialize(){
		String userStatus = CommonUtility.getApplicationPreferences(SplashActivity.this, "userLoginStatus");
		if (userStatus.equals("0")) {

			Intent intent = new Intent(SplashActivity.this,RegisterCustomerActivity.class);
			startActivity(intent);

		}else if (userStatus.equals("1")) {

			Intent intent = new Intent(SplashActivity.this,CustomerMainActivity.class);
			startActivity(intent);

		}else if (userStatus.equals("2")) {

			Intent intent = new Intent(SplashActivity.this,ConfirmRegistrationActivity.class);
			intent.putExtra("commingFromSplash", "1");
			startActivity(intent);

		} 
		finish();
	}
	
	public void logFlurryEvent(){
		String temp = CommonUtility.getApplicationPreferences(SplashActivity.this, "onLaunchEventFlurry");
		// Runs until the preference reads "true". The thread writes it only after the event is
		// sent, so a failure leaves it unset and the event is tried again on the next start.
		if(!temp.equals("true")){
			isFlurryEventStarted = true;
			Log.d("FlurryEvent","on start");
			FlurryAgent.onStartSession(SplashActivity.this, "YOUR_FLURRY_API_KEY");

			Thread launchEventThread = new Thread(){
				@Override
				public void run(){
					try {
						// getAdvertisingIdInfo blocks and may not be called on the main thread, so
						// it runs on this separate thread.
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
						HashMap<String,String> parameters = new HashMap<String,String>();
						String androidId = CommonUtility.getUniqueDeviceId(SplashActivity.this);
						parameters.put("ANDROID_ID", androidId);
						if(adInfo!=null){
							parameters.put("ADVERTISING_ID", adInfo.getId());
						}
						FlurryAgent.onEvent(AutocabUtility.getOnLaunchEventStr(), parameters);
						Log.d("FlurryEvent","parameters "+parameters);
						CommonUtility.setApplicationPreferences(SplashActivity.this, "onLaunchEventFlurry", "true");
					}catch (Exception e) {
						e.printStackTrace();
					}						
				}
			};
			launchEventThread.start();
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Events are logged on Activity Start
		String temp = CommonUtility.getApplicationPreferences(SplashActivity.this, "onLaunchEventFlurry");
		Log.d("FlurryEvent","onLaunchEventFlurry pref - "+temp);
		logFlurryEvent();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the session only if logFlurryEvent started one, and clears the flag so a later
		// onStop does not end it twice.
		if(isFlurryEventStarted){
			Log.d("FlurryEvent","on stop");
			FlurryAgent.onEndSession(this);
			isFlurryEventStarted = false;
		}
	}

}
