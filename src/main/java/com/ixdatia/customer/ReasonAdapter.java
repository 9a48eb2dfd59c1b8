/*
 * Adapter for a list of JSON reason objects in which each row shows the "reason" text and a check
 * mark. getView and getDropDownView both build a fresh row through getCustomView, which highlights
 * the row at the static selectedRowIndex. The drop-down path also paints the row at the list
 * view's selected position yellow.
 */
package com.ixdatia.customer;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReasonAdapter extends ArrayAdapter<JSONObject> {

	Context context;
	/**
	 * Static, so every instance shares one selected index; the default of 0 marks the first row.
	 */
	public static int selectedRowIndex = 0;
	ListView listView;
	ArrayList<JSONObject> objects = null;

	public ReasonAdapter(Context context, int resourceId, ArrayList<JSONObject> objects, ListView listView) {
		super(context, resourceId, objects);

		this.context = context;
		this.objects = objects;
		this.listView = listView;
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		View row = getCustomView(position, convertView, parent);
		
		Log.d("rideStatus", "position "+ position + ", selected item " + listView.getSelectedItemPosition());

		// Highlight the entry currently selected in the list view
		if (listView.getSelectedItemPosition() == position) {
			// This runs after getCustomView, so yellow overrides its grey or white background.
			row.setBackgroundColor(Color.YELLOW);
		}

		return row;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, and convertView is never reused.
		View row = inflater.inflate(R.layout.reasons_row, parent, false);
		TextView label = (TextView) row.findViewById(R.id.reason_textView);
		try {
			// A missing "reason" key throws and is swallowed, so the label keeps its layout text.
			label.setText(objects.get(position).getString("reason"));
		} catch (Exception e) {
			// a missing reason leaves the label empty
		}
		
		ImageView checkMarkImageView = (ImageView)row.findViewById(R.id.checkMarkImageView);
		
		if (position == selectedRowIndex) {
			row.setBackgroundColor(Color.parseColor("#DDDDDD"));
			checkMarkImageView.setVisibility(View.VISIBLE);
		} else {
			row.setBackgroundColor(Color.parseColor("#FFFFFF"));
			// INVISIBLE rather than GONE keeps the check mark's space, so the labels line up
			// across rows.
			checkMarkImageView.setVisibility(View.INVISIBLE);
		}

		return row;
	}
}
