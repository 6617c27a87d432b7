package com.fenvoria.vehiclemanager.view.widget.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the wheel adapters: one centred TextView per item, with the text from getItemText.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	/** Item text colour, and the colour of a highlighted item. */
	protected static final int TEXT_COLOR = 0xFF333333;
	protected static final int HIGHLIGHT_COLOR = 0xFF00B3E3;

	protected Context context;
	private final DataSetObservable observable = new DataSetObservable();

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Text of the item at index.
	 */
	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		configureTextView(view);
		view.setText(getItemText(index));
		return view;
	}

	/**
	 * Sets the look of an item; subclasses change it for the highlighted item.
	 */
	protected void configureTextView(TextView view) {
		view.setTextColor(TEXT_COLOR);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		view.setGravity(Gravity.CENTER);
		view.setLines(1);
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}
}
