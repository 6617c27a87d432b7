package com.fenvoria.vehiclemanager.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date texts of the mileage screens.
 */
public class DateUtil {

	/**
	 * Now, as "yyyy-MM-dd HH:mm".
	 */
	public static String setTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/**
	 * Today's weekday, such as 星期一.
	 */
	public static String getWeekOfDate() {
		String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
		return weekDays[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
	}

	/**
	 * The month jumpMonth months from now, as "yyyy-MM" (-1 in January 2015 gives "2014-12").
	 */
	public static String getNextMonth(int jumpMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, jumpMonth);
		return new SimpleDateFormat("yyyy-MM").format(calendar.getTime());
	}
}
