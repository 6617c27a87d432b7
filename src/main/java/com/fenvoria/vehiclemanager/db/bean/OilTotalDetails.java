/*
 * ORMLite mapping for oil_total_details, with one row per month under an OilTotal summary, holding
 * that month's per-100-km fuel figure.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 加油汇总表明细加油表
 *
 */
@DatabaseTable(tableName = "oil_total_details")
public class OilTotalDetails {

    @DatabaseField(id = true)
    private String  oil_total_details_id;

    /**
     * Required link to the parent summary, stored as oil_total_id. These rows make up
     * OilTotal.oilTotalDetailsList.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName="oil_total_id", canBeNull = false)
    private OilTotal  oilTotal;

    /**
     * The month is a free-form string and nothing here fixes its format, so sorting or matching
     * months depends on how callers write it.
     */
    @DatabaseField
    private String  oil_month;//月份

    @DatabaseField
    private double  oil_month_number;//月份统计百公里加油量

    public String getOil_total_details_id() {
        return oil_total_details_id;
    }

    public void setOil_total_details_id(String oil_total_details_id) {
        this.oil_total_details_id = oil_total_details_id;
    }

    public OilTotal getOilTotal() {
        return oilTotal;
    }

    public void setOilTotal(OilTotal oilTotal) {
        this.oilTotal = oilTotal;
    }

    public String getOil_month() {
        return oil_month;
    }

    public void setOil_month(String oil_month) {
        this.oil_month = oil_month;
    }

    public double getOil_month_number() {
        return oil_month_number;
    }

    public void setOil_month_number(double oil_month_number) {
        this.oil_month_number = oil_month_number;
    }
}
