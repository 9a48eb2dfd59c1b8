package com.ixdatia.customer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

// This file is an excerpt of CustomerMainActivity. It holds the background tasks and
// marker/pickup handling that drive ride requests, device registration, and payment updates.
// Members used here but declared elsewhere in the class:
//   void pendingRequest()
//   public void enablePickBtns(boolean isEnable)
//   public void onOffGetCurrentStatusTimer(boolean on, boolean checkIsRunningRide)
//   public void onOffRelocatePickupLocationTimer(boolean on)
//   private void startPubnubService()
//   private void showRideForRequestProgress()
//   public boolean isFinishing()
//   void setEtaAfterRideAccept(String text)
//   void makeAutoTaxiCountToZero()
//   private void initiatePayTmWalletTransaction(String orderId)
//   private void enableRatingButtons(Boolean enable)
//   private void checkPendingPayTmUpdates()
//   private class GetAddressByLocationAsync extends AsyncTask<String, Void, String>
@SuppressLint("NewApi")
public class CustomerMainActivity extends FragmentActivity {
	public static PopupAdapter popupAdapter;
	/**
	 * Shared across instances. Each PickupMarkerAsync run assigns a newly added marker.
	 */
	public static Marker pickupMarker = null;
	private int hour;
	private int mDay;
	private GoogleMap mMap;
	private int mMonth;
	private int mYear;
	private int minute;
	/**
	 * Sent as vehicleId. A value of 2 also sends rideDate and rideTime.
	 */
	private int rideType = 1; // this is type of ride
	ImageButton btnSetting = null;
	TextView txtConfirmHeading = null;
	ImageView pickupPinImageView;
	InstantAutoComplete autoCompView = null;
	boolean isdragingmarkerStarted = false;
	float zoomLevel = 0;
	ImageButton autocompleteCancelButton;
	ImageButton closesearch_imageButton;
	public static ArrayList<Vehicle> vehicleArrayList = null;
	boolean isCurrentLocationSamePickupLocation = true;
	String payTmRideId = null;
	/**
	 * Set from the ACB_paymentTransaction response and passed to the wallet transaction.
	 */
	String payTmOrderId = null;

	private class PickupMarkerAsync extends AsyncTask<String, Void, String> {
		LatLng latlng;

