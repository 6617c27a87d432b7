/*
 * Checks how CalendarAdapter lays out a month grid, using a fixed today of 2015-05-10. Each test
 * builds an adapter directly with a month offset, that date and a Mileage list, then reads cells
 * back through getDateByClickItem or getView. The first test checks that the positions the
 * screen's click filter accepts are exactly day 1 to the month's last day, for three offsets. The
 * second checks that a mileage value shows up in its own day's cell and in no other.
 */
package com.fenvoria.vehiclemanager.clander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fenvoria.vehiclemanager.R;
import com.fenvoria.vehiclemanager.db.bean.Mileage;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalendarAdapterTest {
	/**
	 * Robolectric's application supplies the resources and the layout inflation the adapter needs.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** The cells ActivityMileageList accepts with its click filter are exactly the month's days. */
	@Test
	public void clickableCellsAreTheDaysOfTheShownMonth() {
		// Today 2015-05-10; May 2015 starts on a Friday (grid index 5), December 2014 on a Monday.
		int[][] cases = { { 0, 2015, 5, 5, 31 }, { -5, 2014, 12, 1, 31 }, { -3, 2015, 2, 0, 28 } };
		for (int[] c : cases) {
			// c[0] moves the shown month away from the today given by the last three date numbers,
			// so 0 keeps May 2015, -5 gives December 2014 and -3 gives February 2015.
			CalendarAdapter calV = new CalendarAdapter(context, context.getResources(), c[0], 0, 2015, 5, 10,
					new ArrayList<Mileage>());
			assertEquals(String.valueOf(c[1]), calV.getShowYear());
			assertEquals(String.valueOf(c[2]), calV.getShowMonth());
			List<String> days = new ArrayList<String>();
			for (int position = 0; position < calV.getCount(); position++) {
				// The +7 and -7 shifts are the screen's own filter; the assertions below show that
				// with them the filter admits day 1 through the last day and no cell from the
				// months on either side.
				if (calV.getStartPositon() <= position + 7 && position <= calV.getEndPosition() - 7) {
					// split takes a regex, so the dot is escaped; the day number is the text
					// before the first dot.
					days.add(calV.getDateByClickItem(position).split("\\.")[0]);
				}
			}
			assertEquals(c[4], days.size());
			assertEquals("1", days.get(0));
			assertEquals(String.valueOf(c[4]), days.get(days.size() - 1));
			// For February 2015, c[3] is 0, so day 1 sits in the grid's very first cell.
			assertEquals("1", calV.getDateByClickItem(c[3]));
		}
	}

	@Test
	public void mileageIsShownOnItsDayOnly() {
		List<Mileage> list = new ArrayList<Mileage>();
		// Gson fills the Mileage from the server's field names, dated on today so it lands on the
		// 10th.
		list.add(new Gson().fromJson("{\"mileage_id\":\"1\",\"date\":\"2015-05-10\",\"mileage\":\"12345\"}", Mileage.class));
		CalendarAdapter calV = new CalendarAdapter(context, context.getResources(), 0, 0, 2015, 5, 10, list);
		// May 10th is at grid index 5 + 9.
		assertTrue(cellText(calV, 14).contains("12345"));
		// 13 and 15 are May 9 and 11, and 41 lies past May 31, which is at index 35.
		for (int position : new int[] { 13, 15, 41 }) {
			assertFalse(cellText(calV, position).contains("12345"));
		}
	}

	private static String cellText(CalendarAdapter calV, int position) {
		// getView gets no view to reuse and no parent, and the cell's text is read from its tvtext
		// view.
		return ((TextView) calV.getView(position, null, null).findViewById(R.id.tvtext)).getText().toString();
	}
}
