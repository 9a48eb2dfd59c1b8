/*
 * Drives the customer app's start-up and sign-up screens under Robolectric, checking which screen
 * ends up on top, the messages shown and the values saved in app preferences. setUp starts the
 * local servers and fixes the device position before any screen launches. form() brings a run to a
 * filled registration form, sms() reads back the code the server sent so verification can pass,
 * and registerAndVerify() chains these into a logged-in user that changeMobileNumber builds on.
 * Preferences written in one launch are still there in the next, which splashRoutesByLoginStatus
 * relies on.
 */
package com.ixdatia.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.ixdatia.utility.CommonUtility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Splash, registration, terms, verification, number change. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	/**
	 * Each test gets its own run; helpers read screens and views through run.top(), run.click()
	 * and run.texts().
	 */
	@Rule
	public final AppRun run = new AppRun();

	@Before
	public void setUp() {
		AppRun.startServers();
		// Every test starts from the same device position, set before any screen opens.
		AppRun.setLocation(18.5204, 73.8567);
	}

	/** After the splash delay, "0" or unset opens registration, "2" verification and "1" the map; back cancels it. */
	@Test
	public void splashRoutesByLoginStatus() {
		// statuses and screens are parallel arrays, so index i pairs a login status with the
		// screen expected after the splash. null leaves the preference unwritten, so it must come
		// first, before any status has been stored.
		String[] statuses = { null, "0", "2", "1" };
		Class<?>[] screens = { RegisterCustomerActivity.class, RegisterCustomerActivity.class,
				ConfirmRegistrationActivity.class, CustomerMainActivity.class };
		for (int i = 0; i < statuses.length; i++) {
			// The status is stored before the new run launches, so the splash reads it when its
			// delay ends.
			if (statuses[i] != null) {
				CommonUtility.setApplicationPreferences(AppRun.app(), "userLoginStatus", statuses[i]);
			}
			AppRun splashRun = new AppRun();
			// Even indexes launch SplashActivity and odd ones SplashActivity2, so both entry
			// classes are covered; the instanceof check below accepts both because SplashActivity2
			// extends SplashActivity.
			Class<? extends SplashActivity> splash = i % 2 == 0 ? SplashActivity.class : SplashActivity2.class;
			splashRun.launch(splash);
			// At 3900 ms the splash must still be on top, and 200 ms later (4100 ms in all) the
			// routed screen must have replaced it, which pins the delay between those two times.
			splashRun.idle(3900);
			assertTrue(splashRun.top() instanceof SplashActivity);
			splashRun.idle(200);
			assertEquals(screens[i], splashRun.top().getClass());
			// A stack of one shows the splash finished itself instead of staying under the new
			// screen.
			assertTrue(splashRun.stack.size() == 1);
		}
		AppRun back = new AppRun(); // back during the splash: nothing opens after the delay
		back.launch(SplashActivity.class).onBackPressed();
		// 4200 ms is past the routing window checked above, so any screen opened late would show
		// up here.
		back.idle(4200);
		assertEquals(null, back.top());
	}

	/** From the launcher to the registration form, typed in and the terms ticked. */
	private void form(String cell, String confirm, String email) {
		// form() clicks the terms box once, so a caller that clicks it again unticks it;
		// registrationFieldErrors relies on this.
		run.launch(SplashActivity.class);
		assertTrue(run.until(() -> run.top() instanceof RegisterCustomerActivity));
		run.type(R.id.mobile_edittxt, cell);
		run.type(R.id.cnfm_mobile_edittxt, confirm);
		run.type(R.id.email_edittxt, email);
		run.click("I agree to the");
	}

	/** The last code the stand-in texted to the number. */
	private static String sms(String cell) throws Exception {
		// The number goes out with the +91 prefix, URL-encoded as %2B; for 9876500002 the query is
		// cellNo=%2B919876500002, and the reply's code field is the code.
		return new JSONObject(AppRun.post("/control/sms?cellNo=%2B91" + cell)).getString("code");
	}

	private String text(int id) {
		TextView v = (TextView) run.top().findViewById(id);
		// A hidden error label counts as empty, so an expected "" holds whether the label is gone
		// or blank.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
	}

	private String pref(String key) {
		return CommonUtility.getApplicationPreferences(AppRun.app(), key);
	}

	/** Presses the button, then the OK of the alert that follows, and gives that alert's texts. */
	private String alertAfter(String button) {
		run.click(button);
		// The newlines around OK keep words that merely contain OK from counting as the alert's
		// button.
		assertTrue(run.until(() -> run.texts().contains("\nOK\n")));
		// Texts are taken before OK is pressed, while the alert is still showing.
		String shown = run.texts();
		run.click("OK");
		return shown;
	}

	private void registerAndVerify(String cell, String email) throws Exception {
		form(cell, cell, email);
		run.click("Next");
		assertTrue(run.until(() -> run.top() instanceof ConfirmRegistrationActivity));
		// The code is read from the server, so the test never depends on a fixed code.
		run.type(R.id.code_exittext, sms(cell));
		run.click("Register");
		assertTrue(run.until(() -> run.top() instanceof CustomerMainActivity));
	}

	/** Registration field rules: each error keeps the user on the form and nothing is posted. */
	@Test
	public void registrationFieldErrors() {
		run.launch(SplashActivity.class);
		assertTrue(run.until(() -> run.top() instanceof RegisterCustomerActivity));
		// With every field empty, all three field errors and the terms toast appear at once, so
		// the checks do not stop at the first failure.
		run.click("Next");
		assertEquals("Please enter your mobile number", text(R.id.txtcellError));
		assertEquals("Please enter confirm mobile number", text(R.id.txtConfrimCellError));
		assertEquals("Please enter email address", text(R.id.txtEmailError1));
		assertEquals("You must be agree on terms and conditions.", ShadowToast.getTextOfLatestToast());
		// "12345" has five digits, under the seven needed, and the confirm number differs in its
		// last digit.
		form("12345", "12346", "not-an-email");
		run.click("Next");
		run.idle(500);
		assertEquals("Mobile number must be 7 to 12 digits long", text(R.id.txtcellError));
		assertEquals("Mobile number does not match", text(R.id.txtConfrimCellError));
		assertEquals("Not a valid email address", text(R.id.txtEmailError1));
		assertEquals(RegisterCustomerActivity.class, run.top().getClass());
		// Clearing the toasts keeps the earlier terms toast from satisfying the check at the end.
		ShadowToast.reset();
		run.type(R.id.mobile_edittxt, "9876500009");
		run.type(R.id.cnfm_mobile_edittxt, "9876500009");
		run.type(R.id.email_edittxt, "unticked@example.com");
		// form() above already ticked the box, so this click unticks it; every field is now valid
		// and only the terms rule fails.
		run.click("I agree to the");
		run.click("Next");
		run.idle(1000);
		assertEquals("You must be agree on terms and conditions.", ShadowToast.getTextOfLatestToast());
		assertEquals(RegisterCustomerActivity.class, run.top().getClass());
	}

	/** A bad promo code is refused by the promo service; a good one goes on to verification, number and e-mail stored. */
	@Test
	public void registerWithPromoCode() {
		form("9876500001", "9876500001", "first@example.com");
		run.type(R.id.promo_edittxt, "NOSUCH");
		run.click("Next");
		// The promo check answers asynchronously, so the test waits for the error text.
		assertTrue(run.until(() -> text(R.id.txtPromoError).equals("Invalid promo code")));
		run.type(R.id.promo_edittxt, "WELCOME50");
		run.click("Next");
		assertTrue(run.until(() -> run.top() instanceof ConfirmRegistrationActivity));
		// The verification screen shows the bare number, while the preference keeps it with +91.
		// Status "2" is the one that makes the splash reopen verification.
		assertEquals("9876500001", text(R.id.mobile_edittxt));
		assertEquals("+919876500001", pref("MobileNo"));
		assertEquals("first@example.com", pref("email"));
		assertEquals("2", pref("userLoginStatus"));
	}

	/** A number the server knows asks to continue with the same information; Continue re-posts and verification logs in. */
	@Test
	public void knownNumberContinuesWithSameInformation() throws Exception {
		form("9876500003", "9876500003", "known@example.com");
		run.click("Next");
		assertTrue(run.until(() -> run.top() instanceof ConfirmRegistrationActivity));
		// Closing verification returns to the still-filled form; only the e-mail changes, so the
		// second Next posts a number the server already has.
		run.top().finish();
		assertTrue(run.until(() -> run.top() instanceof RegisterCustomerActivity));
		run.type(R.id.email_edittxt, "other@example.com");
		run.click("Next");
		assertTrue(run.until(() -> run.texts().contains("This mobile number is already registered..Do you want to continue")));
		run.click("Continue");
		assertTrue(run.until(() -> run.top() instanceof ConfirmRegistrationActivity));
		run.type(R.id.code_exittext, sms("9876500003"));
		run.click("Register");
		assertTrue(run.until(() -> run.top() instanceof CustomerMainActivity));
		// The stored user info carries the second e-mail, showing Continue re-posted the new
		// details.
		assertEquals("other@example.com", new JSONObject(pref("userInfo")).getString("email"));
	}

	/** The terms button shows the terms; outside production the third tap fills the form for testing. */
	@Test
	public void termsDialogAndTestPrefill() {
		run.launch(SplashActivity.class);
		assertTrue(run.until(() -> run.top() instanceof RegisterCustomerActivity));
		// The mobile field is checked empty before each of three taps, so the prefill may appear
		// only after the third Close.
		for (int tap = 1; tap <= 3; tap++) {
			assertEquals("", text(R.id.mobile_edittxt));
			run.click("Terms");
			assertTrue(run.texts().contains("Terms and Conditions"));
			run.click("Close");
			run.idle(100);
			assertFalse(run.texts().contains("Terms and Conditions"));
		}
		assertEquals("1234567893", text(R.id.mobile_edittxt));
		assertEquals("1234567893", text(R.id.cnfm_mobile_edittxt));
		assertEquals("r@r.com", text(R.id.email_edittxt));
		// The flag is static and would survive into later tests, which would then see a prefilled
		// form.
		RegisterCustomerActivity.isDefaultValueSet = false;
	}

	/** Empty, short and wrong codes are refused; resend sends a new code, which logs in and opens the map; the form's location updates end. */
	@Test
	public void verifyResendAndLogIn() throws Exception {
		form("9876500002", "9876500002", "second@example.com");
		run.click("Next");
		assertTrue(run.until(() -> run.top() instanceof ConfirmRegistrationActivity));
		// The first code is kept so that a code made stale by the resend can be typed below.
		String first = sms("9876500002");
		run.type(R.id.code_exittext, "");
		assertTrue(alertAfter("Register").contains("Please enter verification code"));
		// Two digits fail the length check, which gives a different message from a wrong code.
		run.type(R.id.code_exittext, "12");
		assertTrue(alertAfter("Register").contains("Please enter correct verification code"));
		assertTrue(alertAfter("Resend code").contains("A verification code was sent to +919876500002"));
		// If the resend produced the same code, a leading x makes it wrong; otherwise the first
		// code is stale. Either way it must be refused.
		run.type(R.id.code_exittext, first.equals(sms("9876500002")) ? "x" + first : first);
		assertTrue(alertAfter("Register").contains("Invalid verification code."));
		run.type(R.id.code_exittext, sms("9876500002"));
		run.click("Register");
		assertTrue(run.until(() -> run.top() instanceof CustomerMainActivity));
		assertEquals("1", pref("userLoginStatus"));
		JSONObject user = new JSONObject(pref("userInfo"));
		// userId and channel_name are also stored as separate preferences that must match the user
		// info.
		assertEquals(user.getString("userId"), pref("userId"));
		assertEquals(user.getString("channel_name"), pref("channel_name"));
		assertEquals("+919876500002", user.getString("cellNo"));
		// the closed registration screen no longer takes location updates
		LocationManager lm = (LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE);
		// The listener check is on the activity instance, so only the registration screen's own
		// updates count.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().stream().anyMatch(l -> l instanceof RegisterCustomerActivity));
	}

	/** Menu, change mobile number: the number on file, a code to the new number, verified and changed on the server. */
	@Test
	public void changeMobileNumber() throws Exception {
		registerAndVerify("9876500004", "change@example.com");
		// The settings button is found by id, while the menu item is clicked by its visible text.
		run.top().findViewById(R.id.btnSetting).performClick();
		run.idle(500);
		assertTrue(run.click("Change mobile number"));
		// The wait needs both the screen and the number on file already filled in.
		assertTrue(run.until(() -> run.top() instanceof UpdateCellNo && text(R.id.txt_cellNo).equals("9876500004")));
		// "98765" has five digits, under the seven needed.
		run.type(R.id.txt_cellNo, "98765");
		assertTrue(alertAfter("Save").contains("Mobile number must be 7 to 12 digits long"));
		run.type(R.id.txt_cellNo, "9876500005");
		run.click("Save");
		assertTrue(run.until(() -> run.texts().contains("A verification code was sent to +919876500005")));
		run.click("OK");
		assertTrue(run.until(() -> run.top() instanceof ConfirmRegistrationActivity));
		assertEquals("9876500005", text(R.id.mobile_edittxt));
		String code = sms("9876500005");
		// 0000 is wrong unless it is the real code, in which case 1111 is used.
		run.type(R.id.code_exittext, code.equals("0000") ? "1111" : "0000");
		assertTrue(alertAfter("Register").contains("Invalid verification code."));
		run.type(R.id.code_exittext, code);
		run.click("Register");
		assertTrue(run.until(() -> run.top() instanceof CustomerMainActivity));
		assertEquals("+919876500005", pref("MobileNo"));
		run.top().findViewById(R.id.btnSetting).performClick();
		run.idle(500);
		run.click("Change mobile number");
		// Reopening the screen shows the new number, so the change reached the number on file.
		assertTrue(run.until(() -> run.top() instanceof UpdateCellNo && text(R.id.txt_cellNo).equals("9876500005")));
	}
}
