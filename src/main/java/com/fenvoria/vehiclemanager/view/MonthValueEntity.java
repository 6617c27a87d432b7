package com.fenvoria.vehiclemanager.view;

/**
 * One point of the monthly fuel chart: the month ("yyyy-MM") and its value (the litres filled that month).
 */
public class MonthValueEntity {
	private String month;
	private int value;

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
