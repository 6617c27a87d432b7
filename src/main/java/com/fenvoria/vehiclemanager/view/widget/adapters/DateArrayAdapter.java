/*
 * Each string of the array is shown as one wheel row, and the row whose index equals current is
 * drawn in the highlight colour.
 */
package com.fenvoria.vehiclemanager.view.widget.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel items from a String array (months) with the item at index current highlighted.
 */
public class DateArrayAdapter extends AbstractWheelTextAdapter {
	private String[] items;
	private int currentValue;

	public DateArrayAdapter(Context context, String[] items, int current) {
		super(context);
		this.items = items;
		this.currentValue = current;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return items[index];
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getItem(index, convertView, parent);
		// This is checked on every call after the base class has reset the colour to TEXT_COLOR,
		// so a reused view that was highlighted before goes back to the plain colour.
		if (index == currentValue) {
			view.setTextColor(HIGHLIGHT_COLOR);
		}
		return view;
	}
}
