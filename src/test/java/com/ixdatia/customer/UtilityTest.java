package com.ixdatia.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.Constant;
import com.ixdatia.utility.JsonPostRequestServices;
import com.ixdatia.utility.PromoNFareUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: stored values, the server's vehicle keys, and the request helpers' answers. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	/** Unset, removed and reset values read as "0" and none of them counts as a value. */
	@Test
	public void unsetPreferencesReadAsZero() {
		assertEquals("0", CommonUtility.getApplicationPreferences(AppRun.app(), "promoCode"));
		CommonUtility.setApplicationPreferences(AppRun.app(), "promoCode", "RIDE10");
		CommonUtility.removeApplicationPreferences(AppRun.app(), "promoCode");
		String removed = CommonUtility.getApplicationPreferences(AppRun.app(), "promoCode");
		assertEquals("0", removed);
		assertFalse(CommonUtility.isValidPreferenceValue(removed));
		assertFalse(CommonUtility.isValidPreferenceValue(""));
		assertFalse(CommonUtility.isValidPreferenceValue(null));
	}

	/** The server's vehicle keys become the app's, and text already renamed (stored lists) passes unchanged. */
	@Test
	public void vehicleKeysRenamedOnce() throws Exception {
		String server = "[{\"id\":\"1\",\"name\":\"Auto\",\"btn_icon\":\"b\",\"map_icon\":\"m\",\"driver_count\":3}]";
		String renamed = PromoNFareUtility.replaceVehicleDataKeys(server);
		JSONObject vehicle = new JSONArray(renamed).getJSONObject(0);
		assertEquals("Auto", vehicle.getString("vehicleType"));
		assertEquals("1", vehicle.getString("vehicleId"));
		assertEquals("3", vehicle.getString("count"));
		assertEquals(renamed, PromoNFareUtility.replaceVehicleDataKeys(renamed));
	}

	/** A server that can't be reached gives the "9999" answer the callers test; a valid promo check gives null. */
	@Test
	public void requestHelpersAnswerAsCallersExpect() throws Exception {
		JSONObject failed = JsonPostRequestServices.getDataByGetMethod("http://127.0.0.1:1/maps/api/geocode/json?", "");
		assertEquals("9999", failed.getString("code"));
		assertEquals("9999", failed.getString("errorcode"));
		AppRun.startServers();
		assertNull(PromoNFareUtility.getDataByGetMethod(Constant.iGoreServiceURL + "promos/code/RIDE10/check", "PUT"));
		JSONObject invalid = (JSONObject) PromoNFareUtility.getDataByGetMethod(Constant.iGoreServiceURL
				+ "promos/code/NOSUCHCODE/check", "PUT");
		assertEquals("Invalid promo code", invalid.getJSONArray("errors").getJSONObject(0).getString("message"));
	}
}
