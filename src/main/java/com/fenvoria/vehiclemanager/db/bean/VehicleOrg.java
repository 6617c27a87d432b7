/*
 * ORMLite mapping for the vehicle_org link table. Each row joins one Vehicle to one Org through
 * two NOT NULL foreign columns, and Vehicle.vehicleOrgList gathers the rows for a vehicle.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 机构对应车辆关系表
 *
 */
@DatabaseTable(tableName = "vehicle_org")
public class VehicleOrg {

    @DatabaseField(id = true)//关系ID
    private String vehicle_org_id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true,  columnName="vehicle_id", canBeNull = false)
    private Vehicle vehicle;//车辆

    /**
     * The Org's ID is stored in org_id, and auto-refresh loads the full Org when a link row is
     * read. Only vehicle_org_id is a key, so the same pair can be stored twice under different
     * link IDs.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true,  columnName="org_id", canBeNull = false)
    private Org org;//机构


    public String getVehicle_org_id() {
        return vehicle_org_id;
    }

    public void setVehicle_org_id(String vehicle_org_id) {
        this.vehicle_org_id = vehicle_org_id;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Org getOrg() {
        return org;
    }

    public void setOrg(Org org) {
        this.org = org;
    }
}
