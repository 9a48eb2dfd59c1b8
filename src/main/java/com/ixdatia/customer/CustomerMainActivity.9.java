package com.ixdatia.customer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;
import com.ixdatia.model.Vehicle;
import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.Constant;
import com.ixdatia.utility.JsonPostRequestServices;
import com.ixdatia.utility.PromoNFareUtility;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.GoogleMap;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CustomerMainActivity  extends FragmentActivity
{
	public static ArrayList<Vehicle> vehicleArrayList = null;
	public static JSONArray citiesArray = null;

	boolean testDriverLocation = false;

	ArrayList<String> locationArray = new ArrayList<String>();
	int locationIndex = 0;
 	Dialog driver_rejected_alert = null;

	AsyncTask<String, Void, String> getCustomerRewardAsync           = null;
	
	Boolean isGetDriverLocationWebserviceRunning = false;


	private GoogleMap mMap;

	/** ASYNCTASK START HERE **/
	private class GetDriverLocationAsync extends AsyncTask<String, Void, String>
	{
		JSONObject jsonObject = null;
		@Override
		protected void onPreExecute()
		{
			// The static vehicle list can be empty here, so it is rebuilt from the "vehicleArray"
			// preference before the background call. Without it, the marker calls below would get
			// no vehicles.
			if((vehicleArrayList == null || vehicleArrayList.size() == 0) && CommonUtility.isApplicationPreferenceExists(getApplicationContext(), "vehicleArray"))
			{
				String vehicleArrayStr  = CommonUtility.getApplicationPreferences(getApplicationContext(), "vehicleArray");
				vehicleArrayList        = AutocabUtility.parseVehicleWebservice(vehicleArrayStr);
			}
		}
		@Override
		protected String doInBackground(String... params)
		{
		 	jsonObject = getDriverLocation();
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Cleared before any parsing, so a malformed reply or the early exit for an open
			// rejection dialog cannot stop the next driver-location poll from starting.
			isGetDriverLocationWebserviceRunning = false;
			
			if(jsonObject != null)
			{
				// While the driver-rejected dialog is showing, the reply is dropped and the map is
				// left as it is.
				if(driver_rejected_alert != null && driver_rejected_alert.isShowing())
				{
				}
				else
				{	
					String statusCode = CommonUtility.getStringFromJsonObject(jsonObject, "code");
					if(statusCode.equals("1"))
					{
						// The pickup point is read before the test branch below overwrites
						// "srcLat"/"srcLong". The distance is therefore measured from the previous
						// stored point.
						String srcLat  = AutocabUtility.getValueFromRideInfo(getApplicationContext(), "srcLat");
						String srcLong = AutocabUtility.getValueFromRideInfo(getApplicationContext(), "srcLong");
						try 
						{
							JSONObject data = jsonObject.getJSONObject("data");
							Log.d("calcutedistance", "data " + data);
							calculatedistance(srcLat, srcLong, data.getString("latitude"),data.getString("longitude"));
							JSONObject json = AutocabUtility.getRideInfoJsonObject(CustomerMainActivity.this);
							
							// Test mode replays "lat,long" strings from locationArray. The index
							// wraps at 10 or at the list size, whichever comes first. For example,
							// a list of 4 entries gives 0,1,2,3,0,... Each entry must contain a
							// comma, or reading the longitude throws and the whole update is
							// skipped.
							if(testDriverLocation)
							{
								if(locationIndex >= 10)
									locationIndex = 0;
									
								String[] locStrArr = locationArray.get(locationIndex).split(",");
								
								String latitude  = locStrArr[0];
								String longitude = locStrArr[1];
								locationIndex++;
								
								if(locationIndex >= locationArray.size())
									locationIndex = 0;
										
								CommonUtility.setApplicationPreferences(getApplicationContext(), "srcLong", "" + longitude);
								CommonUtility.setApplicationPreferences(getApplicationContext(), "srcLat", "" +  latitude);
								
								onLocationChanged();
								
								AutocabUtility.setDriverPositionOnMap(getApplicationContext(), mMap, 
																	data.getString("latitude"), 
																	data.getString("longitude"), 
																	json.getString("rideType"),
																	vehicleArrayList);

								Log.d("setDriverPositionOnMap", "setDriverPositionOnMap " + Thread.currentThread().getStackTrace()[2].getLineNumber());
							}
							else
							{
								// Once the ride has started, empty coordinates and a null ride
								// type are passed instead of the driver's reported position.
								if(AutocabUtility.isRideStarted(getApplicationContext()))
								{
									AutocabUtility.setDriverPositionOnMap(getApplicationContext(), mMap, 
																		"", 
																		"", 
																		null,
																		vehicleArrayList);
									Log.d("setDriverPositionOnMap", "setDriverPositionOnMap " + Thread.currentThread().getStackTrace()[2].getLineNumber());
								}
								else
								{
									AutocabUtility.setDriverPositionOnMap(getApplicationContext(), mMap, 
																		data.getString("latitude"), 
																		data.getString("longitude"), 
																		json.getString("rideType"),
																		vehicleArrayList);	
									Log.d("setDriverPositionOnMap", "setDriverPositionOnMap " + Thread.currentThread().getStackTrace()[2].getLineNumber());
								
								}
								
							}

						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{

		}
	}

	private class GetCurrentStatusAsync extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		JSONObject jsonObject = null;
		public GetCurrentStatusAsync(boolean showProgress)
		{
			this.showProgress = showProgress;
		}
		@Override
		protected void onPreExecute()
		{
			// Each cancel(true) here makes AsyncTask skip onPostExecute.
			// performOperationByCurrentStatus runs only when a map exists, a current location is
			// stored and the network is reachable.
			if(mMap  == null)
				cancel(true);
			else if(!AutocabUtility.isCurrentLocationSet(getApplicationContext()))
				cancel(true);
			else if(!CommonUtility.isConnectingToInternet(CustomerMainActivity.this))
			{
				if (!isFinishing())
				{
				}
				
				cancel(true);
			}
			else if (showProgress && !isFinishing())
			{
				dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
			jsonObject = getCurrentStatus();
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Uses the same condition as creation, so a dialog is dismissed only when one could
			// have been created.
			if (showProgress && !isFinishing())
			{
				CommonUtility.dismissDialog(dialog_wait);
			}
			performOperationByCurrentStatus(jsonObject);
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{

		}
	}
	 
	private class GetCustInitialInfoAsync extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		JSONObject jsonObject = null;
		public GetCustInitialInfoAsync(boolean showProgress)
		{
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute()
		{
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this))
			{
				CustomerMainActivity.this.isFinishing();
				
				// With no network, the cities timer is resumed before cancelling, so the initial
				// info is fetched again later.
				resumeGetAllCitiesWebserviceTimer();
				
				cancel(true);
			} 
			else if (showProgress && !isFinishing())
				dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
				
		}

		@Override
		protected String doInBackground(String... params)
		{
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// make a http post request

			jsonObject = JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this, nameValuePairs,
					"ACB_getCustInitialInfo");

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (showProgress && !isFinishing())
			{
				CommonUtility.dismissDialog(dialog_wait);
			}
			
			Log.d("dragdemo", "jsonObject " + jsonObject);

			try {
				String code = jsonObject.getString("code");

				Log.d("dragdemo", "code " + code);

				// Codes "0", "999" and "9999" are treated as failures and schedule a retry through
				// the cities timer.
				if (code.equals("0") || code.equals("999") || code.equals("9999"))
				{
					resumeGetAllCitiesWebserviceTimer();
				} 
				else if (code.equals("1")) 
				{
					String dataString = jsonObject.getString("data");
					JSONObject dataObject = new JSONObject(dataString);

					// The static citiesArray is replaced before the remaining keys are read. If a
					// later key is missing, the JSONException leaves the new cities in memory, but
					// no preferences are saved.
					citiesArray = CommonUtility.getJsonArrayByKey(dataObject, "cities");
					
					JSONObject boundryTimeConfig = dataObject.getJSONObject("boundryTimeConfig");
					
					Log.d("dragdemo", "ACB_getCustInitialInfo " + boundryTimeConfig);
					
					// City names are joined with "|". For example, cities A, B and C give "A|B|C",
					// and an empty array stores "".
					String cityStr = "";
					for (int i = 0; i < citiesArray.length(); i++) 
					{
						JSONObject cityObj = citiesArray.getJSONObject(i);
						String cityName = cityObj.getString("cityName");
						if (i == 0)
							cityStr = cityName;
						else
							cityStr = cityStr + "|" + cityName;
					}

					
					// The six boundary time values are copied as strings. Any missing key aborts
					// the rest of this block, including "allowedCities".
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "minutesLimit", boundryTimeConfig.getString("minutesLimit"));
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "minutesAboveLimit", boundryTimeConfig.getString("minutesAboveLimit"));
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "minutesBelowLimit", boundryTimeConfig.getString("minutesBelowLimit"));
					
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "minutesLimitBC", boundryTimeConfig.getString("minutesLimitBC"));
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "minutesAboveLimitBC", boundryTimeConfig.getString("minutesAboveLimitBC"));
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "minutesBelowLimitBC", boundryTimeConfig.getString("minutesBelowLimitBC"));
					
					Log.d("dragdemo", "ACB_getCustInitialInfo " + cityStr);

					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "allowedCities", cityStr);
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "showRestrictedCityAlert", "NO");

					// The flag guards GetAutoCabAsync, so it starts only while the flag is still
					// false. It is set before the task starts.
					if(!PromoNFareUtility.getAppPrefFlag())
					{
						PromoNFareUtility.setAppPrefFlag(true); 
						new GetAutoCabAsync(false, 0).execute(new String[] { });
					}

				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{

		}
	}
	
	private class GetGcmRegId extends AsyncTask<String, Void, String>
	{
		GoogleCloudMessaging gcm;
		String regid;
		
		protected void onPreExecute()
		{
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this))
			{
				// When cancelled, onPostExecute is skipped, so no device token is posted.
				cancel(true);
			}
		}
		@Override
		protected String doInBackground(String... params)
		{
            String msg = "";
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                }
                regid = gcm.register("YOUR_GCM_SENDER_ID");

                // Persist the regID - no need to register again.
                CommonUtility.setApplicationPreferences(getApplicationContext(),"GCB_REG_ID", regid);
                msg = "Device registered, registration ID=" + regid;
                Log.i("GCM", msg);

            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }
            return msg;
		}

		protected void onPostExecute(String result)
		{
			new PostDeviceTokenAsync(regid).execute();
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{
		}
	}
	 
    TextView txtRewards;
	private class GetIGorePartnerAsync extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		Object jsonObject = null;
		public GetIGorePartnerAsync(boolean _showProgress)
		{
			showProgress = _showProgress;
		}
		
		@Override
		protected void onPreExecute()
		{
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this))
			{
				cancel(true);
			} 
			else if (showProgress && !isFinishing())
			{
				dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
 			
			 String apikey = "YOUR_PARTNER_API_KEY"; 
			 
			 Log.d("dragdemo", "GetIGorePartnerAsync " + Constant.iGoreServiceURL + "partners/apikey/");
   			 
			 jsonObject =  (Object) PromoNFareUtility.getDataByGetMethod(Constant.iGoreServiceURL + "partners/apikey/" + apikey, "GET");
			 
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (showProgress && !isFinishing())
			{
				CommonUtility.dismissDialog(dialog_wait);
			}
			
			if(jsonObject != null)
			{
				Log.d("dragdemo", "jsonObject " + jsonObject);
				
	     		JSONObject jsonObject2 = (JSONObject)jsonObject;
				if(jsonObject2.has("id"))
				{
					try 
					{
						// The stored partner id is what GetIGoreServiceAsync reads to build its
						// services URL.
						PromoNFareUtility.setPartnerId(jsonObject2.getString("id"));
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}
 
				}  
			}
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{

		}
	}

	private class GetIGoreServiceAsync extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		Object jsonObject = null;
		public GetIGoreServiceAsync(boolean _showProgress)
		{
			showProgress = _showProgress;
		}
		
		@Override
		protected void onPreExecute()
		{
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this))
			{
				cancel(true);
			} 
			else if (showProgress && !isFinishing())
			{
				dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
 			
			 // The partner id comes from PromoNFareUtility. If GetIGorePartnerAsync has not stored
			 // one yet, the URL is built with whatever value that returns.
			 String partnerId = PromoNFareUtility.getPartnerId();
			 
  			 jsonObject =  (Object) PromoNFareUtility.getDataByGetMethod(Constant.iGoreServiceURL + "services/partner/" + partnerId, "GET");
			 
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (showProgress && !isFinishing())
			{
				CommonUtility.dismissDialog(dialog_wait);
			}
			
			if(jsonObject != null)
			{
				Log.d("dragdemo", "jsonObject " + jsonObject);
				JSONArray data = CommonUtility.getJsonArrayByObject(jsonObject);
				
				// Only the first service in the list is used. Storing its id triggers the
				// initial-info fetch without a progress dialog.
				if(data.length() != 0)
				{
					
					JSONObject jsonObject2;
					try
					{
						jsonObject2 = data.getJSONObject(0);
						if(jsonObject2.has("id"))
						{
							PromoNFareUtility.setServiceId(jsonObject2.getString("id"));
					 
							new GetCustInitialInfoAsync(false).execute(new String[] {});
						}
					} catch (JSONException e)
					{ 
						e.printStackTrace();
					} 
 
				}  
			}
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{

		}
	}
	
	private class GetCustomerRewardAsync extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		Object jsonObject = null;
		public GetCustomerRewardAsync(boolean _showProgress)
		{
			showProgress = _showProgress;
		}
		
		@Override
		protected void onPreExecute()
		{
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this))
			{
				cancel(true);
			} 
			else
			{
				// Only the newest reward request is kept. The earlier one is cancelled, so its
				// onPostExecute never runs and cannot overwrite txtRewards with stale data.
				if(getCustomerRewardAsync != null)
				{
					try
					{
						getCustomerRewardAsync.cancel(true);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				getCustomerRewardAsync = this;
				
				if (showProgress && !isFinishing())
				{
					dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
				}
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
			String userId = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userId");
			jsonObject =  (Object) PromoNFareUtility.getDataByGetMethod(Constant.iGoreServiceURL + "promos/rewards/user/" + userId, "GET");
			
 			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Reached only by the task that was not superseded, so the reference it clears is its
			// own.
			getCustomerRewardAsync = null;
			
			if (showProgress && !isFinishing())
			{
				CommonUtility.dismissDialog(dialog_wait);
			}
			
			if(jsonObject == null)
			{
				txtRewards.setText("");
			}
			else
			{
				Log.d("GetCustomerReward", "GetCustomerReward response " + jsonObject);
				try
				{
					if (jsonObject instanceof JSONObject) 
					{
						JSONObject responseObj = (JSONObject)jsonObject;
						if(responseObj.has("sum_rewards"))
						{
							Log.d("GetCustomerReward", "sum_rewards " + responseObj.getString("sum_rewards"));
							// Rounds to two decimals. For example, 12.5 becomes "12.50" and 3.456
							// becomes "3.46".
							String sum_rewards = String.format("%.2f", responseObj.getDouble("sum_rewards"));	
							PromoNFareUtility.setReward(sum_rewards);
							txtRewards.setText(Html.fromHtml("&#8377; ") + sum_rewards);
						}
						else
						{
							// A reply without "sum_rewards" shows a zero amount.
							txtRewards.setText(Html.fromHtml("&#8377; 0"));
						}
					} 
					else
					{
						// A reply that is not a JSON object clears the field.
						txtRewards.setText("");
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{

		}
	}

	
	/** ASYNCTASK END HERE **/


}
