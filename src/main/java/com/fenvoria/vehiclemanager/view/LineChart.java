/*
 * Draws a line chart of MonthValueEntity values. SetData turns each month string into a label such
 * as "5月" and stores a copy of the list. onDraw scales each value against the largest one and
 * spreads the points evenly across the width, inside a padding of 24 dp on each side.
 */
package com.fenvoria.vehiclemanager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Monthly fuel consumption chart: one point per month joined by a line, with the value above each
 * point and the month ("5月") below the axis.
 */
public class LineChart extends View {
	private List<MonthValueEntity> mData = new ArrayList<MonthValueEntity>();
	/** Month labels of mData, read when the data is set. */
	private List<String> mLabels = new ArrayList<String>();
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mLinePaint.setColor(0xFF00B3E3);
		mLinePaint.setStrokeWidth(2 * mDensity);
		mAxisPaint.setColor(0xFFCCCCCC);
		mAxisPaint.setStrokeWidth(mDensity);
		mTextPaint.setColor(0xFF666666);
		mTextPaint.setTextSize(12 * mDensity);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Sets the points, in the list's order. A month that is not "yyyy-MM" or "M" throws
	 * NumberFormatException.
	 */
	public void SetData(List<MonthValueEntity> data) {
		List<String> labels = new ArrayList<String>();
		for (MonthValueEntity entity : data) {
			String month = entity.getMonth();
			// Takes the text after the last '-', so "2015-05" and "5" both give "5月"; the labels
			// are built before mData is replaced, so a bad month leaves the old data in place.
			labels.add(Integer.parseInt(month.substring(month.lastIndexOf('-') + 1).trim()) + "月");
		}
		mData = new ArrayList<MonthValueEntity>(data);
		mLabels = labels;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float pad = 24 * mDensity;
		float left = getPaddingLeft() + pad;
		float right = getWidth() - getPaddingRight() - pad;
		float top = getPaddingTop() + pad;
		float bottom = getHeight() - getPaddingBottom() - pad;
		// The axis is drawn even with no data, reaching half the padding past the plot on both
		// sides.
		canvas.drawLine(left - pad / 2, bottom, right + pad / 2, bottom, mAxisPaint);
		int n = mData.size();
		if (n == 0 || right <= left || bottom <= top) {
			return;
		}
		// Starting at 1 avoids division by zero when all values are 0 or negative.
		int max = 1;
		for (MonthValueEntity entity : mData) {
			max = Math.max(max, entity.getValue());
		}
		// Example: a 300 px plot width with 4 points gives a 100 px step; a single point is
		// centered.
		float step = n > 1 ? (right - left) / (n - 1) : 0;
		float prevX = 0;
		float prevY = 0;
		for (int i = 0; i < n; i++) {
			float x = n > 1 ? left + i * step : (left + right) / 2;
			// Negative values sit on the axis; a value equal to max reaches the top edge.
			float y = bottom - (bottom - top) * Math.max(0, mData.get(i).getValue()) / max;
			if (i > 0) {
				canvas.drawLine(prevX, prevY, x, y, mLinePaint);
			}
			canvas.drawCircle(x, y, 3 * mDensity, mLinePaint);
			canvas.drawText(String.valueOf(mData.get(i).getValue()), x, y - 6 * mDensity, mTextPaint);
			canvas.drawText(mLabels.get(i), x, bottom + mTextPaint.getTextSize() + 4 * mDensity, mTextPaint);
			prevX = x;
			prevY = y;
		}
	}
}
