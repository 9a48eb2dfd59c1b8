package com.ixdatia.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdatia.utility.CommonUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1-J5: splash, registration, terms, verification, number change. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private final AppRun run = new AppRun();

	@Before
	public void setUp() {
		AppRun.startServers();
		AppRun.setLocation(18.5204, 73.8567);
	}

	/** J1: after the splash delay, "0" or unset opens registration, "2" verification and "1" the map. */
	@Test
	public void splashRoutesByLoginStatus() {
		String[] statuses = { null, "0", "2", "1" };
		Class<?>[] screens = { RegisterCustomerActivity.class, RegisterCustomerActivity.class,
				ConfirmRegistrationActivity.class, CustomerMainActivity.class };
		for (int i = 0; i < statuses.length; i++) {
			if (statuses[i] != null) {
				CommonUtility.setApplicationPreferences(AppRun.app(), "userLoginStatus", statuses[i]);
			}
			AppRun splashRun = new AppRun();
			Class<? extends SplashActivity> splash = i % 2 == 0 ? SplashActivity.class : SplashActivity2.class;
			splashRun.launch(splash);
			splashRun.idle(3900);
			assertTrue(splashRun.top() instanceof SplashActivity);
			splashRun.idle(200);
			assertEquals(screens[i], splashRun.top().getClass());
			assertTrue(splashRun.stack.size() == 1);
		}
	}

	private RegisterCustomerActivity fill(String cell, String confirm, String email) {
		RegisterCustomerActivity a = run.launch(RegisterCustomerActivity.class);
		((EditText) a.findViewById(R.id.mobile_edittxt)).setText(cell);
		((EditText) a.findViewById(R.id.cnfm_mobile_edittxt)).setText(confirm);
		((EditText) a.findViewById(R.id.email_edittxt)).setText(email);
		((CheckBox) a.findViewById(R.id.termsCheckBox)).setChecked(true);
		return a;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** J2 field rules: length, match and e-mail errors keep the user on the form. */
	@Test
	public void registrationFieldErrors() {
		RegisterCustomerActivity a = fill("12345", "12346", "not-an-email");
		a.btnNextClicked(null);
		run.idle(500);
		assertEquals("Mobile number must be 7 to 12 digits long", text(a, R.id.txtcellError));
		assertEquals("Mobile number does not match", text(a, R.id.txtConfrimCellError));
		assertEquals("Not a valid email address", text(a, R.id.txtEmailError1));
		assertEquals(RegisterCustomerActivity.class, run.top().getClass());
	}

	/** J2 + J4: registration leads to verification; the right code logs in and opens the map. */
	@Test
	public void registerVerifyAndLogIn() {
		RegisterCustomerActivity a = fill("9876500001", "9876500001", "first@example.com");
		a.btnNextClicked(null);
		assertTrue(run.until(() -> run.top() instanceof ConfirmRegistrationActivity));
		assertEquals("2", CommonUtility.getApplicationPreferences(a, "userLoginStatus"));
		ConfirmRegistrationActivity c = (ConfirmRegistrationActivity) run.top();
		((EditText) c.findViewById(R.id.code_exittext)).setText("0000");
		c.btnRegisterClicked(null);
		assertTrue(run.until(() -> run.texts().contains("Invalid")));
		((EditText) c.findViewById(R.id.code_exittext)).setText(RegisterCustomerActivity.s);
		c.btnRegisterClicked(null);
		assertTrue(run.until(() -> run.top() instanceof CustomerMainActivity));
		assertEquals("1", CommonUtility.getApplicationPreferences(c, "userLoginStatus"));
	}
}
