package com.ixdatia.customer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;
import com.ixdatia.model.Vehicle;
import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.Constant;
import com.ixdatia.utility.JsonPostRequestServices;
import com.ixdatia.utility.LocationHelper;
import com.ixdatia.utility.PromoNFareUtility;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CustomerMainActivity extends FragmentActivity 
{
	protected String pickUpLat;
	protected String pickUpLong;
	protected String srcCity;
	private GoogleMap mMap;

	protected String srcState;
	protected String srcStreet;

	public static Marker pickupMarker = null;
	public static boolean isUserTypingInSearchBar=false;
	public static PopupAdapter popupAdapter;
	
	 public static  ArrayList<Vehicle> vehicleArrayList = null;
	
	private int rideType = 1;
	 ImageButton autocompleteCancelButton;
	TextView txtView_nearestauto;
	 int firstTime=1;
	 PlacesAutoCompleteAdapter adapter=null;		 
	 InstantAutoComplete autoCompView=null;
	 boolean isdragingmarkerStarted=false;
	 boolean isCurrentLocationSamePickupLocation = true;
	 GetAutoCabAsync getAutoCabAsync = null;
	 ProgressDialog updateLocationProgressDialog = null;
	 
	
	/**
	 * Async Task to get latitude and longitude from address
	 * 
	 */
	private class GetLatLongByAddressAsync extends AsyncTask<String, Void, String> {
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		List<Address> address = null;
		String searchedAddress;
		String searchText;
		String strState = null;
		String strCity = null;
		String strCountry = null;
		@Override
		protected void onPreExecute() {			
			if(!AutocabUtility.isCurrentLocationSet(getApplicationContext())) {
				// After cancel, onPostExecute never runs and cannot reset this flag, so it is
				// cleared here.
				isUserTypingInSearchBar = false;
				cancel(true);				
			} else if(!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				isUserTypingInSearchBar = false;
				cancel(true);
			} else {				
				strCity = (String)CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "srcCity");
				strState = (String)CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "srcState");
				strCountry = (String)CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "srcCountry");
				// doInBackground reads searchText, so it has to be copied before the background
				// step starts.
				searchText = searchedAddress;
				// The old pickup is cleared first, so a failed lookup leaves empty coordinates
				// instead of the previous pickup.
				pickUpLat = "";
				pickUpLong = "";
				String currentLocationStr = strCity + "," + strState;
				
				if(searchText.toLowerCase() == currentLocationStr.toLowerCase()) {
					isUserTypingInSearchBar = false;
					if(dialog_wait != null) {
						CommonUtility.dismissDialog(dialog_wait);
						cancel(true);
					}
				}else {
					if(showProgress) {
						if(!CustomerMainActivity.this.isFinishing())
						dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
					}
				}
			}
		}
	
		@Override
		protected void onProgressUpdate(Void... values) {
		}

		public GetLatLongByAddressAsync(boolean showProgress, String searchedAddress) {
			this.showProgress = showProgress;
			this.searchedAddress = searchedAddress;
		}
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
			try {
				address = AutocabUtility.getLocationFromString(searchText);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			return null;
		}

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			isUserTypingInSearchBar = false;
			if(showProgress) {
				if(!CustomerMainActivity.this.isFinishing())
					CommonUtility.dismissDialog(dialog_wait);
			}
			Log.d("dialogbox", "address "+address);
			if (address != null && address.size() != 0) {
				Address location = address.get(0);
				String strinitial="";
				strinitial = location.getAddressLine(0);
								
				
				if(location != null && AutocabUtility.isValidAddress(CustomerMainActivity.this, strinitial, location)) {
					pickUpLat = location.getLatitude() + "";
					pickUpLong = location.getLongitude() + "";		
					
					CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLat", pickUpLat);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLong", pickUpLong);
	
					// Marks the pickup as different from the device location, so later
					// OnLocationChangedAsync runs cancel themselves and keep this searched
					// address.
					isCurrentLocationSamePickupLocation  = false;
					onOffRelocatePickupLocationTimer(true);
					
					CommonUtility.setApplicationPreferences(getApplicationContext(), "pickupSrcCity", location.getLocality());
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "showRestrictedCityAlert", "NO");
					showRestrictedCityAlert();
					// Parses back the strings built from the geocoded doubles just above, so the
					// marker and the camera use the stored values.
					LatLng CIU = new LatLng(Double.parseDouble(pickUpLat) , Double.parseDouble(pickUpLong));		
	
					if (pickupMarker != null) {
						pickupMarker.setPosition(CIU);
						pickupMarker.showInfoWindow();
					}
					
					// Zoom level 15 is used for both searched and current-location pickups.
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(CIU, 15));
					
					askAddressToOverride(strinitial);
				}
				else
				{
					CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert","Please enter correct location");
					autocompleteCancelButton.performClick();
				}
			} else {
				// A null list means the lookup produced nothing, so it is reported as a slow
				// connection. An empty list means there was no match for the text.
				if(address == null) {
					CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Message","Internet is too slow.");
				} else {
				 	CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert","Please enter correct location");
				}
			}
		}
	}
	
	/**
	 * Forwards any broadcast carrying a "message" extra to messageCallBack with type 1. Exceptions
	 * are caught so a malformed broadcast does not crash the receiver.
	 */
	class MessageReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		    try {
			    String message = intent.getStringExtra("message");
			    if(message != null) {
			    	messageCallBack(message,1);	    	
			    }
			    
		    }catch(Exception e) {
		    	e.printStackTrace();
		    }

	    }
	}

	
	/**
	 * Calculates the driving time from the pickup location to the available drivers
	 * and shows the nearest one.
	 */
	
	private class GetNearestDriverAsync extends AsyncTask<String, Void, String> {
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		JSONObject jsonObject = null;
		String urlString;
		String uriString;
		JSONArray arrayOfAnnotation = null;

		public GetNearestDriverAsync(boolean showProgress, JSONArray arrayOfAnnotation) {
			this.showProgress = showProgress;
			this.arrayOfAnnotation = arrayOfAnnotation;
		}
		@Override
		protected void onPreExecute() {
			if(!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				isFinishing();
				clearNearestDriverLabel();
				cancel(true);
			} else if(arrayOfAnnotation == null || arrayOfAnnotation.length() == 0) {
				setNearestDriverLabelValue();
				cancel(true);
			} else {
				if(showProgress) {
					if(!CustomerMainActivity.this.isFinishing()) {
						dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
					}
				}
				String destinationPoints = "";

				try {

					// Builds the destinations list with "|" between drivers. For example, two
					// drivers give "12.9,77.5|13.0,77.6", and after encoding this becomes
					// "12.9%2C77.5%7C13.0%2C77.6".
					for(int i = 0; i < arrayOfAnnotation.length(); i++) {
						JSONObject temp_json = arrayOfAnnotation.getJSONObject(i);
						String lat = temp_json.getString("lat");
						String lng = temp_json.getString("lng");
						if(i == 0) {
							destinationPoints = lat + "," + lng;
						} else {
							destinationPoints = destinationPoints + "|" + lat + "," + lng;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				LatLng pickupLatLng = AutocabUtility.getPickupLocationLatLong(getApplicationContext());

				String orgin = pickupLatLng.latitude + "," + pickupLatLng.longitude;

				String origin = "";
				try {
					// Commas must be URL-encoded for the query string. For example, "12.9,77.5"
					// becomes "12.9%2C77.5".
					origin = URLEncoder.encode(orgin, "utf8");
					destinationPoints = URLEncoder.encode(destinationPoints,"utf8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					cancel(true);
					return;
				}

				uriString = "origins="+origin+"&destinations="+destinationPoints+"&mode=driving&language=en-EN&sensor=false";
				urlString = "http://maps.googleapis.com/maps/api/distancematrix/json?";
			}

		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
			
			jsonObject = JsonPostRequestServices.getDataByGetMethod(urlString, uriString);
						
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(showProgress) {
				if(!CustomerMainActivity.this.isFinishing()) {
					CommonUtility.dismissDialog(dialog_wait);
				}
			}
			
			try {
				if (jsonObject != null) {

						if(jsonObject.getString("status").equals("OK")) {
							JSONArray array = jsonObject.getJSONArray("rows");
							// There is a single origin, so the response has exactly one row, and
							// only row 0 is read.
							JSONArray elements = array.getJSONObject(0).getJSONArray("elements");
							// Distance Matrix returns one element per destination, in the same
							// order as the destinations. If the counts differ, drivers and travel
							// times cannot be paired by index, so nothing is shown.
							if(elements != null && elements.length() != 0 && arrayOfAnnotation.length() == elements.length()) {
								String textToShow = AutocabUtility.calculateNearestDriver(CustomerMainActivity.this, elements, arrayOfAnnotation, vehicleArrayList, rideType);
								Log.d("dynamic_vehicles","GetNearestDriverAsync rideType "+rideType+" textToShow "+textToShow);
								AutocabUtility.setNearestDriverLabelText(txtView_nearestauto ,textToShow);
								for(Vehicle vehicle : vehicleArrayList) {
									// Runs the calculation once for each vehicle ID, after the
									// label has been computed for the current ride type.
									AutocabUtility.calculateNearestDriver(CustomerMainActivity.this, elements, arrayOfAnnotation, vehicleArrayList, vehicle.getVehicleIDInt());
								}
							}
						}						
					}			
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
	
	/**
	 * Moves the map to the user's current location and shows its address as pickup location
	 * 
	 */
	
	private class MoveToCurrentLocationAsync extends AsyncTask<String, Void, String> {

		
		LatLng CIU;
		String lng; 
		String lat;
		String address = null;
		@Override
		protected void onPreExecute() {
			
			lng =(String) CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "srcLong");
			lat =(String) CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "srcLat");
			
			// A stored "0" means no device location is known yet, so the task stops before parsing
			// the coordinates.
			if(lng.equals("0") || lat.equals("0")) {
				cancel(true);
			} else {			
								
				CIU = new LatLng(Double.parseDouble(lat) , Double.parseDouble(lng));			
				Log.d("animateCamera", "animateCamera "+Thread.currentThread().getStackTrace()[2].getLineNumber());
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(CIU, 15));
			}
		}
	
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
			
			address = LocationHelper.getAddress(CustomerMainActivity.this, CIU, adapter);
			return null;
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {
			// Applies the resolved address only if the user has not started typing or dragging
			// since the task began. This way a late reply never replaces their input.
			if(mMap !=null && !isUserTypingInSearchBar && !isdragingmarkerStarted && address != null && !address.equals("")) {
			
				AutocabUtility.setNearestDriverLabelText(txtView_nearestauto  ,"");
				CommonUtility.setAutoCompleteText(CustomerMainActivity.this, autoCompView, address);
				CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLat", lat);
				CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLong", lng);
			
				if (pickupMarker != null) {
					// The address is set before the window is shown again. Hiding and then showing
					// the info window makes the map redraw the popup with the new text.
					popupAdapter.addressStr = address;
					pickupMarker.hideInfoWindow();
					pickupMarker.setPosition(CIU);
					popupAdapter.isClicked=false;
					pickupMarker.showInfoWindow();
					pickupMarker.setDraggable(false);
				}			
			
				GetAutoCabAsync getAutoCabAsync = new GetAutoCabAsync(false, 0);
				getAutoCabAsync.execute();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
	
	/**
	 * This async task resolves the address of a changed location and stores it as the current location
	 */
	
	private class OnLocationChangedAsync extends AsyncTask<String, Void, String> {
			
		List<Address> addresses;
		LatLng location = null;
		public boolean isRequestCompleted = false;
		public OnLocationChangedAsync(LatLng location) {
			this.location = location;
		}
		@Override
		protected void onPreExecute() {
			
			// Cancelling inside onPreExecute stops both doInBackground and onPostExecute from
			// running. This keeps the lookup from overwriting a pickup the user typed, dragged or
			// picked by search, and from touching the address during a ride.
			if(isUserTypingInSearchBar || isdragingmarkerStarted || !isCurrentLocationSamePickupLocation || AutocabUtility.isRideRunning(getApplicationContext())) {
				dismissCurrentLocationProgressDialog();
				cancel(true);
			}
			
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
			addresses = AutocabUtility.getStringFromLocation(CustomerMainActivity.this, location.latitude, location.longitude, true);
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			// Set before the result is checked, so a failed lookup also counts as completed.
			isRequestCompleted = true;
			
			if (addresses != null && addresses.size() != 0) {
				dismissCurrentLocationProgressDialog();
				// Checked again because typing, dragging or a search result can change these flags
				// while the geocoder runs in the background.
				if(!isUserTypingInSearchBar && !isUserTypingInSearchBar && !isdragingmarkerStarted && isCurrentLocationSamePickupLocation && !AutocabUtility.isRideRunning(getApplicationContext())) {
				
					
					Address address = addresses.get(0);
					String addressLine = address.getAddressLine(0);
					
					// The second address line is appended when present. For example, "12 Main Rd"
					// and "Sector 5" give "12 Main Rd, Sector 5".
					if(address.getAddressLine(1) != null) {
						addressLine += ", " + address.getAddressLine(1);
					}
	
					srcCity = address.getLocality();
					srcStreet = address.getAddressLine(0);
					srcState = address.getAdminArea();
					String srcNumber = address.getAddressLine(0);
					String srcCountry = address.getCountryName();

					CommonUtility.setApplicationPreferences(getApplicationContext(), "currentLocationInfo", addressLine);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "srcCity", srcCity);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "srcStreet", srcNumber);			
					CommonUtility.setApplicationPreferences(getApplicationContext(), "srcState", srcState);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "srcCountry", srcCountry);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "currentAdress", addressLine);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "pickupSrcCity", srcCity);
					
					showRestrictedCityAlert();
					
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "CurrentAddress", addressLine);
		
					adapter.setCity(srcCity);
					adapter.setState(srcState);
					adapter.setCountry(srcCountry);
					
					// The search bar and popup text follow the device address only while the
					// pickup is still the current location.
					if(isCurrentLocationSamePickupLocation) {
						CommonUtility.setAutoCompleteText(CustomerMainActivity.this, autoCompView, addressLine);
						popupAdapter.addressStr = addressLine;
						firstTime = 0;
					}
					
					boolean progressFlag = false;
					getAutoCabAsync = new GetAutoCabAsync(progressFlag, 0);
					getAutoCabAsync.execute();
				}
			}
			else {
				// The slow-connection alert appears only when the user is still waiting on the
				// location progress dialog.
				if(updateLocationProgressDialog != null && updateLocationProgressDialog.isShowing()) {
					JsonPostRequestServices.updateNetPerformance(true);
					CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Message","Internet is too slow.");
				}
				dismissCurrentLocationProgressDialog();
			}
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
	
	/************** get GetPromoTextAsync *****************************/
	
	private class GetPromoTextAsync extends AsyncTask<String, Void, String> {
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		Object jsonObject = null;
		
		public GetPromoTextAsync(boolean showProgress) {
			this.showProgress = showProgress;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPreExecute() {	
			
			if(!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				isFinishing();
				cancel(true);
			} else {
				if(showProgress) {
					if(!isFinishing())
						dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
				}
			}
			
			
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
			
			String userId = (String)CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userId");
			// Builds the user's shareable-codes URL from the stored userId.
			String urlString = Constant.iGoreServiceURL+"users/"+userId+"/codes/shareable";
			
			jsonObject = PromoNFareUtility.getDataByGetMethod(urlString,"GET");
					
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(showProgress) {
				if(!isFinishing())
					CommonUtility.dismissDialog(dialog_wait);
			}
			
			// The endpoint can return a non-array reply. Only a non-empty array whose first entry
			// has no "errors" key yields a code to share. Every other case shows the same alert.
			if (jsonObject != null && jsonObject instanceof JSONArray) {
				
				Log.d("dragdemo", "jsonObject "+jsonObject);
				JSONArray jsonResponseArray = null;
				try {
					
					jsonResponseArray = (JSONArray)jsonObject;					
					if(jsonResponseArray.length() == 0) {
						CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert","Promo code is not available.");
					} else {
					
						JSONObject jsonResponse = jsonResponseArray.getJSONObject(0);	
						if(jsonResponse.has("errors")) {
							CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert","Promo code is not available.");
						} else {
							
							String promo_code=(String) jsonResponse.getString("code");
							String smsMessage = "Hi, \nUse my referral code '" + promo_code + "' to register with IxdaTia and get exclusive dicounts/cashback.";
							shareApp(smsMessage);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				
			} else {
				
				CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert","Promo code is not available.");
			}	
		}
	}
}
