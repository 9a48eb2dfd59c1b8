/*
 * Shows one past ride in detail: onCreate reads the ride as a JSON string from the launching
 * Intent's "recentRide" extra and fills the layout's text views from its fields. It converts the
 * stored GMT timestamp into the device's local time zone and loads the driver photo when a URL is
 * present. Fields that may be absent get fixed fallback text, and the payment-method row is hidden
 * unless a non-pending payment status exists. onStart and onStop bracket a Flurry session for the
 * time the screen is visible.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixdatia.imgloader.ImageLoader;
import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class RecentRideDetailActivity extends Activity {

	/**
	 * Parsed ride record, set once in onCreate; it stays null if the extra cannot be parsed.
	 */
	JSONObject jsonRideInfo = null;
	//Names are self explanatory
	private TextView txtDriverName;
	private TextView txtVehicleType;
	private TextView txtDateTime;
	private TextView txtFrom;
	private TextView txtTo;
	private TextView txtFare;
	private TextView txtPaymentMode;
	private TextView txtDistance; 
	private TextView txtPromoCode;
	private TextView txtAncCash;
	private TextView paymentStatusTextView;
	private TextView txtgeneratedId;
	private ImageView imgProfile;
	private ImageButton btnBack;
	private TableRow tableRowPaymentMethod;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById lookup, or every lookup below returns
		// null.
		setContentView(R.layout.recent_ride_detail_layout);
		AutocabUtility.sendScreenNameToGoogleAnalytics(RecentRideDetailActivity.this, "Recent Rides Detail View");
		txtDriverName = (TextView) findViewById(R.id.driverNameTextView);
		txtDateTime = (TextView) findViewById(R.id.txtdateTime);
		txtVehicleType = (TextView) findViewById(R.id.txtVehicleType);
		txtFrom = (TextView) findViewById(R.id.txtFrom);
		txtTo = (TextView) findViewById(R.id.txtTo);
		txtFare = (TextView) findViewById(R.id.txtFare);
		txtPaymentMode = (TextView) findViewById(R.id.txtPaymentMode);
		txtDistance = (TextView) findViewById(R.id.txtDistance);
		imgProfile = (ImageView) findViewById(R.id.driverImageView);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		txtPromoCode = (TextView) findViewById(R.id.txtPromoCode);
		txtAncCash = (TextView) findViewById(R.id.txtAncCash);
		txtgeneratedId = (TextView) findViewById(R.id.rideIdTextView);
		tableRowPaymentMethod = (TableRow) findViewById(R.id.tableRow8);
		paymentStatusTextView = (TextView) findViewById(R.id.paymentStatusTextView); 
		txtgeneratedId = (TextView) findViewById(R.id.rideIdTextView);
		
		//This JSONObject contains all the information related to the selected ride.
		String strRideInfo = getIntent().getStringExtra("recentRide");
		// image_url stays null if parsing fails before the driverImage read, which skips the image
		// load after the try.
		String image_url = null;
		//parsing the JSONObject Data
		try {
			// A malformed string throws here, so every setText inside this try is skipped and the
			// views keep their layout text.
			jsonRideInfo = new JSONObject(strRideInfo);
			image_url = CommonUtility.getStringFromJsonObject(jsonRideInfo,"driverImage");
			txtDriverName.setText(CommonUtility.getStringFromJsonObject(jsonRideInfo,"driverName"));
			txtVehicleType.setText(CommonUtility.getStringFromJsonObject(jsonRideInfo,"rideType"));
			txtFrom.setText(CommonUtility.getStringFromJsonObject(jsonRideInfo,"srcStreet"));
			txtTo.setText(CommonUtility.getStringFromJsonObject(jsonRideInfo,"destStreet"));
			txtFare.setText(CommonUtility.getStringFromJsonObject(jsonRideInfo,"fare"));
			txtDistance.setText(CommonUtility.getStringFromJsonObject(jsonRideInfo,"distanceOfRide"));
			// Only an absent key falls back to "Cash"; a present key is shown through the helper's
			// value.
			if(jsonRideInfo.has("paymentMethod")){
				txtPaymentMode.setText(CommonUtility.getStringFromJsonObject(jsonRideInfo,"paymentMethod"));
			}
			else{
				txtPaymentMode.setText("Cash");
			}
			// The timestamp is read as GMT in the pattern yyyy/MM/dd HH:mm:ss. A string that does
			// not match makes parse throw, which also skips the ride id, payment status, promo and
			// cash fields that follow.
			String strDateTime=CommonUtility.getStringFromJsonObject(jsonRideInfo,"dateTime");
			String format= "yyyy/MM/dd HH:mm:ss";
			SimpleDateFormat smpDateFormatter;
			smpDateFormatter= new SimpleDateFormat(format);
			smpDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date d = smpDateFormatter.parse(strDateTime);

			// Reformatted in the device time zone, e.g. a stored 18:30:00 GMT on a device at
			// GMT+5:30 shows as 12:00 AM on the following day.
			format="dd MMM yyyy, hh:mm a";
			smpDateFormatter= new SimpleDateFormat(format);
			smpDateFormatter.setTimeZone(TimeZone.getDefault());
			strDateTime=smpDateFormatter.format(d);
			txtDateTime.setText(strDateTime);
			if(jsonRideInfo.has("generatedRideId")){
				txtgeneratedId.setText(jsonRideInfo.getString("generatedRideId"));
			}
			else{
				txtgeneratedId.setText("Not Available");
			}
			// The payment-method row is hidden when paymentStatus is missing, empty or "Pending"
			// in any letter case; any other status keeps it visible.
			Boolean hidePaymentMethod = false;
			if(jsonRideInfo.has("paymentStatus")){
				String paymentStatus = jsonRideInfo.getString("paymentStatus");
				paymentStatusTextView.setText(paymentStatus);
				if(paymentStatus.equalsIgnoreCase("Pending") || paymentStatus.equals("")){
					hidePaymentMethod = true;
				}
			}
			else{
				hidePaymentMethod = true;
			}
			if(hidePaymentMethod){
				tableRowPaymentMethod.setVisibility(View.GONE);
			}
			if(jsonRideInfo.has("promo")){
				String promoCode = jsonRideInfo.getString("promo");
				txtPromoCode.setText(promoCode);
			}
			else{
				txtPromoCode.setText("");
			}
			if(jsonRideInfo.has("ANCCash")){
				String ANCCash = jsonRideInfo.getString("ANCCash");
				// The value gets a " Rs." suffix, e.g. "50" displays as "50 Rs.".
				txtAncCash.setText(ANCCash+" Rs.");
			}
			else{
				txtAncCash.setText("");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The photo loads only for a non-empty URL; the loader's cache is cleared first, and
		// R.drawable.user_pick_icon is passed as the default image.
		if (image_url != null && !image_url.equals("")) {
			ImageLoader imgLoader = new ImageLoader(getApplicationContext());
			imgLoader.clearCache();
			imgLoader.DisplayImage(image_url, R.drawable.user_pick_icon, imgProfile);
		}
		//clicking on this image button closes this activity.
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session spans onStart to onStop, so it covers only the time this screen is
		// visible.
		FlurryAgent.onStartSession(RecentRideDetailActivity.this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(RecentRideDetailActivity.this);
	}
}
