/*
 * Verification screen that shows a cell number set by an earlier step and posts the typed SMS code
 * to the server, either to approve a new registration or to confirm a changed cell number.
 * onCreate picks the mode from the starting intent, and isPageFrommap carries that choice to every
 * later request. Each network call shows a progress dialog, runs on a new background thread, then
 * returns to the UI thread to dismiss the dialog and act on the reply's code. On success
 * preferences are updated, all listed activities are finished and the main customer screen opens.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.JsonPostRequestServices;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ConfirmRegistrationActivity extends Activity {

	private EditText txtCellNo = null;
	private EditText txtCode = null;
	/**
	 * Number passed in by the caller in update mode, kept without its country phone code.
	 */
	String verificationNumber;
	TextView cellCountryPhoneCodeTextView;
	/**
	 * Read from preferences in onCreate and sent with every request from this screen.
	 */
	public String email;
	JSONObject jsonObjectUser = null;
	/**
	 * Set by showProcess before each request and dismissed by that request's UI-thread callback.
	 */
	ProgressDialog dialog_wait = null;
	/**
	 * True means confirming a changed number (updateCellNo, methodType 2); false means approving a
	 * registration (appproveUser, methodType 1).
	 */
	boolean isPageFrommap = false;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_registration_layout);
		
		txtCellNo = (EditText) findViewById(R.id.mobile_edittxt);
		txtCode = (EditText) findViewById(R.id.code_exittext);
		cellCountryPhoneCodeTextView = (TextView) findViewById(R.id.cellCountryPhoneCodeTextView);
		// The country phone code is shown in its own label, so the number field holds the number
		// without it and each request adds it back with getCellNoWithCountryPhoneCode.
		cellCountryPhoneCodeTextView.setText(AutocabUtility
				.getCountryPhoneCode(this));
		email = CommonUtility.getApplicationPreferences(this, "email");
		CommonUtility.setFont(txtCellNo, this, "MyriadPro-Regular.otf");
		CommonUtility.setFont(txtCode, this, "MyriadPro-Regular.otf");
		CommonUtility.setFont((TextView) findViewById(R.id.title_txt), this,
				"MyriadPro-Semibold.otf");

		// With neither extra present the mode stays approval and the number field stays empty.
		if (getIntent().hasExtra("commingFromSplash")) {
			String tempCellNo = CommonUtility.getApplicationPreferences(this,
					"tempCellNo");
			tempCellNo = AutocabUtility.removeCountryPhoneCodeFromCellNo(this,
					tempCellNo);
			txtCellNo.setText(tempCellNo);
			isPageFrommap = false;
		} else if (getIntent().hasExtra("verificationNumber")) {
			verificationNumber = getIntent()
					.getStringExtra("verificationNumber");
			verificationNumber = AutocabUtility
					.removeCountryPhoneCodeFromCellNo(this, verificationNumber);
			txtCellNo.setText(verificationNumber);
			isPageFrommap = true;
		}
		// The number cannot be edited here; only the code is typed.
		txtCellNo.setEnabled(false);

		AutocabUtility.sendScreenNameToGoogleAnalytics(this,
				"Verification View");
		/* Testing pupose only */
		if (RegisterCustomerActivity.testMode == true) {
			// Prefills the code only when the registration screen's static test flags are set and
			// it holds an SMS code.
			if (RegisterCustomerActivity.isDefaultValueSet == true
					&& RegisterCustomerActivity.smsCode != null) {
				txtCode.setText(RegisterCustomerActivity.smsCode);
			}
		}

	}

	/**
	 * Asks the server for a new code: cellNo is the stored MobileNo and newCellNo the displayed
	 * number, both with the country code added, and methodType follows the screen mode.
	 */
	public void btnResendCodeClicked(View v) {
		System.out.println("btnResendCodeClicked");

		if (CommonUtility.isConnectingToInternet(this) == false) {
			CommonUtility.ShowAlertWithMessage(this, "Alert",
					getResources().getString(R.string.network_error));
		} else {
			// The dialog is created before the thread starts so the callback has a dialog to
			// dismiss.
			showProcess();
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					// 1. Call the generate code service
					// 2. Set parameters
					// 3. Parse Code and Message
					// 4. Show Message

					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							3);
					String strOldPhone = CommonUtility
							.getApplicationPreferences(
									ConfirmRegistrationActivity.this,
									"MobileNo");
					strOldPhone = AutocabUtility.getCellNoWithCountryPhoneCode(
							ConfirmRegistrationActivity.this, strOldPhone);
					nameValuePairs.add(new BasicNameValuePair("cellNo",
							strOldPhone));
					String strNewPhone = txtCellNo.getText().toString();
					strNewPhone = AutocabUtility.getCellNoWithCountryPhoneCode(
							ConfirmRegistrationActivity.this, strNewPhone);
					nameValuePairs.add(new BasicNameValuePair("newCellNo",
							strNewPhone));
					nameValuePairs.add(new BasicNameValuePair("email", email));
					nameValuePairs.add(new BasicNameValuePair("userType", "1"));
					if (isPageFrommap) {
						nameValuePairs
								.add(new BasicNameValuePair("methodType", "2"));
					} else {
						nameValuePairs
								.add(new BasicNameValuePair("methodType", "1"));
					}
					// Call Web Service
					final JSONObject jsonObject = JsonPostRequestServices
							.getDataWithURL(
									ConfirmRegistrationActivity.this,
									nameValuePairs,
									getResources().getString(
											R.string.generate_code_method));
					System.out.println("Response String " + jsonObject);
					// UI work must happen on the main thread, so the reply is handled through
					// runOnUiThread.
					runOnUiThread(new Runnable() {
						public void run() {
							CommonUtility
									.dismissDialog(ConfirmRegistrationActivity.this.dialog_wait);
							if (jsonObject != null) {
								try {
									String code = jsonObject.getString("code");
									// Codes 999, 9999 and any unlisted code show the server
									// message under "Alert"; only code 1 shows it under "Message".
									if (code.equals("999")
											|| code.equals("9999")) {
										CommonUtility
												.ShowAlertWithMessage(
														ConfirmRegistrationActivity.this,
														"Alert",
														jsonObject
																.getString("message"));
									} else if (code.equals("1")) {
										CommonUtility
												.ShowAlertWithMessage(
														ConfirmRegistrationActivity.this,
														"Message",
														jsonObject
																.getString("message"));
									} else {
										CommonUtility
												.ShowAlertWithMessage(
														ConfirmRegistrationActivity.this,
														"Alert",
														jsonObject
																.getString("message"));
									}
								} catch (Exception e) {
									// A reply without code or message is only logged; the dialog
									// is already dismissed.
									e.printStackTrace();
								}
							} else {
								CommonUtility.ShowAlertWithMessage(
										ConfirmRegistrationActivity.this,
										"Alert", "Error in verification.");
							}
						}
					});
				}

			});
			thread.start();
		}
	}

	/**
	 * Rejects a code that is empty or shorter than 4 characters after trimming, e.g. "12 " trims
	 * to length 2 and is refused; the untrimmed text is what gets sent.
	 */
	public void btnRegisterClicked(View v) {

		if (txtCode.getText().toString().trim().length() == 0) {
			CommonUtility.ShowAlertWithMessage(this, "Alert",
					"Please enter verification code");
		} else if (txtCode.getText().toString().trim().length() < 4) {
			CommonUtility.ShowAlertWithMessage(this, "Alert",
					"Please enter correct verification code");
		} else {
			if (isPageFrommap) {
				updateCellNo();
			} else {
				appproveUser();
			}

		}
	}

	/**
	 * Posts the displayed number with its country code, the typed code and the email to the
	 * approve method.
	 */
	public void appproveUser() {
		if (CommonUtility.isConnectingToInternet(this) == false) {

			CommonUtility.ShowAlertWithMessage(this, "Alert",
					getResources().getString(R.string.network_error));
		} else {

			showProcess();
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							2);

					String strCellNo = txtCellNo.getText().toString();
					strCellNo = AutocabUtility.getCellNoWithCountryPhoneCode(
							ConfirmRegistrationActivity.this, strCellNo);
					nameValuePairs.add(new BasicNameValuePair("cellNo",
							strCellNo));
					nameValuePairs.add(new BasicNameValuePair("code", txtCode
							.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("email", email));
					final JSONObject jsonObject = JsonPostRequestServices
							.getDataWithURL(
									ConfirmRegistrationActivity.this,
									nameValuePairs,
									getResources().getString(
											R.string.user_approve_method));
					System.out.println("Response String " + jsonObject);
					runOnUiThread(new Runnable() {
						public void run() {
							CommonUtility
									.dismissDialog(ConfirmRegistrationActivity.this.dialog_wait);
							if (jsonObject != null) {
								try {
									AutocabUtility
											.sendEventToGoogleAnalytics(
													ConfirmRegistrationActivity.this,
													"Verification View",
													"ui_action",
													"button_press", "Verify");
									String code = jsonObject.getString("code");
									// Only code 1 logs the user in; any other code shows the
									// server message.
									if (code.equals("1")) {

										CommonUtility
										.setApplicationPreferences(
												ConfirmRegistrationActivity.this,
												"userLoginStatus", "1");									
                                       										
										
										// The data field is a JSON object encoded as a string, so
										// it is parsed a second time.
										String strGeneralInfo = jsonObject
												.getString("data");
										final JSONObject generalInfo = new JSONObject(
												strGeneralInfo);
										
								        // Each put rewrites a key with its own getString value, so
								        // these values are stored as strings, and a missing key
								        // throws into the catch, which shows the error alert.
								        generalInfo.put(
												"userId",
												generalInfo
														.getString("userId"));
								        generalInfo.put(
												"cellNo",
												generalInfo
														.getString("cellNo"));
								        
								        generalInfo.put(
												"channel_name",
												generalInfo
														.getString("channel_name"));
								        
								        generalInfo.put(
												"server_channel_name",
												generalInfo
														.getString("server_channel_name"));									
										
										
										CommonUtility
												.setApplicationPreferences(
														ConfirmRegistrationActivity.this,

														"channel_name",
														generalInfo.getString("channel_name"));											
										
										CommonUtility
										.setApplicationPreferences(
												ConfirmRegistrationActivity.this,

												"userId",
												generalInfo.getString("userId"));
										// The whole user object is also kept as text under
										// userInfo.
										CommonUtility
												.setApplicationPreferences(
														ConfirmRegistrationActivity.this,
														"userInfo",
														generalInfo.toString());
										// finishAll closes every listed activity; this screen is
										// finished explicitly after the main screen starts.
										AutocabApplication.finishAll();
										startActivity(new Intent(ConfirmRegistrationActivity.this, CustomerMainActivity.class));
										ConfirmRegistrationActivity.this.finish();

									} else {
										CommonUtility
												.ShowAlertWithMessage(
														ConfirmRegistrationActivity.this,
														"Alert",
														jsonObject
																.getString("message"));
									}
								} catch (Exception e) {
									e.printStackTrace();
									CommonUtility
											.ShowAlertWithMessage(
													ConfirmRegistrationActivity.this,
													"Alert",
													"Error in Verification.");
								}

							} else {
								// A null reply is reported as an invalid code.
								CommonUtility
										.ShowAlertWithMessage(
												ConfirmRegistrationActivity.this,
												"Alert",
												"Invalid verification code");
							}

						}
					});
				}

			});
			thread.start();
		}

	}

	/**
	 * Confirms a changed number by posting the new number, the stored old one and the user id
	 * along with the code.
	 */
	public void updateCellNo() {
		if (CommonUtility.isConnectingToInternet(this) == false) {
			CommonUtility.ShowAlertWithMessage(this, "Alert",
					getResources().getString(R.string.network_error));
		} else {
			showProcess();
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String strOldCellNo = CommonUtility.getApplicationPreferences(ConfirmRegistrationActivity.this, "MobileNo");
					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							2);
					String strCellNo = txtCellNo.getText().toString();
					strCellNo = AutocabUtility.getCellNoWithCountryPhoneCode(
							ConfirmRegistrationActivity.this, strCellNo);
					nameValuePairs.add(new BasicNameValuePair("newCellNo",
							strCellNo));
					// The old number is sent exactly as stored, without adding a country code.
					nameValuePairs.add(new BasicNameValuePair("oldCellNo",strOldCellNo));
					nameValuePairs.add(new BasicNameValuePair(
							"verificationCode", txtCode.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("email", email));
					String strUserId = CommonUtility.getApplicationPreferences(
							ConfirmRegistrationActivity.this, "userId");
					nameValuePairs.add(new BasicNameValuePair("userId",
							strUserId));
					final JSONObject jsonObject = JsonPostRequestServices
							.getDataWithURL(ConfirmRegistrationActivity.this,
									nameValuePairs, "ACB_updateCustomerCellNo");
					System.out.println("Response String " + jsonObject);
					runOnUiThread(new Runnable() {
						public void run() {
							CommonUtility
									.dismissDialog(ConfirmRegistrationActivity.this.dialog_wait);
							if (jsonObject != null) {
								try {
									AutocabUtility
											.sendEventToGoogleAnalytics(
													ConfirmRegistrationActivity.this,
													"Verification View",
													"ui_action",
													"button_press", "Verify");
									String code = jsonObject.getString("code");
									if (code.equals("1")) {

										// On success MobileNo and tempCellNo both become the new
										// number with its country code.
										CommonUtility
												.setApplicationPreferences(
														ConfirmRegistrationActivity.this,
														"MobileNo",
														AutocabUtility
																.getCellNoWithCountryPhoneCode(
																		ConfirmRegistrationActivity.this,
																		txtCellNo
																				.getText()
																				.toString()));

										CommonUtility
												.setApplicationPreferences(
														ConfirmRegistrationActivity.this,
														"tempCellNo",
														AutocabUtility
																.getCellNoWithCountryPhoneCode(
																		ConfirmRegistrationActivity.this,
																		txtCellNo
																				.getText()
																				.toString()));


										AutocabApplication.finishAll();
										startActivity(new Intent(ConfirmRegistrationActivity.this, CustomerMainActivity.class));
										ConfirmRegistrationActivity.this.finish();

									} else {
										CommonUtility
												.ShowAlertWithMessage(
														ConfirmRegistrationActivity.this,
														"Alert",
														jsonObject
																.getString("message"));
									}
								} catch (Exception e) {
									e.printStackTrace();
									CommonUtility
											.ShowAlertWithMessage(
													ConfirmRegistrationActivity.this,
													"Alert",
													"Error in verification.");
								}
							} else {
								CommonUtility
										.ShowAlertWithMessage(
												ConfirmRegistrationActivity.this,
												"Alert",
												"Invalid verification code");
							}

						}
					});
				}
			});
			thread.start();
		}
	}

	public void showProcess() {
		// A second call before dismissal replaces the reference, leaving only the newest dialog
		// reachable.
		dialog_wait = CommonUtility
				.createProgressDialog(ConfirmRegistrationActivity.this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session spans onStart to onStop.
		FlurryAgent
				.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
