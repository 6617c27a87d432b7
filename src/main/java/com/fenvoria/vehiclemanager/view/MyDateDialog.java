/*
 * Lets the user pick a year (the current year up to ten years later), a month, a day, an hour and
 * a minute on five wheels, and keeps the choice in fields that the getters read. onCreate sets the
 * layout, fills the wheels with adapters and the current date and time, then wires the OK button.
 * One change listener shared by all wheels fits the day wheel to the chosen month and copies the
 * wheel positions into the fields. OK goes to the DateDialogListener if one was given, and
 * otherwise closes the dialog.
 */
package com.fenvoria.vehiclemanager.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenvoria.vehiclemanager.R;
import com.fenvoria.vehiclemanager.view.widget.OnWheelChangedListener;
import com.fenvoria.vehiclemanager.view.widget.WheelView;
import com.fenvoria.vehiclemanager.view.widget.adapters.DateArrayAdapter;
import com.fenvoria.vehiclemanager.view.widget.adapters.DateNumericAdapter;
import com.fenvoria.vehiclemanager.view.widget.adapters.NumericWheelAdapter;

import java.util.Calendar;

/**
 * Dialog with year, month, day, hour and minute wheels. The chosen values are read back through
 * getY, getM, getD, getH and getMin. The OK button click is passed to the DateDialogListener, if there is one.
 */
public class MyDateDialog extends Dialog implements View.OnClickListener {
	private Button mbtn_ok;
	Context context;
	int layoutRes;
	/**
	 * y is the full year, m and d start at 1, h runs 0–23 and min runs 0–59; all stay 0 until
	 * onCreate has run.
	 */
	private int y;
	private int m;
	private int d;
	private int h;
	private int min;
	
	/**
	 * Set only by the four-argument constructor. Without it, OK just closes the dialog.
	 */
	DateDialogListener mlistener;

	public MyDateDialog(Context context) {
		super(context);
		this.context = context;
	}

	public MyDateDialog(Context context, int layoutRes) {
		super(context);
		this.context = context;
		this.layoutRes = layoutRes;
	}

	public MyDateDialog(Context context, int theme, int layoutRes, DateDialogListener listener) {
		super(context, theme);
		this.context = context;
		this.layoutRes = layoutRes;
		this.mlistener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because initDateSelectView and findViewById both look up
		// views inside it.
		this.setContentView(layoutRes);
		initDateSelectView();
		findViewById();
		setListeners();
	}

	private void findViewById() {
		mbtn_ok = (Button) findViewById(R.id.date_select_ok);		
	}

	/*
	 * for control add listeners
	 */
	private void setListeners() {
		mbtn_ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// When a listener is given the dialog stays open, so the listener must call dismiss
		// itself.
		if (mlistener != null) {
			mlistener.onClick(v);
		} else {
			dismiss();
		}
	}

	/*
	 * Date Picker Function
	 */
	private void initDateSelectView() {

		WheelView month;
		WheelView year;
		WheelView day;
		WheelView hours;
		WheelView mins;

		final Calendar calendar = Calendar.getInstance();

		month = (WheelView) findViewById(R.id.month);
		year = (WheelView) findViewById(R.id.year);
		day = (WheelView) findViewById(R.id.day);
		hours = (WheelView) findViewById(R.id.hour);
		mins = (WheelView) findViewById(R.id.mins);

		int curYear = calendar.get(Calendar.YEAR);
		int curHours = calendar.get(Calendar.HOUR_OF_DAY);
		int curMinutes = calendar.get(Calendar.MINUTE);
		int curMonth = calendar.get(Calendar.MONTH);

		String months[] = new String[] { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };

		year.setViewAdapter(new DateNumericAdapter(context, curYear, curYear + 10, 0));
		month.setViewAdapter(new DateArrayAdapter(context, months, curMonth));
		hours.setViewAdapter(new NumericWheelAdapter(context, 0, 23));
		mins.setViewAdapter(new NumericWheelAdapter(context, 0, 59, "%02d"));
		// Only the minute wheel wraps from 59 back to 0; the hour wheel stops at either end.
		mins.setCyclic(true);

		// 月份和年份改变后，天，时间需要更新
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// updateDays runs first, so the day wheel is already fitted to the new month
				// before d is read.
				updateDays(year, month, day, hours, mins);
				// The year wheel starts at the current year, so its index is an offset: index 3
				// gives the current year plus 3.
				y = calendar.get(Calendar.YEAR) + year.getCurrentItem();
				m = month.getCurrentItem() + 1;
				d = day.getCurrentItem() + 1;
				h = hours.getCurrentItem();
				min = mins.getCurrentItem();
				
				System.out.println("--calendar.get(Calendar.MONTH)--" + calendar.get(Calendar.MONTH));
				System.out.println("--getCurrentItem--" + month.getCurrentItem());
				System.out.println("year:" + y + ",month:" + m + ",day:" + d + ",h:" + h + ",min:" + min);
			}
		};

		// Each wheel's start item is set before its listener is added, so the setup does not
		// trigger onChanged.
		month.setCurrentItem(curMonth);
		month.addChangingListener(listener);

		year.setCurrentItem(curYear);
		year.addChangingListener(listener);

		updateDays(year, month, day, hours, mins);
		day.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
		day.addChangingListener(listener);

		hours.setCurrentItem(curHours);
		mins.setCurrentItem(curMinutes);
		hours.addChangingListener(listener);
		mins.addChangingListener(listener);

		// The fields are filled here because no onChanged ran during setup.
		y = curYear;
		m = curMonth + 1;
		d = calendar.get(Calendar.DAY_OF_MONTH);
		h = curHours;
		min = curMinutes;
	}

	/**
	 * 当初始化或日期改变后，需要更新
	 */
	private void updateDays(WheelView year, WheelView month, WheelView day, WheelView hours, WheelView mins) {

		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + year.getCurrentItem());
		calendar.set(Calendar.MONTH, month.getCurrentItem());
		// Setting the day to 1 stops a lenient Calendar from rolling into the next month, so
		// getActualMaximum measures the chosen month.
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		day.setViewAdapter(new DateNumericAdapter(context, 1, maxDays, Math.min(day.getCurrentItem(), maxDays - 1)));
		// This keeps the old day but clamps it to the month length: index 30 (the 31st) in a
		// 30-day month gives min(30, 31) = 30, which is index 29.
		int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
		day.setCurrentItem(curDay - 1, true);

		calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) + hours.getCurrentItem());
		calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + mins.getCurrentItem());

	}

	/**
	 * public resouce
	 */
	public int getY() {
		return y;
	}

	public int getM() {
		return m;
	}
	
	public int getD() {
		return d;
	}

	public int getH() {
		return h;
	}

	public int getMin() {
		return min;
	}
	
	public interface DateDialogListener{
		public void onClick(View v);
	}
	
	
	
}
