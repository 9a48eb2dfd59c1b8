/*
 * Runs the customer sign-up screen: it checks the mobile number, confirmation and email as the
 * user types and again on Next, then posts a registration request, going through promo-code
 * validation first when a code is entered. A location listener takes the first fix, saves it to
 * preferences and reverse-geocodes it, which fills customerAddress and may replace
 * countryPhoneCode before the request reads both fields. When the server answers with code "0" and
 * a known errorcode, a retry record is saved under the "registerResponse" preference and a dialog
 * lets postAgain resend it with adjusted flags. On code "1", login preferences are written, the
 * SMS code is kept in the static smsCode, and ConfirmRegistrationActivity is started.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.Constant;
import com.ixdatia.utility.JsonPostRequestServices;
import com.ixdatia.utility.PromoNFareUtility;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterCustomerActivity extends Activity implements LocationListener {
	
	/**
	 * Set from the "smscode" field of a successful registration response, by both RegisterCustomer
	 * and postAgain, just before ConfirmRegistrationActivity starts; it is static, so it outlives
	 * this activity instance.
	 */
	public static String smsCode;
	/**
	 * Becomes true only through the test-mode terms-button hook in onCreate; nothing in this class
	 * resets it.
	 */
	public static boolean isDefaultValueSet=false;
	
	TextView cellCountryPhoneCodeTextView,confirmCellCountryPhoneCodeTextView;
	
	private EditText txtCellNumber = null,txtConfirmMobile = null,txtEmailAddress = null,txtPromoCode = null;		
	/**
	 * Activity-level wait dialog, created by showProcess and dismissed from postAgain; the
	 * AsyncTasks below keep their own field of the same name.
	 */
	ProgressDialog dialog_wait = null;
	private TextView txtCellError = null,txtConfirmCellError = null,txtEmailError = null,txtPromoError = null;
	private Button termsButton=null; 
	private CheckBox termsCheckBox=null; 
	
	/**
	 * Both stay 0 until the first location fix; onLocationChanged uses the 0,0 pair to tell that
	 * no fix has been taken yet, and the requests send whatever value is current.
	 */
	double latitude = 0,longitude = 0;
	/**
	 * The "+91" default is replaced in onCreate from AutocabUtility and may be replaced again
	 * after reverse geocoding; customerAddress stays "" until geocoding returns an address.
	 */
	String customerAddress = "" ,countryPhoneCode = "+91";
	/**
	 * Counts terms-button taps, and is read only when testMode is on.
	 */
	int clickCount = 0;
	
	protected LocationManager locationManager;
	/**
	 * Static, so once a non-production build sets it, it stays set for the rest of the process.
	 */
	public static boolean testMode = false;
	
	/**
	 * Binds the views, shows the country code, prefills saved details, attaches the live
	 * validators and starts location updates; the updates are removed in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_layout);
		txtCellNumber = (EditText)findViewById(R.id.mobile_edittxt);
		txtConfirmMobile = (EditText)findViewById(R.id.cnfm_mobile_edittxt);
		txtEmailAddress = (EditText)findViewById(R.id.email_edittxt);
		txtPromoCode = (EditText)findViewById(R.id.promo_edittxt);
		txtCellError = (TextView )findViewById(R.id.txtcellError);
		txtConfirmCellError = (TextView)findViewById(R.id.txtConfrimCellError);
		txtEmailError = (TextView)findViewById(R.id.txtEmailError1);
		txtPromoError = (TextView)findViewById(R.id.txtPromoError);
		termsButton=(Button) findViewById(R.id.termsButton);
		termsCheckBox=(CheckBox) findViewById(R.id.termsCheckBox);
		
		cellCountryPhoneCodeTextView = (TextView)findViewById(R.id.cellCountryPhoneCodeTextView);
		confirmCellCountryPhoneCodeTextView = (TextView)findViewById(R.id.confirmCellCountryPhoneCodeTextView);
		
		// The initial prefix shown beside both number fields; GetCurrentLocationAddressdAsync can
		// overwrite it once an address with a country code arrives.
		countryPhoneCode = AutocabUtility.getCountryPhoneCode(RegisterCustomerActivity.this);
		cellCountryPhoneCodeTextView.setText(countryPhoneCode);
		confirmCellCountryPhoneCodeTextView.setText(countryPhoneCode);
		
		CommonUtility.setFont(txtCellNumber, RegisterCustomerActivity.this, "MyriadPro-Regular.otf");
		CommonUtility.setFont(txtConfirmMobile, RegisterCustomerActivity.this, "MyriadPro-Regular.otf");
		CommonUtility.setFont(txtEmailAddress, RegisterCustomerActivity.this, "MyriadPro-Regular.otf");
		CommonUtility.setFont(txtPromoCode, RegisterCustomerActivity.this, "MyriadPro-Regular.otf");
		CommonUtility.setFont((TextView) findViewById(R.id.login_txt), RegisterCustomerActivity.this, "MyriadPro-Semibold.otf");
		// Setting a value for user logged in
		CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "userLoginStatus", "0");	
		// tempCellNo and tempEmail are saved after a successful registration, so coming back to
		// this screen refills the form; the stored prefix is stripped because the prefix is shown
		// in its own TextView.
		String strTempCellNo = CommonUtility.getApplicationPreferences(RegisterCustomerActivity.this, "tempCellNo");		
		strTempCellNo = AutocabUtility.removeCountryPhoneCodeFromCellNo(this, strTempCellNo);
		String strtempEmail = CommonUtility.getApplicationPreferences(RegisterCustomerActivity.this, "tempEmail");
		
		if (!AutocabUtility.isProductionBuild()) {
			testMode = true;
		}
		
		// A stored "0" means no earlier registration, and the form is left empty; otherwise both
		// number fields get the same value and the terms box is ticked, so the confirm check
		// already matches.
		if(!strTempCellNo.equals("0")){
			txtCellNumber.setText(strTempCellNo);			
			txtConfirmMobile.setText(strTempCellNo);			
			txtEmailAddress.setText(strtempEmail);
			termsCheckBox.setChecked(true);
		}
		
		// Every tap shows the Eula; in test mode the third tap and every later one also fill the
		// fields with fixed sample values and tick the terms box.
		termsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Eula(RegisterCustomerActivity.this).show(true);
				
				if (testMode) {//This will set default value for test only
				clickCount++;
				if(clickCount >= 3){
					isDefaultValueSet=true;
					txtCellNumber.setText("1234567893");			
					txtConfirmMobile.setText("1234567893");			
					txtEmailAddress.setText("r@r.com");
					termsCheckBox.setChecked(true);
				}
				}
			}
		});
		// Both GPS and network providers are asked with zero minimum time and distance, so
		// whichever delivers first supplies the fix; onLocationChanged acts only on that first
		// one.
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		// Only the GPS provider is checked, so the prompt appears even when network location is
		// on.
		if(!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ))
			buildAlertMessageNoGps();
		
		txtEmailAddress.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Runs after every edit and always leaves the label visible: red for empty or invalid
			// text, green once CommonUtility.isValidEmail accepts it.
			@Override
			public void afterTextChanged(Editable arg0) {
				if (txtEmailAddress.getText().toString().trim().length() < 1) {
					txtEmailError.setVisibility(View.VISIBLE);
					txtEmailError.setText("Please enter email address");
					txtEmailError.setTextColor(Color.RED);
				} else if (!CommonUtility.isValidEmail(txtEmailAddress.getText().toString())) {
					txtEmailError.setVisibility(View.VISIBLE);
					txtEmailError.setText("Not a valid email address");
					txtEmailError.setTextColor(Color.RED);
				}else{
					txtEmailError.setVisibility(View.VISIBLE);
					txtEmailError.setText("Valid email address");
					txtEmailError.setTextColor(Color.GREEN);
				}

			}
		});
		
		txtConfirmMobile.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Compares the raw, untrimmed texts, so a trailing space in one field alone counts as
			// a mismatch; editing only the first field does not re-run this check.
			@Override
			public void afterTextChanged(Editable arg0) {
				if(!txtCellNumber.getText().toString().equals(txtConfirmMobile.getText().toString())){
					txtConfirmCellError.setVisibility(View.VISIBLE);
					txtConfirmCellError.setText("Mobile number does not match");
				}else{
					txtConfirmCellError.setVisibility(View.INVISIBLE);
				}
				
			}
		});
		
				txtCellNumber.addTextChangedListener(new TextWatcher(){

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
						
					}

					// Length is counted after trimming the ends; for example "123456" (6) shows
					// the error, while "1234567" (7) through 12 characters hides it, with no digit
					// check at this stage.
					@Override
					public void afterTextChanged(Editable s) {
						String currentMobileNumber = txtCellNumber.getText().toString();
						currentMobileNumber = currentMobileNumber.trim();
						if(currentMobileNumber.length()<7 || currentMobileNumber.length()> 12) {
							txtCellError.setVisibility(View.VISIBLE);
							txtCellError.setText("Mobile number must be 7 to 12 digits long");
						} else {
							txtCellError.setVisibility(View.INVISIBLE);
						}
					}
				});
		
		
				
				AutocabUtility.sendScreenNameToGoogleAnalytics(RegisterCustomerActivity.this, "Registration View");
	}	

	/**
	 * Runs the mobile, confirm and email checks one after another without stopping, so every error
	 * shows at once, and only proceeds when processFlag is still 1, the terms box is ticked and
	 * the device is online.
	 */
	public void btnNextClicked(View v) {
		int processFlag = 1;
		String currentMobileNumber = txtCellNumber.getText().toString();
		currentMobileNumber = currentMobileNumber.trim();
		// The empty check comes first, so a blank field shows "Please enter" rather than the
		// length message.
		if (txtCellNumber.getText().toString().trim().length() == 0) {
			processFlag = 0;
			txtCellError.setTextColor(Color.RED);
			txtCellError.setVisibility(View.VISIBLE);
			txtCellError.setText("Please enter your mobile number");
		}else if(currentMobileNumber.length()<7 || currentMobileNumber.length()> 12) {
			processFlag = 0;
			txtCellError.setTextColor(Color.RED);
			txtCellError.setVisibility(View.VISIBLE);
			txtCellError.setText("Mobile number must be 7 to 12 digits long");
		}
		else if (!CommonUtility.isValidPhoneNumber(txtCellNumber.getText().toString())) {
			processFlag = 0;
			txtCellError.setTextColor(Color.RED);
			txtCellError.setVisibility(View.VISIBLE);
			txtCellError.setText("Invalid phone number");
		}
		
		if (txtConfirmMobile.getText().toString().trim().length() == 0) {
			processFlag = 0;
			txtConfirmCellError.setTextColor(Color.RED);
			txtConfirmCellError.setVisibility(View.VISIBLE);
			txtConfirmCellError.setText("Please enter confirm mobile number");
		}else if(!txtCellNumber.getText().toString().equals(txtConfirmMobile.getText().toString())){
			processFlag = 0;
			txtConfirmCellError.setTextColor(Color.RED);
			txtConfirmCellError.setVisibility(View.VISIBLE);
			txtConfirmCellError.setText("Mobile number does not match");
		}
		
		if (txtEmailAddress.getText().toString().trim().length() == 0) {
			processFlag = 0;
			txtEmailError.setTextColor(Color.RED);
			txtEmailError.setVisibility(View.VISIBLE);
			txtEmailError.setText("Please enter email address");
		}
		else if (!CommonUtility.isValidEmail(txtEmailAddress.getText().toString())) {
			processFlag = 0;
			txtEmailError.setTextColor(Color.RED);
			txtEmailError.setVisibility(View.VISIBLE);
			txtEmailError.setText("Not a valid email address");
		}
		
		
		// An unticked terms box returns straight away, even when the fields are valid, but the
		// field error labels set above stay visible.
		if(!termsCheckBox.isChecked()){
			 Toast toast = Toast.makeText(RegisterCustomerActivity.this, "You must be agree on terms and conditions.", Toast.LENGTH_LONG);
		     toast.setGravity(Gravity.CENTER, 0, 0);
		     toast.show();
			return;
		} else {
		
			if(processFlag != 0) {
				// Checked before any task starts, so no progress dialog appears while offline.
				if (!CommonUtility.isConnectingToInternet(RegisterCustomerActivity.this)) {
					CommonUtility.ShowAlertWithMessage(RegisterCustomerActivity.this, "Alert", getResources().getString(R.string.network_error));
					return;
				}
				
				// With no promo code, registration starts at once; otherwise ValidatePromoCode
				// runs first and starts RegisterCustomer itself when its lookup returns null.
				if(txtPromoCode.getText().toString().trim().equals("")) {
					new RegisterCustomer(true).execute();
				} else {
					new ValidatePromoCode(true, txtPromoCode.getText().toString().trim()).execute();
				}
			}
			}
	}

	/**
	 * Asks whether to retry with the same details, using the record that RegisterCustomer just
	 * saved under "registerResponse"; "Cancel" clears that record to "0", and "Continue" goes to
	 * postAgain.
	 */
	public void AlertCreate() {
		try{
				// A missing or malformed record, or one without errorMessage, throws here or in
				// getString; the catch below then swallows it, and no dialog appears.
				String registerResponse =  CommonUtility.getApplicationPreferences(RegisterCustomerActivity.this,"registerResponse");
				final JSONObject temp_json=new JSONObject(registerResponse);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				// set title
				alertDialogBuilder.setTitle("Alert");

				// set dialog message
				alertDialogBuilder.setMessage(temp_json.getString("errorMessage")+".Do you want to continue with same information?")
				.setCancelable(false)
				.setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// close the dialog and clear the stored response
						dialog.cancel();
						CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this,"registerResponse","0");
					}
				})
				.setNegativeButton("Continue",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// register again with the stored information
						postAgain(temp_json);
					}
				});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			
		}
		catch(Exception e){
			e.printStackTrace();
		}  
	}

	/**
	 * Resends the registration on a plain background thread with the flags saved in the
	 * "registerResponse" record, and handles the reply on the UI thread in the same way as
	 * RegisterCustomer's success and error branches.
	 */
	public void postAgain(JSONObject locjsonObject){
		if(!CommonUtility.isConnectingToInternet(RegisterCustomerActivity.this)) {
			CommonUtility.ShowAlertWithMessage(RegisterCustomerActivity.this, "Alert", getResources().getString(R.string.network_error));
			return;
		}
		// Creates the activity-level dialog_wait, which the thread below dismisses on every path
		// that reaches runOnUiThread, and also on the cleared-record path.
		showProcess();
		try {
			Thread thread = new Thread(new Runnable() {

				public void run() {
					try {

					    // The request fields come from the stored preference, so if "Cancel" has
					    // already reset it to "0", no request is sent.
					    String registerRespose =  CommonUtility.getApplicationPreferences(RegisterCustomerActivity.this,"registerResponse");
					    if(registerRespose.equals("0")){
					    	CommonUtility.dismissDialog(dialog_wait);
					    	
					    	return;
					    }else{
					    	JSONObject jsonObject_temp=new JSONObject(registerRespose);
					    	// Same parameter set as RegisterCustomer, except that cellNo, email
					    	// and the three flags come from the saved record; latitude, longitude,
					    	// address and country code are read from the current field values.
					    	ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
							arrayList.add(new BasicNameValuePair("cellNo",jsonObject_temp.getString("cellNo")));
							arrayList.add(new BasicNameValuePair("email",jsonObject_temp.getString("email")));
							arrayList.add(new BasicNameValuePair("isNewEmail",jsonObject_temp.getString("isNewEmail")));
							arrayList.add(new BasicNameValuePair("isNewCellNo",jsonObject_temp.getString("isNewCellNo")));
							// The saved record always holds isUpdate "true", while the first
							// attempt in RegisterCustomer sends "false".
							arrayList.add(new BasicNameValuePair("isUpdate",jsonObject_temp.getString("isUpdate")));
							arrayList.add(new BasicNameValuePair("latitude", "" + latitude));
					 		arrayList.add(new BasicNameValuePair("longitude", "" + longitude));
					 		arrayList.add(new BasicNameValuePair("address", customerAddress));
					 		arrayList.add(new BasicNameValuePair("countryPhoneCode", countryPhoneCode));
					 		arrayList.add(new BasicNameValuePair("device_type","1"));
							arrayList.add(new BasicNameValuePair("promoCode", txtPromoCode.getText().toString().trim()));
							arrayList.add(new BasicNameValuePair("partner", "anc"));
							arrayList.add(new BasicNameValuePair("device_id",CommonUtility.getUniqueDeviceId(RegisterCustomerActivity.this)));
							Log.d("deviceinfo", "parameters " + arrayList.toString());
							// A blocking call on this worker thread; the result is handed to the
							// UI thread below because dialogs, preferences tied to views, and
							// startActivity need it.
							final JSONObject jsonObject = JsonPostRequestServices.postOutPutStreamWithURLAndGetString(RegisterCustomerActivity.this, arrayList,getResources().getString(R.string.register_method),null);
							// the response carries the SMS verification code, so only its status code is logged
							System.out.println("Response String " + (jsonObject != null ? jsonObject.optString("code") : null));
							runOnUiThread(new Runnable() {

								public void run() {
									CommonUtility.dismissDialog(dialog_wait);
									if(jsonObject != null)
									{
										try {
											String code = jsonObject.getString("code");
											// A code "0" reply only shows its message here; unlike
											// RegisterCustomer, no new retry record is built from
											// an errorcode.
											if(code.equals("0")){
												if(jsonObject.has("message")){
													String msg = jsonObject.getString("message");
													CommonUtility.ShowAlertWithMessage(RegisterCustomerActivity.this, "Alert", msg);
												}
											}
											// Writes the same login and prefill preferences as
											// RegisterCustomer's success branch, except userId,
											// and then opens the confirmation screen.
											if(code.equals("1")){
												CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "MobileNo",AutocabUtility.getCellNoWithCountryPhoneCode(RegisterCustomerActivity.this, txtCellNumber.getText().toString()));
												CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "email", txtEmailAddress.getText().toString().trim());
												CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "userLoginStatus", "2");
												AutocabApplication.add(RegisterCustomerActivity.this);
												CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "tempCellNo",AutocabUtility.getCellNoWithCountryPhoneCode(RegisterCustomerActivity.this, txtCellNumber.getText().toString()));
												CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "tempEmail", txtEmailAddress.getText().toString());
												CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "device_id",CommonUtility.getUniqueDeviceId(RegisterCustomerActivity.this));
												
												smsCode = jsonObject.getString("smscode");
												Intent confirmRegistrationIntent = new Intent(RegisterCustomerActivity.this, ConfirmRegistrationActivity.class);
												confirmRegistrationIntent.putExtra("commingFromSplash", "1");
												startActivity(confirmRegistrationIntent);
											}else if(code.equals("999") || code.equals("9999")){
												String msg = jsonObject.getString("message");
												CommonUtility.ShowAlertWithMessage(RegisterCustomerActivity.this, "Alert", msg);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							});				
					    }
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Resets the login status to "0" each time the screen returns, which overwrites the "2" that a
	 * successful registration set before leaving.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "userLoginStatus", "0");
	}
	
	/**
	 * Keeps the dialog in the activity field, so postAgain's thread can dismiss it.
	 */
	public void showProcess() {
		dialog_wait=CommonUtility.createProgressDialog(RegisterCustomerActivity.this);
	}

	/**
	 * Opens an analytics session that onStop closes, so the two calls stay paired across
	 * visibility changes.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		 FlurryAgent.onStartSession(RegisterCustomerActivity.this, "FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		 FlurryAgent.onEndSession(RegisterCustomerActivity.this);
	}

	/**
	 * Stops both provider subscriptions made in onCreate; without this, the manager would keep
	 * delivering fixes to a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	/**
	 * Acts only while latitude and longitude are both 0, so only the first fix is stored; the same
	 * coordinates are written as both source and pickup, and then reverse geocoding starts.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (latitude == 0 && longitude == 0) {
			CommonUtility.setApplicationPreferences(getApplicationContext(), "srcLong",location.getLongitude() + "");
			CommonUtility.setApplicationPreferences(getApplicationContext(),"srcLat", location.getLatitude() + "");
			// Store value of PickUpLong and PickUpLat
			CommonUtility.setApplicationPreferences(getApplicationContext(),"pickUpLong", location.getLongitude() + "");
			CommonUtility.setApplicationPreferences(getApplicationContext(),"pickUpLat", location.getLatitude() + "");
			
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			
			LatLng currentLatLong = new LatLng(location.getLatitude(),location.getLongitude());
			// Geocoding runs off the UI thread and updates customerAddress and countryPhoneCode
			// later, so a request sent before it finishes carries the old values.
			new GetCurrentLocationAddressdAsync(currentLatLong).execute();
		}
	}

	/**
	 * Provider changes are ignored; the GPS prompt is shown only once, from onCreate.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	/**
	 * Offers to open the system location settings; "No" just closes the prompt, and fixes can
	 * still arrive from the network provider.
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Your location services seems to be disabled. Please enable it to get your current location. Do you want it enabled?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		        	   startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		                dialog.cancel();
		           }
		       });
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/** Async class starts here **/
	private class GetCurrentLocationAddressdAsync extends AsyncTask<String, Void, String> {
		/**
		 * Filled in doInBackground and read in onPostExecute, which AsyncTask runs after it on the
		 * UI thread; a null or empty list leaves the address and country code unchanged.
		 */
		List<Address> addresses;
		LatLng location = null;

		public GetCurrentLocationAddressdAsync(LatLng location) {
			this.location = location;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			// The task returns null because its result travels through the addresses field rather
			// than through the AsyncTask result.
			addresses = AutocabUtility.getStringFromLocation(RegisterCustomerActivity.this,location.latitude, location.longitude,true);
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {		
			// Only the first address is used, and its first and second lines are joined with ", "
			// when a second line exists, for example a street line plus a city line.
			if(addresses != null && addresses.size() > 0 ) {
				Address address = addresses.get(0);
				String addressLine = address.getAddressLine(0);
				if(address.getAddressLine(1)!=null){
					addressLine = addressLine+", "+address.getAddressLine(1);
				}
				customerAddress = addressLine;
				CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "CurrentAddress", customerAddress);	
				
				// The country code from the geocoder is mapped to a dialing prefix, which replaces
				// the one from onCreate on screen, in the field, and in the "countryPhoneCode"
				// preference.
				if(address.getCountryCode() != null) {
					countryPhoneCode = AutocabUtility.getCountryZipCode(RegisterCustomerActivity.this, address.getCountryCode());
					cellCountryPhoneCodeTextView.setText(countryPhoneCode);
					confirmCellCountryPhoneCodeTextView.setText(countryPhoneCode);
					CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "countryPhoneCode", countryPhoneCode);
				 }
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}
	
	/**
	 * Sends the first registration attempt and routes the reply: code "1" finishes sign-up, code
	 * "0" with a known errorcode saves a retry record and shows AlertCreate, and other "0", "999"
	 * and "9999" replies show the message.
	 */
	private class RegisterCustomer extends AsyncTask<String, Void, String> {
		/**
		 * This field shadows the activity's dialog_wait, so this task creates and dismisses only
		 * its own dialog.
		 */
		ProgressDialog dialog_wait = null; 
		boolean showProgress = true;
		JSONObject jsonObject = null;
		
		public RegisterCustomer(boolean showProgress) {
			this.showProgress = showProgress;
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog is skipped while the activity is finishing, and onPostExecute checks the
			// same condition before it dismisses.
			if (showProgress && !RegisterCustomerActivity.this.isFinishing()){
				dialog_wait=CommonUtility.createProgressDialog(RegisterCustomerActivity.this);					
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			// cellNo gets the current country prefix attached, while email is sent untrimmed;
			// promoCode is sent trimmed, and may be empty.
			ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
			arrayList.add(new BasicNameValuePair("cellNo",AutocabUtility.getCellNoWithCountryPhoneCode(RegisterCustomerActivity.this, txtCellNumber.getText().toString())));
			arrayList.add(new BasicNameValuePair("email",txtEmailAddress.getText().toString()));
			
			// A first attempt always claims a new email and number and no update; the errorcode
			// branches below decide what a retry sends instead.
			arrayList.add(new BasicNameValuePair("isNewEmail","true"));
			arrayList.add(new BasicNameValuePair("isNewCellNo","true"));
			arrayList.add(new BasicNameValuePair("isUpdate","false"));
			arrayList.add(new BasicNameValuePair("latitude", "" + latitude));
			arrayList.add(new BasicNameValuePair("longitude", "" + longitude));
			arrayList.add(new BasicNameValuePair("address", customerAddress));
			arrayList.add(new BasicNameValuePair("countryPhoneCode", countryPhoneCode));
			arrayList.add(new BasicNameValuePair("device_type","1"));
			arrayList.add(new BasicNameValuePair("promoCode", txtPromoCode.getText().toString().trim()));
			arrayList.add(new BasicNameValuePair("partner", "anc"));
			arrayList.add(new BasicNameValuePair("device_id",CommonUtility.getUniqueDeviceId(RegisterCustomerActivity.this)));
			Log.d("deviceinfo", "request " + arrayList);
			
			// Runs on the background thread and stores the reply in a field, because
			// doInBackground returns null and onPostExecute reads the field.
			jsonObject = JsonPostRequestServices.postOutPutStreamWithURLAndGetString(RegisterCustomerActivity.this, arrayList,getResources().getString(R.string.register_method),null);
			// the response carries the SMS verification code, so only its status code is logged
			System.out.println("Response String " + (jsonObject != null ? jsonObject.optString("code") : null));
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (showProgress && !RegisterCustomerActivity.this.isFinishing()){
				CommonUtility.dismissDialog(dialog_wait);
			}
	
			if(jsonObject != null)
			{
				try {
					// Google Analytics event for registration.
					AutocabUtility.sendEventToGoogleAnalytics(RegisterCustomerActivity.this, "Registration View", "ui_action", "button_press", "Registration");
					
					// getString throws when "code" is missing; the catch below then swallows it,
					// and the user sees no message.
					String code = jsonObject.getString("code");
					if(code.equals("0")){				
						// Builds the retry record that postAgain later sends: it holds the current
						// number and email, isUpdate "true", and the server message that
						// AlertCreate shows.
						JSONObject tempJson = new JSONObject();
						String msg = jsonObject.getString("message");
						tempJson.put("cellNo", AutocabUtility.getCellNoWithCountryPhoneCode(RegisterCustomerActivity.this, txtCellNumber.getText().toString()));
						tempJson.put("email", txtEmailAddress.getText().toString());
						tempJson.put("isUpdate", "true");
						tempJson.put("errorMessage", msg);
							
						// Each known errorcode sets the two "new" flags in its own way and returns
						// after showing AlertCreate, so the plain alert at the end of this branch
						// is skipped.
						if(jsonObject.has("errorcode"))
						{
							String errorCode = jsonObject.getString("errorcode");
							// Errorcode "7" sends both flags as "false" on the retry.
							if(errorCode.equals("7"))
							{
								tempJson.put("isNewEmail", "false");
								tempJson.put("isNewCellNo", "false");
								CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "registerResponse", tempJson.toString());
								AlertCreate();
								return;
							}
							else if(errorCode.equals("1")){
								// For example, errorcode "1" saves isNewEmail "true" and
								// isNewCellNo "false", so a retry keeps the email as new but not
								// the number.
								tempJson.put("isNewEmail", "true");
								tempJson.put("isNewCellNo", "false");
								CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "registerResponse", tempJson.toString());
								AlertCreate();
								return;
							}
							else if(errorCode.equals("2")){
								// Errorcode "2" is the reverse of "1": the email is marked not new
								// and the number new.
								tempJson.put("isNewEmail", "false");
								tempJson.put("isNewCellNo", "true");
								CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "registerResponse", tempJson.toString());
								AlertCreate();
								return;
							}
						}
						// Reached when there is no errorcode, or an unlisted one; only the message
						// is shown, and nothing is saved for a retry.
						CommonUtility.ShowAlertWithMessage(RegisterCustomerActivity.this, "Alert",msg);
					}				
					// Status "2" marks the user as registered but not yet confirmed; the MobileNo
					// and email values saved here are what later screens read from preferences.
					if(code.equals("1")){
						CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "MobileNo",AutocabUtility.getCellNoWithCountryPhoneCode(RegisterCustomerActivity.this, txtCellNumber.getText().toString()));
						CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "email", txtEmailAddress.getText().toString().trim());
						CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "userLoginStatus", "2");
							
						// "data" is read as a string and parsed again, so the response must hold a
						// JSON text with a userId, or the catch swallows the failure before
						// anything after this line runs.
						String strData = jsonObject.getString("data");
						JSONObject jsonObjectData = new JSONObject(strData);
						String userId = jsonObjectData.getString("userId");
						// Kept in the static field just before the confirmation screen opens.
						smsCode = jsonObject.getString("smscode");
						CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this,"userId", userId);
						AutocabApplication.add(RegisterCustomerActivity.this);
						
						// These prefill values let onCreate restore the form if the user comes
						// back to this screen.
						CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "tempCellNo",AutocabUtility.getCellNoWithCountryPhoneCode(RegisterCustomerActivity.this, txtCellNumber.getText().toString()));
						CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "tempEmail", txtEmailAddress.getText().toString());
						CommonUtility.setApplicationPreferences(RegisterCustomerActivity.this, "device_id",CommonUtility.getUniqueDeviceId(RegisterCustomerActivity.this));
						
						// This activity is not finished, so pressing back returns here, where
						// onResume resets the login status to "0".
						Intent confirmRegistrationIntent = new Intent(RegisterCustomerActivity.this, ConfirmRegistrationActivity.class);
						confirmRegistrationIntent.putExtra("commingFromSplash", "1");
						startActivity(confirmRegistrationIntent);	
						
					}else if(code.equals("999") || code.equals("9999")){
						// getString throws if "message" is missing, and the catch below then hides
						// that failure.
						String msg = jsonObject.getString("message");
						CommonUtility.ShowAlertWithMessage(RegisterCustomerActivity.this, "Alert", msg);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		protected void onProgressUpdate(Void... values) {
		}
	}
	
	/**
	 * Checks a non-empty promo code with the server before registration; a null lookup result
	 * starts RegisterCustomer, and an error response shows its first message under the promo
	 * field.
	 */
	private class ValidatePromoCode extends AsyncTask<String, Void, String> {
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		/**
		 * Typed as Object because the reply is checked with instanceof in onPostExecute rather
		 * than assumed to be a JSONObject.
		 */
		Object jsonObject = null;
		String promoCode;
		
		public ValidatePromoCode(boolean showProgress,String promoCode) {
			this.showProgress = showProgress;
			this.promoCode = promoCode;
		}
		
		@Override
		protected void onPreExecute() {
			// When offline, an alert is shown unless the activity is finishing, and the task is
			// cancelled, so AsyncTask calls onCancelled instead of onPostExecute and no
			// registration starts.
			if (!CommonUtility.isConnectingToInternet(RegisterCustomerActivity.this)) {
				if(!RegisterCustomerActivity.this.isFinishing()){
					CommonUtility.ShowAlertWithMessage(RegisterCustomerActivity.this, "Alert",getResources().getString(R.string.network_error));
				}
				cancel(true);
				return;
			} 
			else if (showProgress && !RegisterCustomerActivity.this.isFinishing()){
				dialog_wait=CommonUtility.createProgressDialog(RegisterCustomerActivity.this);					
			}
			
		}
		
		@Override
		protected String doInBackground(String... params) {			
			
			
			String encodedPromoCode = null;
			try {
				// URLEncoder turns spaces into "+", which is then replaced with "%20" to suit a
				// path segment; for example "SAVE 10" becomes "SAVE%2010", while a typed "+" was
				// already encoded as "%2B" and stays that way.
				encodedPromoCode = URLEncoder.encode(promoCode,"UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// A failed encoding cancels the task, which also stops onPostExecute and the
			// registration.
			if(encodedPromoCode == null) {
				cancel(true);
				return null;
			}
			
			// The encoded code is placed as a path segment between "promos/code/" and "/check".
			String webserviceUrl = Constant.iGoreServiceURL + "promos/code/" + encodedPromoCode + "/check";
			Log.d("promo", "webserviceUrl " + webserviceUrl);
			jsonObject = PromoNFareUtility.getDataByGetMethod(webserviceUrl, "PUT");
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (showProgress && !RegisterCustomerActivity.this.isFinishing()){
				CommonUtility.dismissDialog(dialog_wait);
			}
			Log.d("promo", "jsonObject " + jsonObject);
			// A null lookup result is the only path that hides the promo error and goes on to
			// registration.
			if(jsonObject == null) {
				txtPromoError.setVisibility(View.INVISIBLE);
				new RegisterCustomer(true).execute();
			} else if(jsonObject instanceof JSONObject) {
				JSONObject responseObj = (JSONObject) jsonObject;
				try {
					// Only the first entry of the "errors" array is shown; registration does not
					// start, so the user must change or clear the code and press Next again.
					if(responseObj.has("errors") && (responseObj.get("errors") instanceof JSONArray)) {
						String message = responseObj.getJSONArray("errors").getJSONObject(0).getString("message");
						txtPromoError.setText(message);
						txtPromoError.setVisibility(View.VISIBLE);
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Any non-null result that is not a JSONObject, for example an array, shows a
				// generic promo alert and does not register.
				CommonUtility.ShowAlertWithMessage(RegisterCustomerActivity.this, "Alert", "Invalid promo code");
			}
		}
		
		protected void onProgressUpdate(Void... values) {
		}
	}
}
