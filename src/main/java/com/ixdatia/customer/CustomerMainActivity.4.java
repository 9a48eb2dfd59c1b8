package com.ixdatia.customer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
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
import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.Calendar;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main customer screen: place search, map pickup and ride status panels. NewApi lint checks are
 * suppressed for the whole class.
 */
@SuppressLint("NewApi")
public class CustomerMainActivity extends FragmentActivity {

	ImageView img_netupdate;

	ProgressBar rideWaitingProgressBar;

	/**
	 * Static fields are shared across instances and outlive activity recreation.
	 */
	public static PopupAdapter popupAdapter;

	/**
	 * null means no pickup marker is on the map.
	 */
	public static Marker pickupMarker = null;

	private GoogleMap mMap;
	LinearLayout autocompleteContainerLinearLayout;
	ImageButton autocompleteCancelButton;
	ImageButton closesearch_imageButton;
	TextView setPickupInstructionTextView;
	/**
	 * Set when the search field is touched, and cleared by the cancel button.
	 */
	public static boolean isUserTypingInSearchBar = false;

	SimpleSideDrawer slide_me;

	ImageButton btnSetting = null;

	private String rideConfirm = "normal";

	int firstTime = 1;

	private RelativeLayout rLayout_confirm = null;

	private RelativeLayout rLayout_waiting = null;

	TextView textview_rideId = null;

	Handler pickupLocationHandler = null;

	TextView txtView_nearestauto, txtDriverName, txtLicentNo;

	TextView txtConfirmHeading = null;

	TextView txtRewards;

	Button btnUpdateNo = null;

	Button btnRecentRides = null;

	Button btnPromotions = null;

	PlacesAutoCompleteAdapter adapter = null;

	private ImageButton btnCancelRide_confirm = null;

	private ImageButton btnCallDriver_confirm = null;

	private Button btnContactUs;

	InstantAutoComplete autoCompView = null;

	TextView txtTimeremaied = null;

	TextView txtRemainingTimeUnit;

	private RatingBar ratingBarRide = null;

	boolean isdragingmarkerStarted = false;

	float zoomLevel = 0;

	Button btnRateCard = null;

	ImageView pickupPinImageView;

	String previousAutocompleteString = "";

	private int mYear, mMonth, mDay, hour, minute;

	boolean isRightMenuClosed = false;

	Button btnShareApp = null;

	boolean testDriverLocation = false;

	boolean isCurrentLocationSamePickupLocation = true;



	TextView locationCounterTextView = null, rideStatusTextView = null;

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
		CommonUtility.setFont(autoCompView, this, "HelveticaNeue.ttf");
		CommonUtility.setFont(txtView_nearestauto, this, "HelveticaNeue.ttf");

		autoCompView = (InstantAutoComplete) findViewById(R.id.autocomplete);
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
		String tempcouString = CommonUtility.getApplicationPreferences(getApplicationContext(), "srcCountry");
		// "0" is the stored value for an unset preference. The search adapter is narrowed to a
		// region only when both city and state are known; country is not checked.
		if (!tempCity.equals("0") && !tempState.equals("0")) {
			adapter.setCity(tempCity);
			adapter.setState(tempState);
			adapter.setCountry(tempcouString);
		}

		autoCompView.setAdapter(adapter);

		autoCompView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// Adapter items must be Strings or this cast throws.
				String searchText = (String) arg0.getItemAtPosition(arg2);

				processSearchText(searchText);

			}
		});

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

		btnContactUs.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				slide_me.closeRightSide();

				sendContactEmail(null);

			}

		});

		btnShareApp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View", "ui_action",
						"button_press", "Share Promo Code");

				GetPromoTextAsync getPromoTextTask = new GetPromoTextAsync(true);
				getPromoTextTask.execute();

			}
		});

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

		rLayout_confirm.setVisibility(View.GONE);
		rLayout_waiting.setVisibility(View.GONE);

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

		btnSetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is read before it is flipped below, so rewards are fetched on the click
				// where it was true. It starts false.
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

		GetCurrentStatusAsync getCurrentStatusAsyncTask = new GetCurrentStatusAsync(true);
		getCurrentStatusAsyncTask.execute();
	}

	void setupGoogleMap() {
		mMap.setMyLocationEnabled(true);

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
							// the keyboard hidden.
							autocompleteCancelButton.performClick();
						}
						autocompleteContainerLinearLayout.setVisibility(View.GONE);
						findViewById(R.id.pickup_textView).setVisibility(View.GONE);
						setPickupInstructionTextView.setVisibility(View.VISIBLE);

						// The marker reference is dropped before the map is cleared, so no stale
						// pickupMarker outlives clear().
						mMap.clear();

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

		enablePickBtns(true);
		onOffDriversTimer(true);
		onOffGetCurrentStatusTimer(false, false);

		btnCancelRide_confirm.setEnabled(true);

		rLayout_confirm.setVisibility(View.GONE);
		rLayout_waiting.setVisibility(View.GONE);

		autoCompView.setEnabled(true);
		Animation animation = AnimationUtils.loadAnimation(CustomerMainActivity.this, R.anim.slide_panel_anim);

		animation.cancel();

		RideCancellationActivity.cancelRide = false;
		CommonUtility.setApplicationPreferences(this, "rideInfo", "0");
		moveToCurrentLocation_new();


		hideRideForRequestProgress();

		clearNearestDriverLabel();

		stopPubnubService();
	}

}
