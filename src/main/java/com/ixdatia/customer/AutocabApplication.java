/*
 * Application subclass that registers the sharing library's entity loader at startup, keeps a
 * static list of activities so screens can be closed together, and hands out analytics trackers
 * cached per tracker name. Activities join the list through add; finishAll finishes and empties
 * it, while goToRoot keeps only the first entry. getTracker creates a tracker on the first request
 * for a name and returns that same tracker afterwards.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.ixdatia.utility.Constant;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.socialize.ShareUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AutocabApplication extends Application {	
    
	public enum TrackerName {
	    APP_TRACKER,
	    GLOBAL_TRACKER,
	    ECOMMERCE_TRACKER,
	  }
	static private String PROPERTY_ID="UA-00000000-1";
	static  private String PROPERTY_ID_PRODUCTION ="UA-00000000-2";
	
	
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	public AutocabApplication() {
		super();
		
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		ShareUtils.setEntityLoader(new AncEntityLoader());
	}
	/**
	 * Static and shared by the whole app; add, finishAll and goToRoot use no locking, and an entry
	 * stays listed until finishAll or goToRoot removes it.
	 */
	public static ArrayList<Activity> activities = new ArrayList<Activity>();
	public static void add(Activity activity){
		activities.add(activity);
		Log.d("btnSetting","add activity activities.size() "+activities.size());
	}
	public static void finishAll(){
		for (int i = 0; i < activities.size(); i++) {
			Activity activity_Loc = activities.get(i);
			activity_Loc.finish();
		}
		activities.clear();
	}
	
	/**
	 * With two or more entries, finishes every one past index 0 and keeps index 0 as the sole
	 * entry.
	 */
	public static void goToRoot(){
		if(activities.size()>1){
			for (int i = 1; i < activities.size(); i++) {
				activities.get(i).finish();
			}
			// The first entry is read before clear so it can be put back as the only one.
			Activity activity_top = activities.get(0);
			activities.clear();
			activities.add(activity_top);
		}
	}
	/**
	 * Synchronized, so concurrent calls for one name create at most one tracker.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
	    if (!mTrackers.containsKey(trackerId)) {

	      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	      Tracker t;
	      // The property id depends only on whether the service URL contains this fixed host
	      // string; any other URL gets PROPERTY_ID.
	      if(Constant.SERVICE_URL.contains("http://api.taxiservice.example")){
	  	      t = analytics.newTracker(PROPERTY_ID_PRODUCTION);
	      }else{
	    	  t = analytics.newTracker(PROPERTY_ID);
	      }
	    

	      t.enableAdvertisingIdCollection(false);
	      
	      mTrackers.put(trackerId, t);

	    }
	    return mTrackers.get(trackerId);
	  }
	
}
