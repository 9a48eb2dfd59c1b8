package com.ixdatia.customer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.ixdatia.model.Vehicle;
import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.JsonPostRequestServices;
import com.ixdatia.utility.PayTmUtility;
import com.ixdatia.utility.PromoNFareUtility;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class CustomerMainActivity extends FragmentActivity  { 


	/**
	 * Static, so it is shared by all instances of this activity. It is replaced with a new marker
	 * on each vehicle poll.
	 */
	public static Marker pickupMarker = null;
	
	public static PopupAdapter popupAdapter;
	
	

	public static ArrayList<Vehicle> vehicleArrayList = null;
	
	private GoogleMap mMap;
	
	protected String srcCity;
	protected String srcState;
	protected String srcStreet;
	
	TextView txtView_nearestauto;
	
	InstantAutoComplete autoCompView = null;
	
	
	/**
	 * Set once the camera has made its first zoom to the pickup, and never reset in this class.
	 */
	boolean isMapZoomed = false;
	
	boolean isdragingmarkerStarted = false;

	boolean isCurrentLocationSamePickupLocation = true;


	boolean isSlowConnectionErrorDisplayed = false;
	


	Button payByPayTmButton = null;
	
	
	String payTmRideId = null;
	String payTmOrderId = null;
	
	
	TextView paidMessageLbl = null;
	
	
	private class CallPayTmStatusApiAsync extends AsyncTask<String, Void, String> { 

		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		
		public CallPayTmStatusApiAsync(boolean showProgress) {
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {

			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				cancel(true);
			} else {
				
				
				// The order id is resolved here on the UI thread before doInBackground uses it.
				// Cancelling skips the status call entirely.
				payTmOrderId = PayTmUtility.getRecentOrderIdByRideId(payTmRideId);
				Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync payTmRideId "+payTmRideId);
				Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync payTmOrderId "+payTmOrderId);
				Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync paymentArray "+PayTmUtility.getPaymentArray());
				
				if (payTmOrderId == null) {
					cancel(true);
				} else {
					JSONObject paymentObj = PayTmUtility.getPayTmObjectByOrderId(payTmOrderId);
					Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync paymentObj "+paymentObj);
					
					if (paymentObj == null) {
						cancel(true);
					} else {
						String paymentStatus = CommonUtility.getStringFromJsonObject(paymentObj, "paymentStatus");
						Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync paymentStatus "+paymentStatus);
						
						// Only an order still marked Pending is polled again. Settled orders are
						// never re-queried.
						if (!paymentStatus.equalsIgnoreCase("Pending")) {
							cancel(true);
						} else {
							Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync 2 ");
							if (showProgress && !CustomerMainActivity.this.isFinishing()) {
								dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
							}							
						}
					}
				}
			}
		}

		JSONObject jsonObject = null;
		
		@Override
		protected String doInBackground(String... params) {

			String urlStr = PayTmUtility.getPayTmStatusUrl(payTmOrderId);
			Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync urlStr "+urlStr);
			jsonObject = JsonPostRequestServices.getDataByGetMethod(urlStr, "");									
			Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync jsonObject "+jsonObject);
			return null;
		}
		@Override
		protected void onPostExecute(final String result) {
			
			if (showProgress && !CustomerMainActivity.this.isFinishing()) {
				CommonUtility.dismissDialog(dialog_wait);
			}
			
			
			// With no response the dialog is dismissed and nothing else changes.
			if (jsonObject != null) {
				
				Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync response "+jsonObject);							
				
				try {
					
					
					// A code of 999 from the request helper hides the PayTm button and keeps
					// rating disabled.
					if (jsonObject.has("code") && jsonObject.getString("code").equals("999")) {
						
						enableRatingButtons(false);
						payByPayTmButton.setVisibility(View.INVISIBLE);
						
					} else if (jsonObject.has("STATUS")) {
						
						String status = jsonObject.getString("STATUS");
						
						// Success is recorded before the completed flag and pending updates, so
						// checkPendingPayTmUpdates sees this order as settled.
						if (status.equalsIgnoreCase("TXN_SUCCESS")) {
							PayTmUtility.updatePayTmTransactionResponse(payTmOrderId, jsonObject, "Success");
							enableRatingButtons(true);	
							CommonUtility.setApplicationPreferences(getApplicationContext(), "isPaymentCompleted","true");
							checkPendingPayTmUpdates();
							paidMessageLbl.setText("You have paid by PayTm Wallet");
							
						} else if (status.equalsIgnoreCase("TXN_FAILURE")) {
							
							// On failure the PayTm button's visibility is left unchanged.
							PayTmUtility.updatePayTmTransactionResponse(payTmOrderId, jsonObject, "Failure");
							enableRatingButtons(false);		
							checkPendingPayTmUpdates();
							
						} else if (status.equalsIgnoreCase("OPEN")) {
							
							
						} else {
							enableRatingButtons(false);	
							payByPayTmButton.setVisibility(View.INVISIBLE);
							CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert", "Your transaction status is not updated. Please make cash payment.");
						}
					}
					
					
																	
				} catch (JSONException e) {
					e.printStackTrace();
				}

				
			}
			
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
	
	
	
	
	private class GetAddressByLocationAsync extends AsyncTask<String, Void, String> {

		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		LatLng latLng;
		List<Address> addresses;
		
		public GetAddressByLocationAsync(boolean showProgress, LatLng latLng) {
			this.showProgress = showProgress;
			this.latLng = latLng;
		}

		@Override
		protected void onPreExecute() {

			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				cancel(true);
			} else {
				if (showProgress && !CustomerMainActivity.this.isFinishing()) {
					dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {

			addresses = AutocabUtility.getStringFromLocation(CustomerMainActivity.this, latLng.latitude,latLng.longitude,false);	
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			
			if (showProgress && !CustomerMainActivity.this.isFinishing()) {
				CommonUtility.dismissDialog(dialog_wait);
			}
			
			// A null list is reported as slow internet. An empty list falls through with an empty
			// addressLine and reaches "Address not found".
			if (addresses == null) {
				CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Message", "Internet is too slow.");
				
			} else {
				try {
					
					String addressLine = "";
				
					if (addresses.size() > 0) {
						Address address = addresses.get(0);
						
						addressLine = address.getAddressLine(0);
						
						// The second address line is appended only when present, e.g. "12 Main St"
						// plus "Sector 5" gives "12 Main St, Sector 5".
						if (address.getAddressLine(1)!= null){
							addressLine += ", "+address.getAddressLine(1);	
						}
						
						srcCity = address.getLocality();
						// srcStreet keeps only the first address line, without the appended second
						// line.
						srcStreet = address.getAddressLine(0);
						srcState = address.getAdminArea();
						
						CommonUtility.setApplicationPreferences(getApplicationContext(), "pickupSrcCity", srcCity);
						
						
						// The city is saved to preferences first, so the restricted-city check
						// sees the new value.
						showRestrictedCityAlert();
						
						
					} 
					
					
					if (addressLine.trim().equals("")) {
						CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert", "Address not found.");	
						
						setDefaultMapZoom();
						moveToCurrentLocation_new();
	
					} else {
						askAddressToOverride(addressLine);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
	
			}
			
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
	
	
	/**
	 * Cleared by GetAutoCabAsync on both completion and early termination.
	 */
	Boolean isGetAutoCabWebserviceRunning = false; 
	
	
	private class GetAutoCabAsync extends AsyncTask<String, Void, String> {

		ProgressDialog getautocab_wait = null;
		boolean showProgress = true;
		/**
		 * These are read once, when the task is constructed, so onPostExecute sees the pickup
		 * stored at that moment rather than at completion.
		 */
		final String pickupLat = CommonUtility.getApplicationPreferences(getApplicationContext(), "pickUpLat");
		final String pickupLong = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "pickUpLong");
		int vehicleType = 0;

	
		/**
		 * Cancelling from onPreExecute means doInBackground and onPostExecute never run, so every
		 * flag reset must happen here. Ride requests (vehicleType > 0) also get their pick buttons
		 * back.
		 */
		private void terminateRequest() {
			
			if (vehicleType > 0) {
				isCurrentLocationSamePickupLocation = true;
				enablePickBtns(true);
			}
			
			isGetAutoCabWebserviceRunning = false;
			isRequestCompleted = true;
			cancel(true);
		}
		
		
		public GetAutoCabAsync(boolean showProgress, int vehicleType) {
			this.showProgress = showProgress;
			this.vehicleType = vehicleType;
		}

		public boolean isRequestCompleted = false;
		
		@Override
		protected void onPreExecute() {

			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				
				terminateRequest();
				
			} else {				
				
				if (pickupMarker != null && !AutocabUtility.allowLocationUpdate(getApplicationContext())) {
					terminateRequest();
				
				} else if (vehicleType == 0 && isGetAutoCabWebserviceRunning) {
					terminateRequest();
				
				} else if (isdragingmarkerStarted) {
					terminateRequest();
					
				} else if (AutocabUtility.isRideRunning(getApplicationContext())) {
					terminateRequest();
				
				} else if (!AutocabUtility.isCurrentLocationSet(getApplicationContext())) {
					terminateRequest();
					
				} else if (PromoNFareUtility.getPartnerId() == null || PromoNFareUtility.getServiceId() == null) {
					
					identifyMissingInitialInfo();
					
					terminateRequest();

				} else {
				
					if (showProgress && !CustomerMainActivity.this.isFinishing()) {
						getautocab_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
					}
					
					if (vehicleType > 0) {
						// The relocate timer stays off during a ride request. Each outcome that
						// does not start a ride turns it back on; the ride-start path returns with
						// it still off.
						onOffRelocatePickupLocationTimer(false);
					}
				}
			}
		}

		JSONObject jsonObject;
		
		@Override
		protected String doInBackground(String... params) {

			jsonObject = callAutoCabArroundMeWebService(vehicleType);
			AutocabUtility.downloadVehicleImages(CustomerMainActivity.this, jsonObject);
			return null;
		}
		@Override
		protected void onPostExecute(final String result) {

			clearNearestDriverLabel();
			
			isRequestCompleted = true;
			
			isGetAutoCabWebserviceRunning = false;
			
			if (showProgress && !CustomerMainActivity.this.isFinishing()) {
				CommonUtility.dismissDialog(getautocab_wait);
			}
			
			
			// A drag that began while the call was in flight makes this response stale, so it is
			// discarded.
			if (isdragingmarkerStarted) {
				
				terminateRequest();
				
			} else {
			
			
				try {
			
					if (jsonObject == null) {
						if (vehicleType > 0) {
							onOffRelocatePickupLocationTimer(true);
						}
					
					} else {

						
						if (jsonObject.has("errorcode")) {
							String errorcode = jsonObject.getString("errorcode");
			
							if (errorcode.equals("9999") || errorcode.equals("999")) {
								
								// Because && binds tighter than ||, this reads as (999 and not yet
								// shown) or showProgress. A 9999 alerts only on a visible request,
								// and once the flag is set, silent 999 replies stay quiet.
								if (errorcode.equals("999") && !isSlowConnectionErrorDisplayed || showProgress) {
									isSlowConnectionErrorDisplayed = true;
									
									CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Message", "Internet is too slow.");
								}
								
								if (vehicleType > 0) {
									onOffRelocatePickupLocationTimer(true);
									hideRideWaitingScreen();
								}
								return;
							}
						}
						
						

						getVehicleArrayFromResponse(jsonObject);
						
						// clear() removes every marker, including the previous pickupMarker, which
						// is why the pickup marker is re-added below on every response.
						mMap.clear();
						
						mMap.setMyLocationEnabled(true);
						
						
							LatLng CIU = AutocabUtility.getCurrentLocationLatLong(getApplicationContext());
				
							// No pickup location stored yet: place the pickup marker at the current location
							if ((pickupLat.length() == 0 && pickupLong.length() == 0) || (pickupLat.equals("0") && pickupLong.equals("0"))) {
								
								// isMapZoomed limits the jump to zoom 15 to the first response.
								// Later recentring keeps the user's zoom.
								if (!isMapZoomed) {
									Log.d("animateCamera","animateCamera "+Thread.currentThread().getStackTrace()[2].getLineNumber());
									mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(CIU, 15.0F));
									isMapZoomed = true;
								}
				
								Marker melbourne_current = mMap.addMarker(new MarkerOptions().position(CIU).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red)).title("Tap To Set Pickup Location").draggable(false));
								
								
								if (popupAdapter.addressStr.equals("")) {
									popupAdapter.addressStr = autoCompView.getText().toString();
								}
								
								popupAdapter.isClicked = false;
								pickupMarker = melbourne_current;
								
								pickupMarker.setDraggable(false);
								melbourne_current.showInfoWindow();						
								
							} else {					
				
								String lat = CommonUtility.getApplicationPreferences(getApplicationContext(), "pickUpLat");
					
								String lang = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "pickUpLong");
								// A non-numeric stored value throws here, and the catch at the
								// bottom skips the rest of this response.
								LatLng latlong = new LatLng(Double.parseDouble(lat), Double.parseDouble(lang));
				
								
								if (!isMapZoomed) {
									Log.d("animateCamera","animateCamera "+Thread.currentThread().getStackTrace()[2].getLineNumber());
									mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlong, 15.0F));
									isMapZoomed = true;
								}
								
								
								Marker melbourne_current = mMap.addMarker(new MarkerOptions().position(latlong).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red)).title("Tap To Set Pickup Location").draggable(false));
								
								
								if (popupAdapter.addressStr.equals("")) {
									popupAdapter.addressStr = autoCompView.getText().toString();
								}
								
								pickupMarker = melbourne_current;
								
								pickupMarker.setDraggable(false);
								popupAdapter.isClicked = false;
								pickupMarker.showInfoWindow();						
			
									// Recentre only when not dragging, no ride is running and the
									// pickup still follows the current location.
									if (!isdragingmarkerStarted && isCurrentLocationSamePickupLocation && !AutocabUtility.isRideRunning(getApplicationContext())) {
										Log.d("animateCamera","animateCamera "+Thread.currentThread().getStackTrace()[2].getLineNumber());
										mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlong, mMap.getCameraPosition().zoom));
									} 
					
							}
			
				
						// A missing "code" throws JSONException, so the vehicle-count,
						// ride-request and button steps below are skipped.
						String code = jsonObject.getString("code");
			
						
						if (code.equals("0") || code.equals("2")) {
							
							
							makeAutoTaxiCountToZero();
							setNearestDriverLabelValue();
			
						} else if (code.equals("1")) {
							
							
							
							// Counts are zeroed before recounting so they reflect only this
							// response, not earlier polls.
							AutocabUtility.resetAllVehicleCount(vehicleArrayList);
							
							
							JSONArray arrayOfAnnotation = new JSONArray(jsonObject.getString("data"));
							
							AutocabUtility.autoAndTaxiCalculation(arrayOfAnnotation, vehicleArrayList);
							
							AutocabUtility.addDriverAnnotation(CustomerMainActivity.this, arrayOfAnnotation, mMap, vehicleArrayList);
							
							
							// With location updates disallowed, only the pickup marker at the
							// current location is shown. The return skips the ride-request step
							// and the timer restart.
							if (!AutocabUtility.allowLocationUpdate(CustomerMainActivity.this)) {
								makeAutoTaxiCountToZero();
								LatLng latlng = AutocabUtility.getCurrentLocationLatLong(getApplicationContext());
								addPickupMarkerInGoogleMap(latlng);
								return;
							} else {
								
									if (AutocabUtility.isVehicleExists(vehicleArrayList)) {
										
										Log.d("dynamic_vehicles2", "vehicle found");
										
										new CustomerMainActivity.GetNearestDriverAsync(false, arrayOfAnnotation).execute();
									} else {
										makeAutoTaxiCountToZero();
										setNearestDriverLabelValue();
									}
							}
						}
						
						
						if (vehicleType > 0) {
							// The vehicle id is the type number as a string, e.g. 2 becomes "2".
							Vehicle vehicle = AutocabUtility.getVehicleObjectByVehicleId(vehicleArrayList, vehicleType+"");
							
							// Only a positive count stores rideType and starts the cab request.
							if (vehicle.getCountInt() > 0) {
								CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "rideType", vehicleType+"");
								new CustomerMainActivity.RequestForCabAsync(true).execute();
								return;
							} else {
								CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert", "No "+vehicle.getVehicleType()+" available near you at the moment. Please try later.");
								
								hideRideWaitingScreen();
							}
											
						}
						
						if (vehicleType > 0) {
							onOffRelocatePickupLocationTimer(true);
						}
						
						
						// Without vehicleData no buttons are rebuilt and the label says no drivers
						// are available.
						if (jsonObject.has("vehicleData")) {
							createVehicleButtons(jsonObject.getString("vehicleData"));
						} else {
							
							AutocabUtility.setNearestDriverLabelText(txtView_nearestauto, "Drivers are not available");
						}	
					}
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
	
	
	
	private class GetConfigurationAsync extends AsyncTask<String, Void, String> {
		
		public GetConfigurationAsync() { 
			
		}
	
		@Override
		protected void onPreExecute() {
			
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				cancel(true);
			} 

		}
	
		JSONObject jsonObject = null;
		
		@Override
		protected String doInBackground(String... params) {
	
			
			ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();	
			jsonObject = JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this, arrayList, "ACB_getCustInitialInfo");
					
			
			return null;
		}
		@Override
		protected void onPostExecute(final String result) { 
			
			
			try {
				
				String code = jsonObject.getString("code");
				Log.d("dragdemo","UpdateDeviceInfoAsync code "+code); 
				
				// Only code 1 replaces the stored configuration. Codes 0, 999 and 9999 keep
				// whatever was stored before.
				if (code.equals("0") || code.equals("999") || code.equals("9999")) {
					
				} else if (code.equals("1")) {
					
					CommonUtility.setApplicationPreferences(getApplicationContext(), "initialConfigInfo", jsonObject.getString("data"));
					
				}
				
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	
	private class CalculateDistanceAsync extends AsyncTask<String, Void, String> {

		String srcLat;
		String srcLong;
		String destLat;
		String destLong;
		public CalculateDistanceAsync(String srcLat, String srcLong, String destLat, String destLong) {
			this.srcLat = srcLat;
			this.srcLong = srcLong;
			this.destLat = destLat;
			this.destLong = destLong;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {

			// The distance is computed on the background thread; this task's own callbacks do
			// nothing with it.
			getDistance(srcLat, srcLong, destLat, destLong);
			
			return null;
		}
		@Override
		protected void onPostExecute(final String result) {
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
	

	
	
	/**
	 * Kills every running process named as the app's push service process. killProcess only
	 * affects processes the app is allowed to kill.
	 */
	private void killService() {
		
		Log.d("kill", "killService");
		 ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		 List<ActivityManager.RunningAppProcessInfo> services = manager.getRunningAppProcesses();  
		  for (ActivityManager.RunningAppProcessInfo service : services) {
		        if (service.processName.equals("com.ixdatia.customer:pushservice")) {
		                int pid = service.pid;
		                android.os.Process.killProcess(pid);
		                Log.d("kill", "process killed - "+service.processName);
		        }
		  }
	}
}
