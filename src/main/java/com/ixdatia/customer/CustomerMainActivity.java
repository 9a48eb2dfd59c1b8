/*
 * Runs the customer booking screen: a map with a pickup marker, a place search box, a scrolling
 * list of vehicle types, and the waiting and driver panels of a ride. Most state lives in shared
 * preferences, such as srcLat/srcLong for the device, pickUpLat/pickUpLong for the pickup,
 * isRideRunning, isRideStarted and rideInfo, which handlers, background tasks and message handlers
 * all read and write. Self-reposting runnables poll drivers near the pickup, the assigned driver's
 * position and the server ride status. Realtime messages and the status poll both drive the same
 * request, wait, confirm and complete sequence, which ends in a rating dialog that records cash or
 * wallet payment.
 */
package com.ixdatia.customer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ixdatia.horizontallistview.HorizontalListView;
import com.ixdatia.horizontallistview.VehicleAdapter;
import com.ixdatia.imgloader.ImageLoader;
import com.ixdatia.model.Vehicle;
import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.Constant;
import com.ixdatia.utility.JsonPostRequestServices;
import com.ixdatia.utility.LocationHelper;
import com.ixdatia.utility.PayTmUtility;
import com.ixdatia.utility.PromoNFareUtility;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.paytm.pgsdk.PaytmMerchant;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.flurry.android.FlurryAgent;
import com.socialize.ShareUtils;
import com.socialize.api.action.ShareType;
import com.socialize.api.action.share.SocialNetworkDialogListener;
import com.socialize.entity.Entity;
import com.socialize.error.SocializeException;
import com.socialize.networks.PostData;
import com.socialize.networks.SocialNetwork;
import com.socialize.ui.share.DialogFlowController;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main customer screen: place search, map pickup and ride status panels. NewApi lint checks are
 * suppressed for the whole class.
 */
@SuppressLint("NewApi")
public class CustomerMainActivity extends FragmentActivity  {

	/**
	 * Null until onCreate runs initNetPerformanceHandler. After that it holds a handler whose
	 * messages switch the network indicator image between its green and red states.
	 */
	public static Handler netPerformanceHandler;
	/**
	 * Static list of vehicle types for the pickup city. getVehicleArrayFromResponse and
	 * initializeVehicleControlls assign new list objects, and GetDriverLocationAsync rebuilds it
	 * from the "vehicleArray" preference when it is empty.
	 */
	public static ArrayList<Vehicle> vehicleArrayList = null;
	/**
	 * Screen mode string. It is "normal" when idle, "pendingRequest" once the server has taken a
	 * request and "confirmRequest" once a driver is shown. onPause and onDestroy save the waiting
	 * time only in "pendingRequest".
	 */
	private String rideConfirm = "normal";
	/**
	 * Last parsed realtime message, also assigned by createCompletionRatingAlert.
	 * initiatePayTmWalletTransaction reads the fare "amount" from it, and no wallet payment starts
	 * while it is null.
	 */
	JSONObject receivedObject=null;
	/**
	 * Driver panel, shown once a driver accepts and hidden again when the ride is cancelled or
	 * completed.
	 */
	private RelativeLayout rLayout_confirm = null;
	/**
	 * Panel shown while a request waits for a driver. Its touch listener swallows every touch, so
	 * the map and list behind it cannot be used.
	 */
	private RelativeLayout rLayout_waiting = null;
	TextView textview_rideId = null;
	/**
	 * Each of these handlers carries one self-reposting runnable declared below. All are created
	 * in onCreate on the main thread, so their runnables also run on the main thread and may touch
	 * views.
	 */
	Handler driversAroundMeHandler = null;
	Handler getDriverLocationHandler = null;
	Handler getMyCurrentStatusHandler = null;
	Handler relocatePickupLocationPinHandler = null;
	Handler pickupLocationHandler = null;
	Handler updateLocationHandler = null;
	Handler canLocationUpdateHandler;

	/**
	 * Realtime client. startPubnubService creates it only when it is absent, and stopPubnubService
	 * unsubscribes it from the stored channel and sets it back to null.
	 */
	com.pubnub.api.Pubnub pubnub = null; 
	Button btnRecentRides = null;
	ImageButton btnSetting = null;
	/**
	 * Payment choice buttons of the completion dialog. They are reassigned each time
	 * createCompletionRatingAlert builds a new dialog, so they always refer to the latest one.
	 */
	Button payByCashButton = null;
	Button payByPayTmButton = null;
	/**
	 * Arrows of the vehicle list. Both initializeVehicleControlls and createVehicleButtons make
	 * them visible only when more than three vehicle types exist.
	 */
	Button btnNext = null;
	Button btnPrevious = null;

	ImageButton closesearch_imageButton;
	ImageButton autocompleteCancelButton;
	/**
	 * Network indicator image. netPerformanceHandler switches it to the green bulb for message 1
	 * and the red bulb for message 2.
	 */
	ImageView img_netupdate;
	/**
	 * Scrolling list of vehicle types backed by vehicleAdapter. Its selection listener sets
	 * rideType and opens the confirm dialog for the tapped vehicle.
	 */
	HorizontalListView horizontalListView;
	/**
	 * Position of the chosen vehicle in the list. It is reset to 0 whenever the first vehicle of a
	 * new list becomes the default choice.
	 */
	public int mSelectedItem = 0;
	/**
	 * Place suggestion adapter for the search field. Its city, state and country are set to the
	 * device's region once reverse geocoding has found them.
	 */
	PlacesAutoCompleteAdapter adapter = null;
	/**
	 * Boxed flag that is set to false in onCreate before any use. showRideForRequestProgress
	 * compares it with false and hideRideForRequestProgress clears it, so at most one waiting
	 * timer runs at a time.
	 */
	Boolean isRideWaitingProgressStarted;
	/**
	 * Bar on the waiting panel. It counts up once per second towards 60 while a request waits for
	 * a driver.
	 */
	ProgressBar rideWaitingProgressBar;
	/**
	 * Waiting timer that restarts itself in onFinish. Only hideRideForRequestProgress cancels it.
	 */
	CountDownTimer rideWaitingCountDownTimer;

	/**
	 * Sent as vehicleId. A value of 2 also sends rideDate and rideTime.
	 */
	private int rideType = 1; // this is type of ride
	/**
	 * Cancel and call buttons on the driver panel. They are disabled once the ride has started and
	 * re-enabled by enablePickBtns(true), cancelRide and ride completion.
	 */
	private ImageButton btnCancelRide_confirm = null;
	private ImageButton btnCallDriver_confirm = null;
	/**
	 * Set to 0 once the search field shows the device's resolved address, and to 1 while the field
	 * is empty or holds "O". setUpUI and OnLocationChangedAsync assign it.
	 */
	int firstTime = 1;
	/**
	 * Pickup search field. It is disabled while a request or ride runs and while the pickup pin is
	 * being placed by hand.
	 */
	InstantAutoComplete autoCompView = null;

	/**
	 * Set once the camera has made its first zoom to the pickup, and never reset in this class.
	 */
	boolean isMapZoomed = false;
	/**
	 * Container of the search field. It is hidden when manual pin placement starts and shown again
	 * by runnablePickupLocation.
	 */
	LinearLayout autocompleteContainerLinearLayout;

	/**
	 * Read-only rating of the assigned driver on the driver panel. confirmedRequest fills it from
	 * "driver_rating" when that value is not empty.
	 */
	private RatingBar ratingBarRide = null;

	public static Bitmap bitmap;
	public static final String mShareTitle = "CityRide";
	public static final String mShareDescription = "Commute smart.Get an auto rickshaw at your doorstep.Hailing is now a breeze.";
	public static final String mUrl = "http://www.cityride.example/";

	/**
	 * Registered in onCreate for the SOME_MESSAGE action and unregistered in onDestroy.
	 * onNewIntent re-sends push payloads to it as broadcasts.
	 */
	MessageReceiver messageReceiver =new MessageReceiver();

	/**
	 * Fixed pin image over the map centre. It is visible while the user pans to choose a pickup,
	 * and PickupMarkerAsync hides it when it drops a real marker at the camera target.
	 */
	ImageView pickupPinImageView;
	/**
	 * Coordinates found by the last address search, kept as strings. GetLatLongByAddressAsync
	 * empties them before each lookup and fills them only for an address that isValidAddress
	 * accepts.
	 */
	protected String pickUpLong;
	protected String pickUpLat;
	/**
	 * Locality, first address line and admin area of the last reverse-geocoded address.
	 * GetAddressByLocationAsync and OnLocationChangedAsync fill them.
	 */
	protected String srcCity;
	protected String srcStreet;
	protected String srcState;
	/**
	 * True from the info-window tap that starts manual pin placement until PickupMarkerAsync drops
	 * the marker. While it is true, location updates, drivers polls and late address results leave
	 * the pickup alone.
	 */
	boolean isdragingmarkerStarted = false;
	/**
	 * Camera zoom saved when pin placement starts. PickupMarkerAsync reuses it, so placing the pin
	 * does not change the map scale.
	 */
	float zoomLevel = 0;
	/**
	 * Assigned once in setUpUI. It stays null when the map fragment has no map, and in that case
	 * setupGoogleMap and all map listeners are skipped.
	 */
	private GoogleMap mMap;

	/**
	 * Static, so it is shared by every instance of this activity and outlives any one of them.
	 * null means no pickup marker is on the map.
	 * Static, so it is shared by all instances of this activity. It is replaced with a new marker
	 * on each vehicle poll.
	 * Shared across instances. Each PickupMarkerAsync run assigns a newly added marker.
	 */
	public static Marker pickupMarker = null;
	/**
	 * Set true in onResume and false in onPause.
	 */
	public static boolean isActivityRunning = true;
	/**
	 * True once the driver waits at the pickup or the ride has started. While it is true,
	 * getDistance shows an ETA of 0 whatever the computed duration; enablePickBtns(true) clears
	 * it.
	 */
	boolean driverArrived = false;
	/**
	 * False only until the end of the first onResume. It separates the full first-time setup from
	 * the lighter work done on later resumes.
	 */
	boolean isApplicationLoaded = false;
	/**
	 * Search text saved before editing starts, so the cancel button can put the old text back.
	 */
	String previousAutocompleteString = "";
	/**
	 * Whether the right menu is closed, which chooses the settings button image. It starts true
	 * and onRestart resets it to true.
	 */
	boolean isRightMenuClosed = true;
	/**
	 * Test points as "lat,long" strings. AutocabUtility.initializeTestLocationArray fills them,
	 * and they are replayed only while testDriverLocation is true.
	 */
	ArrayList<String> locationArray = new ArrayList<String>(); 
	/**
	 * Next entry of locationArray to replay. Both replay paths wrap it to 0 when it reaches the
	 * end of the list.
	 */
	int locationIndex = 0;
	/**
	 * Test switch. While false, device location fixes drive the map; while true, device fixes are
	 * ignored and the test points are replayed instead.
	 */
	boolean testDriverLocation = false;
	/**
	 * True while the pickup follows the device location. A search, a manual pin, a ride request or
	 * a rejected ride sets it false. moveToCurrentLocation_new, the relocate runnable and failed
	 * requests set it back to true.
	 */
	boolean isCurrentLocationSamePickupLocation = true;

	/**
	 * Debug labels. The first shows the location counter with the coordinates and both ride flags,
	 * and the second shows the last ride status code with the current minute and second.
	 */
	TextView locationCounterTextView = null;
	TextView rideStatusTextView = null;
	/**
	 * Counts calls to onLocationChanged. Its value is only shown in the debug label.
	 */
	int locationCounter = 0;

	/**
	 * Delay in milliseconds for the next driver location update.
	 */
	int locationUpdateTime = 5000;
	/**
	 * Set true the first time a 999 slow-connection alert is shown and never set back to false in
	 * this class. That silent 999 alert therefore appears at most once per screen instance.
	 */
	boolean isSlowConnectionErrorDisplayed = false;

	/**
	 * Drivers-around task started by OnLocationChangedAsync. While it is unfinished,
	 * onLocationChanged cancels it before asking for a new address. Other starts of
	 * GetAutoCabAsync use local variables and are not tracked here.
	 */
	GetAutoCabAsync getAutoCabAsync = null;
	/**
	 * Latest reverse geocode started by onLocationChanged. Its isRequestCompleted flag tells the
	 * next fix whether an older lookup is still running and must be cancelled.
	 */
	OnLocationChangedAsync onLocationChangedAsync = null;

	/**
	 * Starts true so that the very first device fix may set the pickup.
	 */
	boolean canLocationUpdate = true;
	/**
	 * Dialog that asks whether the found address should become the pickup. The relocate runnable
	 * dismisses it before moving the pin back to the device.
	 */
	AlertDialog overrideAddressAlertDialog = null;
	/**
	 * Threshold compared with getDistanceFromPreviousPickupLocation in
	 * runnableLocationUpdateRunnable. With 50, a fix 30 from the last pickup leaves the pickup
	 * alone, while a fix 80 away calls onLocationChanged.
	 */
	double locationUpdateDistance = 50;
	/**
	 * Completion dialog with rating and payment. It is non-null while open, and rideCompletePubnub
	 * checks isShowing so that a repeated completion message does not build a second dialog.
	 */
	Dialog rideCompleteDialog = null;

	/**
	 * True once driver tracing has been scheduled for a ride. onOffDriversTimer(true) clears it
	 * when the drivers poll takes over again.
	 */
	boolean isDriverLocationTimerStarted = false;
	/**
	 * Promo button and label inside the vehicle confirm dialog. onResume fills the label when a
	 * promo code comes back, and the dialog's cancel button nulls both.
	 */
	ImageButton applyPromoCodeImageButton = null;
	TextView promoCodeTextView = null;

	/**
	 * Right-side drawer that holds the menu buttons. setUpUI attaches its layout before looking
	 * the buttons up through it.
	 */
	SimpleSideDrawer slide_me;
	/**
	 * Only used to ask whether the GPS provider is enabled, which decides if the enable-location
	 * prompt is shown.
	 */
	LocationManager locationManager = null;
	/**
	 * ETA value and its unit label on the driver panel. getDistance and setEtaAfterRideAccept
	 * update them.
	 */
	TextView txtTimeremaied , txtRemainingTimeUnit;
	/**
	 * Nearest-driver label under the vehicle list, and the heading of the driver panel.
	 */
	TextView txtView_nearestauto,txtConfirmHeading;
	private Button btnContactUs;
	Button btnRateCard,btnUpdateNo,btnPromotions,btnShareApp;
	TextView txtDriverName,txtLicentNo;
	/**
	 * Reward balance in the menu. GetCustomerRewardAsync fills it, and ride completion blanks it
	 * until a fresh value arrives.
	 */
	TextView txtRewards;
	/**
	 * Device id from CommonUtility.getUniqueDeviceId, set in onCreate. It is sent as ANDROID_ID
	 * with the analytics launch and register events.
	 */
	public static String androidId;
	protected double distance = 0;

	/**
	 * Static fields are shared across instances and outlive activity recreation.
	 */
	public static PopupAdapter popupAdapter;
	/**
	 * PayTm merchant settings, built once in onCreate. Each wallet order copies its merchant id,
	 * channel, industry type and website.
	 */
	PaytmMerchant merchant;

	/**
	 * Set true when the rejected-ride dialog is shown. Only that dialog's close button sets it
	 * back to false.
	 */
	Boolean isRetryRidePopupDisplayed = false;

	/**
	 * 5 * 60 * 1000 = 300000 ms, so the pickup pin is relocated 5 minutes after the timer is
	 * switched on.
	 */
	int relocatePickupToCurrentLocationTime = 5 * 60 * 1000;
	/**
	 * Progress dialog shown while the device address is resolved.
	 * dismissCurrentLocationProgressDialog dismisses it and sets the field to null.
	 */
	ProgressDialog updateLocationProgressDialog = null;
	/**
	 * Retry dialog shown after every driver rejected the request. While it is showing, driver
	 * position updates leave the map unchanged.
	 */
	Dialog driver_rejected_alert= null;
	/**
	 * Payment service chosen per wallet transaction. It is the production or staging service
	 * depending on AutocabUtility.isProductionBuild.
	 */
	private PaytmPGService Service = null;
	/**
	 * Views of the completion dialog. They are reassigned each time createCompletionRatingAlert
	 * builds a dialog, and the rating listener enables btnRateDriver only for a rating above 0.
	 */
	ImageButton btnRateDriver =null;
	ImageButton btnCancelDriverRating =null;
	RatingBar driverRatingBar=null;

	/**
	 * Ride whose payment is being handled. rideCompletePubnub sets it, and the payment buttons and
	 * CallPayTmStatusApiAsync use it to find the stored payment entries.
	 */
	String payTmRideId = null;

	/**
	 * Set from the ACB_paymentTransaction response and passed to the wallet transaction.
	 */
	String payTmOrderId = null;
	/**
	 * Becomes true after onTransactionSuccess in this instance. Each payment button click resets
	 * it to false, so the next attempt starts fresh.
	 */
	Boolean isPaymentSuccessful = false;
	/**
	 * Test switch that forces the fare to "2", both in the completion dialog and in the wallet
	 * order.
	 */
	Boolean testPaytm = false;
	/**
	 * Label above the payment buttons, and the paid message. enablePaymentButtons always shows one
	 * of them and hides the other.
	 */
	TextView payByTextView  = null;
	TextView paidMessageLbl  = null;
	/**
	 * Copy of the list last given to vehicleAdapter. While it is empty, createVehicleButtons
	 * always rebuilds the list.
	 */
	ArrayList<Vehicle> previousVehicleArray = new ArrayList<Vehicle>();

	/**
	 * Adapter of the vehicle list. initializeVehicleControlls creates it, and createVehicleButtons
	 * refills it with a copy of the vehicle list.
	 */
	VehicleAdapter vehicleAdapter = null;
	/**
	 * City whose vehicle list is shown. It is null before the first response and "" after
	 * allowCity disallows a city, so the next allowed response counts as a city change and resets
	 * the selection.
	 */
	String vehicleCity = null; 
	Dialog pink_auto_alert = null;
	Dialog auto_alert = null;
	/**
	 * Reward task still in flight. A newer GetCustomerRewardAsync uses it to cancel the older one
	 * and take over the reward label.
	 */
	AsyncTask<String, Void, String> getCustomerRewardAsync = null;
	/**
	 * Starts true and is set true again on each push. showCurrentLocationProgressDialog shows its
	 * dialog only while it is true.
	 */
	Boolean isPushMessageDisplayed = true;
	/**
	 * Date and time fields taken once in setUpUI. They are sent as rideDate and rideTime only when
	 * rideType is 2.
	 */
	private int mYear,mMonth,mDay,hour,minute;

	/**
	 * Static switch. While it is false, messageCallBack drops every incoming realtime or push
	 * message.
	 */
	public static boolean enablePubnub = true;

	/**
	 * Set when the search field is touched, and cleared by the cancel button.
	 */
	public static boolean isUserTypingInSearchBar = false;

	// Each runnable takes an index when created; only the most recently created one keeps running.
	static int runnableLocationUpdateIndex = 0;
	/**
	 * Every 15 s this reopens the pickup update gate. When the user is idle, the pickup still
	 * follows the device and no ride runs, it sends a new fix through onLocationChanged if the
	 * device has moved far enough from the last pickup.
	 */
	Runnable runnableLocationUpdateRunnable = new Runnable() {
		int index = runnableLocationUpdateIndex++;
		@Override
		public void run()
		{
			if(canLocationUpdateHandler != null && index >= runnableLocationUpdateIndex - 1)
			{
				// Reopening the gate here lets a later fix set the pickup again, even when the
				// last update was spent while offline and sent no request.
				canLocationUpdate = true;

				// Removing before reposting keeps a single pending copy of this runnable, so the
				// 15 s cycle cannot multiply.
				canLocationUpdateHandler.removeCallbacks(this);
				canLocationUpdateHandler.postDelayed(this, 15 *1000);
				
				// Same conditions that onLocationChanged applies to pickup updates. Checking them
				// here avoids a needless call while the user types or drags, has picked another
				// pickup, or has a ride running.
				if(isUserTypingInSearchBar == false && isdragingmarkerStarted == false && isCurrentLocationSamePickupLocation == true && 
					AutocabUtility.isRideRunning(getApplicationContext()) == false)
				{
					LatLng currentLatLong = AutocabUtility.getCurrentLocationLatLong(getApplicationContext());
					float distanceFromPreviousPickupLocation = AutocabUtility.getDistanceFromPreviousPickupLocation(getApplicationContext(), currentLatLong.latitude, currentLatLong.longitude);

					if(distanceFromPreviousPickupLocation <= 500)
					{
						dismissCurrentLocationProgressDialog();
					}
					// With no pickup marker yet, the fix is always sent so that a marker appears;
					// otherwise only a move beyond locationUpdateDistance counts.
					if(pickupMarker == null || distanceFromPreviousPickupLocation > locationUpdateDistance)
					{
						onLocationChanged();
					}
				}
			}
		}
	};

	static int runnableGetCurrentStatusIndex = 0;
	/**
	 * Status poll. It starts GetCurrentStatusAsync without a dialog every 20 s until
	 * onOffGetCurrentStatusTimer removes it.
	 */
	Runnable runnableGetCurrentStatus = new Runnable() {
		int index = runnableGetCurrentStatusIndex++;
		@Override
		public void run()
		{
			if(index >= runnableGetCurrentStatusIndex - 1)
			{
				// The poll is reposted right after the task starts, not when it finishes, so a
				// slow reply can overlap the next poll.
				new GetCurrentStatusAsync(false).execute();   
				getMyCurrentStatusHandler.postDelayed(this, 20 *1000);
			}
		}
	};

	Boolean isGetDriverLocationWebserviceRunning = false;	
	static int runnableDriverLocationTracingIndex = 0;
	/**
	 * Driver tracing. It starts GetDriverLocationAsync every 30 s while a driver is assigned.
	 */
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
				// Reposted whether or not a call was started this time, so a slow reply only makes
				// the poll skip a tick.
				getDriverLocationHandler.postDelayed(this, 30 *1000);
			}
		}
	};

	/**
	 * Cleared by GetAutoCabAsync on both completion and early termination.
	 */
	Boolean isGetAutoCabWebserviceRunning = false;
	static int runnableDriversArroundMeIndex = 0;
	/**
	 * Drivers-around poll. Every 30 s it refreshes nearby drivers for the pickup and also retries
	 * one stored payment update.
	 */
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
				// The repost does not depend on the poll having run, so dragging the pin only
				// pauses the request and the timer keeps ticking.
				driversAroundMeHandler.postDelayed(this, 30 *1000);
			}
		}
	};

	static int runnableRelocatePickupLocationIndex = 0;
	/**
	 * Runs once, relocatePickupToCurrentLocationTime after onOffRelocatePickupLocationTimer(true),
	 * to move a manually chosen pickup back to the device location.
	 */
	Runnable runnableRelocatePickupLocation = new Runnable() {
		int index = runnableRelocatePickupLocationIndex++;
		@Override
		public void run()
		{
			if(index >= runnableRelocatePickupLocationIndex - 1)
			{
				if(isCurrentLocationSamePickupLocation == false && AutocabUtility.isRideRunning(getApplicationContext()) == false) {
					if (!isUserTypingInSearchBar && !isdragingmarkerStarted) {
						// The pickup is made to follow the device again before the move, so later
						// fixes keep the pickup on the device.
						isCurrentLocationSamePickupLocation = true;
						onOffRelocatePickupLocationTimer(false);
						CommonUtility.dismissDialog(overrideAddressAlertDialog);
						moveToCurrentLocation(null);
					} else {
						// The user is typing or placing the pin, so the move is postponed by
						// another full timer period instead of being dropped.
						onOffRelocatePickupLocationTimer(true);
					}
				}
				else {
					// The pickup already follows the device, or a ride is running, so there is
					// nothing to relocate and the timer is switched off.
					onOffRelocatePickupLocationTimer(false);
				}
			}
		}
	};

	/**
	 * Ends manual pin placement. It restores the search bar and drops the marker where the map is
	 * centred; setupGoogleMap posts it 5 s after the last camera move.
	 */
	Runnable runnablePickupLocation = new Runnable() {

		@Override
		public void run() {
			autocompleteContainerLinearLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.pickup_textView).setVisibility(View.VISIBLE);
			setPickupInstructionTextView.setVisibility(View.GONE);
			// Marker placement and the reverse geocode of the new point both happen in
			// PickupMarkerAsync.
			new PickupMarkerAsync().execute();
		}
	};

	static int runnableUpdateLocationIndex = 0;
	/**
	 * Test replay. Every locationUpdateTime ms it feeds the next test point to onLocationChanged
	 * as if it were a device fix.
	 */
	Runnable runnableUpdateLocation = new Runnable() {
		int index = runnableUpdateLocationIndex++;
		@Override
		public void run()
		{
			if(index >= runnableUpdateLocationIndex - 1)
			{
				// Each entry is "lat,long". For example "12.9,77.5" splits into latitude "12.9"
				// and longitude "77.5".
				String[] locStrArr = locationArray.get(locationIndex).split(",");
				String latitude = locStrArr[0];
				String longitude = locStrArr[1];

				// Advance and wrap. With 4 entries the index runs 0, 1, 2, 3 and then back to 0.
				locationIndex++;
				if(locationIndex >= locationArray.size())
				{
					locationIndex = 0;
				}
				// Written as the device location, because onLocationChanged reads its fix from
				// srcLat and srcLong.
				CommonUtility.setApplicationPreferences(getApplicationContext(),"srcLong", "" + longitude);
				CommonUtility.setApplicationPreferences(getApplicationContext(),"srcLat", "" + latitude);
				onLocationChanged();
				updateLocationHandler.postDelayed(runnableUpdateLocation, locationUpdateTime);
			}
		}
	};

	/**
	 * City records from GetCustInitialInfoAsync. Their names are joined into the "allowedCities"
	 * preference.
	 */
	public static JSONArray citiesArray =null;
	/**
	 * Type name of the last vehicle chosen for a request or retry.
	 */
	String vehicleName;
	/**
	 * Instruction text that replaces the search bar while the pin is placed by hand.
	 */
	TextView setPickupInstructionTextView;

	/**
	 * Forwards any broadcast carrying a "message" extra to messageCallBack with type 1. Exceptions
	 * are caught so a malformed broadcast does not crash the receiver.
	 */
	class MessageReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		    try {
			    String message = intent.getStringExtra("message");
			    if(message != null) {
			    	messageCallBack(message,1);	    	
			    }
			    
		    }catch(Exception e) {
		    	e.printStackTrace();
		    }

	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_main_layout);
		// Runs right after setContentView. It finds the vehicle list views, sets rideType to -1
		// and, when a ride is running, restores the saved vehicle list.
		initializeVehicleControlls();
		// Drops the saved payment list each time the screen is created, before PayTmUtility is
		// given this activity as its context.
		CommonUtility.removeApplicationPreferences(CustomerMainActivity.this,"PaymentArray");
		PayTmUtility.context = CustomerMainActivity.this;
		// Creates the payment-completed flag as "true" only when it is absent; an existing value
		// is kept as it is.
		if (CommonUtility.isApplicationPreferenceExists(this, "isPaymentCompleted") == false) {
			CommonUtility.setApplicationPreferences(this, "isPaymentCompleted", "true");
		}
		Log.d("PAYTM_ACTIVITY","PaymentArray " + PayTmUtility.getPaymentArray());
		androidId = CommonUtility.getUniqueDeviceId(this);
		Log.d("androidId", androidId);

		// Built once here, before any completion dialog could start a wallet payment that needs
		// it.
		merchant = PayTmUtility.initializePayTmMerchantObject();

		AutocabUtility.initializeTestLocationArray(locationArray);

		// Set up before any request, so the network helpers can report speed to the indicator.
		initNetPerformanceHandler();

		AutocabApplication.add(this);
		// Created before setUpUI, because setupGoogleMap installs it as the map's info window
		// adapter.
		popupAdapter= new PopupAdapter(getLayoutInflater(), CustomerMainActivity.this);

		// Without a running ride, the pickup is reset to the last device location and the realtime
		// service is stopped. With a running ride, the service is started again.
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
		// The handlers are created before setUpUI, whose status task may switch timers that post
		// to them.
		driversAroundMeHandler = new Handler();
		getDriverLocationHandler = new Handler();
		getMyCurrentStatusHandler = new Handler();
		relocatePickupLocationPinHandler = new Handler();
		pickupLocationHandler = new Handler();
		updateLocationHandler = new Handler();
		canLocationUpdateHandler = new Handler();

		// Test replay starts after locationUpdateTime, 5000 ms, and only when testDriverLocation
		// is on.
		if(testDriverLocation)
		{
			updateLocationHandler.removeCallbacks(runnableUpdateLocation);
			updateLocationHandler.postDelayed(runnableUpdateLocation, locationUpdateTime);
		}
		// First reopening of the pickup update gate after 15 s. The runnable then repeats itself
		// every 15 s.
		canLocationUpdateHandler.postDelayed(runnableLocationUpdateRunnable, 15 *1000);

		isRideWaitingProgressStarted = false;

		// setUpUI must run before setFonts, which styles the views that setUpUI finds.
		setUpUI();
		setFonts();

		// Both cancel buttons open RideCancellationActivity. onResume applies its result through
		// RideCancellationActivity.cancelRide.
		CommonUtility.startActivityByButton(CustomerMainActivity.this, RideCancellationActivity.class, R.id.btnCancelRide_waiting);
		CommonUtility.startActivityByButton(CustomerMainActivity.this, RideCancellationActivity.class, R.id.btnCancelRide_confirm);
		// Registered after setUpUI, so any broadcast that reaches messageCallBack finds the views
		// in place.
		registerReceiver(messageReceiver, new IntentFilter("com.ixdatia.customer.SOME_MESSAGE"));

		// For a running ride the map is restored. A started ride redraws the driver, while a ride
		// not yet started stops the drivers poll and starts driver tracing.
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

		// Cleared after the restore above, so the next tracing call draws a new driver marker.
		AutocabUtility.driverMarker = null;
		if(AutocabUtility.isRideRunning(getApplicationContext())) {
			// A running ride restarts status polling. Passing false for the check also marks the
			// ride as running and schedules a poll in 20 s.
			onOffGetCurrentStatusTimer(true, false);
			// The search field stays locked while a ride runs, so the pickup cannot be changed.
			autoCompView.setEnabled(false);
		}

		// Reports the screen name for analytics on every creation of this screen.
		AutocabUtility.sendScreenNameToGoogleAnalytics(CustomerMainActivity.this, "Map View");

		Log.d("date_format", "2015-12-15 09:20:57 converted date " + CommonUtility.dateToIST12Hr(0, "2015-12-15 09:20:57"));
		Log.d("date_format", "2015-12-15 09:20:57 converted date " + CommonUtility.dateToIST12Hr(1,"2015-12-15 09:20:57"));
	}

	/**
	 * Hides both arrows, clears the nearest-driver label and empties the list view.
	 * vehicleArrayList itself is not touched.
	 */
	public void resetVehicleHorizontalListView() {
		btnNext.setVisibility(View.INVISIBLE);
		btnPrevious.setVisibility(View.INVISIBLE);

		clearNearestDriverLabel();
		AutocabUtility.makeListViewEmpty(vehicleAdapter,horizontalListView);
	}

	/**
	 * Shows the stored nearest-driver message of the vehicle matching rideType. With rideType -1
	 * nothing changes, and with no matching vehicle only the text size is set to 16 sp.
	 */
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

	/**
	 * Opens the confirm dialog for a tapped vehicle. When preRequestCheck fails nothing opens, and
	 * that check has already alerted the user and cancelled the ride.
	 */
	public void showAutoAlert(final Vehicle vehicle){


		if(preRequestCheck())
		{
			PromoCodeActivity.promoCode = null;
			CommonUtility.removeApplicationPreferences(CustomerMainActivity.this,"promoCode");

			// Full-screen translucent dialog without a title. It is made non-cancelable below, so
			// only its cancel or confirm buttons close it.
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

			// The label renders HTML, giving an underlined blue "Rate Card" link inside the text.
			txtCheckRateCard.setText(Html.fromHtml("Check <u><FONT COLOR=\"#0066FF\" >Rate Card</Font></u>"));
			txtNearest.setText(vehicle.getNearestDriverMessage());
			// Sets promoCodeFlag, so the next onResume shows the applied code in this dialog
			// instead of refreshing the location.
			applyPromoCodeImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PromoCodeActivity.promoCode = null;
					PromoCodeActivity.promoCodeFlag = true;
					startActivity(new Intent(CustomerMainActivity.this,
							PromoCodeActivity.class));
				}
			});

			// Cancel re-enables vehicle taps and forgets the dialog's promo views and any code
			// chosen in it.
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

			// Confirm disables itself so that a second tap cannot send another request, then asks
			// for this vehicle.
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
			// Vehicle taps are blocked while the dialog is open, so a second dialog cannot open
			// over it.
			AutocabUtility.enableDisableVehicleInteraction(false);
		}
	}

