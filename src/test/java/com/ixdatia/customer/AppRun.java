/*
 * Drives the app inside Robolectric the way the system would. It keeps a stack of activity
 * controllers and a map of running services. It advances the main looper in 50 ms steps, and after
 * each step follow fires due alarms, stops and starts services, opens started activities, closes
 * finishing ones, and records new dialogs. Because the app's network calls run on real background
 * threads against the servers at STANDIN_HOST, each step also sleeps briefly in real time. As a
 * JUnit rule, it destroys the services left running after each test.
 */
package com.ixdatia.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Assert;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.ixdatia.utility.Constant;

import standin.StandInServer;

/**
 * Test helper: runs the app in Robolectric as the system would. It starts the stand-in servers, opens the activities
 * and services the app starts, closes the ones that finish, keeps the main looper running while background threads
 * talk to the stand-ins, and can print each screen and dialog with the texts and buttons it shows. As a test's rule,
 * it stops the services at the test's end, so that no subscription of one test hears the next test's messages.
 */
public class AppRun extends ExternalResource {
	/**
	 * Static, so one switch turns logging on for every helper, including the static print and log
	 * methods.
	 */
	public static boolean print = false;
	/**
	 * Ordered from bottom to top; the last element is the screen in front.
	 */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** Intents for other apps (dial, e-mail, view), as started. */
	public final List<Intent> outside = new ArrayList<Intent>();
	/**
	 * Remembered so that follow prints each new dialog only once.
	 */
	private Dialog lastDialog;
	/** The services started and not stopped, by class name. */
	private final java.util.Map<String, ServiceController<?>> services = new java.util.HashMap<String, ServiceController<?>>();

	/**
	 * A second start on the same port throws; the exception is swallowed, and the earlier server
	 * stays in use.
	 */
	public static void startServers() {
		try {
			server = StandInServer.start(Constant.STANDIN_PORT);
		} catch (Exception alreadyRunning) {
			// an earlier test class of this JVM started them
		}
	}