		@Override
		protected void onPreExecute() {
			// The marker goes at the camera target, the map centre where the pin image sits. That
			// image is hidden below so the marker replaces it.
			latlng = mMap.getCameraPosition().target;
			pickupMarker = mMap.addMarker(new MarkerOptions().position(latlng)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red))
					.title("Tap To Set Pickup Location").draggable(false));
			popupAdapter.isClicked = false;
			pickupMarker.setPosition(latlng);
			pickupMarker.showInfoWindow();
			pickupMarker.setDraggable(false);
			// These stored strings are what RequestForCabAsync reads as srcLat/srcLong.
			CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLat", "" + latlng.latitude);
			CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "pickUpLong", "" + latlng.longitude);
			pickupPinImageView.setVisibility(View.GONE);
			btnSetting.setEnabled(true);
			isdragingmarkerStarted = false;
			AutocabUtility.enableDisableVehicleInteraction(true);
			autoCompView.setEnabled(true);
			autocompleteCancelButton.setEnabled(true);
			closesearch_imageButton.setEnabled(true);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupMarker.getPosition(), zoomLevel));
			isCurrentLocationSamePickupLocation = false;
			onOffRelocatePickupLocationTimer(true);
		}

		/**
		 * Nothing runs in the background. All map and view work stays in onPreExecute on the UI
		 * thread, and onPostExecute only starts the reverse lookup for the saved latlng.
		 */
		@Override
		protected String doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			new GetAddressByLocationAsync(true, latlng).execute();
		}
	}

	/**
	 * Posts the push token for the stored userId and channel. IS_DEVICE_REG is marked "YES" on
	 * success.
	 */
	private class PostDeviceTokenAsync extends AsyncTask<String, Void, String> {

		String regId;
		JSONObject jsonObject = null;

		public PostDeviceTokenAsync(String regid) {
			this.regId = regid;
		}

		@Override
		protected void onPreExecute() {

			// Offline, the task is cancelled before posting. IS_DEVICE_REG is then left unchanged.
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				cancel(true);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			ArrayList<NameValuePair> arrayList = new ArrayList<>();
			arrayList.add(new BasicNameValuePair("userId",
					CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userId")));
			arrayList.add(new BasicNameValuePair("device_token", regId));
			arrayList.add(new BasicNameValuePair("device_type", "" + 1));
			arrayList.add(new BasicNameValuePair("channel",
					CommonUtility.getApplicationPreferences(getApplicationContext(), "channel_name")));
			Log.d("GCM", "PostDeviceTokenAsync request " + arrayList);
			jsonObject = JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this, arrayList,
					"ACB_postDeviceToken");
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			if (jsonObject != null) {
				Log.d("GCM", "PostDeviceTokenAsync response " + jsonObject);
				try {
					String code = jsonObject.getString("code");
					// The device counts as registered only on code "1". Other codes and a null
					// response leave the preference as it was.
					if (code.equals("1")) {
						CommonUtility.setApplicationPreferences(getApplicationContext(), "IS_DEVICE_REG", "YES");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// for requesting for cab
	private class RequestForCabAsync extends AsyncTask<String, Void, String> {
		ProgressDialog dialog_wait = null;
		JSONObject jsonObject;
		boolean showProgress = true;
		ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();

		public RequestForCabAsync(boolean showProgress) {
			this.showProgress = showProgress;
		}

		private void terminateRequest() {
			isCurrentLocationSamePickupLocation = true;
			enablePickBtns(true);
			onOffRelocatePickupLocationTimer(true);
			// After cancel(true) the task still returns to onPreExecute, but doInBackground and
			// onPostExecute are skipped.
			cancel(true);
		}

		@Override
		protected void onPreExecute() {
			if (pickupMarker != null) {
				pickupMarker.hideInfoWindow();
			}

			txtConfirmHeading.setText("Driver Confirmed");
			// validate internet connection
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert",
						getResources().getString(R.string.network_error));
				// Cancelling in onPreExecute means doInBackground and onPostExecute never run, so
				// terminateRequest restores the pick buttons and relocate timer itself. Nothing
				// else would bring the screen back after an offline tap.
				terminateRequest();
			} else {
				if (showProgress && !isFinishing()) {
					dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
				}
				setEtaAfterRideAccept(" ");
				try {
					String info = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userInfo");
					String cellNo = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "MobileNo");
					JSONObject tesonTemp = new JSONObject(info);
					String city = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "pickupSrcCity");
					String lat = CommonUtility.getApplicationPreferences(getApplicationContext(), "pickUpLat");
					String lng = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "pickUpLong");
					// fall back to the source location when no pickup location was set
					if (lat.equals("0") && lng.equals("0")) {
						lat = CommonUtility.getApplicationPreferences(getApplicationContext(), "srcLat");
						lng = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "srcLong");
					}

					arrayList.add(new BasicNameValuePair("userId", tesonTemp.getString("userId")));

					arrayList.add(new BasicNameValuePair("name", ""));
					arrayList.add(new BasicNameValuePair("vehicleId", rideType + ""));
					arrayList.add(new BasicNameValuePair("srcCity", city));
					arrayList.add(new BasicNameValuePair("srcLat", lat));
					arrayList.add(new BasicNameValuePair("srcLong", lng));
					arrayList.add(new BasicNameValuePair("srcLandmark", ""));
					arrayList.add(new BasicNameValuePair("srcStreet", autoCompView.getText().toString()));
					arrayList.add(new BasicNameValuePair("destCity", ""));
					arrayList.add(new BasicNameValuePair("destStreet", ""));
					arrayList.add(new BasicNameValuePair("destLat", ""));
					arrayList.add(new BasicNameValuePair("destLong", ""));
					arrayList.add(new BasicNameValuePair("distance", ""));
					arrayList.add(new BasicNameValuePair("duration", ""));
					arrayList.add(new BasicNameValuePair("cust_cell_no", cellNo));

					// A promo code held in PromoCodeActivity wins over the saved preference. A
					// saved code is copied back into that static field so the success branch
					// stores it again. With neither, an empty promoCode is still sent, so the
					// field is always present.
					String promoCodeStr = PromoCodeActivity.promoCode;
					if (promoCodeStr != null) {
						arrayList.add(new BasicNameValuePair("promoCode", promoCodeStr));

					} else {
						promoCodeStr = CommonUtility.getApplicationPreferences(getApplicationContext(), "promoCode");
						if (CommonUtility.isValidPreferenceValue(promoCodeStr)) {
							arrayList.add(new BasicNameValuePair("promoCode", promoCodeStr));
							PromoCodeActivity.promoCode = promoCodeStr;
						} else {
							arrayList.add(new BasicNameValuePair("promoCode", ""));
						}

					}
					arrayList.add(new BasicNameValuePair("partner", PromoNFareUtility.getPartnerId()));
					arrayList.add(new BasicNameValuePair("service", PromoNFareUtility.getServiceId()));
					arrayList.add(new BasicNameValuePair("rideDueType", "1"));
					// Only rideType 2 sends a date and time. The parts are not zero-padded: hour 9
					// and minute 5 give "9:5", and the date follows the same year/month/day
					// pattern.
					if (rideType == 2) {
						String time = hour + ":" + minute;
						String date = mYear + "/" + mMonth + "/" + mDay;
						arrayList.add(new BasicNameValuePair("rideDate", date));
						arrayList.add(new BasicNameValuePair("rideTime", time));
					}

				} catch (JSONException e) {
					e.printStackTrace();
					if (showProgress && !isFinishing()) {
						CommonUtility.dismissDialog(dialog_wait);
						onOffRelocatePickupLocationTimer(true);

						cancel(true);
					}
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {

			Log.d("autocabrequest", "request started " + arrayList);
			jsonObject = JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this, arrayList,
					getResources().getString(R.string.ride_request_method));
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			if (showProgress && !isFinishing()) {
				CommonUtility.dismissDialog(dialog_wait);
			}
			Log.d("autocabrequest", "response " + jsonObject);
			try {
				if (jsonObject != null) {
					String code = jsonObject.getString("code");
					// The 9999 and 999 error codes are checked before code and return early. They
					// skip both the rejection and the success handling.
					if (jsonObject.has("errorcode")) {
						String errorcode = jsonObject.getString("errorcode");

						if (errorcode.equals("9999") || errorcode.equals("999")) {
							makeAutoTaxiCountToZero();
							enablePickBtns(true);
							onOffRelocatePickupLocationTimer(true);
							return;
						}
					}
					// Code "0" means no ride was made. Any returned rideId goes through the same
					// "allDriverRrejected" path as a push message, then the pickup controls are
					// unlocked.
					if (code.equals("0")) {
						if (pickupMarker != null) {
							pickupMarker.hideInfoWindow();
						}
						if (jsonObject.has("datatosend")) {
							JSONObject rideInfo = jsonObject.getJSONObject("datatosend");
							if (rideInfo.has("rideId")) {
								String rideId = rideInfo.getString("rideId");
								AutocabUtility.evaluatePubnubData(getApplicationContext(), "allDriverRrejected",
										rideId);
							}
						}
						makeAutoTaxiCountToZero();
						enablePickBtns(true);
						onOffRelocatePickupLocationTimer(true);
					}
					if (code.equals("1")) {

						// The promo code is saved only here, after the server accepted the
						// request. The raw datatosend and the ride type are stored for later
						// status polling.
						startPubnubService();
						String promoCodeStr = PromoCodeActivity.promoCode;
						if (promoCodeStr != null) {
							CommonUtility
									.setApplicationPreferences(getApplicationContext(), "promoCode", promoCodeStr);
						}
						showRideForRequestProgress();

						CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "rideInfo",
								jsonObject.getString("datatosend"));
						CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "int_requestType",
								rideType + "");
						Vehicle vehicle = AutocabUtility.getVehicleObjectByVehicleId(vehicleArrayList, rideType + "");
						if (vehicle != null) {
							AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View",
									"ui_action", "button_press", "Get " + vehicle.getVehicleType());
						}
						pendingRequest();
						onOffGetCurrentStatusTimer(true, false);
					}
				} else {
					showRideForRequestProgress();
					enablePickBtns(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Async class to update device info on server
	 */

	private class UpdateDeviceInfoAsync extends AsyncTask<String, Void, String> {
		/**
		 * Reports OS version, app version and device id. They are saved locally only once the
		 * server accepts them.
		 */
		JSONObject jsonObject = null;
		String device_id;

		public UpdateDeviceInfoAsync() {
			super();
		}

		@Override
		protected void onPreExecute() {

			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				cancel(true);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
			String device_version = "" + Build.VERSION.RELEASE;
			String app_version = "" + getResources().getString(R.string.app_version);
			String userId = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userId");
			device_id = CommonUtility.getUniqueDeviceId(CustomerMainActivity.this);
			arrayList.add(new BasicNameValuePair("device_type", "1"));
			arrayList.add(new BasicNameValuePair("device_version", device_version));
			arrayList.add(new BasicNameValuePair("app_version", app_version));
			arrayList.add(new BasicNameValuePair("device_id", device_id));
			arrayList.add(new BasicNameValuePair("userId", userId));
			Log.d("deviceinfo", "UpdateDeviceInfoAsync arrayList " + arrayList);
			jsonObject = JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this, arrayList,
					"ACB_updateDeviceInfo");
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {

			Log.d("dragdemo", "UpdateDeviceInfoAsync jsonObject " + jsonObject);
			try {

				String code = jsonObject.getString("code");
				Log.d("dragdemo", "UpdateDeviceInfoAsync code " + code);

				// Codes 0, 999 and 9999 are left without any stored change.
				if (code.equals("0") || code.equals("999") || code.equals("9999")) {
				}
				else if (code.equals("1")) {
					// The reported device version, app version and device id are stored only after
					// the server accepted them.
					String device_version = "" + Build.VERSION.RELEASE;
					String app_version = "" + getResources().getString(R.string.app_version);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "pref_device_version",
							device_version);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "pref_app_version", app_version);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "device_id", device_id);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Async class to update payment status on server
	 */

	private class UpdatePaymentStatusAsync extends AsyncTask<String, Void, String> {
		/**
		 * Records a ride's payment on the server. With showProgress it is a first attempt; without
		 * it, it resends a stored PayTm update.
		 */
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		JSONObject jsonObject = null;
		String paymentMode = null;
		String pRideId = null;
		String orderId = null;
		String paymentStatus = "Pending";
		String json = null;

		public UpdatePaymentStatusAsync(boolean showProgress, String rideId, String orderId, String paymentMode) {
			this.showProgress = showProgress;
			this.paymentMode = paymentMode;
			this.pRideId = rideId;
			this.orderId = orderId;
		}

		@Override
		protected void onPreExecute() {

			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				isFinishing();
				cancel(true);

			} else {
				if (showProgress && !isFinishing()) {
					dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
				}
				// Cash is sent as "Success" at once. PayTm keeps "Pending" until the wallet step
				// finishes.
				if (paymentMode.equalsIgnoreCase("Cash")) {
					paymentStatus = "Success";
				} else if (showProgress) {
					JSONObject paymentObj = new JSONObject();
					try {
						paymentObj.put("rideId", pRideId);
						paymentObj.put("paymentMode", "PayTm");
						paymentObj.put("paymentStatus", paymentStatus);
						PayTmUtility.updatePayTmObjectByRideId(payTmRideId, paymentObj);
						paymentStatus = "Pending";
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// Without a progress dialog this is a resend of a stored PayTm update. Its
					// saved status and paymentInfo are read back by order id and posted as they
					// are.
					JSONObject paymentObj;
					try {
						paymentObj = PayTmUtility.getPayTmObjectByOrderId(orderId);
						JSONObject paymentInfoObj = paymentObj.getJSONObject("paymentInfo");
						paymentStatus = paymentObj.getString("paymentStatus");
						if (paymentInfoObj != null) {
							json = paymentInfoObj.toString();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}

		@Override
		protected String doInBackground(String... params) {
			JSONObject postJsonObj = new JSONObject();
			try {
				postJsonObj.put("rideId", pRideId);
				postJsonObj.put("paymentMethod", paymentMode);
				postJsonObj.put("paymentStatus", paymentStatus);
				// orderId and json are added only when present, so a first attempt posts just
				// ride, method and status.
				if (orderId != null) {
					postJsonObj.put("orderId", orderId);
				}
				if (json != null) {
					postJsonObj.put("json", json);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Log.d("paytm_test", "UpdatePaymentStatusAsync request params " + postJsonObj);
			// The body is one JSON string, not form pairs like the other tasks.
			String postString = postJsonObj.toString();

			jsonObject = JsonPostRequestServices.postOutPutStreamWithURLAndGetString(CustomerMainActivity.this, null,
					"ACB_paymentTransaction", postString);
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			if (showProgress && !isFinishing()) {
				CommonUtility.dismissDialog(dialog_wait);
			}
			Log.d("paytm_test", "UpdatePaymentStatusAsync jsonObject " + jsonObject);
			try {

				String code = jsonObject.getString("code");
				Log.d("dragdemo", "code " + code);
				// On a failure code, rating is enabled only for cash, so a PayTm payment that was
				// not recorded keeps rating locked.
				if (code.equals("0") || code.equals("999") || code.equals("9999")) {
					if (paymentMode.equalsIgnoreCase("Cash")) {
						enableRatingButtons(true);
					} else {
						enableRatingButtons(false);
					}
				} else if (code.equals("1")) {
					// Matched case-sensitively, unlike the "Cash" checks. Any other spelling falls
					// to the cash cleanup branch.
					if (paymentMode.equals("PayTm")) {
						if (showProgress) {
							// The server order id is stored in the ride's local entry before the
							// wallet transaction starts, so a later resend can find it by order
							// id.
							payTmOrderId = jsonObject.getString("orderId");
							JSONObject payTmObj = PayTmUtility.getPayTmObjectByRideId(pRideId);
							payTmObj.put("orderId", payTmOrderId);
							PayTmUtility.updatePayTmObjectByRideId(pRideId, payTmObj);
							Log.d("paytm_test", "PayTmUtility.getPaymentArray " + PayTmUtility.getPaymentArray());
							initiatePayTmWalletTransaction(payTmOrderId);
							PayTmUtility.removeAllPendingObjectsByRideId(pRideId);
							CommonUtility.setApplicationPreferences(getApplicationContext(),
									"isPaymentCompleted", "false");
						} else // pending update sent without a progress dialog
						{
							if (orderId != null) {
								PayTmUtility.removePayTmObjectByOrderId(orderId);
								PayTmUtility.removeAllPendingObjectsByRideId(pRideId);
							}
							checkPendingPayTmUpdates();
						}

					}

					else {

						// A recorded cash payment needs no wallet step, so its local entries are
						// removed at once.
						PayTmUtility.removeCashObjectByRideId(pRideId);
						PayTmUtility.removeAllPendingObjectsByRideId(pRideId);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

}