/**
 * Only a response whose "code" is "1" changes state; a missing or empty "vehicleData" clears the
 * list and shows the no-drivers label instead.
 */
public void getVehicleArrayFromResponse(JSONObject driverAroundResponseObj){
		

		try 
		{
			// A null response, for example from a failed request, leaves the list and the
			// selection unchanged.
			if (driverAroundResponseObj != null) 
			{
				if (driverAroundResponseObj.has("code")) 
				{	
					String code = driverAroundResponseObj.getString("code");
				
					if (code.equals("1")) 
					{

						/**
						 Parsing vehicle for create vehicle buttons
						 */
						if (!driverAroundResponseObj.has("vehicleData")
								|| driverAroundResponseObj.getJSONArray("vehicleData").length() == 0) 
						{
							// Cleared in place, so every holder of this list object sees it empty;
							// then the list view is reset.
							vehicleArrayList.clear();
							resetVehicleHorizontalListView();

							AutocabUtility.setNearestDriverLabelText(txtView_nearestauto, "Drivers are not available");
							return;
						}
						
						// Stores vehicle array in global variable
						vehicleArrayList.clear();
						// Replaced by a freshly parsed list. The clear just above also empties the
						// old list object for anything still holding it.
						vehicleArrayList = AutocabUtility.parseVehicleWebservice(driverAroundResponseObj.getString("vehicleData"));
						
						Log.d("dynamic_vehicles", "vehicleArrayList "+vehicleArrayList);
						
						for (Vehicle vehicle : vehicleArrayList) {
							
							// A missing count is treated as "0".
							if (vehicle.getCount() == null) {
								vehicle.setCount("0");
							}
							
							if (vehicle.getNearestDriverMessage() == null) {
								String vehicleTypeStr = vehicle.getVehicleType().toLowerCase();
								// Default message, e.g. type "Auto" gives "No auto available
								// nearby" and "Vehicle Type AUTO" on a second line.
								String textToShow = "No "+vehicleTypeStr+" available nearby" + "\n" + "Vehicle Type "+vehicleTypeStr.toUpperCase();
								vehicle.setNearestDriverMessage(textToShow);
							}
						}
						
						String pickupSrcCity = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "pickupSrcCity");						
						// A change of pickup city, or the first response, resets the selection to
						// the first vehicle of the new list.
						if (vehicleCity == null || !vehicleCity.equals(pickupSrcCity)) {
							vehicleCity = pickupSrcCity;
							// get(0) cannot fail here, because an empty vehicleData returned early
							// above.
							rideType = vehicleArrayList.get(0).getVehicleIDInt();
							mSelectedItem = 0;
						}
						
						// Initial rideType is -1 then set to first vehicle id as default
						if (rideType == -1) {
							rideType = vehicleArrayList.get(0).getVehicleIDInt();
							mSelectedItem = 0;
						}
						
						// Saves vehicle array to preference
						AutocabUtility.saveVehicleArrayToPreference(this, vehicleArrayList, "vehicleArray");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		
	}

	/** Creates vehicle buttons.
	 */
	public void createVehicleButtons(String vehicleJsonArrayStr) {
		// Called with the raw vehicleData text from the drivers-around reply; the parsed
		// vehicleArrayList must already be updated.
		Log.d("dynamic_vehicles", "vehicleJsonArrayStr "+vehicleJsonArrayStr);
		// Buttons are rebuilt only when the city changed, nothing was shown yet, or the list
		// differs from the previous one; otherwise the current buttons and selection stay and
		// show the new counts.
		if (vehicleArrayList != null && vehicleArrayList.size() != 0)
		{
			String pickupSrcCity = CommonUtility.getApplicationPreferences(this, "pickupSrcCity");
			
			if ((vehicleCity == null || !vehicleCity.equals(pickupSrcCity)) || previousVehicleArray.size() <= 0 || 
					!AutocabUtility.isSameAsPreviousVehicleArray(CustomerMainActivity.this, vehicleArrayList)) {
				
				// Saves vehicle json array to preference
				CommonUtility.setApplicationPreferences(this, "previousVehicleArray", 
						PromoNFareUtility.replaceVehicleDataKeys(vehicleJsonArrayStr));
						
				vehicleCity = pickupSrcCity;
				
				// Copy rather than keep the reference: getVehicleArrayFromResponse clears
				// vehicleArrayList in place, which would otherwise also empty the list the adapter
				// shows.
				previousVehicleArray = new ArrayList<Vehicle> (vehicleArrayList);
				resetVehicleHorizontalListView();
				
				Log.d("dynamic_vehicles", "vehicleArrayList "+vehicleArrayList.toString());
	            
	            // The adapter gets the copy, so a later clear of vehicleArrayList does not empty
	            // what is on screen.
	            vehicleAdapter.updateAdapterList(previousVehicleArray);
	            horizontalListView.setListSize(vehicleArrayList.size());

	            // The next and previous buttons appear only when there are more than three
	            // vehicles.
	            if (vehicleArrayList.size() > 3) {
	            	btnNext.setVisibility(View.VISIBLE);
	            	btnPrevious.setVisibility(View.VISIBLE);
	            }
	            else {
	            	btnNext.setVisibility(View.INVISIBLE);
	            	btnPrevious.setVisibility(View.INVISIBLE);
	            }

				 if (!AutocabUtility.isVehicleExists(vehicleArrayList)) {
					 setNearestDriverLabelValue();
				 }
			} else {
				// Same vehicles as before: the adapter gets a fresh copy, which refreshes the
				// counts without resetting the list view or the selection.
				previousVehicleArray = new ArrayList<Vehicle> (vehicleArrayList);
				vehicleAdapter.updateAdapterList(previousVehicleArray);
			}
        }else {
        	// No vehicles: the list view is emptied and the label says that no drivers are
        	// available.
        	resetVehicleHorizontalListView();
        	
            AutocabUtility.setNearestDriverLabelText(txtView_nearestauto, "Drivers are not available");
        }
	}

	/**
	 * Asks the user to turn on location when GPS is off; Yes opens the system location settings.
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed by back or by an outside touch; the user must choose Yes
		// or No.
		builder.setMessage(
				"Your location services seems to be disabled. Please enable it to get your current location. Do you want it enabled?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog, final int id) {
								startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Handles one location fix. It refreshes the debug label and driver marker, and, when allowed,
	 * makes the fix the new pickup and starts a reverse geocode of it.
	 */
	public void onLocationChanged() {

		// Found lazily here, in case a fix arrives before setUpUI has run.
		if (locationCounterTextView == null) {
			locationCounterTextView = (TextView) findViewById(R.id.locationCounterTextView);	
		}
		
		locationCounter++;
		
		// The fix is read from preferences, not passed in, because device fixes and test replays
		// both write srcLat and srcLong first. parseDouble throws for a non-number, and this
		// happens before the try below.
		double lng = Double.parseDouble(CommonUtility.getApplicationPreferences(getApplicationContext(), "srcLong"));
		double lat = Double.parseDouble(CommonUtility.getApplicationPreferences(getApplicationContext(), "srcLat"));

		final LatLng currentLatLng = new LatLng(lat, lng);
		
		try {

			// UI changes are posted to the UI thread, so this method may be called from another
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					locationCounterTextView.setText(locationCounter
							+ "," + lat + "," + lng + "," + AutocabUtility.isRideRunning(getApplicationContext()) + "," + AutocabUtility.isRideStarted(getApplicationContext()));

					if (AutocabUtility.isRideStarted(getApplicationContext()) && AutocabUtility.isRideRunning(getApplicationContext())) {
						
						// The driver marker is not moved while the driver-rejected dialog is
						// showing.
						if (driver_rejected_alert == null || !driver_rejected_alert.isShowing()) {
							Log.d("setDriverPositionOnMap", "setDriverPositionOnMap"+" "+Thread.currentThread().getStackTrace()[2].getLineNumber());

							AutocabUtility.setDriverPositionOnMap(getApplicationContext(), mMap, ""+lat, ""+lng, null, vehicleArrayList);
						}

					}
				}
			});

			final float previousPickupDistance = AutocabUtility.getDistanceFromPreviousPickupLocation(getApplicationContext(), lat, lng);

			// Once the fix is within 500 of the previous pickup, as measured by
			// getDistanceFromPreviousPickupLocation, the "current location" progress dialog is
			// dismissed.
			if (previousPickupDistance <= 500) {
				dismissCurrentLocationProgressDialog();
			}

			// The pickup follows the device only while the user is not typing or dragging the
			// marker, the pickup still equals the current location and no ride is running.
			if (!isUserTypingInSearchBar 
					&& !isdragingmarkerStarted 
					&& canLocationUpdate && isCurrentLocationSamePickupLocation && !AutocabUtility.isRideRunning(getApplicationContext())) {

				// Only one pickup update is allowed until canLocationUpdate is set back to true,
				// which onResume and runnableLocationUpdateRunnable do; while it is false, later fixes
				// only refresh the debug text and the driver marker.
				canLocationUpdate = false;


				// The pickup is stored at once, before its address is known, so requests use the
				// new point even if the geocode fails.
				CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLong", "" + lng);
				CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLat", "" + lat);


				// If the previous location request is still running while its progress dialog is
				// shown, the network is flagged as slow and the user is told before that request
				// is cancelled.
				if (onLocationChangedAsync != null && !onLocationChangedAsync.isRequestCompleted) {
					try {
						if (updateLocationProgressDialog != null && updateLocationProgressDialog.isShowing()) {
							JsonPostRequestServices.updateNetPerformance(true);

							CommonUtility.ShowAlertWithMessageInUI(this,
									"Message", "Internet is too slow.");
						}

						dismissCurrentLocationProgressDialog();
						onLocationChangedAsync.cancel(true);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// Any unfinished drivers-around request is cancelled so that only the request for
				// the new pickup remains.
				if (getAutoCabAsync != null && !getAutoCabAsync.isRequestCompleted) { 
					try {
						getAutoCabAsync.cancel(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// When offline no request is sent, and canLocationUpdate stays false, so nothing
				// is retried until runnableLocationUpdateRunnable or onResume sets it again.
				if (!CommonUtility.isConnectingToInternet(this)) {
					dismissCurrentLocationProgressDialog();
				} else {

					// The new lookup resolves the address of this fix and, on success, refreshes
					// nearby drivers for it.
					onLocationChangedAsync = new OnLocationChangedAsync(currentLatLng);
					onLocationChangedAsync.execute();
				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Puts the screen into the waiting state: the ride is marked not started with status 0, the
	 * waiting panel replaces the confirm panel and pickup editing is locked.
	 */
	void pendingRequest() {
		CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted", "false");
		AutocabUtility.setRideStatus(getApplicationContext(), 0);
		
		rideConfirm = "pendingRequest";
		autoCompView.setEnabled(false);
		enablePickBtns(false);

		// Shows the server's display ride id from rideInfo, which RequestForCabAsync stores just
		// before calling this.
		String generatedRideId = AutocabUtility.getValueFromRideInfo(getApplicationContext(), "generatedRideId");
		textview_rideId.setText("Ride ID : " + generatedRideId);
		rLayout_waiting.setVisibility(View.VISIBLE);
		rLayout_confirm.setVisibility(View.INVISIBLE);

		// pickupMarker is static and may not have been created yet.
		if (pickupMarker!=null) {
			pickupMarker.hideInfoWindow();
			pickupMarker.setDraggable(false);	
		}
		
		
		popupAdapter.isClicked = false;
		autoCompView.setEnabled(false);
	}

	@Override
	public void onDestroy() {		
		// Saves the search text so it can be restored after the screen is destroyed.
		CommonUtility.setApplicationPreferences(this, "searchText", autoCompView.getText().toString());

		// For a pending request, the ride type and the time of leaving, in "MM/dd/yyyy HH:mm:ss"
		// form, are saved so the waiting state can be restored.
		if (rideConfirm.equals("pendingRequest")) {
			long dtMili = System.currentTimeMillis();
			Date dt = new Date(dtMili);
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

			CommonUtility.setApplicationPreferences(this, "rideType", "" + rideType);
			CommonUtility.setApplicationPreferences(this, "watingprogressTime", format.format(dt));
		}
		
		// Unregistered before super.onDestroy, matching the registerReceiver call in onCreate.
		unregisterReceiver(messageReceiver);
		// The self-reposting tasks end with this screen; a new map screen starts its own.
		canLocationUpdateHandler.removeCallbacks(runnableLocationUpdateRunnable);
		updateLocationHandler.removeCallbacks(runnableUpdateLocation);
		driversAroundMeHandler.removeCallbacks(runnableDriversArroundMe);
		getDriverLocationHandler.removeCallbacks(runnableDriverLocationTracing);
		getMyCurrentStatusHandler.removeCallbacks(runnableGetCurrentStatus);
		relocatePickupLocationPinHandler.removeCallbacks(runnableRelocatePickupLocation);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Static flag, read without an instance, that tells whether this screen is in the
		// foreground.
		isActivityRunning = false;
		CommonUtility.setApplicationPreferences(this, "searchText", autoCompView.getText().toString());
		// The ride type is saved on every pause, not only while a request is pending.
		CommonUtility.setApplicationPreferences(this, "rideType", "" + rideType);
		if (rideConfirm.equals("pendingRequest")) {
			CommonUtility.setApplicationPreferences(this, "rideType", "" + rideType);
			long dtMili = System.currentTimeMillis();
			Date dt = new Date(dtMili);
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			CommonUtility.setApplicationPreferences(this, "watingprogressTime", format.format(dt));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("push", "onNewIntent()");
		
		// The push payload is rebroadcast to the receiver registered in onCreate, and the extra is
		// removed so the same intent is not handled twice.
		if (intent.hasExtra("pndata")) {
			isPushMessageDisplayed = true;
			
			Log.d("push", "strPnData12 " + intent.getExtras().getString("pndata"));
			String strPnData = intent.getExtras().getString("pndata");
			Intent i = new Intent("com.ixdatia.customer.SOME_MESSAGE");
			i.putExtra("message", strPnData);
			
			sendBroadcast(i);

			intent.removeExtra("pndata");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		isActivityRunning = true;

		getIntent();
		
		// The first resume does the full setup; later resumes either show an applied promo code or
		// start a fresh location update.
		if (!isApplicationLoaded) {

			// Checked only on the first resume: a disabled GPS provider opens the enable-location
			// prompt.
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	        
	        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	         
	        if (!isGPSEnabled){
				buildAlertMessageNoGps();
			}
			
			try {
				
				// A push that launched the activity is handled directly; messageCallBack drops it
				// when pubnub is disabled or the map is not ready yet.
				if (getIntent().hasExtra("pndata")) {
					String strPnData = getIntent().getExtras().getString("pndata");
					
					Log.d("push", "strPnData1213 " + strPnData);
					messageCallBack(strPnData, 0);
					getIntent().removeExtra("pndata");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The first resume fetches the ride status and the configuration, and then any missing
			// partner, service or initial info.
			new GetCurrentStatusAsync(false).execute();
			new GetConfigurationAsync().execute();

			identifyMissingInitialInfo();

			// Device info is sent one second later if the OS version or app version has changed.
			resumeUpdateDeviceInfoWebserviceTimer();
		} else {

			// When a promo code was just applied, this resume does not start a location refresh.
			if (PromoCodeActivity.promoCodeFlag != null && PromoCodeActivity.promoCodeFlag) {
				if (PromoCodeActivity.promoCode != null) {						
					if (applyPromoCodeImageButton != null) {
						applyPromoCodeImageButton.setVisibility(View.GONE);
						promoCodeTextView.setVisibility(View.VISIBLE);
						promoCodeTextView.setText("Promo : "+PromoCodeActivity.promoCode);
					}
				}
			} else if (!isUserTypingInSearchBar && !isdragingmarkerStarted && isCurrentLocationSamePickupLocation && !AutocabUtility.isRideRunning(getApplicationContext())) {
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

				// Allows the next location fix to set the pickup again, with a progress dialog
				// until it does.
				canLocationUpdate = true;
				showCurrentLocationProgressDialog();

				// Also retries whatever partner, service or initial info is still missing.
				identifyMissingInitialInfo();
			}

		}
		
		isApplicationLoaded = true;
		
		// A started ride redraws the driver marker on every resume.
		if (AutocabUtility.isRideRunning(getApplicationContext()) && AutocabUtility.isRideStarted(getApplicationContext())) {
			AutocabUtility.setDriverPositionOnMap(getApplicationContext(), mMap, "", "", null, vehicleArrayList);
			Log.d("setDriverPositionOnMap", "setDriverPositionOnMap"+" "+Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
		
		// A cancel made in RideCancellationActivity is applied when this screen comes back: it is
		// logged and the ride state is reset.
		if (RideCancellationActivity.cancelRide) {
			logCancelRideToGA();

		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back to this screen always shows the settings button as closed.
		btnSetting.setBackgroundResource(R.drawable.setting_btn);
		isRightMenuClosed = true;
		
	}

	/**
	 * Switches to the driver panel, filled with the name, vehicle number, photo and rating from
	 * the stored "rideInfo".
	 */
	void confirmedRequest(int from) {
		try {
			rideConfirm = "confirmRequest";
			// rideInfo must hold JSON. The "0" placeholder throws here, and the catch leaves both
			// panels as they were.
			String s = CommonUtility.getApplicationPreferences(this, "rideInfo");
			JSONObject jsonObject = new JSONObject(s);

			// Get vehicle number
			
			if (jsonObject.has("vehicleNo")) {
				txtLicentNo.setText(jsonObject.getString("vehicleNo"));
			} else{
				// A missing vehicle number blanks the field rather than keeping an earlier
				// driver's number.
				txtLicentNo.setText("");
			}

			// A missing "driverName" throws JSONException; it is caught below, so the panels stay
			// as they were.
			txtDriverName.setText(jsonObject.getString("driverName"));

			String driverImageUrl = CommonUtility.getStringFromJsonObject(jsonObject, "driverImage");
			// An empty image URL leaves the profile image unchanged; otherwise the placeholder
			// shows while it loads.
			if(!driverImageUrl.equals("")){
				ImageLoader imgLoader = new ImageLoader(getApplicationContext());
				ImageView imgProfile = (ImageView) findViewById(R.id.image_profile);
				imgLoader.DisplayImage(driverImageUrl, R.drawable.user_pick_icon, imgProfile);		
			}

			CommonUtility.getStringFromJsonObject(jsonObject, "driverLat");
			CommonUtility.getStringFromJsonObject(jsonObject, "driverLong");

			CommonUtility.getStringFromJsonObject(jsonObject, "srcLat");
			CommonUtility.getStringFromJsonObject(jsonObject, "srcLong");

			Log.d("calcutedistance", "calcutedistance "+ jsonObject);

			String driver_rating=CommonUtility.getStringFromJsonObject(jsonObject, "driver_rating");

			
			if(!driver_rating.equals("")){
				// A rating that is not a number throws NumberFormatException, which is also caught
				// before the panels are switched.
				ratingBarRide.setRating(Float.parseFloat(driver_rating));
			}

			// The driver panel replaces the waiting panel, and pickup editing stays locked.
			rLayout_waiting.setVisibility(View.GONE);
			rLayout_confirm.setVisibility(View.VISIBLE);
			enablePickBtns(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}

	// Calls the drivers-around-me webservice and returns its response
	public JSONObject callAutoCabArroundMeWebService(int vehicleType) {

		// Pickup and device coordinates are read as stored strings, and the chosen pair is sent
		// unchanged.
		String pickupLat = CommonUtility.getApplicationPreferences(getApplicationContext(), "pickUpLat");
		String pickupLong = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "pickUpLong");

		String lat = CommonUtility.getApplicationPreferences(this, "srcLat");
		String lng = CommonUtility.getApplicationPreferences(this, "srcLong");

		ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();

		String strUserId = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userId");

		arrayList.add(new BasicNameValuePair("userId", strUserId));
		
		// The current location is sent when the pickup coordinates are both empty or both "0".
		if ((pickupLat.length() == 0 && pickupLong.length() == 0) 
				|| (pickupLat.equals("0") && pickupLong.equals("0"))) {
			arrayList.add(new BasicNameValuePair("srcLat", lat));
			arrayList.add(new BasicNameValuePair("srcLong", lng));
		} else {
			arrayList.add(new BasicNameValuePair("srcLat", pickupLat));
			arrayList.add(new BasicNameValuePair("srcLong", pickupLong));
		}
		
		// Address priority: the popup's address, then the saved current address unless it is "0"
		// or empty, then the search box text.
		if (popupAdapter.addressStr != null && !popupAdapter.addressStr.equals("")) {
			arrayList.add(new BasicNameValuePair("address", popupAdapter.addressStr));			
		} else {
			String currentAddress = CommonUtility.getApplicationPreferences(this, "CurrentAddress");
			if (!currentAddress.equals("0") && !currentAddress.equals("")) {
				arrayList.add(new BasicNameValuePair("address", currentAddress));
			} else {
				arrayList.add(new BasicNameValuePair("address", autoCompView.getText().toString()));
			}
		}
		
		// The city name is the locality of the last geocoded pickup.
		String pickupSrcCity = CommonUtility.getApplicationPreferences(this, "pickupSrcCity");
		arrayList.add(new BasicNameValuePair("cityName", pickupSrcCity));


		// A positive vehicle type marks the call as part of a ride request.
		if(vehicleType > 0){
			arrayList.add(new BasicNameValuePair("isForRequest", "1"));
		}
		
		// Partner and service ids come from PromoNFareUtility. GetAutoCabAsync only calls this
		// method once both are set.
		arrayList.add(new BasicNameValuePair("partner", PromoNFareUtility.getPartnerId()));
		arrayList.add(new BasicNameValuePair("service", PromoNFareUtility.getServiceId()));

		
		// Runs on the caller's thread; GetAutoCabAsync calls it from doInBackground, so it stays
		// off the UI thread.
		return JsonPostRequestServices.getDataWithURL(this, arrayList, getResources().getString(R.string.drives_arround_me_method));
	}	

	/**
	 * Entry point for push and realtime payloads. The broadcast receiver calls it with 1 and
	 * onResume with 0, and the handling moves to the UI thread because it changes views.
	 */
	public void messageCallBack(final String strMessage, final int calledFrom) {
		
		// Messages that arrive while pubnub is disabled or before the map exists are dropped, not
		// queued.
		if (enablePubnub && mMap != null) {
		runOnUiThread(new Runnable() {
			public void run() {
				
				executePubnubMessage(strMessage);
				
			}
		});
		}
	}

	/**
	 * Handles one realtime message, dispatching on its "purpose" field. Any missing key or bad
	 * JSON is caught and only printed, so steps already run before the failure stay applied.
	 */
	public void executePubnubMessage(String strMessage)
	{
		try
		{
			// Also kept in the shared field. The completion and rejection handlers receive the
			// same object as an argument.
			receivedObject = new JSONObject(strMessage);
			// A message without "purpose" throws here and is ignored by the catch below.
			String purpose = receivedObject.getString("purpose");

			if (purpose.equals("generalNotification")) 
			{

				// General notices only show an alert; they do not change any ride state.
				String message = receivedObject.getString("message");
				Log.d("push", "message in custmain " + message);
				CommonUtility.ShowAlertWithMessageInUI(
						CustomerMainActivity.this, "Notification", message);

				isPushMessageDisplayed = true;

			}
			else if (purpose.equals("allDriverRrejected")) 
			{
				// The rejection handler decides by itself whether this ride id was already
				// handled.
				allDriverRejectedPubnub(receivedObject);
			}

			else if (purpose.equals("driverRideResponse"))
			{
				String rideId = receivedObject.getString("rideId");
				// The block runs only when evaluatePubnubData returns false for this purpose and
				// ride id. The waiting, arrived and portal-rejected paths use the same gate.
				if (!AutocabUtility.evaluatePubnubData(getApplicationContext(), "driverRideResponse", rideId)) {
					
					if (pickupMarker != null)
					{
						pickupMarker.hideInfoWindow();
					}

					// Accepted means running but not yet started; these two flags steer polling
					// and the map.
					CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted", "false");
					CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideRunning", "true");
					if (AutocabUtility.isRideRunning(getApplicationContext())) 
					{
						playAlertSound();
					}
					// Status numbers set here are 1 after acceptance, 2 when the driver waits and
					// 3 when the driver arrives. performOperationByCurrentStatus passes the same
					// numbers to checkRideStatus for PRA, PRW and PPU, so the two paths must stay
					// in step.
					AutocabUtility.setRideStatus(getApplicationContext(),1);
					AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ride", "ride_event","Ride Accepted");

					// Keeps the whole accepted-ride message for later reads of its "rideId".
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "rideInfo",receivedObject.toString());
					// Fills the driver panel from the rideInfo just saved.
					confirmedRequest(1);
					hideRideForRequestProgress();
				
					// The debug label uses the same status codes as the server poll (PRA, PRW,
					// PPU), followed by the current minute and second.
					rideStatusTextView.setText("RS:PRA,"+AutocabUtility.getCurrentMinuteSecond(getApplicationContext()));
					
					// getInt throws if "ETA" is absent. Everything above has then already run, but
					// the drivers timer is left on.
					setEtaAfterRideAccept(""+ LocationHelper.getDurationMinutes(CustomerMainActivity.this,receivedObject.getInt("ETA")));
					
					// Stops polling nearby drivers and starts tracing the assigned driver.
					onOffDriversTimer(false);
				}
				
			}

			else if (purpose.equals("driverWaiting"))
			{
				String rideId = receivedObject.getString("rideId");

				if (!AutocabUtility.evaluatePubnubData(getApplicationContext(), "driverWaiting", rideId)) {
					
					if (pickupMarker != null) 
					{
						pickupMarker.hideInfoWindow();
					}
					AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ride", "ride_event","Driver Arrived");
					
					rideStatusTextView.setText("RS:PRW,"+AutocabUtility.getCurrentMinuteSecond(getApplicationContext()));
					
					CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideRunning", "true");
					CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted", "false");
					
					AutocabUtility.setRideStatus(getApplicationContext(),2);

					hideRideForRequestProgress();
					playAlertSound();
					
					// A driver waiting at the pickup has an ETA of 0.
					setEtaAfterRideAccept("0");
					driverArrived = true;
	
					CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert","Driver arrived! Waiting for you at pickup location.");
					
					txtConfirmHeading.setText("Driver has arrived");
					rLayout_waiting.setVisibility(View.GONE);
					rLayout_confirm.setVisibility(View.VISIBLE);
				}
			}

			else if (purpose.equals("driverArrived"))
			{
				String rideId = receivedObject.getString("rideId");
				
				if (!AutocabUtility.evaluatePubnubData(getApplicationContext(), "driverArrived", rideId)) 
				{
					if (pickupMarker != null) {
						pickupMarker.hideInfoWindow();
					}

					AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ride", "ride_event","Ride Started");

					rideStatusTextView.setText("RS:PPU,"+AutocabUtility.getCurrentMinuteSecond(getApplicationContext()));
					
					CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideRunning", "true");
					CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted", "true");

					AutocabUtility.setRideStatus(getApplicationContext(),3);
					
					playAlertSound();
					hideRideForRequestProgress();
					
					// This re-reads the "rideInfo" preference saved on ride acceptance. After
					// a ride completes it holds "0", which is not valid JSON, so the constructor
					// throws. By then the flags, status and sound above have already run, but the
					// heading, map and button changes below are skipped.
					String rideObject = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "rideInfo");
					JSONObject jObj = new JSONObject(rideObject);
					String currentRideId = jObj.getString("rideId");
					
					setEtaAfterRideAccept("0");
					
					driverArrived = true;
					txtConfirmHeading.setText("Ride Started");
					
					// removeCallbacks before postDelayed keeps at most one pending location
					// update. With locationUpdateTime of 5000 it fires after 5 s.
					if (testDriverLocation) 
					{
						updateLocationHandler.removeCallbacks(runnableUpdateLocation);
						updateLocationHandler.postDelayed(runnableUpdateLocation,locationUpdateTime);
					}
					
					// Redraws the driver for the started ride.
					AutocabUtility.setDriverPositionOnMap(getApplicationContext(),mMap, "", "", null,vehicleArrayList);
					Log.d("setDriverPositionOnMap","setDriverPositionOnMap "+Thread.currentThread().getStackTrace()[2].getLineNumber());
					
					rLayout_waiting.setVisibility(View.GONE);
					rLayout_confirm.setVisibility(View.VISIBLE);
					
					// Once the ride has started, cancel and call are disabled unless
					// RideCancellationActivity.cancelRide is set. In that case they are disabled
					// only when the stored ride id differs from this message's id.
					if (!RideCancellationActivity.cancelRide)
					{
						btnCancelRide_confirm.setEnabled(false);
						btnCancelRide_confirm.setBackgroundResource(R.drawable.cancelride_disable);

						btnCallDriver_confirm.setEnabled(false);
						btnCallDriver_confirm.setBackgroundResource(R.drawable.calldriver_disable);
					}
					else
					{
						if (!currentRideId.equals(rideId))
						{
							CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert","Driver Arrived");
							
							btnCancelRide_confirm.setEnabled(false);
							btnCancelRide_confirm.setBackgroundResource(R.drawable.cancelride_disable);

							btnCallDriver_confirm.setEnabled(false);
							btnCallDriver_confirm.setBackgroundResource(R.drawable.calldriver_disable);
						}
					}
				}
			}
			else if (purpose.equals("rideComplete")) 
			{
				// rideConfirm is reset before completion handling, and "rideInfo" is set to "0"
				// only after it.
				rideConfirm = "normal";
				rideCompletePubnub(receivedObject);
				CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "rideInfo","0");
			} 
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	//set current location on map
		public void moveToCurrentLocation(View v)
		{
			// This acts only while neither ride panel is visible. A null view means a call from
			// code, which skips the analytics event.
			if (rLayout_waiting.getVisibility() != View.VISIBLE && rLayout_confirm.getVisibility() != View.VISIBLE)
			{
				// Nothing to move to before a device location has been stored.
				if (!AutocabUtility.isCurrentLocationSet(getApplicationContext())) {
					return;
				}
				if (v != null) 
				{
					AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ui_action", "button_press","Move to current location");
				}
				moveToCurrentLocation_new();
			}
		}

		/**
		 * Shared by the locate button, cancelRide, ride completion and failed address lookups. The
		 * address of the device point arrives later from MoveToCurrentLocationAsync.
		 */
		public void moveToCurrentLocation_new()
		{
			// Moving is skipped without a map, while the user types in search, or while the marker
			// is being dragged. The pending pin relocation is cancelled first so it cannot move
			// the pin after this.
			if (mMap != null && !isUserTypingInSearchBar && !isdragingmarkerStarted)
			{
				relocatePickupLocationPinHandler.removeCallbacks(runnableRelocatePickupLocation);
				if (AutocabUtility.isCurrentLocationSet(getApplicationContext()))
				{
					isCurrentLocationSamePickupLocation = true;
					onOffRelocatePickupLocationTimer(false);
					new MoveToCurrentLocationAsync().execute();
				}
			}
		}

		/**
		 * With true this restores the booking state: panels hidden, driverArrived cleared and
		 * call/cancel re-enabled. With false it only locks vehicle choice and the search box.
		 */
		public void enablePickBtns(boolean isEnable)
		{
			if (isEnable) 
			{
				AutocabUtility.enableDisableVehicleInteraction(true);
				autoCompView.setEnabled(true);

				rLayout_waiting.setVisibility(View.GONE);
				rLayout_confirm.setVisibility(View.GONE);
				
				driverArrived = false;
				
				if (pickupMarker != null) {
					pickupMarker.showInfoWindow();
				}
				
				if (btnCallDriver_confirm != null) {
					btnCallDriver_confirm.setEnabled(true);
					btnCallDriver_confirm.setBackgroundResource(R.drawable.calldriver_active);
				}
				if (btnCancelRide_confirm != null) {
					btnCancelRide_confirm.setEnabled(true);
					btnCancelRide_confirm.setBackgroundResource(R.drawable.cancelride_active);	
				}


			} else 
			{
				AutocabUtility.enableDisableVehicleInteraction(false);
				autoCompView.setEnabled(false);
			}
		}

		/**
		 * true enables all five menu buttons. false disables only rate card and change number;
		 * recent rides, promotions and share stay enabled.
		 */
		public void enableDisbaleSettingButtons(Boolean isEnable) 
		{
			if (isEnable)
			{
				btnRateCard.setEnabled(true);
				btnUpdateNo.setEnabled(true);
				btnRecentRides.setEnabled(true);
				btnPromotions.setEnabled(true);
				btnShareApp.setEnabled(true);
			} 
			else 
			{
				btnRateCard.setEnabled(false);
				btnUpdateNo.setEnabled(false);
				btnRecentRides.setEnabled(true);
				btnPromotions.setEnabled(true);
				btnShareApp.setEnabled(true);
			}
		}

		/**
		 * This returns null on any failure, including a missing or unparsable "userInfo"
		 * preference, so callers must check for null.
		 */
		public JSONObject getCurrentStatus() {

			JSONObject jStatusObj= null;
			try 
			{

				ArrayList<NameValuePair> param1 = new ArrayList<NameValuePair>();

				// userInfo must be stored JSON with a "userId"; otherwise the catch returns null.
				String str = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userInfo");
				String mobileNo = CommonUtility.getApplicationPreferences(CustomerMainActivity.this,"MobileNo");
				String mailId = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "email");
				JSONObject jObj;

				jObj = new JSONObject(str);

				param1.add(new BasicNameValuePair("userId", jObj.getString("userId")));
				// Email and phone number are sent as stored, even when they were never set.
				param1.add(new BasicNameValuePair("email",mailId));
				param1.add(new BasicNameValuePair("cellNo", mobileNo));
				
				Log.d("rideStatus","rideStatus "+param1);
				
				jStatusObj= JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this,param1,"ACB_getCustomerStatusDetail");

				// Calling toString on a null reply throws, and the catch turns that into a null
				// result.
				Log.e("getMyCurrent Status response", jStatusObj.toString());
				return jStatusObj;
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
				jStatusObj = null;
			}
			return jStatusObj;
		}

		/**
		 * Maps a server status to the UI by its calls: PRS/PRR go to pendingRequest, PRF to
		 * allDriverRejectedPubnub and PRA to acceptance. PRW means the driver waits, PPU means
		 * started, PRC means complete and PRX means rejected from portal. Any other value cancels
		 * the ride, and a null argument does nothing.
		 */
		public void performOperationByCurrentStatus(JSONObject jsonObject)
		{
			if (jsonObject!=null) 
			{
				try 
				{
					// A reply without "code" throws and is ignored by the catch below.
					String code = jsonObject.getString("code");
					String rideStatus;

					Log.d("rideStatus","jsonObject "+jsonObject);

					// With "errorcode" present and code "9999" or "999", the status poll is
					// rescheduled and nothing else is done.
					if (jsonObject.has("errorcode")) 
					{
						String errorcode = jsonObject.getString("code");

						if (errorcode.equals("9999") || errorcode.equals("999")) 
						{
							// The slow-connection alert appears at most once while
							// isSlowConnectionErrorDisplayed stays true. It is skipped if the
							// activity is finishing.
							if (errorcode.equals("999") && !isSlowConnectionErrorDisplayed) 
							{
								isSlowConnectionErrorDisplayed = true;
								
								if (!isFinishing()) 
								{
									CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this,"Message", "Internet is too slow.");
								}
							}

							onOffGetCurrentStatusTimer(true,true);
							return;
						}
					}


					if (code.equals("1")) 
					{
						// datatosend holds the ride details together with its rideStatus code.
						JSONObject jsonObj = jsonObject.getJSONObject("datatosend");

						rideStatus = jsonObj.getString("rideStatus");

						// Overwrites "rideInfo" with the server's ride data. The realtime
						// "driverArrived" path later reads "rideId" from it.
						CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "rideInfo",jsonObject.getString("datatosend"));
						
						
						rideStatusTextView.setText("RS:"+rideStatus+","+AutocabUtility.getCurrentMinuteSecond(getApplicationContext()));
						
						
						Log.d("rideStatus","getCurrentStatus() rideStatus "+rideStatus);
						if (rideStatus.equals("PRS") || rideStatus.equals("PRR")) 
						{
						
							// PRS and PRR put the screen into the waiting state; the drivers poll
							// runs again, and the waiting bar is started unless it already runs.
							pendingRequest();

							CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideRunning", "true");
							CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted", "false");
							
							onOffDriversTimer(true);
							
							showRideForRequestProgress();
							// The search field shows the ride's pickup street as the server knows
							// it.
							CommonUtility.setAutoCompleteText(CustomerMainActivity.this,autoCompView,CommonUtility.getStringFromJsonObject(jsonObj, "srcStreet"));
						} 
						else if (rideStatus.equals("PRF")) 
						{
							// PRF is handled like an all-drivers-rejected message, with the same
							// already-handled check.
							allDriverRejectedPubnub(jsonObj);
							
						}
						else if (rideStatus.equals("PRA"))
						{
							
							// The event and sound fire only when checkRideStatus(1) returns true,
							// so they do not repeat on every poll while it returns false.
							if (AutocabUtility.checkRideStatus(getApplicationContext(), 1))
							{
								AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ride", "ride_event","Ride Accepted");

								playAlertSound();
							}

							if (pickupMarker != null) 
							{
								pickupMarker.hideInfoWindow();
							}
							// Fills the driver panel from the rideInfo saved above.
							confirmedRequest(1);
							
							// ETA is replaced only when compareEtaRideId returns false.
							if (!LocationHelper.compareEtaRideId(CustomerMainActivity.this)) 
							{
								setEtaAfterRideAccept(LocationHelper.getDurationMinutes(CustomerMainActivity.this,jsonObj.getInt("ETA")));
							}
							
							// Stops polling nearby drivers and starts tracing the assigned driver.
							onOffDriversTimer(false);
							
							CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideRunning", "true");
							CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted", "false");
							hideRideForRequestProgress();
							
							
							CommonUtility.setAutoCompleteText(CustomerMainActivity.this,autoCompView,CommonUtility.getStringFromJsonObject(jsonObj, "srcStreet"));
							
						}
						else if (rideStatus.equals("PRW")) 
						{
							
							// Status 2 is checked the same way before the arrival event and sound.
							if (AutocabUtility.checkRideStatus(getApplicationContext(), 2)) {
								AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ride", "ride_event","Driver Arrived");

								playAlertSound();
							}
							if (pickupMarker != null) 
							{
								pickupMarker.hideInfoWindow();
							}
							confirmedRequest(1);
							
							CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideRunning", "true");
							CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted", "false");
							
							driverArrived = true;
							
							txtConfirmHeading.setText("Driver has arrived");
							
							onOffDriversTimer(false);
							hideRideForRequestProgress();
							
							
							setEtaAfterRideAccept("0");
							
							CommonUtility.setAutoCompleteText(CustomerMainActivity.this,autoCompView,CommonUtility.getStringFromJsonObject(jsonObj, "srcStreet"));
						} 
						else if (rideStatus.equals("PPU"))
						{
							// PPU is acted on only while isRideRunning is true; otherwise the
							// status is ignored.
							if (AutocabUtility.isRideRunning(getApplicationContext()))
							{
								if (AutocabUtility.checkRideStatus(getApplicationContext(),3)) 
								{
									AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ride", "ride_event","Ride Started");

									playAlertSound();
								}
								
								if (pickupMarker != null) 
								{
									pickupMarker.hideInfoWindow();
								}
								// Marked as started before the panel is filled, and running again
								// after it.
								CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted","true");
								confirmedRequest(1);

								CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideRunning", "true");
								
								setEtaAfterRideAccept("0");
								
								driverArrived = true;

								btnCancelRide_confirm.setEnabled(false);
								btnCancelRide_confirm.setBackgroundResource(R.drawable.cancelride_disable);

								btnCallDriver_confirm.setEnabled(false);
								btnCallDriver_confirm.setBackgroundResource(R.drawable.calldriver_disable);

								
								txtConfirmHeading.setText("Ride Started");
								// Unlike PRA and PRW, the drivers timer is switched on once the
								// ride has started.
								onOffDriversTimer(true);
								
								hideRideForRequestProgress();
								
								CommonUtility.setAutoCompleteText(CustomerMainActivity.this,autoCompView,CommonUtility.getStringFromJsonObject(jsonObj, "srcStreet"));
							}

						} 
						else if (rideStatus.equals("PRC")) 
						{
							// PRC runs the full completion flow with the server's ride data.
							rideCompletePubnub(jsonObj);
						}
					
						else if (rideStatus.equals("PRX"))
						{
							String rideid = jsonObj.getString("rideId");
							// A portal rejection is applied once per ride id, through the same
							// already-handled check used for realtime messages.
							if (!AutocabUtility.evaluatePubnubData(getApplicationContext(), "rideRejectedFromPortal", rideid))
							{
								logCancelRideToGA();
							}
						} 
						else 
						{
							// Any unknown status code cancels the ride and returns the screen to
							// idle.
							cancelRide();
						}
					} 
					else if (code.equals("0")) 
					{
						// Code "0" only reschedules the poll. Any code other than "0" or "1" does
						// nothing.
						onOffGetCurrentStatusTimer(true,true);
					}

				} 
				catch (Exception ex) 
				{
					ex.printStackTrace();
				}
			}

		}

		/**
		 * Applies the bundled fonts to menu, panel and reward views, then picks the footer text
		 * for the build.
		 */
		public void setFonts() 
		{
			CommonUtility.setFont(btnUpdateNo, CustomerMainActivity.this,"HelveticaNeue.ttf");
			CommonUtility.setFont(btnRecentRides, CustomerMainActivity.this,"HelveticaNeue.ttf");
			CommonUtility.setFont(btnPromotions, CustomerMainActivity.this,"HelveticaNeue.ttf");
			CommonUtility.setFont(btnRateCard, CustomerMainActivity.this,"HelveticaNeue.ttf");
			CommonUtility.setFont(btnContactUs,CustomerMainActivity.this,"HelveticaNeue.ttf");
			CommonUtility.setFont(btnShareApp, CustomerMainActivity.this,"HelveticaNeue.ttf");
			CommonUtility.setFont(findViewById(R.id.copy_right_txt),CustomerMainActivity.this, "HelveticaNeue.ttf");
			
			CommonUtility.setFont(txtConfirmHeading,CustomerMainActivity.this,"Helvetica Bold.ttf");
			CommonUtility.setFont(findViewById(R.id.waiting_confirmed_heading),CustomerMainActivity.this,"Helvetica Bold.ttf");
			
			CommonUtility.setFont(findViewById(R.id.btnRewards),CustomerMainActivity.this,"HelveticaNeue.ttf");
			CommonUtility.setFont(txtRewards,CustomerMainActivity.this,"HelveticaNeue.ttf");;
			
			TextView copy_right_txtView = (TextView) findViewById(R.id.copy_right_txt);
			
			// A local service URL or a non-production build gets its own footer string; a
			// production build keeps the layout's text.
			if (Constant.SERVICE_URL.contains("http://192.168.0.52:8081")) 
			{
				copy_right_txtView.setText(R.string.copy_right_txt_local);
			}
			else  if(AutocabUtility.isProductionBuild() == false)
					copy_right_txtView.setText(R.string.copy_right_txt_staging);
		}

	/**
	 * Finds and wires every view: search field, menu drawer, driver panel, map listeners and
	 * buttons. It ends by asking the server for the current ride status with a progress dialog.
	 */
	public void setUpUI() {

		btnSetting = (ImageButton) findViewById(R.id.btnSetting);

		txtView_nearestauto = (TextView) findViewById(R.id.txtView_nearestauto);
		pickupPinImageView = (ImageView) findViewById(R.id.pickupPinImageView);
		locationCounterTextView = (TextView) findViewById(R.id.locationCounterTextView);
		rideStatusTextView = (TextView) findViewById(R.id.rideStatusTextView);

		img_netupdate = (ImageView) findViewById(R.id.img_netupdate);
		autocompleteContainerLinearLayout = (LinearLayout) findViewById(R.id.autocompleteContainerLinearLayout);

		setPickupInstructionTextView = (TextView) findViewById(R.id.setPickupInstructionTextView);

		CommonUtility.setFont(findViewById(R.id.pickup_textView), this, "Helvetica Bold.ttf");
		CommonUtility.setFont(txtView_nearestauto, this, "HelveticaNeue.ttf");

		// Threshold 0 lets suggestions appear before any character is typed.
		autoCompView = (InstantAutoComplete) findViewById(R.id.autocomplete);
		CommonUtility.setFont(autoCompView, this, "HelveticaNeue.ttf");
		autoCompView.setThreshold(0);
		int screenWidth = CommonUtility.getScreenWidth(this);
		// Drop-down width is the screen width minus 20, in pixels; a 1080-wide screen gives 1060.
		autoCompView.setDropDownWidth(screenWidth - 20);

		btnCancelRide_confirm = (ImageButton) findViewById(R.id.btnCancelRide_confirm);

		rideWaitingProgressBar = (ProgressBar) findViewById(R.id.rideWaitingProgressBar);

		slide_me = new SimpleSideDrawer(this);

		// The right menu layout must be attached before the menu buttons below can be found
		// through slide_me.
		slide_me.setRightBehindContentView(R.layout.right_menu);
		btnUpdateNo = (Button) slide_me.findViewById(R.id.btnChangePhoneNo);
		btnRecentRides = (Button) slide_me.findViewById(R.id.btnRecentRide);
		btnPromotions = (Button) slide_me.findViewById(R.id.btnPromotions);
		btnRateCard = (Button) slide_me.findViewById(R.id.btnRateCard);
		btnShareApp = (Button) slide_me.findViewById(R.id.btnShareApp);
		btnContactUs = (Button) slide_me.findViewById(R.id.btnContactUs);

		txtLicentNo = (TextView) findViewById(R.id.textview_licenceno);
		txtDriverName = (TextView) findViewById(R.id.textview_drivername);

		txtRewards = (TextView) findViewById(R.id.txtRewards);

		CommonUtility.setFont(txtLicentNo, this, "HelveticaNeue.ttf");
		CommonUtility.setFont(txtDriverName, this, "HelveticaNeue.ttf");

		txtConfirmHeading = (TextView) findViewById(R.id.confirmed_heading);

		btnCallDriver_confirm = (ImageButton) findViewById(R.id.btnCallDriver_confirm);

		txtTimeremaied = (TextView) findViewById(R.id.textview_time);
		txtRemainingTimeUnit = (TextView) findViewById(R.id.txtRemainingTimeUnit);

		CommonUtility.setFont(txtTimeremaied, this, "MyriadPro-Regular.otf");
		CommonUtility.setFont(txtRemainingTimeUnit, this, "MyriadPro-Regular.otf");

		ratingBarRide = (RatingBar) findViewById(R.id.ratingBar1);

		autocompleteCancelButton = (ImageButton) findViewById(R.id.autocompleteCancelButton);
		closesearch_imageButton = (ImageButton) findViewById(R.id.closesearch_imageButton);
		rLayout_confirm = (RelativeLayout) findViewById(R.id.confirmed_request_layout);

		// Suggestions come from PlacesAutoCompleteAdapter, which is narrowed below once the
		// device's region is known.
		adapter = new PlacesAutoCompleteAdapter(this, R.layout.list_item);

		// These fields are a snapshot taken once at setup and don't follow the clock afterwards.
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);

		String tempCity = CommonUtility.getApplicationPreferences(getApplicationContext(), "srcCity");
		String tempState = CommonUtility.getApplicationPreferences(getApplicationContext(), "srcState");
		String tempCountry = CommonUtility.getApplicationPreferences(getApplicationContext(), "srcCountry");
		// "0" is the stored value for an unset preference. The search adapter is narrowed to a
		// region only when both city and state are known; country is not checked.
		if (!tempCity.equals("0") && !tempState.equals("0")) {
			adapter.setCity(tempCity);
			adapter.setState(tempState);
			adapter.setCountry(tempCountry);
		}

		autoCompView.setAdapter(adapter);

		// A picked suggestion starts the address lookup straight away.
		autoCompView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// Adapter items must be Strings or this cast throws.
				String searchText = (String) arg0.getItemAtPosition(arg2);

				processSearchText(searchText);

			}
		});

		// The keyboard's Done key submits the typed text.
		autoCompView.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Only the Done action is consumed. Other actions return false so the default
				// editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String searchText = autoCompView.getText().toString();

					searchText = searchText.trim();

					// Whitespace-only input counts as empty. processSearchText() receives the text
					// as typed, not trimmed.
					if (searchText.equals("")) {

						CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert",
								"Please enter location.");

					} else {
						processSearchText(autoCompView.getText().toString());
					}

					return true;
				}

				return false;
			}
		});
		// Touch listener shared by the search field and the close button. It acts on release, not
		// on press.
		OnTouchListener ontouchListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int maskedAction = event.getActionMasked();

				switch (maskedAction) {
					case MotionEvent.ACTION_DOWN:
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_CANCEL:

						// Remember the text shown before editing starts so cancel can restore it
						if (!autoCompView.getText().toString().equals("")
								&& autocompleteCancelButton.getVisibility() == View.GONE) {
							previousAutocompleteString = autoCompView.getText().toString();
						}

						if (v == autoCompView) {

							isUserTypingInSearchBar = true;

							autocompleteCancelButton.setVisibility(View.VISIBLE);

							btnSetting.setEnabled(false);
							if (autoCompView.getText().toString().equals("")) {
								// With an empty field, suggestions are shown at once, without
								// waiting for typing.
								autoCompView.showDropDown();
							}

						} else if (v == closesearch_imageButton) {
							// While a ride is running, the search text is kept.
							if (!AutocabUtility.isRideRunning(getApplicationContext()))
								CommonUtility.setAutoCompleteText(CustomerMainActivity.this, autoCompView, "");
						}
						break;
				}
				// Returning false leaves normal touch handling (focus, cursor, clicks) to the
				// view. This listener is shared by the search field and the close button and
				// branches on v.
				return false;
			}
		};

		autoCompView.setOnTouchListener(ontouchListener);
		closesearch_imageButton.setOnTouchListener(ontouchListener);

		// Cancel ends a search edit: the text is restored, the keyboard closed, and the settings
		// button and pickup updates unlocked.
		autocompleteCancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				CommonUtility.setAutoCompleteText(CustomerMainActivity.this, autoCompView, previousAutocompleteString);
				autocompleteCancelButton.setVisibility(View.GONE);

				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// The button's window token identifies the same window as the search field, so
				// this hides the keyboard opened for it.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				btnSetting.setEnabled(true);
				isUserTypingInSearchBar = false;

			}
		});

		// getMap() can return null if the map isn't available. Map setup is then skipped and no
		// map listeners are registered.
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		if (mMap != null) {
			setupGoogleMap();
		}

		// Settings menu buttons start disabled while the drawer is closed.
		enableDisbaleSettingButtons(false);

		// Each menu button closes the drawer, locks the menu buttons again and opens its screen.
		btnRecentRides.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				slide_me.closeRightSide();
				enableDisbaleSettingButtons(false);
				startActivity(new Intent(CustomerMainActivity.this, RecentRideActivity.class));

			}
		});
		btnPromotions.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				slide_me.closeRightSide();
				enableDisbaleSettingButtons(false);
				// Static promo state is cleared before each launch so an earlier code doesn't
				// carry over.
				PromoCodeActivity.promoCodeFlag = false;
				PromoCodeActivity.promoCode = null;
				startActivity(new Intent(CustomerMainActivity.this, PromoCodeActivity.class));
			}
		});

		btnRateCard.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				slide_me.closeRightSide();
				enableDisbaleSettingButtons(false);
				startActivity(new Intent(CustomerMainActivity.this, NewRateCardActivity.class));

			}
		});

		btnUpdateNo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(CustomerMainActivity.this, UpdateCellNo.class));
				enableDisbaleSettingButtons(false);
				slide_me.closeRightSide();

			}
		});

		// Contact Us closes the drawer and opens an email chooser.
		btnContactUs.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				slide_me.closeRightSide();

				sendContactEmail(null);

			}

		});

		// Share first fetches the user's shareable promo code; shareApp runs only when one is
		// found.
		btnShareApp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ui_action",
						"button_press", "Share Promo Code");

				GetPromoTextAsync getPromoTextTask = new GetPromoTextAsync(true);
				getPromoTextTask.execute();

			}
		});

		// Calls the driver's number stored in rideInfo.
		btnCallDriver_confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String rideInfo = CommonUtility.getApplicationPreferences(getApplicationContext(), "rideInfo");
				// "rideInfo" holds the ride JSON, or "0" when there is no ride; cancelRide()
				// resets it to "0". Malformed JSON is only logged, and an empty driverContact
				// places no call.
				if (!rideInfo.equals("0")) {
					try {
						JSONObject jsonRideInfoObject = new JSONObject(rideInfo);
						String driverPhoneNumber = CommonUtility.getStringFromJsonObject(jsonRideInfoObject,
								"driverContact");
						if (!driverPhoneNumber.equals("")) {

							AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View",
									"ui_action", "button_press", "Called Driver");

							CommonUtility.callPhoneNumber(CustomerMainActivity.this, driverPhoneNumber);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		rLayout_waiting = (RelativeLayout) findViewById(R.id.waiting_request_layout);
		// Consume all touches so they don't reach the views behind the waiting panel
		rLayout_waiting.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}

		});
		textview_rideId = (TextView) findViewById(R.id.textview_rideId);

		// Both ride panels start hidden; the status task started at the end of this method shows
		// one if a ride exists.
		rLayout_confirm.setVisibility(View.GONE);
		rLayout_waiting.setVisibility(View.GONE);

		// With a stored current address, the search adapter is narrowed to the device's city,
		// state and country.
		if (!CommonUtility.getApplicationPreferences(this, "currentAdress").equals("0")) {
			String currCity = CommonUtility.getApplicationPreferences(this, "srcCity");
			String currState = CommonUtility.getApplicationPreferences(this, "srcState");

			String currCountry = CommonUtility.getApplicationPreferences(this, "srcCountry");
			firstTime = 0;

			adapter.setCity(currCity);
			adapter.setCountry(currCountry);
			adapter.setState(currState);

			// firstTime stays 0 only when a current address is stored and the search field holds
			// text other than "O" or "".
			if (autoCompView.getText().toString().equals("O") || autoCompView.getText().toString().length() == 0) {
				firstTime = 1;
			}
		} else
			firstTime = 1;

		// Settings opens or closes the right drawer, and fetches the reward balance when opening
		// it.
		btnSetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is read before it is flipped below, so rewards are fetched on the click
				// that opens the menu. It starts true, as the menu starts closed.
				if (isRightMenuClosed) {
					btnSetting.setBackgroundResource(R.drawable.forward_btn);
					GetCustomerRewardAsync rewardTask = new GetCustomerRewardAsync(false);
					rewardTask.execute();
				} else
					btnSetting.setBackgroundResource(R.drawable.setting_btn);

				slide_me.isClosed();
				isRightMenuClosed = isRightMenuClosed == true ? false : true;
				enableDisbaleSettingButtons(true);
				slide_me.toggleRightDrawer();

				enableDisbaleSettingButtons(true);
				slide_me.toggleRightDrawer();

			}
		});

		// Applies the same rule again after the branch above, so an empty or "O" field always
		// leaves firstTime at 1.
		if (autoCompView.getText().toString().equals("O") || autoCompView.getText().toString().length() == 0) {
			firstTime = 1;
		}

		// Setup ends by fetching the ride status with a dialog; its reply restores any ride panel.
		GetCurrentStatusAsync getCurrentStatusAsyncTask = new GetCurrentStatusAsync(true);
		getCurrentStatusAsyncTask.execute();
	}

	/**
	 * Called only with a non-null map. It turns on the location dot and registers the location,
	 * camera, click, info window and load listeners.
	 */
	void setupGoogleMap() {
		mMap.setMyLocationEnabled(true);

		// Each device fix is stored and passed to onLocationChanged.
		mMap.setOnMyLocationChangeListener(new OnMyLocationChangeListener() {

			@Override
			public void onMyLocationChange(Location location) {
				// While testDriverLocation is true, device location updates are ignored.
				if (!testDriverLocation) {

					// Coordinates are stored as strings by concatenation, so Double.toString
					// formatting applies; a latitude of 0.0001 is saved as "1.0E-4". They are
					// written before onLocationChanged() is called.
					CommonUtility.setApplicationPreferences(getApplicationContext(), "srcLong",
							location.getLongitude() + "");
					CommonUtility.setApplicationPreferences(getApplicationContext(), "srcLat",
							location.getLatitude() + "");
					onLocationChanged();
				}

			}
		});
		// Applies the default zoom now; onMapLoaded applies it again once the map is ready.
		setDefaultMapZoom();
		// If the static popupAdapter is still null here, the map uses its default info window.
		mMap.setInfoWindowAdapter(popupAdapter);
		mMap.setOnCameraChangeListener(new OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				// While the pickup pin is being dragged, restart the delayed pickup relocation
				if (isdragingmarkerStarted) {
					// Debounce: each camera move while the pin is dragged cancels the pending
					// relocation and schedules it again, so it runs 5000 ms after the last move.
					// pickupLocationHandler must be set before dragging starts.
					pickupLocationHandler.removeCallbacks(runnablePickupLocation);
					pickupLocationHandler.postDelayed(runnablePickupLocation, 5000L);
				}
			}
		});

		mMap.setOnMapClickListener(new OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				// The pickup info window opens only when a pickup marker exists and neither ride
				// panel is showing.
				if (pickupMarker != null)

					if (rLayout_waiting.getVisibility() != View.VISIBLE && rLayout_confirm.getVisibility() != View.VISIBLE)
						pickupMarker.showInfoWindow();

			}
		});

		// Tapping the pickup info window enters manual pin placement.
		mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				// Without connectivity, pin-placement mode is never entered.
				if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
					CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert",
							getResources().getString(R.string.network_error));
				} else if (marker.getTitle() != null) {

					// Only a marker with exactly this title enters pin-placement mode; the text
					// must match the title given to the marker.
					if (marker.getTitle().equals("Tap To Set Pickup Location")) {

						CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "showRestrictedCityAlert",
								"NO");

						AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ui_action",
								"button_press", "Set Location Marker");

						// Keeps the current zoom while centering on the marker, so entering pin
						// mode doesn't change the scale.
						zoomLevel = mMap.getCameraPosition().zoom;
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoomLevel));
						popupAdapter.isClicked = true;
						pickupPinImageView.setVisibility(View.VISIBLE);
						btnSetting.setEnabled(false);
						// The marker is removed so the fixed centre pin can take its place while
						// the map is panned.
						marker.remove();
						isdragingmarkerStarted = true;
						AutocabUtility.enableDisableVehicleInteraction(false);
						pickupMarker = null;
						autoCompView.setEnabled(false);

						autocompleteCancelButton.setEnabled(false);
						closesearch_imageButton.setEnabled(false);

						isCurrentLocationSamePickupLocation = false;
						if (autocompleteCancelButton.getVisibility() == View.VISIBLE) {
							// performClick() runs the click listener even though this button was
							// disabled just above, so any search edit in progress is undone and
							// the keyboard hidden. The listener enables the settings button, which
							// stays off while the pin is placed.
							autocompleteCancelButton.performClick();
							btnSetting.setEnabled(false);
						}
						autocompleteContainerLinearLayout.setVisibility(View.GONE);
						findViewById(R.id.pickup_textView).setVisibility(View.GONE);
						setPickupInstructionTextView.setVisibility(View.VISIBLE);

						// The marker reference is dropped before the map is cleared, so no stale
						// pickupMarker outlives clear().
						mMap.clear();

						// No relocation while the user is choosing a pin; PickupMarkerAsync
						// restarts the timer once the pin is placed.
						onOffRelocatePickupLocationTimer(false);
					}

				}

			}
		});

		mMap.setOnMarkerClickListener(new OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(final Marker marker) {

				// Returning true consumes marker taps, which suppresses the map's default
				// centering and info window. Info windows open only from map taps.
				return true;
			}

		});

		mMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				// Zoom is applied again once the map has finished loading.
				setDefaultMapZoom();
			}
		});

	}

	/**
	 * The analytics event is sent before the ride state is cleared.
	 */
	public void logCancelRideToGA() {

		AutocabUtility.sendEventToGoogleAnalytics(this, "Map View", "ui_action", "button_press", "Cancel Ride");

		cancelRide();
	}

	/**
	 * Clears the stored ride state first ("isRideStarted", "isRideRunning" and "rideInfo" go back
	 * to "false"/"0"), then resets the panels, search field and map to the idle screen.
	 */
	public void cancelRide() {

		CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideStarted", "false");
		CommonUtility.setApplicationPreferences(getApplicationContext(), "isRideRunning", "false");
		rideConfirm = "normal";

		// Unlocks vehicles and the search field and hides the ride panels.
		enablePickBtns(true);
		// Goes back to polling nearby drivers, and status polling stops.
		onOffDriversTimer(true);
		onOffGetCurrentStatusTimer(false, false);

		btnCancelRide_confirm.setEnabled(true);

		rLayout_confirm.setVisibility(View.GONE);
		rLayout_waiting.setVisibility(View.GONE);

		autoCompView.setEnabled(true);
		Animation animation = AnimationUtils.loadAnimation(CustomerMainActivity.this, R.anim.slide_panel_anim);

		animation.cancel();

		// The pending cancel request is cleared so that onResume does not cancel again.
		RideCancellationActivity.cancelRide = false;
		CommonUtility.setApplicationPreferences(this, "rideInfo", "0");
		// Moves the pin back to the device location.
		moveToCurrentLocation_new();


		hideRideForRequestProgress();

		clearNearestDriverLabel();

		// The realtime subscription ends together with the ride.
		stopPubnubService();
	}

    /**
     * Returns null when offline, when there is no ride, when the server gives no response, on
     * those error codes, or on any exception.
     */
    public JSONObject getDriverLocation() {
        JSONObject jsonObject = null;
        try {
            if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
                return null;
            }

            ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
            String strRideInfo = CommonUtility.getApplicationPreferences(getApplicationContext(), "rideInfo");
            // A null or "0" rideInfo means there is no active ride, so there is no driver to
            // locate.
            if (strRideInfo == null || strRideInfo.equals("0")) {
                return null;
            }
            // rideInfo must be JSON with a "driverId"; otherwise the catch returns null.
            JSONObject rideInfoObj = new JSONObject(strRideInfo);

            paramList.add(new BasicNameValuePair("driverId", rideInfoObj.getString("driverId")));
            jsonObject = JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this, paramList,
                    "ACB_getDriverLocation_new");
            if (jsonObject == null)
                return null;

            // Error codes 9999 and 999 make the method return null. Other error codes are returned
            // to the caller unchanged.
            if (jsonObject.has("errorcode")) {
                String strErrorCode = jsonObject.getString("errorcode");
                if (strErrorCode.equals("9999") || strErrorCode.equals("999")) {
                    return null;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

	/**
	 * The result of getDistance is not used here; the ETA views are updated from inside
	 * getDistance.
	 */
	private class CalculateDistanceAsync extends AsyncTask<String, Void, String> {

		String srcLat;
		String srcLong;
		String destLat;
		String destLong;
		/**
		 * Keeps the four coordinates as strings, exactly as they will appear in the query.
		 */
		public CalculateDistanceAsync(String srcLat, String srcLong, String destLat, String destLong) {
			this.srcLat = srcLat;
			this.srcLong = srcLong;
			this.destLat = destLat;
			this.destLong = destLong;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {

			// The distance is computed on the background thread; this task's own callbacks do
			// nothing with it.
			getDistance(srcLat, srcLong, destLat, destLong);
			
			return null;
		}
		@Override
		protected void onPostExecute(final String result) {
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

    /**
     * Starts a background distance request from the pickup to the driver; the ETA view is updated
     * when it returns.
     */
    public void calculatedistance(String srclat, String srclong,
                                  String destlat, String destlong) {

        // Precondition: all four coordinates are non-null, since equals is called on them. Empty
        // coordinates or no connection skip the request.
        if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)
                || srclat.equals("") || srclong.equals("") || destlat.equals("")
                || destlong.equals("")) {
            return;
        }
        new CalculateDistanceAsync(srclat, srclong, destlat, destlong).execute();
    }

    // Function to calculate distance between source and Destination
    public String getDistance(String srcLat, String srcLong, String destLat,
                              String destLong) {

        // Response text, collected chunk by chunk below.
        StringBuffer contentBuffer = new StringBuffer();
        HttpResponse response = null;
        boolean isNetSlow = false;
        JSONObject outputjsonObject = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            // 20 s connect timeout and 19 s read timeout. Hitting either counts as a slow network
            // below.
            int timeoutConnection = 20000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 19000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpcl = new DefaultHttpClient(httpParameters);
            String url;
            // One origin and one destination, each "lat,long". For example
            // origins=12.9,77.5&destinations=13.0,77.6; the coordinates go into the query as
            // stored.
            String params = "origins=" + srcLat + "," + srcLong
                    + "&destinations=" + destLat + "," + destLong
                    + "&mode=driving&language=en-EN&sensor=false";

            url = Constant.GOOGLE_API_HOST + "/maps/api/distancematrix/json?" + params;
            HttpGet httpget = new HttpGet(url);
            response = httpcl.execute(httpget);
            HttpEntity result = response.getEntity();
            InputStream content = result.getContent();
            // Read buffer; each chunk is turned into text with the platform default charset.
            byte buf[] = new byte[5069];
            while (true) {
                int count = content.read(buf);
                if (count == -1) {
                    break;
                }
                contentBuffer.append(new String(buf, 0, count));
            }

            // A body that is not JSON throws and ends in the generic catch, which returns "".
            JSONObject jsonObject = new JSONObject(contentBuffer.toString());
            outputjsonObject = new JSONObject();

            if (jsonObject != null) {
                String status = jsonObject.getString("status");
                // REQUEST_DENIED and a failed element both give distance 0.0 and duration -1.0, so
                // callers can tell "no result" from a real zero. Any other top-level status leaves
                // the output as "{}".
                if (status.equals("REQUEST_DENIED")) {
                    outputjsonObject.put("distance", 0.0);
                    outputjsonObject.put("duration", -1.0);
                } else if (status.equals("OK")) {
                    JSONArray rows = jsonObject.getJSONArray("rows");
                    // Single origin and single destination, so row 0, element 0 is the only
                    // result.
                    JSONObject individualRecord = rows.getJSONObject(0);
                    JSONArray jsonarrElements = individualRecord.getJSONArray("elements");
                    JSONObject distObj = jsonarrElements.getJSONObject(0);
                    String distCalStatus = distObj.getString("status");
                    // Example: an element with distance.value 5200 and duration.value 780 gives
                    // {"distance":5200,"duration":780,...}. In the Distance Matrix API these
                    // values are metres and seconds.
                    if (distCalStatus.equals("OK")) {
                        JSONObject totalDistance = distObj.getJSONObject("distance");
                        JSONObject totalDuration = distObj.getJSONObject("duration");
                        outputjsonObject.put("distance_text", totalDistance.get("text"));
                        outputjsonObject.put("distance", totalDistance.get("value"));
                        outputjsonObject.put("duration", totalDuration.get("value"));
                        outputjsonObject.put("duration_text", totalDuration.get("text"));

                        final String textDuration = totalDuration.getString("value");
                        // getDistance runs on the AsyncTask worker thread, so the views are
                        // updated through post on the UI thread.
                        txtTimeremaied.post(new Runnable() {
                            @Override
                            public void run() {
                                float time = Float.parseFloat(textDuration);
                                String durationMinutes = LocationHelper.getDurationMinutes(CustomerMainActivity.this,
                                        time);
                                // Once the driver has arrived, the ETA is shown as "0" whatever
                                // the computed duration.
                                if (driverArrived) {
                                    setEtaAfterRideAccept("0");
                                } else {
                                    setEtaAfterRideAccept(durationMinutes);
                                }

                                // Only exactly "1" takes the singular unit; "0" and larger values
                                // show "Minutes".
                                if (durationMinutes.equals("1")) {
                                    txtRemainingTimeUnit.setText("Minute");
                                } else {
                                    txtRemainingTimeUnit.setText("Minutes");
                                }

                            }
                        });

                    } else {
                        outputjsonObject.put("distance", 0.0);
                        outputjsonObject.put("duration", -1.0);
                    }
                }
            }
        } catch (ConnectTimeoutException ce) {
            ce.printStackTrace();
            isNetSlow = true;
        } catch (SocketTimeoutException se) {
            se.printStackTrace();
            isNetSlow = true;
        } catch (UnknownHostException ue) {
            ue.printStackTrace();
            isNetSlow = true;
        } catch (SocketException se) {
            se.printStackTrace();
            isNetSlow = true;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // Reports whether this request was slow, so the network indicator can change.
        JsonPostRequestServices.updateNetPerformance(isNetSlow);
        // Callers get "" on any failure and a JSON string otherwise.
        if (isNetSlow) {
            return "";
        } else {
            return outputjsonObject.toString();
        }
    }

    /**
     * Plain message dialog whose OK button opens the rating and payment dialog for the ride.
     */
    public void showCompletionAlert(String message, String title,
                                    final String rideid, final String fare, final String distance,
                                    final JSONObject receivedObject) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the rating and payment dialog is reached only through OK.
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                createCompletionRatingAlert(rideid, fare, distance,
                        receivedObject);
                dialog.cancel();

            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Builds the completion dialog with from and to addresses, time, distance, fare, payment
     * buttons and rating. Rating stays locked until a payment choice or a zero fare enables it.
     */
    public void createCompletionRatingAlert(final String rideid,
                                            String fare, String distance, JSONObject receivedObject) {

        rideCompleteDialog = new Dialog(CustomerMainActivity.this,
                android.R.style.Theme_Translucent_NoTitleBar);
        rideCompleteDialog.setContentView(R.layout.new_completeride_alert_layout);
        TextView fromStreetlbl = (TextView) rideCompleteDialog
                .findViewById(R.id.textView_fromstreet);
        TextView fromCitylbl = (TextView) rideCompleteDialog
                .findViewById(R.id.textView_fromcitystate);
        RelativeLayout generatedIdLayout = (RelativeLayout) rideCompleteDialog.findViewById(R.id.generatedIdLayout);
        // The ride id row stays visible only when the message carries "generatedRideId".
        generatedIdLayout.setVisibility(View.VISIBLE);

        if (receivedObject != null && receivedObject.has("generatedRideId")) {

            generatedIdLayout.setVisibility(View.VISIBLE);
            TextView txtGeneratedId = (TextView) rideCompleteDialog.findViewById(R.id.txtGeneratedId);
            try {
                txtGeneratedId.setText(getResources().getString(R.string.ride_id) + " " + receivedObject.getString("generatedRideId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            generatedIdLayout.setVisibility(View.GONE);
        }

        TextView toStreetlbl = (TextView) rideCompleteDialog
                .findViewById(R.id.textView_tostreet);
        TextView toCitylbl = (TextView) rideCompleteDialog
                .findViewById(R.id.textView_tocitystate);
        TextView timelbl = (TextView) rideCompleteDialog
                .findViewById(R.id.txtTime);
        TextView distancelbl = (TextView) rideCompleteDialog
                .findViewById(R.id.txtDistance);
        TextView farelbl = (TextView) rideCompleteDialog
                .findViewById(R.id.txtFare);
        payByTextView = (TextView) rideCompleteDialog.findViewById(R.id.payByTextView);
        paidMessageLbl = (TextView) rideCompleteDialog.findViewById(R.id.paidMessageLbl);

        // The fare is rendered as HTML, so markup in the server text is applied.
        farelbl.setText(Html.fromHtml(fare));
        distancelbl.setText(distance);

        btnRateDriver = (ImageButton) rideCompleteDialog.findViewById(R.id.btnRateDrive);
        btnCancelDriverRating = (ImageButton) rideCompleteDialog.findViewById(R.id.btnCancel);
        driverRatingBar = (RatingBar) rideCompleteDialog.findViewById(R.id.ratingBar1);
        payByCashButton = (Button) rideCompleteDialog.findViewById(R.id.payByCashButton);
        payByPayTmButton = (Button) rideCompleteDialog.findViewById(R.id.payByPayTmButton);

        // Rating stays disabled at alpha 0.6 until the bar is above 0, so a zero rating cannot be
        // posted.
        btnRateDriver.setEnabled(false);
        CommonUtility.setButtonAlpha(btnRateDriver, 0.6f);
        driverRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                if (rating > 0) {
                    btnRateDriver.setEnabled(true);
                    CommonUtility.setButtonAlpha(btnRateDriver, 1.0f);
                } else {
                    btnRateDriver.setEnabled(false);
                    CommonUtility.setButtonAlpha(btnRateDriver, 0.6f);
                }
            }
        });
        // set custom fonts
        CommonUtility.setFont(rideCompleteDialog.findViewById(R.id.textView_from), CustomerMainActivity.this, "Helvetica Bold.ttf");
        CommonUtility.setFont(rideCompleteDialog.findViewById(R.id.textView_to), CustomerMainActivity.this, "Helvetica Bold.ttf");
        CommonUtility.setFont(fromStreetlbl, CustomerMainActivity.this, "HelveticaNeue.ttf");
        CommonUtility.setFont(fromCitylbl, CustomerMainActivity.this, "HelveticaNeue.ttf");
        CommonUtility.setFont(toStreetlbl, CustomerMainActivity.this, "HelveticaNeue.ttf");
        CommonUtility.setFont(toCitylbl, CustomerMainActivity.this, "HelveticaNeue.ttf");
        CommonUtility.setFont(timelbl, CustomerMainActivity.this, "Helvetica Bold.ttf");
        CommonUtility.setFont(distancelbl, CustomerMainActivity.this, "Helvetica Bold.ttf");
        CommonUtility.setFont(farelbl, CustomerMainActivity.this, "Helvetica Bold.ttf");
        CommonUtility.setFont(rideCompleteDialog.findViewById(R.id.thank_textView), CustomerMainActivity.this, "Helvetica Bold.ttf");
        CommonUtility.setFont(payByTextView, CustomerMainActivity.this, "Helvetica Bold.ttf");

        String srcStreetStr = CommonUtility.getStringFromJsonObject(receivedObject, "srcStreet");
        String srcCityStr = CommonUtility.getStringFromJsonObject(receivedObject, "srcCity");
        String srcStateStr = CommonUtility.getStringFromJsonObject(receivedObject, "srcState");
        // Address parts that were null show up as "null" text; both forms are removed before
        // display.
        srcStreetStr = srcStreetStr.replace(", null", "");
        srcStreetStr = srcStreetStr.replace(" null", "");

        fromStreetlbl.setText(srcStreetStr);

        String destStreetStr = CommonUtility.getStringFromJsonObject(receivedObject, "destStreet");
        String destCityStr = CommonUtility.getStringFromJsonObject(receivedObject, "destCity");
        String destStateStr = CommonUtility.getStringFromJsonObject(receivedObject, "destState");
        destStreetStr = destStreetStr.replace(", null", "");
        destStreetStr = destStreetStr.replace(" null", "");
        toStreetlbl.setText(destStreetStr);
        // City and state are joined with ", "; for example "Pune" and "MH" show as "Pune, MH".
        toCitylbl.setText(destCityStr + ", " + destStateStr);

        fromCitylbl.setText(srcCityStr + ", " + srcStateStr);

        // The time shown is when the dialog is built, not a time taken from the ride data.
        Date date = new Date();
        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");
        String rideTime = sdfTime.format(date);

        timelbl.setText(rideTime);

        btnRateDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating float is sent as text, e.g. 4.0 becomes "4.0".
                postDriverRating(rideid, "" + driverRatingBar.getRating());
                CommonUtility.dismissDialog(rideCompleteDialog);
                // The field is cleared after dismissing so other code can see that no completion
                // dialog is open.
                rideCompleteDialog = null;
            }
        });
        btnCancelDriverRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtility.dismissDialog(rideCompleteDialog);
                rideCompleteDialog = null;
            }
        });

        // Cash is saved locally as a pending cash entry and then sent to the server; the update
        // task posts cash as "Success".
        payByCashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
                    return;
                }
                // Hidden buttons are ignored so a stale click cannot record a payment.
                if (payByCashButton.getVisibility() == View.GONE) {
                    return;
                }
                // The payment is marked completed locally before the server call; the server entry
                // is still sent as "Pending".
                CommonUtility.setApplicationPreferences(CustomerMainActivity.this.getApplicationContext(),
                        "isPaymentCompleted", "true");
                isPaymentSuccessful = false;
                // Any PayTm transaction pending for this ride is dropped once cash is chosen, and
                // the order id is cleared with it.
                PayTmUtility.removeCurrentPendingTransactions(payTmRideId);
                paidMessageLbl.setText("You have paid by Cash");
                enableRatingButtons(true);
                payTmOrderId = null;

                JSONObject paymentInfoObj = new JSONObject();
                try {
                    paymentInfoObj.put("rideId", payTmRideId);
                    paymentInfoObj.put("paymentMode", "Cash");
                    paymentInfoObj.put("paymentStatus", "Pending");
                    PayTmUtility.updateCashObjectByRideId(payTmRideId, paymentInfoObj);

                    new UpdatePaymentStatusAsync(true, payTmRideId,
                            null, "Cash").execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Wallet payment first asks the server for an order id; UpdatePaymentStatusAsync then
        // starts the wallet transaction with it.
        payByPayTmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
                    return;
                }
                if (payByPayTmButton.getVisibility() == View.GONE) {
                    return;
                }
                // PayTm proceeds only while both payment choices are still visible.
                if (payByCashButton.getVisibility() == View.GONE) {
                    return;
                }
                isPaymentSuccessful = false;
                PayTmUtility.removeCurrentPendingTransactions(payTmRideId);
                // Payment buttons are disabled so a second tap cannot start another request.
                enablePaymentButtons(false);
                payTmOrderId = null;

                new UpdatePaymentStatusAsync(true, payTmRideId,
                        null, "PayTm").execute();
            }
        });


        // Not cancelable, so only rating, cancel or a payment choice act on it.
        rideCompleteDialog.setCancelable(false);
        rideCompleteDialog.show();

        // The order id is cleared for each new completion dialog, so no earlier order carries
        // over.
        payTmOrderId = null;

        String amount = CommonUtility.getStringFromJsonObject(receivedObject, "amount");
        // The test flag forces the fare to 2 and shows that value in the fare label.
        if (testPaytm) {
            amount = "2";
            farelbl.setText("" + amount);
        }
        paidMessageLbl.setText("");
        // A zero fare needs no payment, so rating is enabled at once. Any other amount keeps
        // rating disabled until a payment choice enables it. A non-numeric amount makes parseFloat
        // throw.
        if (amount != null && Float.parseFloat(amount) == 0) {
            enableRatingButtons(true);
        } else {
            enableRatingButtons(false);
        }
        // Kept on the activity so later payment handling can read this ride's data.
        this.receivedObject = receivedObject;
    }

    public void postDriverRating(final String rideid, final String rating) {

        // The rating is posted on a separate thread so the network call does not block the UI; its
        // response is not read.
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View",
                        "ui_action", "button_press", "Driver Rating");
                ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
                paramList.add(new BasicNameValuePair("rating", rating));
                paramList.add(new BasicNameValuePair("reasonForCancel", ""));
                paramList.add(new BasicNameValuePair("rideId", rideid));
                paramList.add(new BasicNameValuePair("userType", "1"));
                paramList.add(new BasicNameValuePair("email", CommonUtility.getApplicationPreferences(getApplicationContext(),
                        "email")));

                JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this,
                        paramList, "ACB_setCustRating");
            }
        });
        thr.start();

    }

    /**
     * true stops driver tracing and polls nearby drivers every 30 s. false stops that poll and
     * starts tracing the assigned driver once per ride.
     */
    public void onOffDriversTimer(boolean isTimerOn) {
        if (isTimerOn) {
            // Clearing the shared marker makes the next trace draw a new driver marker.
            AutocabUtility.driverMarker = null;
            // Removing before postDelayed keeps at most one pending copy of each runnable, however
            // often the timer is switched on.
            getDriverLocationHandler
                    .removeCallbacks(runnableDriverLocationTracing);
            isDriverLocationTimerStarted = false;
            driversAroundMeHandler.removeCallbacks(runnableDriversArroundMe);
            isGetAutoCabWebserviceRunning = false;
            driversAroundMeHandler.postDelayed(runnableDriversArroundMe,
                    30000L);
            return;
        }
        driversAroundMeHandler.removeCallbacks(runnableDriversArroundMe);
        // Tracing starts once a ride; the flag stays true until the timer is switched on again (the
        // ride is over), so later calls only stop the drivers-around poll.
        if (!isDriverLocationTimerStarted) {
            getDriverLocationHandler
                    .removeCallbacks(runnableDriverLocationTracing);

            String etaRideIdStr = CommonUtility.getApplicationPreferences(CustomerMainActivity.this,
                    "etaRideId");
            // Precondition: the "etaRideId" preference must hold an integer, or parseInt throws
            // here.
            int etaRideId = Integer.parseInt(etaRideIdStr);

            // rideId from the stored rideInfo. A non-numeric id throws NumberFormatException here.
            String strRideId = AutocabUtility.getValueFromRideInfo(CustomerMainActivity.this, "rideId");
            // With no rideId in rideInfo, rId stays 0 and is compared against the stored ETA ride
            // id as is.
            int rId = 0;
            if (strRideId != null) {
                rId = Integer.parseInt(strRideId);
            }
            // A ride whose id differs from the stored ETA ride waits 30 s before the first trace;
            // the matching ride is traced at once.
            if (rId != etaRideId) {
                getDriverLocationHandler.postDelayed(
                        runnableDriverLocationTracing,
                        30000L);
            } else {
                Log.d("paytm_test", "called runnableDriverLocationTracing, rId " + rId +
                        ", etaRideId " + etaRideId + ", strRideId " + strRideId);
                isDriverLocationTimerStarted = true;
                getDriverLocationHandler.post(runnableDriverLocationTracing);
            }
            isDriverLocationTimerStarted = true;
        }
    }

    /**
     * Switches the 20 s status poll. false stops it. true restarts it: always when
     * checkIsRunningRide is false, otherwise only while a ride is stored as running.
     */
    public void onOffGetCurrentStatusTimer(boolean isTimerOn, boolean checkIsRunningRide) {
        // Read before the branches. When checkIsRunningRide is true, polling continues only while
        // this preference equals "true"; a null value would throw on equals.
        String strCurrentStatusEnable = CommonUtility.getApplicationPreferences(getApplicationContext(), "isRideRunning");
        if (!isTimerOn) {
            getMyCurrentStatusHandler.removeCallbacks(runnableGetCurrentStatus);
            return;
        }

        // Without the running-ride check, the ride is marked running first, so later checked calls
        // keep polling every 20 s.
        if (!checkIsRunningRide) {
            CommonUtility.setApplicationPreferences(
                    getApplicationContext(),
                    "isRideRunning", "true");
            getMyCurrentStatusHandler.removeCallbacks(runnableGetCurrentStatus);
            getMyCurrentStatusHandler.postDelayed(runnableGetCurrentStatus,
                    20000L);
            return;
        }
        if (strCurrentStatusEnable.equals("true")) {
            getMyCurrentStatusHandler
                    .removeCallbacks(runnableGetCurrentStatus);
            getMyCurrentStatusHandler.postDelayed(runnableGetCurrentStatus,
                    20000L);
        } else {
            getMyCurrentStatusHandler
                    .removeCallbacks(runnableGetCurrentStatus);
        }
    }

    /**
     * Switches the one-shot timer that moves a hand-picked pickup back to the device after
     * relocatePickupToCurrentLocationTime.
     */
    public void onOffRelocatePickupLocationTimer(boolean isTimerOn) {
        if (isTimerOn) {
            relocatePickupLocationPinHandler
                    .removeCallbacks(runnableRelocatePickupLocation);
            // Removed before posting so switching on twice leaves a single pending relocation.
            relocatePickupLocationPinHandler.postDelayed(
                    runnableRelocatePickupLocation,
                    relocatePickupToCurrentLocationTime);
            return;
        }

        relocatePickupLocationPinHandler
                .removeCallbacks(runnableRelocatePickupLocation);
    }

    /**
     * Starts realtime updates for a ride. It creates the client once and schedules the repeating
     * PubnubAlarm broadcast.
     */
    private void startPubnubService() {
        // The existing Pubnub instance is kept across calls; only the alarm is rescheduled each
        // time.
        if (pubnub == null) {
            pubnub = new com.pubnub.api.Pubnub(Constant.PUBNUB_PUB_KEY, Constant.PUBNUB_SUB_KEY, "", false);
            Pubnub.onThisMachine(pubnub);
        }
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, PubnubAlarm.class);
        // Request code 4565 with FLAG_CANCEL_CURRENT replaces any earlier alarm intent for
        // PubnubAlarm, so repeated calls reschedule one alarm instead of stacking several.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 4565, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first broadcast fires immediately, then repeats every 1000 * 60 * 5 = 300000 ms (5
        // minutes). RTC_WAKEUP wakes the device for it.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 60 * 5, pendingIntent);
    }

    /**
     * Stops the realtime service and its alarm when no ride runs, and starts the background
     * location service instead.
     */
    private void stopPubnubService() {
        stopService(new Intent(this, PubnubService.class));
        startService(new Intent(this, GpsReadingService.class)); // no ride: slow background location
        // Also ends the separate push service process.
        killService();
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this, PubnubAlarm.class);
        // Request code 4565 and the PubnubAlarm intent must match those used when the alarm was
        // set, or neither cancel call finds it; FLAG_UPDATE_CURRENT returns the existing
        // PendingIntent when one matches.
        PendingIntent pi = PendingIntent.getActivity(this, 4565, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancels both the PendingIntent itself and any alarm still holding it, so the alarm
        // cannot fire the activity again.
        pi.cancel();
        am.cancel(pi);

        // Unsubscribes from the channel name kept in preferences, then drops the client so a
        // second call does nothing here.
        if (pubnub != null) {
            String channel_name = CommonUtility.getApplicationPreferences(
                    getApplicationContext(), "channel_name");
            pubnub.unsubscribe(channel_name);
            pubnub = null;
        }

    }

    /**
     * Starts the looping 60 s waiting bar on the waiting panel.
     */
    private void showRideForRequestProgress() {
        // Starts at most one timer; hideRideForRequestProgress cancels any earlier one before the
        // bar is reset to 0.
        if (isRideWaitingProgressStarted == false) {
            hideRideForRequestProgress();
            rideWaitingProgressBar.setProgress(0);
            isRideWaitingProgressStarted = true;
            // Runs for 60 s with one tick per second, so the bar runs from 0 to 60 to match
            // seconds waited.
            rideWaitingCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The cast applies before the division; with 45000 ms left this gives 60 - 45
                    // = 15.
                    rideWaitingProgressBar
                            .setProgress(60 - (int) millisUntilFinished / 1000);
                }

                @Override
                public void onFinish() {
                    rideWaitingProgressBar.setProgress(60);
                    // Restarting on finish makes the bar loop every 60 s until
                    // hideRideForRequestProgress cancels the timer.
                    rideWaitingCountDownTimer.start();
                }
            }.start();
        }
    }

    /**
     * Stops the waiting bar. It is posted to the UI thread, so it may be called from any thread,
     * and the bar keeps its last value.
     */
    private void hideRideForRequestProgress() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Clearing the flag lets the next showRideForRequestProgress create a fresh timer.
                isRideWaitingProgressStarted = false;
                if (rideWaitingCountDownTimer != null) {
                    rideWaitingCountDownTimer.cancel();
                }
            }
        });
    }

    /**
     * Image for a closed menu; showForwardImageOnSettingButton sets the open one.
     */
    public void showSettingImageOnSettingButton() {
        btnSetting.setBackgroundResource(R.drawable.setting_btn);
    }

    public void showForwardImageOnSettingButton() {
        btnSetting.setBackgroundResource(R.drawable.forward_btn);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens an analytics session each time the screen becomes visible; onStop ends it.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        // Sends the launch and register analytics events once; preference flags make later starts
        // skip them.
        logFlurryEvent();

    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean isFinishing() {
        return super.isFinishing();
    }

    /**
     * Delegates to AutocabUtility with the application context.
     */
    public void playAlertSound() {
        AutocabUtility.playAlertSound(getApplicationContext());
    }

    /**
     * Only zooms when the map is zoomed out below level 12, and then sets level 15. When "srcLong"
     * is stored as anything other than "0", it centres on the current location; otherwise it keeps
     * the current camera target.
     */
    public void setDefaultMapZoom() {
        if (!CommonUtility.getApplicationPreferences(getApplicationContext(),
                "srcLong").equals("0")) {

            // For example, with the camera at zoom 10 it moves to this point at zoom 15, while at
            // zoom 13 the camera stays where it is.
            LatLng currentLatLng = AutocabUtility
                    .getCurrentLocationLatLong(getApplicationContext());

            if (mMap != null && mMap.getCameraPosition().zoom < 12) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng,
                        15));
            }
        } else {
            if (mMap != null && mMap.getCameraPosition().zoom < 12) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        mMap.getCameraPosition().target, 15));
            }
        }
    }

    private void initNetPerformanceHandler() {
        // Assigned to a static field so other classes can post to it. msg.what 1 shows the green
        // bulb, 2 shows the red bulb, and any other value is ignored. The no-argument Handler
        // binds to the looper of the thread that calls this method.
        netPerformanceHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        img_netupdate.setImageResource(R.drawable.green_bulb);
                        break;

                    case 2:
                        img_netupdate.setImageResource(R.drawable.red_bulb);
                        break;

                    default:
                        break;
                }

            }

        };

    }

    /**
     * Handles a ride-complete message. The full completion flow runs at most once per ride, and
     * the payment flag is only re-read from the message while the stored flag is still false.
     */
    public void rideCompletePubnub(JSONObject receivedObject) {
        Boolean isPaymentCompleted = false;

        try {
            // A message without "rideId" throws, and nothing below runs.
            String rideid = receivedObject.getString("rideId");
            // Stored flag. A completed payment keeps a repeated completion message from opening
            // the dialog again.
            isPaymentCompleted = CommonUtility.getBoolValueFromPreference(this,
                    "isPaymentCompleted");

            String paymentStatus = CommonUtility.getStringFromJsonObject(
                    receivedObject, "paymentStatus");
            String paymentMethod = CommonUtility.getStringFromJsonObject(
                    receivedObject, "paymentMethod");

            Log.e("paytm_test", "receivedObject " + receivedObject.toString());

            // A missing or empty status counts as "Pending", so it is stored as not paid.
            if (paymentStatus.equals("")) {
                paymentStatus = "Pending";
            }
            if (paymentMethod.equals("")) {
            }

            if (isPaymentCompleted == false) {
                // Only "Success" or "TXN_SUCCESS", in any case, mark the payment as completed.
                if (paymentStatus.equalsIgnoreCase("Success")
                        || paymentStatus.equalsIgnoreCase("TXN_SUCCESS")) {
                    CommonUtility.setApplicationPreferences(
                            getApplicationContext(), "isPaymentCompleted",
                            "true");
                    isPaymentCompleted = true;
                } else {
                    CommonUtility.setApplicationPreferences(
                            getApplicationContext(), "isPaymentCompleted",
                            "false");
                    isPaymentCompleted = false;

                }
            }
            // && binds tighter than ||. This branch runs when the rating dialog is already
            // showing, or when evaluatePubnubData returns true and payment is completed. It only
            // resets the timers and the confirm panel.
            if ((rideCompleteDialog != null && rideCompleteDialog.isShowing())
                    || AutocabUtility.evaluatePubnubData(
                    getApplicationContext(), "rideComplete", rideid)
                    && isPaymentCompleted == true) {
                if (!AutocabUtility.isRideRunning(getApplicationContext())) {
                    onOffDriversTimer(true);
                    onOffGetCurrentStatusTimer(false, false);
                    rLayout_confirm.setVisibility(RelativeLayout.GONE);

                }
            } else {
                // Full completion: stop the ride timers, reset flags and views, open the rating
                // dialog and check the payment status.
                AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View",
                        "ride", "ride_event", "Ride Completed");

                // Back to polling nearby drivers; status polling stops.
                onOffDriversTimer(true);
                onOffGetCurrentStatusTimer(false, false);
                // set ride status
                rideStatusTextView.setText("RS:0,"
                        + AutocabUtility
                        .getCurrentMinuteSecond(getApplicationContext()));

                CommonUtility.setApplicationPreferences(
                        getApplicationContext(), "isRideStarted", "false");
                CommonUtility.setApplicationPreferences(
                        getApplicationContext(), "isRideRunning", "false");
                playAlertSound();
                hideRideForRequestProgress();
                autoCompView
                        .setEnabled(true);
                enablePickBtns(true);
                btnCancelRide_confirm.setEnabled(true);

                // clear all waiting, confirm entries
                rLayout_confirm.setVisibility(RelativeLayout.GONE);
                rLayout_waiting.setVisibility(RelativeLayout.GONE);
                autoCompView
                        .setEnabled(true);

                // Both keys are read with getString, so a missing key throws here. The outer catch
                // then skips everything below, including the rating dialog and stopPubnubService.
                String strDisntace = receivedObject.getString("distanceOfRide");
                String strFare = receivedObject.getString("fare");

                // The dialog gets the whole message, for its addresses, fare, amount and ride id.
                createCompletionRatingAlert(rideid, strFare, strDisntace,
                        receivedObject);

                btnCancelRide_confirm.setEnabled(true);

                btnCancelRide_confirm
                        .setBackgroundResource(R.drawable.cancelride_active);

                // Stores this ride's pickup locally as the last pickup location.
                LocationHelper.savelastPickuplocationOnLocal(getApplicationContext(),
                        receivedObject);

                // Moves the pin back to the device location for the next booking.
                moveToCurrentLocation_new();

                // Resets the stored ride info to "0" after the last-pickup location has been saved
                // from the message.
                CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "rideInfo","0");

                // From here on, payment handling is tied to this ride.
                payTmRideId = rideid;

                // Checks the wallet status of any order already stored for this ride; the task
                // cancels itself when there is none.
                CallPayTmStatusApiAsync asyncTask = new CallPayTmStatusApiAsync(
                        true);
                asyncTask.execute(new String[0]);

                // Clears the reward before the delayed refresh, so the old value is not shown in
                // the meantime.
                PromoNFareUtility.setReward(null);
                txtRewards.setText("");

                // The reward lookup starts 3000 ms after completion, not at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GetCustomerRewardAsync rewardAsync = new GetCustomerRewardAsync(
                                false);
                        rewardAsync.execute(new String[0]);

                    }
                }, 3000);

                // The subscription is stopped only after all completion work above has been done.
                stopPubnubService();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the message sent when every driver rejected the request. When evaluatePubnubData
     * returns true, it only marks the ride as not running and stops the status timer.
     */
    public void allDriverRejectedPubnub(JSONObject receivedObject) {
        try {

            // A message without "rideId" throws and is ignored by the catch.
            String rideid = receivedObject.getString("rideId");
            if (AutocabUtility.evaluatePubnubData(getApplicationContext(),
                    "allDriverRrejected", rideid)) {
                // Already handled: the ride is only marked as not running, and status polling
                // stops.
                CommonUtility.setApplicationPreferences(
                        getApplicationContext(), "isRideRunning", "false");

                onOffGetCurrentStatusTimer(false, false);
            } else {
                AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View",
                        "ride", "ride_event", "Ride Rejected");

                playAlertSound();
                hideRideForRequestProgress();
                // Offers retry or close; both lead to a new request or to cancelRide.
                createDriverRejectedAlert();

                // Falls back to the stored ride info when the message carries no pickup
                // coordinates.
                if (receivedObject == null
                        || receivedObject != null
                        && !receivedObject.has("srcLat")) {
                    receivedObject = AutocabUtility
                            .getRideInfoJsonObject(getApplicationContext());

                }
                // Restores the rejected ride's pickup, meaning the address text and the pickUpLat
                // and pickUpLong preferences. It then moves the camera there and keeps the current
                // zoom.
                if (receivedObject != null && receivedObject.has("srcLat")) {
                    // Stops driver tracking so it does not move the map away from the restored
                    // pickup.
                    getDriverLocationHandler
                            .removeCallbacks(runnableDriverLocationTracing);
                    CommonUtility.setAutoCompleteText(CustomerMainActivity.this,
                            autoCompView, CommonUtility
                                    .getStringFromJsonObject(receivedObject,
                                            "srcStreet"));

                    // The pickup no longer follows the device, so the next fix keeps the rejected
                    // ride's pickup.
                    isCurrentLocationSamePickupLocation = false;
                    CommonUtility.setApplicationPreferences(
                            getApplicationContext(), "pickUpLat",
                            CommonUtility.getStringFromJsonObject(
                                    receivedObject, "srcLat"));
                    CommonUtility.setApplicationPreferences(
                            getApplicationContext(), "pickUpLong",
                            CommonUtility.getStringFromJsonObject(
                                    receivedObject, "srcLong"));

                    AutocabUtility.setDriverPositionOnMap(
                            getApplicationContext(), mMap, "", "", null,
                            vehicleArrayList);
                    Log.d("setDriverPositionOnMap",
                            "setDriverPositionOnMap "
                                    + Thread.currentThread().getStackTrace()[2]
                                    .getLineNumber());

                    Log.d("animateCamera",
                            "animateCamera "
                                    + CommonUtility.getStringFromJsonObject(
                                    receivedObject, "srcLat")
                                    + ","
                                    + CommonUtility.getStringFromJsonObject(
                                    receivedObject, "srcLong")
                                    + "  "
                                    + Thread.currentThread().getStackTrace()[2]
                                    .getLineNumber());

                    // Moves to the point that getPickupLocationLatLong returns, keeping the
                    // current zoom.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            AutocabUtility
                                    .getPickupLocationLatLong(getApplicationContext()),
                            mMap.getCameraPosition().zoom));

                }
                rideStatusTextView.setText("RS:PRRejected,"
                        + AutocabUtility
                        .getCurrentMinuteSecond(getApplicationContext()));

                // No ride is running now, so the realtime service stops.
                stopPubnubService();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back ends the whole process, not just this activity, which also drops every static
        // field.
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
    }

    /**
     * Builds the dialog that offers to retry a rejected ride. It cannot be dismissed by back or
     * outside taps, so the user must retry or close.
     */
    public void createDriverRejectedAlert() {
        driver_rejected_alert = new Dialog(this,
                android.R.style.Theme_Translucent_NoTitleBar);
        driver_rejected_alert.setContentView(R.layout.driver_rejected_alert_layout);
        ImageButton btnRetryRideRequest = (ImageButton) driver_rejected_alert
                .findViewById(R.id.btnRetryRideRequest);
        ImageButton closeImageButton = (ImageButton) driver_rejected_alert
                .findViewById(R.id.closeImageButton);

        btnRetryRideRequest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CommonUtility.dismissDialog(driver_rejected_alert);

                // get ride type and vehicle object based on ridetype set
                // in pick location button
                String rideTypeStr = CommonUtility
                        .getApplicationPreferences(getApplicationContext(),
                                "int_requestType");

                // A stored "int_requestType" of "0" means there is no ride type to retry, so the
                // ride is cancelled.
                if (rideTypeStr.equals("0") == false) {

                    // Throws NumberFormatException if the stored value is not an integer.
                    rideType = Integer.parseInt(rideTypeStr);
                    // Marked as not running before the retry, because GetAutoCabAsync refuses to
                    // run while a ride is stored as running.
                    CommonUtility.setApplicationPreferences(
                            getApplicationContext(), "isRideRunning", "false");

                    Log.d("push", "rideType " + rideType + ", vehicleArrayList "
                            + vehicleArrayList);

                    for (Vehicle vehicle : vehicleArrayList) {
                        Log.d("push", "vehicleInfo " + vehicle.getVehicleType()
                                + ", vehicleid " + vehicle.getVehicleID());
                    }

                    Vehicle vehicle = AutocabUtility
                            .getVehicleObjectByVehicleId(vehicleArrayList, ""
                                    + rideType);

                    // When no vehicle matches the ride type, the dialog is already gone and no
                    // request is sent.
                    if (vehicle != null) {
                        vehicleName = vehicle.getVehicleType();
                        // Same path as confirming in the vehicle dialog, including
                        // preRequestCheck.
                        requestForRideByRideType(vehicle);
                    }

                } else {
                    // No stored ride type, so there is nothing to retry and the screen returns to
                    // idle.
                    cancelRide();

                }

            }
        });

        closeImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the close path resets this flag; retry leaves it true.
                isRetryRidePopupDisplayed = false;
                CommonUtility.dismissDialog(driver_rejected_alert);
                cancelRide();

            }
        });

        driver_rejected_alert.setCancelable(false);
        driver_rejected_alert.show();
        isRetryRidePopupDisplayed = true;

    }

    /**
     * Undoes the waiting state after a failed request: it stops the bar and unlocks the pickup
     * controls.
     */
    void hideRideWaitingScreen() {
        hideRideForRequestProgress();
        enablePickBtns(true);
    }

    /**
     * Opens a chooser for apps that can send the contact email.
     */
    void sendContactEmail(String currentAddress) {


        // Construct an intent as normal
        Intent email = new Intent(Intent.ACTION_SEND);

        if (email != null && Intent.EXTRA_EMAIL != null) {

            AutocabUtility.sendEventToGoogleAnalytics(
                    CustomerMainActivity.this, "Map View",
                    "ui_action", "button_press",
                    "Contact Us");
            // Then set the content /recipient etc.
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@rides.example"});
            // The message/rfc822 type limits the chooser to email apps.
            email.setType("message/rfc822");

            startActivity(Intent.createChooser(email,
                    "Choose an Email client :"));
        } else {
            CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this,
                    "Alert", "Email is not working.");
        }
    }

    /**
     * Google Maps renders an info window once as an image. Hiding and re-showing it makes it
     * redraw with the emptied address.
     */
    void emptyPickupAddress() {
        if (autoCompView != null) {
            autoCompView.setText("");
        }

        if (pickupMarker != null) {
            pickupMarker.hideInfoWindow();
            if (popupAdapter != null) {
                popupAdapter.addressStr = "";
            }

            pickupMarker.showInfoWindow();
        }
    }

    /**
     * Moves the camera and the marker to the stored pickup, keeping the zoom.
     */
    void movePinToPickupLocation() {
        if (pickupMarker != null && mMap != null) {
            LatLng pickupLatLng = AutocabUtility
                    .getPickupLocationLatLong(this);

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupLatLng,
                    mMap.getCameraPosition().zoom));
            // Hidden and re-shown so the info window redraws at the new marker position.
            pickupMarker.hideInfoWindow();
            pickupMarker.setPosition(pickupLatLng);
            pickupMarker.showInfoWindow();
        }

    }

    void showCurrentLocationProgressDialog() {
        // Creates a dialog only when push messages are allowed and none is showing, so dialogs
        // never stack.
        if (isPushMessageDisplayed) {
            if (updateLocationProgressDialog == null
                    || (updateLocationProgressDialog != null && !updateLocationProgressDialog
                    .isShowing())) {

                updateLocationProgressDialog = CommonUtility
                        .createProgressDialog(this);
            }
        }
    }

    void dismissCurrentLocationProgressDialog() {
        CommonUtility.dismissDialog(updateLocationProgressDialog);
        // Set to null so the next show call creates a new dialog.
        updateLocationProgressDialog = null;
    }

    void processSearchText(String searchText) {
        // Text that is null or only whitespace is ignored, and the keyboard stays open.
        if (searchText != null && !searchText.trim().equals("")) {
            // The search is ending: the cancel button is hidden and settings unlocked.
            autocompleteCancelButton.setVisibility(View.GONE);
            btnSetting.setEnabled(true);

            InputMethodManager imm = (InputMethodManager) autoCompView
                    .getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(autoCompView.getWindowToken(), 0);
            try {
                // Wrapped so a failure while closing the dropdown does not stop the address lookup
                // below.
                autoCompView.dismissDropDown();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The lookup uses the field's current text and shows a progress dialog.
            GetLatLongByAddressAsync asyncTask = new GetLatLongByAddressAsync(
                    true, autoCompView.getText().toString());
            asyncTask.execute(new String[0]);
        }
    }

    /**
     * Applies a resolved address as the pickup. With location updates not allowed it is applied
     * directly; otherwise the user is asked to confirm the text.
     */
    void askAddressToOverride(final String strAddress) {

        // When location updates are not allowed, the address is applied straight away without
        // asking.
        if (!AutocabUtility
                .allowLocationUpdate(CustomerMainActivity.this)) {
            popupAdapter.addressStr = strAddress;
            LatLng latlng = AutocabUtility
                    .getPickupLocationLatLong(getApplicationContext());
            // Redraws the pickup marker at the stored pickup.
            addPickupMarkerInGoogleMap(latlng);

            CommonUtility.setAutoCompleteText(CustomerMainActivity.this,
                    autoCompView, strAddress);

        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    CustomerMainActivity.this);
            alertDialogBuilder.setTitle("");
            // The popup address is set before the user answers; Continue only updates the search
            // field.
            popupAdapter.addressStr = strAddress;

            // Re-shows the window only if it was already open, to refresh its text.
            if (pickupMarker != null && pickupMarker.isInfoWindowShown()) {
                pickupMarker.showInfoWindow();
            }

            // set dialog message
            alertDialogBuilder
                    .setMessage(
                            "Do you want to set following address as pickup address?"
                                    + "\n" + "'" + strAddress + "'")
                    .setCancelable(false)
                    .setPositiveButton("Continue",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    CommonUtility.setAutoCompleteText(
                                            CustomerMainActivity.this,
                                            autoCompView, strAddress);

                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // if this button is clicked, just close
                                    // the dialog box and do nothing
                                    dialog.cancel();
                                }
                            }).setTitle("Address");

            // Kept in a field so the relocate runnable can dismiss it.
            overrideAddressAlertDialog = alertDialogBuilder.create();
            // show alert
            overrideAddressAlertDialog.show();

            // Starts right after the dialog is shown and does not wait for the user's answer.
            GetAutoCabAsync asyncTask = new GetAutoCabAsync(false,0);
            asyncTask.execute(new String[0]);
        }

    }

    /**
     * Opens the social share dialog with the promo text; each network gets its own post text.
     */
    void shareApp(final String promoText) {
        slide_me.closeRightSide();
        enableDisbaleSettingButtons(false);
        String titleTextTemp = "I recommend using CityRide for hailing autorickshaws.";

        // A non-empty promo replaces the default title and is followed by two newlines.
        if (!promoText.equals("")) {
            titleTextTemp = promoText + "\n" + "\n";
        }

        final String titleText = titleTextTemp;

        Log.d("dragdemo", "titleText " + titleText);
        // Entity to share, made from a fixed key and the title text.
        Entity entity = Entity.newInstance("http://rides.example", titleText);

        entity.setType("text");

        JSONObject metaData = new JSONObject();
        try {
            // set the title and description to override facebook action values
            metaData.put("szsd_title", "I recommend using CityRide for hailing autorickshaws.");
            metaData.put("szsd_description", promoText);

            // Set meta data string
            entity.setMetaData(metaData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Show the dialog, entity will be propagated to post data
        ShareUtils.showShareDialog(this, entity, new SocialNetworkDialogListener(){

            @Override
            public void onCancel(Dialog dialog) {
                Log.d("dragdemo", "onCancel ");
            }

            @Override
            public void onSimpleShare(ShareType type) {
                Log.d("dragdemo", "onSimpleShare ");
            }


            @Override
            public void onError(SocializeException error) {
                Log.d("dragdemo", "onError " + error);
            }

            @Override
            public void onFlowInterrupted(final DialogFlowController controller) {
                Log.d("dragdemo", "onFlowInterrupted ");

                // An interrupted flow continues with the promo text as the message.
                controller.onContinue(promoText);

            }

            @Override
            public void onNetworkError(Activity context, SocialNetwork network, Exception error) {
                Log.d("dragdemo", "onNetworkError " + error);
            }

            @Override
            public boolean onBeforePost(Activity parent, SocialNetwork socialNetwork, PostData postData) {
                Log.d("dragdemo", "before if");
                // Facebook posts keep their data unchanged. Its title and description come from
                // the szsd_ metadata set above.
                if(socialNetwork !=null && socialNetwork.equals(SocialNetwork.FACEBOOK)) {
                    return false;
                }else if(socialNetwork !=null && socialNetwork.equals(SocialNetwork.TWITTER)) {
                    // The Twitter status is cut at the first " http": the text before it is
                    // replaced by titleText, and the link is kept. A status without " http" makes
                    // statusarr[1] throw.
                    Map<String, Object> map = postData.getPostValues();
                    String status = (String) map.get("status");
                    String[] statusarr = status.split(" http");
                    String url = "http"+statusarr[1];
                    postData.getPostValues().put("status", titleText+" "+url);
                    Log.d("dragdemo","getEntityUrl "+titleText+" "+url);
                    return false;
                }else {
                    Log.d("dragdemo","Email or sms");
                    // Email and SMS get the title text plus the entity URL, with a fixed subject
                    // and title.
                    postData.getPostValues().put("text", titleText+" "+postData.getPropagationInfo().getEntityUrl());
                    postData.getPostValues().put("subject", "CityRide App");
                    postData.getPostValues().put("title", "CityRide App");
                    return false;
                }
            }

            @Override
            public boolean onContinue(Dialog dialog,
                                      boolean cameFromAuthDialog, SocialNetwork... networks) {

                Log.d("dragdemo", "onContinue");

                // Returning true lets the share continue to the chosen networks.
                return true;
            }
        });



    }

    void setEtaAfterRideAccept(String text) {
        // A single space is shown as is, as a blank ETA. For example "5 min" becomes "ETA 5 min".
        if(!text.equals(" ")) {
            text="ETA "+text;
        }
        txtTimeremaied.setText(text);
    }

    void enableRideRequestButtons(boolean enable) {
        if (enable) {
            // Disabling also zeroes the vehicle counts and clears the nearest-driver labels.
            // Enabling leaves them as they are.
            AutocabUtility.enableDisableVehicleInteraction(true);
        } else {
            AutocabUtility.enableDisableVehicleInteraction(false);
            makeAutoTaxiCountToZero();

        }
    }

    /**
     * Shows no vehicles as available: counts and stored messages are cleared and the label
     * blanked.
     */
    void makeAutoTaxiCountToZero() {
        AutocabUtility.resetAllVehicleCount(vehicleArrayList);
        AutocabUtility.clearNearestDriverMessage(vehicleArrayList);
        clearNearestDriverLabel();
    }

	/**
	 * With location updates allowed, only the label text is blanked; otherwise the vehicle list
	 * view is emptied and the label kept.
	 */
	void clearNearestDriverLabel() {
		if (AutocabUtility.allowLocationUpdate(this)) {
			AutocabUtility.setNearestDriverLabelText(txtView_nearestauto, "");
		} else {
			AutocabUtility.makeListViewEmpty(vehicleAdapter,
					horizontalListView);
		}
	}

	/**
	 * Returns false without touching preferences or buttons while partner id, service id or the
	 * app preference flag is missing. Returns true when either city preference is still "0" or the
	 * city is "(null)". Otherwise the result is true only on a case-insensitive match, and the
	 * outcome is stored and applied through allowCity.
	 */
	public boolean showRestrictedCityAlert() {
		boolean isCityAllowed = false;
		if (PromoNFareUtility.getPartnerId() == null
				|| PromoNFareUtility.getServiceId() == null
				|| !PromoNFareUtility.getAppPrefFlag()) {
			return isCityAllowed;
		}
		// allowedCities is the "|" joined list stored by GetCustInitialInfoAsync.
		String allowedCities = CommonUtility.getApplicationPreferences(this, "allowedCities");
		// pickupSrcCity is the locality of the latest geocoded pickup.
		String pickupSrcCity = CommonUtility.getApplicationPreferences(this, "pickupSrcCity");
		String cityArray[] = null;
		if (allowedCities.equals("0") || pickupSrcCity.equals("0")
				|| pickupSrcCity.equals("(null)")) {
			// No city restriction known yet
			return true;
		} else {
			// split takes a regex, so the pipe is escaped. "Pune|Mumbai" gives two entries.
			cityArray = allowedCities.split("\\|");
			Log.d("dragdemo", "allowedCities "+allowedCities);
			Log.d("dragdemo", "cityArray "+cityArray);
			isCityAllowed = false;
			for (int i = 0; i < cityArray.length; i++) {
				String city = cityArray[i];
				Log.d("dragdemo", "city '" + city + "' pickupSrcCity '"
						+ pickupSrcCity + "'");
				if (city.equalsIgnoreCase(pickupSrcCity)) {
					isCityAllowed = true;
					break;
				}
			}
		}

		if (isCityAllowed == true) {
			Log.d("dragdemo", "city is allowed");
			boolean isAllowAutocabCalls = AutocabUtility.allowLocationUpdate(this
					.getApplicationContext());
			CommonUtility.setApplicationPreferences(this, "showRestrictedCityAlert", "NO");
			CommonUtility.setApplicationPreferences(this, "pickupCityAllowed", "YES");
			// When allowLocationUpdate is false, the CALLDRIVERSAROUNDME path also runs
			// GetAutoCabAsync once. Otherwise only the buttons are enabled.
			if (isAllowAutocabCalls == false) {
				allowCity("CALLDRIVERSAROUNDME");
			} else {
				allowCity("YES");
			}
		} else {
			CommonUtility.setApplicationPreferences(this, "pickupCityAllowed", "NO");
			allowCity("NO");

			Log.d("dragdemo", "city is not allowed");
			// The alert shows once per run of disallowed cities. The flag is set to "YES" after
			// showing it and reset to "NO" as soon as an allowed city is matched.
			if (!(CommonUtility.getApplicationPreferences(this, "showRestrictedCityAlert")
					.equals("YES"))) {
				Log.d("", "inside if showRestrictedCityAlert");
				String message = "Ixdatia services are not available for "
						+ pickupSrcCity;
				Log.d("rLayout_waiting", "Customer main - PartnerId '"
						+ PromoNFareUtility.getPartnerId() + "' ServiceId '"
						+ PromoNFareUtility.getServiceId() + "'");
				CommonUtility.ShowAlertWithMessage(this, "Alert", message);
				CommonUtility.setApplicationPreferences(this, "showRestrictedCityAlert",
						"YES");
				clearNearestDriverLabel();
			}
		}
		return isCityAllowed;
	}

	/**
	 * Any value other than the two named ones, "NO" included, disables requests and clears the
	 * vehicle list and city.
	 */
	void allowCity(String allowed) {
		if (allowed.equals("CALLDRIVERSAROUNDME")) {
			enableRideRequestButtons(true);
			new GetAutoCabAsync(false, 0).execute();
		} else if (allowed.equals("YES")) {
			enableRideRequestButtons(true);
		} else {
			enableRideRequestButtons(false);
			resetVehicleHorizontalListView();
			vehicleCity = "";
			AutocabUtility.setAutocabServicesNotAvailableMessage(this, txtView_nearestauto);
		}
	}

	/**
	 * Redraws the pickup pin at latlng with its info window open. askAddressToOverride and
	 * GetAutoCabAsync call it when location updates are not allowed.
	 */
	void addPickupMarkerInGoogleMap(LatLng latlng) {

		// Redrawing happens only when no search text is being typed, no marker drag has started
		// and no ride is running. mMap.clear() removes every marker and overlay, not just the
		// previous pin. popupAdapter is static and is dereferenced here, so it must be assigned
		// before this runs.
		if (mMap != null && isUserTypingInSearchBar != true
				&& isdragingmarkerStarted == false
				&& AutocabUtility.isRideRunning(getApplicationContext()) != true) {
			mMap.clear();
			pickupMarker = mMap.addMarker(new MarkerOptions()
					.position(latlng)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.pin_red))
					.title("Tap To Set Pickup Location").draggable(false));
			popupAdapter.isClicked = false;
			pickupMarker.setPosition(latlng);
			pickupMarker.showInfoWindow();
			pickupMarker.setDraggable(false);
		}
	}

	/**
	 * Runs identifyMissingInitialInfo once after 15 000 ms; it does not repeat. new Handler()
	 * binds to the calling thread's Looper, so call this from the main thread.
	 */
	void resumeGetAllCitiesWebserviceTimer() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				identifyMissingInitialInfo();
			}

		}, 15 * 1000);
	}

	/**
	 * After 1 s, device info is sent only if the OS release or app version differs from the stored
	 * values, or device_id is absent.
	 */
	void resumeUpdateDeviceInfoWebserviceTimer() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				String pref_device_version = CommonUtility.getApplicationPreferences(
						CustomerMainActivity.this, "pref_device_version");
				String pref_app_version = CommonUtility.getApplicationPreferences(
						CustomerMainActivity.this, "pref_app_version");
				String device_version = "" + android.os.Build.VERSION.RELEASE;
				String app_version = getResources().getString(
						R.string.app_version);
				Boolean isDeviceIdExists = CommonUtility
						.isApplicationPreferenceExists(
								CustomerMainActivity.this, "device_id");
				if (isDeviceIdExists == true) {
					Log.d("deviceinfo", "device exists");
				}
				if (!device_version.equals(pref_device_version)
						|| !app_version.equals(pref_app_version)
						|| isDeviceIdExists == false) {
					new UpdateDeviceInfoAsync().execute();
					Log.d("deviceinfo", "os version "
							+ android.os.Build.VERSION.RELEASE + ", app version "
							+ getResources().getString(R.string.app_version));
				}
			}
		}, 1000);
	}

	/**
	 * Requests vehicle type 1 without the confirm dialog. Unlike requestForRideByRideType, it does
	 * not save rideType to preferences.
	 */
	public void requestPinkAuto() {

		if (preRequestCheck() == true) {
			rideType = 1;
			// The request pins the pickup, so later fixes cannot move it while the request runs.
			isCurrentLocationSamePickupLocation = false;
			enablePickBtns(false);
			new GetAutoCabAsync(true, rideType).execute();
		}
	}

	/**
	 * Sends a ride request for the vehicle. GetAutoCabAsync first refreshes drivers and starts
	 * RequestForCabAsync only when that type has a positive count.
	 */
	public void requestForRideByRideType(Vehicle vehicle) {

		if(preRequestCheck() == true) {
			rideType = vehicle.getVehicleIDInt();
			// rideType is persisted as a string, so "3" for vehicle id 3.
			CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "rideType", rideType+"");
			vehicleName=vehicle.getVehicleType();
			// The pickup is pinned for the request, and pickup controls are locked until it ends.
			isCurrentLocationSamePickupLocation = false;
			enablePickBtns(false);
			new GetAutoCabAsync(true, rideType).execute();
		}
	}

	/**
	 * Checks run in order: connectivity, non-empty pickup text, then pickUpLat not "0". The first
	 * failure alerts, calls cancelRide and returns false without running the later checks.
	 */
	public boolean preRequestCheck(){
		boolean isRequestCallAllowed = false;
		if (CommonUtility.isConnectingToInternet(this) == false) {

			CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this,
					"Alert", getResources().getString(R.string.network_error));
			cancelRide();

		} else if (autoCompView.getText().toString().trim().length() == 0) {
			CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert",
					"Location can not be empty.");
			cancelRide();
		} else if (CommonUtility.getApplicationPreferences(this.getApplicationContext(),
				"pickUpLat").equals("0")) {
			CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert",
					"Please set pickup location.");
			cancelRide();
		}else {
			isRequestCallAllowed = true;
		}
		return isRequestCallAllowed;
	}

	/**
	 * Starts the PayTm wallet flow for the server order id with the ride fare; each SDK callback
	 * updates the stored payment entry and the dialog buttons.
	 */
	private void initiatePayTmWalletTransaction(String orderId) {
		Log.d("paytm_test", "initiatePayTmWalletTransaction called "+receivedObject);
		// With no receivedObject, no payment starts and no callback will ever fire.
		if (receivedObject != null) {

			String amount = CommonUtility.getStringFromJsonObject(receivedObject, "amount");
			// With testPaytm set, the fare from receivedObject is replaced by "2".
			if (testPaytm == true) {
				amount = "2";
			}
			String strUserId = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userId");
			// TreeMap keeps the keys in sorted order when PaytmOrder reads them.
			TreeMap<String, String> paramMap = new TreeMap<String, String>();

		    // Order parameters: the server order id, the merchant data, the user id as customer
		    // id, and the fare as amount.
		    paramMap.put( "ORDER_ID", orderId);
		    paramMap.put( "MID", merchant.mMerchantIdentifier);
		    paramMap.put( "CUST_ID", strUserId);
		    paramMap.put( "CHANNEL_ID", merchant.mChannelId);
			paramMap.put( "INDUSTRY_TYPE_ID", merchant.mIndustryTypeId);
			paramMap.put( "WEBSITE", merchant.mWebsite);
		    paramMap.put( "TXN_AMOUNT", amount);
		    AutocabUtility.isProductionBuild();


		    PaytmOrder Order = new PaytmOrder(paramMap);
		    // The service is chosen on every call, and Service keeps the last one.
		    if (AutocabUtility.isProductionBuild()) {
			    Service = PaytmPGService.getProductionService();
			} else {
				Service = PaytmPGService.getStagingService();
			}

			// Initialized with the order and merchant settings; the third argument is passed as
			// null.
			Service.initialize(Order, merchant, null);
			Log.d("paytm_test", "Service initialized");
			
			// Every error callback re-enables the payment buttons and queries the status API
			// instead of treating the payment as failed.
			Service.startPaymentTransaction(this, true, true, new PaytmPaymentTransactionCallback(){

				@Override
			    public void someUIErrorOccurred(String inErrorMessage) {
					Log.e("PAYTM_ACTIVITY", "someUIErrorOccurred " + inErrorMessage);
					enableRatingButtons(false);
					if (inErrorMessage != null) {
						CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert", inErrorMessage);
					}
					CallPayTmStatusApiAsync callPayTmStatusApiAsync = new CallPayTmStatusApiAsync(true);
					callPayTmStatusApiAsync.execute();
			    }

			    @Override
			    public void onTransactionSuccess(Bundle inResponse) {
			    	JSONArray paytmArray = PayTmUtility.getPaymentArray();
			    	Log.d("PAYTM_ACTIVITY", "paytmArray "+paytmArray);
			    	// Success is stored in preferences and in this instance, then recorded in the
			    	// entry for payTmOrderId.
			    	CommonUtility.setApplicationPreferences(getApplicationContext(), "isPaymentCompleted", "true");
			    	isPaymentSuccessful = true;
			    	Log.e("PAYTM_ACTIVITY", "Success"+inResponse);
			    	JSONObject responseObj = PayTmUtility.getJsonObjectFromBundle(inResponse);
		            PayTmUtility.updatePayTmTransactionResponse(payTmOrderId, responseObj, "Success");
		            paidMessageLbl.setText("You have paid by PayTm Wallet");
			    	Log.d("payment_test", "onTransactionSuccess paymentArray "+PayTmUtility.getPaymentArray());
			    	// Sends the now settled entry on to the server.
			    	checkPendingPayTmUpdates();
			    	CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert", "Your payment is successful");
			    	enableRatingButtons(true);
			    }

			    @Override
			    public void onTransactionFailure(String inErrorMessage,
			            Bundle inResponse) {
			    	// Once a success has been seen in this activity, later failure callbacks are
			    	// ignored, so a late failure cannot overwrite the recorded success.
			    	if (isPaymentSuccessful == false) {
			    		Log.e("PAYTM_ACTIVITY", "Failure "+inErrorMessage);
			    		enableRatingButtons(false);
			    		JSONObject responseObj = PayTmUtility.getJsonObjectFromBundle(inResponse);
			    		Log.e("PAYTM_ACTIVITY", "Failure "+responseObj);

			    		// A failure is recorded locally only when the response carries STATUS.
			    		// Without it, the status API decides.
			    		if (responseObj != null && responseObj.has("STATUS")) {
				            PayTmUtility.updatePayTmTransactionResponse(payTmOrderId, responseObj, "Failure");
				            Log.d("PAYTM_ACTIVITY", "onTransactionFailure paymentArray "+PayTmUtility.getPaymentArray());
				            checkPendingPayTmUpdates();

			    		} else {
			    			// No status in the response, so ask the status API
			    			CallPayTmStatusApiAsync callPayTmStatusApiAsync = new CallPayTmStatusApiAsync(true);
			    			callPayTmStatusApiAsync.execute();
			    		}
			    		if (inErrorMessage != null) {
			    			CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert", inErrorMessage);
			    		}
			    	}
			    }

			    @Override
			    public void networkNotAvailable() {
			    	Log.e("PAYTM_ACTIVITY", "networkNotAvailable ");
			    	enableRatingButtons(false);
			    	CommonUtility.showShortToast(CustomerMainActivity.this, "Network is not available");
			    	CallPayTmStatusApiAsync task = new CallPayTmStatusApiAsync(true);
					task.execute();
			    }

			    @Override
			    public void clientAuthenticationFailed(String inErrorMessage) {
			    	Log.e("PAYTM_ACTIVITY", "clientAuthenticationFailed "+inErrorMessage);
			    	enableRatingButtons(false);
	    			CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert", inErrorMessage);
			    	CallPayTmStatusApiAsync task = new CallPayTmStatusApiAsync(true);
					task.execute();
			    }

			    @Override
			    public void onErrorLoadingWebPage(int iniErrorCode,
			            String inErrorMessage, String inFailingUrl) {
			    	Log.e("PAYTM_ACTIVITY", "onErrorLoadingWebPage");
			    	enableRatingButtons(false);
	    			if (inErrorMessage != null) {
	    				CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert", inErrorMessage);
	    			}
			    	CallPayTmStatusApiAsync task = new CallPayTmStatusApiAsync(true);
					task.execute();
			    }

			});
			Log.d("paytm_test", "Service started");
		}
		
	}

	/**
	 * true shows the rating controls and the paid label and hides the payment buttons; false does
	 * the reverse. btnRateDriver is disabled in both cases.
	 */
	private void enableRatingButtons(Boolean enable) {
		Log.d("paytm_test", "enableRatingButtons called "+enable);
		CommonUtility.enableButton(driverRatingBar, enable);
		CommonUtility.enableButton(btnCancelDriverRating, enable);
		CommonUtility.enableButton(btnRateDriver, false);

		enablePaymentButtons(!enable);
	}

	/**
	 * Shows or hides the payment buttons and their label; the paid message always takes the
	 * opposite state.
	 */
	private void enablePaymentButtons(Boolean enable) {
		CommonUtility.showHideView(this, payByCashButton, enable);
		CommonUtility.showHideView(this, payByPayTmButton, enable);
		CommonUtility.showHideView(this, payByTextView, enable);
		CommonUtility.showHideView(this, paidMessageLbl, !enable);

	}

	/**
	 * Starts at most one update per call, then returns. That is the first Cash entry, or else the
	 * first entry with an orderId whose status is not Pending, in array order. getString throws on
	 * a missing key, and the catch then ends the whole scan.
	 */
	private void checkPendingPayTmUpdates() {
		JSONArray paymentArray = PayTmUtility.getPaymentArray();
		if (paymentArray != null) {
			try {
				int len = paymentArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject jsonObject = paymentArray.getJSONObject(i);
					String paymentMode = jsonObject.getString("paymentMode");
					if (paymentMode != null && paymentMode.equalsIgnoreCase("Cash")) {
						String pRideId = CommonUtility.getStringFromJsonObject(jsonObject, "rideId");
						UpdatePaymentStatusAsync updatePaymentStatusAsync = new UpdatePaymentStatusAsync(false, pRideId, null, paymentMode);
						updatePaymentStatusAsync.execute();
						return;
					}

					if (jsonObject.has("orderId")) {
						String orderId = jsonObject.getString("orderId");
						String paymentStatus = jsonObject.getString("paymentStatus");
						if (paymentStatus != null && !paymentStatus.equalsIgnoreCase("Pending")) {
							String pRideId = jsonObject.getString("rideId");
							UpdatePaymentStatusAsync updatePaymentStatusAsync = new UpdatePaymentStatusAsync(false, pRideId, orderId, "PayTm");
							updatePaymentStatusAsync.execute();
							return;
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * onRegisterEventFlurry is set only after the events are sent. An exception leaves it unset,
	 * so the next call retries. The launch event has its own flag, so a retry does not send it
	 * twice.
	 */
	public void logFlurryEvent(){
		if(!CommonUtility.getApplicationPreferences(this, "onRegisterEventFlurry").equals("true")){

			Log.d("FlurryEvent", "on start");
	        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	        new Thread(new Runnable() {

				@Override
				public void run() {
					// getAdvertisingIdInfo blocks and must not run on the main thread, hence the
					// worker thread.
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient
								.getAdvertisingIdInfo(getApplicationContext());
						HashMap<String, String> parameters = new HashMap<String, String>();
						parameters.put("ANDROID_ID", androidId);
						if (adInfo != null) {
							parameters.put("ADVERTISING_ID", adInfo.getId());
						}
						if (!CommonUtility.getApplicationPreferences(
								CustomerMainActivity.this, "onLaunchEventFlurry")
								.equals("true")) {

							FlurryAgent.onEvent(AutocabUtility.getOnLaunchEventStr(),
									parameters);
							CommonUtility.setApplicationPreferences(
									CustomerMainActivity.this,
									"onLaunchEventFlurry", "true");

						}
						FlurryAgent.onEvent(AutocabUtility.getOnRegisterEventStr(),
								parameters);

						Log.d("FlurryEvent", "parameters " + parameters);
						CommonUtility.setApplicationPreferences(CustomerMainActivity.this,
								"onRegisterEventFlurry", "true");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}		
	}

	/**
	 * Prepares the vehicle list before any server reply: no vehicle chosen, arrow buttons linked,
	 * adapter set.
	 */
	public void initializeVehicleControlls(){
		rideType = -1;
		vehicleName ="";
		// Converts 28 dp to pixels for this screen; density 2.0 gives 56.0.
		AutocabUtility.scalePixel=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
		
		Log.d("dynamic_vehicles", "scalePixel "+AutocabUtility.scalePixel);
		btnNext = (Button) findViewById(R.id.btn_right_next);
		btnPrevious = (Button) findViewById(R.id.btn_left_previous);
		horizontalListView = (HorizontalListView) findViewById(R.id.horizontal_vehicle_listview);
		// A fresh list, so a static list left from an earlier screen is not reused.
		vehicleArrayList = new ArrayList<Vehicle>();
		// The cached vehicle list is restored only during a running ride. Otherwise the list
		// starts empty.
		if (AutocabUtility.isRideRunning(getApplicationContext()) == true) {
			AutocabUtility.enableDisableVehicleInteraction(false);
			if (CommonUtility.isApplicationPreferenceExists(getApplicationContext(),
					"vehicleArray")) {
				String vehicleArrayStr = CommonUtility.getApplicationPreferences(
						getApplicationContext(), "vehicleArray");
				vehicleArrayList = AutocabUtility.parseVehicleWebservice(vehicleArrayStr);
			}
		}
		horizontalListView.setLeftArrowView(btnPrevious);
		horizontalListView.setRightArrowView(btnNext);
		horizontalListView.setListSize(vehicleArrayList.size());

		// The arrows appear only with more than three vehicles.
		if (vehicleArrayList.size() > 3) {
			btnNext.setVisibility(View.VISIBLE);
			btnPrevious.setVisibility(View.VISIBLE);
		} else {
			btnNext.setVisibility(View.INVISIBLE);
			btnPrevious.setVisibility(View.INVISIBLE);
		}
		// The adapter holds this list object; later lists reach it through updateAdapterList.
		vehicleAdapter = new VehicleAdapter(this, vehicleArrayList);
		horizontalListView.setAdapter(vehicleAdapter);
		horizontalListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Selections are ignored while VehicleAdapter.isEnabled is false.
				if (VehicleAdapter.isEnabled) {
					Vehicle vehicle = vehicleArrayList.get(position);

					rideType = vehicle.getVehicleIDInt();
					AutocabUtility.setNearestDriverLabelText(CustomerMainActivity.this.
							txtView_nearestauto, vehicle.getNearestDriverMessage());
					
					mSelectedItem = position;
					vehicleAdapter.notifyDataSetChanged();
					
					// The tap opens the confirm dialog for that vehicle.
					showAutoAlert(vehicle);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	/**
	 * Only the first missing item among partner, service and initial info is fetched per call. The
	 * reward is fetched independently.
	 */
	private void identifyMissingInitialInfo(){
		// Partner id comes first, because the service lookup builds its URL from it.
		if (PromoNFareUtility.getPartnerId() == null) {
			new GetIGorePartnerAsync(false).execute();
		} else if (PromoNFareUtility.getServiceId() == null) {
			new GetIGoreServiceAsync(false).execute();
		} else {
			new GetCustInitialInfoAsync(false).execute();
			
		}
		
		if (PromoNFareUtility.getReward() == null){
			new GetCustomerRewardAsync(false).execute();
		}

		// Force a new GCM registration when the OS or app version changed
		String pref_device_version = CommonUtility.getApplicationPreferences(
				CustomerMainActivity.this, "pref_device_version");
		String pref_app_version = CommonUtility.getApplicationPreferences(
				CustomerMainActivity.this, "pref_app_version");
		String device_version = "" + android.os.Build.VERSION.RELEASE;
		String app_version = getResources().getString(R.string.app_version);

		Boolean isVersionDiffer = false;
		if (!device_version.equals(pref_device_version)
				|| !app_version.equals(pref_app_version)) {
			isVersionDiffer = true;
		}
		// A changed OS or app version drops both registration markers, so registration and the
		// token post run again.
		if (isVersionDiffer == true) {
			CommonUtility.removeApplicationPreferences(CustomerMainActivity.this, "GCB_REG_ID");
			CommonUtility.removeApplicationPreferences(CustomerMainActivity.this, "IS_DEVICE_REG");
		}

		Boolean isDeviceTokenRegistered = CommonUtility.isApplicationPreferenceExists(
				getApplicationContext(), "GCB_REG_ID");

		Boolean isDeviceRegExists = CommonUtility.isApplicationPreferenceExists(
				getApplicationContext(), "IS_DEVICE_REG");

		// No stored registration id: register with GCM; that task posts the token itself.
		if (!CommonUtility.isApplicationPreferenceExists(getApplicationContext(), "GCB_REG_ID")) {
			new GetGcmRegId().execute();
		}
		// Both flags are read after the removal above. After a version change GCB_REG_ID is
		// absent, so GetGcmRegId starts and the token post is skipped on that pass.
		if (isDeviceTokenRegistered == true && isDeviceRegExists == false) {
			String regId = CommonUtility.getApplicationPreferences(
					getApplicationContext(), "GCB_REG_ID");
			new PostDeviceTokenAsync(regId).execute();
		}
		// Every pass ends by scheduling the device-info check.
		resumeUpdateDeviceInfoWebserviceTimer();

	}

	/**
	 * Asks the PayTm status API about the latest order of payTmRideId and applies the result to
	 * the stored entry and to the dialog.
	 */
	private class CallPayTmStatusApiAsync extends AsyncTask<String, Void, String> { 

		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		
		public CallPayTmStatusApiAsync(boolean showProgress) {
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {

			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				cancel(true);
			} else {
				
				
				// The order id is resolved here on the UI thread before doInBackground uses it.
				// Cancelling skips the status call entirely.
				payTmOrderId = PayTmUtility.getRecentOrderIdByRideId(payTmRideId);
				Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync payTmRideId "+payTmRideId);
				Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync payTmOrderId "+payTmOrderId);
				Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync paymentArray "+PayTmUtility.getPaymentArray());
				
				if (payTmOrderId == null) {
					cancel(true);
				} else {
					JSONObject paymentObj = PayTmUtility.getPayTmObjectByOrderId(payTmOrderId);
					Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync paymentObj "+paymentObj);
					
					if (paymentObj == null) {
						cancel(true);
					} else {
						String paymentStatus = CommonUtility.getStringFromJsonObject(paymentObj, "paymentStatus");
						Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync paymentStatus "+paymentStatus);
						
						// Only an order still marked Pending is polled again. Settled orders are
						// never re-queried.
						if (!paymentStatus.equalsIgnoreCase("Pending")) {
							cancel(true);
						} else {
							Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync 2 ");
							if (showProgress && !CustomerMainActivity.this.isFinishing()) {
								dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
							}							
						}
					}
				}
			}
		}

		JSONObject jsonObject = null;
		
		@Override
		protected String doInBackground(String... params) {

			// Status URL for the order resolved in onPreExecute.
			String urlStr = PayTmUtility.getPayTmStatusUrl(payTmOrderId);
			Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync urlStr "+urlStr);
			jsonObject = JsonPostRequestServices.getDataByGetMethod(urlStr, "");									
			Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync jsonObject "+jsonObject);
			return null;
		}
		@Override
		protected void onPostExecute(final String result) {
			
			if (showProgress && !CustomerMainActivity.this.isFinishing()) {
				CommonUtility.dismissDialog(dialog_wait);
			}
			
			
			// With no response the dialog is dismissed and nothing else changes.
			if (jsonObject != null) {
				
				Log.d("CallPayTmStatusApiAsync", "CallPayTmStatusApiAsync response "+jsonObject);							
				
				try {
					
					
					// A code of 999 from the request helper hides the PayTm button and keeps
					// rating disabled.
					if (jsonObject.has("code") && jsonObject.getString("code").equals("999")) {
						
						enableRatingButtons(false);
						payByPayTmButton.setVisibility(View.INVISIBLE);
						
					} else if (jsonObject.has("STATUS")) {
						
						String status = jsonObject.getString("STATUS");
						
						// Success is recorded before the completed flag and pending updates, so
						// checkPendingPayTmUpdates sees this order as settled.
						if (status.equalsIgnoreCase("TXN_SUCCESS")) {
							PayTmUtility.updatePayTmTransactionResponse(payTmOrderId, jsonObject, "Success");
							enableRatingButtons(true);	
							CommonUtility.setApplicationPreferences(getApplicationContext(), "isPaymentCompleted","true");
							checkPendingPayTmUpdates();
							paidMessageLbl.setText("You have paid by PayTm Wallet");
							
						} else if (status.equalsIgnoreCase("TXN_FAILURE")) {
							
							// On failure the PayTm button's visibility is left unchanged.
							PayTmUtility.updatePayTmTransactionResponse(payTmOrderId, jsonObject, "Failure");
							enableRatingButtons(false);		
							checkPendingPayTmUpdates();
							
						} else if (status.equalsIgnoreCase("OPEN")) {
							
							
						} else {
							// Any other status abandons the wallet payment and tells the user to
							// pay in cash.
							enableRatingButtons(false);	
							payByPayTmButton.setVisibility(View.INVISIBLE);
							CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert", "Your transaction status is not updated. Please make cash payment.");
						}
					}
					
					
																	
				} catch (JSONException e) {
					e.printStackTrace();
				}

				
			}
			
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Reverse geocodes a hand-placed pin and offers its address as the new pickup.
	 */
	private class GetAddressByLocationAsync extends AsyncTask<String, Void, String> {

		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		LatLng latLng;
		List<Address> addresses;
		
		public GetAddressByLocationAsync(boolean showProgress, LatLng latLng) {
			this.showProgress = showProgress;
			this.latLng = latLng;
		}

		@Override
		protected void onPreExecute() {

			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				cancel(true);
			} else {
				if (showProgress && !CustomerMainActivity.this.isFinishing()) {
					dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {

			// The last argument is false here, while OnLocationChangedAsync's lookup passes true.
			addresses = AutocabUtility.getStringFromLocation(CustomerMainActivity.this, latLng.latitude,latLng.longitude,false);	
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			
			if (showProgress && !CustomerMainActivity.this.isFinishing()) {
				CommonUtility.dismissDialog(dialog_wait);
			}
			
			// A null list is reported as slow internet. An empty list falls through with an empty
			// addressLine and reaches "Address not found".
			if (addresses == null) {
				CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Message", "Internet is too slow.");
				
			} else {
				try {
					
					String addressLine = "";
				
					if (addresses.size() > 0) {
						Address address = addresses.get(0);
						
						addressLine = address.getAddressLine(0);
						
						// The second address line is appended only when present, e.g. "12 Main St"
						// plus "Sector 5" gives "12 Main St, Sector 5".
						if (address.getAddressLine(1)!= null){
							addressLine += ", "+address.getAddressLine(1);	
						}
						
						srcCity = address.getLocality();
						// srcStreet keeps only the first address line, without the appended second
						// line.
						srcStreet = address.getAddressLine(0);
						srcState = address.getAdminArea();
						
						CommonUtility.setApplicationPreferences(getApplicationContext(), "pickupSrcCity", srcCity);
						
						
						// The city is saved to preferences first, so the restricted-city check
						// sees the new value.
						showRestrictedCityAlert();
						
						
					} 
					
					
					if (addressLine.trim().equals("")) {
						CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert", "Address not found.");	
						
						setDefaultMapZoom();
						moveToCurrentLocation_new();
	
					} else {
						askAddressToOverride(addressLine);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
	
			}
			
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Fetches drivers around the pickup and redraws the map and vehicle list. For a ride request
	 * (vehicleType > 0) it then starts RequestForCabAsync if that type has drivers.
	 */
	private class GetAutoCabAsync extends AsyncTask<String, Void, String> {

		ProgressDialog getautocab_wait = null;
		boolean showProgress = true;
		/**
		 * These are read once, when the task is constructed, so onPostExecute sees the pickup
		 * stored at that moment rather than at completion.
		 */
		final String pickupLat = CommonUtility.getApplicationPreferences(getApplicationContext(), "pickUpLat");
		final String pickupLong = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "pickUpLong");
		int vehicleType = 0;

	
		/**
		 * Cancelling from onPreExecute means doInBackground and onPostExecute never run, so every
		 * flag reset must happen here. Ride requests (vehicleType > 0) also get their pick buttons
		 * back.
		 */
		private void terminateRequest() {
			
			if (vehicleType > 0) {
				isCurrentLocationSamePickupLocation = true;
				enablePickBtns(true);
			}
			
			isGetAutoCabWebserviceRunning = false;
			isRequestCompleted = true;
			cancel(true);
		}
		
		
		public GetAutoCabAsync(boolean showProgress, int vehicleType) {
			this.showProgress = showProgress;
			this.vehicleType = vehicleType;
		}

		public boolean isRequestCompleted = false;
		
		@Override
		protected void onPreExecute() {

			// Every early exit goes through terminateRequest, so the running flag is always
			// cleared.
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				
				terminateRequest();
				
			} else {				
				
				// A marker is already shown and location updates are not allowed, so no poll is
				// made.
				if (pickupMarker != null && !AutocabUtility.allowLocationUpdate(getApplicationContext())) {
					terminateRequest();
				
				} else if (vehicleType == 0 && isGetAutoCabWebserviceRunning) {
					terminateRequest();
				
				} else if (isdragingmarkerStarted) {
					terminateRequest();
					
				} else if (AutocabUtility.isRideRunning(getApplicationContext())) {
					terminateRequest();
				
				} else if (!AutocabUtility.isCurrentLocationSet(getApplicationContext())) {
					terminateRequest();
					
				} else if (PromoNFareUtility.getPartnerId() == null || PromoNFareUtility.getServiceId() == null) {
					
					identifyMissingInitialInfo();
					
					terminateRequest();

				} else {
				
					if (showProgress && !CustomerMainActivity.this.isFinishing()) {
						getautocab_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
					}
					
					if (vehicleType > 0) {
						// The relocate timer stays off during a ride request. Each outcome that
						// does not start a ride turns it back on; the ride-start path returns with
						// it still off.
						onOffRelocatePickupLocationTimer(false);
					}
				}
			}
		}

		JSONObject jsonObject;
		
		@Override
		protected String doInBackground(String... params) {

			// Runs off the UI thread; the vehicle images named in the reply are downloaded here as
			// well.
			jsonObject = callAutoCabArroundMeWebService(vehicleType);
			AutocabUtility.downloadVehicleImages(CustomerMainActivity.this, jsonObject);
			return null;
		}
		@Override
		protected void onPostExecute(final String result) {

			// The label is cleared first, and whichever branch below applies refills it.
			clearNearestDriverLabel();
			
			isRequestCompleted = true;
			
			isGetAutoCabWebserviceRunning = false;
			
			if (showProgress && !CustomerMainActivity.this.isFinishing()) {
				CommonUtility.dismissDialog(getautocab_wait);
			}
			
			
			// A drag that began while the call was in flight makes this response stale, so it is
			// discarded.
			if (isdragingmarkerStarted) {
				
				terminateRequest();
				
			} else {
			
			
				try {
			
					if (jsonObject == null) {
						if (vehicleType > 0) {
							onOffRelocatePickupLocationTimer(true);
						}
					
					} else {

						
						if (jsonObject.has("errorcode")) {
							String errorcode = jsonObject.getString("errorcode");
			
							if (errorcode.equals("9999") || errorcode.equals("999")) {
								
								// Because && binds tighter than ||, this reads as (999 and not yet
								// shown) or showProgress. A 9999 alerts only on a visible request,
								// and once the flag is set, silent 999 replies stay quiet.
								if (errorcode.equals("999") && !isSlowConnectionErrorDisplayed || showProgress) {
									isSlowConnectionErrorDisplayed = true;
									
									CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Message", "Internet is too slow.");
								}
								
								if (vehicleType > 0) {
									onOffRelocatePickupLocationTimer(true);
									hideRideWaitingScreen();
								}
								return;
							}
						}
						
						

						// Updates vehicleArrayList and rideType from the reply before markers and
						// counts are drawn.
						getVehicleArrayFromResponse(jsonObject);
						
						// clear() removes every marker, including the previous pickupMarker, which
						// is why the pickup marker is re-added below on every response.
						mMap.clear();
						
						mMap.setMyLocationEnabled(true);
						
						
							LatLng currentLatLng = AutocabUtility.getCurrentLocationLatLong(getApplicationContext());
				
							// No pickup location stored yet: place the pickup marker at the current location
							if ((pickupLat.length() == 0 && pickupLong.length() == 0) || (pickupLat.equals("0") && pickupLong.equals("0"))) {
								
								// isMapZoomed limits the jump to zoom 15 to the first response.
								// Later recentring keeps the user's zoom.
								if (!isMapZoomed) {
									Log.d("animateCamera","animateCamera "+Thread.currentThread().getStackTrace()[2].getLineNumber());
									mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15.0F));
									isMapZoomed = true;
								}
				
								// New marker with the same title the info window click handler
								// checks for.
								Marker newPickupMarker = mMap.addMarker(new MarkerOptions().position(currentLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red)).title("Tap To Set Pickup Location").draggable(false));
								
								
								// The popup keeps an existing address; only an empty one is filled
								// from the search field.
								if (popupAdapter.addressStr.equals("")) {
									popupAdapter.addressStr = autoCompView.getText().toString();
								}
								
								popupAdapter.isClicked = false;
								pickupMarker = newPickupMarker;
								
								pickupMarker.setDraggable(false);
								newPickupMarker.showInfoWindow();						
								
							} else {					
				
								String lat = CommonUtility.getApplicationPreferences(getApplicationContext(), "pickUpLat");
					
								String lng = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "pickUpLong");
								// A non-numeric stored value throws here, and the catch at the
								// bottom skips the rest of this response.
								LatLng latlong = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
				
								
								if (!isMapZoomed) {
									Log.d("animateCamera","animateCamera "+Thread.currentThread().getStackTrace()[2].getLineNumber());
									mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlong, 15.0F));
									isMapZoomed = true;
								}
								
								
								Marker newPickupMarker = mMap.addMarker(new MarkerOptions().position(latlong).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red)).title("Tap To Set Pickup Location").draggable(false));
								
								
								if (popupAdapter.addressStr.equals("")) {
									popupAdapter.addressStr = autoCompView.getText().toString();
								}
								
								pickupMarker = newPickupMarker;
								
								pickupMarker.setDraggable(false);
								popupAdapter.isClicked = false;
								pickupMarker.showInfoWindow();						
			
									// Recentre only when not dragging, no ride is running and the
									// pickup still follows the current location.
									if (!isdragingmarkerStarted && isCurrentLocationSamePickupLocation && !AutocabUtility.isRideRunning(getApplicationContext())) {
										Log.d("animateCamera","animateCamera "+Thread.currentThread().getStackTrace()[2].getLineNumber());
										mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlong, mMap.getCameraPosition().zoom));
									} 
					
							}
			
				
						// A missing "code" throws JSONException, so the vehicle-count,
						// ride-request and button steps below are skipped.
						String code = jsonObject.getString("code");
			
						
						if (code.equals("0") || code.equals("2")) {
							
							
							makeAutoTaxiCountToZero();
							setNearestDriverLabelValue();
			
						} else if (code.equals("1")) {
							
							
							
							// Counts are zeroed before recounting so they reflect only this
							// response, not earlier polls.
							AutocabUtility.resetAllVehicleCount(vehicleArrayList);
							
							
							// data holds one entry per nearby driver.
							JSONArray arrayOfAnnotation = new JSONArray(jsonObject.getString("data"));
							
							// Counts the drivers of each vehicle type into vehicleArrayList.
							AutocabUtility.autoAndTaxiCalculation(arrayOfAnnotation, vehicleArrayList);
							
							// Draws one marker per driver.
							AutocabUtility.addDriverAnnotation(CustomerMainActivity.this, arrayOfAnnotation, mMap, vehicleArrayList);
							
							
							// With location updates disallowed, only the pickup marker at the
							// current location is shown. The return skips the ride-request step
							// and the timer restart.
							if (!AutocabUtility.allowLocationUpdate(CustomerMainActivity.this)) {
								makeAutoTaxiCountToZero();
								LatLng latlng = AutocabUtility.getCurrentLocationLatLong(getApplicationContext());
								addPickupMarkerInGoogleMap(latlng);
								return;
							} else {
								
									if (AutocabUtility.isVehicleExists(vehicleArrayList)) {
										
										Log.d("dynamic_vehicles2", "vehicle found");
										
										// A Distance Matrix lookup picks the nearest driver for
										// the label.
										new CustomerMainActivity.GetNearestDriverAsync(false, arrayOfAnnotation).execute();
									} else {
										makeAutoTaxiCountToZero();
										setNearestDriverLabelValue();
									}
							}
						}
						
						
						if (vehicleType > 0) {
							// The vehicle id is the type number as a string, e.g. 2 becomes "2".
							Vehicle vehicle = AutocabUtility.getVehicleObjectByVehicleId(vehicleArrayList, vehicleType+"");
							
							// Only a positive count stores rideType and starts the cab request.
							if (vehicle.getCountInt() > 0) {
								CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "rideType", vehicleType+"");
								// The ride request runs next; returning here skips restarting the
								// relocate timer and rebuilding the list.
								new CustomerMainActivity.RequestForCabAsync(true).execute();
								return;
							} else {
								CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert", "No "+vehicle.getVehicleType()+" available near you at the moment. Please try later.");
								
								// No drivers of that type, so the pickup controls are unlocked.
								hideRideWaitingScreen();
							}
											
						}
						
						if (vehicleType > 0) {
							onOffRelocatePickupLocationTimer(true);
						}
						
						
						// Without vehicleData no buttons are rebuilt and the label says no drivers
						// are available.
						if (jsonObject.has("vehicleData")) {
							// Rebuilds or refreshes the vehicle list from the raw vehicleData
							// text.
							createVehicleButtons(jsonObject.getString("vehicleData"));
						} else {
							
							AutocabUtility.setNearestDriverLabelText(txtView_nearestauto, "Drivers are not available");
						}	
					}
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Fetches the initial configuration and stores its data as "initialConfigInfo".
	 */
	private class GetConfigurationAsync extends AsyncTask<String, Void, String> {
		
		public GetConfigurationAsync() { 
			
		}
	
		@Override
		protected void onPreExecute() {
			
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				cancel(true);
			} 

		}
	
		JSONObject jsonObject = null;
		
		@Override
		protected String doInBackground(String... params) {
	
			
			ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();	
			jsonObject = JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this, arrayList, "ACB_getCustInitialInfo");
					
			
			return null;
		}
		@Override
		protected void onPostExecute(final String result) { 
			
			
			try {
				
				String code = jsonObject.getString("code");
				Log.d("dragdemo","UpdateDeviceInfoAsync code "+code); 
				
				// Only code 1 replaces the stored configuration. Codes 0, 999 and 9999 keep
				// whatever was stored before.
				if (code.equals("0") || code.equals("999") || code.equals("9999")) {
					
				} else if (code.equals("1")) {
					
					// Stored as the raw "data" text, exactly as received.
					CommonUtility.setApplicationPreferences(getApplicationContext(), "initialConfigInfo", jsonObject.getString("data"));
					
				}
				
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Kills every running process named as the app's push service process. killProcess only
	 * affects processes the app is allowed to kill.
	 */
	private void killService() {
		
		Log.d("kill", "killService");
		 ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		 List<ActivityManager.RunningAppProcessInfo> services = manager.getRunningAppProcesses();  
		  for (ActivityManager.RunningAppProcessInfo service : services) {
		        if (service.processName.equals("com.ixdatia.customer:pushservice")) {
		                int pid = service.pid;
		                android.os.Process.killProcess(pid);
		                Log.d("kill", "process killed - "+service.processName);
		        }
		  }
	}

	/** ASYNCTASK START HERE **/
	private class GetDriverLocationAsync extends AsyncTask<String, Void, String>
	{
		/**
		 * Reply of getDriverLocation; null when offline, without a ride, or on the listed error
		 * codes.
		 */
		JSONObject jsonObject = null;
		@Override
		protected void onPreExecute()
		{
			// The static vehicle list can be empty here, so it is rebuilt from the "vehicleArray"
			// preference before the background call. Without it, the marker calls below would get
			// no vehicles.
			if((vehicleArrayList == null || vehicleArrayList.size() == 0) && CommonUtility.isApplicationPreferenceExists(getApplicationContext(), "vehicleArray"))
			{
				String vehicleArrayStr  = CommonUtility.getApplicationPreferences(getApplicationContext(), "vehicleArray");
				vehicleArrayList        = AutocabUtility.parseVehicleWebservice(vehicleArrayStr);
			}
		}
		@Override
		protected String doInBackground(String... params)
		{
		 	jsonObject = getDriverLocation();
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Cleared before any parsing, so a malformed reply or the early exit for an open
			// rejection dialog cannot stop the next driver-location poll from starting.
			isGetDriverLocationWebserviceRunning = false;
			
			if(jsonObject != null)
			{
				// While the driver-rejected dialog is showing, the reply is dropped and the map is
				// left as it is.
				if(driver_rejected_alert != null && driver_rejected_alert.isShowing())
				{
				}
				else
				{	
					String statusCode = CommonUtility.getStringFromJsonObject(jsonObject, "code");
					if(statusCode.equals("1"))
					{
						// The pickup point is read before the test branch below overwrites
						// "srcLat"/"srcLong". The distance is therefore measured from the previous
						// stored point.
						String srcLat  = AutocabUtility.getValueFromRideInfo(getApplicationContext(), "srcLat");
						String srcLong = AutocabUtility.getValueFromRideInfo(getApplicationContext(), "srcLong");
						try 
						{
							JSONObject data = jsonObject.getJSONObject("data");
							Log.d("calcutedistance", "data " + data);
							// ETA from the ride's pickup to the driver's reported position.
							calculatedistance(srcLat, srcLong, data.getString("latitude"),data.getString("longitude"));
							// The stored ride data supplies rideType for the driver marker.
							JSONObject json = AutocabUtility.getRideInfoJsonObject(CustomerMainActivity.this);
							
							// Test mode replays "lat,long" strings from locationArray. The index
							// wraps at 10 or at the list size, whichever comes first. For example,
							// a list of 4 entries gives 0,1,2,3,0,... Each entry must contain a
							// comma, or reading the longitude throws and the whole update is
							// skipped.
							if(testDriverLocation)
							{
								if(locationIndex >= 10)
									locationIndex = 0;
									
								String[] locStrArr = locationArray.get(locationIndex).split(",");
								
								String latitude  = locStrArr[0];
								String longitude = locStrArr[1];
								locationIndex++;
								
								if(locationIndex >= locationArray.size())
									locationIndex = 0;
										
								CommonUtility.setApplicationPreferences(getApplicationContext(), "srcLong", "" + longitude);
								CommonUtility.setApplicationPreferences(getApplicationContext(), "srcLat", "" +  latitude);
								
								onLocationChanged();
								
								AutocabUtility.setDriverPositionOnMap(getApplicationContext(), mMap, 
																	data.getString("latitude"), 
																	data.getString("longitude"), 
																	json.getString("rideType"),
																	vehicleArrayList);

								Log.d("setDriverPositionOnMap", "setDriverPositionOnMap " + Thread.currentThread().getStackTrace()[2].getLineNumber());
							}
							else
							{
								// Once the ride has started, empty coordinates and a null ride
								// type are passed instead of the driver's reported position.
								if(AutocabUtility.isRideStarted(getApplicationContext()))
								{
									AutocabUtility.setDriverPositionOnMap(getApplicationContext(), mMap, 
																		"", 
																		"", 
																		null,
																		vehicleArrayList);
									Log.d("setDriverPositionOnMap", "setDriverPositionOnMap " + Thread.currentThread().getStackTrace()[2].getLineNumber());
								}
								else
								{
									AutocabUtility.setDriverPositionOnMap(getApplicationContext(), mMap, 
																		data.getString("latitude"), 
																		data.getString("longitude"), 
																		json.getString("rideType"),
																		vehicleArrayList);	
									Log.d("setDriverPositionOnMap", "setDriverPositionOnMap " + Thread.currentThread().getStackTrace()[2].getLineNumber());
								
								}
								
							}

						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{

		}
	}

	/**
	 * Fetches the server ride status and applies it through performOperationByCurrentStatus.
	 */
	private class GetCurrentStatusAsync extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		JSONObject jsonObject = null;
		public GetCurrentStatusAsync(boolean showProgress)
		{
			this.showProgress = showProgress;
		}
		@Override
		protected void onPreExecute()
		{
			// Each cancel(true) here makes AsyncTask skip onPostExecute.
			// performOperationByCurrentStatus runs only when a map exists, a current location is
			// stored and the network is reachable.
			if(mMap  == null)
				cancel(true);
			else if(!AutocabUtility.isCurrentLocationSet(getApplicationContext()))
				cancel(true);
			else if(!CommonUtility.isConnectingToInternet(CustomerMainActivity.this))
			{
				if (!isFinishing())
				{
				}
				
				cancel(true);
			}
			else if (showProgress && !isFinishing())
			{
				dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
			jsonObject = getCurrentStatus();
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Uses the same condition as creation, so a dialog is dismissed only when one could
			// have been created.
			if (showProgress && !isFinishing())
			{
				CommonUtility.dismissDialog(dialog_wait);
			}
			performOperationByCurrentStatus(jsonObject);
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{

		}
	}

	/**
	 * Fetches the cities and boundary time settings, stores the allowed city list and, the first
	 * time, starts a drivers poll.
	 */
	private class GetCustInitialInfoAsync extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		JSONObject jsonObject = null;
		public GetCustInitialInfoAsync(boolean showProgress)
		{
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute()
		{
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this))
			{
				CustomerMainActivity.this.isFinishing();
				
				// With no network, the cities timer is resumed before cancelling, so the initial
				// info is fetched again later.
				resumeGetAllCitiesWebserviceTimer();
				
				cancel(true);
			} 
			else if (showProgress && !isFinishing())
				dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
				
		}

		@Override
		protected String doInBackground(String... params)
		{
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// make a http post request

			jsonObject = JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this, nameValuePairs,
					"ACB_getCustInitialInfo");

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (showProgress && !isFinishing())
			{
				CommonUtility.dismissDialog(dialog_wait);
			}
			
			Log.d("dragdemo", "jsonObject " + jsonObject);

			try {
				String code = jsonObject.getString("code");

				Log.d("dragdemo", "code " + code);

				// Codes "0", "999" and "9999" are treated as failures and schedule a retry through
				// the cities timer.
				if (code.equals("0") || code.equals("999") || code.equals("9999"))
				{
					resumeGetAllCitiesWebserviceTimer();
				} 
				else if (code.equals("1")) 
				{
					// data is JSON text inside the reply, so it is parsed separately.
					String dataString = jsonObject.getString("data");
					JSONObject dataObject = new JSONObject(dataString);

					// The static citiesArray is replaced before the remaining keys are read. If a
					// later key is missing, the JSONException leaves the new cities in memory, but
					// no preferences are saved.
					citiesArray = CommonUtility.getJsonArrayByKey(dataObject, "cities");
					
					JSONObject boundryTimeConfig = dataObject.getJSONObject("boundryTimeConfig");
					
					Log.d("dragdemo", "ACB_getCustInitialInfo " + boundryTimeConfig);
					
					// City names are joined with "|". For example, cities A, B and C give "A|B|C",
					// and an empty array stores "".
					String cityStr = "";
					for (int i = 0; i < citiesArray.length(); i++) 
					{
						JSONObject cityObj = citiesArray.getJSONObject(i);
						String cityName = cityObj.getString("cityName");
						if (i == 0)
							cityStr = cityName;
						else
							cityStr = cityStr + "|" + cityName;
					}

					
					// The six boundary time values are copied as strings. Any missing key aborts
					// the rest of this block, including "allowedCities".
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "minutesLimit", boundryTimeConfig.getString("minutesLimit"));
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "minutesAboveLimit", boundryTimeConfig.getString("minutesAboveLimit"));
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "minutesBelowLimit", boundryTimeConfig.getString("minutesBelowLimit"));
					
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "minutesLimitBC", boundryTimeConfig.getString("minutesLimitBC"));
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "minutesAboveLimitBC", boundryTimeConfig.getString("minutesAboveLimitBC"));
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "minutesBelowLimitBC", boundryTimeConfig.getString("minutesBelowLimitBC"));
					
					Log.d("dragdemo", "ACB_getCustInitialInfo " + cityStr);

					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "allowedCities", cityStr);
					// A new city list lets the restricted-city alert show again.
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "showRestrictedCityAlert", "NO");

					// The flag guards GetAutoCabAsync, so it starts only while the flag is still
					// false. It is set before the task starts.
					if(!PromoNFareUtility.getAppPrefFlag())
					{
						PromoNFareUtility.setAppPrefFlag(true); 
						new GetAutoCabAsync(false, 0).execute(new String[] { });
					}

				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{

		}
	}

	/**
	 * Registers with GCM in the background, stores the id as GCB_REG_ID and posts it to the
	 * server.
	 */
	private class GetGcmRegId extends AsyncTask<String, Void, String>
	{
		GoogleCloudMessaging gcm;
		String regid;
		
		protected void onPreExecute()
		{
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this))
			{
				// When cancelled, onPostExecute is skipped, so no device token is posted.
				cancel(true);
			}
		}
		@Override
		protected String doInBackground(String... params)
		{
            String msg = "";
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                }
                regid = gcm.register("YOUR_GCM_SENDER_ID");

                // Persist the regID - no need to register again.
                CommonUtility.setApplicationPreferences(getApplicationContext(),"GCB_REG_ID", regid);
                msg = "Device registered, registration ID=" + regid;
                Log.i("GCM", msg);

            } catch (IOException ex) {
                // On failure regid stays null and nothing is stored.
                msg = "Error :" + ex.getMessage();
            }
            return msg;
		}

		protected void onPostExecute(String result)
		{
			// A failed registration has no token to post; the next start registers again.
			if (regid != null) {
				new PostDeviceTokenAsync(regid).execute();
			}
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{
		}
	}

	/**
	 * Looks up the partner record for the app key and stores its id.
	 */
	private class GetIGorePartnerAsync extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		Object jsonObject = null;
		public GetIGorePartnerAsync(boolean _showProgress)
		{
			showProgress = _showProgress;
		}
		
		@Override
		protected void onPreExecute()
		{
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this))
			{
				cancel(true);
			} 
			else if (showProgress && !isFinishing())
			{
				dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
 			
			 String apikey = "YOUR_PARTNER_API_KEY"; 
			 
			 Log.d("dragdemo", "GetIGorePartnerAsync " + Constant.iGoreServiceURL + "partners/apikey/");
   			 
			 jsonObject =  PromoNFareUtility.getDataByGetMethod(Constant.iGoreServiceURL + "partners/apikey/" + apikey, "GET");
			 
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (showProgress && !isFinishing())
			{
				CommonUtility.dismissDialog(dialog_wait);
			}
			
			if(jsonObject != null)
			{
				Log.d("dragdemo", "jsonObject " + jsonObject);
				
	     		JSONObject jsonObject2 = (JSONObject)jsonObject;
				if(jsonObject2.has("id"))
				{
					try 
					{
						// The stored partner id is what GetIGoreServiceAsync reads to build its
						// services URL.
						PromoNFareUtility.setPartnerId(jsonObject2.getString("id"));
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}
 
				}  
			}
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{

		}
	}

	/**
	 * Loads the partner's services and stores the id of the first one.
	 */
	private class GetIGoreServiceAsync extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		Object jsonObject = null;
		public GetIGoreServiceAsync(boolean _showProgress)
		{
			showProgress = _showProgress;
		}
		
		@Override
		protected void onPreExecute()
		{
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this))
			{
				cancel(true);
			} 
			else if (showProgress && !isFinishing())
			{
				dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
 			
			 // The partner id comes from PromoNFareUtility. If GetIGorePartnerAsync has not stored
			 // one yet, the URL is built with whatever value that returns.
			 String partnerId = PromoNFareUtility.getPartnerId();
			 
  			 jsonObject =  PromoNFareUtility.getDataByGetMethod(Constant.iGoreServiceURL + "services/partner/" + partnerId, "GET");
			 
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (showProgress && !isFinishing())
			{
				CommonUtility.dismissDialog(dialog_wait);
			}
			
			if(jsonObject != null)
			{
				Log.d("dragdemo", "jsonObject " + jsonObject);
				JSONArray data = CommonUtility.getJsonArrayByObject(jsonObject);
				
				// Only the first service in the list is used. Storing its id triggers the
				// initial-info fetch without a progress dialog.
				if(data.length() != 0)
				{
					
					JSONObject jsonObject2;
					try
					{
						jsonObject2 = data.getJSONObject(0);
						if(jsonObject2.has("id"))
						{
							PromoNFareUtility.setServiceId(jsonObject2.getString("id"));
					 
							new GetCustInitialInfoAsync(false).execute(new String[] {});
						}
					} catch (JSONException e)
					{ 
						e.printStackTrace();
					} 
 
				}  
			}
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{

		}
	}

	/**
	 * Fetches the user's reward total and shows it in the menu.
	 */
	private class GetCustomerRewardAsync extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		Object jsonObject = null;
		public GetCustomerRewardAsync(boolean _showProgress)
		{
			showProgress = _showProgress;
		}
		
		@Override
		protected void onPreExecute()
		{
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this))
			{
				cancel(true);
			} 
			else
			{
				// Only the newest reward request is kept. The earlier one is cancelled, so its
				// onPostExecute never runs and cannot overwrite txtRewards with stale data; its
				// progress dialog is dismissed here.
				if(getCustomerRewardAsync != null)
				{
					try
					{
						CommonUtility.dismissDialog(((GetCustomerRewardAsync) getCustomerRewardAsync).dialog_wait);
						getCustomerRewardAsync.cancel(true);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				getCustomerRewardAsync = this;
				
				if (showProgress && !isFinishing())
				{
					dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
				}
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
			String userId = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userId");
			// Reward URL built from the stored userId.
			jsonObject =  PromoNFareUtility.getDataByGetMethod(Constant.iGoreServiceURL + "promos/rewards/user/" + userId, "GET");
			
 			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Reached only by the task that was not superseded, so the reference it clears is its
			// own.
			getCustomerRewardAsync = null;
			
			if (showProgress && !isFinishing())
			{
				CommonUtility.dismissDialog(dialog_wait);
			}
			
			if(jsonObject == null)
			{
				txtRewards.setText("");
			}
			else
			{
				Log.d("GetCustomerReward", "GetCustomerReward response " + jsonObject);
				try
				{
					if (jsonObject instanceof JSONObject) 
					{
						JSONObject responseObj = (JSONObject)jsonObject;
						if(responseObj.has("sum_rewards"))
						{
							Log.d("GetCustomerReward", "sum_rewards " + responseObj.getString("sum_rewards"));
							// Rounds to two decimals. For example, 12.5 becomes "12.50" and 3.456
							// becomes "3.46".
							String sum_rewards = String.format("%.2f", responseObj.getDouble("sum_rewards"));	
							PromoNFareUtility.setReward(sum_rewards);
							txtRewards.setText(Html.fromHtml("&#8377; ") + sum_rewards);
						}
						else
						{
							// A reply without "sum_rewards" shows a zero amount.
							txtRewards.setText(Html.fromHtml("&#8377; 0"));
						}
					} 
					else
					{
						// A reply that is not a JSON object clears the field.
						txtRewards.setText("");
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{

		}
	}

	/** ASYNCTASK END HERE **/

	/**
	 * Async Task to get latitude and longitude from address
	 * 
	 */
	private class GetLatLongByAddressAsync extends AsyncTask<String, Void, String> {
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		/**
		 * Geocoder results for the searched text; the field stays null when the lookup throws.
		 */
		List<Address> address = null;
		String searchedAddress;
		String searchText;
		String strState = null;
		String strCity = null;
		String strCountry = null;
		@Override
		protected void onPreExecute() {			
			if(!AutocabUtility.isCurrentLocationSet(getApplicationContext())) {
				// After cancel, onPostExecute never runs and cannot reset this flag, so it is
				// cleared here.
				isUserTypingInSearchBar = false;
				cancel(true);				
			} else if(!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				isUserTypingInSearchBar = false;
				cancel(true);
			} else {				
				strCity = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "srcCity");
				strState = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "srcState");
				strCountry = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "srcCountry");
				// doInBackground reads searchText, so it has to be copied before the background
				// step starts.
				searchText = searchedAddress;
				// The old pickup is cleared first, so a failed lookup leaves empty coordinates
				// instead of the previous pickup.
				pickUpLat = "";
				pickUpLong = "";
				// For example, city "Pune" and state "MH" give "Pune,MH".
				String currentLocationStr = strCity + "," + strState;
				
				if(searchText.toLowerCase().equals(currentLocationStr.toLowerCase())) {
					isUserTypingInSearchBar = false;
					if(dialog_wait != null) {
						CommonUtility.dismissDialog(dialog_wait);
						cancel(true);
					}
				}else {
					if(showProgress) {
						if(!CustomerMainActivity.this.isFinishing())
						dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
					}
				}
			}
		}
	
		@Override
		protected void onProgressUpdate(Void... values) {
		}

		public GetLatLongByAddressAsync(boolean showProgress, String searchedAddress) {
			this.showProgress = showProgress;
			this.searchedAddress = searchedAddress;
		}
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
			try {
				// A JSONException leaves address null, which is then reported as slow internet.
				address = AutocabUtility.getLocationFromString(searchText);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			return null;
		}

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			isUserTypingInSearchBar = false;
			if(showProgress) {
				if(!CustomerMainActivity.this.isFinishing())
					CommonUtility.dismissDialog(dialog_wait);
			}
			Log.d("dialogbox", "address "+address);
			if (address != null && address.size() != 0) {
				Address location = address.get(0);
				String strinitial="";
				strinitial = location.getAddressLine(0);
								
				
				// The first result is used only if isValidAddress accepts it.
				if(location != null && AutocabUtility.isValidAddress(CustomerMainActivity.this, strinitial, location)) {
					pickUpLat = location.getLatitude() + "";
					pickUpLong = location.getLongitude() + "";		
					
					CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLat", pickUpLat);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLong", pickUpLong);
	
					// Marks the pickup as different from the device location, so later
					// OnLocationChangedAsync runs cancel themselves and keep this searched
					// address.
					isCurrentLocationSamePickupLocation  = false;
					onOffRelocatePickupLocationTimer(true);
					
					// The new pickup city is checked against the allowed cities.
					CommonUtility.setApplicationPreferences(getApplicationContext(), "pickupSrcCity", location.getLocality());
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "showRestrictedCityAlert", "NO");
					showRestrictedCityAlert();
					// Parses back the strings built from the geocoded doubles just above, so the
					// marker and the camera use the stored values.
					LatLng searchedLatLng = new LatLng(Double.parseDouble(pickUpLat) , Double.parseDouble(pickUpLong));		
	
					if (pickupMarker != null) {
						pickupMarker.setPosition(searchedLatLng);
						pickupMarker.showInfoWindow();
					}
					
					// Zoom level 15 is used for both searched and current-location pickups.
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(searchedLatLng, 15));
					
					// Offers the found address text as the pickup.
					askAddressToOverride(strinitial);
				}
				else
				{
					CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert","Please enter correct location");
					// Bad result: the search edit is undone.
					autocompleteCancelButton.performClick();
				}
			} else {
				// A null list means the lookup produced nothing, so it is reported as a slow
				// connection. An empty list means there was no match for the text.
				if(address == null) {
					CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Message","Internet is too slow.");
				} else {
				 	CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Alert","Please enter correct location");
				}
			}
		}
	}

	/**
	 * Calculates the driving time from the pickup location to the available drivers
	 * and shows the nearest one.
	 */
	private class GetNearestDriverAsync extends AsyncTask<String, Void, String> {
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		JSONObject jsonObject = null;
		String urlString;
		String uriString;
		JSONArray arrayOfAnnotation = null;

		public GetNearestDriverAsync(boolean showProgress, JSONArray arrayOfAnnotation) {
			this.showProgress = showProgress;
			this.arrayOfAnnotation = arrayOfAnnotation;
		}
		@Override
		protected void onPreExecute() {
			if(!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				isFinishing();
				clearNearestDriverLabel();
				cancel(true);
			} else if(arrayOfAnnotation == null || arrayOfAnnotation.length() == 0) {
				setNearestDriverLabelValue();
				cancel(true);
			} else {
				if(showProgress) {
					if(!CustomerMainActivity.this.isFinishing()) {
						dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
					}
				}
				String destinationPoints = "";

				try {

					// Builds the destinations list with "|" between drivers. For example, two
					// drivers give "12.9,77.5|13.0,77.6", and after encoding this becomes
					// "12.9%2C77.5%7C13.0%2C77.6".
					for(int i = 0; i < arrayOfAnnotation.length(); i++) {
						JSONObject temp_json = arrayOfAnnotation.getJSONObject(i);
						String lat = temp_json.getString("lat");
						String lng = temp_json.getString("lng");
						if(i == 0) {
							destinationPoints = lat + "," + lng;
						} else {
							destinationPoints = destinationPoints + "|" + lat + "," + lng;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The origin is the stored pickup, not the device location.
				LatLng pickupLatLng = AutocabUtility.getPickupLocationLatLong(getApplicationContext());

				String unencodedOrigin = pickupLatLng.latitude + "," + pickupLatLng.longitude;

				String origin = "";
				try {
					// Commas must be URL-encoded for the query string. For example, "12.9,77.5"
					// becomes "12.9%2C77.5".
					origin = URLEncoder.encode(unencodedOrigin, "utf8");
					destinationPoints = URLEncoder.encode(destinationPoints,"utf8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					cancel(true);
					return;
				}

				// The query is already encoded and is passed separately from the base URL.
				uriString = "origins="+origin+"&destinations="+destinationPoints+"&mode=driving&language=en-EN&sensor=false";
				urlString = Constant.GOOGLE_API_HOST + "/maps/api/distancematrix/json?";
			}

		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
			
			jsonObject = JsonPostRequestServices.getDataByGetMethod(urlString, uriString);
						
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(showProgress) {
				if(!CustomerMainActivity.this.isFinishing()) {
					CommonUtility.dismissDialog(dialog_wait);
				}
			}
			
			try {
				if (jsonObject != null) {

						if(jsonObject.getString("status").equals("OK")) {
							JSONArray array = jsonObject.getJSONArray("rows");
							// There is a single origin, so the response has exactly one row, and
							// only row 0 is read.
							JSONArray elements = array.getJSONObject(0).getJSONArray("elements");
							// Distance Matrix returns one element per destination, in the same
							// order as the destinations. If the counts differ, drivers and travel
							// times cannot be paired by index, so nothing is shown.
							if(elements != null && elements.length() != 0 && arrayOfAnnotation.length() == elements.length()) {
								// Label text for the current rideType.
								String textToShow = AutocabUtility.calculateNearestDriver(CustomerMainActivity.this, elements, arrayOfAnnotation, vehicleArrayList, rideType);
								Log.d("dynamic_vehicles","GetNearestDriverAsync rideType "+rideType+" textToShow "+textToShow);
								AutocabUtility.setNearestDriverLabelText(txtView_nearestauto ,textToShow);
								for(Vehicle vehicle : vehicleArrayList) {
									// Runs the calculation once for each vehicle ID, after the
									// label has been computed for the current ride type.
									AutocabUtility.calculateNearestDriver(CustomerMainActivity.this, elements, arrayOfAnnotation, vehicleArrayList, vehicle.getVehicleIDInt());
								}
							}
						}						
					}			
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Moves the map to the user's current location and shows its address as pickup location
	 * 
	 */
	private class MoveToCurrentLocationAsync extends AsyncTask<String, Void, String> {

		
		LatLng currentLatLng;
		String lng; 
		String lat;
		String address = null;
		@Override
		protected void onPreExecute() {
			
			lng = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "srcLong");
			lat = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "srcLat");
			
			// A stored "0" means no device location is known yet, so the task stops before parsing
			// the coordinates.
			if(lng.equals("0") || lat.equals("0")) {
				cancel(true);
			} else {			
								
				currentLatLng = new LatLng(Double.parseDouble(lat) , Double.parseDouble(lng));			
				Log.d("animateCamera", "animateCamera "+Thread.currentThread().getStackTrace()[2].getLineNumber());
				// The camera moves before the address is known.
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15));
			}
		}
	
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
			
			// The address lookup runs off the UI thread; the suggestion adapter is passed along.
			address = LocationHelper.getAddress(CustomerMainActivity.this, currentLatLng, adapter);
			return null;
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {
			// Applies the resolved address only if the user has not started typing or dragging
			// since the task began. This way a late reply never replaces their input.
			if(mMap !=null && !isUserTypingInSearchBar && !isdragingmarkerStarted && address != null && !address.equals("")) {
			
				AutocabUtility.setNearestDriverLabelText(txtView_nearestauto  ,"");
				CommonUtility.setAutoCompleteText(CustomerMainActivity.this, autoCompView, address);
				CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLat", lat);
				CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLong", lng);
			
				if (pickupMarker != null) {
					// The address is set before the window is shown again. Hiding and then showing
					// the info window makes the map redraw the popup with the new text.
					popupAdapter.addressStr = address;
					pickupMarker.hideInfoWindow();
					pickupMarker.setPosition(currentLatLng);
					popupAdapter.isClicked=false;
					pickupMarker.showInfoWindow();
					pickupMarker.setDraggable(false);
				}			
			
				// Drivers are refreshed for the device location.
				GetAutoCabAsync getAutoCabAsync = new GetAutoCabAsync(false, 0);
				getAutoCabAsync.execute();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * This async task resolves the address of a changed location and stores it as the current location
	 */
	private class OnLocationChangedAsync extends AsyncTask<String, Void, String> {
			
		List<Address> addresses;
		LatLng location = null;
		public boolean isRequestCompleted = false;
		public OnLocationChangedAsync(LatLng location) {
			this.location = location;
		}
		@Override
		protected void onPreExecute() {
			
			// Cancelling inside onPreExecute stops both doInBackground and onPostExecute from
			// running. This keeps the lookup from overwriting a pickup the user typed, dragged or
			// picked by search, and from touching the address during a ride.
			if(isUserTypingInSearchBar || isdragingmarkerStarted || !isCurrentLocationSamePickupLocation || AutocabUtility.isRideRunning(getApplicationContext())) {
				dismissCurrentLocationProgressDialog();
				cancel(true);
			}
			
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
			addresses = AutocabUtility.getStringFromLocation(CustomerMainActivity.this, location.latitude, location.longitude, true);
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			// Set before the result is checked, so a failed lookup also counts as completed.
			isRequestCompleted = true;
			
			if (addresses != null && addresses.size() != 0) {
				dismissCurrentLocationProgressDialog();
				// Checked again because typing, dragging or a search result can change these flags
				// while the geocoder runs in the background.
				if(!isUserTypingInSearchBar && !isUserTypingInSearchBar && !isdragingmarkerStarted && isCurrentLocationSamePickupLocation && !AutocabUtility.isRideRunning(getApplicationContext())) {
				
					
					Address address = addresses.get(0);
					String addressLine = address.getAddressLine(0);
					
					// The second address line is appended when present. For example, "12 Main Rd"
					// and "Sector 5" give "12 Main Rd, Sector 5".
					if(address.getAddressLine(1) != null) {
						addressLine += ", " + address.getAddressLine(1);
					}
	
					srcCity = address.getLocality();
					srcStreet = address.getAddressLine(0);
					srcState = address.getAdminArea();
					String srcNumber = address.getAddressLine(0);
					String srcCountry = address.getCountryName();

					// Each part of the address is stored for later requests and for the search
					// adapter.
					CommonUtility.setApplicationPreferences(getApplicationContext(), "currentLocationInfo", addressLine);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "srcCity", srcCity);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "srcStreet", srcNumber);			
					CommonUtility.setApplicationPreferences(getApplicationContext(), "srcState", srcState);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "srcCountry", srcCountry);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "currentAdress", addressLine);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "pickupSrcCity", srcCity);
					
					// The city check uses the pickupSrcCity just stored.
					showRestrictedCityAlert();
					
					CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "CurrentAddress", addressLine);
		
					adapter.setCity(srcCity);
					adapter.setState(srcState);
					adapter.setCountry(srcCountry);
					
					// The search bar and popup text follow the device address only while the
					// pickup is still the current location.
					if(isCurrentLocationSamePickupLocation) {
						CommonUtility.setAutoCompleteText(CustomerMainActivity.this, autoCompView, addressLine);
						popupAdapter.addressStr = addressLine;
						firstTime = 0;
					}
					
					boolean progressFlag = false;
					// Kept in the field so that onLocationChanged can cancel it if a newer fix
					// arrives.
					getAutoCabAsync = new GetAutoCabAsync(progressFlag, 0);
					getAutoCabAsync.execute();
				}
			}
			else {
				// The slow-connection alert appears only when the user is still waiting on the
				// location progress dialog.
				if(updateLocationProgressDialog != null && updateLocationProgressDialog.isShowing()) {
					JsonPostRequestServices.updateNetPerformance(true);
					CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this, "Message","Internet is too slow.");
				}
				dismissCurrentLocationProgressDialog();
			}
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/************** get GetPromoTextAsync *****************************/
	private class GetPromoTextAsync extends AsyncTask<String, Void, String> {
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		Object jsonObject = null;
		
		public GetPromoTextAsync(boolean showProgress) {
			this.showProgress = showProgress;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPreExecute() {	
			
			if(!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				isFinishing();
				cancel(true);
			} else {
				if(showProgress) {
					if(!isFinishing())
						dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
				}
			}
			
			
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
			
			String userId = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userId");
			// Builds the user's shareable-codes URL from the stored userId.
			String urlString = Constant.iGoreServiceURL+"users/"+userId+"/codes/shareable";
			
			jsonObject = PromoNFareUtility.getDataByGetMethod(urlString,"GET");
					
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(showProgress) {
				if(!isFinishing())
					CommonUtility.dismissDialog(dialog_wait);
			}
			
			// The endpoint can return a non-array reply. Only a non-empty array whose first entry
			// has no "errors" key yields a code to share. Every other case shows the same alert.
			if (jsonObject != null && jsonObject instanceof JSONArray) {
				
				Log.d("dragdemo", "jsonObject "+jsonObject);
				JSONArray jsonResponseArray = null;
				try {
					
					jsonResponseArray = (JSONArray)jsonObject;					
					if(jsonResponseArray.length() == 0) {
						CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert","Promo code is not available.");
					} else {
					
						JSONObject jsonResponse = jsonResponseArray.getJSONObject(0);	
						if(jsonResponse.has("errors")) {
							CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert","Promo code is not available.");
						} else {
							
							String promo_code=jsonResponse.getString("code");
							// Referral text with the code in single quotes.
							String smsMessage = "Hi, \nUse my referral code '" + promo_code + "' to register with IxdaTia and get exclusive dicounts/cashback.";
							shareApp(smsMessage);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert","Promo code is not available.");
				}
				
				
				
			} else {
				
				CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert","Promo code is not available.");
			}	
		}
	}

	/**
	 * Finishes manual pin placement: drops the marker at the map centre, stores it as the pickup,
	 * unlocks the controls and then looks up its address.
	 */
	private class PickupMarkerAsync extends AsyncTask<String, Void, String> {
		LatLng latlng;

		@Override
		protected void onPreExecute() {
			// The marker goes at the camera target, the map centre where the pin image sits. That
			// image is hidden below so the marker replaces it.
			latlng = mMap.getCameraPosition().target;
			pickupMarker = mMap.addMarker(new MarkerOptions().position(latlng)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red))
					.title("Tap To Set Pickup Location").draggable(false));
			popupAdapter.isClicked = false;
			pickupMarker.setPosition(latlng);
			pickupMarker.showInfoWindow();
			pickupMarker.setDraggable(false);
			// These stored strings are what RequestForCabAsync reads as srcLat/srcLong.
			CommonUtility.setApplicationPreferences(getApplicationContext(), "pickUpLat", "" + latlng.latitude);
			CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "pickUpLong", "" + latlng.longitude);
			pickupPinImageView.setVisibility(View.GONE);
			btnSetting.setEnabled(true);
			isdragingmarkerStarted = false;
			AutocabUtility.enableDisableVehicleInteraction(true);
			autoCompView.setEnabled(true);
			autocompleteCancelButton.setEnabled(true);
			closesearch_imageButton.setEnabled(true);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupMarker.getPosition(), zoomLevel));
			isCurrentLocationSamePickupLocation = false;
			onOffRelocatePickupLocationTimer(true);
		}

		/**
		 * Nothing runs in the background. All map and view work stays in onPreExecute on the UI
		 * thread, and onPostExecute only starts the reverse lookup for the saved latlng.
		 */
		@Override
		protected String doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			// The address of the new pin is resolved with a progress dialog.
			new GetAddressByLocationAsync(true, latlng).execute();
		}
	}

	/**
	 * Posts the push token for the stored userId and channel. IS_DEVICE_REG is marked "YES" on
	 * success.
	 */
	private class PostDeviceTokenAsync extends AsyncTask<String, Void, String> {

		String regId;
		JSONObject jsonObject = null;

		public PostDeviceTokenAsync(String regid) {
			this.regId = regid;
		}

		@Override
		protected void onPreExecute() {

			// Offline, the task is cancelled before posting. IS_DEVICE_REG is then left unchanged.
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				cancel(true);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			ArrayList<NameValuePair> arrayList = new ArrayList<>();
			arrayList.add(new BasicNameValuePair("userId",
					CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userId")));
			// device_type "1" is sent for this app; the channel is the stored channel name.
			arrayList.add(new BasicNameValuePair("device_token", regId));
			arrayList.add(new BasicNameValuePair("device_type", "" + 1));
			arrayList.add(new BasicNameValuePair("channel",
					CommonUtility.getApplicationPreferences(getApplicationContext(), "channel_name")));
			Log.d("GCM", "PostDeviceTokenAsync request " + arrayList);
			jsonObject = JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this, arrayList,
					"ACB_postDeviceToken");
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			if (jsonObject != null) {
				Log.d("GCM", "PostDeviceTokenAsync response " + jsonObject);
				try {
					String code = jsonObject.getString("code");
					// The device counts as registered only on code "1". Other codes and a null
					// response leave the preference as it was.
					if (code.equals("1")) {
						CommonUtility.setApplicationPreferences(getApplicationContext(), "IS_DEVICE_REG", "YES");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// for requesting for cab
	private class RequestForCabAsync extends AsyncTask<String, Void, String> {
		ProgressDialog dialog_wait = null;
		JSONObject jsonObject;
		boolean showProgress = true;
		/**
		 * Parameters are built in onPreExecute on the UI thread and posted in doInBackground.
		 */
		ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();

		public RequestForCabAsync(boolean showProgress) {
			this.showProgress = showProgress;
		}

		private void terminateRequest() {
			isCurrentLocationSamePickupLocation = true;
			enablePickBtns(true);
			onOffRelocatePickupLocationTimer(true);
			// After cancel(true) the task still returns to onPreExecute, but doInBackground and
			// onPostExecute are skipped.
			cancel(true);
		}

		@Override
		protected void onPreExecute() {
			if (pickupMarker != null) {
				pickupMarker.hideInfoWindow();
			}

			// The heading is prepared ahead for when a driver accepts.
			txtConfirmHeading.setText("Driver Confirmed");
			// validate internet connection
			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				CommonUtility.ShowAlertWithMessage(CustomerMainActivity.this, "Alert",
						getResources().getString(R.string.network_error));
				// Cancelling in onPreExecute means doInBackground and onPostExecute never run, so
				// terminateRequest restores the pick buttons and relocate timer itself. Nothing
				// else would bring the screen back after an offline tap.
				terminateRequest();
			} else {
				if (showProgress && !isFinishing()) {
					dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
				}
				// The ETA stays blank until a driver accepts.
				setEtaAfterRideAccept(" ");
				try {
					String info = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userInfo");
					String cellNo = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "MobileNo");
					// userInfo must be JSON with a "userId"; otherwise the catch below runs.
					JSONObject jsonUserInfo = new JSONObject(info);
					String city = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "pickupSrcCity");
					String lat = CommonUtility.getApplicationPreferences(getApplicationContext(), "pickUpLat");
					String lng = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "pickUpLong");
					// fall back to the source location when no pickup location was set
					if (lat.equals("0") && lng.equals("0")) {
						lat = CommonUtility.getApplicationPreferences(getApplicationContext(), "srcLat");
						lng = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "srcLong");
					}

					arrayList.add(new BasicNameValuePair("userId", jsonUserInfo.getString("userId")));

					arrayList.add(new BasicNameValuePair("name", ""));
					// vehicleId is the chosen rideType.
					arrayList.add(new BasicNameValuePair("vehicleId", rideType + ""));
					arrayList.add(new BasicNameValuePair("srcCity", city));
					arrayList.add(new BasicNameValuePair("srcLat", lat));
					arrayList.add(new BasicNameValuePair("srcLong", lng));
					arrayList.add(new BasicNameValuePair("srcLandmark", ""));
					// The search field text is sent as the pickup street.
					arrayList.add(new BasicNameValuePair("srcStreet", autoCompView.getText().toString()));
					arrayList.add(new BasicNameValuePair("destCity", ""));
					arrayList.add(new BasicNameValuePair("destStreet", ""));
					arrayList.add(new BasicNameValuePair("destLat", ""));
					arrayList.add(new BasicNameValuePair("destLong", ""));
					arrayList.add(new BasicNameValuePair("distance", ""));
					arrayList.add(new BasicNameValuePair("duration", ""));
					arrayList.add(new BasicNameValuePair("cust_cell_no", cellNo));

					// A promo code held in PromoCodeActivity wins over the saved preference. A
					// saved code is copied back into that static field so the success branch
					// stores it again. With neither, an empty promoCode is still sent, so the
					// field is always present.
					String promoCodeStr = PromoCodeActivity.promoCode;
					if (promoCodeStr != null) {
						arrayList.add(new BasicNameValuePair("promoCode", promoCodeStr));

					} else {
						promoCodeStr = CommonUtility.getApplicationPreferences(getApplicationContext(), "promoCode");
						if (CommonUtility.isValidPreferenceValue(promoCodeStr)) {
							arrayList.add(new BasicNameValuePair("promoCode", promoCodeStr));
							PromoCodeActivity.promoCode = promoCodeStr;
						} else {
							arrayList.add(new BasicNameValuePair("promoCode", ""));
						}

					}
					arrayList.add(new BasicNameValuePair("partner", PromoNFareUtility.getPartnerId()));
					arrayList.add(new BasicNameValuePair("service", PromoNFareUtility.getServiceId()));
					arrayList.add(new BasicNameValuePair("rideDueType", "1"));
					// Only rideType 2 sends a date and time. The parts are not zero-padded: hour 9
					// and minute 5 give "9:5", and the date follows the same year/month/day
					// pattern.
					if (rideType == 2) {
						String time = hour + ":" + minute;
						String date = mYear + "/" + mMonth + "/" + mDay;
						arrayList.add(new BasicNameValuePair("rideDate", date));
						arrayList.add(new BasicNameValuePair("rideTime", time));
					}

				} catch (JSONException e) {
					e.printStackTrace();
					if (showProgress && !isFinishing()) {
						CommonUtility.dismissDialog(dialog_wait);
						onOffRelocatePickupLocationTimer(true);

						cancel(true);
					}
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {

			Log.d("autocabrequest", "request started " + arrayList);
			jsonObject = JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this, arrayList,
					getResources().getString(R.string.ride_request_method));
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			if (showProgress && !isFinishing()) {
				CommonUtility.dismissDialog(dialog_wait);
			}
			Log.d("autocabrequest", "response " + jsonObject);
			try {
				if (jsonObject != null) {
					// A reply without "code" throws, and the catch leaves the screen as it is.
					String code = jsonObject.getString("code");
					// The 9999 and 999 error codes are checked before code and return early. They
					// skip both the rejection and the success handling.
					if (jsonObject.has("errorcode")) {
						String errorcode = jsonObject.getString("errorcode");

						if (errorcode.equals("9999") || errorcode.equals("999")) {
							makeAutoTaxiCountToZero();
							enablePickBtns(true);
							onOffRelocatePickupLocationTimer(true);
							return;
						}
					}
					// Code "0" means no ride was made. Any returned rideId goes through the same
					// "allDriverRrejected" path as a push message, then the pickup controls are
					// unlocked.
					if (code.equals("0")) {
						if (pickupMarker != null) {
							pickupMarker.hideInfoWindow();
						}
						if (jsonObject.has("datatosend")) {
							JSONObject rideInfo = jsonObject.getJSONObject("datatosend");
							if (rideInfo.has("rideId")) {
								String rideId = rideInfo.getString("rideId");
								AutocabUtility.evaluatePubnubData(getApplicationContext(), "allDriverRrejected",
										rideId);
							}
						}
						makeAutoTaxiCountToZero();
						enablePickBtns(true);
						onOffRelocatePickupLocationTimer(true);
					}
					if (code.equals("1")) {

						// The promo code is saved only here, after the server accepted the
						// request. The raw datatosend and the ride type are stored for later
						// status polling.
						startPubnubService();
						String promoCodeStr = PromoCodeActivity.promoCode;
						if (promoCodeStr != null) {
							CommonUtility
									.setApplicationPreferences(getApplicationContext(), "promoCode", promoCodeStr);
						}
						// The waiting bar starts once the server has accepted the request.
						showRideForRequestProgress();

						// rideInfo holds the new ride's data for the waiting panel, retries and
						// status polls.
						CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "rideInfo",
								jsonObject.getString("datatosend"));
						// Saved so a rejected ride can be retried with the same type.
						CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "int_requestType",
								rideType + "");
						Vehicle vehicle = AutocabUtility.getVehicleObjectByVehicleId(vehicleArrayList, rideType + "");
						if (vehicle != null) {
							AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View",
									"ui_action", "button_press", "Get " + vehicle.getVehicleType());
						}
						// The screen moves into the waiting state.
						pendingRequest();
						// Status polling starts and marks the ride as running.
						onOffGetCurrentStatusTimer(true, false);
					}
				} else {
					showRideForRequestProgress();
					enablePickBtns(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Async class to update device info on server
	 */
	private class UpdateDeviceInfoAsync extends AsyncTask<String, Void, String> {
		/**
		 * Reports OS version, app version and device id. They are saved locally only once the
		 * server accepts them.
		 */
		JSONObject jsonObject = null;
		String device_id;

		public UpdateDeviceInfoAsync() {
			super();
		}

		@Override
		protected void onPreExecute() {

			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				cancel(true);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
			String device_version = "" + Build.VERSION.RELEASE;
			String app_version = "" + getResources().getString(R.string.app_version);
			String userId = CommonUtility.getApplicationPreferences(CustomerMainActivity.this, "userId");
			// The device id is kept in a field, so onPostExecute stores the same value that was
			// sent.
			device_id = CommonUtility.getUniqueDeviceId(CustomerMainActivity.this);
			arrayList.add(new BasicNameValuePair("device_type", "1"));
			arrayList.add(new BasicNameValuePair("device_version", device_version));
			arrayList.add(new BasicNameValuePair("app_version", app_version));
			arrayList.add(new BasicNameValuePair("device_id", device_id));
			arrayList.add(new BasicNameValuePair("userId", userId));
			Log.d("deviceinfo", "UpdateDeviceInfoAsync arrayList " + arrayList);
			jsonObject = JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this, arrayList,
					"ACB_updateDeviceInfo");
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {

			Log.d("dragdemo", "UpdateDeviceInfoAsync jsonObject " + jsonObject);
			try {

				String code = jsonObject.getString("code");
				Log.d("dragdemo", "UpdateDeviceInfoAsync code " + code);

				// Codes 0, 999 and 9999 are left without any stored change.
				if (code.equals("0") || code.equals("999") || code.equals("9999")) {
				}
				else if (code.equals("1")) {
					// The reported device version, app version and device id are stored only after
					// the server accepted them.
					String device_version = "" + Build.VERSION.RELEASE;
					String app_version = "" + getResources().getString(R.string.app_version);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "pref_device_version",
							device_version);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "pref_app_version", app_version);
					CommonUtility.setApplicationPreferences(getApplicationContext(), "device_id", device_id);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Async class to update payment status on server
	 */
	private class UpdatePaymentStatusAsync extends AsyncTask<String, Void, String> {
		/**
		 * Records a ride's payment on the server. With showProgress it is a first attempt; without
		 * it, it resends a stored PayTm update.
		 */
		ProgressDialog dialog_wait = null;
		boolean showProgress = true;
		JSONObject jsonObject = null;
		String paymentMode = null;
		String pRideId = null;
		String orderId = null;
		String paymentStatus = "Pending";
		String json = null;

		/**
		 * rideId and orderId may be null; orderId is given only when resending a stored wallet
		 * update.
		 */
		public UpdatePaymentStatusAsync(boolean showProgress, String rideId, String orderId, String paymentMode) {
			this.showProgress = showProgress;
			this.paymentMode = paymentMode;
			this.pRideId = rideId;
			this.orderId = orderId;
		}

		@Override
		protected void onPreExecute() {

			if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
				isFinishing();
				cancel(true);

			} else {
				if (showProgress && !isFinishing()) {
					dialog_wait = CommonUtility.createProgressDialog(CustomerMainActivity.this);
				}
				// Cash is sent as "Success" at once. PayTm keeps "Pending" until the wallet step
				// finishes.
				if (paymentMode.equalsIgnoreCase("Cash")) {
					paymentStatus = "Success";
				} else if (showProgress) {
					// First wallet attempt: a pending PayTm entry is stored for the ride before
					// the server is asked.
					JSONObject paymentObj = new JSONObject();
					try {
						paymentObj.put("rideId", pRideId);
						paymentObj.put("paymentMode", "PayTm");
						paymentObj.put("paymentStatus", paymentStatus);
						PayTmUtility.updatePayTmObjectByRideId(payTmRideId, paymentObj);
						paymentStatus = "Pending";
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// Without a progress dialog this is a resend of a stored PayTm update. Its
					// saved status and paymentInfo are read back by order id and posted as they
					// are.
					JSONObject paymentObj;
					try {
						// The stored entry for the order supplies the status and paymentInfo to
						// resend.
						paymentObj = PayTmUtility.getPayTmObjectByOrderId(orderId);
						JSONObject paymentInfoObj = paymentObj.getJSONObject("paymentInfo");
						paymentStatus = paymentObj.getString("paymentStatus");
						if (paymentInfoObj != null) {
							json = paymentInfoObj.toString();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}

		@Override
		protected String doInBackground(String... params) {
			JSONObject postJsonObj = new JSONObject();
			try {
				postJsonObj.put("rideId", pRideId);
				postJsonObj.put("paymentMethod", paymentMode);
				postJsonObj.put("paymentStatus", paymentStatus);
				// orderId and json are added only when present, so a first attempt posts just
				// ride, method and status.
				if (orderId != null) {
					postJsonObj.put("orderId", orderId);
				}
				if (json != null) {
					postJsonObj.put("json", json);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Log.d("paytm_test", "UpdatePaymentStatusAsync request params " + postJsonObj);
			// The body is one JSON string, not form pairs like the other tasks.
			String postString = postJsonObj.toString();

			// The reply is read as JSON with "code" and, for wallet payments, the server's
			// "orderId".
			jsonObject = JsonPostRequestServices.postOutPutStreamWithURLAndGetString(CustomerMainActivity.this, null,
					"ACB_paymentTransaction", postString);
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			if (showProgress && !isFinishing()) {
				CommonUtility.dismissDialog(dialog_wait);
			}
			Log.d("paytm_test", "UpdatePaymentStatusAsync jsonObject " + jsonObject);
			try {

				String code = jsonObject.getString("code");
				Log.d("dragdemo", "code " + code);
				// On a failure code, rating is enabled only for cash, so a PayTm payment that was
				// not recorded keeps rating locked.
				if (code.equals("0") || code.equals("999") || code.equals("9999")) {
					if (paymentMode.equalsIgnoreCase("Cash")) {
						enableRatingButtons(true);
					} else {
						enableRatingButtons(false);
					}
				} else if (code.equals("1")) {
					// Matched case-sensitively, unlike the "Cash" checks. Any other spelling falls
					// to the cash cleanup branch.
					if (paymentMode.equals("PayTm")) {
						if (showProgress) {
							// The server order id is stored in the ride's local entry before the
							// wallet transaction starts, so a later resend can find it by order
							// id.
							payTmOrderId = jsonObject.getString("orderId");
							JSONObject payTmObj = PayTmUtility.getPayTmObjectByRideId(pRideId);
							payTmObj.put("orderId", payTmOrderId);
							PayTmUtility.updatePayTmObjectByRideId(pRideId, payTmObj);
							Log.d("paytm_test", "PayTmUtility.getPaymentArray " + PayTmUtility.getPaymentArray());
							// The wallet flow starts with the server's order id.
							initiatePayTmWalletTransaction(payTmOrderId);
							// Older pending entries for this ride are dropped.
							PayTmUtility.removeAllPendingObjectsByRideId(pRideId);
							CommonUtility.setApplicationPreferences(getApplicationContext(),
									"isPaymentCompleted", "false");
						} else // pending update sent without a progress dialog
						{
							if (orderId != null) {
								// The resent update was accepted, so its entry and the ride's
								// pending entries are removed, and the next stored update is
								// tried.
								PayTmUtility.removePayTmObjectByOrderId(orderId);
								PayTmUtility.removeAllPendingObjectsByRideId(pRideId);
							}
							checkPendingPayTmUpdates();
						}

					}

					else {

						// A recorded cash payment needs no wallet step, so its local entries are
						// removed at once.
						PayTmUtility.removeCashObjectByRideId(pRideId);
						PayTmUtility.removeAllPendingObjectsByRideId(pRideId);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
