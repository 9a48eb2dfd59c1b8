/*
 * Supplies the custom view of map info windows. Because getInfoWindow gives null, the map calls
 * getInfoContents, which inflates a fresh layout each time and fills it from the marker title and
 * the public fields addressStr and isClicked. Callers change those fields, and the window shows
 * them the next time it is drawn.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixdatia.utility.CommonUtility;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.model.Marker;

/**
 * Fills the pickup marker's info window with the marker title and, below it, the pickup address
 * held in addressStr. The map draws its own window frame around these contents.
 */
public class PopupAdapter implements InfoWindowAdapter {

	private LayoutInflater inflater;
	private Activity activity;
	/**
	 * Starts empty, never null, because callers compare it with equals("") directly.
	 */
	public String addressStr = "";
	/**
	 * True once the info window has been tapped; the contents are then drawn in the pressed
	 * colour until a caller clears it.
	 */
	public boolean isClicked;

	public PopupAdapter(LayoutInflater inflater, Activity activity) {
		this.inflater = inflater;
		this.activity = activity;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// null keeps the map's default window frame, which then asks getInfoContents.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Inflated with no parent because the map takes the returned view itself.
		View popup = inflater.inflate(R.layout.popup_adapter_info, null);

		TextView titleTextView = (TextView) popup.findViewById(R.id.popupTitleTextView);
		TextView addressTextView = (TextView) popup.findViewById(R.id.popupAddressTextView);

		// Fonts come from assets through setFont's shared cache, so repeated windows do not reload
		// them.
		CommonUtility.setFont(titleTextView, activity, "Helvetica Bold.ttf");
		CommonUtility.setFont(addressTextView, activity, "HelveticaNeue.ttf");

		titleTextView.setText(marker.getTitle());

		// An empty address hides its line, so only the title shows.
		if (addressStr == null || addressStr.equals("")) {
			addressTextView.setVisibility(View.GONE);
		} else {
			addressTextView.setText(addressStr);
			addressTextView.setVisibility(View.VISIBLE);
		}

		// The grey fill marks a tapped window; otherwise the default frame's own background shows
		// through.
		popup.setBackgroundColor(isClicked ? Color.parseColor("#DDDDDD") : Color.TRANSPARENT);

		return popup;
	}
}
