/*
 * Shows one promo code's display name, code and description, read from the static promoCodeObj
 * that the list screen sets before starting this activity; if it is null, the activity finishes at
 * once.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoCodeDetailActivity extends Activity
{
	
	TextView txtHeading;
	TextView txtPromoCode;
	TextView txtDescription;
	
	List<String> detailItems = new ArrayList<String>();
	public static String title = "";
	public static JSONObject promoCodeObj = null;
	ProgressDialog dialog_wait = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Returning before setContentView means no views are looked up for an activity that is
		// already finishing.
		if (promoCodeObj == null) {
			finish();
			return;
		}
		setContentView(R.layout.promocode_detail_layout);
		txtHeading = (TextView)findViewById(R.id.txtHeading);
		txtPromoCode = (TextView)findViewById(R.id.txtPromoCode);
		txtDescription = (TextView)findViewById(R.id.txtDescription);
		
		CommonUtility.setFont(txtHeading, this, "Helvetica Bold.ttf");
		CommonUtility.setFont(txtPromoCode, this, "HelveticaNeue.ttf");
		CommonUtility.setFont(txtDescription, this, "HelveticaNeue.ttf");
		
		// All three fields share one try, so a missing key stops the fields after it; e.g. with no
		// "code" key, the code and description keep their layout defaults.
		try {
	        txtHeading.setText(promoCodeObj.getString("display_name"));
	        txtPromoCode.setText(promoCodeObj.getString("code"));
	        txtDescription.setText(promoCodeObj.getString("description"));
        } catch (JSONException e) {
        	e.printStackTrace();
        }
		CommonUtility.setBackButtonById(PromoCodeDetailActivity.this, R.id.btnBack);
		AutocabUtility.sendScreenNameToGoogleAnalytics(this, "Promo Code Detail View");
	}
	
	public void showProcess() 
	{
		dialog_wait = CommonUtility.createProgressDialog(this);
	}
	
	@Override
	protected void onStart() 
	{
		// The Flurry session starts in onStart and ends in onStop, so each visible period is one
		// session.
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
