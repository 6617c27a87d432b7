/*
 * Summary record for one vehicle: average consumption, total mileage and a per-month list of
 * OilByMonth entries. Unlike OilListItem, it is not Serializable.
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

public class OilTotalListItem {
	//车辆ID
	private String vehicle_id;
	// 平均油耗
	private double oil_avg_number;
	// 里程总数
	private double mileage_sum_number;
	// 分月度统计
	private List<OilByMonth> oil_month_list;	
	
	public String getVehicle_id() {
		return vehicle_id;
	}
	public void setVehicle_id(String vehicle_id) {
		this.vehicle_id = vehicle_id;
	}
	public double getOil_avg_number() {
		return oil_avg_number;
	}
	public void setOil_avg_number(double oil_avg_number) {
		this.oil_avg_number = oil_avg_number;
	}
	public double getMileage_sum_number() {
		return mileage_sum_number;
	}
	public void setMileage_sum_number(double mileage_sum_number) {
		this.mileage_sum_number = mileage_sum_number;
	}
	/**
	 * Returns the stored list as it is; it stays null until set, so callers that iterate it must
	 * check for null.
	 */
	public List<OilByMonth> getOil_month_list() {
		return oil_month_list;
	}
	public void setOil_month_list(List<OilByMonth> oil_month_list) {
		this.oil_month_list = oil_month_list;
	}
	
}
