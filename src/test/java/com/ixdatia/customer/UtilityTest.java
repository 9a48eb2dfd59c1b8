/*
 * Checks helper routines the screens depend on, each fed literal JSON. AUTO and TAXI are vehicle
 * entries in the server's key names; parseVehicleWebservice turns them into the list the vehicle
 * adapter and the nearest-driver calculation take. PayTmUtility works through a static context,
 * which recentPaytmOrder sets before adding orders.
 */
package com.ixdatia.customer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.ixdatia.horizontallistview.VehicleAdapter;
import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.PayTmUtility;
import com.ixdatia.utility.PromoNFareUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: the server's vehicle keys, the vehicle strip's rows, the nearest driver, Paytm orders. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
	/**
	 * AUTO has id 1 and TAXI id 2, each with one driver; these ids match the vehicleType numbers
	 * in nearestDriverWithoutRoute.
	 */
	private static final String AUTO = "{\"id\":\"1\",\"name\":\"Auto\",\"btn_icon\":\"b\",\"map_icon\":\"m\",\"driver_count\":1}",
			TAXI = "{\"id\":\"2\",\"name\":\"Taxi\",\"btn_icon\":\"b\",\"map_icon\":\"m\",\"driver_count\":1}";

	/** The server's vehicle keys become the app's, and text already renamed (stored lists) passes unchanged. */
	@Test
	public void vehicleKeysRenamedOnce() throws Exception {
		String server = "[{\"id\":\"1\",\"name\":\"Auto\",\"btn_icon\":\"b\",\"map_icon\":\"m\",\"driver_count\":3}]";
		String renamed = PromoNFareUtility.replaceVehicleDataKeys(server);
		JSONObject vehicle = new JSONArray(renamed).getJSONObject(0);
		assertEquals("Auto", vehicle.getString("vehicleType"));
		assertEquals("1", vehicle.getString("vehicleId"));
		assertEquals("3", vehicle.getString("count"));
		// Renaming text a second time returns it unchanged, so stored lists that are already
		// renamed can pass through again.
		assertEquals(renamed, PromoNFareUtility.replaceVehicleDataKeys(renamed));
	}

	/** A lone vehicle's row is padded towards the centre and keeps a row's room; reused for three vehicles, it has none. */
	@Test
	public void vehicleRowPadding() {
		// The activity is built but never created, which is enough to serve as the adapter's
		// context.
		CustomerMainActivity map = Robolectric.buildActivity(CustomerMainActivity.class).get();
		VehicleAdapter adapter = new VehicleAdapter(map, AutocabUtility.parseVehicleWebservice("[" + AUTO + "]"));
		View row = adapter.getView(0, null, new LinearLayout(map));
		// room is the lone row's width minus its left padding.
		int room = row.getLayoutParams().width - row.getPaddingLeft();
		adapter.updateAdapterList(AutocabUtility.parseVehicleWebservice("[" + AUTO + "," + TAXI + "," + AUTO + "]"));
		// The old row is passed back in for reuse; with three vehicles its left padding drops to 0
		// and its width equals room.
		adapter.getView(0, row, new LinearLayout(map));
		assertEquals(0, row.getPaddingLeft());
		assertEquals(row.getLayoutParams().width, room);
	}

	/** Drivers whom the Distance Matrix finds no route to give no time: the type keeps its "No ..." text, and no crash. */
	@Test
	public void nearestDriverWithoutRoute() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		JSONArray drivers = new JSONArray("[{\"vehicleType\":1},{\"vehicleType\":2}]");
		// Elements line up with drivers by index: the type-1 driver has a 300 s route, and the
		// type-2 driver has none.
		JSONArray elements = new JSONArray("[{\"status\":\"OK\",\"duration\":{\"value\":300}},{\"status\":\"ZERO_RESULTS\"}]");
		String vehicles = "[" + AUTO + "," + TAXI + "]";
		assertEquals("No taxi available nearby\nVehicle Type TAXI",
				AutocabUtility.calculateNearestDriver(activity, elements, drivers, AutocabUtility.parseVehicleWebservice(vehicles), 2));
		// Now neither driver has a route; with -1 as the last argument the result is an empty
		// string.
		elements.put(0, new JSONObject("{\"status\":\"ZERO_RESULTS\"}"));
		assertEquals("", AutocabUtility.calculateNearestDriver(activity, elements, drivers, AutocabUtility.parseVehicleWebservice(vehicles), -1));
	}

	/** A ride's Paytm orders stay in order id order, so its recent order is the latest, whatever the ride id. */
	@Test
	public void recentPaytmOrder() throws Exception {
		// The static context must be set before the payment array is touched.
		PayTmUtility.context = RuntimeEnvironment.getApplication();
		for (String order : new String[] { "1", "2" }) {
			PayTmUtility.addObjectToPaymentArray(new JSONObject("{\"rideId\":\"200\",\"paymentMode\":\"PayTm\",\"orderId\":\"" + order + "\"}"));
		}
		// the first order's answer comes after the second order
		PayTmUtility.updatePayTmTransactionResponse("1", new JSONObject("{\"STATUS\":\"TXN_FAILURE\"}"), "Failure");
		// The recent order is "2" even though order "1" was updated last.
		assertEquals("2", PayTmUtility.getRecentOrderIdByRideId("200"));
	}
}
