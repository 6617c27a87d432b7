/*
 * ORMLite mapping for the vehicle_attachment table, with one photo per row tied to one Vehicle.
 * These rows make up Vehicle.vehicleAttachmentList.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 车辆相片表
 *
 */
@DatabaseTable(tableName = "vehicle_attachment")
public class VehicleAttachment {

    @DatabaseField(id = true)//车辆图片ID
    private String vehicle_attachment_id;

    /**
     * Stored as the vehicle's ID in vehicle_id, which cannot be null; auto-refresh brings back the
     * whole Vehicle when a photo is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true,  columnName="vehicle_id", canBeNull = false)
    private Vehicle vehicle;//车辆

    /**
     * The table keeps two paths per image, a relative one and a local absolute one, and nothing
     * here keeps them in step.
     */
    @DatabaseField
    private String  vehicle_attachment_url;//图片相对路径

    @DatabaseField
    private String  vehicle_attachment_path;//相片本地绝对路径

    public String getVehicle_attachment_id() {
        return vehicle_attachment_id;
    }

    public void setVehicle_attachment_id(String vehicle_attachment_id) {
        this.vehicle_attachment_id = vehicle_attachment_id;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public String getVehicle_attachment_url() {
        return vehicle_attachment_url;
    }

    public void setVehicle_attachment_url(String vehicle_attachment_url) {
        this.vehicle_attachment_url = vehicle_attachment_url;
    }

    public String getVehicle_attachment_path() {
        return vehicle_attachment_path;
    }

    public void setVehicle_attachment_path(String vehicle_attachment_path) {
        this.vehicle_attachment_path = vehicle_attachment_path;
    }
}
