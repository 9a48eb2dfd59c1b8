/*
 * Lists the user's recent rides. onCreate reads the stored userId and calls getRecentRide, which
 * posts userId and userType "1" to ACB_recentRides on a worker thread and handles the reply on the
 * UI thread. Code "1" fills arrListRides from "data" and attaches AdapterRideClass, while codes
 * "0", "999" and "9999" show any message and the no-rides label. Tapping a row passes that ride's
 * JSON as a string to RecentRideDetailActivity.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.JsonPostRequestServices;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RecentRideActivity extends Activity {
	
	/**
	 * Shared by the fetch thread, the adapter and the click listener; a row position indexes it
	 * directly.
	 */
	List<JSONObject> arrListRides = new ArrayList<JSONObject>();
	private ListView listOfRides = null;
	AdapterRideClass adapter = null;
	String userId = null;
	ProgressDialog dialog_wait = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recentride_layout);
		
		listOfRides = (ListView)findViewById(R.id.recent_listview);
		
		try 
		{
			// If reading the preference throws, userId stays null and the request is still sent
			// with it.
			userId = CommonUtility.getApplicationPreferences(RecentRideActivity.this, "userId");
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		CommonUtility.setBackButtonById(this, R.id.btnBack);
		AutocabUtility.sendScreenNameToGoogleAnalytics(this, "Recent Rides List View");
		
		listOfRides.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				
				Intent intent = new Intent(RecentRideActivity.this, RecentRideDetailActivity.class);
				// The ride travels as JSON text because an Intent extra cannot carry a JSONObject
				// directly.
				intent.putExtra("recentRide", arrListRides.get(pos).toString());
				startActivity(intent);
			}
		});
		getRecentRide();
		
	}

	public void getRecentRide()
	{
		// With no connection only the alert is shown and no request is made.
		if(!CommonUtility.isConnectingToInternet(this)) {
			CommonUtility.ShowAlertWithMessage(this, "Alert", getResources().getString(R.string.network_error));
		}
		else
		{
			showProcess();
			
			new Thread(new Runnable()  {  
			    public void run()  
			    {  
			    	try 
			    	{
			    		ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
				    	arrayList.add(new BasicNameValuePair("userId", userId));
				        arrayList.add(new BasicNameValuePair("userType", "1"));
				        final JSONObject jsonObject = JsonPostRequestServices.getDataWithURL(RecentRideActivity.this, arrayList, "ACB_recentRides");
				        // Emptied on the worker thread before the UI-thread block fills it again.
				        arrListRides.clear();
				        
				        runOnUiThread(new Runnable(){
							@Override
							public void run() 
							{
								try 
								{
									// The dialog is dismissed first so every reply stops the
									// spinner; a null reply then shows nothing else.
									CommonUtility.dismissDialog(dialog_wait);
									if(jsonObject != null)
									{
										String code = jsonObject.getString("code");
										if(code.equals("0") || code.equals("999")|| code.equals("9999"))
										{

											if(jsonObject.has("message"))
											{
												String msg = jsonObject.getString("message");
												CommonUtility.ShowAlertWithMessage(RecentRideActivity.this, "Alert", msg);
											}
											CommonUtility.showHideViewById(RecentRideActivity.this, R.id.lblNoUpcomingRide, true);
										}
										else if(code.equals("1"))//If Response is Success
										{
											// "data" is read as a string and parsed, so the server
											// must send the array as JSON text.
											JSONArray array = new JSONArray(jsonObject.getString("data"));
											// An empty array shows the no-rides label, and an
											// adapter over the empty list is still attached.
											if(array != null && array.length() == 0 )
											{
												CommonUtility.showHideViewById(RecentRideActivity.this, R.id.lblNoUpcomingRide, true);
											}
											for(int i=0; i < array.length(); i++)
											{
												JSONObject tempJsonObject = array.getJSONObject(i);
												arrListRides.add(tempJsonObject);
												
											}
											adapter = new AdapterRideClass(RecentRideActivity.this, R.layout.recent_ride_row, arrListRides);
											listOfRides.setAdapter(adapter);
										}
									}
								}
								catch(Exception e)
									{
										e.printStackTrace();
									}
								}
						});
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
		    }).start();
		}
	}
	
	public void showProcess() 
	{
		dialog_wait = CommonUtility.createProgressDialog(RecentRideActivity.this);
	}

	/**
	 * Renders each ride as its pickup street with the ride time converted to the device's time
	 * zone.
	 */
	class AdapterRideClass extends ArrayAdapter<JSONObject> {
		List<JSONObject> list = null;
		private LayoutInflater lflater;
		private Context context;

		public AdapterRideClass(Context con, int textViewResourceId) {
			super(con, textViewResourceId);
			context = con;
		}

		public AdapterRideClass(Context context, int textViewResourceID, List<JSONObject> objects) {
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
				holder = lflater.inflate(R.layout.recent_ride_row, null);
			}

			try {

				
				JSONObject data = list.get(position);

				if (data != null) {
					// set title
					TextView txtHeading = (TextView) holder
							.findViewById(R.id.txtHeading);
					//set Detail
					TextView txtDetail = (TextView) holder.findViewById(R.id.txtDetail);
					
					CommonUtility.setFont(txtHeading, context, "MyriadPro-Regular.otf");
					CommonUtility.setFont(txtDetail, context, "MyriadPro-Regular.otf");

					txtHeading.setText(data.optString("srcStreet"));
					// Cleared first so a recycled row keeps no old time if parsing fails.
					txtDetail.setText("");
					String TimeFormat = "yyyy/MM/dd HH:mm:ss";
					String strDateTime = data.getString("dateTime");
					SimpleDateFormat smpDateFormatter =  new SimpleDateFormat(TimeFormat);
					// The server time is read as GMT and then formatted in the device's default
					// zone; for example, 18:30:00 GMT shows as 12:00 AM the next day on a device
					// at GMT+5:30.
					smpDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					Date d = smpDateFormatter.parse(strDateTime);
					String format = "dd MMM yyyy, hh:mm a";
					SimpleDateFormat smpDateFormatter1 =  new SimpleDateFormat(format);
					smpDateFormatter1.setTimeZone(TimeZone.getDefault());
					strDateTime = smpDateFormatter1.format(d);
					txtDetail.setText(strDateTime);
					
				}
			} catch (Exception e) {
				
				e.printStackTrace();
			}

			return holder;
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Opens the analytics session that onStop closes.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
