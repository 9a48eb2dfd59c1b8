package com.ixdatia.customer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdatia.horizontallistview.HorizontalListView;
import com.ixdatia.horizontallistview.VehicleAdapter;
import com.ixdatia.model.Vehicle;
import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.PayTmUtility;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.paytm.pgsdk.PaytmMerchant;
import com.paytm.pgsdk.PaytmPGService;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CustomerMainActivity extends FragmentActivity  {

	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String message = intent.getStringExtra("message");
				if (message != null) {
					messageCallBack(message, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Handler netPerformanceHandler;
	public static ArrayList<Vehicle> vehicleArrayList = null;
	private String rideConfirm = "normal";
	JSONObject receivedObject=null;
	private RelativeLayout rLayout_confirm = null;
	private RelativeLayout rLayout_waiting = null;
	TextView textview_rideId = null;
	Handler driversAroundMeHandler = null;
	Handler getDriverLocationHandler = null;
	Handler getMyCurrentStatusHandler = null;
	Handler relocatePickupLocationPinHandler = null;
	Handler pickupLocationHandler = null;
	Handler updateLocationHandler = null;
	Handler canLocationUpdateHandler;

	com.pubnub.api.Pubnub pubnub = null; 
	Button btnRecentRides = null;
	ImageButton btnSetting = null;
	Button payByCashButton = null;
	Button payByPayTmButton = null;
	Button btnNext = null;
	Button btnPrevious = null;

	ImageButton closesearch_imageButton;
	ImageButton autocompleteCancelButton;
	ImageView img_netupdate;
	HorizontalListView horizontalListView;
	public int mSelectedItem = 0;
	PlacesAutoCompleteAdapter adapter = null;
	Boolean isRideWaitingProgressStarted;
	ProgressBar rideWaitingProgressBar;
	CountDownTimer rideWaitingCountDownTimer;
	private int rideType = 1;
	private ImageButton btnCancelRide_confirm = null;
	private ImageButton btnCallDriver_confirm = null;
	int firstTime = 1;
	InstantAutoComplete autoCompView = null;
	boolean isMapZoomed = false;
	LinearLayout autocompleteContainerLinearLayout;

	private RatingBar ratingBarRide = null;

	public static Bitmap bitmap;
	public static final String mShareTitle = "CityRide";
	public static final String mShareDescription = "Commute smart.Get an auto rickshaw at your doorstep.Hailing is now a breeze.";
	public static final String mUrl = "http://www.cityride.example/";

	MessageReceiver messageReceiver =new MessageReceiver();

	ImageView pickupPinImageView;
	protected String pickUpLong;
	protected String pickUpLat;
	protected String srcCity;
	protected String srcStreet;
	protected String srcState;
	boolean isdragingmarkerStarted = false;
	float zoomLevel = 0;
	private GoogleMap mMap;
	public static Marker pickupMarker = null;
	public static boolean isActivityRunning = true;
	boolean driverArrived = false;
	boolean isApplicationLoaded = false;
	String previousAutocompleteString = "";
	boolean isRightMenuClosed = false;
	ArrayList<String> locationArray = new ArrayList<String>(); 
	int locationIndex = 0;
	boolean testDriverLocation = false;
	boolean isCurrentLocationSamePickupLocation = true;

	TextView locationCounterTextView = null;
	TextView rideStatusTextView = null;
	int locationCounter = 0;
	int locationUpdateTime = 5000;
	boolean isSlowConnectionErrorDisplayed = false;

	GetAutoCabAsync getAutoCabAsync = null;
	OnLocationChangedAsync onLocationChangedAsync = null;

	boolean canLocationUpdate = true;
	AlertDialog overrideAddressAlertDialog = null;
	double locationUpdateDistance = 50;
	Dialog rideCompleteDialog = null;

	boolean isDriverLocationTimerStarted = false;
	ImageButton applyPromoCodeImageButton = null;
	TextView promoCodeTextView = null;

	SimpleSideDrawer slide_me;
	LocationManager locationManager = null;
	TextView txtTimeremaied , txtRemainingTimeUnit;
	TextView txtView_nearestauto,txtConfirmHeading;
	private Button btnContactUs;
	Button btnRateCard,btnUpdateNo,btnPromotions,btnShareApp;
	TextView txtDriverName,txtLicentNo;
	TextView txtRewards;
	public static String androidId;
	protected double distance = 0;

	public static PopupAdapter popupAdapter;
	PaytmMerchant merchant;

	Boolean isRetryRidePopupDisplayed = false;
	int relocatePickupToCurrentLocationTime = 5 * 60 * 1000;
	ProgressDialog updateLocationProgressDialog = null;
	Dialog driver_rejected_alert= null;
	private PaytmPGService Service = null;
	ImageButton btnRateDriver =null;
	ImageButton btnCancelDriverRating =null;
	RatingBar driverRatingBar=null;

	String payTmRideId = null;
	String payTmOrderId = null;
	Boolean isPaymentSuccessful = false;
	Boolean testPaytm = false;
	TextView payByTextView  = null;
	TextView paidMessageLbl  = null;
	ArrayList<Vehicle> previousVehicleArray = new ArrayList<Vehicle>();

	VehicleAdapter vehicleAdapter = null;
	String vehicleCity = null; 
	Dialog pink_auto_alert = null;
	Dialog auto_alert = null;
	AsyncTask<String, Void, String> getCustomerRewardAsync = null;
	Boolean isPushMessageDisplayed = true;
	private int mYear,mMonth,mDay,hour,minute;

	public static boolean enablePubnub = true;
	public static boolean isUserTypingInSearchBar = false;

	// Each runnable takes an index when created; only the most recently created one keeps running.
	static int runnableLocationUpdateIndex = 0;
	Runnable runnableLocationUpdateRunnable = new Runnable() {
		int index = runnableLocationUpdateIndex++;
		@Override
		public void run()
		{
			if(canLocationUpdateHandler != null && index >= runnableLocationUpdateIndex - 1)
			{
				canLocationUpdate = true;

				canLocationUpdateHandler.removeCallbacks(this);
				canLocationUpdateHandler.postDelayed(this, 15 *1000);
				
				if(isUserTypingInSearchBar == false && isdragingmarkerStarted == false && isCurrentLocationSamePickupLocation == true && 
					AutocabUtility.isRideRunning(getApplicationContext()) == false)
				{
					LatLng currentLatLong = AutocabUtility.getCurrentLocationLatLong(getApplicationContext());
					float distanceFromPreviousPickupLocation = AutocabUtility.getDistanceFromPreviousPickupLocation(getApplicationContext(), currentLatLong.latitude, currentLatLong.longitude);

					if(distanceFromPreviousPickupLocation <= 500)
					{
						dismissCurrentLocationProgressDialog();
					}
					if(pickupMarker == null || distanceFromPreviousPickupLocation > locationUpdateDistance)
					{
						onLocationChanged();
					}
				}
			}
		}
	};

	static int runnableGetCurrentStatusIndex = 0;
	Runnable runnableGetCurrentStatus = new Runnable() {
		int index = runnableGetCurrentStatusIndex++;
		@Override
		public void run()
		{
			if(index >= runnableGetCurrentStatusIndex - 1)
			{
				new GetCurrentStatusAsync(false).execute();   
				getMyCurrentStatusHandler.postDelayed(this, 20 *1000);
			}
		}
	};

	Boolean isGetDriverLocationWebserviceRunning = false;	
	static int runnableDriverLocationTracingIndex = 0;
	Runnable runnableDriverLocationTracing = new Runnable() {
		int index = runnableDriverLocationTracingIndex++;
		@Override
		public void run()
		{
			if(index >= runnableDriverLocationTracingIndex - 1)
			{
				if(isGetDriverLocationWebserviceRunning == false)
				{
					isGetDriverLocationWebserviceRunning = true;
					new GetDriverLocationAsync().execute();
				}
				getDriverLocationHandler.postDelayed(this, 30 *1000);
			}
		}
	};

	Boolean isGetAutoCabWebserviceRunning = false;	
	static int runnableDriversArroundMeIndex = 0;
	Runnable runnableDriversArroundMe = new Runnable() {
		int index = runnableDriversArroundMeIndex++;
		@Override
		public void run()
		{
			if(index >= runnableDriversArroundMeIndex - 1)
			{
				if(isdragingmarkerStarted == false && isGetAutoCabWebserviceRunning == false) {
					isGetAutoCabWebserviceRunning = true;
					new GetAutoCabAsync(false, 0)
							.execute();
				}
				checkPendingPayTmUpdates();
				driversAroundMeHandler.postDelayed(this, 30 *1000);
			}
		}
	};

	static int runnableRelocatePickupLocationIndex = 0;
	Runnable runnableRelocatePickupLocation = new Runnable() {
		int index = runnableRelocatePickupLocationIndex++;
		@Override
		public void run()
		{
			if(index >= runnableRelocatePickupLocationIndex - 1)
			{
				if(isCurrentLocationSamePickupLocation == false && AutocabUtility.isRideRunning(getApplicationContext()) == false) {
					if (!isUserTypingInSearchBar && !isdragingmarkerStarted) {
						isCurrentLocationSamePickupLocation = true;
						onOffRelocatePickupLocationTimer(false);
						CommonUtility.dismissDialog(overrideAddressAlertDialog);
						moveToCurrentLocation(null);
					} else {
						onOffRelocatePickupLocationTimer(true);
					}
				}
				else {
					onOffRelocatePickupLocationTimer(false);
				}
			}
		}
	};

	Runnable runnablePickupLocation = new Runnable() {

		@Override
		public void run() {
			autocompleteContainerLinearLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.pickup_textView).setVisibility(View.VISIBLE);
			setPickupInstructionTextView.setVisibility(View.GONE);
			new PickupMarkerAsync().execute();
		}
	};

	static int runnableUpdateLocationIndex = 0;
	Runnable runnableUpdateLocation = new Runnable() {
		int index = runnableUpdateLocationIndex++;
		@Override
		public void run()
		{
			if(index >= runnableUpdateLocationIndex - 1)
			{
				String[] locStrArr = locationArray.get(locationIndex).split(",");
				String latitude = locStrArr[0];
				String longitude = locStrArr[1];

				locationIndex++;
				if(locationIndex >= locationArray.size())
				{
					locationIndex = 0;
				}
				CommonUtility.setApplicationPreferences(getApplicationContext(),"srcLong", "" + longitude);
				CommonUtility.setApplicationPreferences(getApplicationContext(),"srcLat", "" + latitude);
				onLocationChanged();
				updateLocationHandler.postDelayed(runnableUpdateLocation, locationUpdateTime);
			}
		}
	};

	public static JSONArray citiesArray =null;
	String vehicleName;
	TextView setPickupInstructionTextView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_main_layout);
		initializeVehicleControlls();
		CommonUtility.removeApplicationPreferences(CustomerMainActivity.this,"PaymentArray");
		PayTmUtility.context = CustomerMainActivity.this;
		if (CommonUtility.isApplicationPreferenceExists(this, "isPaymentCompleted") == false) {
			CommonUtility.setApplicationPreferences(this, "isPaymentCompleted", "true");
		}
		Log.d("PAYTM_ACTIVITY","PaymentArray " + PayTmUtility.getPaymentArray());
		androidId = CommonUtility.getUniqueDeviceId(this);
		Log.d("androidId", androidId);

		merchant = PayTmUtility.initializePayTmMerchantObject();

		AutocabUtility.initializeTestLocationArray(locationArray);

		initNetPerformanceHandler();

		AutocabApplication.add(this);
		popupAdapter= new PopupAdapter(getLayoutInflater(), CustomerMainActivity.this);

		if (!AutocabUtility.isRideRunning(getApplicationContext())) {
			String lat = CommonUtility.getApplicationPreferences(getApplicationContext(), "srcLat");
			String lng=CommonUtility.getApplicationPreferences(this, "srcLong");
			CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLong",lng);
			CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLat", lat);
			stopPubnubService();
		}else
		{
			startPubnubService();
		}
		driversAroundMeHandler = new Handler();
		getDriverLocationHandler = new Handler();
		getMyCurrentStatusHandler = new Handler();
		relocatePickupLocationPinHandler = new Handler();
		pickupLocationHandler = new Handler();
		updateLocationHandler = new Handler();
		canLocationUpdateHandler = new Handler();

		if(testDriverLocation)
		{
			updateLocationHandler.removeCallbacks(runnableUpdateLocation);
			updateLocationHandler.postDelayed(runnableUpdateLocation, locationUpdateTime);
		}
		canLocationUpdateHandler.postDelayed(runnableLocationUpdateRunnable, 15 *1000);

		isRideWaitingProgressStarted = false;

		setUpUI();
		setFonts();

		CommonUtility.startActivityByButton(CustomerMainActivity.this, RideCancellationActivity.class, R.id.btnCancelRide_waiting);
		CommonUtility.startActivityByButton(CustomerMainActivity.this, RideCancellationActivity.class, R.id.btnCancelRide_confirm);
		registerReceiver(messageReceiver, new IntentFilter("com.ixdatia.customer.SOME_MESSAGE"));

		if(AutocabUtility.isRideRunning(getApplicationContext())) {
			if(AutocabUtility.isRideStarted(getApplicationContext())) {
				AutocabUtility.setDriverPositionOnMap(getApplicationContext(), mMap, "", "", null, vehicleArrayList);
				Log.d("setDriverPositionOnMap","setDriverPositionOnMap " + Thread.currentThread().getStackTrace()[2].getLineNumber());
			}
			else {
				onOffDriversTimer(false);
				Log.d("setDriverPositionOnMap","onOffDriversTimer " + Thread.currentThread().getStackTrace()[2].getLineNumber());
			}
		}

		AutocabUtility.driverMarker = null;
		if(AutocabUtility.isRideRunning(getApplicationContext())) {
			onOffGetCurrentStatusTimer(true, false);
			autoCompView.setEnabled(false);
		}

		AutocabUtility.sendScreenNameToGoogleAnalytics(CustomerMainActivity.this, "Map View");

		Log.d("date_format", "2015-12-15 09:20:57 converted date " + CommonUtility.dateToIST12Hr(0, "2015-12-15 09:20:57"));
		Log.d("date_format", "2015-12-15 09:20:57 converted date " + CommonUtility.dateToIST12Hr(1,"2015-12-15 09:20:57"));
	}

	public void resetVehicleHorizontalListView() {
		btnNext.setVisibility(View.INVISIBLE);
		btnPrevious.setVisibility(View.INVISIBLE);

		clearNearestDriverLabel();
		AutocabUtility.makeListViewEmpty(vehicleAdapter,horizontalListView);
	}

	public void setNearestDriverLabelValue()
	{
		Vehicle vehicle = null;
		if(rideType != -1) {
			vehicle = AutocabUtility.getVehicleObjectByVehicleId(vehicleArrayList, "" + rideType);
			if (vehicle != null) {
				AutocabUtility.setNearestDriverLabelText(txtView_nearestauto,vehicle.getNearestDriverMessage());
				Log.d("dynamic_vehicles2","setNearestDriverLabelValue " + vehicle.getNearestDriverMessage());
			}
			txtView_nearestauto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
	}

	public void showAutoAlert(final Vehicle vehicle){


		if(preRequestCheck())
		{
			PromoCodeActivity.promoCode = null;
			CommonUtility.removeApplicationPreferences(CustomerMainActivity.this,"promoCode");

			auto_alert = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
			if(vehicle.getVehicleType().equals("Pink Auto"))
			{
				auto_alert.setContentView(R.layout.pink_auto_alert_layout);
			}
			else {
				auto_alert.setContentView(R.layout.auto_alert_popup);
			}
			TextView txtNearest=(TextView)auto_alert.findViewById(R.id.txtnearestauto);
			TextView txtCheckRateCard=(TextView)auto_alert.findViewById(R.id.txtCheckRateCard);
			ImageButton btnCancel=(ImageButton)auto_alert.findViewById(R.id.btnCancel);
			ImageButton btnConfirm=(ImageButton)auto_alert.findViewById(R.id.btnConfirm);
			applyPromoCodeImageButton = (ImageButton)auto_alert.findViewById(R.id.applyPromoCodeImageButton);
			promoCodeTextView = (TextView)auto_alert.findViewById(R.id.promoCodeTextView);

			txtCheckRateCard.setText(Html.fromHtml("Check <u><FONT COLOR=\"#0066FF\" >Rate Card</Font></u>"));
			txtNearest.setText(vehicle.getNearestDriverMessage());
			applyPromoCodeImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PromoCodeActivity.promoCode = null;
					PromoCodeActivity.promoCodeFlag = true;
					startActivity(new Intent(CustomerMainActivity.this,
							PromoCodeActivity.class));
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AutocabUtility.enableDisableVehicleInteraction(true);
					CommonUtility.dismissDialog(auto_alert);
					applyPromoCodeImageButton = null;
					promoCodeTextView = null;
					PromoCodeActivity.promoCode = null;
					PromoCodeActivity.promoCodeFlag = false;
				}
			});

			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtility.enableButton(v, false);
					AutocabUtility.enableDisableVehicleInteraction(true);
					CommonUtility.dismissDialog(auto_alert);
					requestForRideByRideType(vehicle);
				}
			});
			
			txtCheckRateCard.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View view) {
					startActivity(new Intent(CustomerMainActivity.this, NewRateCardActivity.class));			
				}
			});
			auto_alert.setCancelable(false);
			auto_alert.show();
			AutocabUtility.enableDisableVehicleInteraction(false);
		}
	}
}
