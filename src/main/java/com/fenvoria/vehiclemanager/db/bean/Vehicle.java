/*
 * ORMLite mapping for the vehicle table, the row that the other tables point to. Each vehicle
 * belongs to one account login name and carries its plate, brand, VIN and engine numbers as
 * strings. Five foreign collections gather rows of other tables that refer back to this vehicle:
 * violations, fuel summaries, fuel records, VehicleOrg links and photos. Equality and hashing use
 * vehicle_id alone.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * 快照表（车）
 *
 */
@DatabaseTable(tableName = "vehicle")
public class Vehicle {

    /**
     * Caller-supplied string key that ORMLite does not generate; equals and hashCode depend on it
     * being set.
     */
    @DatabaseField(id = true)
    private String  vehicle_id;//车ID

    @DatabaseField
    private String  login_name;//用户账户

    @DatabaseField
    private String  vehicle_number_type;//车牌号类型

    @DatabaseField
    private String  vehicle_name;//车品牌名称

    @DatabaseField
    private String  vehicle_number;//车牌号

    /**
     * Certification status is text, not a boolean, and this class does not fix its allowed values.
     */
    @DatabaseField
    private String  identity_status;//是否已提交认证

    @DatabaseField
    private String  vehicle_vin_number;//车架号

    @DatabaseField
    private String  vehicle_engine_number;//发动机号

    /**
     * None of these collections are columns of this table. ORMLite fills each one from the child
     * table by matching the child's foreign Vehicle field to this row's ID. By default each is
     * lazy and reads when the collection is iterated.
     */
    @ForeignCollectionField
    private Collection<Violation> violationList;//车辆违章表

    @ForeignCollectionField
    private Collection<OilTotal> oilTotalList;//车辆加油汇总表

    @ForeignCollectionField
    private Collection<Oil> oilList;//车辆加油表

    /**
     * Through VehicleOrg, one vehicle can be linked to several Org rows, making this side of a
     * many-to-many link.
     */
    @ForeignCollectionField
    private Collection<VehicleOrg> vehicleOrgList;//机构对应车辆关系表

    @ForeignCollectionField
    private Collection<VehicleAttachment> vehicleAttachmentList;//车辆相片表


    public String getVehicle_id() {
        return vehicle_id;
    }

    public void setVehicle_id(String vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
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

    public String getIdentity_status() {
        return identity_status;
    }

    public void setIdentity_status(String identity_status) {
        this.identity_status = identity_status;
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

    public Collection<Violation> getViolationList() {
        return violationList;
    }

    public void setViolationList(Collection<Violation> violationList) {
        this.violationList = violationList;
    }

    public Collection<OilTotal> getOilTotalList() {
        return oilTotalList;
    }

    public void setOilTotalList(Collection<OilTotal> oilTotalList) {
        this.oilTotalList = oilTotalList;
    }

    public Collection<Oil> getOilList() {
        return oilList;
    }

    public void setOilList(Collection<Oil> oilList) {
        this.oilList = oilList;
    }

    public Collection<VehicleOrg> getVehicleOrgList() {
        return vehicleOrgList;
    }

    public void setVehicleOrgList(Collection<VehicleOrg> vehicleOrgList) {
        this.vehicleOrgList = vehicleOrgList;
    }

    public Collection<VehicleAttachment> getVehicleAttachmentList() {
        return vehicleAttachmentList;
    }

    public void setVehicleAttachmentList(Collection<VehicleAttachment> vehicleAttachmentList) {
        this.vehicleAttachmentList = vehicleAttachmentList;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        // Object must not be null and must be of this class.
        if (!(o instanceof Vehicle)) {
            return false;
        }

        Vehicle other = (Vehicle) o;
        // Compares only vehicle_id: a Vehicle loaded by a query and one loaded through an Oil's
        // auto-refresh for the same ID are equal. This instance's ID must be set, or
        // NullPointerException is thrown; a null ID on the other object just gives false.
        if (!vehicle_id.equals(other.vehicle_id))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the ID alone, matching equals, so vehicles can serve as keys in hash-based sets
        // and maps.
        return vehicle_id.hashCode();
    }
}
