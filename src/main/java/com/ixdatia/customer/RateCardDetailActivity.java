/*
 * Shows the rate card for one city and vehicle type. onCreate reads the city and vehicle extras,
 * sets the heading, and starts a background task that fetches the fare card. When the task
 * finishes, fillDescriptionArray keeps the first entry whose vehicle list contains the requested
 * vehicle id, strips internal fields, and flattens the remaining keys into "title:|value" strings,
 * plus "ts|day|start|end" strings for time slots. The nested adapter splits each string on the
 * pipe to fill either the heading and detail views or the time-slot row, and a missing response or
 * no match hides the list and shows the error text instead.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.PromoNFareUtility;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateCardDetailActivity extends Activity {
	
	/**
	 * Flat display rows built by fillDescriptionArray and shown by the adapter; "|" separates
	 * heading from detail, and a "ts|" prefix marks a time-slot row.
	 */
	List<String> detailItems = new ArrayList<String>();
	private ListView rateCardListView = null;
	AdapterRateCardClass adapter = null;
	TextView txtHeading;
	TextView rateCardErrorTextView;
	ProgressDialog dialog_wait = null;
	
	String cityName = "";
	String cityId = "";
	String vehicleName = "";
	String vehicleId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ratecard_detail_layout);
		
		rateCardListView = (ListView)findViewById(R.id.recent_listview);
		txtHeading = (TextView)findViewById(R.id.txtHeading);
		rateCardErrorTextView = (TextView)findViewById(R.id.rateCardErrorTextView);
		// The extras are read without null checks, so the caller must supply them; vehicleType
		// must hold integer text because fillDescriptionArray passes it to Integer.parseInt.
		cityName = getIntent().getExtras().getString("cityName");
		cityId = getIntent().getExtras().getString("cityId");
		vehicleName = getIntent().getExtras().getString("vehicleName");
		vehicleId = getIntent().getExtras().getString("vehicleType");
		txtHeading.setText(cityName + " - " + vehicleName);
		CommonUtility.setBackButtonById(this, R.id.btnBack);
		AutocabUtility.sendScreenNameToGoogleAnalytics(this, "Rate Card Detail View");
		
		// Passing true makes the task open its own progress dialog while loading.
		new GetIGoreRateCard(true).execute();	
	}
	
	public void showProcess() {
		dialog_wait = CommonUtility.createProgressDialog(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics session that onStop ends, so each visible period of the screen is
		// one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * onPreExecute checks connectivity and the partner and service ids, doInBackground stores the
	 * response in jsonObject, and onPostExecute passes it on; the String result is always null
	 * because the data travels through the field.
	 */
	private class GetIGoreRateCard extends AsyncTask<String, Void, String> {
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		/**
		 * Holds the raw response between doInBackground and onPostExecute; null means the request
		 * returned nothing.
		 */
		Object jsonObject = null;
		
		public GetIGoreRateCard(boolean show) {
			showProgress = show;
		}
		
		@Override
        protected void onPreExecute() {
	    	if(!CommonUtility.isConnectingToInternet(RateCardDetailActivity.this)) {
		        if(!RateCardDetailActivity.this.isFinishing()){
		        	CommonUtility.ShowAlertWithMessage(RateCardDetailActivity.this, "Alert", getResources().getString(R.string.network_error));
		        }
		        // Cancelling before the task starts means onPostExecute is not called, so after
		        // the alert the screen stays as it is.
		        cancel(true);
	    	}
	    	else {
	    		String partnerId = PromoNFareUtility.getPartnerId();
	            String serviceId = PromoNFareUtility.getServiceId();
	    		// Both ids are needed for the fare request; if either is null the task is
	    		// cancelled without any alert.
	    		if(partnerId != null && serviceId != null) {
		    		// The dialog is only created when requested and the activity is alive, and
		    		// onPostExecute checks the same two conditions before dismissing it.
		    		if(showProgress && !RateCardDetailActivity.this.isFinishing())
		        		dialog_wait = CommonUtility.createProgressDialog(RateCardDetailActivity.this);
	    		}
	    		else {
	    			cancel(true);
	    		}
	    	}
        }
	    
		@Override
		protected String doInBackground(String... params) {
	    	String webserviceUrl = PromoNFareUtility.getFareCardUrl(cityId, vehicleId);
	    	Log.d("dragdemo", "webserviceUrl "+webserviceUrl);
	    	jsonObject = PromoNFareUtility.getDataByGetMethod(webserviceUrl, "GET");
			return null;
		}	
		@Override
        protected void onProgressUpdate(Void... values) {
			
        }
	    
		@Override
	    protected void onPostExecute(String result) {
			if(showProgress && !RateCardDetailActivity.this.isFinishing())
				CommonUtility.dismissDialog(dialog_wait); 
			
			// A null response from the GET call goes straight to the error view.
			if(jsonObject == null) {
				showRateCardError();
	    	}
			else {
				fillDescriptionArray(jsonObject);
				Log.d("dragdemo", "jsonObject "+jsonObject);
			}
		}
	}
	
	/**
	 * Converts the response to an array and keeps the first element whose "vehicle" array has an
	 * id equal to vehicleId, then builds detailItems from it and attaches a new adapter. Any
	 * JSONException is logged and leaves the list as it was.
	 */
	private void fillDescriptionArray(Object responseObj)
	{
		JSONArray jsonArrayTemp = CommonUtility.getJsonArrayByObject(responseObj);
		
		if(jsonArrayTemp == null)
		{
			Log.d("promo", "fillDescriptionArray 1");
			showRateCardError();
		}
		else
		{
			try
			{				
				JSONArray jsonArray = new JSONArray();
				
				for(int i=0; i<jsonArrayTemp.length(); i++)
				{
					JSONObject jsonObject = jsonArrayTemp.getJSONObject(i);
					
					if(jsonObject.has("vehicle"))
					{
						Object vehicleObj = jsonObject.get("vehicle");
						
						if(vehicleObj != null)
						{
							JSONArray vehicleArray = CommonUtility.getJsonArrayByObject(vehicleObj);
							
							for(int j=0; j<vehicleArray.length(); j++)
							{
								JSONObject vehicleObject = vehicleArray.getJSONObject(j);
								
								// For example, vehicleId "3" matches a vehicle object {"id":3}.
								if(vehicleObject.getInt("id") == Integer.parseInt(vehicleId))
								{
									jsonArray.put(jsonObject);
									break;
								}
							}
							
							// Leaves the outer loop at the first match, so at most one entry is
							// kept.
							if(jsonArray.length() > 0)
								break;
						}
					}
				}
				
				// Cleared right before the rebuild so a later call does not append to old rows.
				detailItems.clear();
				
				if(jsonArray.length() == 0)
				{
					Log.d("promo", "fillDescriptionArray 2");
					showRateCardError();
				}
				else
				{
					for(int m=0; m<jsonArray.length(); m++)
					{
						JSONObject jsonObject = jsonArray.getJSONObject(m);
						
						// Internal and base-pricing fields are removed so they never become
						// display rows.
						jsonObject.remove("id");
						jsonObject.remove("is_active");					
						jsonObject.remove("created_by");
						jsonObject.remove("name");
						jsonObject.remove("service_taxable_percentage");
						
						jsonObject.remove("cng_bonus_min_distance");
						jsonObject.remove("cng_bonus");
						jsonObject.remove("per_ride_charges_to_driver");
						jsonObject.remove("bonus4_rate");
						
						jsonObject.remove("per_min_price");
						jsonObject.remove("default_per_km_price");
						jsonObject.remove("min_KM");
						jsonObject.remove("base_price");
						
						JSONArray keys = jsonObject.names();
						
						JSONArray orderedKeys = new JSONArray();
						
						// The loop below walks orderedKeys, so the order of rows on screen follows
						// the order in which these calls add keys.
						CommonUtility.addKeyToOrderedArray(orderedKeys, keys, "display_name");
						CommonUtility.addKeyToOrderedArray(orderedKeys, keys, "description");
						CommonUtility.addKeyToOrderedArray(orderedKeys, keys, "per_km_price");
						CommonUtility.addKeyToOrderedArray(orderedKeys, keys, "tax_percent");
						CommonUtility.addKeyToOrderedArray(orderedKeys, keys, "total_price");
						CommonUtility.addKeyToOrderedArray(orderedKeys, keys, "convenience_charge");
						CommonUtility.addKeyToOrderedArray(orderedKeys, keys, "prices");
						CommonUtility.addKeyToOrderedArray(orderedKeys, keys, "time_slots");
						CommonUtility.addAllKeysToOrderedArray(orderedKeys, keys);
						
						Log.d("promo", "keys " + keys.length() + ", " + keys);
						Log.d("promo", "orderedKeys " + orderedKeys.length() + ", " + orderedKeys);
						
						for(int x=0; x<orderedKeys.length(); x++)
						{
							String key = orderedKeys.getString(x);
							Object obj = jsonObject.get(key);
							
							// A key such as "per_km_price" becomes "per km price" before
							// capitalizeFirstCharacter runs.
							String title = key.toLowerCase();
							title = title.replace("_", " ");
							title = CommonUtility.capitalizeFirstCharacter(title);
							
							// Nested JSONObject values produce no row.
							if(!(obj instanceof JSONObject))
							{
								String value = "";
								
								if(obj instanceof String)
								{
									// display_name supplies the heading itself with an empty
									// value, so the row becomes "Name:|", which the adapter shows
									// as a heading only.
									if(key.equals("display_name")) {
										title = (String)obj;
									}
									else
										value = (String)obj;
								}
								else if(obj instanceof Double)
									value = ((Double)obj).toString();
								else if(obj instanceof Integer)
									value = ((Integer)obj).toString();
								else if(obj instanceof Boolean)
								{
									// Booleans are shown as Yes or No.
									if(((Boolean)obj).booleanValue() == true)
										value = "Yes";
									else
										value = "No";
								}
								else if(key.equals("prices") && obj instanceof JSONArray)
								{
									JSONArray pricesArray = (JSONArray)obj;
									String priceSlotStr = "";
									
									for(int k=0; k<pricesArray.length(); k++)
									{
										JSONObject priceSlotObj = pricesArray.getJSONObject(k);
										String min_km = priceSlotObj.getString("min_km");
										String per_km_price = priceSlotObj.getString("per_km_price");
										
										// Three price-slot cases: with no max_km the slot is an
										// open-ended per-km rate; with min_km 0 it is a flat fare
										// for the first band; otherwise it is a per-km band
										// between the two limits.
										if(!priceSlotObj.has("max_km"))
										{
											priceSlotStr = "Fare Above "+min_km+" km"+":|Rs. " + per_km_price + " per km";
											detailItems.add(priceSlotStr);
										}
										else if(priceSlotObj.getInt("min_km") == 0)
										{
											String max_km = priceSlotObj.getString("max_km");
											
											// The first-band fare is max_km times the per-km
											// price, e.g. max_km "4" and per_km_price "12.5" give
											// "Rs. 50.0".
											double fare = Double.parseDouble(max_km) * Double.parseDouble(per_km_price); 
										    priceSlotStr = "Fare for First " + max_km + " km"+":|Rs. " + fare;
										    detailItems.add(priceSlotStr);
										}
										else
										{
											String max_km = priceSlotObj.getString("max_km");
											priceSlotStr = "Fare between "+min_km+" km"+" to " + max_km + " km :|Rs. " + per_km_price + " per km";
											detailItems.add(priceSlotStr);
										}
									}
									// The slot rows are already added, so continue skips the
									// generic "title:|value" row.
									continue;
								}
								else if(key.equals("time_slots") && obj instanceof JSONArray)
								{
									JSONArray timeSlotArray = (JSONArray)obj;
									
									// The "Time Slots" header is only added when at least one slot
									// follows.
									if(timeSlotArray.length() > 0)
										detailItems.add("Time Slots:|");
									
									for(int k=0; k<timeSlotArray.length(); k++)
									{
										JSONObject timeSlotObj = timeSlotArray.getJSONObject(k);
										String startTime = timeSlotObj.getString("start_time");
										String endTime = timeSlotObj.getString("end_time");
										int weekDay = timeSlotObj.getInt("week_day");
										
										String weekDayStr = CommonUtility.getWeekDayStringByInt(weekDay);
										// The result has exactly four pipe-separated parts, such
										// as "ts|day|08:00|11:00", which is what the adapter's
										// length check expects.
										String timeSlotStr = String.format("ts|%s|%s|%s", weekDayStr, startTime, endTime);
										
										detailItems.add(timeSlotStr);
									}
									continue;
								}
								else
									continue; // other value types are not shown
								
								Log.d("promo", "'" + title + "'" + ":|" + value);
								// Only strings, numbers and booleans reach this point.
								detailItems.add(title + ":|" + value);
							}
						}
						
						// A dashed row separates consecutive entries; it has no pipe, so the
						// adapter shows it in the detail view.
						if(m < jsonArray.length()-1)
							detailItems.add("---------------------------------");
					}			
					// The adapter is only replaced on success; the error paths leave the previous
					// adapter in place.
					adapter = new AdapterRateCardClass(this, R.layout.recent_ride_row, detailItems);
					rateCardListView.setAdapter(adapter);
				}
			}
			catch(JSONException e)
			{
				Log.d("promo", "fillDescriptionArray 3");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Swaps the list for the error text; nothing on this screen makes the list visible again.
	 */
	private void showRateCardError()
	{
		rateCardListView.setVisibility(View.GONE);
		rateCardErrorTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Renders the pipe-encoded strings from detailItems into ratecard_detail_row, reusing
	 * convertView when one is passed in.
	 */
	class AdapterRateCardClass extends ArrayAdapter<String> {
		
		List<String> list = null;
		private LayoutInflater lflater;
		private Context context;

		public AdapterRateCardClass(Context con, int textViewResourceId) {
			super(con, textViewResourceId);
			context = con;
		}

		public AdapterRateCardClass(Context context, int textViewResourceID, List<String> objects) {
			super(context, textViewResourceID, objects);
			lflater = LayoutInflater.from(context);
			this.list = objects;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {

			View holder = convertView;

			if (holder == null) {
				holder = lflater.inflate(R.layout.ratecard_detail_row, null);
			}

			try {

				
				String data = list.get(position);

				if (data != null) {
					TextView txtHeading = (TextView) holder.findViewById(R.id.txtHeading);
					TextView txtDetail = (TextView) holder.findViewById(R.id.txtDetail);
					TextView txtWeekDay = (TextView) holder.findViewById(R.id.txtWeekDay);
					TextView txtStartTime = (TextView) holder.findViewById(R.id.txtStartTime);
					TextView txtEndTime = (TextView) holder.findViewById(R.id.txtEndTime);
					LinearLayout timeSlotLinearLayout = (LinearLayout) holder.findViewById(R.id.timeSlotLinearLayout);
					
					// Visibility is reset on every call because a recycled view may come from a
					// time-slot row with the heading views hidden.
					txtHeading.setVisibility(View.VISIBLE);
					txtDetail.setVisibility(View.VISIBLE);
					timeSlotLinearLayout.setVisibility(View.GONE);
					
					Log.d("promo", "data " + data);
					
					if(data.contains("|"))
					{
						String[] dataArr = data.split("\\|");
						Log.d("promo", "dataArr " + dataArr.length);
						
						// A time-slot row needs exactly four parts: the "ts" marker, the day, the
						// start time and the end time.
						if(data.contains("ts|") && dataArr.length == 4)
						{
							timeSlotLinearLayout.setVisibility(View.VISIBLE);
							txtHeading.setVisibility(View.GONE);
							txtDetail.setVisibility(View.GONE);

							txtWeekDay.setText(dataArr[1]);
							txtStartTime.setText(dataArr[2]);
							txtEndTime.setText(dataArr[3]);
						}
						else
						{  
							txtHeading.setText(dataArr[0]);
							
							// split drops trailing empty strings, so "Name:|" yields one element
							// and the detail view is hidden.
							if(dataArr.length < 2)
								txtDetail.setVisibility(View.GONE);
							else
							{
								if(dataArr[1].trim().length() == 0)
									txtDetail.setVisibility(View.GONE);
								else
									txtDetail.setText(dataArr[1]);
							}
						}
					}
					else
					{
						
					   // Strings without a pipe, such as the separator, show only in the detail
					   // view.
					   txtDetail.setText(data);
					   txtHeading.setVisibility(View.GONE);
					   
					}	
				}
			} catch (Exception e) {
				
				// On any exception the row is still returned, possibly only partly filled.
				e.printStackTrace();
			}

			return holder;
		}
	}
}
