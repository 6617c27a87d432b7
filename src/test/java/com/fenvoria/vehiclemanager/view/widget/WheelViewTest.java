/*
 * Exercises WheelView over a 0 to 9 NumericWheelAdapter laid out at 100 by 200 pixels. A shared
 * listener records every onChanged as "old->new" in changes. The tests assert both the final item
 * and that exact event sequence, which shows when events fire and when they don't. Drags are built
 * from synthetic touch events that move one row at a time, slowly enough that no fling follows.
 */
package com.fenvoria.vehiclemanager.view.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fenvoria.vehiclemanager.view.widget.adapters.NumericWheelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WheelViewTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/** "old->new" of every onChanged. */
	private final List<String> changes = new ArrayList<String>();

	private WheelView wheel(boolean cyclic) {
		WheelView wheel = new WheelView(context);
		wheel.setViewAdapter(new NumericWheelAdapter(context, 0, 9));
		wheel.setCyclic(cyclic);
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView w, int oldValue, int newValue) {
				changes.add(oldValue + "->" + newValue);
			}
		});
		// 5 rows of 40 px.
		wheel.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		// Measure and layout give the wheel the size that its 40 px row height, and so every drag
		// below, depends on.
		wheel.layout(0, 0, 100, 200);
		return wheel;
	}

	@Test
	public void setCurrentItemIgnoresOutOfRangeOnPlainWheelAndWrapsOnCyclic() {
		WheelView plain = wheel(false);
		plain.setCurrentItem(5);
		// Setting the same item again produces no second event.
		plain.setCurrentItem(5);
		// 10 and -1 fall outside 0 to 9, and a plain wheel ignores them, so 5 stays.
		plain.setCurrentItem(10);
		plain.setCurrentItem(-1);
		assertEquals(5, plain.getCurrentItem());

		WheelView cyclic = wheel(true);
		// On a cyclic wheel 12 wraps to 2, and -1 on the next line wraps to 9.
		cyclic.setCurrentItem(12);
		cyclic.setCurrentItem(-1, true);
		assertEquals(9, cyclic.getCurrentItem());
		// onChanged only on a real change.
		assertEquals("[0->5, 0->2, 2->9]", changes.toString());
	}

	/** Dragging by whole rows moves the current item; a plain wheel stops at 0, a cyclic one wraps. */
	@Test
	public void dragScrollsByRows() {
		WheelView plain = wheel(false);
		// Moving the finger up 80 px is two rows: 0 becomes 1, then 2.
		drag(plain, -80);
		assertEquals(2, plain.getCurrentItem());
		// Moving down 160 px asks for four rows, but a plain wheel stops at 0 after two.
		drag(plain, 160);
		assertEquals(0, plain.getCurrentItem());

		WheelView cyclic = wheel(true);
		// One row down from 0 wraps a cyclic wheel to 9.
		drag(cyclic, 40);
		assertEquals(9, cyclic.getCurrentItem());
		assertEquals("[0->1, 1->2, 2->1, 1->0, 0->9]", changes.toString());
	}

	@Test
	public void formattedNumbers() {
		// The "%02d" format pads 5 to "05".
		View item = new NumericWheelAdapter(context, 0, 59, "%02d").getItem(5, null, null);
		assertEquals("05", ((TextView) item).getText().toString());
	}

	/** A slow drag of dy pixels in 40 px steps, released without a fling. */
	private static void drag(WheelView wheel, int dy) {
		long down = SystemClock.uptimeMillis();
		long t = down;
		// The touch starts at the middle of the 200 px height.
		int y = 100;
		wheel.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		// The loop stops only when moved equals dy exactly, so dy must be a multiple of 40.
		for (int moved = 0; moved != dy; moved += Integer.signum(dy) * 40) {
			y += Integer.signum(dy) * 40;
			// A second between events keeps the velocity low, so the release does not start a
			// fling.
			t += 1000;
			wheel.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		t += 1000;
		wheel.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, 50, y, 0));
	}
}
