/*
 * ORMLite mapping for the oil_total table: one summary row for a vehicle, holding an overall
 * per-100-km fuel figure and a mileage total. Per-month figures live in oil_total_details rows
 * that point back to it. Nothing here computes the totals; they are stored as set.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * 加油汇总表
 *
 */
@DatabaseTable(tableName = "oil_total")
public class OilTotal {

    /**
     * Caller-supplied primary key; ORMLite does not generate it.
     */
    @DatabaseField(id = true)
    private String  oil_total_id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName="vehicle_id", canBeNull = false)
    private Vehicle vehicle;//车辆

    /**
     * Set by the caller; nothing in this class derives it from Oil records.
     */
    @DatabaseField
    private double  oil_avg_number;//百公里加油量总汇

    @DatabaseField
    private double  mileage_sum_number;// 里程总汇

    /**
     * Collected by ORMLite from oil_total_details rows whose oil_total_id equals this row's ID.
     */
    @ForeignCollectionField
    private Collection<OilTotalDetails> oilTotalDetailsList;


    public String getOil_total_id() {
        return oil_total_id;
    }

    public void setOil_total_id(String oil_total_id) {
        this.oil_total_id = oil_total_id;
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

    public double getMileage_sum_number() {
        return mileage_sum_number;
    }

    public void setMileage_sum_number(double mileage_sum_number) {
        this.mileage_sum_number = mileage_sum_number;
    }

    public Collection<OilTotalDetails> getOilTotalDetailsList() {
        return oilTotalDetailsList;
    }

    public void setOilTotalDetailsList(Collection<OilTotalDetails> oilTotalDetailsList) {
        this.oilTotalDetailsList = oilTotalDetailsList;
    }
}
