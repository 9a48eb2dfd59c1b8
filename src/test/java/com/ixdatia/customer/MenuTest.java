/*
 * Robolectric tests for the map screen's settings drawer, run against AppRun's local servers. Each
 * test logs in a fresh number, opens the drawer through menu() and checks the screens, dialogs and
 * outgoing intents its buttons lead to. Rides are moved along by AppRun.post on /control paths,
 * and the fare, promo, rewards and dates the app shows are compared with the server's JSON
 * answers. Share and e-mail intents that leave the app are read from run.outside in the order they
 * were sent.
 */
package com.ixdatia.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.PromoNFareUtility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** The map screen's settings menu (recent rides, promo codes, rate card, rewards, share, contact). */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Rule
	public final AppRun run = new AppRun();

	@Before
	public void setUp() {
		AppRun.startServers();
		AppRun.setLocation(18.5204, 73.8567);
	}

	/** Registers and verifies a new user (with an optional promo code) and waits for the map's vehicles. */
	private CustomerMainActivity login(String cell, String promo) {
		CustomerMainActivity m = run.logIn(cell, "menu" + cell + "@example.com", promo);
		// The Taxi label appears only once the vehicle strip is filled, so the map is ready when
		// this returns.
		assertTrue(run.until(() -> run.texts().contains("Taxi")));
		return m;
	}

	/** Opens the settings drawer and taps one of its buttons. */
	private void menu(CustomerMainActivity m, int button) {
		m.findViewById(R.id.btnSetting).performClick();
		run.idle(500);
		// The recent-rides button being visible shows the drawer opened before the chosen button
		// is tapped.
		assertEquals(View.VISIBLE, m.findViewById(R.id.btnRecentRide).getVisibility());
		m.findViewById(button).performClick();
		run.idle(300);
	}

	/** Taps the first vehicle (Auto) on the map: the confirm popup. */
	private Dialog book(CustomerMainActivity m) {
		ViewGroup row = (ViewGroup) ((ViewGroup) m.findViewById(R.id.horizontal_vehicle_listview)).getChildAt(0);
		row.getChildAt(0).performClick();
		run.idle(500);
		assertTrue(m.auto_alert.isShowing());
		return m.auto_alert;
	}

	private static String text(Object screen, int id) {
		// Reads a TextView by id from either a dialog or an activity, so one helper serves popups
		// and screens.
		View v = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((android.app.Activity) screen).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private void tap(int listId, int position) {
		ListView list = (ListView) run.top().findViewById(listId);
		// Waits until the list's adapter holds at least position + 1 rows; the click passes a null
		// view, so only the position matters.
		assertTrue(run.until(() -> list.getAdapter() != null && list.getCount() > position));
		list.performItemClick(null, position, position);
		run.idle(500);
	}

	/** No rides at first; a completed, cash-paid ride is listed and its detail shown; it earns rewards. */
	@Test
	public void recentRidesAndRewards() throws Exception {
		CustomerMainActivity m = login("9876591401", "");
		menu(m, R.id.btnRecentRide);
		assertTrue(run.until(() -> run.texts().contains("No recent rides")));
		run.top().findViewById(R.id.btnBack).performClick();
		run.idle(500);

		book(m).findViewById(R.id.btnConfirm).performClick();
		// Each server step is followed by idle time so the app observes it before the next.
		run.idle(3000);
		JSONObject ride = new JSONObject(AppRun.post("/control/accept"));
		run.idle(3000);
		AppRun.post("/control/start");
		run.idle(3000);
		// The km value given here is what the detail screen shows as distance.
		AppRun.post("/control/complete?fare=120&km=4.5");
		assertTrue(run.until(() -> run.dialog() != null && run.texts().contains("Pay cash")));
		run.dialog().findViewById(R.id.payByCashButton).performClick();
		run.idle(5000);

		menu(m, R.id.btnRecentRide);
		tap(R.id.recent_listview, 0);
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The server's dateTime is GMT in yyyy/MM/dd HH:mm:ss; the app shows it in the device's
		// default zone as dd MMM yyyy, hh:mm a, so the expected text is built the same way.
		String when = new SimpleDateFormat("dd MMM yyyy, hh:mm a").format(gmt.parse(ride.getString("dateTime")));
		RecentRideDetailActivity d = run.top(RecentRideDetailActivity.class);
		assertEquals(ride.getString("driverName"), text(d, R.id.driverNameTextView));
		assertEquals("Auto", text(d, R.id.txtVehicleType));
		assertEquals("Pune, Maharashtra, India", text(d, R.id.txtFrom));
		assertEquals("Rs. 120", text(d, R.id.txtFare));
		assertEquals("4.5 km", text(d, R.id.txtDistance));
		assertEquals("Cash", text(d, R.id.txtPaymentMode));
		assertEquals("Success", text(d, R.id.paymentStatusTextView));
		assertEquals(when, text(d, R.id.txtdateTime));
		assertTrue(text(d, R.id.txtTo).length() > 0);
		d.findViewById(R.id.btnBack).performClick();
		run.idle(500);
		// The list row shows the same formatted date as the detail screen.
		assertEquals(when, ((TextView) ((ListView) run.top().findViewById(R.id.recent_listview)).getChildAt(0)
				.findViewById(R.id.txtDetail)).getText().toString());
		run.top().findViewById(R.id.btnBack).performClick();
		run.idle(500);

		// 5% of the fare paid comes back as rewards, shown when the menu opens again
		m.findViewById(R.id.btnSetting).performClick();
		// 5% of the fare of 120 is 6, shown to two places with the rupee sign.
		assertTrue(run.until(() -> text(m, R.id.txtRewards).equals("\u20b9 6.00")));
	}

	/** The user's codes and a code's detail; adding one: blank, invalid, valid; the valid one goes with the ride. */
	@Test
	public void promoCodes() throws Exception {
		CustomerMainActivity m = login("9876591501", "RIDE10");
		menu(m, R.id.btnPromotions);
		// Opened from the menu, the promo list hides its add button; it shows only when opened
		// from the confirm popup.
		assertEquals(View.INVISIBLE, run.top().findViewById(R.id.add_promo_code).getVisibility());
		tap(R.id.promoCodeListView, 0);
		PromoCodeDetailActivity detail = run.top(PromoCodeDetailActivity.class);
		assertEquals("RIDE10", text(detail, R.id.txtPromoCode));
		assertEquals("Rs. 10 off", text(detail, R.id.txtDescription));
		detail.findViewById(R.id.btnBack).performClick();
		run.idle(300);
		PromoCodeDetailActivity.promoCodeObj = null; // the app restarted on the detail screen: it closes
		assertTrue(run.launch(PromoCodeDetailActivity.class).isFinishing());
		run.idle(300);
		// The promo list's back button returns to the map.
		run.top().findViewById(R.id.button_back).performClick();
		run.idle(300);

		Dialog popup = book(m);
		popup.findViewById(R.id.applyPromoCodeImageButton).performClick();
		run.idle(1000);
		run.top(PromoCodeActivity.class).findViewById(R.id.add_promo_code).performClick();
		Dialog add = run.dialog();
		add.findViewById(R.id.btnApply).performClick();
		// A blank code is refused at once, without a server call, so no waiting is needed.
		assertTrue(run.texts().contains("Promo code is blank."));
		run.dialog().dismiss();
		((EditText) add.findViewById(R.id.promo_edittxt)).setText("NOSUCHCODE");
		add.findViewById(R.id.btnApply).performClick();
		assertTrue(run.until(() -> run.texts().contains("Invalid promo code")));
		run.dialog().dismiss();
		((EditText) add.findViewById(R.id.promo_edittxt)).setText(" welcome50 ");
		add.findViewById(R.id.btnApply).performClick();
		assertTrue(run.until(() -> run.top() == m));
		assertEquals("Promo : welcome50", text(popup, R.id.promoCodeTextView));

		popup.findViewById(R.id.btnConfirm).performClick();
		run.idle(3000);
		assertEquals("welcome50", new JSONObject(AppRun.post("/control/accept")).getString("promo"));
		AppRun.post("/control/start");
		JSONObject done = new JSONObject(AppRun.post("/control/complete?fare=120"));
		// The ride's amount is the fare of 120 lowered to 70.00 by the applied code.
		assertEquals("70.00", done.getString("amount"));
	}

	/** The rate card from the menu and from the confirm popup's link; opening the menu fetches the balance. */
	@Test
	public void rateCard() {
		PromoNFareUtility.setReward("9.99"); // a balance fetched earlier in this process: the map does not fetch it again
		CustomerMainActivity m = login("9876591601", "");
		menu(m, R.id.btnRateCard);
		// Opening the menu fetches the balance, replacing the earlier 9.99 with the new user's
		// 0.00.
		assertTrue(run.until(() -> text(m, R.id.txtRewards).equals("\u20b9 0.00")));
		assertEquals("Rate Card - Pune", text(run.top(), R.id.txtHeading));
		// Position 1 in the vehicle list is Taxi.
		tap(R.id.vehicleListView, 1);
		RateCardDetailActivity d = run.top(RateCardDetailActivity.class);
		assertEquals("Pune - Taxi", text(d, R.id.txtHeading));
		assertTrue(run.until(() -> d.adapter != null));
		String rows = d.detailItems.toString();
		// Rows are label|value pairs in display order; rows starting with ts carry a day and its
		// start and end times.
		assertTrue(rows, rows.startsWith("[Taxi day fare:|, Description:|Minimum fare for the first 2 km, then Rs. 18 per km, "
				+ "Per km price:|18, Tax percent:|5, Total price:|48, Convenience charge:|10, Fare for First 2 km:|Rs. 36.0, "
				+ "Fare Above 2 km:|Rs. 18 per km, Time Slots:|, ts|Sunday|05:00|23:00, ts|Monday|05:00|23:00"));
		d.findViewById(R.id.btnBack).performClick();
		run.idle(300);
		run.top().findViewById(R.id.btnBack).performClick();
		run.idle(300);

		book(m).findViewById(R.id.txtCheckRateCard).performClick();
		run.idle(500);
		// The popup's rate-card link opens NewRateCardActivity rather than the menu's list.
		assertNotNull(run.top(NewRateCardActivity.class));
	}

	/** The user's share code goes to the share dialog and on to the networks; contact us is an e-mail. */
	@Test
	public void shareAndContact() throws Exception {
		CustomerMainActivity m = login("9876591801", "");
		String userId = CommonUtility.getApplicationPreferences(m, "userId");
		menu(m, R.id.btnShareApp);
		assertTrue(run.until(() -> run.dialog() instanceof AlertDialog && run.texts().contains("Twitter")));
		((AlertDialog) run.dialog()).getListView().performItemClick(null, 1, 1);
		run.idle(300);
		String tweet = ShadowLog.getLogsForTag("Socialize").get(0).msg;
		// The share text carries the referral code INVITE followed by the user's stored id.
		assertTrue(tweet, tweet.contains("status=Hi, \nUse my referral code 'INVITE" + userId + "'"));
		assertTrue(tweet, tweet.contains("\n\n http://rides.example"));

		menu(m, R.id.btnShareApp);
		assertTrue(run.until(() -> run.dialog() instanceof AlertDialog && run.texts().contains("Other")));
		((AlertDialog) run.dialog()).getListView().performItemClick(null, 2, 2);
		run.idle(300);
		Intent share = run.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("'INVITE" + userId + "'"));
		assertEquals("CityRide App", share.getStringExtra(Intent.EXTRA_SUBJECT));

		menu(m, R.id.btnContactUs);
		// Contact us is the second intent sent: a chooser wrapping an e-mail (message/rfc822) to
		// the support address.
		Intent chooser = run.outside.get(1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertEquals("contact@rides.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
