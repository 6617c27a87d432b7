/*
 * ORMLite mapping for the oil table, with one refuelling record per row. Each record belongs to
 * exactly one Vehicle through the vehicle_id column. Its photos are rows of the oil_attachment
 * table that point back here through their oil field, and ORMLite gathers them into
 * oilAttachmentList. Amounts, prices and mileage are stored as doubles and times as plain strings;
 * nothing in this class derives one value from another.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * 加油表
 *
 */
@DatabaseTable(tableName = "oil")
public class Oil {

    /**
     * The ID is a caller-supplied string key. With id = true and no generatedId, ORMLite does not
     * create it, so it must be set before the record is created.
     */
    @DatabaseField(id = true)//本次加油纪录ID
    private String  oil_id;

    /**
     * Only the vehicle's ID is stored, in vehicle_id. With foreignAutoRefresh, ORMLite loads the
     * whole Vehicle whenever an Oil is read. Because canBeNull = false makes the column NOT NULL,
     * a record cannot be saved without a vehicle.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName="vehicle_id", canBeNull = false)
    private Vehicle vehicle;//车辆

    @DatabaseField
    private double  oil_avg_number;//百公里油耗（L/100 Km）

    @DatabaseField
    private String  oil_time;//加油时间

    @DatabaseField
    private double  oil_mileage;//总公里数

    @DatabaseField
    private String  oil_type_name;//油类名称

    @DatabaseField
    private double  oil_price;//油价

    @DatabaseField
    private double  oil_money;//加油金额

    @DatabaseField
    private double  oil_number;//加油量

    @DatabaseField
    private String  station_name;//加油站点名称

    @DatabaseField
    private String  update_time;//更新时间

    /**
     * Stored as a boolean column. Its getter is named getIs_submit, not isIs_submit, so bean tools
     * that expect the is-prefix will not find it.
     */
    @DatabaseField
    private boolean is_submit;//是否提交成功

    /**
     * An int code that this class only stores and returns; it defines no allowed values.
     */
    @DatabaseField
    private int data_type;//提交操作类型

    /**
     * This is not a column of the oil table. ORMLite fills it from oil_attachment rows whose
     * oil_id matches this record's ID. With default settings it is lazy and queries the database
     * when iterated.
     */
    @ForeignCollectionField
    private Collection<OilAttachment> oilAttachmentList;


    public String getOil_id() {
        return oil_id;
    }

    public void setOil_id(String oil_id) {
        this.oil_id = oil_id;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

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

    public boolean getIs_submit() {
        return is_submit;
    }

    public void setIs_submit(boolean is_submit) {
        this.is_submit = is_submit;
    }

    public int getData_type() {
        return data_type;
    }

    public void setData_type(int data_type) {
        this.data_type = data_type;
    }

    public Collection<OilAttachment> getOilAttachmentList() {
        return oilAttachmentList;
    }

    public void setOilAttachmentList(Collection<OilAttachment> oilAttachmentList) {
        this.oilAttachmentList = oilAttachmentList;
    }
}
