/*
 * Lists the signed-in user's promo codes fetched from the promo service and lets the user either
 * pick one to validate or open its details, depending on the static promoCodeFlag set before
 * launch. onCreate builds the list with an adapter over promoCodesArray and starts
 * GetUserPromoCodes, whose result refills that array. In pick mode, a row tap or the add popup's
 * Apply button starts ValidatePromoCode. A null response there stores the code in the static
 * promoCode and finishes the activity, which is how the chosen code reaches the caller. In browse
 * mode a tap hands the row's JSON to PromoCodeDetailActivity through its static fields, and
 * AssignPromoCode shares a code to the user and then either validates it or reloads the list.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.Constant;
import com.ixdatia.utility.PromoNFareUtility;
import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoCodeActivity extends Activity
{
	/**
	 * Row marked as chosen; static so the adapter reads the same value, and reset to -1 in every
	 * onCreate.
	 */
	public static int  selectedRowIndex = 0;
	/**
	 * Mode switch read throughout: true means pick-and-validate with the add button shown, false
	 * means browse and open details; the caller sets it before launch.
	 */
	public static Boolean promoCodeFlag;
	/**
	 * Cleared to null on any non-null validation response and set only when validation returns
	 * null.
	 */
	public static String promoCode = null;  // for open_list promo code is return to previous activity if user select any promo code
	
	ImageButton btnBack = null;
	ProgressDialog dialog_wait = null;
	
	/**
	 * Shared by reference with the adapter; the tasks clear and refill it and then call
	 * notifyDataSetChanged.
	 */
	private ArrayList<JSONObject>  promoCodesArray = new ArrayList<JSONObject>();
	private PromoCodeAdapter  adapter;
	private ListView promoCodeListView = null; 
	TextView promoCodeErrorTextView;
	ImageButton add_promo_code = null;
	Dialog add_promo_code_popup = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promocode_layout);
		AutocabApplication.add(this);
		AutocabUtility.sendScreenNameToGoogleAnalytics(this, "Promo Code View");
		// -1 matches no position, so neither the check mark nor the grey highlight shows until a
		// row is tapped.
		selectedRowIndex = -1;
		btnBack = (ImageButton) findViewById(R.id.button_back);
		add_promo_code = (ImageButton) findViewById(R.id.add_promo_code);
		// Hides the add button in browse mode; INVISIBLE keeps its layout space.
		if(promoCodeFlag == false)
			add_promo_code.setVisibility(View.INVISIBLE);
		promoCodeListView = (ListView)findViewById(R.id.promoCodeListView);
		promoCodeErrorTextView = (TextView)findViewById(R.id.promoCodeErrorTextView);
		adapter = new PromoCodeAdapter(this, R.layout.reasons_row, promoCodesArray, promoCodeListView);
		promoCodeListView.setAdapter(adapter);
		promoCodeListView.setSelection(PromoCodeActivity.selectedRowIndex);
		promoCodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				try
				{
					// In pick mode the tapped row is marked at once, before the server answers,
					// and the mark stays if validation is rejected.
					if(promoCodeFlag == true)
					{
						PromoCodeActivity.selectedRowIndex = position;
						adapter.notifyDataSetChanged();
						String promoCode = promoCodesArray.get(position).getString("code");
						new ValidatePromoCode(true, promoCode).execute();
					}
					else
					{
						// The title is built as "display_name (code)", e.g. display_name "Ten off"
						// and code SAVE10 give "Ten off (SAVE10)", and is passed with the row
						// object through static fields.
						String code = promoCodesArray.get(position).getString("code");
						String display_name = promoCodesArray.get(position).getString("display_name");
						PromoCodeDetailActivity.title = display_name + " (" + code + ")";
						PromoCodeDetailActivity.promoCodeObj = promoCodesArray.get(position);
						CommonUtility.startActivity(PromoCodeActivity.this, PromoCodeDetailActivity.class);
					}
						
				}
				catch (Exception e) 
				{
				}
			}
		});	
		CommonUtility.setBackButtonById(PromoCodeActivity.this, R.id.button_back);
		add_promo_code.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				showPromoCodePopup();
			}
		});	
		// Runs on every creation; the list stays empty until this task refills promoCodesArray.
		new GetUserPromoCodes(true).execute();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	public void showPromoCodePopup()
	{
		// Kept in a field so ValidatePromoCode and AssignPromoCode can dismiss it when they
		// succeed.
		add_promo_code_popup = new Dialog(PromoCodeActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
		add_promo_code_popup.setContentView(R.layout.add_promo_code_popup);
		final EditText promo_edittxt = (EditText)add_promo_code_popup.findViewById(R.id.promo_edittxt);
		ImageButton btnCancel = (ImageButton)add_promo_code_popup.findViewById(R.id.btnCancel);
		ImageButton btnApply = (ImageButton)add_promo_code_popup.findViewById(R.id.btnApply);
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				CommonUtility.dismissDialog(add_promo_code_popup);
				add_promo_code_popup = null;
			}
		});
		btnApply.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Surrounding spaces are trimmed, so a code of only spaces counts as blank.
				String promoCode = promo_edittxt.getText().toString().trim(); 
				if(promoCode.equals(""))
				{
					CommonUtility.ShowAlertWithMessage(PromoCodeActivity.this, "Alert", "Promo code is blank.");
				}
				else
				{
					// The popup stays open here; only a null validation response dismisses it.
					new ValidatePromoCode(true, promoCode).execute();
				}
			}
		});
		// Not cancelable, so Back cannot close it; Cancel or an accepted code are the ways out.
		add_promo_code_popup.setCancelable(false);
		add_promo_code_popup.show();
	}
	
	/**
	 * Fetches the user's codes with a GET on promos/user/<userId> and rebuilds promoCodesArray on
	 * the UI thread.
	 */
	private class GetUserPromoCodes extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		Object jsonObject = null;
		
		public GetUserPromoCodes(boolean showProgress)
		{
			this.showProgress = showProgress;
		}
		
		/**
		 * Hides the list and shows the error text in its place.
		 */
		private void showPromoCodeError() 
		{
			 promoCodeListView.setVisibility(ListView.GONE); 
			 promoCodeErrorTextView.setVisibility(TextView.VISIBLE); 
	    }
		
		@Override
		protected void onPreExecute() 
		{
			if(!CommonUtility.isConnectingToInternet(PromoCodeActivity.this))
			 {
				if(!PromoCodeActivity.this.isFinishing())
					CommonUtility.ShowAlertWithMessage(PromoCodeActivity.this, "Alert", getResources().getString(R.string.network_error));
				// Cancelling in onPreExecute means onPostExecute is never called, so no dialog is
				// created or left to dismiss.
				cancel(true);
			 }
			 else if(showProgress && !PromoCodeActivity.this.isFinishing())
			 {
				 dialog_wait = CommonUtility.createProgressDialog(PromoCodeActivity.this);
			 }
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			 String userId = CommonUtility.getApplicationPreferences(PromoCodeActivity.this, "userId");
			 String url = Constant.iGoreServiceURL + "promos/user/"+ userId;
			 // The helper's result may be a JSONObject, a JSONArray or null; it is kept in a field
			 // because doInBackground's return value is not used.
			 jsonObject = PromoNFareUtility.getDataByGetMethod(url, "GET");
			return null;
		}
		
		@Override
	    protected void onPostExecute(String result) 
		{
			if(showProgress && !PromoCodeActivity.this.isFinishing())
			{
				CommonUtility.dismissDialog(dialog_wait);
			}
			// No usable response, so the error view replaces the list.
			if( jsonObject == null)
			{
				showPromoCodeError(); 
			}
			else
			{
				// Cleared before refilling so a reload does not duplicate rows.
				promoCodesArray.clear();
				if(jsonObject instanceof JSONObject)
				{
					// A single object counts as one promo code unless it carries an errors key, in
					// which case the list stays empty and the error view shows.
					if(!((JSONObject)jsonObject).has("errors"))
						promoCodesArray.add((JSONObject)jsonObject);
				}
				else
				{
					// Any non-object result is cast to JSONArray, and each element becomes one
					// row.
					JSONArray jsonArray = (JSONArray)jsonObject;
					promoCodesArray.addAll(CommonUtility.getListByJsonArray(jsonArray));
				}
				if(promoCodesArray.size() == 0)
					showPromoCodeError();
				else
				{
					adapter.notifyDataSetChanged();
					Log.d("dragdemo", "jsonObject "+jsonObject);
				}
			}
		}
		protected void onProgressUpdate(Void... values) 
		{
			// do nothing
		}
	}
	
	/**
	 * Shows each JSONObject as "display_name (code)"; the row at selectedRowIndex gets a check
	 * mark in pick mode or a grey background in browse mode.
	 */
	public class PromoCodeAdapter  extends ArrayAdapter<JSONObject>
	{
		Context context;
		ArrayList<JSONObject> objects;
		ListView listView;
		public PromoCodeAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> objects, ListView listView) 
		{
			super(context, textViewResourceId, objects);
			this.context = context;
			this.objects = objects;
			this.listView = listView;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) 
		{
			View row = getCustomView(position, convertView, parent);
			Log.d("rideStatus","position "+ position +", selected item "+ listView.getSelectedItemPosition());
			// Highlights the row the ListView reports as selected, which is separate from
			// selectedRowIndex.
			if(listView.getSelectedItemPosition() == position)
			{
				row.setBackgroundColor(Color.YELLOW);
			}
			return row;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			return getCustomView(position, convertView, parent);
		}
		public View getCustomView(int position, View convertView, ViewGroup parent) 
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call rather than reusing convertView, so every row's
			// state is set from scratch below.
			View row = inflater.inflate(R.layout.promolist_row, parent, false);
			TextView label = (TextView) row.findViewById(R.id.reason_textView);
			try {
	            label.setTextColor(Color.BLACK);
	            // A missing key throws JSONException, which leaves the label blank for that row.
	            String code = objects.get(position).getString("code");
	            String display_name = objects.get(position).getString("display_name");
	            
	            label.setText(display_name+" ("+ code+")");
	            
            } catch (Exception e) {
            }
			
			
			ImageView checkMarkImageView = (ImageView) row.findViewById(R.id.checkMarkImageView);
			checkMarkImageView.setImageResource(R.drawable.promo_select);
			// Defaults are reset before the mode check so every row starts unmarked.
			row.setBackgroundColor(Color.TRANSPARENT);
			checkMarkImageView.setVisibility(ImageView.INVISIBLE);
			if(promoCodeFlag == true) // for open list
			{
				if(position == selectedRowIndex)
					checkMarkImageView.setVisibility(ImageView.VISIBLE);
			}
			else  // for detail list
			{
				if(position == PromoCodeActivity.selectedRowIndex)
					row.setBackgroundColor(Color.parseColor("#DDDDDD"));
			}
			
			return row;
		}
	}
	
	/**
	 * PUTs promos/partner/<partnerId>/code/<code>/share/users/admin?to=<userId> to give the code
	 * to the user; a response with an id then leads to validation in pick mode or a list reload in
	 * browse mode.
	 */
	private class AssignPromoCode extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		Object jsonObject = null;
		String promoCode;
		public AssignPromoCode(boolean showProgress, String promoCode)
		{
			this.showProgress = showProgress;
			this.promoCode = promoCode;
		}
		@Override
		protected void onPreExecute() 
		{
			if(!CommonUtility.isConnectingToInternet(PromoCodeActivity.this))
			 {
				if(!PromoCodeActivity.this.isFinishing())
					CommonUtility.ShowAlertWithMessage(PromoCodeActivity.this, "Alert", getResources().getString(R.string.network_error));
				cancel(true);
			 }
			 else
			 {
				 String partnerId = PromoNFareUtility.getPartnerId();
				 String serviceId = PromoNFareUtility.getServiceId();
				// Without a partner or service id the URL cannot be built, so the task is
				// cancelled before any dialog appears.
				if(partnerId == null || serviceId == null)
					cancel(true);
				else if(showProgress && !PromoCodeActivity.this.isFinishing())
				{
					 dialog_wait = CommonUtility.createProgressDialog(PromoCodeActivity.this);
				}
			 }
			
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			String urlPromoCode = null;
			try 
			{
				// URLEncoder uses form encoding, which turns a space into '+'; swapping in %20
				// suits a path segment, e.g. "SUMMER 10" becomes SUMMER%2010.
				urlPromoCode = URLEncoder.encode(promoCode, "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			// Null only when the UTF-8 encoding throws; cancelling here means onPostExecute is not
			// called.
			if(urlPromoCode == null)
				cancel(true);
			else
			{
				String userId = CommonUtility.getApplicationPreferences(PromoCodeActivity.this, "userId");
				String partnerId = PromoNFareUtility.getPartnerId();
		        String url = Constant.iGoreServiceURL + "promos/partner/"+ partnerId +"/code/"+ urlPromoCode +"/share/users/admin?to=" + userId;
		        Log.d("promo", "webserviceUrl "+ url);
		        jsonObject = PromoNFareUtility.getDataByGetMethod(url, "PUT");
			}
			return null;
		}
		
		@Override
	    protected void onPostExecute(String result) 
		{
			if(showProgress && !PromoCodeActivity.this.isFinishing())
			{
					CommonUtility.dismissDialog(dialog_wait);
			 }
			 Log.d("promo", "jsonObject "+jsonObject);
			 if( jsonObject == null)
			 {
				CommonUtility.ShowAlertWithMessage(PromoCodeActivity.this, "Alert", "Invalid promo code");
			 }
			 else if(jsonObject instanceof JSONObject)
			 {
				 JSONObject responseObj = (JSONObject)jsonObject;
				 try 
				 {
					// Only the first error's message is shown.
					if(responseObj.has("errors") && responseObj.get("errors") instanceof JSONArray)
					{
						String message = responseObj.getJSONArray("errors").getJSONObject(0).getString("message");
						CommonUtility.ShowAlertWithMessage(PromoCodeActivity.this, "Alert", message);
					}
					else if(responseObj.has("id"))
					{
						if(promoCodeFlag == true)
						{
							new ValidatePromoCode(true, promoCode).execute();
						}
						else
						{
							new GetUserPromoCodes(true).execute();
							// The popup closes only after a successful share, so on an error the
							// user can edit the code and retry.
							if(add_promo_code_popup != null)
								CommonUtility.dismissDialog(add_promo_code_popup);
						}
						
					}
				} catch (JSONException e) 
				{
					CommonUtility.ShowAlertWithMessage(PromoCodeActivity.this, "Alert", "Invalid promo code");
					e.printStackTrace();
				}
			 }
			 else
			 {
				 CommonUtility.ShowAlertWithMessage(PromoCodeActivity.this, "Alert", "Invalid promo code");
			 }
		
		}
		
		protected void onProgressUpdate(Void... values) 
		{
			// do nothing
		}
	}
	
	/**
	 * Checks a code for this user against the partner, the market (the current city) and the
	 * service with a PUT to .../code/<code>/check.
	 */
	private class ValidatePromoCode extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		Object jsonObject = null;
		String promoCode = null;
		String cityId = null;
		
		public ValidatePromoCode(boolean showProgress, String promoCode)
		{
			this.showProgress = showProgress;
			this.promoCode = promoCode;
		}
		
		@Override
		protected void onPreExecute() 
		{
			
			if(!CommonUtility.isConnectingToInternet(PromoCodeActivity.this))
			{
				if(!PromoCodeActivity.this.isFinishing())
					CommonUtility.ShowAlertWithMessage(PromoCodeActivity.this, "Alert", getResources().getString(R.string.network_error));
				cancel(true);
			}
			else
			{
				String partnerId = PromoNFareUtility.getPartnerId();
				String serviceId = PromoNFareUtility.getServiceId();
				cityId = AutocabUtility.getCurrentCityId(PromoCodeActivity.this);
				// cityId is read on the UI thread and kept in a field so doInBackground can use
				// it.
				if(partnerId == null || serviceId == null || cityId == null)
					cancel(true);
				else if(showProgress && !PromoCodeActivity.this.isFinishing())
				{
					 dialog_wait = CommonUtility.createProgressDialog(PromoCodeActivity.this);
				}
			}
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			String userId = CommonUtility.getApplicationPreferences(PromoCodeActivity.this, "userId");
			String urlPromoCode = null;
			try 
			{
				urlPromoCode = URLEncoder.encode(promoCode, "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			if(urlPromoCode == null)
				cancel(true);
			else
			{
				String url = Constant.iGoreServiceURL + "promos/partner/"+ PromoNFareUtility.getPartnerId() +"/market/"+ cityId +"/service/"+ PromoNFareUtility.getServiceId() +"/user/"+ userId +"/code/"+ urlPromoCode +"/check";
				Log.d("promo", "webserviceUrl "+ url);
				jsonObject = PromoNFareUtility.getDataByGetMethod(url, "PUT");
			}
			return null;
		}
		
		@Override
	    protected void onPostExecute(String result) 
		{
			if(showProgress && !PromoCodeActivity.this.isFinishing())
				CommonUtility.dismissDialog(dialog_wait);
			
			 Log.d("promo", "jsonObject "+jsonObject);
			 // A null response counts as acceptance: the code is published in the static promoCode
			 // for the caller, the popup is closed and the activity finishes.
			 if( jsonObject == null)
			 {
				 PromoCodeActivity.promoCode = promoCode;
				 if(add_promo_code_popup != null)
					 CommonUtility.dismissDialog(add_promo_code_popup);
				 PromoCodeActivity.this.finish();
			 }
			 else
			 {
				 // Any non-null response is a rejection, so a code accepted earlier is cleared.
				 PromoCodeActivity.promoCode = null;
				 if(jsonObject instanceof JSONObject)
				 {
					 JSONObject responseObj = (JSONObject)jsonObject;
					 try 
					 {
						// A JSONObject without an errors array shows no message, and the user
						// stays on the list.
						if(responseObj.has("errors") && responseObj.get("errors") instanceof JSONArray)
						{
							String message = responseObj.getJSONArray("errors").getJSONObject(0).getString("message");
							CommonUtility.ShowAlertWithMessage(PromoCodeActivity.this, "Alert", message);
						}
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}
				 }
				 else
				 {
					 // A response that is not an object, such as an array, gets a generic message.
					 CommonUtility.ShowAlertWithMessage(PromoCodeActivity.this, "Alert", "Invalid promo code");
				 }
			 }
		
		}
		
		protected void onProgressUpdate(Void... values) 
		{
			// do nothing
		}
	}
}
