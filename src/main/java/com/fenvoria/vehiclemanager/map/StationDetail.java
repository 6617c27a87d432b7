/*
 * Holds one station's details and its list of columns as plain data: every field is public, and
 * each getter and setter only reads or assigns it, with no validation or conversion. The nested
 * static Column class carries an integer type and an integer status for each column. Because the
 * fields are public, code can bypass the accessors entirely, so neither path can be relied on to
 * enforce anything.
 */
package com.fenvoria.vehiclemanager.map;

import java.util.List;

public class StationDetail {
	public int station_status;

	public int getStation_status() {
		return station_status;
	}

	public void setStation_status(int station_status) {
		this.station_status = station_status;
	}

	/**
	 * Stored separately from column_list, and nothing here keeps this count equal to the list's
	 * size, so callers must not assume the two agree.
	 */
	public int column_count;

	public int getColumn_count() {
		return column_count;
	}

	public void setColumn_count(int column_count) {
		this.column_count = column_count;
	}

	public String station_distance;

	public String getStation_distance() {
		return station_distance;
	}

	public void setStation_distance(String station_distance) {
		this.station_distance = station_distance;
	}

	public String occur_time;

	public String getOccur_time() {
		return occur_time;
	}

	public void setOccur_time(String occur_time) {
		this.occur_time = occur_time;
	}

	public String station_id;

	public String getStation_id() {
		return station_id;
	}

	public void setStation_id(String station_id) {
		this.station_id = station_id;
	}

	public String station_name;

	public String getStation_name() {
		return station_name;
	}

	public void setStation_name(String station_name) {
		this.station_name = station_name;
	}

	public String station_address;

	public String getStation_address() {
		return station_address;
	}

	public void setStation_address(String station_address) {
		this.station_address = station_address;
	}

	public String station_telephone;

	/**
	 * The accessors for station_telephone are named getStastation_telephone and
	 * setStastation_telephone, so callers and any name-based mapping must use those exact
	 * spellings.
	 */
	public String getStastation_telephone() {
		return station_telephone;
	}

	public void setStastation_telephone(String station_telephone) {
		this.station_telephone = station_telephone;
	}

	public String station_discount;

	public String getStation_discount() {
		return station_discount;
	}

	public void setStation_discount(String station_discount) {
		this.station_discount = station_discount;
	}

	public double station_lng;

	public double getStation_lng() {
		return station_lng;
	}

	public void setStation_lng(double station_lng) {
		this.station_lng = station_lng;
	}

	public double station_lat;

	public double getStation_lat() {
		return station_lat;
	}

	public void setStation_lat(double station_lat) {
		this.station_lat = station_lat;
	}

	/**
	 * Stays null until it is assigned, and the setter stores the caller's list reference, so later
	 * changes to that list show through here.
	 */
	public List<Column> column_list;

	public List<Column> getColumn_list() {
		return column_list;
	}

	public void setColumn_list(List<Column> column_list) {
		this.column_list = column_list;
	}

	public static class Column {
		public int column_type;

		public int getColumn_type() {
			return column_type;
		}

		public void setColumn_type(int column_type) {
			this.column_type = column_type;
		}

		public int column_status;

		public int getColumn_status() {
			return column_status;
		}

		public void setColumn_status(int column_status) {
			this.column_status = column_status;
		}
	}
}
