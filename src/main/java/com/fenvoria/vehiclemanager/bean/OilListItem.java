/*
 * Plain data record for one refuelling entry, pairing ids with its time, figures and station, plus
 * a list of attachment strings. Numeric figures are doubles that read 0.0 until set, strings read
 * null, and every setter stores its argument as given.
 */
package com.fenvoria.vehiclemanager.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Being Serializable lets a record travel in an Intent or Bundle, but that only works if
 * attachment_list holds a serializable List such as ArrayList.
 */
public class OilListItem implements Serializable{	
	// 车辆ID
	private String vehicle_id;
	// 记录ID
	private String oil_id;
	// 平均油耗
	private double oil_avg_number;
	// 加油时间
	private String oil_time;
	// 加油里程
	private double oil_mileage;
	// 加油类型
	private String oil_type_name;
	// 加油单价
	private double oil_price;
	// 加油金额
	private double oil_money;
	// 加油升数
	private double oil_number;
	// 站点名称
	private String station_name;
	// 更新时间
	private String update_time;
	// 附件列表
	private List<String> attachment_list;
	
	public String getVehicle_id() {
		return vehicle_id;
	}
	public void setVehicle_id(String vehicle_id) {
		this.vehicle_id = vehicle_id;
	}
	public String getOil_id() {
		return oil_id;
	}
	public void setOil_id(String oil_id) {
		this.oil_id = oil_id;
	}
	/**
	 * Returns the average consumption as received; this class does not compute it from oil_number
	 * and oil_mileage.
	 */
	public double getOil_avg_number() {
		return oil_avg_number;
	}
	public void setOil_avg_number(double oil_avg_number) {
		this.oil_avg_number = oil_avg_number;
	}
	public String getOil_time() {
		return oil_time;
	}
	public void setOil_time(String oil_time) {
		this.oil_time = oil_time;
	}
	public double getOil_mileage() {
		return oil_mileage;
	}
	public void setOil_mileage(double oil_mileage) {
		this.oil_mileage = oil_mileage;
	}
	public String getOil_type_name() {
		return oil_type_name;
	}
	public void setOil_type_name(String oil_type_name) {
		this.oil_type_name = oil_type_name;
	}
	public double getOil_price() {
		return oil_price;
	}
	public void setOil_price(double oil_price) {
		this.oil_price = oil_price;
	}
	public double getOil_money() {
		return oil_money;
	}
	public void setOil_money(double oil_money) {
		this.oil_money = oil_money;
	}
	public double getOil_number() {
		return oil_number;
	}
	public void setOil_number(double oil_number) {
		this.oil_number = oil_number;
	}
	public String getStation_name() {
		return station_name;
	}
	public void setStation_name(String station_name) {
		this.station_name = station_name;
	}
	public String getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}
	/**
	 * Returns the stored list itself, so changes made through it alter this record; it is null
	 * until setAttachment_list is called.
	 */
	public List<String> getAttachment_list() {
		return attachment_list;
	}
	public void setAttachment_list(List<String> attachment_list) {
		this.attachment_list = attachment_list;
	}	

}
