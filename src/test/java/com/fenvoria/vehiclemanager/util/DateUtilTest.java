package com.fenvoria.vehiclemanager.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class DateUtilTest {

	/** getNextMonth gives the "yyyy-MM" the mileage queries match, also across a year's end. */
	@Test
	public void nextMonthCrossesTheYearBoundary() {
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) + 1;
		assertEquals((year - 1) + "-12", DateUtil.getNextMonth(-month));
		assertEquals((year + 1) + "-01", DateUtil.getNextMonth(13 - month));
		assertEquals(String.format("%d-%02d", year, month), DateUtil.getNextMonth(0));
	}
}
