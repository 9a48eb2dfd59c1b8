/*
 * Lets the user change the mobile number on their account. On start it reads the user id from
 * stored preferences and fetches personal info in the background, then fills the field with the
 * number without its country code and shows the code in a separate label. On save it checks the
 * trimmed input and compares it with the stored number. If the number changed and the device is
 * online, it posts the old and new numbers on a worker thread and handles the reply on the UI
 * thread. Code "1" shows a message whose OK opens ConfirmRegistrationActivity with the new number
 * and closes this screen.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.JsonPostRequestServices;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCellNo extends Activity{
	private Button btnSave ;
	private EditText txtCellNo;
	/**
	 * Read from preferences in onCreate and sent with the update request.
	 */
	String email = null;
	/**
	 * Set by showProcess and dismissed in the UI-thread reply handler.
	 */
	ProgressDialog dialog_wait = null;
	/**
	 * If stored userInfo cannot be parsed or has no userId, the exception is printed and this
	 * stays null, and GetPersonalInfoAsync still sends it.
	 */
	String userId = null;
	TextView cellCountryPhoneCodeTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cellno_update_layout);
		txtCellNo = (EditText)findViewById(R.id.txt_cellNo);
		cellCountryPhoneCodeTextView = (TextView)findViewById(R.id.cellCountryPhoneCodeTextView);
		email = CommonUtility.getApplicationPreferences(this, "email");
		btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateCellNo();
			}
		});
		CommonUtility.setBackButtonById(this,R.id.backBtn);
		try {
			String userInfo = CommonUtility.getApplicationPreferences(this, "userInfo");
			JSONObject jObject = new JSONObject(userInfo);
			userId = jObject.getString("userId");
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		// Runs after the userInfo parse because onPreExecute reads userId when the task starts.
		new GetPersonalInfoAsync().execute();
		AutocabUtility.sendScreenNameToGoogleAnalytics(this, "Change Cell Number View");
	}
    public void updateCellNo() {
        
        AutocabUtility.sendEventToGoogleAnalytics(this,"Change Cell Number View","ui_action","button_press","Save");
    	String strCellno = CommonUtility.getApplicationPreferences( this, "MobileNo");
        // The country code is stripped so the stored number is in the same form as the field text.
        strCellno = AutocabUtility.removeCountryPhoneCodeFromCellNo(this, strCellno);
    		String currentMobileNumber = txtCellNo.getText().toString();
	    currentMobileNumber = currentMobileNumber.trim();
        // All three checks use the trimmed text, so " 0712345 " counts as 7 characters and passes
        // the length check.
        if(currentMobileNumber.length() == 0)
        {
			CommonUtility.ShowAlertWithMessage(this, "Alert", "Please enter your mobile number");
        }
        else if(currentMobileNumber.length() < 7 || currentMobileNumber.length() > 12)
        {
			CommonUtility.ShowAlertWithMessage(this, "Alert", "Mobile number must be 7 to 12 digits long");
        }
        else if(!currentMobileNumber.equals(strCellno))
    		{
	    		if(!CommonUtility.isConnectingToInternet(this))
	    			CommonUtility.ShowAlertWithMessage(this, "Alert", getResources().getString(R.string.network_error));
	    		else
	    		{
	    			showProcess();
	    			// The request runs on its own thread because Android does not allow network
	    			// calls on the main thread.
	    			new Thread(new Runnable (){
	    				public void run(){
	    					try{
	    						ArrayList <NameValuePair> arrayList = new ArrayList <NameValuePair>();
	    						// "cellNo" sends the stored number as is, with its country code.
	    						// "newCellNo" is the trimmed field text with the country code added.
	    						String strCellno = CommonUtility.getApplicationPreferences(UpdateCellNo.this, "MobileNo");
	    						arrayList.add(new BasicNameValuePair ("newCellNo", AutocabUtility.getCellNoWithCountryPhoneCode(UpdateCellNo.this,txtCellNo.getText().toString().trim())));
	    						arrayList.add(new BasicNameValuePair ("cellNo", strCellno));
	    						arrayList.add(new BasicNameValuePair ("email", email));
	    						arrayList.add(new BasicNameValuePair ("methodType", "2"));
	    						arrayList.add(new BasicNameValuePair ("userType", "1"));
	    						// The endpoint name comes from the generate_code_method string
	    						// resource, and the response may be null.
	    						final JSONObject jsonObject = JsonPostRequestServices.getDataWithURL(UpdateCellNo.this, arrayList,getResources().getString(R.string.generate_code_method));
	    						System.out.println("Response String "+jsonObject);
	    						// The dialog and the alerts touch views, so they must run on the
	    						// main thread.
	    						runOnUiThread(new Runnable (){
	    							public void run(){
	    								try{
	    									CommonUtility.dismissDialog(dialog_wait);
	    									// A null response only dismisses the progress dialog
	    									// and shows nothing.
	    									if(jsonObject != null){
	    					    				String code = jsonObject.getString("code");
	    					    				String msg = jsonObject.getString("message");
	    					    				// Codes "0", "999" and "9999" show the server
	    					    				// message, code "1" starts confirmation, and any
	    					    				// other code shows nothing.
	    					    				if(code.equals("0"))
	    				    					{
	    				    						CommonUtility.ShowAlertWithMessage(UpdateCellNo.this, "Alert", msg);
	    				    					}
	    					    				else if(code.equals("1"))
	    					    				{	
	    					    					// Use the Builder class for convenient dialog construction
	    					    					AlertDialog.Builder builder = new AlertDialog.Builder(UpdateCellNo.this);
	    					    					builder.setTitle("Message");
	    					    					// Because the dialog cannot be cancelled, the user
	    					    					// can only leave it through OK, which moves on to
	    					    					// confirmation.
	    					    					builder.setMessage(msg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    					    			         
	    					    			           public void onClick(DialogInterface dialog, int id) {
	    					    			        	    Intent i = new Intent(UpdateCellNo.this, ConfirmRegistrationActivity.class);
	    					    			        	    // The field is read again at click time, trimmed and
	    					    			        	    // without the country code.
	    					    			        	    i.putExtra("verificationNumber",txtCellNo.getText().toString().trim());
	    					    			        	    startActivity(i);
	    					    			        	    // Finishing removes this screen, so going back from
	    					    			        	    // the confirmation screen skips it.
	    					    			        	    finish();
	    					    			          }
	    					    			           });
	    					    					// Create the AlertDialog object and show it
	    					    					AlertDialog dialog = builder.create();
	    					    					dialog.show();
	    					    				}
	    					    				else if(code.equals("999")||code.equals("9999"))
	    					    				{
	    					    					String message = jsonObject.getString("message");
	    					    					CommonUtility.ShowAlertWithMessage(UpdateCellNo.this, "Alert", message);
	    					    				}
	    									}
	    								}catch(Exception e){
	    									e.printStackTrace();
	    								}
	    							}
	    						});
	    					}catch(Exception e){
	    						e.printStackTrace();
	    					}
	    				}
	    			}).start();
	    		}
    		
    	};
        
    }
	public void showProcess(){
		// The dialog is kept in dialog_wait so the reply handler can dismiss it.
		dialog_wait = CommonUtility.createProgressDialog(this);
	}
	/**
	 * onPreExecute builds the parameters on the UI thread, doInBackground posts them, and
	 * onPostExecute fills the field and the country code label.
	 */
	private class GetPersonalInfoAsync extends AsyncTask<String, Void, String> {
        /**
         * The response is passed to onPostExecute through this field; doInBackground always
         * returns null.
         */
        JSONObject jsonObject;
        ProgressDialog getautocab_wait = null;
        /**
         * Filled in onPreExecute, so each task instance sends userId and userType once.
         */
        ArrayList <NameValuePair> arrayList = new ArrayList <NameValuePair>();
        @Override
        protected void onPreExecute() {
        	 getautocab_wait = CommonUtility.createProgressDialog(UpdateCellNo.this);
        	 arrayList.add(new BasicNameValuePair ("userId", userId));
     		 arrayList.add(new BasicNameValuePair ("userType", "1"));
        }
        @Override
        protected String doInBackground(String... jsonData) {
        		jsonObject = JsonPostRequestServices.getDataWithURL(UpdateCellNo.this, arrayList, "ACB_getPersonalInfo");
        		return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	CommonUtility.dismissDialog(getautocab_wait);
        	if(jsonObject != null){
                try {
		    	  		String code = jsonObject.getString("code");
		    	  		// Error-style codes show "message" only when it is present.
		    	  		if(code.equals("0")||code.equals("999")||code.equals("9999"))
		    	  		{
		    	  			if(jsonObject.has("message")){
		    	  				String message = jsonObject.getString("message");
		    	  				CommonUtility.ShowAlertWithMessage(UpdateCellNo.this, "Alert", message);
			    	  		}
		    	  		}
		    	  		else if(code.equals("1"))
					    {		    		 
			    	  		// A missing "data" key throws JSONException, which the catch below
			    	  		// prints.
			    	  		JSONObject object = jsonObject.getJSONObject("data");
			  			 	if(object!=null)
			  			 	{
			  			 		String cellNo = object.getString("cellNo");
			  			 		// The stored number is converted for display, and its country code
			  			 		// goes into the separate label.
			  			 		cellNo = AutocabUtility.getCellNumberFromString(UpdateCellNo.this, cellNo);
			  			 		txtCellNo.setText(cellNo);
			  			 		cellCountryPhoneCodeTextView.setText(AutocabUtility.getCountryPhoneCode(UpdateCellNo.this));
			  			 	}
			  			 	
					    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        	}
        }
	
        @Override
        protected void onProgressUpdate(Void... values) {}
    }

}
