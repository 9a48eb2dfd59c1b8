/*
 * Builds the rate card list once, in onCreate. It reads the pickup city name and id, and only when
 * an id exists does it parse the saved vehicle preference into Vehicle objects and list their type
 * names. A tap looks up the Vehicle at the same position and starts the detail screen with the
 * city and vehicle in its extras. A Flurry session runs from onStart to onStop.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdatia.model.Vehicle;
import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the vehicle types saved under "vehicleArray" for the pickup city. Tapping one opens its
 * rate card. When the pickup city is not one of the served cities, the list stays empty and a
 * message shows instead.
 */
public class NewRateCardActivity extends Activity {

	private ListView vehicleListView = null;
	/**
	 * Stays this empty list when no city id is found or parsing gives null, so the list then shows
	 * its empty view.
	 */
	ArrayList<Vehicle> vehicleArrayList = new ArrayList<Vehicle>();
	String cityName = "";
	String cityId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_rate_card);

		vehicleListView = (ListView) findViewById(R.id.vehicleListView);
		// Set before the adapter, so an empty vehicle list shows the error text rather than a
		// blank list.
		vehicleListView.setEmptyView(findViewById(R.id.rateCardErrorTextView));
		TextView txtHeading = (TextView) findViewById(R.id.txtHeading);

		CommonUtility.setBackButtonById(this, R.id.btnBack);
		AutocabUtility.sendScreenNameToGoogleAnalytics(this, "Rate Card View");

		// An unset city reads as "0", the preferences' unset value.
		cityName = CommonUtility.getApplicationPreferences(this, "pickupSrcCity");
		cityId = AutocabUtility.getCurrentCityId(this);

		if (cityId != null) {
			txtHeading.setText("Rate Card - " + cityName);
			ArrayList<Vehicle> savedVehicles = AutocabUtility.parseVehicleWebservice(
					CommonUtility.getApplicationPreferences(this, "vehicleArray"));
			if (savedVehicles != null) {
				vehicleArrayList = savedVehicles;
			}
		}

		// Names are added in list order, so row position pos always matches
		// vehicleArrayList.get(pos) in the click handler.
		List<String> vehicleNames = new ArrayList<String>();
		for (Vehicle vehicle : vehicleArrayList) {
			vehicleNames.add(vehicle.getVehicleType());
		}
		vehicleListView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, vehicleNames));

		vehicleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Vehicle vehicle = vehicleArrayList.get(pos);
				// RateCardDetailActivity reads the vehicle id under "vehicleType".
				Intent intent = new Intent(NewRateCardActivity.this, RateCardDetailActivity.class);
				intent.putExtra("cityName", cityName);
				intent.putExtra("cityId", cityId);
				intent.putExtra("vehicleName", vehicle.getVehicleType());
				intent.putExtra("vehicleType", vehicle.getVehicleID());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
