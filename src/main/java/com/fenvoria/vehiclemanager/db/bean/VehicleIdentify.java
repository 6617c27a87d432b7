/*
 * ORMLite mapping for the vehicle_identify table, holding certification images by ID with a
 * relative path and a local save path. Unlike the other image tables it has no foreign field, so a
 * row is not tied to any Vehicle here.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 车辆认证图标表
 *
 */
@DatabaseTable(tableName = "vehicle_identify")
public class VehicleIdentify {

    /**
     * Caller-supplied key, not generated by ORMLite.
     */
    @DatabaseField(id = true)//车辆认证图片ID
    private String  vehicle_identify_id;


    @DatabaseField
    private String  attach_url;//图片相对路径

    @DatabaseField
    private String  vehicle_identify_path;//本地保存路径


    public String getVehicle_identify_id() {
        return vehicle_identify_id;
    }

    public void setVehicle_identify_id(String vehicle_identify_id) {
        this.vehicle_identify_id = vehicle_identify_id;
    }

    public String getAttach_url() {
        return attach_url;
    }

    public void setAttach_url(String attach_url) {
        this.attach_url = attach_url;
    }

    public String getVehicle_identify_path() {
        return vehicle_identify_path;
    }

    public void setVehicle_identify_path(String vehicle_identify_path) {
        this.vehicle_identify_path = vehicle_identify_path;
    }
}
