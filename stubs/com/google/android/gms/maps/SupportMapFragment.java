package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Maps Android API's SupportMapFragment (a renderer): a support Fragment
 * whose view is a plain empty FrameLayout; getMap() gives its GoogleMap, which draws nothing.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	/**
	 * Gives a map before the view exists; the library's returns null until then.
	 */
	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap(getActivity());
		}
		return map;
	}

	@Override
	public void onDestroy() {
		// The my-location layer stops with the map.
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
		super.onDestroy();
	}
}