	/**
	 * Destroying the services ends their subscriptions, so messages published in the next test
	 * reach no leftover listener.
	 */
	@Override
	protected void after() {
		for (ServiceController<?> s : services.values()) {
			s.destroy();
		}
		services.clear();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Both providers are enabled and given the fix as last known, and simulateLocation delivers it
	 * to registered listeners, so polling code and listening code both see it.
	 */
	public static void setLocation(double lat, double lng) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setAccuracy(5);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setLastKnownLocation(provider, l);
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** POSTs to the stand-in server (the driver's control requests) and gives the answer. */
	public static String post(String pathAndQuery) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Constant.STANDIN_HOST + pathAndQuery).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.close();
		// The \A delimiter makes the whole stream one token; an empty reply has no token and gives
		// "".
		java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	public <T extends Activity> T launch(Class<T> cls) {
		Intent intent = new Intent(app(), cls);
		// Only the splash screen gets the MAIN/LAUNCHER intent, matching a start from the
		// launcher.
		if (cls == SplashActivity.class) {
			intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		}
		return open(cls, intent);
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// a singleTop activity, or one asked for with CLEAR_TOP, gets the intent in onNewIntent
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		// Single top also holds when the manifest declares singleTop; an activity missing from the
		// manifest fails the test.
		try {
			singleTop |= app().getPackageManager().getActivityInfo(new ComponentName(app(), cls), 0).launchMode
					== ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Searches from the top down. The top entry is reused only when single top applies; a
		// deeper entry is reused only with CLEAR_TOP. Everything above a reused entry is
		// destroyed, and it then gets the intent through newIntent.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().getClass() == cls
					&& (i == stack.size() - 1 ? singleTop : (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
				while (stack.size() > i + 1) {
					stack.remove(stack.size() - 1).pause().stop().destroy();
				}
				ActivityController<T> c = (ActivityController<T>) stack.get(i);
				c.newIntent(intent);
				tasks();
				return c.get();
			}
		}
		// A top screen that is already finishing is not paused here; follow destroys it later.
		if (!stack.isEmpty() && !top().isFinishing()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		// setup runs the activity through create, start, resume and visible before it is pushed.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		stack.add(c);
		tasks();
		show(c.get());
		return c.get();
	}

	/** Tells the ActivityManager which activity is on top, as the system would. */
	private void tasks() {
		// Called after every change to the stack, so code that asks the ActivityManager for the
		// running task sees the current top.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top() == null ? null : top().getComponentName();
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(task));
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity a = top();
		return cls.isInstance(a) ? (T) a : null;
	}

	/** Lets the app run for ms of its clock, following what it starts and finishes. */
	public void idle(long ms) {
		// Rounds up to whole 50 ms steps: idle(120) runs steps at t = 0, 50 and 100, which is 150
		// ms of app clock.
		for (long t = 0; t < ms; t += 50) {
			step();
		}
	}

	/** Runs the app until the condition holds, up to 20 s of real time. */
	public boolean until(Callable<Boolean> condition) {
		// Wall time, not app time, limits this loop, so a stalled background thread cannot hang
		// the test. A condition that throws counts as not yet true.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return true;
				}
			} catch (Exception notYet) {
				// keep running
			}
			step();
		}
		return false;
	}

	private void step() {
		// The 5 ms sleep after follow gives background threads real time to answer before the next
		// step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		follow();
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void follow() {
		// alarms go off once the clock has passed them, as on a device
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// Only the earliest alarm is examined, so at most one alarm fires per step.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// RTC_WAKEUP and RTC have the lowest type values and use wall-clock time; the
		// elapsed-realtime types use SystemClock.
		if (alarm != null && alarm.getTriggerAtMs() <= (alarm.getType() <= AlarmManager.RTC ? System.currentTimeMillis()
				: SystemClock.elapsedRealtime())) {
			alarms.fireAlarm(alarm);
		}
		Intent next;
		// Stops are handled before starts, so a service that was stopped and started again begins
		// as a fresh instance.
		while ((next = shadowOf(app()).getNextStoppedService()) != null) {
			ServiceController<?> s = services.remove(next.getComponent().getClassName());
			if (s != null) {
				s.destroy();
			}
		}
		while ((next = shadowOf(app()).getNextStartedService()) != null) {
			try {
				String name = next.getComponent().getClassName();
				Class cls = Class.forName(name);
				// An intent service handles its intent at once and is not kept, so nothing in the
				// map refers to it.
				if (IntentService.class.isAssignableFrom(cls)) {
					Robolectric.buildIntentService(cls, next).create().handleIntent();
				} else if (services.containsKey(name)) {
					// a running service gets the next start on the same instance, as on a device
					services.get(name).withIntent(next).startCommand(0, 1);
				} else {
					services.put(name, Robolectric.buildService(cls, next).create().startCommand(0, 1));
				}
				log("[service] " + cls.getSimpleName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
			// An intent without a component goes to another app; it is only recorded, never
			// opened.
			if (next.getComponent() == null) {
				outside.add(next);
				log("[other app] " + next.getAction() + " " + (next.getData() == null ? "" : next.getData()));
				continue;
			}
			try {
				open((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		// Walking from the top down lets the loop remove an entry by index without shifting the
		// entries it has yet to visit.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				c.pause().stop().destroy();
				log("[closed] " + c.get().getClass().getSimpleName());
				// Only when the removed activity was on top does the one below come back to the
				// front.
				if (wasTop && !stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().start().resume();
					show(top());
				}
				tasks();
			}
		}
		Dialog d = ShadowDialog.getLatestDialog();
		// A dialog counts as new when it differs from the last one printed and is showing.
		if (d != null && d != lastDialog && d.isShowing()) {
			lastDialog = d;
			log("[dialog]");
			print(d.getWindow().getDecorView(), "  ");
		}
	}

	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** All texts shown on the top screen and the showing dialog, one string. */
	public String texts() {
		StringBuilder b = new StringBuilder();
		if (top() != null) {
			collect(top().getWindow().getDecorView(), b);
		}
		if (dialog() != null) {
			collect(dialog().getWindow().getDecorView(), b);
		}
		return b.toString();
	}

	/**
	 * A view that is not visible hides its whole subtree, as it does on screen.
	 */
	private static void collect(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			b.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	private void show(Activity a) {
		if (print && a != null) {
			log("[screen] " + a.getClass().getSimpleName());
			print(a.getWindow().getDecorView(), "  ");
		}
	}

	private static void print(View v, String indent) {
		if (!print || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty field shows its hint in parentheses, so the printout tells a hint apart
			// from typed text.
			String text = t.getText().length() > 0 ? t.getText().toString() : (t.getHint() == null ? "" : "(" + t.getHint() + ")");
			// Clickable text views are printed even when empty, so a tappable element is never
			// missing from the dump.
			if (text.length() > 0 || v.isClickable()) {
				log(indent + v.getClass().getSimpleName() + idName(v) + ": " + text.replace('\n', ' '));
			}
		} else if (v.isClickable() && v.getId() != View.NO_ID) {
			log(indent + v.getClass().getSimpleName() + idName(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}

	private static String idName(View v) {
		try {
			// getResourceEntryName throws for an id that is not a resource, such as a generated
			// one; the id part is then left out.
			return v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return "";
		}
	}

	static void log(String line) {
		if (print) {
			System.out.println(line);
		}
	}

	/** Types into the field of the top screen. */
	public void type(int id, String text) {
		((TextView) top().findViewById(id)).setText(text);
	}

	/** Taps the shown, enabled view with that text, in the showing dialog or else on the top screen. */
	public boolean click(String text) {
		// The showing dialog is searched first, because it covers the screen; the top screen is
		// searched only when the dialog has no match.
		View v = dialog() == null ? null : find(dialog().getWindow().getDecorView(), text);
		v = v != null || top() == null ? v : find(top().getWindow().getDecorView(), text);
		return v != null && v.performClick();
	}

	private static View find(View v, String text) {
		// A disabled view hides its children from the search as well, and the first match in
		// depth-first order wins.
		if (v.getVisibility() != View.VISIBLE || !v.isEnabled()) {
			return null;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Static, so one server serves all test classes in a JVM until stopServers is called.
	 */
	private static StandInServer server;

	/** Stops the stand-in servers (a server down: the app's requests fail); startServers starts fresh ones. */
	public static void stopServers() {
		// After this call, the app's requests fail until startServers runs again.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Registers and verifies a new user through the screens (promo may be ""); gives the map once it opens. */
	public CustomerMainActivity logIn(String cell, String email, String promo) {
		// Calls the button handlers directly with a null view instead of tapping. The code the
		// server sent is read from RegisterCustomerActivity.smsCode. Each wait is limited by
		// until, and a screen that never opens fails the assertion.
		RegisterCustomerActivity a = launch(RegisterCustomerActivity.class);
		((TextView) a.findViewById(R.id.mobile_edittxt)).setText(cell);
		((TextView) a.findViewById(R.id.cnfm_mobile_edittxt)).setText(cell);
		((TextView) a.findViewById(R.id.email_edittxt)).setText(email);
		((TextView) a.findViewById(R.id.promo_edittxt)).setText(promo);
		((CheckBox) a.findViewById(R.id.termsCheckBox)).setChecked(true);
		a.btnNextClicked(null);
		Assert.assertTrue(until(() -> top() instanceof ConfirmRegistrationActivity));
		ConfirmRegistrationActivity c = (ConfirmRegistrationActivity) top();
		((TextView) c.findViewById(R.id.code_exittext)).setText(RegisterCustomerActivity.smsCode);
		c.btnRegisterClicked(null);
		Assert.assertTrue(until(() -> top() instanceof CustomerMainActivity));
		return (CustomerMainActivity) top();
	}
}
