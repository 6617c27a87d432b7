/*
 * Pairs a month string with that month's list of Mileage entries, both read through getters.
 */
package com.fenvoria.vehiclemanager.bean;

import com.fenvoria.vehiclemanager.db.bean.Mileage;

import java.util.List;

/**
 * 按月里程
 */
public class MonthMeliInfo {
	// yyyy-MM
	private String month;

	private List<Mileage> mil_month_list;

	public String getMonth() {
		return month;
	}
	public List<Mileage> getMil_month_list() {
		return mil_month_list;
	}
}
