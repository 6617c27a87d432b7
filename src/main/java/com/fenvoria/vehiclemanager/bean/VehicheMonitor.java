/*
 * Plain record of one vehicle's monitoring readings, together with its number and update time,
 * each kept as a String with a getter and setter.
 */
package com.fenvoria.vehiclemanager.bean;

/**
 * 车辆监控信息item
 */
public class VehicheMonitor {
	
	/**
	 * Readings such as charge, mileage and voltage are stored as text, so any arithmetic or
	 * comparison must parse them first; a null field means it was never set.
	 */
	private String stateCharge;
	private String totalMileage;
	private String enduranceMileage;
	private String batteryVoltage;
	private String updateTime;
	private String vehicle_no;
	
	public String getVehicle_no() {
		return vehicle_no;
	}
	public void setVehicle_no(String vehicle_no) {
		this.vehicle_no = vehicle_no;
	}
	public String getStateCharge() {
		return stateCharge;
	}
	public void setStateCharge(String stateCharge) {
		this.stateCharge = stateCharge;
	}
	public String getBatteryVoltage() {
		return batteryVoltage;
	}
	public void setBatteryVoltage(String batteryVoltage) {
		this.batteryVoltage = batteryVoltage;
	}
	public String getEnduranceMileage() {
		return enduranceMileage;
	}
	public void setEnduranceMileage(String enduranceMileage) {
		this.enduranceMileage = enduranceMileage;
	}
	public String getTotalMileage() {
		return totalMileage;
	}
	public void setTotalMileage(String totalMileage) {
		this.totalMileage = totalMileage;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}	
	
}
