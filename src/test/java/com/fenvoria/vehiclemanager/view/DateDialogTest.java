package com.fenvoria.vehiclemanager.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.fenvoria.vehiclemanager.R;
import com.fenvoria.vehiclemanager.view.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateDialogTest {

	// The day wheel takes the length of the chosen month, whatever day was chosen
	@Test
	public void b10DayWheelHasTheChosenMonthsLength() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyDateDialog dialog = new MyDateDialog(activity, R.style.dateDialog, R.layout.date_layout, null);
		dialog.show();
		WheelView month = (WheelView) dialog.findViewById(R.id.month);
		WheelView day = (WheelView) dialog.findViewById(R.id.day);
		month.setCurrentItem(0);
		day.setCurrentItem(0);
		// "01" + March: a 31-day wheel, so day 31 can be chosen.
		month.setCurrentItem(2);
		day.setCurrentItem(30);
		assertEquals(31, dialog.getD());
		// "30" + February: the day becomes the last of February this year.
		day.setCurrentItem(29);
		month.setCurrentItem(1);
		Calendar february = Calendar.getInstance();
		february.set(Calendar.DAY_OF_MONTH, 1);
		february.set(Calendar.MONTH, Calendar.FEBRUARY);
		assertEquals(february.getActualMaximum(Calendar.DAY_OF_MONTH), dialog.getD());
	}

	// OK on a dialog built without a listener closes it
	@Test
	public void okWithoutListenerClosesTheDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyDateDialog dialog = new MyDateDialog(activity, R.layout.date_layout);
		dialog.show();
		dialog.findViewById(R.id.date_select_ok).performClick();
		assertFalse(dialog.isShowing());
	}
}
