/*
 * Carries a booked ride to its end against the local servers. book() logs a new user in, picks the
 * first vehicle type and confirms it, and optionally has the driver accept through
 * /control/accept; complete() then has the ride started and completed with a fare of 120 and
 * returns the ride-complete dialog. Tests act on that dialog or on the cancellation screen, then
 * read the ride back with serverRide() to see what the server recorded. Static switches (the Paytm
 * test outcome, enablePubnub) are restored in tearDown because they outlive a test, and each test
 * uses its own mobile number, so it gets its own user.
 */
package com.ixdatia.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixdatia.horizontallistview.VehicleAdapter;
import com.ixdatia.utility.CommonUtility;
import com.paytm.pgsdk.PaytmPGService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Paying, rating the driver, cancelling a ride, calling the driver. */
@RunWith(RobolectricTestRunner.class)
public class RideEndTest {
	@Rule
	public final AppRun run = new AppRun();
	/**
	 * The map screen from logIn, kept so helpers can reach its views while another screen is on
	 * top.
	 */
	private CustomerMainActivity map;
	/**
	 * The accept reply; callDriver reads the driver's number from it.
	 */
	private JSONObject accepted;

	@Before
	public void setUp() {
		AppRun.startServers();
		AppRun.setLocation(18.5204, 73.8567);
	}

	@After
	public void tearDown() {
		// Clears the outcome paytmPaidThenRate sets, so later tests get the default answer.
		PaytmPGService.setTestOutcome(null);
		// cancelTooLate turns realtime messages off; this turns them back on.
		CustomerMainActivity.enablePubnub = true;
	}

	/** Registers a new user, books the first vehicle type and, if asked, has the driver accept. */
	private void book(String cell, boolean accept) throws Exception {
		// The e-mail is built from the number, so each user gets a distinct one.
		map = run.logIn(cell, cell + "@example.com", "");
		// The vehicle strip fills asynchronously, so booking waits for at least one type.
		assertTrue(run.until(() -> vehicles().getChildCount() > 0));
		request(accept);
	}

	/** Books the first vehicle type on the map and, if asked, has the driver accept. */
	private void request(boolean accept) throws Exception {
		// Tapping a vehicle type opens the confirm dialog, whose Confirm sends the request.
		vehicles().getChildAt(0).performClick();
		run.idle(1000);
		run.dialog().findViewById(R.id.btnConfirm).performClick();
		// The waiting layout becoming visible shows the request went out.
		assertTrue(run.until(() -> map.findViewById(R.id.waiting_request_layout).getVisibility() == View.VISIBLE));
		run.idle(1000);
		if (accept) {
			// The call-driver button showing confirms the app received the acceptance.
			accepted = new JSONObject(AppRun.post("/control/accept"));
			assertTrue(run.until(() -> map.findViewById(R.id.btnCallDriver_confirm).isShown()));
		}
	}

	private ViewGroup vehicles() {
		// The first child of the horizontal list holds one child per vehicle type.
		return (ViewGroup) ((ViewGroup) run.top().findViewById(R.id.horizontal_vehicle_listview)).getChildAt(0);
	}

	/** The driver starts and ends the ride; gives the ride complete dialog. */
	private Dialog complete(String cell) throws Exception {
		book(cell, true);
		// The pause between start and complete lets the app handle the start first.
		AppRun.post("/control/start");
		run.idle(2000);
		AppRun.post("/control/complete?fare=120");
		assertTrue(run.until(() -> map.rideCompleteDialog.isShowing()));
		return map.rideCompleteDialog;
	}

