/*
 * Runs the violation jobs through the real screens, reaching them from the main screen's function
 * hub through fromFunctions. Vehicles are seeded with VehicleJobsTest.vehicle. The asserts rely on
 * the server's per-plate violation data, so a plate without entries, such as 苏B00001, is left out
 * of the summary. vi1 follows the summary, then the detail, then sharing. vi3 follows the paged
 * violation tab, including adding a vehicle from it and removing that vehicle again. page finds a
 * pager page by the plate it shows.
 */
package com.fenvoria.vehiclemanager;

import static com.fenvoria.vehiclemanager.AppTestSupport.api;
import static com.fenvoria.vehiclemanager.AppTestSupport.waitUntil;
import static com.fenvoria.vehiclemanager.VehicleJobsTest.vehicle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Violation jobs VI1-VI4, through the real screens; the server's violations come from its
 * data file by plate (苏A12345: 2, 苏AB6789: 3).
 */
@RunWith(RobolectricTestRunner.class)
public class ViolationJobsTest {

	@Before
	public void setUp() {
		AppTestSupport.loggedInUser();
		// The share step writes its screenshot to external storage, so the state must read as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// VI1 summary from Functions -> "违章", VI2 one vehicle's violations from its row, VI4 share a screenshot
	@Test
	public void vi1vi2vi4SummaryDetailAndShare() {
		vehicle("苏B00001");
		String id = vehicle("苏A12345");
		vehicle("苏AB6789");
		Activity list = fromFunctions(R.id.rel_viol);
		ListView rows = list.findViewById(R.id.voil_list);
		// Three vehicles exist, but only the two plates that have violations appear as rows.
		waitUntil(() -> rows.getAdapter().getCount() == 2);
		assertEquals(View.GONE, list.findViewById(R.id.rl_no_data).getVisibility());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("苏A12345", text(row, R.id.viol_car_no));
		assertEquals("2", text(row, R.id.viol_times));
		assertEquals("-350", text(row, R.id.viol_money));
		assertEquals("-3", text(row, R.id.viol_code));

		row.performClick();
		// Clicking a summary row must open the detail for that row's vehicle id, which is checked
		// against the id from seeding.
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(id, open.getStringExtra("vehicle_id"));
		Activity detail = Robolectric.buildActivity(ActivityViolationDetail.class, open).setup().get();
		ListView violations = detail.findViewById(R.id.lv_violation);
		assertEquals(2, violations.getAdapter().getCount());
		View newest = violations.getAdapter().getView(0, null, violations);
		// Row 0 of the detail is expected to be the newest violation.
		assertEquals("2015-07-12 17:45:00", text(newest, R.id.tv_time_value));
		assertEquals("南京市龙蟠路", text(newest, R.id.tv_position_value));
		assertEquals("机动车违反规定停放", text(newest, R.id.tv_violation_value));
		assertEquals("0", text(newest, R.id.tv_points_value));
		assertEquals("150", text(newest, R.id.tv_money_value));

		detail.findViewById(R.id.btn_share).performClick();
		// The share button starts a wrapper intent. The real ACTION_SEND intent is carried in its
		// EXTRA_INTENT.
		Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(detail.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
		File shot = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The stream Uri must point to a screenshot file that exists and whose name ends in
		// "_ss.PNG".
		assertTrue(shot.exists() && shot.getName().endsWith("_ss.PNG"));
	}

	// VI3 violation pages, one per vehicle: Functions -> "加油", then the violation tab; swiping changes the title;
	// a vehicle added from the tab, later removed: the tab opens again on the first vehicle
	@Test
	public void vi3ViolationPagesOnePerVehicle() {
		vehicle("苏A12345");
		vehicle("苏AB6789");
		Activity tabs = fromFunctions(R.id.rel_fuel);
		tabs.findViewById(R.id.tab_rb_violation).performClick();
		TextView title = tabs.findViewById(R.id.tv_title);
		waitUntil(() -> "苏A12345".contentEquals(title.getText()));
		ViewPager pager = tabs.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		// viewGroup holds one child per vehicle, the same count as the pager's pages.
		assertEquals(2, ((ViewGroup) tabs.findViewById(R.id.viewGroup)).getChildCount());
		// The title follows the page synchronously. Idling afterwards lets the second page load
		// its list before it is searched.
		pager.setCurrentItem(1);
		assertEquals("苏AB6789", title.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, page(pager, "苏AB6789").getAdapter().getCount());

		tabs.findViewById(R.id.btn_bar_add_vehicle).performClick();
		Intent request = shadowOf(tabs).getNextStartedActivityForResult().intent;
		Activity add = Robolectric.buildActivity(AddOrEditVehicleActivity.class, request).setup().get();
		((TextView) add.findViewById(R.id.et_plate_number)).setText("A54321");
		add.findViewById(R.id.btn_query_violation).performClick();
		waitUntil(add::isFinishing);
		// The add screen's result is handed back by hand, and the tab must then move to the new
		// plate.
		shadowOf(tabs).receiveResult(request, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		waitUntil(() -> "苏A54321".contentEquals(title.getText()));
		// With the added vehicle deleted on the server, switching to fuel and back reloads the
		// tab. It returns to the first vehicle with two pages.
		api("deleteVehicle", "vehicle_id", shadowOf(add).getResultIntent().getStringExtra("vehicle_id"));
		tabs.findViewById(R.id.tab_rb_fuel).performClick();
		tabs.findViewById(R.id.tab_rb_violation).performClick();
		waitUntil(() -> "苏A12345".contentEquals(title.getText()));
		assertEquals(2, pager.getAdapter().getCount());
	}

	/** Main -> Functions tab -> the entry; the started screen, built. */
	private static Activity fromFunctions(int entry) {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.tab_rb_keeper).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(entry).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		try {
			// The started screen's class is looked up by name, so any function entry can be built.
			// A name that cannot be found fails as an AssertionError.
			return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
					.asSubclass(Activity.class), started).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The violation list of the pager's page for plate. */
	private static ListView page(ViewPager pager, String plate) {
		// Only pages the ViewPager currently holds as children are searched. A page outside its
		// offscreen range is not found, and that ends in an AssertionError.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View p = pager.getChildAt(i);
			if (plate.equals(text(p, R.id.tv_vehicle_number))) {
				return p.findViewById(R.id.lv_violation);
			}
		}
		throw new AssertionError("no page for " + plate);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
