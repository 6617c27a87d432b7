/*
 * Holds one month's label string and a double amount for that month. OilTotalListItem keeps a list
 * of these per vehicle.
 */
package com.fenvoria.vehiclemanager.bean;

public class OilByMonth {
	private String oil_month;
	private double oil_month_number;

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
