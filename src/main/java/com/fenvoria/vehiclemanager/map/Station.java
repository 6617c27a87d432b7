/*
 * Holds one charging station as Gson reads it from the station-list reply, matching JSON keys to
 * the field names. The map screen carries each instance in its marker's Bundle, which is why it is
 * Serializable. Fields are public and also have getters and setters; the map code reads status,
 * name, distance, discount, slot count and coordinates.
 */
package com.fenvoria.vehiclemanager.map;

import java.io.Serializable;

public class Station implements Serializable {
	/**
	 * A fixed serialVersionUID keeps Bundle-serialized instances compatible when fields are added.
	 */
	private static final long serialVersionUID = -758459502806858414L;
	public String station_id;
    public String station_name;                    //充电站名称
    public int station_status;                     //充电站状态  1001：空闲，1002：占用，1003：即将空闲
    public int occupy_number;                      //占用槽数
    /**
     * Shown as the slot count in the marker popup.
     */
    public int column_count;                       //槽口数
    public int idle_number;                        //空闲槽数
    public int upcoming_release;                   //即将释放槽数
    /**
     * Used as the longitude of the marker's LatLng; getZoomLevel expects values within ±180.
     */
    public double station_lng;                        //充电站经度
    /**
     * Used as the latitude of the marker's LatLng; getZoomLevel expects values within ±90.
     */
    public double station_lat;                         //充电站纬度
    /**
     * Kept as text; the popup adds a leading 0 when it starts with a dot.
     */
    public String station_distance;                //充电站距离
    public String station_discount;                  //优惠信息，非空时显示优惠图标
    public String occur_time;
    
    
    
	public String getStation_id() {
		return station_id;
	}
	public void setStation_id(String station_id) {
		this.station_id = station_id;
	}
	public String getStation_name() {
		return station_name;
	}
	public void setStation_name(String station_name) {
		this.station_name = station_name;
	}
	public int getStation_status() {
		return station_status;
	}
	public void setStation_status(int station_status) {
		this.station_status = station_status;
	}
	public int getColumn_count() {
		return column_count;
	}
	public void setColumn_count(int column_count) {
		this.column_count = column_count;
	}
	public String getStation_distance() {
		return station_distance;
	}
	public void setStation_distance(String station_distance) {
		this.station_distance = station_distance;
	}
	public String getStation_discount() {
		return station_discount;
	}
	public void setStation_discount(String station_discount) {
		this.station_discount = station_discount;
	}
	
	public double getStation_lng() {
		return station_lng;
	}
	public void setStation_lng(double station_lng) {
		this.station_lng = station_lng;
	}
	public double getStation_lat() {
		return station_lat;
	}
	public void setStation_lat(double station_lat) {
		this.station_lat = station_lat;
	}
	public int getOccupy_number() {
		return occupy_number;
	}
	public void setOccupy_number(int occupy_number) {
		this.occupy_number = occupy_number;
	}
	public int getIdle_number() {
		return idle_number;
	}
	public void setIdle_number(int idle_number) {
		this.idle_number = idle_number;
	}
	public int getUpcoming_release() {
		return upcoming_release;
	}
	public void setUpcoming_release(int upcoming_release) {
		this.upcoming_release = upcoming_release;
	}
	public String getOccur_time() {
		return occur_time;
	}
	public void setOccur_time(String occur_time) {
		this.occur_time = occur_time;
	}
    

}
