/*
 * Maps one row of the violation table through ORMLite annotations: a String primary key, a
 * required link to the owning Vehicle stored in column vehicle_id, and plain columns for the
 * offence details. The getters and setters only read and write the fields.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 违章
 */
@DatabaseTable(tableName = "violation")
public class Violation {

	/**
	 * Marked id without generation, so the caller must set it before saving; with two saves under
	 * the same id, createOrUpdate replaces the row, while create fails.
	 */
	@DatabaseField(id = true)
	private String violation_id; // ID
	/**
	 * Stored as the vehicle's id; foreignAutoRefresh makes ORMLite load the whole Vehicle when a
	 * Violation is read, and canBeNull=false rejects rows without one.
	 */
	@DatabaseField(canBeNull = false, foreign = true, columnName = "vehicle_id",foreignAutoRefresh = true)
	private Vehicle vehicle; // 所属车辆

	/**
	 * Kept as text, so ViolationDao's ordering on this column is a string sort, not a date sort.
	 */
	@DatabaseField
	private String violation_time; // 违法时间
	@DatabaseField
	private String violation_address; // 违法地点
	@DatabaseField
	private String violation_reason; // 违法原因
	@DatabaseField
	private double violation_score; // 违法分值
	@DatabaseField
	private double violation_money; // 罚款金额

	

	public String getViolation_id() {
		return violation_id;
	}

	public void setViolation_id(String violation_id) {
		this.violation_id = violation_id;
	}

	public Vehicle getVehicle() {
		return vehicle;
	}

	public void setVehicle(Vehicle vehicle) {
		this.vehicle = vehicle;
	}

	public String getViolation_time() {
		return violation_time;
	}

	public void setViolation_time(String violation_time) {
		this.violation_time = violation_time;
	}

	public String getViolation_address() {
		return violation_address;
	}

	public void setViolation_address(String violation_address) {
		this.violation_address = violation_address;
	}

	public String getViolation_reason() {
		return violation_reason;
	}

	public void setViolation_reason(String violation_reason) {
		this.violation_reason = violation_reason;
	}

	public double getViolation_score() {
		return violation_score;
	}

	public void setViolation_score(double violation_score) {
		this.violation_score = violation_score;
	}

	public double getViolation_money() {
		return violation_money;
	}

	public void setViolation_money(double violation_money) {
		this.violation_money = violation_money;
	}
	
	
}
