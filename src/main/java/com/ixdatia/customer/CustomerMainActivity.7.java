package com.ixdatia.customer;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixdatia.horizontallistview.HorizontalListView;
import com.ixdatia.horizontallistview.VehicleAdapter;
import com.ixdatia.model.Vehicle;
import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.PayTmUtility;
import com.ixdatia.utility.PromoNFareUtility;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.paytm.pgsdk.PaytmMerchant;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CustomerMainActivity extends FragmentActivity {
	public static String androidId;
	public static Marker pickupMarker = null;
	private GoogleMap mMap;
	InstantAutoComplete autoCompView = null;
	private int rideType = 1;
	String vehicleName;
	String vehicleCity = null;
	HorizontalListView horizontalListView;
	public static boolean isUserTypingInSearchBar = false;
	public static ArrayList<Vehicle> vehicleArrayList = null;
	VehicleAdapter vehicleAdapter = null;
	TextView txtView_nearestauto;
	JSONObject receivedObject = null;
	boolean isdragingmarkerStarted = false;
	boolean isCurrentLocationSamePickupLocation = true;

	public static PopupAdapter popupAdapter;
	

	void clearNearestDriverLabel() {
		if (AutocabUtility.allowLocationUpdate(this)) {
			AutocabUtility.setNearestDriverLabelText(txtView_nearestauto, "");
		} else {
			AutocabUtility.makeListViewEmpty(vehicleAdapter,
					horizontalListView);
		}
	}

	/**
	 * Returns false without touching preferences or buttons while partner id, service id or the
	 * app preference flag is missing. Returns true when either city preference is still "0" or the
	 * city is "(null)". Otherwise the result is true only on a case-insensitive match, and the
	 * outcome is stored and applied through allowCity.
	 */
	public boolean showRestrictedCityAlert() {
		boolean isCityAllowed = false;
		if (PromoNFareUtility.getPartnerId() == null
				|| PromoNFareUtility.getServiceId() == null
				|| !PromoNFareUtility.getAppPrefFlag()) {
			return isCityAllowed;
		}
		String allowedCities = CommonUtility.getApplicationPreferences(this, "allowedCities");
		String pickupSrcCity = CommonUtility.getApplicationPreferences(this, "pickupSrcCity");
		String cityArray[] = null;
		if (allowedCities.equals("0") || pickupSrcCity.equals("0")
				|| pickupSrcCity.equals("(null)")) {
			// No city restriction known yet
			return true;
		} else {
			// split takes a regex, so the pipe is escaped. "Pune|Mumbai" gives two entries.
			cityArray = allowedCities.split("\\|");
			Log.d("dragdemo", "allowedCities "+allowedCities);
			Log.d("dragdemo", "cityArray "+cityArray);
			isCityAllowed = false;
			for (int i = 0; i < cityArray.length; i++) {
				String city = cityArray[i];
				Log.d("dragdemo", "city '" + city + "' pickupSrcCity '"
						+ pickupSrcCity + "'");
				if (city.equalsIgnoreCase(pickupSrcCity)) {
					isCityAllowed = true;
					break;
				}
			}
		}

		if (isCityAllowed == true) {
			Log.d("dragdemo", "city is allowed");
			boolean isAllowAutocabCalls = AutocabUtility.allowLocationUpdate(this
					.getApplicationContext());
			CommonUtility.setApplicationPreferences(this, "showRestrictedCityAlert", "NO");
			CommonUtility.setApplicationPreferences(this, "pickupCityAllowed", "YES");
			// When allowLocationUpdate is false, the CALLDRIVERSAROUNDME path also runs
			// GetAutoCabAsync once. Otherwise only the buttons are enabled.
			if (isAllowAutocabCalls == false) {
				allowCity("CALLDRIVERSAROUNDME");
			} else {
				allowCity("YES");
			}
		} else {
			CommonUtility.setApplicationPreferences(this, "pickupCityAllowed", "NO");
			allowCity("NO");

			Log.d("dragdemo", "city is not allowed");
			// The alert shows once per run of disallowed cities. The flag is set to "YES" after
			// showing it and reset to "NO" as soon as an allowed city is matched.
			if (!(CommonUtility.getApplicationPreferences(this, "showRestrictedCityAlert")
					.equals("YES"))) {
				Log.d("", "inside if showRestrictedCityAlert");
				String message = "Ixdatia services are not available for "
						+ pickupSrcCity;
				Log.d("rLayout_waiting", "Customer main - PartnerId '"
						+ PromoNFareUtility.getPartnerId() + "' ServiceId '"
						+ PromoNFareUtility.getServiceId() + "'");
				CommonUtility.ShowAlertWithMessage(this, "Alert", message);
				CommonUtility.setApplicationPreferences(this, "showRestrictedCityAlert",
						"YES");
				clearNearestDriverLabel();
			}
		}
		return isCityAllowed;
	}

	/**
	 * Any value other than the two named ones, "NO" included, disables requests and clears the
	 * vehicle list and city.
	 */
	void allowCity(String allowed) {
		if (allowed.equals("CALLDRIVERSAROUNDME")) {
			enableRideRequestButtons(true);
			new GetAutoCabAsync(false, 0).execute();
		} else if (allowed.equals("YES")) {
			enableRideRequestButtons(true);
		} else {
			enableRideRequestButtons(false);
			resetVehicleHorizontalListView();
			vehicleCity = "";
			AutocabUtility.setAutocabServicesNotAvailableMessage(this, txtView_nearestauto);
		}
	}

	void addPickupMarkerInGoogleMap(LatLng latlng) {

		// Redrawing happens only when no search text is being typed, no marker drag has started
		// and no ride is running. mMap.clear() removes every marker and overlay, not just the
		// previous pin. popupAdapter is static and is dereferenced here, so it must be assigned
		// before this runs.
		if (mMap != null && isUserTypingInSearchBar != true
				&& isdragingmarkerStarted == false
				&& AutocabUtility.isRideRunning(getApplicationContext()) != true) {
			mMap.clear();
			pickupMarker = mMap.addMarker(new MarkerOptions()
					.position(latlng)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.pin_red))
					.title("Tap To Set Pickup Location").draggable(false));
			popupAdapter.isClicked = false;
			pickupMarker.setPosition(latlng);
			pickupMarker.showInfoWindow();
			pickupMarker.setDraggable(false);
		}
	}

	/**
	 * Runs identifyMissingInitialInfo once after 15 000 ms; it does not repeat. new Handler()
	 * binds to the calling thread's Looper, so call this from the main thread.
	 */
	void resumeGetAllCitiesWebserviceTimer() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				identifyMissingInitialInfo();
			}

		}, 15 * 1000);
	}

	/**
	 * After 1 s, device info is sent only if the OS release or app version differs from the stored
	 * values, or device_id is absent.
	 */
	void resumeUpdateDeviceInfoWebserviceTimer() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				String pref_device_version = CommonUtility.getApplicationPreferences(
						CustomerMainActivity.this, "pref_device_version");
				String pref_app_version = CommonUtility.getApplicationPreferences(
						CustomerMainActivity.this, "pref_app_version");
				String device_version = "" + android.os.Build.VERSION.RELEASE;
				String app_version = getResources().getString(
						R.string.app_version);
				Boolean isDeviceIdExists = CommonUtility
						.isApplicationPreferenceExists(
								CustomerMainActivity.this, "device_id");
				if (isDeviceIdExists == true) {
					Log.d("deviceinfo", "device exists");
				}
				if (!device_version.equals(pref_device_version)
						|| !app_version.equals(pref_app_version)
						|| isDeviceIdExists == false) {
					new UpdateDeviceInfoAsync().execute();
					Log.d("deviceinfo", "os version "
							+ android.os.Build.VERSION.RELEASE + ", app version "
							+ getResources().getString(R.string.app_version));
				}
			}
		}, 1000);
	}

	public void requestPinkAuto() {

		if (preRequestCheck() == true) {
			rideType = 1;
			isCurrentLocationSamePickupLocation = false;
			enablePickBtns(false);
			new GetAutoCabAsync(true, rideType).execute();
		}
	}

	public void requestForRideByRideType(Vehicle vehicle) {

		if(preRequestCheck() == true) {
			rideType = vehicle.getVehicleIDInt();
			// rideType is persisted as a string, so "3" for vehicle id 3.
			CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "rideType", rideType+"");
			vehicleName=vehicle.getVehicleType();
			isCurrentLocationSamePickupLocation = false;
			enablePickBtns(false);
			new GetAutoCabAsync(true, rideType).execute();
		}
	}

	/**
	 * Checks run in order: connectivity, non-empty pickup text, then pickUpLat not "0". The first
	 * failure alerts, calls cancelRide and returns false without running the later checks.
	 */
	public boolean preRequestCheck(){
		boolean isRequestCallAllowed = false;
		if (CommonUtility.isConnectingToInternet(this) == false) {

			CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this,
					"Alert", getResources().getString(R.string.network_error));
			cancelRide();

		} else if (autoCompView.getText().toString().trim().length() == 0) {
			CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert",
					"Location can not be empty.");
			cancelRide();
		} else if (CommonUtility.getApplicationPreferences(this.getApplicationContext(),
				"pickUpLat").equals("0")) {
			CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert",
					"Please set pickup location.");
			cancelRide();
		}else {
			isRequestCallAllowed = true;
		}
		return isRequestCallAllowed;
	}

	private PaytmPGService Service = null;
	ImageButton btnRateDriver = null;
	ImageButton btnCancelDriverRating = null;
	RatingBar driverRatingBar = null;
	Button payByCashButton = null;
	Button payByPayTmButton = null;
	String payTmOrderId = null;
	Boolean isPaymentSuccessful=false;
	Boolean testPaytm = false;
	TextView payByTextView = null;
	TextView paidMessageLbl = null;

	PaytmMerchant merchant;


	private void initiatePayTmWalletTransaction(String orderId) {
		Log.d("paytm_test", "initiatePayTmWalletTransaction called "+receivedObject);
		// With no receivedObject, no payment starts and no callback will ever fire.
		if (receivedObject != null) {

			String amount = CommonUtility.getStringFromJsonObject(receivedObject, "amount");
			// With testPaytm set, the fare from receivedObject is replaced by "2".
			if (testPaytm == true) {
				amount = "2";
			}
			String strUserId = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userId");
			// TreeMap keeps the keys in sorted order when PaytmOrder reads them.
			TreeMap<String, String> paramMap = new TreeMap<String, String>();

		    paramMap.put( "ORDER_ID", orderId);
		    paramMap.put( "MID", merchant.mMerchantIdentifier);
		    paramMap.put( "CUST_ID", strUserId);
		    paramMap.put( "CHANNEL_ID", merchant.mChannelId);
			paramMap.put( "INDUSTRY_TYPE_ID", merchant.mIndustryTypeId);
			paramMap.put( "WEBSITE", merchant.mWebsite);
		    paramMap.put( "TXN_AMOUNT", amount);
		    AutocabUtility.isProductionBuild();


		    PaytmOrder Order = new PaytmOrder(paramMap);
		    // The service is chosen on every call, and Service keeps the last one.
		    if (AutocabUtility.isProductionBuild()) {
			    Service = PaytmPGService.getProductionService();
			} else {
				Service = PaytmPGService.getStagingService();
			}

			Service.initialize(Order, merchant, null);
			Log.d("paytm_test", "Service initialized");
			
			// Every error callback re-enables the payment buttons and queries the status API
			// instead of treating the payment as failed.
			Service.startPaymentTransaction(this, true, true, new PaytmPaymentTransactionCallback(){

				@Override
			    public void someUIErrorOccurred(String inErrorMessage) {
					Log.e("PAYTM_ACTIVITY", "someUIErrorOccurred " + inErrorMessage);
					enableRatingButtons(false);
					if (inErrorMessage != null) {
						CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert", inErrorMessage);
					}
					CallPayTmStatusApiAsync callPayTmStatusApiAsync = new CallPayTmStatusApiAsync(true);
					callPayTmStatusApiAsync.execute();
			    }

			    @Override
			    public void onTransactionSuccess(Bundle inResponse) {
			    	JSONArray paytmArray = PayTmUtility.getPaymentArray();
			    	Log.d("PAYTM_ACTIVITY", "paytmArray "+paytmArray);
			    	CommonUtility.setApplicationPreferences(getApplicationContext(), "isPaymentCompleted", "true");
			    	isPaymentSuccessful = true;
			    	Log.e("PAYTM_ACTIVITY", "Success"+inResponse);
			    	JSONObject responseObj = PayTmUtility.getJsonObjectFromBundle(inResponse);
		            PayTmUtility.updatePayTmTransactionResponse(payTmOrderId, responseObj, "Success");
		            paidMessageLbl.setText("You have paid by PayTm Wallet");
			    	Log.d("payment_test", "onTransactionSuccess paymentArray "+PayTmUtility.getPaymentArray());
			    	checkPendingPayTmUpdates();
			    	CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert", "Your payment is successful");
			    	enableRatingButtons(true);
			    }

			    @Override
			    public void onTransactionFailure(String inErrorMessage,
			            Bundle inResponse) {
			    	// Once a success has been seen in this activity, later failure callbacks are
			    	// ignored, so a late failure cannot overwrite the recorded success.
			    	if (isPaymentSuccessful == false) {
			    		Log.e("PAYTM_ACTIVITY", "Failure "+inErrorMessage);
			    		enableRatingButtons(false);
			    		JSONObject responseObj = PayTmUtility.getJsonObjectFromBundle(inResponse);
			    		Log.e("PAYTM_ACTIVITY", "Failure "+responseObj);

			    		// A failure is recorded locally only when the response carries STATUS.
			    		// Without it, the status API decides.
			    		if (responseObj != null && responseObj.has("STATUS")) {
				            PayTmUtility.updatePayTmTransactionResponse(payTmOrderId, responseObj, "Failure");
				            Log.d("PAYTM_ACTIVITY", "onTransactionFailure paymentArray "+PayTmUtility.getPaymentArray());
				            checkPendingPayTmUpdates();

			    		} else {
			    			// No status in the response, so ask the status API
			    			CallPayTmStatusApiAsync callPayTmStatusApiAsync = new CallPayTmStatusApiAsync(true);
			    			callPayTmStatusApiAsync.execute();
			    		}
			    		if (inErrorMessage != null) {
			    			CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert", inErrorMessage);
			    		}
			    	}
			    }

			    @Override
			    public void networkNotAvailable() {
			    	Log.e("PAYTM_ACTIVITY", "networkNotAvailable ");
			    	enableRatingButtons(false);
			    	CommonUtility.showShortToast(CustomerMainActivity.this, "Network is not available");
			    	CallPayTmStatusApiAsync task = new CallPayTmStatusApiAsync(true);
					task.execute();
			    }

			    @Override
			    public void clientAuthenticationFailed(String inErrorMessage) {
			    	Log.e("PAYTM_ACTIVITY", "clientAuthenticationFailed "+inErrorMessage);
			    	enableRatingButtons(false);
	    			CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert", inErrorMessage);
			    	CallPayTmStatusApiAsync task = new CallPayTmStatusApiAsync(true);
					task.execute();
			    }

			    @Override
			    public void onErrorLoadingWebPage(int iniErrorCode,
			            String inErrorMessage, String inFailingUrl) {
			    	Log.e("PAYTM_ACTIVITY", "onErrorLoadingWebPage");
			    	enableRatingButtons(false);
	    			if (inErrorMessage != null) {
	    				CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert", inErrorMessage);
	    			}
			    	CallPayTmStatusApiAsync task = new CallPayTmStatusApiAsync(true);
					task.execute();
			    }

			});
			Log.d("paytm_test", "Service started");
		}
		
	}



	/**
	 * true shows the rating controls and the paid label and hides the payment buttons; false does
	 * the reverse. btnRateDriver is disabled in both cases.
	 */
	private void enableRatingButtons(Boolean enable) {
		Log.d("paytm_test", "enableRatingButtons called "+enable);
		CommonUtility.enableButton(driverRatingBar, enable);
		CommonUtility.enableButton(btnCancelDriverRating, enable);
		CommonUtility.enableButton(btnRateDriver, false);

		enablePaymentButtons(!enable);
	}

	private void enablePaymentButtons(Boolean enable) {
		CommonUtility.showHideView(this, payByCashButton, enable);
		CommonUtility.showHideView(this, payByPayTmButton, enable);
		CommonUtility.showHideView(this, payByTextView, enable);
		CommonUtility.showHideView(this, paidMessageLbl, !enable);

	}

	/**
	 * Starts at most one update per call, then returns. That is the first Cash entry, or else the
	 * first entry with an orderId whose status is not Pending, in array order. getString throws on
	 * a missing key, and the catch then ends the whole scan.
	 */
	private void checkPendingPayTmUpdates() {
		JSONArray paymentArray = PayTmUtility.getPaymentArray();
		if (paymentArray != null) {
			try {
				int len = paymentArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject jsonObject = paymentArray.getJSONObject(i);
					String paymentMode = jsonObject.getString("paymentMode");
					if (paymentMode != null && paymentMode.equalsIgnoreCase("Cash")) {
						String pRideId = CommonUtility.getStringFromJsonObject(jsonObject, "rideId");
						UpdatePaymentStatusAsync updatePaymentStatusAsync = new UpdatePaymentStatusAsync(false, pRideId, null, paymentMode);
						updatePaymentStatusAsync.execute();
						return;
					}

					if (jsonObject.has("orderId")) {
						String orderId = jsonObject.getString("orderId");
						String paymentStatus = jsonObject.getString("paymentStatus");
						if (paymentStatus != null && !paymentStatus.equalsIgnoreCase("Pending")) {
							String pRideId = jsonObject.getString("rideId");
							UpdatePaymentStatusAsync updatePaymentStatusAsync = new UpdatePaymentStatusAsync(false, pRideId, orderId, "PayTm");
							updatePaymentStatusAsync.execute();
							return;
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * onRegisterEventFlurry is set only after the events are sent. An exception leaves it unset,
	 * so the next call retries. The launch event has its own flag, so a retry does not send it
	 * twice.
	 */
	public void logFlurryEvent(){
		if(!CommonUtility.getApplicationPreferences(this, "onRegisterEventFlurry").equals("true")){

			Log.d("FlurryEvent", "on start");
	        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	        new Thread(new Runnable() {

				@Override
				public void run() {
					// getAdvertisingIdInfo blocks and must not run on the main thread, hence the
					// worker thread.
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient
								.getAdvertisingIdInfo(getApplicationContext());
						HashMap<String, String> parameters = new HashMap<String, String>();
						parameters.put("ANDROID_ID", androidId);
						if (adInfo != null) {
							parameters.put("ADVERTISING_ID", adInfo.getId());
						}
						if (!CommonUtility.getApplicationPreferences(
								CustomerMainActivity.this, "onLaunchEventFlurry")
								.equals("true")) {

							FlurryAgent.onEvent(AutocabUtility.getOnLaunchEventStr(),
									parameters);
							CommonUtility.setApplicationPreferences(
									CustomerMainActivity.this,
									"onLaunchEventFlurry", "true");

						}
						FlurryAgent.onEvent(AutocabUtility.getOnRegisterEventStr(),
								parameters);

						Log.d("FlurryEvent", "parameters " + parameters);
						CommonUtility.setApplicationPreferences(CustomerMainActivity.this,
								"onRegisterEventFlurry", "true");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}		
	}
	
	Button btnNext = null;
	Button btnPrevious = null;
	public int mSelectedItem = 0;

	public void initializeVehicleControlls(){
		rideType = -1;
		vehicleName ="";
		// Converts 28 dp to pixels for this screen; density 2.0 gives 56.0.
		AutocabUtility.scalePixel=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
		
		Log.d("dynamic_vehicles", "scalePixel "+AutocabUtility.scalePixel);
		btnNext = (Button) findViewById(R.id.btn_right_next);
		btnPrevious = (Button) findViewById(R.id.btn_left_previous);
		horizontalListView = (HorizontalListView) findViewById(R.id.horizontal_vehicle_listview);
		vehicleArrayList = new ArrayList<Vehicle>();
		// The cached vehicle list is restored only during a running ride. Otherwise the list
		// starts empty.
		if (AutocabUtility.isRideRunning(getApplicationContext()) == true) {
			AutocabUtility.enableDisableVehicleInteraction(false);
			if (CommonUtility.isApplicationPreferenceExists(getApplicationContext(),
					"vehicleArray")) {
				String vehicleArrayStr = CommonUtility.getApplicationPreferences(
						getApplicationContext(), "vehicleArray");
				vehicleArrayList = AutocabUtility.parseVehicleWebservice(vehicleArrayStr);
			}
		}
		horizontalListView.setLeftArrowView(btnPrevious);
		horizontalListView.setRightArrowView(btnNext);
		horizontalListView.setListSize(vehicleArrayList.size());

		// The arrows appear only with more than three vehicles.
		if (vehicleArrayList.size() > 3) {
			btnNext.setVisibility(View.VISIBLE);
			btnPrevious.setVisibility(View.VISIBLE);
		} else {
			btnNext.setVisibility(View.INVISIBLE);
			btnPrevious.setVisibility(View.INVISIBLE);
		}
		vehicleAdapter = new VehicleAdapter(this, vehicleArrayList);
		horizontalListView.setAdapter(vehicleAdapter);
		horizontalListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Selections are ignored while VehicleAdapter.isEnabled is false.
				if (VehicleAdapter.isEnabled) {
					Vehicle vehicle = vehicleArrayList.get(position);

					rideType = vehicle.getVehicleIDInt();
					AutocabUtility.setNearestDriverLabelText(CustomerMainActivity.this.
							txtView_nearestauto, vehicle.getNearestDriverMessage());
					
					mSelectedItem = position;
					vehicleAdapter.notifyDataSetChanged();
					
					showAutoAlert(vehicle);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	/**
	 * Only the first missing item among partner, service and initial info is fetched per call. The
	 * reward is fetched independently.
	 */
	private void identifyMissingInitialInfo(){
		if (PromoNFareUtility.getPartnerId() == null) {
			new GetIGorePartnerAsync(false).execute();
		} else if (PromoNFareUtility.getServiceId() == null) {
			new GetIGoreServiceAsync(false).execute();
		} else {
			new GetCustInitialInfoAsync(false).execute();
			
		}
		
		if (PromoNFareUtility.getReward() == null){
			new GetCustomerRewardAsync(false).execute();
		}

		// Force a new GCM registration when the OS or app version changed
		String pref_device_version = CommonUtility.getApplicationPreferences(
				CustomerMainActivity.this, "pref_device_version");
		String pref_app_version = CommonUtility.getApplicationPreferences(
				CustomerMainActivity.this, "pref_app_version");
		String device_version = "" + android.os.Build.VERSION.RELEASE;
		String app_version = getResources().getString(R.string.app_version);

		Boolean isVersionDiffer = false;
		if (!device_version.equals(pref_device_version)
				|| !app_version.equals(pref_app_version)) {
			isVersionDiffer = true;
		}
		// A changed OS or app version drops both registration markers, so registration and the
		// token post run again.
		if (isVersionDiffer == true) {
			CommonUtility.removeApplicationPreferences(CustomerMainActivity.this, "GCB_REG_ID");
			CommonUtility.removeApplicationPreferences(CustomerMainActivity.this, "IS_DEVICE_REG");
		}

		Boolean isDeviceTokenRegistered = CommonUtility.isApplicationPreferenceExists(
				getApplicationContext(), "GCB_REG_ID");

		Boolean isDeviceRegExists = CommonUtility.isApplicationPreferenceExists(
				getApplicationContext(), "IS_DEVICE_REG");

		if (!CommonUtility.isApplicationPreferenceExists(getApplicationContext(), "GCB_REG_ID")) {
			new GetGcmRegId().execute();
		}
		// Both flags are read after the removal above. After a version change GCB_REG_ID is
		// absent, so GetGcmRegId starts and the token post is skipped on that pass.
		if (isDeviceTokenRegistered == true && isDeviceRegExists == false) {
			String regId = CommonUtility.getApplicationPreferences(
					getApplicationContext(), "GCB_REG_ID");
			new PostDeviceTokenAsync(regId).execute();
		}
		// Every pass ends by scheduling the device-info check.
		resumeUpdateDeviceInfoWebserviceTimer();

	}


}
