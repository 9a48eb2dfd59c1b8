/*
 * Tests the app's background paths end to end, driving it through the AppRun rule against the
 * local servers. These paths are realtime messages published to the user's channel, push messages
 * that become notifications, the GPS interval that follows ride state, alarms set at boot, device
 * registration and config calls, analytics events, and the share dialog. Each test logs in through
 * the screens when it needs a user, then checks results through preferences, shadows of system
 * services, and the dialogs shown. Static app state such as enablePubnub, the PromoNFareUtility
 * ids, and the analytics event lists outlives a test, so tests restore or baseline it.
 */
package com.ixdatia.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.Constant;
import com.ixdatia.utility.PromoNFareUtility;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/** Realtime messages, push, background location, boot and alarm, device and config, analytics, entity loader. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/**
	 * After each test the rule destroys the running services, so one test's subscription cannot
	 * receive the next test's messages.
	 */
	@Rule
	public final AppRun run = new AppRun();
	private final Context app = AppRun.app();

	@Before
	public void setUp() {
		// startServers tolerates servers that are already running, so calling it before every test
		// is harmless.
		AppRun.startServers();
		AppRun.setLocation(18.5204, 73.8567);
		// A fixed ANDROID_ID lets deviceAndConfigCalls check the stored device_id exactly.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
	}

	private String pref(String key) {
		return CommonUtility.getApplicationPreferences(app, key);
	}

	/** Registers and verifies a new user through the screens; the map is on top. */
	private CustomerMainActivity logIn(String cell, String email) {
		return run.logIn(cell, email, "");
	}

	/** Publishes a message on a channel of the PubNub stand-in, as the dispatch server does. */
	private static void publish(String channel, String json) throws Exception {
		// URLEncoder writes spaces as "+", which is only correct in a query string, so they become
		// %20 for this path segment.
		new URL(Constant.STANDIN_HOST + "/publish/" + Constant.PUBNUB_PUB_KEY + "/" + Constant.PUBNUB_SUB_KEY + "/0/" + channel
				+ "/0/" + URLEncoder.encode(json, "UTF-8").replace("+", "%20")).openStream().close();
	}

	private boolean subscribed(String channel) {
		// Waits up to 20 s of real time for a ConnectCallback log entry containing ":" followed by
		// the channel name.
		return run.until(() -> ShadowLog.getLogsForTag("ConnectCallback").toString().contains(":" + channel));
	}

	/** How many showing alerts tell the message. */
	private static int shown(String message) {
		// Counts the matching dialogs, not just whether one exists, so the tests can catch a
		// message that is shown twice.
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView t = d.findViewById(android.R.id.message);
			n += d.isShowing() && t != null && t.getText().toString().contains(message) ? 1 : 0;
		}
		return n;
	}

	/** The service subscribes to the user's channel; messages reach the map, on top or not, unless pubnub is off. */
	@Test
	public void realtimeMessagesReachTheMap() throws Exception {
		logIn("9876525001", "rt1@example.com");
		String channel = pref("channel_name");
		app.startService(new Intent(app, PubnubService.class));
		assertTrue(subscribed(channel));

		publish(channel, "{\"purpose\":\"generalNotification\",\"message\":\"Welcome aboard\"}");
		assertTrue(run.until(() -> shown("Welcome aboard") > 0));
		// The extra 500 ms lets a second copy of the alert appear, if one would, before the count
		// is checked.
		run.idle(500);
		assertEquals(1, shown("Welcome aboard"));
		run.dialog().dismiss();

		// A ride with id 7 is stored first, so the driverNumberChanged message has a ride to
		// update.
		CommonUtility.setApplicationPreferences(app, "rideInfo", "{\"rideId\":\"7\",\"driverContact\":\"+919800001111\"}");
		publish(channel, "{\"purpose\":\"driverNumberChanged\",\"rideId\":\"7\",\"driverContact\":\"+919800002222\"}");
		assertTrue(run.until(() -> pref("rideInfo").contains("+919800002222")));

		// enablePubnub is static; the finally block turns it back on even if an assertion fails,
		// so later tests still get messages.
		CustomerMainActivity.enablePubnub = false;
		try {
			publish(channel, "{\"purpose\":\"driverNumberChanged\",\"rideId\":\"7\",\"driverContact\":\"+919800003333\"}");
			publish(channel, "{\"purpose\":\"generalNotification\",\"message\":\"Not shown\"}");
			// Three seconds is enough time for ignored messages to have arrived; the assertions
			// then prove they changed nothing.
			run.idle(3000);
			assertFalse(pref("rideInfo").contains("+919800003333"));
			assertEquals(0, shown("Not shown"));
		} finally {
			CustomerMainActivity.enablePubnub = true;
		}

		// another screen on top: the map is brought back with the message
		run.launch(RecentRideActivity.class);
		publish(channel, "{\"purpose\":\"generalNotification\",\"message\":\"Back to the map\"}");
		assertTrue(run.until(() -> run.top() instanceof CustomerMainActivity && shown("Back to the map") > 0));
		run.idle(500);
		assertEquals(1, shown("Back to the map"));
		// A stack size of 1 shows the map came back by clearing the screen above it, not by
		// opening a second map.
		assertEquals(1, run.stack.size());
	}

	private Notification lastNotification() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	/** A push with a title becomes a notification; tapping it opens the map with the message. Without a title, none. */
	@Test
	public void pushBecomesNotificationThatOpensTheMap() throws Exception {
		Bundle push = new Bundle();
		push.putString("title", "Ride at \"Station\" gate");
		// The title contains quotes, so the assertions check that it survives being built into the
		// pndata JSON and shown on the map.
		GoogleCloudMessaging.deliver(app, push);
		run.idle(200);
		Notification n = lastNotification();
		assertNotNull(n);
		assertEquals("Ride at \"Station\" gate", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("pndata").contains("generalNotification"));

		// Sending the pending intent starts the activity through the shadow application, where
		// AppRun.follow picks it up.
		n.contentIntent.send();
		assertTrue(run.until(() -> run.top() instanceof CustomerMainActivity && run.texts().contains("Ride at \"Station\" gate")));

		Bundle noTitle = new Bundle();
		noTitle.putString("message", "no title");
		GoogleCloudMessaging.deliver(app, noTitle);
		run.idle(200);
		// The count is still 1, so the push without a title added no notification.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
	}

	private long gpsInterval() {
		List<android.location.LocationRequest> requests = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.getLocationRequests(LocationManager.GPS_PROVIDER);
		// Returns the interval of the latest GPS request, or -1 when there is none, so a wait for
		// a given interval never matches too early.
		return requests.isEmpty() ? -1 : requests.get(requests.size() - 1).getIntervalMillis();
	}

	private int locationBroadcasts() {
		int n = 0;
		for (Intent i : shadowOf(AppRun.app()).getBroadcastIntents()) {
			n += "com.ixdatia.customer.LOCATION_CHANGED".equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	private static void fix(double lat, double lng) {
		// Only the GPS provider gets this fix, and it is not stored as last known; it reaches only
		// the listeners that are registered.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** Background location is slow without a ride and fast during one; at the ride's end its alarm and subscription end too; it ends when stopped. */
	@Test
	public void backgroundLocationFollowsTheRide() throws Exception {
		CustomerMainActivity map = logIn("9876525003", "gps3@example.com");
		// An interval of 60000 ms is the slow rate the service requests when no ride is running.
		assertTrue(run.until(() -> gpsInterval() == 60000L));
		int before = locationBroadcasts();
		fix(18.5310, 73.8440);
		run.idle(100);
		// The stored text shows the double as formatted by the app: 18.5310 becomes "18.531".
		assertEquals("18.531", pref("srcLat"));
		assertEquals("73.844", pref("srcLong"));
		assertEquals(before + 1, locationBroadcasts());
		// The broadcast count stays the same, so a fix with a latitude of 0 is ignored rather than
		// reported.
		fix(0, 73.9);
		run.idle(100);
		assertEquals(before + 1, locationBroadcasts());

		// book an auto: the ride's alarm starts the services, and location turns fast
		ViewGroup vehicles = (ViewGroup) ((ViewGroup) map.findViewById(R.id.horizontal_vehicle_listview)).getChildAt(0);
		assertTrue(run.until(() -> vehicles.getChildAt(0).isShown()));
		vehicles.getChildAt(0).performClick();
		run.idle(1000);
		run.dialog().findViewById(R.id.btnConfirm).performClick();
		// The interval switches to 10000 ms once the ride's alarm has started the services.
		assertTrue(run.until(() -> gpsInterval() == 10000L));
		assertTrue(subscribed(pref("channel_name")));

		// all drivers reject and the user closes the retry offer: the ride ends, location is slow again and no alarm is left
		AppRun.post("/control/reject");
		assertTrue(run.until(() -> map.driver_rejected_alert.isShowing()));
		map.driver_rejected_alert.findViewById(R.id.closeImageButton).performClick();
		assertTrue(run.until(() -> gpsInterval() == 60000L));
		// Closing the retry offer must also cancel the ride's alarm, so no scheduled alarm is
		// left.
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		// the stopped PubnubService has left the channel
		run.idle(1000);
		publish(pref("channel_name"), "{\"purpose\":\"generalNotification\",\"message\":\"After the ride\"}");
		run.idle(3000);
		assertFalse(run.texts().contains("After the ride"));

		// the service stopped: its location updates end with it
		app.stopService(new Intent(app, GpsReadingService.class));
		run.idle(100);
		int stopped = locationBroadcasts();
		fix(18.5320, 73.8450);
		run.idle(100);
		// The count stays the same, so stopping the service also removed its location listener.
		assertEquals(stopped, locationBroadcasts());
	}

	/** After boot the pubnub alarm is set only while a ride runs, and it then restarts the subscription. */
	@Test
	public void bootSchedulesTheAlarmOnlyDuringARide() throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		CommonUtility.setApplicationPreferences(app, "channel_name", "boot_channel");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		run.idle(100);
		// Without isRideRunning, the boot broadcast schedules nothing.
		assertNull(shadowOf(am).peekNextScheduledAlarm());

		CommonUtility.setApplicationPreferences(app, "isRideRunning", "true");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		run.idle(100);
		// The repeating alarm has a 5-minute interval, and its start subscribes to the stored
		// channel.
		assertEquals(5 * 60 * 1000L, shadowOf(am).peekNextScheduledAlarm().getIntervalMs());
		assertTrue(subscribed("boot_channel"));
	}

	/** GCM token posted, device info and initial config saved, partner and service ids known. */
	@Test
	public void deviceAndConfigCalls() {
		// These ids are static and may still be set by an earlier test, so they are cleared first
		// to prove that this login sets them again.
		PromoNFareUtility.setPartnerId(null);
		PromoNFareUtility.setServiceId(null);
		logIn("9876525005", "dev5@example.com");
		// All these values arrive from background calls in any order, so one until waits for all
		// of them together.
		assertTrue(run.until(() -> pref("IS_DEVICE_REG").equals("YES") && pref("GCB_REG_ID").startsWith("standin-")
				&& pref("pref_app_version").equals(app.getString(R.string.app_version)) && pref("allowedCities").equals("Pune|Mumbai|Bangalore")));
		assertEquals(android.os.Build.VERSION.RELEASE, pref("pref_device_version"));
		assertEquals("a1b2c3d4e5f60708", pref("device_id"));
		assertEquals("5", pref("minutesLimit"));
		assertTrue(pref("initialConfigInfo").contains("cancellationReasons"));
		assertNotNull(PromoNFareUtility.getPartnerId());
		assertNotNull(PromoNFareUtility.getServiceId());

		// same versions: the stored registration stands; a new app version registers and updates again
		CommonUtility.setApplicationPreferences(app, "GCB_REG_ID", "old-id");
		run.top().finish();
		run.idle(100);
		run.launch(CustomerMainActivity.class);
		run.idle(3000);
		assertEquals("old-id", pref("GCB_REG_ID"));
		CommonUtility.setApplicationPreferences(app, "pref_app_version", "0.9");
		run.top().finish();
		run.idle(100);
		run.launch(CustomerMainActivity.class);
		assertTrue(run.until(() -> pref("GCB_REG_ID").startsWith("standin-") && pref("IS_DEVICE_REG").equals("YES")
				&& pref("pref_app_version").equals(app.getString(R.string.app_version))));
	}

	/** Screens and taps reach the tracker; Flurry's launch and register events go once. */
	@Test
	public void analyticsScreensEventsAndFlurryOnce() {
		// Flurry events accumulate across tests, so the count is taken as a baseline and only
		// later events are compared.
		int flurry = FlurryAgent.getEvents().size();
		run.launch(SplashActivity.class);
		assertTrue(run.until(() -> run.top() instanceof RegisterCustomerActivity));
		run.top().finish();
		run.idle(100);
		logIn("9876525006", "ga6@example.com");
		assertTrue(run.until(() -> FlurryAgent.getEvents().size() == flurry + 2));
		run.top().finish();
		run.idle(100);
		run.launch(SplashActivity.class);
		assertTrue(run.until(() -> run.top() instanceof CustomerMainActivity));
		run.idle(2000);
		List<String> events = FlurryAgent.getEvents().subList(flurry, FlurryAgent.getEvents().size());
		// The second launch goes through splash straight to the map and adds no event, so each
		// event is logged only once.
		assertEquals(java.util.Arrays.asList("StagingOnLaunchEvent", "StagingOnRegisterEvent"), events);

		StringBuilder hits = new StringBuilder();
		Tracker tracker = ((AutocabApplication) app).getTracker(AutocabApplication.TrackerName.APP_TRACKER);
		for (Map<String, String> hit : tracker.getHits()) {
			hits.append(hit.get("screenName")).append('/').append(hit.get("hitType")).append('/').append(hit.get("label")).append(' ');
		}
		// Each hit is written as screenName/hitType/label; the contains checks require the screen
		// view and the event to appear in this order.
		assertTrue(hits.toString(), hits.toString().contains("Registration View/screenview/null Registration View/event/Registration"));
		assertTrue(hits.toString(), hits.toString().contains("Verification View/event/Verify Map View/screenview/null"));
	}

	/** The app's entity loader is registered at start; the share dialog offers to open the shared entity. */
	@Test
	public void entityLoaderAnswersTheShareDialog() {
		CustomerMainActivity map = logIn("9876525007", "share7@example.com");
		map.btnShareApp.performClick();
		assertTrue(run.until(() -> run.texts().contains("Twitter")));
		AlertDialog share = (AlertDialog) run.dialog();
		// The neutral button comes from the app's entity loader; tapping it closes the dialog and
		// leaves the map on top.
		assertEquals("Open", share.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		share.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		run.idle(200);
		assertFalse(share.isShowing());
		assertTrue(run.top() instanceof CustomerMainActivity);
	}
}