	/** The user's latest ended ride as the server holds it. */
	private JSONObject serverRide() throws Exception {
		String userId = CommonUtility.getApplicationPreferences(AppRun.app(), "userId");
		return new JSONObject(AppRun.post("/CabServices/ACB_recentRides?userType=1&userId=" + userId)).getJSONArray("data")
				.getJSONObject(0);
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static void network(NetworkInfo info) {
		// A null NetworkInfo leaves the device offline.
		shadowOf((ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** Paying cash records it with the server, unlocks rating (Rate waits for a star) and Skip closes. */
	@Test
	public void payCash() throws Exception {
		Dialog d = complete("9876530001");
		// Skip stays disabled until a payment is made.
		assertFalse(d.findViewById(R.id.btnCancel).isEnabled());
		d.findViewById(R.id.payByCashButton).performClick();
		run.idle(2000);
		assertEquals("You have paid by Cash", text(d, R.id.paidMessageLbl));
		assertEquals(View.GONE, d.findViewById(R.id.payByPayTmButton).getVisibility());
		JSONObject ride = serverRide();
		assertEquals("Cash", ride.getString("paymentMethod"));
		assertEquals("Success", ride.getString("paymentStatus"));
		// Rate stays disabled until a star is chosen, even after payment.
		assertFalse(d.findViewById(R.id.btnRateDrive).isEnabled());
		d.findViewById(R.id.btnCancel).performClick();
		assertFalse(d.isShowing());
		// Skip sends no rating, so the ride has no customerRating.
		assertFalse(serverRide().has("customerRating"));
	}

	/** Paytm answers unpaid: its message shows, the failure reaches the server, and cash is still offered. */
	@Test
	public void paytmUnpaid() throws Exception {
		Dialog d = complete("9876530002");
		d.findViewById(R.id.payByPayTmButton).performClick();
		run.idle(2000);
		assertTrue(run.texts().contains("Payment not completed: Paytm is not available here"));
		JSONObject ride = serverRide();
		assertEquals("PayTm", ride.getString("paymentMethod"));
		assertEquals("Failure", ride.getString("paymentStatus"));
		// An order id is recorded even though nothing was paid.
		assertTrue(ride.getString("orderId").length() > 0);
		assertEquals(View.VISIBLE, d.findViewById(R.id.payByCashButton).getVisibility());
		// The ride is still unpaid, so Skip stays disabled.
		assertFalse(d.findViewById(R.id.btnCancel).isEnabled());
	}

	/** A Paytm result the app could not send while offline is sent again by the 30 s check once online. */
	@Test
	public void paytmResultResentWhenOnline() throws Exception {
		Dialog d = complete("9876530003");
		// The current network is saved so it can be restored after going offline.
		NetworkInfo online = ((ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		d.findViewById(R.id.payByPayTmButton).performClick();
		// Going offline right after the tap keeps the Paytm result from reaching the server, which
		// stays Pending.
		network(null);
		run.idle(2000);
		assertEquals("Pending", serverRide().getString("paymentStatus"));
		network(online);
		// 31000 ms covers one run of the 30 s check after the network returns.
		run.idle(31000);
		assertEquals("Failure", serverRide().getString("paymentStatus"));
	}

	/** A paid Paytm transaction (a test's outcome) is recorded; then the chosen stars reach the server. */
	@Test
	public void paytmPaidThenRate() throws Exception {
		Dialog d = complete("9876530004");
		Bundle paid = new Bundle();
		paid.putString("STATUS", "TXN_SUCCESS");
		// The bundle set here is the answer the payment service gives on the next payment.
		PaytmPGService.setTestOutcome(paid);
		d.findViewById(R.id.payByPayTmButton).performClick();
		run.idle(2000);
		assertTrue(run.texts().contains("Your payment is successful"));
		assertEquals("You have paid by PayTm Wallet", text(d, R.id.paidMessageLbl));
		assertEquals("Success", serverRide().getString("paymentStatus"));
		((RatingBar) d.findViewById(R.id.ratingBar1)).setRating(4);
		d.findViewById(R.id.btnRateDrive).performClick();
		run.idle(1000);
		assertFalse(d.isShowing());
		assertEquals("4.0", serverRide().getString("customerRating"));
	}

	private RideCancellationActivity openCancel(int button) {
		map.findViewById(button).performClick();
		run.idle(500);
		return (RideCancellationActivity) run.top();
	}

	private static void choose(RideCancellationActivity c, int row) {
		ListView list = (ListView) c.findViewById(R.id.reasonForCancelListView);
		// The row number serves as both position and id.
		list.performItemClick(list.getChildAt(row), row, row);
	}

	/** "Other" with no typed text is refused; the chosen reason cancels the ride and the map offers booking again. */
	@Test
	public void cancelWithReason() throws Exception {
		book("9876520001", true);
		RideCancellationActivity c = openCancel(R.id.btnCancelRide_confirm);
		// Row 2 is "Other", which needs typed text, so sending with none is refused.
		choose(c, 2);
		c.findViewById(R.id.imagebutton_send).performClick();
		run.idle(500);
		assertTrue(run.texts().contains("Please enter reason for ride cancellation"));
		run.dialog().dismiss();
		c.findViewById(R.id.edittext_reason_for_cancellation)
				.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run.idle(500);
		choose(c, 1);
		c.findViewById(R.id.imagebutton_send).performClick();
		assertTrue(run.until(() -> run.top() == map));
		run.idle(1000);
		assertFalse(map.findViewById(R.id.confirmed_request_layout).isShown());
		// isEnabled is static on VehicleAdapter, so true here shows the map reopened booking.
		assertTrue(VehicleAdapter.isEnabled && map.findViewById(R.id.autocomplete).isEnabled());
		JSONObject ride = serverRide();
		assertEquals("PRX", ride.getString("rideStatus"));
		assertEquals("I changed my plans", ride.getString("reasonForCancellation"));
		// cancelledBy holds the number with +91.
		assertEquals("+919876520001", ride.getString("cancelledBy"));
	}

	/** With no stored reasons the typed one is sent; with the ride's record gone, the wait ends on the screen. */
	@Test
	public void cancelWithoutReasonList() throws Exception {
		book("9876520003", false);
		// "0" as initialConfigInfo leaves no stored reasons, so only the typed text can be sent.
		CommonUtility.setApplicationPreferences(map, "initialConfigInfo", "0");
		RideCancellationActivity c = openCancel(R.id.btnCancelRide_waiting);
		((TextView) c.findViewById(R.id.edittext_reason_for_cancellation)).setText("Driver too far");
		String rideInfo = CommonUtility.getApplicationPreferences(c, "rideInfo");
		// With the ride record set to "0", Send neither leaves the screen nor shows a dialog; the
		// record is restored below, so the next Send cancels.
		CommonUtility.setApplicationPreferences(c, "rideInfo", "0");
		c.findViewById(R.id.imagebutton_send).performClick();
		run.idle(1000);
		assertTrue(run.top() == c && run.dialog() == null);
		CommonUtility.setApplicationPreferences(c, "rideInfo", rideInfo);
		c.findViewById(R.id.imagebutton_send).performClick();
		assertTrue(run.until(() -> run.top() == map));
		assertEquals("Driver too far", serverRide().getString("reasonForCancellation"));
	}

	/**
	 * A ride cancelled elsewhere meanwhile: "already cancelled" closes and resets the map; a ride started while
	 * realtime messages are off: "already started" keeps the ride after OK.
	 */
	@Test
	public void cancelTooLate() throws Exception {
		book("9876520002", false);
		RideCancellationActivity c = openCancel(R.id.btnCancelRide_waiting);
		String ride = new JSONObject(CommonUtility.getApplicationPreferences(c, "rideInfo")).getString("rideId");
		// The ride is cancelled on the server before the app's own cancel, which then gets the
		// "already cancelled" answer.
		AppRun.post("/CabServices/ACB_cancelRide?userId=" + CommonUtility.getApplicationPreferences(c, "userId") + "&rideId=" + ride);
		c.findViewById(R.id.imagebutton_send).performClick();
		assertTrue(run.until(() -> run.top() == map));
		run.idle(1000);
		assertFalse(map.findViewById(R.id.waiting_request_layout).isShown());
		assertTrue(VehicleAdapter.isEnabled);

		request(true);
		c = openCancel(R.id.btnCancelRide_confirm);
		// With realtime messages off, the app learns of the start only from the cancel reply.
		CustomerMainActivity.enablePubnub = false;
		AppRun.post("/control/start");
		c.findViewById(R.id.imagebutton_send).performClick();
		assertTrue(run.until(() -> run.texts().contains("You can't cancel ride bcoz its already started")));
		// android.R.id.button1 is the alert's positive button.
		run.dialog().findViewById(android.R.id.button1).performClick();
		assertTrue(run.until(() -> run.top() == map));
		assertTrue(map.findViewById(R.id.confirmed_request_layout).isShown());
		// The ride is kept, so booking stays disabled.
		assertFalse(VehicleAdapter.isEnabled);
	}

	/** Calling the driver hands the driver's number to the phone app. */
	@Test
	public void callDriver() throws Exception {
		book("9876520004", true);
		map.findViewById(R.id.btnCallDriver_confirm).performClick();
		run.idle(200);
		// The last intent the app sent outside itself is the call.
		Intent call = run.outside.get(run.outside.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + accepted.getString("driverContact"), call.getData().toString());
	}
}
