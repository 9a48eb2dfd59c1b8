package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API's Marker: keeps its position, title and draggable
 * flag; its info window and removal go through the map that added it. Draws nothing.
 */
public final class Marker {

	/** The map that holds a marker (GoogleMap implements it). */
	public interface Holder {
		void remove(Marker marker);

		void showInfoWindow(Marker marker, boolean show);

		boolean isInfoWindowShown(Marker marker);
	}

	private final Holder holder;
	private LatLng position;
	private final String title;
	private boolean draggable;

	public Marker(MarkerOptions options, Holder holder) {
		this.holder = holder;
		position = options.position;
		title = options.title;
		draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	public void showInfoWindow() {
		holder.showInfoWindow(this, true);
	}

	public void hideInfoWindow() {
		holder.showInfoWindow(this, false);
	}

	public boolean isInfoWindowShown() {
		return holder.isInfoWindowShown(this);
	}

	public void remove() {
		holder.remove(this);
	}
}
