/*
 * Lets the rider cancel the current ride with a reason. Reasons come from the
 * "cancellationReasons" array in the stored "initialConfigInfo" preference and are shown in a
 * list. The selected row lives in the static ReasonAdapter.selectedRowIndex. Choosing the row
 * titled Other, or touching the placeholder, swaps the list for a free-text box. sendCancellation
 * picks the final reason, validates it, posts the cancel request on a background thread and
 * handles the server's code on the UI thread, where success sets the static cancelRide flag and
 * finishes the activity.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.JsonPostRequestServices;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RideCancellationActivity extends Activity implements View.OnClickListener {

	private EditText txtReasonForCancellation = null;
	private TextView placeHolderEditText = null;
	ImageButton btnSend = null;
	ImageButton btnBack = null;
	ProgressDialog dialog_wait = null;
	private ReasonAdapter adapter;
	/**
	 * Reason rows in config order; their indexes match list positions and
	 * ReasonAdapter.selectedRowIndex.
	 */
	private ArrayList<JSONObject> jArrayReasons = new ArrayList<JSONObject>();
	private ListView reasonForCancelListView = null;
	String strReasons = null;
	/**
	 * Static, so it outlives this instance. It is set true when the server confirms the
	 * cancellation or reports it already cancelled, and it is never reset in this class.
	 */
	public static boolean cancelRide =false;
	/**
	 * Written by the send thread and read later in the UI callback; it stays null until a request
	 * has read rideInfo.
	 */
	String rideid = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cancellation_layout);
		AutocabApplication.add(this);
		// The index is static and would otherwise keep the choice from an earlier screen, so each
		// opening starts from row 0.
		ReasonAdapter.selectedRowIndex = 0;

		txtReasonForCancellation = (CustomEditText) findViewById(R.id.edittext_reason_for_cancellation);
		// A static field on CustomEditText now refers to this instance.
		CustomEditText.activity = this;
		placeHolderEditText = (TextView) findViewById(R.id.placeHolderEditText);
		btnSend = (ImageButton) findViewById(R.id.imagebutton_send);
		btnBack = (ImageButton) findViewById(R.id.button_back);
		
		CommonUtility.setFont(txtReasonForCancellation,RideCancellationActivity.this, "MyriadPro-Regular.otf");
		reasonForCancelListView = (ListView) findViewById(R.id.reasonForCancelListView);

		String s;
		// Any failure reading or parsing the config is swallowed and leaves the list empty; the
		// send path then uses the typed text.
		try {
			s = CommonUtility.getApplicationPreferences(this,"initialConfigInfo");
			JSONObject json = new JSONObject(s);
			JSONArray j = json.getJSONArray("cancellationReasons");
			for(int i=0;i<j.length();i++){
				JSONObject obj = j.getJSONObject(i);
				jArrayReasons.add(obj);
			}
		} catch (Exception e) {
		}

	
		adapter = new ReasonAdapter(this, R.layout.reasons_row,jArrayReasons,reasonForCancelListView);
		reasonForCancelListView.setAdapter(adapter);
		reasonForCancelListView.setSelection(ReasonAdapter.selectedRowIndex);
		// Pre-selects the first row's reason. With an empty list get(0) throws, and strReasons
		// stays null until a row is chosen or send runs.
		try {
			strReasons = jArrayReasons.get(ReasonAdapter.selectedRowIndex).getString("reason");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	
		// Touching the placeholder hides the list and opens the text box with the soft keyboard;
		// returning false lets the touch go on to the view's own handling.
		placeHolderEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				reasonForCancelListView.setVisibility(View.GONE);
				txtReasonForCancellation.setVisibility(View.VISIBLE);
				txtReasonForCancellation.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(txtReasonForCancellation, InputMethodManager.SHOW_IMPLICIT);		
				return false;
			}
		});
		
		
		txtReasonForCancellation.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				reasonForCancelListView.setVisibility(View.GONE);
				return false;
			}
		});


		txtReasonForCancellation.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d("rideStatus", "onTextChanged");
					if(txtReasonForCancellation.getText().toString().equals("")){
						placeHolderEditText.setVisibility(View.VISIBLE);

					}else{
						placeHolderEditText.setVisibility(View.GONE);
						reasonForCancelListView.setVisibility(View.GONE);
					}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Log.d("rideStatus", "beforeTextChanged");
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.d("rideStatus", "afterTextChanged");
			}
		});
		
		reasonForCancelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					JSONObject jsonReason = jArrayReasons.get(position);
					// Rows are matched on "title" here, while sendCancellation checks "reason".
					String title = jsonReason.getString("title");
					if(title.equalsIgnoreCase("Other")){
						//keeping the typed text as the reason, then clearing the box for a new entry
						strReasons =txtReasonForCancellation.getText().toString().trim();
						txtReasonForCancellation.setText("");
						txtReasonForCancellation.setVisibility(View.VISIBLE);
						placeHolderEditText.setVisibility(View.VISIBLE);
						reasonForCancelListView.setVisibility(View.GONE);
					    txtReasonForCancellation.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(txtReasonForCancellation, InputMethodManager.SHOW_IMPLICIT);		
					}else{
						// A fixed reason takes that row's "reason" text, clears any typed text and
						// hides both the box and its placeholder.
						strReasons =jArrayReasons.get(position).getString("reason");
						txtReasonForCancellation.setText("");
						txtReasonForCancellation.setVisibility(View.INVISIBLE);
						placeHolderEditText.setVisibility(View.INVISIBLE);
					}
					// Kept in the static index so that sendCancellation and the adapter's redraw
					// agree on the selected row.
					ReasonAdapter.selectedRowIndex= position;
					adapter.notifyDataSetChanged();
					Log.d("rideStatus", "selectedRowIndex "+position);
					}catch (Exception e) {
			     	}
				}

		});

		
	}

	@Override
	public void onClick(View v) {
		Log.d("rideStatus", "clicked back");

		// Views are compared by identity with the two button fields; any other clicked view does
		// nothing.
		if (v == btnSend) {

			sendCancellation();

		}else if (v == btnBack){
			finish();
		}
	}

	/**
	 * Reads the final reason and stops with an alert if it is empty or there is no connection.
	 * Otherwise it shows a progress dialog and runs the cancel request on a new thread, so the
	 * network call does not block the UI thread.
	 */
	public void sendCancellation(){
		
		try {
			// At send time the reason is read again from the selected row. If there are no rows, or
			// that row's "reason" is exactly "Other" (case-sensitive), the trimmed typed text is sent instead.
			if(jArrayReasons.isEmpty() || jArrayReasons.get(ReasonAdapter.selectedRowIndex).getString("reason").equals("Other")){
				strReasons = txtReasonForCancellation.getText().toString().trim();
			}else{
			strReasons = jArrayReasons.get(ReasonAdapter.selectedRowIndex).getString("reason");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

Log.d("rideStatus", "strReasons "+strReasons+", "+(jArrayReasons.isEmpty() ? null : jArrayReasons.get(ReasonAdapter.selectedRowIndex))+", "+ReasonAdapter.selectedRowIndex);
		// An empty trimmed reason, e.g. Other chosen with nothing typed, stops here with the
		// "Reason Required" alert.
		if (strReasons.length() <= 0) {
			CommonUtility.ShowAlertWithMessage(RideCancellationActivity.this,"Reason Required", 
					"Please enter reason for ride cancellation");
		} else if (!CommonUtility.isConnectingToInternet(RideCancellationActivity.this)) {
			CommonUtility.ShowAlertWithMessage(RideCancellationActivity.this,"Alert",
					getResources().getString(R.string.network_error));
		} else {
			dialog_wait = CommonUtility.createProgressDialog(RideCancellationActivity.this);

			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {	

						// The request fields come from stored preferences: user id and channel
						// from userInfo, ride id and driver channel from rideInfo, and the phone
						// number from MobileNo. A missing key throws and lands in the outer catch.
						ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
						String userInfo = CommonUtility.getApplicationPreferences(RideCancellationActivity.this, "userInfo");
						String rideInfo = CommonUtility.getApplicationPreferences(RideCancellationActivity.this, "rideInfo");
						String cellNo = CommonUtility.getApplicationPreferences(RideCancellationActivity.this, "MobileNo");

						JSONObject jsonUserInfo = new JSONObject(userInfo);
						JSONObject jsonrideInfo = new JSONObject(rideInfo);
						rideid = jsonrideInfo.getString("rideId");

						arrayList.add(new BasicNameValuePair("userId", jsonUserInfo.getString("userId")));
						arrayList.add(new BasicNameValuePair("rideId", rideid));
						arrayList.add(new BasicNameValuePair("customer_channel", jsonUserInfo.getString("channel_name")));
						arrayList.add(new BasicNameValuePair("driver_channel", jsonrideInfo.getString("driver_channel")));
						arrayList.add(new BasicNameValuePair("cust_cell_no", cellNo));
						arrayList.add(new BasicNameValuePair("reasonForCancellation", strReasons));

						// Blocking POST to ACB_cancelRide through the shared request helper; a
						// null result only dismisses the dialog.
						final  JSONObject jsonObject = JsonPostRequestServices.getDataWithURL(RideCancellationActivity.this,arrayList, "ACB_cancelRide");

						// Dialogs and finish must run on the main thread, so the whole result is
						// handled inside runOnUiThread.
						RideCancellationActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								try {	
									CommonUtility.dismissDialog(dialog_wait);
									if(jsonObject != null){

										String code = jsonObject.getString("code");

										// Code 0 carries a message that is compared exactly.
										// "Already started" shows an alert that closes the screen
										// on Ok. "Ride Already Cancelled" also passes
										// allDriverRrejected for this ride to the utility and
										// closes as a success. Any other message is only shown.
										if(code.equals("0")){
											String message = jsonObject.getString("message");
											if(message.equals("You can't cancel ride bcoz its already started")){
												AlertDialog.Builder builder = new AlertDialog.Builder(RideCancellationActivity.this);
												builder.setCancelable(true);
												builder.setMessage(message);
												builder.setTitle("Alert");
												builder.setInverseBackgroundForced(true);
												builder.setPositiveButton("Ok",
														new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,int which) {
														dialog.dismiss();
														finish();
													}
												});
												AlertDialog alert = builder.create();
												alert.show();
											}else if(message.equals("Ride Already Cancelled")){
												if(rideid!=null){
													AutocabUtility.evaluatePubnubData(getApplicationContext(), "allDriverRrejected", rideid);
												}
												cancelRide =true;
												finish();
											}else{
												CommonUtility.ShowAlertWithMessageInUI(RideCancellationActivity.this,"Alert",message);
											}
										}else if(code.equals("1")){
											cancelRide =true;
											finish();
										}else if(code.equals("999")){
											CommonUtility.ShowAlertWithMessageInUI(RideCancellationActivity.this,"Alert",
												"Internet is too slow.");	
										}else if(code.equals("9999")){
										}
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						// A failure before the UI callback, such as bad stored JSON or a throwing
						// request, only dismisses the dialog, and it does so from this background
						// thread.
						CommonUtility.dismissDialog(dialog_wait);
					}

				}
			});
			thread.start();
		}
	
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session covers the time this screen is visible, from onStart to onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Only makes the reason list visible again; nothing here touches the soft keyboard.
	 */
	public void hideKeyBoard(){
		 reasonForCancelListView.setVisibility(View.VISIBLE);
	}


}
