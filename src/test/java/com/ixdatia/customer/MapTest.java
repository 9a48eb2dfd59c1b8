/*
 * Robolectric tests drive the customer map screen end to end against local servers started by
 * AppRun: login, the pickup search and choice, the vehicle strip, booking with promo codes, and
 * following a ride. Each test logs in with its own phone number, acts on views directly and waits
 * for asynchronous results with run.until. AppRun.post calls on /control paths move the server's
 * ride through accept, reject, waiting, start and complete. Static state on CustomerMainActivity
 * (pickupMarker, popupAdapter, enablePubnub) is read across tests, so a flag changed here is
 * restored in a finally block.
 */
package com.ixdatia.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixdatia.utility.CommonUtility;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;

/** The map, the pickup search, booking a ride and following it. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * Full addresses the geocoder returns for the starting location and for a search of "Kothrud";
	 * the confirmation dialogs quote them in single quotes.
	 */
	private static final String PUNE = "Pune, Maharashtra, India", KOTHRUD = "Kothrud, Pune, Maharashtra, India";
	/**
	 * The rule gives each test its app run, with dialog, text and top-activity lookups and
	 * run.until waiting.
	 */
	@Rule
	public final AppRun run = new AppRun();
	/**
	 * The map activity that logIn returns; every helper below reads views from it, so logIn must
	 * run first.
	 */
	private CustomerMainActivity map;

	/**
	 * Every test starts with the servers up and the device at the location whose address is PUNE,
	 * unless it sets another before logging in.
	 */
	@Before
	public void setUp() {
		AppRun.startServers();
		AppRun.setLocation(18.5204, 73.8567);
	}

	/** Registers and verifies through the app, which then opens the map. */
	private void logIn(String cell) {
		// The e-mail is built from the cell number so each user is distinct, and the empty last
		// argument means no promo code at signup.
		map = run.logIn(cell, cell + "@map.example.com", "");
	}

	private void logInAndSeeVehicles(String cell) {
		logIn(cell);
		// The nearest-auto line only reads "Nearest auto is" once a drivers-around answer has
		// arrived, so this waits until vehicles are loaded.
		assertTrue(run.until(() -> text(R.id.txtView_nearestauto).startsWith("Nearest auto is")));
	}

	private String text(int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	private GoogleMap googleMap() {
		// The map comes from the fragment with the id map, so it is only available after the
		// activity's layout is inflated.
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static void assertAt(double lat, double lng, LatLng p) {
		// A tolerance of 1e-4 degrees lets geocoded and camera positions match the expected
		// coordinates despite rounding.
		assertEquals(lat, p.latitude, 1e-4);
		assertEquals(lng, p.longitude, 1e-4);
	}

	private int bulb() {
		// The network bulb is checked by the resource id its drawable was created from, read
		// through the Robolectric shadow, so a red or green bulb compares as R.drawable ids.
		return shadowOf(((ImageView) map.findViewById(R.id.img_netupdate)).getDrawable()).getCreatedFromResId();
	}

	private Dialog tapVehicle(int index) {
		// The vehicle list holds one row whose children are the vehicle buttons in strip order;
		// index 0 is Auto, as strip() shows.
		ViewGroup strip = (ViewGroup) ((ViewGroup) map.findViewById(R.id.horizontal_vehicle_listview)).getChildAt(0);
		strip.getChildAt(index).performClick();
		run.idle(200);
		// The tap opens the confirm popup; the 200 ms idle lets it show before run.dialog() picks
		// it up.
		return run.dialog();
	}

	private void answer(int button) {
		((AlertDialog) run.dialog()).getButton(button).performClick();
		run.idle(200);
	}

	private void book() {
		tapVehicle(0).findViewById(R.id.btnConfirm).performClick();
		// A booking counts as made only once the ride id line shows an id starting with RN from
		// the server.
		assertTrue(run.until(() -> text(R.id.textview_rideId).startsWith("Ride ID : RN")));
	}

	private void search(String typed) {
		EditText field = (EditText) map.findViewById(R.id.autocomplete);
		field.setText(typed);
		// The IME done action triggers the same lookup as the keyboard's done key; setting text
		// alone does not search.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/** How far from Viman Nagar, in degrees. */
	private static double far(LatLng p) {
		// A plain Euclidean distance in degrees; it is only used to compare two positions, so the
		// scale does not matter.
		return Math.hypot(p.latitude - 18.5679, p.longitude - 73.9143);
	}

	private static ListView listIn(View v) {
		// Depth-first search: returns the view itself if it is a ListView, else the first ListView
		// among its descendants, or null if none.
		ListView found = v instanceof ListView ? (ListView) v : null;
		// The loop stops once found is non-null, so the first match in child order wins.
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found = listIn(((ViewGroup) v).getChildAt(i));
		}
		return found;
	}

	/** The vehicle strip's counts and names, as shown. */
	private String strip() {
		// Drops all text up to and including the "Current location" line (the (?s) flag lets .
		// span lines), then joins the rest: "3\nAuto\n2\nTaxi" becomes "3 Auto 2 Taxi".
		return run.texts().replaceAll("(?s).*Current location\n", "").trim().replace('\n', ' ');
	}

	private void tapCurrentLocation() {
		ArrayList<View> found = new ArrayList<View>();
		// The current-location button is found by its visible text in the whole window, not by id;
		// the first match is tapped.
		map.getWindow().getDecorView().findViewsWithText(found, "Current location", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** The current location is the pickup with its address, the vehicles around with counts and ETA, the bulb. */
	@Test
	public void mapShowsPickupVehiclesEtaAndNetwork() {
		// Logging in at the default location gives PUNE as pickup with the map camera and pin on
		// it.
		logInAndSeeVehicles("9876560001");
		assertEquals(PUNE, text(R.id.autocomplete));
		Marker pin = CustomerMainActivity.pickupMarker;
		assertAt(18.5204, 73.8567, pin.getPosition());
		assertAt(18.5204, 73.8567, googleMap().getCameraPosition().target);
		assertEquals("Tap To Set Pickup Location", pin.getTitle());
		assertTrue(pin.isInfoWindowShown());
		// The pin's info window adapter keeps the address it shows, which must match the field's
		// text.
		assertEquals(PUNE, CustomerMainActivity.popupAdapter.addressStr);
		assertTrue(text(R.id.txtView_nearestauto).matches("Nearest auto is \\d+ minutes? away.\nVehicle Type AUTO"));
		// the strip counts the drivers on the map, each of which has a marker beside the pickup's
		String[] strip = run.texts().replaceAll("(?s).*Current location\n", "").split("\n");
		// Strip order alternates count then name: [count, Auto, count, Taxi].
		assertEquals("Auto", strip[1]);
		assertEquals("Taxi", strip[3]);
		assertTrue(Integer.parseInt(strip[0]) > 0);
		// One marker per driver in both counts plus one for the pickup pin, e.g. 3 autos and 2
		// taxis give 6 markers.
		assertEquals(Integer.parseInt(strip[0]) + Integer.parseInt(strip[2]) + 1, googleMap().getMarkers().size());

		// the server goes down: booking fails; back up, the next answer is good
		AppRun.stopServers();
		tapVehicle(0).findViewById(R.id.btnConfirm).performClick();
		// With the servers stopped, a confirm gets a slow-network dialog and the bulb turns red.
		assertTrue(run.until(() -> run.texts().contains("Internet is too slow.")));
		assertEquals(R.drawable.red_bulb, bulb());
		answer(DialogInterface.BUTTON_POSITIVE);
		AppRun.startServers();
		// Tapping current location sends a fresh request; its success turns the bulb green again.
		tapCurrentLocation();
		assertTrue(run.until(() -> bulb() == R.drawable.green_bulb));

		// leaving the map ends its repeating location and drivers-around tasks
		map.finish();
		run.idle(100);
		// After finish, neither repeating task may still be queued on its handler, or it would
		// keep polling for a closed screen.
		assertFalse(map.canLocationUpdateHandler.hasCallbacks(map.runnableLocationUpdateRunnable));
		assertFalse(map.driversAroundMeHandler.hasCallbacks(map.runnableDriversArroundMe));
	}

	/** A new answer in the same city shows its counts, though the vehicle types are the same. */
	@Test
	public void stripShowsEachAnswersCounts() {
		// a fresh fleet: drivers only where this test looks
		AppRun.stopServers();
		AppRun.startServers();
		logInAndSeeVehicles("9876560007");
		// After the fresh start only the drivers placed for this test are around, giving these
		// exact counts.
		assertEquals("3 Auto 2 Taxi", strip());
		search("Kothrud");
		// The search result is confirmed in a dialog quoting the full address before the pickup
		// moves.
		assertTrue(run.until(() -> run.texts().contains("'" + KOTHRUD + "'")));
		answer(DialogInterface.BUTTON_POSITIVE);
		// between Pune's drivers and Kothrud's, more are near
		AppRun.setLocation(18.505, 73.836);
		tapCurrentLocation();
		// 8 markers are 4 autos, 3 taxis and the pickup pin, matching the strip checked next.
		assertTrue(run.until(() -> googleMap().getMarkers().size() == 8));
		assertEquals("4 Auto 3 Taxi", strip());
	}

	/** A place outside the served cities gets no vehicles, and the user is told. */
	@Test
	public void unservedCityIsNotAvailable() {
		// The fix is set before login, so the first location the map sees is outside the served
		// cities.
		AppRun.setLocation(21.1458, 79.0882);
		logIn("9876560002");
		// The allowed-cities preference reads "0" until fetched; the location must be judged only
		// after the list is stored.
		assertTrue(run.until(() -> !CommonUtility.getApplicationPreferences(map, "allowedCities").equals("0")));
		// Sixteen seconds of idle time let the map's repeating tasks pass before the next fix is
		// given.
		run.idle(16000);
		// the device's next fix
		AppRun.setLocation(21.1458, 79.0882);
		assertTrue(run.until(() -> run.texts().contains("Ixdatia services are not available for Nagpur")));
		assertEquals("RideNow services are not available for Nagpur", text(R.id.txtView_nearestauto));
		// No vehicle buttons are built in the strip's row for an unserved city.
		assertEquals(0, ((ViewGroup) ((ViewGroup) map.findViewById(R.id.horizontal_vehicle_listview)).getChildAt(0)).getChildCount());
	}

	/** A typed address moves the pin; a past pickup is suggested; the button goes back to the current location. */
	@Test
	public void searchPickupSuggestionsAndCurrentLocation() throws Exception {
		logInAndSeeVehicles("9876560003");
		// Whitespace alone counts as an empty search and gives the enter-location message.
		search("   ");
		assertTrue(run.until(() -> run.texts().contains("Please enter location.")));
		answer(DialogInterface.BUTTON_POSITIVE);
		// A name the geocoder cannot resolve gives the correct-location message rather than moving
		// the pin.
		search("Atlantis");
		assertTrue(run.until(() -> run.texts().contains("Please enter correct location")));
		answer(DialogInterface.BUTTON_POSITIVE);

		search("Kothrud");
		assertTrue(run.until(() -> run.texts().contains("'" + KOTHRUD + "'")));
		// The pin and camera move to the searched place before the confirm dialog is answered.
		assertAt(18.5074, 73.8077, CustomerMainActivity.pickupMarker.getPosition());
		assertAt(18.5074, 73.8077, googleMap().getCameraPosition().target);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(KOTHRUD, text(R.id.autocomplete));

		// a ride from there makes it a suggestion
		book();
		// Accepting, starting and completing on the server finishes a ride whose pickup was
		// Kothrud, so it becomes a past pickup.
		AppRun.post("/control/accept");
		AppRun.post("/control/start");
		AppRun.post("/control/complete?fare=80");
		assertTrue(run.until(() -> map.rideCompleteDialog != null));
		map.rideCompleteDialog.findViewById(R.id.payByCashButton).performClick();
		map.rideCompleteDialog.findViewById(R.id.btnCancel).performClick();
		// Paying cash and closing the fare dialog puts the pickup back at the current location,
		// PUNE.
		assertTrue(run.until(() -> text(R.id.autocomplete).equals(PUNE)));

		InstantAutoComplete field = (InstantAutoComplete) map.findViewById(R.id.autocomplete);
		// With the field emptied, a touch (down then up at 5,5) makes InstantAutoComplete show its
		// suggestions without any typing.
		field.setText("");
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		// Exactly one suggestion is expected: the single past pickup, stored by its short name.
		assertTrue(run.until(() -> field.isPopupShowing() && field.getAdapter().getCount() == 1));
		assertEquals("Kothrud", field.getAdapter().getItem(0));
		ListView suggestions = null;
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(map.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			// The suggestion popup is its own window; the list is taken from a window root that is
			// not the activity's decor view.
			suggestions = root == map.getWindow().getDecorView() ? suggestions : listIn(root);
		}
		// Clicking the suggestion searches it like typed text, so the same confirm dialog appears.
		suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
		assertTrue(run.until(() -> run.texts().contains("'" + KOTHRUD + "'")));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertAt(18.5074, 73.8077, CustomerMainActivity.pickupMarker.getPosition());

		// The current-location button restores the pin, the field and the info window's address to
		// PUNE.
		tapCurrentLocation();
		assertTrue(run.until(() -> text(R.id.autocomplete).equals(PUNE)));
		assertAt(18.5204, 73.8567, CustomerMainActivity.pickupMarker.getPosition());
		assertEquals(PUNE, CustomerMainActivity.popupAdapter.addressStr);
	}

	/** A tap on the map and on the pin's window, then the map moved under the pin, sets the pickup there. */
	@Test
	public void choosePickupOnTheMap() {
		logInAndSeeVehicles("9876560008");
		// A map tap followed by a tap on the pin's info window enters pick-on-map mode, shown by
		// the instruction text.
		googleMap().clickMap(new LatLng(18.52, 73.86));
		assertTrue(googleMap().clickInfoWindow(CustomerMainActivity.pickupMarker));
		assertEquals(View.VISIBLE, map.findViewById(R.id.setPickupInstructionTextView).getVisibility());
		// Moving the camera in that mode geocodes the new centre and asks to confirm it as the
		// pickup.
		googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(18.5308, 73.8475), 15));
		String shivajinagar = "Shivajinagar, " + PUNE;
		assertTrue(run.until(() -> run.texts().contains("'" + shivajinagar + "'")));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(shivajinagar, text(R.id.autocomplete));
		assertAt(18.5308, 73.8475, CustomerMainActivity.pickupMarker.getPosition());
	}

	/** A promo code that cannot be checked, the server being down, is not applied. */
	@Test
	public void uncheckedPromoIsNotApplied() {
		logInAndSeeVehicles("9876560009");
		Dialog popup = tapVehicle(0);
		popup.findViewById(R.id.applyPromoCodeImageButton).performClick();
		assertTrue(run.until(() -> run.top() instanceof PromoCodeActivity));
		// The servers stop after the promo screen opens, so only the code check fails.
		AppRun.stopServers();
		run.top().findViewById(R.id.add_promo_code).performClick();
		run.idle(200);
		((EditText) run.dialog().findViewById(R.id.promo_edittxt)).setText("NOSUCHCODE");
		run.dialog().findViewById(R.id.btnApply).performClick();
		assertTrue(run.until(() -> run.texts().contains("Could not reach the server. Please try again.")));
		// The popup keeps its default promo text when the check could not be made.
		assertEquals("Apply promo code", ((TextView) popup.findViewById(R.id.promoCodeTextView)).getText().toString());
	}

	/** The confirm popup with rate card and promo code, the request, all drivers rejecting, retry, acceptance. */
	@Test
	public void bookWithPromoRetryAfterRejectionAndAccept() throws Exception {
		logInAndSeeVehicles("9876560004");
		Dialog popup = tapVehicle(0);
		// The popup repeats the main screen's nearest-vehicle line exactly.
		assertEquals(text(R.id.txtView_nearestauto), ((TextView) popup.findViewById(R.id.txtnearestauto)).getText().toString());
		popup.findViewById(R.id.txtCheckRateCard).performClick();
		assertTrue(run.until(() -> run.top() instanceof NewRateCardActivity));
		run.top().onBackPressed();
		// Back from the rate card returns to the map with the popup still open.
		assertTrue(run.until(() -> run.top() == map));

		popup.findViewById(R.id.applyPromoCodeImageButton).performClick();
		assertTrue(run.until(() -> run.top() instanceof PromoCodeActivity));
		run.top().findViewById(R.id.add_promo_code).performClick();
		run.idle(200);
		((EditText) run.dialog().findViewById(R.id.promo_edittxt)).setText("WELCOME50");
		run.dialog().findViewById(R.id.btnApply).performClick();
		// A valid code closes the promo screen, returns to the map and leaves the popup showing
		// with the code.
		assertTrue(run.until(() -> run.top() == map));
		assertTrue(popup.isShowing());
		assertEquals("Promo : WELCOME50", ((TextView) popup.findViewById(R.id.promoCodeTextView)).getText().toString());

		popup.findViewById(R.id.btnConfirm).performClick();
		assertTrue(run.until(() -> text(R.id.textview_rideId).startsWith("Ride ID : RN")));
		String firstRide = text(R.id.textview_rideId);
		assertEquals(View.VISIBLE, map.findViewById(R.id.waiting_request_layout).getVisibility());
		run.idle(3000);
		// After 3 s of waiting the progress bar has advanced at least 2 steps.
		assertTrue(((ProgressBar) map.findViewById(R.id.rideWaitingProgressBar)).getProgress() >= 2);

		AppRun.post("/control/reject");
		// The dialog may not exist yet, so both its presence and the retry button are checked.
		assertTrue(run.until(() -> run.dialog() != null && run.dialog().findViewById(R.id.btnRetryRideRequest) != null));
		run.dialog().findViewById(R.id.btnRetryRideRequest).performClick();
		// A retry is a new request, so a different RN id must appear.
		assertTrue(run.until(() -> text(R.id.textview_rideId).startsWith("Ride ID : RN") && !text(R.id.textview_rideId).equals(firstRide)));

		String ride = AppRun.post("/control/accept");
		// The accept answer is the server's ride JSON; it carries the applied promo, and the
		// message argument prints it on failure.
		assertTrue(ride, ride.contains("\"promo\":\"WELCOME50\""));
		assertTrue(run.until(() -> map.findViewById(R.id.confirmed_request_layout).getVisibility() == View.VISIBLE));
		assertEquals("Driver Confirmed", text(R.id.confirmed_heading));
		// The driver name and vehicle number shown must be those the server's answer holds.
		assertTrue(ride.contains("\"driverName\":\"" + text(R.id.textview_drivername) + "\""));
		assertTrue(ride.contains("\"vehicleNo\":\"" + text(R.id.textview_licenceno) + "\""));
		assertTrue(text(R.id.textview_time).matches("ETA \\d+"));
	}

	/** Following the ride through the realtime messages: the driver comes nearer, waits, starts and completes the ride. */
	@Test
	public void followRideThroughRealtimeMessages() throws Exception {
		// Viman Nagar, where no other ride of these tests leaves a driver
		AppRun.setLocation(18.5679, 73.9143);
		logInAndSeeVehicles("9876560005");
		book();
		AppRun.post("/control/accept");
		assertTrue(run.until(() -> map.findViewById(R.id.confirmed_request_layout).getVisibility() == View.VISIBLE
				&& googleMap().getMarkers().size() == 2));
		LatLng driver = googleMap().getMarkers().get(1).getPosition();
		// the driver's position is polled every 30 s; the ETA is the driving time from there
		run.idle(29000);
		// Idling 29 s brings the next poll; the driver must then be within 70% of the first
		// distance.
		assertTrue(run.until(() -> far(googleMap().getMarkers().get(1).getPosition()) < far(driver) * 0.7));
		LatLng nearer = googleMap().getMarkers().get(1).getPosition();
		// The expected ETA is computed from the test server's own distance-matrix answer for the
		// same origin and destination.
		JSONObject matrix = new JSONObject(AppRun.post("/maps/api/distancematrix/json?origins=18.5679,73.9143&destinations="
				+ nearer.latitude + "," + nearer.longitude));
		int s = matrix.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("duration").getInt("value");
		// Seconds become minutes, at least 1: 45 s gives 1, 150 s rounds 2.5 up to 3.
		int m = s < 60 ? 1 : Math.round(s / 60f);
		// Over 60 s and under 10 minutes is zero-padded: 150 s gives "ETA 03", while 45 s or 60 s
		// give "ETA 1".
		assertTrue(run.until(() -> text(R.id.textview_time).equals("ETA " + (s > 60 && m < 10 ? "0" : "") + m)));

		AppRun.post("/control/waiting");
		assertTrue(run.until(() -> run.texts().contains("Driver arrived! Waiting for you at pickup location.")));
		assertEquals("Driver has arrived", text(R.id.confirmed_heading));
		assertEquals("ETA 0", text(R.id.textview_time));
		answer(DialogInterface.BUTTON_POSITIVE);
		AppRun.post("/control/start");
		assertTrue(run.until(() -> text(R.id.confirmed_heading).equals("Ride Started")));
		// Cancelling is disabled once the ride has started.
		assertFalse(map.findViewById(R.id.btnCancelRide_confirm).isEnabled());
		AppRun.post("/control/complete?fare=120");
		assertTrue(run.until(() -> map.rideCompleteDialog != null));
		assertEquals("Rs. 120", ((TextView) map.rideCompleteDialog.findViewById(R.id.txtFare)).getText().toString());
		// The fare dialog shows the server's fare and hides the confirmed-ride layout.
		assertEquals(View.GONE, map.findViewById(R.id.confirmed_request_layout).getVisibility());
	}

	/** A second ride on the same map screen shows its driver coming, as the first did. */
	@Test
	public void secondRideShowsItsDriver() throws Exception {
		logInAndSeeVehicles("9876560010");
		String previous = "";
		for (int ride = 0; ride < 2; ride++) {
			// A copy of previous that the lambda below can capture, since previous changes each
			// pass.
			String before = previous;
			tapVehicle(0).findViewById(R.id.btnConfirm).performClick();
			// On the second pass the new ride id must differ from the first, so an old id on
			// screen does not pass.
			assertTrue(run.until(() -> text(R.id.textview_rideId).startsWith("Ride ID : RN") && !text(R.id.textview_rideId).equals(before)));
			previous = text(R.id.textview_rideId);
			AppRun.post("/control/accept");
			assertTrue(run.until(() -> map.findViewById(R.id.confirmed_request_layout).getVisibility() == View.VISIBLE
					&& googleMap().getMarkers().size() == 2));
			AppRun.post("/control/start");
			AppRun.post("/control/complete?fare=80");
			// On the second pass the field may still hold the first ride's dialog, so it must be
			// showing as well.
			assertTrue(run.until(() -> map.rideCompleteDialog != null && map.rideCompleteDialog.isShowing()));
			map.rideCompleteDialog.findViewById(R.id.payByCashButton).performClick();
			map.rideCompleteDialog.findViewById(R.id.btnCancel).performClick();
		}
	}

	/** Following the ride through the status poll alone (realtime messages dropped): each step shows at the next poll. */
	@Test
	public void followRideThroughStatusPoll() throws Exception {
		logInAndSeeVehicles("9876560006");
		// With realtime messages off the map learns each step only from its status poll; the
		// static flag is restored in finally so later tests get messages again.
		CustomerMainActivity.enablePubnub = false;
		try {
			book();
			// Before the server accepts, the confirmed layout stays invisible.
			assertEquals(View.INVISIBLE, map.findViewById(R.id.confirmed_request_layout).getVisibility());
			// Steps and headings are paired by index: each server step must bring its heading at a
			// later poll.
			String[] steps = { "accept", "waiting", "start" }, headings = { "Driver Confirmed", "Driver has arrived", "Ride Started" };
			for (int i = 0; i < steps.length; i++) {
				AppRun.post("/control/" + steps[i]);
				String heading = headings[i];
				assertTrue(run.until(() -> text(R.id.confirmed_heading).equals(heading)
						&& map.findViewById(R.id.confirmed_request_layout).getVisibility() == View.VISIBLE));
			}
			AppRun.post("/control/complete?fare=95");
			assertTrue(run.until(() -> map.rideCompleteDialog != null));
			assertEquals("Rs. 95", ((TextView) map.rideCompleteDialog.findViewById(R.id.txtFare)).getText().toString());
		} finally {
			CustomerMainActivity.enablePubnub = true;
		}
	}
}
