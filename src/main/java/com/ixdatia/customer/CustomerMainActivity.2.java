package com.ixdatia.customer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdatia.horizontallistview.HorizontalListView;
import com.ixdatia.horizontallistview.VehicleAdapter;
import com.ixdatia.imgloader.ImageLoader;
import com.ixdatia.model.Vehicle;
import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.JsonPostRequestServices;
import com.ixdatia.utility.PromoNFareUtility;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CustomerMainActivity extends FragmentActivity { 

	public static PopupAdapter popupAdapter = null;
	public static Marker pickupMarker = null;
	public static boolean isActivityRunning = true;
	public static boolean enablePubnub = true;
	public static boolean isUserTypingInSearchBar = false;
	public static ArrayList<Vehicle> vehicleArrayList=null;
	private GoogleMap mMap;
	HorizontalListView horizontalListView;
	private String rideConfirm = "normal";
	private int rideType = 1;
	private RelativeLayout rLayout_confirm = null;
	private RelativeLayout rLayout_waiting = null;
	TextView textview_rideId = null;
	TextView txtDriverName, txtLicentNo; 
	TextView txtView_nearestauto ;

	LocationManager locationManager = null;
	ImageButton btnSetting = null;
	InstantAutoComplete autoCompView = null;
	private RatingBar ratingBarRide=null;
	MessageReceiver messageReceiver = new MessageReceiver();

	boolean isdragingmarkerStarted = false;
	boolean isApplicationLoaded = false;
	boolean isRightMenuClosed = false;
	boolean isCurrentLocationSamePickupLocation = true;

	TextView locationCounterTextView = null;
	int locationCounter = 0;

	GetAutoCabAsync getAutoCabAsync = null;
	OnLocationChangedAsync onLocationChangedAsync = null;
	boolean canLocationUpdate = true;
	ImageButton applyPromoCodeImageButton = null;

	TextView promoCodeTextView = null;

	ProgressDialog updateLocationProgressDialog = null;

	Dialog driver_rejected_alert = null;
	Button btnNext = null;
	Button btnPrevious = null;
	ArrayList<Vehicle> previousVehicleArray = new ArrayList<Vehicle>();
	VehicleAdapter vehicleAdapter = null;
	public int mSelectedItem = 0;

	String vehicleCity = null;

	Boolean isPushMessageDisplayed = true;
		
/**
 * Only a response whose "code" is "1" changes state; a missing or empty "vehicleData" clears the
 * list and shows the no-drivers label instead.
 */
public void getVehicleArrayFromResponse(JSONObject driverAroundResponseObj){
		

		try 
		{
			if (driverAroundResponseObj != null) 
			{
				if (driverAroundResponseObj.has("code")) 
				{	
					String strFelCode = driverAroundResponseObj.getString("code");
				
					if (strFelCode.equals("1")) 
					{

						/**
						 Parsing vehicle for create vehicle buttons
						 */
						if (!driverAroundResponseObj.has("vehicleData")
								|| driverAroundResponseObj.getJSONArray("vehicleData").length() == 0) 
						{
							vehicleArrayList.clear();
							resetVehicleHorizontalListView();

							AutocabUtility.setNearestDriverLabelText(txtView_nearestauto, "Drivers are not available");
							return;
						}
						
						// Stores vehicle array in global variable
						vehicleArrayList.clear();
						vehicleArrayList = AutocabUtility.parseVehicleWebservice(driverAroundResponseObj.getString("vehicleData"));
						
						Log.d("dynamic_vehicles", "vehicleArrayList "+vehicleArrayList);
						
						for (Vehicle vehicle : vehicleArrayList) {
							
							// A missing count is treated as "0".
							if (vehicle.getCount() == null) {
								vehicle.setCount("0");
							}
							
							if (vehicle.getNearestDriverMessage() == null) {
								String vehicleTypeStr = vehicle.getVehicleType().toLowerCase();
								// Default message, e.g. type "Auto" gives "No auto available
								// nearby" and "Vehicle Type AUTO" on a second line.
								String textToShow = "No "+vehicleTypeStr+" available nearby" + "\n" + "Vehicle Type "+vehicleTypeStr.toUpperCase();
								vehicle.setNearestDriverMessage(textToShow);
							}
						}
						
						String pickupSrcCity = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "pickupSrcCity");						
						// A change of pickup city, or the first response, resets the selection to
						// the first vehicle of the new list.
						if (vehicleCity == null || !vehicleCity.equals(pickupSrcCity)) {
							vehicleCity = pickupSrcCity;
							rideType = vehicleArrayList.get(0).getVehicleIDInt();
							mSelectedItem = 0;
						}
						
						// Initial rideType is -1 then set to first vehicle id as default
						if (rideType == -1) {
							rideType = vehicleArrayList.get(0).getVehicleIDInt();
							mSelectedItem = 0;
						}
						
						// Saves vehicle array to preference
						AutocabUtility.saveVehicleArrayToPreference(this, vehicleArrayList, "vehicleArray");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		
	}
		
	/** Creates vehicle buttons.
	 */
	
	public void createVehicleButtons(String vehicleJsonArrayStr) {
		Log.d("dynamic_vehicles", "vehicleJsonArrayStr "+vehicleJsonArrayStr);
		// Buttons are rebuilt only when the city changed, nothing was shown yet, or the list
		// differs from the previous one; otherwise the current buttons and selection are left
		// untouched.
		if (vehicleArrayList != null && vehicleArrayList.size() != 0)
		{
			String pickupSrcCity = CommonUtility.getApplicationPreferences(this, "pickupSrcCity");
			
			if ((vehicleCity == null || !vehicleCity.equals(pickupSrcCity)) || previousVehicleArray.size() <= 0 || 
					!AutocabUtility.isSameAsPreviousVehicleArray(CustomerMainActivity.this, vehicleArrayList)) {
				
				// Saves vehicle json array to preference
				CommonUtility.setApplicationPreferences(this, "previousVehicleArray", 
						PromoNFareUtility.replaceVehicleDataKeys(vehicleJsonArrayStr));
						
				vehicleCity = pickupSrcCity;
				
				// Copy rather than keep the reference: getVehicleArrayFromResponse clears
				// vehicleArrayList in place, which would otherwise also empty the list the adapter
				// shows.
				previousVehicleArray = new ArrayList<Vehicle> (vehicleArrayList);
				resetVehicleHorizontalListView();
				
				Log.d("dynamic_vehicles", "vehicleArrayList "+vehicleArrayList.toString());
	            
	            vehicleAdapter.updateAdapterList(previousVehicleArray);
	            horizontalListView.setListSize(vehicleArrayList.size());

	            // The next and previous buttons appear only when there are more than three
	            // vehicles.
	            if (vehicleArrayList.size() > 3) {
	            	btnNext.setVisibility(View.VISIBLE);
	            	btnPrevious.setVisibility(View.VISIBLE);
	            }
	            else {
	            	btnNext.setVisibility(View.INVISIBLE);
	            	btnPrevious.setVisibility(View.INVISIBLE);
	            }

				 if (!AutocabUtility.isVehicleExists(vehicleArrayList)) {
					 setNearestDriverLabelValue();
				 }
			}
        }else {
        	resetVehicleHorizontalListView();
        	
            AutocabUtility.setNearestDriverLabelText(txtView_nearestauto, "Drivers are not available");
        }
	}

	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed by back or by an outside touch; the user must choose Yes
		// or No.
		builder.setMessage(
				"Your location services seems to be disabled. Please enable it to get your current location. Do you want it enabled?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog, final int id) {
								startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void onLocationChanged() {

		if (locationCounterTextView == null) {
			locationCounterTextView = (TextView) findViewById(R.id.locationCounterTextView);	
		}
		
		locationCounter++;
		
		double lng = Double.parseDouble(CommonUtility.getApplicationPreferences(getApplicationContext(), "srcLong"));
		double lat = Double.parseDouble(CommonUtility.getApplicationPreferences(getApplicationContext(), "srcLat"));

		final LatLng currentLatLng = new LatLng(lat, lng);
		
		try {

			// UI changes are posted to the UI thread, so this method may be called from another
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					locationCounterTextView.setText(locationCounter
							+ "," + lat + "," + lng + "," + AutocabUtility.isRideRunning(getApplicationContext()) + "," + AutocabUtility.isRideStarted(getApplicationContext()));

					if (AutocabUtility.isRideStarted(getApplicationContext()) && AutocabUtility.isRideRunning(getApplicationContext())) {
						
						// The driver marker is not moved while the driver-rejected dialog is
						// showing.
						if (driver_rejected_alert == null || !driver_rejected_alert.isShowing()) {
							Log.d("setDriverPositionOnMap", "setDriverPositionOnMap"+" "+Thread.currentThread().getStackTrace()[2].getLineNumber());

							AutocabUtility.setDriverPositionOnMap(getApplicationContext(), mMap, ""+lat, ""+lng, null, vehicleArrayList);
						}

					}
				}
			});

			final float previousPickupDistance = AutocabUtility.getDistanceFromPreviousPickupLocation(getApplicationContext(), lat, lng);

			// Once the fix is within 500 of the previous pickup, as measured by
			// getDistanceFromPreviousPickupLocation, the "current location" progress dialog is
			// dismissed.
			if (previousPickupDistance <= 500) {
				dismissCurrentLocationProgressDialog();
			}

			// The pickup follows the device only while the user is not typing or dragging the
			// marker, the pickup still equals the current location and no ride is running.
			if (!isUserTypingInSearchBar 
					&& !isdragingmarkerStarted 
					&& canLocationUpdate && isCurrentLocationSamePickupLocation && !AutocabUtility.isRideRunning(getApplicationContext())) {

				// Only one pickup update is allowed until canLocationUpdate is set back to true,
				// which onResume does; while it is false, later fixes only refresh the debug text
				// and the driver marker.
				canLocationUpdate = false;


				CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLong", "" + lng);
				CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLat", "" + lat);


				// If the previous location request is still running while its progress dialog is
				// shown, the network is flagged as slow and the user is told before that request
				// is cancelled.
				if (onLocationChangedAsync != null && !onLocationChangedAsync.isRequestCompleted) {
					try {
						if (updateLocationProgressDialog != null && updateLocationProgressDialog.isShowing()) {
							JsonPostRequestServices.updateNetPerformance(true);

							CommonUtility.ShowAlertWithMessageInUI(this,
									"Message", "Internet is too slow.");
						}

						dismissCurrentLocationProgressDialog();
						onLocationChangedAsync.cancel(true);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// Any unfinished drivers-around request is cancelled so that only the request for
				// the new pickup remains.
				if (getAutoCabAsync != null && !getAutoCabAsync.isRequestCompleted) { 
					try {
						getAutoCabAsync.cancel(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// When offline no request is sent, and canLocationUpdate stays false, so nothing
				// is retried until the next onResume.
				if (!CommonUtility.isConnectingToInternet(this)) {
					dismissCurrentLocationProgressDialog();
				} else {

					onLocationChangedAsync = new OnLocationChangedAsync(currentLatLng);
					onLocationChangedAsync.execute();
				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Puts the screen into the waiting state: the ride is marked not started with status 0, the
	 * waiting panel replaces the confirm panel and pickup editing is locked.
	 */
	void pendingRequest() {
		CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted", "false");
		AutocabUtility.setRideStatus(getApplicationContext(), 0);
		
		rideConfirm = "pendingRequest";
		autoCompView.setEnabled(false);
		enablePickBtns(false);

		String generatedRideId = AutocabUtility.getValueFromRideInfo(getApplicationContext(), "generatedRideId");
		textview_rideId.setText("Ride ID : " + generatedRideId);
		rLayout_waiting.setVisibility(View.VISIBLE);
		rLayout_confirm.setVisibility(View.INVISIBLE);

		// pickupMarker is static and may not have been created yet.
		if (pickupMarker!=null) {
			pickupMarker.hideInfoWindow();
			pickupMarker.setDraggable(false);	
		}
		
		
		popupAdapter.isClicked = false;
		autoCompView.setEnabled(false);
	}

	@Override
	public void onDestroy() {		
		CommonUtility.setApplicationPreferences(this, "searchText", autoCompView.getText().toString());

		// For a pending request, the ride type and the time of leaving, in "MM/dd/yyyy HH:mm:ss"
		// form, are saved so the waiting state can be restored.
		if (rideConfirm.equals("pendingRequest")) {
			long dtMili = System.currentTimeMillis();
			Date dt = new Date(dtMili);
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

			CommonUtility.setApplicationPreferences(this, "rideType", "" + rideType);
			CommonUtility.setApplicationPreferences(this, "watingprogressTime", format.format(dt));
		}
		
		unregisterReceiver(messageReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Static flag, read without an instance, that tells whether this screen is in the
		// foreground.
		isActivityRunning = false;
		CommonUtility.setApplicationPreferences(this, "searchText", autoCompView.getText().toString());
		// The ride type is saved on every pause, not only while a request is pending.
		CommonUtility.setApplicationPreferences(this, "rideType", "" + rideType);
		if (rideConfirm.equals("pendingRequest")) {
			CommonUtility.setApplicationPreferences(this, "rideType", "" + rideType);
			long dtMili = System.currentTimeMillis();
			Date dt = new Date(dtMili);
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			CommonUtility.setApplicationPreferences(this, "watingprogressTime", format.format(dt));
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("push", "onNewIntent()");
		
		// The push payload is rebroadcast to the receiver registered in onResume, and the extra is
		// removed so the same intent is not handled twice.
		if (intent.hasExtra("pndata")) {
			isPushMessageDisplayed = true;
			
			Log.d("push", "strPnData12 " + intent.getExtras().getString("pndata"));
			String strPnData = intent.getExtras().getString("pndata");
			Intent i = new Intent("com.ixdatia.customer.SOME_MESSAGE");
			i.putExtra("message", strPnData);
			
			sendBroadcast(i);

			intent.removeExtra("pndata");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		isActivityRunning = true;

		getIntent();
		
		// The first resume does the full setup; later resumes either show an applied promo code or
		// start a fresh location update.
		if (!isApplicationLoaded) {

			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	        
	        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	         
	        if (!isGPSEnabled){
				buildAlertMessageNoGps();
			}
			
			try {
				
				// A push that launched the activity is handled directly; messageCallBack drops it
				// when pubnub is disabled or the map is not ready yet.
				if (getIntent().hasExtra("pndata")) {
					String strPnData = getIntent().getExtras().getString("pndata");
					
					Log.d("push", "strPnData1213 " + strPnData);
					messageCallBack(strPnData, 0);
					getIntent().removeExtra("pndata");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			new GetCurrentStatusAsync(false).execute();
			new GetConfigurationAsync().execute();

			identifyMissingInitialInfo();

			resumeUpdateDeviceInfoWebserviceTimer();
		} else {

			// When a promo code was just applied, this resume does not start a location refresh.
			if (PromoCodeActivity.promoCodeFlag != null && PromoCodeActivity.promoCodeFlag) {
				if (PromoCodeActivity.promoCode != null) {						
					if (applyPromoCodeImageButton != null) {
						applyPromoCodeImageButton.setVisibility(View.GONE);
						promoCodeTextView.setVisibility(View.VISIBLE);
						promoCodeTextView.setText("Promo : "+PromoCodeActivity.promoCode);
					}
				}
			} else if (!isUserTypingInSearchBar && !isdragingmarkerStarted && isCurrentLocationSamePickupLocation && !AutocabUtility.isRideRunning(getApplicationContext())) {
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

				// Allows the next location fix to set the pickup again, with a progress dialog
				// until it does.
				canLocationUpdate = true;
				showCurrentLocationProgressDialog();

				identifyMissingInitialInfo();
			}

		}
		
		isApplicationLoaded = true;
		
		if (AutocabUtility.isRideRunning(getApplicationContext()) && AutocabUtility.isRideStarted(getApplicationContext())) {
			AutocabUtility.setDriverPositionOnMap(getApplicationContext(), mMap, "", "", null, vehicleArrayList);
			Log.d("setDriverPositionOnMap", "setDriverPositionOnMap"+" "+Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
		
		// The receiver must be registered here to receive the broadcasts sent from onNewIntent.
		registerReceiver(messageReceiver, new IntentFilter("com.ixdatia.customer.SOME_MESSAGE"));

		if (RideCancellationActivity.cancelRide) {
			logCancelRideToGA();

		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back to this screen always shows the settings button as closed.
		btnSetting.setBackgroundResource(R.drawable.setting_btn);
		isRightMenuClosed = true;
		
	}

	void confirmedRequest(int from) {
		try {
			rideConfirm = "confirmRequest";
			String s = CommonUtility.getApplicationPreferences(this, "rideInfo");
			JSONObject jsonObject = new JSONObject(s);

			// Get vehicle number
			
			if (jsonObject.has("vehicleNo")) {
				txtLicentNo.setText(jsonObject.getString("vehicleNo"));
			} else{
				txtLicentNo.setText("");
			}

			// A missing "driverName" throws JSONException; it is caught below, so the panels stay
			// as they were.
			txtDriverName.setText(jsonObject.getString("driverName"));

			String driverImageUrl = CommonUtility.getStringFromJsonObject(jsonObject, "driverImage");
			// An empty image URL leaves the profile image unchanged; otherwise the placeholder
			// shows while it loads.
			if(!driverImageUrl.equals("")){
				ImageLoader imgLoader = new ImageLoader(getApplicationContext());
				ImageView imgProfile = (ImageView) findViewById(R.id.image_profile);
				imgLoader.DisplayImage(driverImageUrl, R.drawable.user_pick_icon, imgProfile);		
			}

			CommonUtility.getStringFromJsonObject(jsonObject, "driverLat");
			CommonUtility.getStringFromJsonObject(jsonObject, "driverLong");

			CommonUtility.getStringFromJsonObject(jsonObject, "srcLat");
			CommonUtility.getStringFromJsonObject(jsonObject, "srcLong");

			Log.d("calcutedistance", "calcutedistance "+ jsonObject);

			String driver_rating=CommonUtility.getStringFromJsonObject(jsonObject, "driver_rating");

			
			if(!driver_rating.equals("")){
				// A rating that is not a number throws NumberFormatException, which is also caught
				// before the panels are switched.
				ratingBarRide.setRating(Float.parseFloat(driver_rating));
			}

			rLayout_waiting.setVisibility(View.GONE);
			rLayout_confirm.setVisibility(View.VISIBLE);
			enablePickBtns(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}
	// Calls the drivers-around-me webservice and returns its response
	public JSONObject callAutoCabArroundMeWebService(int vehicleType) {

		String pickupLat = CommonUtility.getApplicationPreferences(getApplicationContext(), "pickUpLat");
		String pickupLong = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "pickUpLong");

		String lat = CommonUtility.getApplicationPreferences(this, "srcLat");
		String lng = CommonUtility.getApplicationPreferences(this, "srcLong");

		ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();

		String strUserId = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userId");

		arrayList.add(new BasicNameValuePair("userId", strUserId));
		
		// The current location is sent when the pickup coordinates are both empty or both "0".
		if ((pickupLat.length() == 0 && pickupLong.length() == 0) 
				|| (pickupLat.equals("0") && pickupLong.equals("0"))) {
			arrayList.add(new BasicNameValuePair("srcLat", lat));
			arrayList.add(new BasicNameValuePair("srcLong", lng));
		} else {
			arrayList.add(new BasicNameValuePair("srcLat", pickupLat));
			arrayList.add(new BasicNameValuePair("srcLong", pickupLong));
		}
		
		// Address priority: the popup's address, then the saved current address unless it is "0"
		// or empty, then the search box text.
		if (popupAdapter.addressStr != null && !popupAdapter.addressStr.equals("")) {
			arrayList.add(new BasicNameValuePair("address", popupAdapter.addressStr));			
		} else {
			String currentAddress = CommonUtility.getApplicationPreferences(this, "CurrentAddress");
			if (!currentAddress.equals("0") && !currentAddress.equals("")) {
				arrayList.add(new BasicNameValuePair("address", currentAddress));
			} else {
				arrayList.add(new BasicNameValuePair("address", autoCompView.getText().toString()));
			}
		}
		
		String pickupSrcCity = CommonUtility.getApplicationPreferences(this, "pickupSrcCity");
		arrayList.add(new BasicNameValuePair("cityName", pickupSrcCity));


		// A positive vehicle type marks the call as part of a ride request.
		if(vehicleType > 0){
			arrayList.add(new BasicNameValuePair("isForRequest", "1"));
		}
		
		arrayList.add(new BasicNameValuePair("partner", PromoNFareUtility.getPartnerId()));
		arrayList.add(new BasicNameValuePair("service", PromoNFareUtility.getServiceId()));

		
		JSONObject jsonObject = JsonPostRequestServices.getDataWithURL(this, arrayList, getResources().getString(R.string.drives_arround_me_method));

		return jsonObject;
	}	
	
	public void messageCallBack(final String strMessage, final int calledFrom) {
		
		// Messages that arrive while pubnub is disabled or before the map exists are dropped, not
		// queued.
		if (enablePubnub && mMap != null) {
		runOnUiThread(new Runnable() {
			public void run() {
				
				executePubnubMessage(strMessage);
				
			}
		});
		}
	}
}
