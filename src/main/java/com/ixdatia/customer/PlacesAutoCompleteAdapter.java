/*
 * Acts as the adapter of the pickup search field. The filter from getFilter builds a new
 * suggestion list on a worker thread through getSuggestions. publishResults then swaps that list
 * into resultList on the UI thread, where getCount, getItem and getView read it. Callers may set
 * city, state and country, but only city is used when filtering. Rows reuse recycled views through
 * a holder kept in each view's tag.
 */
package com.ixdatia.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.LocationHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Suggestions for the pickup search: the saved last pickups, newest first, that contain the typed
 * text (any case). An empty text lists them all. Only addresses that pass
 * AutocabUtility.filterAutoCompleteSearchResult are offered, and when a city is set only those
 * naming it. Each is shown without the trailing ", City, State, Country" of the current location.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

	private Context context;
	private int resourceId;
	/**
	 * Replaced whole on each filter result and never changed in place, so the list read while
	 * drawing is never one still being built.
	 */
	private ArrayList<String> resultList = new ArrayList<String>();
	private String city;
	private String state;
	private String country;

	public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		this.resourceId = textViewResourceId;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public String getItem(int index) {
		return resultList.get(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its holder in its tag, so inflating and lookup happen
		// only for new rows.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(resourceId, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text.setText(getItem(position));
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			// Runs on the filter's worker thread.
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				ArrayList<String> suggestions = getSuggestions(constraint == null ? "" : constraint.toString());
				FilterResults filterResults = new FilterResults();
				filterResults.values = suggestions;
				filterResults.count = suggestions.size();
				return filterResults;
			}

			// Runs on the UI thread.
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				resultList = (ArrayList<String>) results.values;
				// An empty result invalidates the data, which tells the list to drop the rows it
				// shows.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}

	private ArrayList<String> getSuggestions(String typedText) {
		ArrayList<String> savedPickups = new ArrayList<String>();
		LocationHelper.setLastPickupLocationArray(context, savedPickups);
		// The saved list is oldest first.
		Collections.reverse(savedPickups);

		// The typed text is trimmed and lower-cased once, so typing " Park " matches "12 park
		// road". An empty text is contained in every address, so all addresses pass this test.
		String typed = typedText.trim().toLowerCase();
		ArrayList<String> suggestions = new ArrayList<String>();

		for (String address : savedPickups) {
			if (!AutocabUtility.filterAutoCompleteSearchResult(context, address)) {
				continue;
			}
			if (city != null && !city.equals("")
					&& !address.toLowerCase().contains(city.toLowerCase())) {
				continue;
			}
			if (!address.toLowerCase().contains(typed)) {
				continue;
			}
			// Duplicates are checked after shortening, so two saved addresses that differ only in
			// their trailing city, state and country show once.
			String shownAddress = AutocabUtility.replaceCityStateCountry(context, address);
			if (!suggestions.contains(shownAddress)) {
				suggestions.add(shownAddress);
			}
		}
		return suggestions;
	}
}
