/*
 * Holds one vehicle entry as strings, with a getter and setter per field. The count and id also
 * have int readings through toInt, which never throws.
 */
package com.ixdatia.model;

/**
 * One vehicle type offered around the pickup point, as parsed from the vehicleData array.
 */
public class Vehicle {
	/**
	 * Kept as the text received; getCountInt reads it as a number.
	 */
	private String count;
	private String vehicleID;
	private String vehicleType;
	private String vehicle_btn_icon_url;
	private String vehicle_map_icon_url;
	private String nearestDriverMessage;

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	/** A null or non-numeric count is 0. */
	public int getCountInt() {
		return toInt(count);
	}

	public String getVehicleID() {
		return vehicleID;
	}

	public void setVehicleID(String vehicleID) {
		this.vehicleID = vehicleID;
	}

	/** A null or non-numeric id is 0. */
	public int getVehicleIDInt() {
		return toInt(vehicleID);
	}

	/**
	 * NewRateCardActivity shows this as the row name and passes it on as the vehicle name.
	 */
	public String getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(String vehicleType) {
		this.vehicleType = vehicleType;
	}

	public String getVehicle_btn_icon_url() {
		return vehicle_btn_icon_url;
	}

	public void setVehicle_btn_icon_url(String vehicle_btn_icon_url) {
		this.vehicle_btn_icon_url = vehicle_btn_icon_url;
	}

	public String getVehicle_map_icon_url() {
		return vehicle_map_icon_url;
	}

	public void setVehicle_map_icon_url(String vehicle_map_icon_url) {
		this.vehicle_map_icon_url = vehicle_map_icon_url;
	}

	public String getNearestDriverMessage() {
		return nearestDriverMessage;
	}

	public void setNearestDriverMessage(String nearestDriverMessage) {
		this.nearestDriverMessage = nearestDriverMessage;
	}

	/**
	 * Trims before parsing, so " 4 " gives 4. "4.5", "", other text and values beyond int range
	 * all give 0.
	 */
	private static int toInt(String value) {
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
