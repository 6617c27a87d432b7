/*
 * Turns a status code into a display label and a color: 1001, 1002 and 1003 each get their own
 * label, with Color.GREEN, Color.RED and Color.YELLOW. Every other code gets a fallback label and
 * Color.WHITE.
 */
package com.fenvoria.vehiclemanager.map;

import android.graphics.Color;

public class Utils {
	public static String getStatusStringBy(int status) {
		String status_str = "";
		switch (status) {
			case 1001:
				status_str = "空闲";
				break;
			case 1002:
				status_str = "占用";
				break;
			case 1003:
				status_str = "即将空闲";
				break;
			default:
				status_str = "未知";
				break;
		}
		return status_str;
	}

	public static int getStatusColorBy(int status) {
		int color = 0;
		switch (status) {
			case 1001:
				color = Color.GREEN;
				break;
			case 1002:
				color = Color.RED;
				break;
			case 1003:
				color = Color.YELLOW;
				break;
			default:
				color = Color.WHITE;
				break;
		}
		return color;
	}
}
