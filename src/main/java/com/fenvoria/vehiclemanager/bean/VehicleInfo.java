/*
 * Plain data record for one vehicle, holding its identifiers, plate and engine details, a status
 * string and a list of attachment strings. Setters store values exactly as passed, with no checks
 * or formatting, and unset fields read null.
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

public class VehicleInfo {
	private String vehicle_id;
	private String vehicle_name;
	// 车牌号
	private String vehicle_number;
	// 号牌种类
	private String vehicle_number_type;
	// 是否审查
	private String identify_status;
	// 识别代码
	private String vehicle_vin_number;
	// 发动机识别代码
	private String vehicle_engine_number;
	
	/**
	 * Null until setAttachment_list runs.
	 */
	private List<String> attachment_list;
	
	public String getVehicle_id() {
		return vehicle_id;
	}
	public void setVehicle_id(String vehicle_id) {
		this.vehicle_id = vehicle_id;
	}
	public String getVehicle_number_type() {
		return vehicle_number_type;
	}
	public void setVehicle_number_type(String vehicle_number_type) {
		this.vehicle_number_type = vehicle_number_type;
	}
	public String getVehicle_name() {
		return vehicle_name;
	}
	public void setVehicle_name(String vehicle_name) {
		this.vehicle_name = vehicle_name;
	}
	public String getVehicle_number() {
		return vehicle_number;
	}
	public void setVehicle_number(String vehicle_number) {
		this.vehicle_number = vehicle_number;
	}
	/**
	 * Keeps the status as a String; which values count as reviewed is not defined here.
	 */
	public String getIdentify_status() {
		return identify_status;
	}
	public void setIdentify_status(String identify_status) {
		this.identify_status = identify_status;
	}
	public String getVehicle_vin_number() {
		return vehicle_vin_number;
	}
	public void setVehicle_vin_number(String vehicle_vin_number) {
		this.vehicle_vin_number = vehicle_vin_number;
	}
	public String getVehicle_engine_number() {
		return vehicle_engine_number;
	}
	public void setVehicle_engine_number(String vehicle_engine_number) {
		this.vehicle_engine_number = vehicle_engine_number;
	}
	/**
	 * Returns the stored list itself rather than a copy, so edits made through it change this
	 * record.
	 */
	public List<String> getAttachment_list() {
		return attachment_list;
	}
	public void setAttachment_list(List<String> attachment_list) {
		this.attachment_list = attachment_list;
	}
}
