package com.ixdatia.customer;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixdatia.model.Vehicle;
import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.Constant;
import com.ixdatia.utility.JsonPostRequestServices;
import com.ixdatia.utility.LocationHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CustomerMainActivity extends FragmentActivity {

	private GoogleMap mMap;
	
	/**
	 * Static, so it is shared by every instance of this activity and outlives any one of them.
	 */
	public static Marker pickupMarker = null;
	public static boolean isUserTypingInSearchBar = false;
	public static ArrayList<Vehicle> vehicleArrayList = null;
	TextView txtRewards;
	private Button btnContactUs;
	
	boolean isSlowConnectionErrorDisplayed = false;

	Boolean isPushMessageDisplayed = true;

	/**
	 * Handles one realtime message, dispatching on its "purpose" field. Any missing key or bad
	 * JSON is caught and only printed, so steps already run before the failure stay applied.
	 */
	public void executePubnubMessage(String strMessage)
	{
		try
		{
			receivedObject = new JSONObject(strMessage);
			String purpose = receivedObject.getString("purpose").toString();

			if (purpose.equals("generalNotification")) 
			{

				String message = receivedObject.getString("message")
						.toString();
				Log.d("push", "message in custmain " + message);
				CommonUtility.ShowAlertWithMessageInUI(
						CustomerMainActivity.this, "Notification", message);

				isPushMessageDisplayed = true;

			}
			else if (purpose.equals("allDriverRrejected")) 
			{
				allDriverRejectedPubnub(receivedObject);
			}

			else if (purpose.equals("driverRideResponse"))
			{
				String rideId = receivedObject.getString("rideId");
				// The block runs only when evaluatePubnubData returns false for this purpose and
				// ride id. The waiting, arrived and portal-rejected paths use the same gate.
				if (!AutocabUtility.evaluatePubnubData(getApplicationContext(), "driverRideResponse", rideId)) {
					
					if (pickupMarker != null)
					{
						pickupMarker.hideInfoWindow();
					}

					CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted", "false");
					CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideRunning", "true");
					if (AutocabUtility.isRideRunning(getApplicationContext())) 
					{
						playAlertSound();
					}
					// Status numbers set here are 1 after acceptance, 2 when the driver waits and
					// 3 when the driver arrives. performOperationByCurrentStatus passes the same
					// numbers to checkRideStatus for PRA, PRW and PPU, so the two paths must stay
					// in step.
					AutocabUtility.setRideStatus(getApplicationContext(),1);
					AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ride", "ride_event","Ride Accepted");

					// Keeps the whole accepted-ride message for later reads of its "rideId".
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "rideInfo",receivedObject.toString());
					confirmedRequest(1);
					hideRideForRequestProgress();
				
					// The debug label uses the same status codes as the server poll (PRA, PRW,
					// PPU), followed by the current minute and second.
					rideStatusTextView.setText("RS:PRA,"+AutocabUtility.getCurrentMinuteSecond(getApplicationContext()));
					
					// getInt throws if "ETA" is absent. Everything above has then already run, but
					// the drivers timer is left on.
					setEtaAfterRideAccept(""+ LocationHelper.getDurationMinutes(CustomerMainActivity.this,receivedObject.getInt("ETA")));
					
					onOffDriversTimer(false);
				}
				
			}

			else if (purpose.equals("driverWaiting"))
			{
				String rideId = receivedObject.getString("rideId");

				if (!AutocabUtility.evaluatePubnubData(getApplicationContext(), "driverWaiting", rideId)) {
					
					if (pickupMarker != null) 
					{
						pickupMarker.hideInfoWindow();
					}
					AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ride", "ride_event","Driver Arrived");
					
					rideStatusTextView.setText("RS:PRW,"+AutocabUtility.getCurrentMinuteSecond(getApplicationContext()));
					
					CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideRunning", "true");
					CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted", "false");
					
					AutocabUtility.setRideStatus(getApplicationContext(),2);

					hideRideForRequestProgress();
					playAlertSound();
					
					setEtaAfterRideAccept("0");
					driverArrived = true;
	
					CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert","Driver arrived! Waiting for you at pickup location.");
					
					txtConfirmHeading.setText("Driver has arrived");
					rLayout_waiting.setVisibility(View.GONE);
					rLayout_confirm.setVisibility(View.VISIBLE);
				}
			}

			else if (purpose.equals("driverArrived"))
			{
				String rideId = receivedObject.getString("rideId");
				
				if (!AutocabUtility.evaluatePubnubData(getApplicationContext(), "driverArrived", rideId)) 
				{
					if (pickupMarker != null) {
						pickupMarker.hideInfoWindow();
					}

					AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ride", "ride_event","Ride Started");

					rideStatusTextView.setText("RS:PPU,"+AutocabUtility.getCurrentMinuteSecond(getApplicationContext()));
					
					CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideRunning", "true");
					CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted", "true");

					AutocabUtility.setRideStatus(getApplicationContext(),3);
					
					playAlertSound();
					hideRideForRequestProgress();
					
					// This re-reads the "rideRideInfo" preference saved on ride acceptance. After
					// a ride completes it holds "0", which is not valid JSON, so the constructor
					// throws. By then the flags, status and sound above have already run, but the
					// heading, map and button changes below are skipped.
					String rideObject = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "rideInfo");
					JSONObject jObj = new JSONObject(rideObject);
					String currentRideId = jObj.getString("rideId");
					
					setEtaAfterRideAccept("0");
					
					driverArrived = true;
					txtConfirmHeading.setText("Ride Started");
					
					// removeCallbacks before postDelayed keeps at most one pending location
					// update. With locationUpdateTime of 5000 it fires after 5 s.
					if (testDriverLocation) 
					{
						updateLocationHandler.removeCallbacks(runnableUpdateLocation);
						updateLocationHandler.postDelayed(runnableUpdateLocation,locationUpdateTime);
					}
					
					AutocabUtility.setDriverPositionOnMap(getApplicationContext(),mMap, "", "", null,vehicleArrayList);
					Log.d("setDriverPositionOnMap","setDriverPositionOnMap "+Thread.currentThread().getStackTrace()[2].getLineNumber());
					
					rLayout_waiting.setVisibility(View.GONE);
					rLayout_confirm.setVisibility(View.VISIBLE);
					
					// Once the ride has started, cancel and call are disabled unless
					// RideCancellationActivity.cancelRide is set. In that case they are disabled
					// only when the stored ride id differs from this message's id.
					if (!RideCancellationActivity.cancelRide)
					{
						btnCancelRide_confirm.setEnabled(false);
						btnCancelRide_confirm.setBackgroundResource(R.drawable.cancelride_disable);

						btnCallDriver_confirm.setEnabled(false);
						btnCallDriver_confirm.setBackgroundResource(R.drawable.calldriver_disable);
					}
					else
					{
						if (!currentRideId.equals(rideId))
						{
							CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert","Driver Arrived");
							
							btnCancelRide_confirm.setEnabled(false);
							btnCancelRide_confirm.setBackgroundResource(R.drawable.cancelride_disable);

							btnCallDriver_confirm.setEnabled(false);
							btnCallDriver_confirm.setBackgroundResource(R.drawable.calldriver_disable);
						}
					}
				}
			}
			else if (purpose.equals("rideComplete")) 
			{
				// rideConfirm is reset before completion handling, and "rideInfo" is set to "0"
				// only after it.
				rideConfirm = "normal";
				rideCompletePubnub(receivedObject);
				CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "rideInfo","0");
			} 
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	//set current location on map
		public void moveToCurrentLocation(View v)
		{
			// This acts only while neither ride panel is visible. A null view means a call from
			// code, which skips the analytics event.
			if (rLayout_waiting.getVisibility() != View.VISIBLE && rLayout_confirm.getVisibility() != View.VISIBLE)
			{
				if (!AutocabUtility.isCurrentLocationSet(getApplicationContext())) {
					return;
				}
				if (v != null) 
				{
					AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ui_action", "button_press","Move to current location");
				}
				moveToCurrentLocation_new();
			}
		}
		public void moveToCurrentLocation_new()
		{
			// Moving is skipped without a map, while the user types in search, or while the marker
			// is being dragged. The pending pin relocation is cancelled first so it cannot move
			// the pin after this.
			if (mMap != null && !isUserTypingInSearchBar && !isdragingmarkerStarted)
			{
				relocatePickupLocationPinHandler.removeCallbacks(runnableRelocatePickupLocation);
				if (AutocabUtility.isCurrentLocationSet(getApplicationContext()))
				{
					isCurrentLocationSamePickupLocation = true;
					onOffRelocatePickupLocationTimer(false);
					new MoveToCurrentLocationAsync().execute();
				}
			}
		}
		/**
		 * With true this restores the booking state: panels hidden, driverArrived cleared and
		 * call/cancel re-enabled. With false it only locks vehicle choice and the search box.
		 */
		public void enablePickBtns(boolean isEnable)
		{
			if (isEnable) 
			{
				AutocabUtility.enableDisableVehicleInteraction(true);
				autoCompView.setEnabled(true);

				rLayout_waiting.setVisibility(View.GONE);
				rLayout_confirm.setVisibility(View.GONE);
				
				driverArrived = false;
				
				if (pickupMarker != null) {
					pickupMarker.showInfoWindow();
				}
				
				if (btnCallDriver_confirm != null) {
					btnCallDriver_confirm.setEnabled(true);
					btnCallDriver_confirm.setBackgroundResource(R.drawable.calldriver_active);
				}
				if (btnCancelRide_confirm != null) {
					btnCancelRide_confirm.setEnabled(true);
					btnCancelRide_confirm.setBackgroundResource(R.drawable.cancelride_active);	
				}


			} else 
			{
				AutocabUtility.enableDisableVehicleInteraction(false);
				autoCompView.setEnabled(false);
			}
		}
		public void enableDisbaleSettingButtons(Boolean isEnable) 
		{
			if (isEnable)
			{
				btnRateCard.setEnabled(true);
				btnUpdateNo.setEnabled(true);
				btnRecentRides.setEnabled(true);
				btnPromotions.setEnabled(true);
				btnShareApp.setEnabled(true);
			} 
			else 
			{
				btnRateCard.setEnabled(false);
				btnUpdateNo.setEnabled(false);
				btnRecentRides.setEnabled(true);
				btnPromotions.setEnabled(true);
				btnShareApp.setEnabled(true);
			}
		}
		/**
		 * This returns null on any failure, including a missing or unparsable "userInfo"
		 * preference, so callers must check for null.
		 */
		public JSONObject getCurrentStatus() {

			JSONObject jGCMObj= null;
			try 
			{

				ArrayList<NameValuePair> param1 = new ArrayList<NameValuePair>();

				String str = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userInfo");
				String mobileNo = CommonUtility.getApplicationPreferences(CustomerMainActivity.this,"MobileNo");
				String mailId = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "email");
				JSONObject jObj;

				jObj = new JSONObject(str);

				param1.add(new BasicNameValuePair("userId", jObj.getString("userId")));
				param1.add(new BasicNameValuePair("email",mailId));
				param1.add(new BasicNameValuePair("cellNo", mobileNo));
				
				Log.d("rideStatus","rideStatus "+param1);
				
				jGCMObj= JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this,param1,"ACB_getCustomerStatusDetail");

				Log.e("getMyCurrent Status response", jGCMObj.toString());
				return jGCMObj;
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
				jGCMObj = null;
			}
			return jGCMObj;
		}
		/**
		 * Maps a server status to the UI by its calls: PRS/PRR go to pendingRequest, PRF to
		 * allDriverRejectedPubnub and PRA to acceptance. PRW means the driver waits, PPU means
		 * started, PRC means complete and PRX means rejected from portal. Any other value cancels
		 * the ride, and a null argument does nothing.
		 */
		public void performOperationByCurrentStatus(JSONObject jsonObject)
		{
			if (jsonObject!=null) 
			{
				try 
				{
					String code = jsonObject.getString("code");
					String rideStatus;

					Log.d("rideStatus","jsonObject "+jsonObject);

					// With "errorcode" present and code "9999" or "999", the status poll is
					// rescheduled and nothing else is done.
					if (jsonObject.has("errorcode")) 
					{
						String errorcode = jsonObject.getString("code");

						if (errorcode.equals("9999") || errorcode.equals("999")) 
						{
							// The slow-connection alert appears at most once while
							// isSlowConnectionErrorDisplayed stays true. It is skipped if the
							// activity is finishing.
							if (errorcode.equals("999") && !isSlowConnectionErrorDisplayed) 
							{
								isSlowConnectionErrorDisplayed = true;
								
								if (!isFinishing()) 
								{
									CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this,"Message", "Internet is too slow.");
								}
							}

							onOffGetCurrentStatusTimer(true,true);
							return;
						}
					}


					if (code.equals("1")) 
					{
						JSONObject jsonObj = jsonObject.getJSONObject("datatosend");

						rideStatus = jsonObj.getString("rideStatus");

						// Overwrites "rideInfo" with the server's ride data. The realtime
						// "driverArrived" path later reads "rideId" from it.
						CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "rideInfo",jsonObject.getString("datatosend"));
						
						
						rideStatusTextView.setText("RS:"+rideStatus+","+AutocabUtility.getCurrentMinuteSecond(getApplicationContext()));
						
						
						Log.d("rideStatus","getCurrentStatus() rideStatus "+rideStatus);
						if (rideStatus.equals("PRS") || rideStatus.equals("PRR")) 
						{
						
							pendingRequest();

							CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideRunning", "true");
							CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted", "false");
							
							onOffDriversTimer(true);
							
							showRideForRequestProgress();
							CommonUtility.setAutoCompleteText(CustomerMainActivity.this,autoCompView,CommonUtility.getStringFromJsonObject(jsonObj, "srcStreet"));
						} 
						else if (rideStatus.equals("PRF")) 
						{
							allDriverRejectedPubnub(jsonObj);
							
						}
						else if (rideStatus.equals("PRA"))
						{
							
							if (AutocabUtility.checkRideStatus(getApplicationContext(), 1))
							{
								AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ride", "ride_event","Ride Accepted");

								playAlertSound();
							}

							if (pickupMarker != null) 
							{
								pickupMarker.hideInfoWindow();
							}
							confirmedRequest(1);
							
							// ETA is replaced only when compareEtaRideId returns false.
							if (!LocationHelper.compareEtaRideId(CustomerMainActivity.this)) 
							{
								setEtaAfterRideAccept(LocationHelper.getDurationMinutes(CustomerMainActivity.this,jsonObj.getInt("ETA")));
							}
							
							onOffDriversTimer(false);
							
							CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideRunning", "true");
							CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted", "false");
							hideRideForRequestProgress();
							
							
							CommonUtility.setAutoCompleteText(CustomerMainActivity.this,autoCompView,CommonUtility.getStringFromJsonObject(jsonObj, "srcStreet"));
							
						}
						else if (rideStatus.equals("PRW")) 
						{
							
							if (AutocabUtility.checkRideStatus(getApplicationContext(), 2)) {
								AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ride", "ride_event","Driver Arrived");

								playAlertSound();
							}
							if (pickupMarker != null) 
							{
								pickupMarker.hideInfoWindow();
							}
							confirmedRequest(1);
							
							CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideRunning", "true");
							CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted", "false");
							
							driverArrived = true;
							
							txtConfirmHeading.setText("Driver has arrived");
							
							onOffDriversTimer(false);
							hideRideForRequestProgress();
							
							
							setEtaAfterRideAccept("0");
							
							CommonUtility.setAutoCompleteText(CustomerMainActivity.this,autoCompView,CommonUtility.getStringFromJsonObject(jsonObj, "srcStreet"));
						} 
						else if (rideStatus.equals("PPU"))
						{
							// PPU is acted on only while isRideRunning is true; otherwise the
							// status is ignored.
							if (AutocabUtility.isRideRunning(getApplicationContext()))
							{
								if (AutocabUtility.checkRideStatus(getApplicationContext(),3)) 
								{
									AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ride", "ride_event","Ride Started");

									playAlertSound();
								}
								
								if (pickupMarker != null) 
								{
									pickupMarker.hideInfoWindow();
								}
								CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted","true");
								confirmedRequest(1);

								CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideRunning", "true");
								
								setEtaAfterRideAccept("0");
								
								driverArrived = true;

								btnCancelRide_confirm.setEnabled(false);
								btnCancelRide_confirm.setBackgroundResource(R.drawable.cancelride_disable);

								btnCallDriver_confirm.setEnabled(false);
								btnCallDriver_confirm.setBackgroundResource(R.drawable.calldriver_disable);

								
								txtConfirmHeading.setText("Ride Started");
								// Unlike PRA and PRW, the drivers timer is switched on once the
								// ride has started.
								onOffDriversTimer(true);
								
								hideRideForRequestProgress();
								
								CommonUtility.setAutoCompleteText(CustomerMainActivity.this,autoCompView,CommonUtility.getStringFromJsonObject(jsonObj, "srcStreet"));
							}

						} 
						else if (rideStatus.equals("PRC")) 
						{
							rideCompletePubnub(jsonObj);
						}
					
						else if (rideStatus.equals("PRX"))
						{
							String rideid = jsonObj.getString("rideId");
							if (!AutocabUtility.evaluatePubnubData(getApplicationContext(), "rideRejectedFromPortal", rideid))
							{
								logCancelRideToGA();
							}
						} 
						else 
						{
							cancelRide();
						}
					} 
					else if (code.equals("0")) 
					{
						// Code "0" only reschedules the poll. Any code other than "0" or "1" does
						// nothing.
						onOffGetCurrentStatusTimer(true,true);
					}

				} 
				catch (Exception ex) 
				{
					ex.printStackTrace();
				}
			}

		}
		
		public void setFonts() 
		{
			CommonUtility.setFont(btnUpdateNo, CustomerMainActivity.this,"HelveticaNeue.ttf");
			CommonUtility.setFont(btnRecentRides, CustomerMainActivity.this,"HelveticaNeue.ttf");
			CommonUtility.setFont(btnPromotions, CustomerMainActivity.this,"HelveticaNeue.ttf");
			CommonUtility.setFont(btnRateCard, CustomerMainActivity.this,"HelveticaNeue.ttf");
			CommonUtility.setFont(btnContactUs,CustomerMainActivity.this,"HelveticaNeue.ttf");
			CommonUtility.setFont(btnShareApp, CustomerMainActivity.this,"HelveticaNeue.ttf");
			CommonUtility.setFont(findViewById(R.id.copy_right_txt),CustomerMainActivity.this, "HelveticaNeue.ttf");
			
			CommonUtility.setFont(txtConfirmHeading,CustomerMainActivity.this,"Helvetica Bold.ttf");
			CommonUtility.setFont(findViewById(R.id.waiting_confirmed_heading),CustomerMainActivity.this,"Helvetica Bold.ttf");
			
			CommonUtility.setFont(findViewById(R.id.btnRewards),CustomerMainActivity.this,"HelveticaNeue.ttf");
			CommonUtility.setFont(txtRewards,CustomerMainActivity.this,"HelveticaNeue.ttf");;
			
			TextView copy_right_txtView = (TextView) findViewById(R.id.copy_right_txt);
			
			if (Constant.SERVICE_URL.contains("http://192.168.0.52:8081")) 
			{
				copy_right_txtView.setText(R.string.copy_right_txt_local);
			}
			else  if(AutocabUtility.isProductionBuild() == false)
					copy_right_txtView.setText(R.string.copy_right_txt_staging);
		}

	private String rideConfirm = "normal";
	JSONObject receivedObject = null;
	private RelativeLayout rLayout_confirm = null;
	private RelativeLayout rLayout_waiting = null;

	Handler relocatePickupLocationPinHandler = null;
	Handler updateLocationHandler = null;
	
	TextView txtConfirmHeading = null;
	
	Button btnRateCard = null;
	Button btnUpdateNo = null;
	Button btnRecentRides = null;
	Button btnPromotions = null;
	Button btnShareApp = null;

	private ImageButton btnCancelRide_confirm = null;
	private ImageButton btnCallDriver_confirm = null;
	
	InstantAutoComplete autoCompView = null;

	boolean isdragingmarkerStarted = false;
	
	boolean driverArrived = false;
	
	boolean testDriverLocation = false;
	
	boolean isCurrentLocationSamePickupLocation = true;

	TextView rideStatusTextView = null;
	
	/**
	 * Delay in milliseconds for the next driver location update.
	 */
	int locationUpdateTime = 5000;
	
}
