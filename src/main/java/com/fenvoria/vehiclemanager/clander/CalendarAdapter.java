package com.fenvoria.vehiclemanager.clander;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.R;
import com.fenvoria.vehiclemanager.db.bean.Mileage;

import java.util.Calendar;
import java.util.List;

/**
 * Month grid of the mileage calendar: 6 weeks of 7 days, Sunday first. The shown month is today's
 * month moved by jumpMonth (and jumpYear years). Days of the previous and next month fill the first
 * and last week, dimmed; today is highlighted; a day with a Mileage entry shows its mileage.
 */
public class CalendarAdapter extends BaseAdapter {
	/** The caller counts a row of 7 weekday names before the grid in the start and end positions. */
	private static final int WEEK_HEADER = 7;
	private static final int CELLS = 42;

	private Context context;
	private List<Mileage> mList;
	private int showYear;
	private int showMonth;
	/** Grid index of the 1st of the shown month (0 = Sunday). */
	private int firstDay;
	private int daysOfMonth;
	/** Day of month of each cell, of the previous, shown or next month. */
	private int[] dayNumber = new int[CELLS];
	/** Day of month of today if it is in the shown month, else 0. */
	private int today;

	public CalendarAdapter(Context context, Resources rs, int jumpMonth, int jumpYear, int year_c, int month_c,
			int day_c, List<Mileage> list) {
		this.context = context;
		this.mList = list;
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year_c + jumpYear, month_c - 1, 1);
		calendar.add(Calendar.MONTH, jumpMonth);
		showYear = calendar.get(Calendar.YEAR);
		showMonth = calendar.get(Calendar.MONTH) + 1;
		firstDay = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		daysOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendar.add(Calendar.MONTH, -1);
		int daysOfLastMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < CELLS; i++) {
			if (i < firstDay) {
				dayNumber[i] = daysOfLastMonth - firstDay + i + 1;
			} else if (i < firstDay + daysOfMonth) {
				dayNumber[i] = i - firstDay + 1;
			} else {
				dayNumber[i] = i - firstDay - daysOfMonth + 1;
			}
		}
		today = (showYear == year_c && showMonth == month_c) ? day_c : 0;
	}

	@Override
	public int getCount() {
		return CELLS;
	}

	@Override
	public Object getItem(int position) {
		return dayNumber[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.calendar_item, parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.tvtext);
		String day = String.valueOf(dayNumber[position]);
		boolean inMonth = position >= firstDay && position < firstDay + daysOfMonth;
		String mileage = inMonth ? getMileage(dayNumber[position]) : null;
		if (mileage != null) {
			SpannableString text = new SpannableString(day + "\n" + mileage + "km");
			text.setSpan(new RelativeSizeSpan(0.75f), day.length() + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setSpan(new ForegroundColorSpan(0xFF00B3E3), day.length() + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(text);
		} else {
			textView.setText(day);
		}
		textView.setTextColor(inMonth ? 0xFF333333 : 0xFFBBBBBB);
		convertView.setBackgroundColor(inMonth && dayNumber[position] == today ? 0xFFD6F1FA : 0xFFFFFFFF);
		return convertView;
	}

	/** Mileage of the given day of the shown month, from the list's entry dated that day, or null. */
	private String getMileage(int day) {
		if (mList == null) {
			return null;
		}
		String date = String.format("%d-%02d-%02d", showYear, showMonth, day);
		String mileage = null;
		for (Mileage mile : mList) {
			if (mile.getDate() != null && mile.getDate().startsWith(date)) {
				mileage = mile.getMileage();
			}
		}
		return mileage;
	}

	public String getShowYear() {
		return String.valueOf(showYear);
	}

	public String getShowMonth() {
		return String.valueOf(showMonth);
	}

	/** Grid index of the month's first day, plus the 7 weekday names the caller counts. */
	public int getStartPositon() {
		return firstDay + WEEK_HEADER;
	}

	/** Grid index of the month's last day, plus the 7 weekday names the caller counts. */
	public int getEndPosition() {
		return firstDay + daysOfMonth - 1 + WEEK_HEADER;
	}

	/** Day of month of the cell at position, as text. */
	public String getDateByClickItem(int position) {
		return String.valueOf(dayNumber[position]);
	}
}
