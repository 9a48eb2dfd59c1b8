package com.ixdatia.customer;

import static org.junit.Assert.assertEquals;

import com.ixdatia.utility.PromoNFareUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: the server's vehicle keys. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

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
}
