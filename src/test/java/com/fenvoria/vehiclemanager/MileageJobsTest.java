/*
 * Drives the mileage report screen and the mileage calendar under Robolectric, seeding the server
 * through api calls and then checking each result on screen and again on the server. setUp gives
 * every test a running server and a logged-in user; vehicle seeds data, openCalendar reaches the
 * calendar the way a user does, and calendar flattens the visible grid into one string that
 * waitUntil can poll. Some tests replace the saved token with "bogus" or point the base URL at a
 * closed port, to drive the re-login and offline paths, and undo the change in finally blocks.
 */
package com.fenvoria.vehiclemanager;

import static com.fenvoria.vehiclemanager.AppTestSupport.api;
import static com.fenvoria.vehiclemanager.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.baidu.location.LocationClient;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.UUID;

/** Mileage jobs (M1, M2) and the mileage calendar's first fetch and offline fallback, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MileageJobsTest {

	@Before
	public void setUp() {
		AppTestSupport.server();
		AppTestSupport.loggedInUser();
	}

	/** A vehicle of the logged-in user on the server, with km reported today unless null; returns its id. */
	private static String vehicle(String plate, String km) {
		// A random id keeps the vehicles of one test, or of several tests, from sharing an id.
		String id = UUID.randomUUID().toString();
		api("saveVehicles", "vehicle_id", id, "vehicle_number", plate, "vehicle_number_type", "1001");
		// Passing null saves no reading, so the km first reaches the server through the screen
		// under test, as in M1.
		if (km != null) {
			api("saveMileage", "org_id", "", "vehicle_id", id, "mileage", km, "location", "");
		}
		return id;
	}

	private static TextView text(Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	/** M1's screen fetches the vehicles into the empty database; its list icon opens the calendar. */
	private static ActivityMileageList openCalendar() {
		ActivityMileageAdd add = Robolectric.buildActivity(ActivityMileageAdd.class).setup().get();
		// Waiting for a plate to appear means the vehicle fetch has finished before the list icon
		// opens the calendar.
		waitUntil(() -> text(add, R.id.tvt_vehiche_no).length() > 0);
		add.findViewById(R.id.btn_list).performClick();
		// The calendar is built from the intent the click recorded, so it gets whatever extras the
		// report screen put in it.
		return Robolectric.buildActivity(ActivityMileageList.class, shadowOf(add).getNextStartedActivity()).setup()
				.get();
	}

	/** The texts of all cells of the calendar page shown. */
	private static String calendar(ActivityMileageList a) {
		// Only the flipper's first child is read, taken as the page on show.
		GridView grid = (GridView) ((ViewFlipper) a.findViewById(R.id.flipper)).getChildAt(0);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each cell is built fresh by the adapter, with no view to reuse, so its text is what
			// the adapter binds now; '|' separates cells, so a check such as contains("1111km")
			// still finds one cell's text.
			s.append(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tvtext)).getText())
					.append('|');
		}
		return s.toString();
	}

	// M1 (the token has expired: the vehicles are fetched after the re-login; location stops when asked again and on leaving)
	@Test
	public void m1ReportMileageWithLocation() {
		String id = vehicle("苏A10001", null);
		// An invalid token sends the screen down the expired-token path; the plate appearing
		// proves the vehicles were fetched after logging in again.
		VehicleManagerWebService.saveToken("bogus");
		ActivityController<ActivityMileageAdd> c = Robolectric.buildActivity(ActivityMileageAdd.class).setup();
		ActivityMileageAdd add = c.get();
		waitUntil(() -> "苏A10001".equals(text(add, R.id.tvt_vehiche_no).getText().toString()));
		add.findViewById(R.id.btn_commit).performClick();
		// An empty km field is refused with a toast, and the screen stays open.
		assertEquals("请输入总里程！", ShadowToast.getTextOfLatestToast());

		// The address set here is the one expected later as the stored location on the server.
		System.setProperty("vehiclemanager.location.addr", "江苏省南京市鼓楼区北京西路8号");
		try {
			add.findViewById(R.id.mile_getlocation).performClick();
			LocationClient first = add.mLocationClient;
			// The second press must stop the client that the first press started; its private
			// mStarted flag is read by reflection.
			add.findViewById(R.id.mile_getlocation).performClick();
			assertFalse((Boolean) AppTestSupport.field(LocationClient.class, first, "mStarted"));
			waitUntil(() -> text(add, R.id.mile_loaction).length() > 0);
		} finally {
			// Cleared in finally so the address does not carry over into later tests.
			System.clearProperty("vehiclemanager.location.addr");
		}
		((EditText) add.findViewById(R.id.edt_mile)).setText("12345");
		add.findViewById(R.id.btn_commit).performClick();
		waitUntil(add::isFinishing);
		assertEquals("里程上报成功", ShadowToast.getTextOfLatestToast());
		// The month key is the first seven characters of today's ISO date, the year and the month;
		// the first vehicle's first entry for that month is read.
		JsonObject mile = api("getMileByMonth", "vehicle_ids", id, "month", LocalDate.now().toString().substring(0, 7))
				.getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonArray("mil_month_list").get(0)
				.getAsJsonObject();
		assertEquals("12345", mile.get("mileage").getAsString());
		assertEquals("江苏省南京市鼓楼区北京西路8号", mile.get("location").getAsString());
		// Driving the lifecycle to destroy checks that leaving the screen stops the client that is
		// current at that point.
		c.pause().stop().destroy();
		assertFalse((Boolean) AppTestSupport.field(LocationClient.class, add.mLocationClient, "mStarted"));
	}

	// M2
	@Test
	public void m2CalendarByMonthAndVehicle() {
		// Two vehicles with different km let each vehicle's cells be told apart.
		vehicle("苏A20001", "1111");
		vehicle("苏A20002", "2222");
		// an expired token on an empty local database: the calendar logs in again, fetches the vehicles, then the km
		VehicleManagerWebService.saveToken("bogus");
		// Built directly rather than through openCalendar, so the calendar itself has to log in
		// again and fill the empty database.
		ActivityMileageList relogged = Robolectric.buildActivity(ActivityMileageList.class).setup().get();
		waitUntil(() -> calendar(relogged).contains("1111km"));
		assertEquals("苏A20001", text(relogged, R.id.tv_title).getText().toString());

		ActivityMileageList list = openCalendar();
		waitUntil(() -> calendar(list).contains("1111km"));
		assertEquals("苏A20001", text(list, R.id.tv_title).getText().toString());
		// Only the first vehicle's mileage is shown until another vehicle is picked.
		assertFalse(calendar(list).contains("2222km"));

		String month = text(list, R.id.currentMonth).getText().toString();
		list.findViewById(R.id.nextMonth).performClick();
		assertNotEquals(month, text(list, R.id.currentMonth).getText().toString());
		// The reading was saved today, so the next month has no km cell.
		assertFalse(calendar(list).contains("1111km"));
		list.findViewById(R.id.prevMonth).performClick();
		assertEquals(month, text(list, R.id.currentMonth).getText().toString());
		assertTrue(calendar(list).contains("1111km"));

		list.findViewById(R.id.btn_more_che).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
		ActivityVehicleNoList picker = Robolectric.buildActivity(ActivityVehicleNoList.class, pick.intent).setup().get();
		ListView rows = (ListView) picker.findViewById(R.id.voil_list);
		assertEquals(2, rows.getAdapter().getCount());
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.sub_value).performClick();
		// The picker's result is handed back to the calendar by hand, because the two activities
		// are built separately.
		shadowOf(list).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitUntil(() -> calendar(list).contains("2222km"));
		assertEquals("苏A20002", text(list, R.id.tv_title).getText().toString());
		assertFalse(calendar(list).contains("1111km"));
	}

	// The calendar opened on an empty local database fetches the vehicles, then their mileage
	@Test
	public void b4CalendarAfterFirstFetchOfVehicles() {
		vehicle("苏A40001", "4444");
		ActivityMileageList list = Robolectric.buildActivity(ActivityMileageList.class).setup().get();
		waitUntil(() -> calendar(list).contains("4444km"));
		assertEquals("苏A40001", text(list, R.id.tv_title).getText().toString());
	}

	// When the server cannot be reached, the calendar shows the mileage kept locally
	@Test
	public void b5CalendarShowsLocalMileageWhenServerFails() throws Exception {
		vehicle("苏A50001", "5555");
		// The first opening fills the local database, including the reading that is checked later
		// once the server is down.
		ActivityMileageList first = openCalendar();
		waitUntil(() -> calendar(first).contains("5555km"));
		int closed;
		// Port 0 picks a free port, and the socket is closed when the try ends, so connections to
		// that port are expected to be refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		System.setProperty("vehiclemanager.baseUrl", "http://127.0.0.1:" + closed);
		try {
			ActivityMileageList list = Robolectric.buildActivity(ActivityMileageList.class).setup().get();
			String down = list.getString(R.string.network_unavailable);
			waitUntil(() -> down.equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(calendar(list).contains("5555km"));
		} finally {
			// Called again, as setUp does, so the server state is set up again after the base URL
			// change, even when an assertion fails.
			AppTestSupport.server();
		}
	}
}
