/*
 * Each wheel row shows a whole number, counting up one per row from minValue.
 */
package com.fenvoria.vehiclemanager.view.widget.adapters;

import android.content.Context;

/**
 * Wheel items for the numbers min to max. With a format such as "%02d", 5 shows as "05".
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	protected CharSequence getItemText(int index) {
		// The index counts from minValue. With min 1 and max 31, index 0 shows "1" and index 30
		// shows "31", and getItemsCount gives 31 - 1 + 1 = 31 rows.
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}
}
