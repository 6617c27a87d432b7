/*
 * Numeric wheel rows, as NumericWheelAdapter gives them, with one row recoloured.
 */
package com.fenvoria.vehiclemanager.view.widget.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Numeric wheel items (years, days) with the item at index current highlighted.
 */
public class DateNumericAdapter extends NumericWheelAdapter {
	private int currentValue;

	public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
		super(context, minValue, maxValue);
		this.currentValue = current;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getItem(index, convertView, parent);
		// current is compared with the row index, not the shown number: with minValue 2000 and
		// current 3, the row showing 2003 is highlighted, and TEXT_COLOR stays on every other row.
		if (index == currentValue) {
			view.setTextColor(HIGHLIGHT_COLOR);
		}
		return view;
	}
}
