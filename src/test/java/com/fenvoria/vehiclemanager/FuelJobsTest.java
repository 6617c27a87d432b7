/*
 * Exercises the fuel screens end to end under Robolectric: each test starts with a new logged-in
 * user on the in-process server, seeds vehicles and fill-ups through the server API, drives the
 * activities with clicks and typed text, and checks both the server's replies and the local
 * OilService store. Replies arrive on Volley's threads, so every step that depends on the server
 * goes through waitUntil, which idles the main looper until a condition holds. The test plays the
 * camera by reading the output Uri from the capture intent, writing a JPEG there and returning
 * RESULT_OK to the form. serverDown points the base URL at a closed port for the offline case and
 * then restores the real server.
 */
package com.fenvoria.vehiclemanager;

import static com.fenvoria.vehiclemanager.AppTestSupport.api;
import static com.fenvoria.vehiclemanager.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.db.bean.Oil;
import com.fenvoria.vehiclemanager.db.service.OilService;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Fuel jobs F1-F9 and the photo viewer X3, through the screens, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class FuelJobsTest {

	@Before
	public void setUp() {
		// server() also sets the base URL property again, which serverDown and other tests change.
		AppTestSupport.server();
		// A new user per test keeps each test's vehicles and fill-ups apart on the shared server.
		AppTestSupport.loggedInUser();
	}

	/** A vehicle on the server, also stored locally as the app stores its fetch; returns its id. */
	private static String vehicle(String plate) {
		// The id is made on the client, so it is known before the server replies and can be passed
		// to the screens.
		String id = UUID.randomUUID().toString();
		api("saveVehicles", "vehicle_id", id, "vehicle_number", plate, "vehicle_number_type", "1001");
		// The list is read back and stored through saveServerVehicleInfoList2DB, so the local
		// database holds the same vehicle rows the app would store after its own fetch.
		List<VehicleInfo> list = new Gson().fromJson(api("getVehicleList").get("data"),
				new TypeToken<List<VehicleInfo>>() {
				}.getType());
		new VehicleService(RuntimeEnvironment.getApplication()).saveServerVehicleInfoList2DB(list);
		return id;
	}

	/** A fill-up at 7.5 a litre, stored on the server only; returns its id. */
	private static String oil(String vehicle, String date, String km, String litres) {
		String id = UUID.randomUUID().toString();
		// oil_money is litres times 7.5; for 40 litres that is 300.0, the money F5 later shows for
		// such a row.
		api("saveOil", "vehicle_id", vehicle, "oil_id", id, "oil_time", date, "oil_mileage", km, "oil_type_name", "92号",
				"oil_price", "7.5", "oil_money", String.valueOf(Double.parseDouble(litres) * 7.5), "oil_number", litres,
				"station_name", "");
		return id;
	}

	/** The vehicle's fill-ups as the server holds them, newest first. */
	private static JsonArray serverOils(String vehicle) {
		return api("getOilList", "vehicle_id", vehicle, "last_update_time", "2015-01-01 00:00:00").getAsJsonArray("data");
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() runs create, start and resume, so the returned activity already has its views.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static FuelRecordActivity form(String vehicle) {
		return start(FuelRecordActivity.class, new Intent().putExtra("vehicle_id", vehicle));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void set(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/** F5's list once it shows count rows. */
	private static FuelDetailActivity detail(String vehicle, int count) {
		FuelDetailActivity detail = start(FuelDetailActivity.class, new Intent().putExtra("vehicle_id", vehicle));
		// Rows come from a server reply handled on the main looper, so the count is polled until
		// it reaches count.
		waitUntil(() -> rows(detail).getAdapter().getCount() == count);
		return detail;
	}

	private static ListView rows(FuelDetailActivity detail) {
		return (ListView) detail.findViewById(R.id.lv_fuel);
	}

	/** Row i of F5's list with its ops bar opened by a tap. */
	private static View row(FuelDetailActivity detail, int i) {
		// getView builds a new row outside the list; tapping rl_data must open the ll_op bar that
		// holds the edit, remove and attachment buttons.
		View row = rows(detail).getAdapter().getView(i, null, rows(detail));
		row.findViewById(R.id.rl_data).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_op).getVisibility());
		return row;
	}

	/** Takes a photo with the form's camera button; the test plays the camera and writes the JPEG it was given. */
	private static void takePhoto(Activity form) throws IOException {
		// The camera's own intent is replayed as the request, so the form can match the result to
		// its capture; no data intent is given because the photo is already at EXTRA_OUTPUT.
		shadowOf(form).receiveResult(camera(form), Activity.RESULT_OK, null);
	}

	/** Presses the form's camera button and writes the JPEG the camera was given; returns the camera's intent. */
	private static Intent camera(Activity form) throws IOException {
		// Storage must read as mounted and MediaScan must answer for the media store authority
		// before the click, so that EXTRA_OUTPUT names a real file path the test can write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(AppTestSupport.MediaScan.class, MediaStore.AUTHORITY);
		form.findViewById(R.id.btn_take_picture).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			// The JPEG is 320 by 240; X3 checks that the viewer's bitmap is 320 wide.
			Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		// The intent is returned instead of replayed, so f3PhotosSurviveRecreationDuringCamera can
		// recreate the form before the result arrives.
		return camera.intent;
	}

	/** A fill-up at 7.5 a litre with one photo, saved through F3's form. */
	private static void recordWithPhoto(String vehicle, String money) throws IOException {
		FuelRecordActivity form = form(vehicle);
		set(form, R.id.et_unit_price, "7.5");
		set(form, R.id.et_price, money);
		takePhoto(form);
		form.findViewById(R.id.btn_bar_save).performClick();
		// The form finishes once the save's reply is handled; waiting on isFinishing keeps later
		// checks from running before the record exists.
		waitUntil(form::isFinishing);
	}

	/** Runs r while the app's server address points at a closed port. */
	private static void serverDown(Runnable r) throws IOException {
		// Binding port 0 and then closing the socket leaves a port with no listener, so the app's
		// requests fail to connect.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("vehiclemanager.baseUrl", "http://127.0.0.1:" + s.getLocalPort());
		}
		try {
			r.run();
		} finally {
			// Runs in finally so that the real base URL comes back even when r fails.
			AppTestSupport.server();
		}
	}

	// F1 fuel statistics per vehicle, F2 shared as a screenshot
	@Test
	public void f1f2FuelStatisticsPerVehicleAndShare() {
		// The two seeded fill-ups are 500 km apart, and 35 litres over those 500 km is 7 per 100
		// km, the values the fuel tab must show.
		String id = vehicle("苏B10001");
		oil(id, "2026-10-01", "1000", "40");
		oil(id, "2026-11-01", "1500", "35");
		FunctionTabActivity tabs = start(FunctionTabActivity.class, new Intent().putExtra("tag", "fuel"));
		// The "fuel" tag opens on fragments.get(1); its statistics views only exist after the
		// reply, hence the wait for tv_fuel_value.
		View fuel = tabs.fragments.get(1).getView();
		waitUntil(() -> fuel.findViewById(R.id.tv_fuel_value) != null);
		assertEquals("7", ((TextView) fuel.findViewById(R.id.tv_fuel_value)).getText().toString());
		assertEquals("500", ((TextView) fuel.findViewById(R.id.tv_mileage_value)).getText().toString());
		assertEquals("苏B10001", ((TextView) fuel.findViewById(R.id.tv_title)).getText().toString());
		fuel.findViewById(R.id.btn_share).performClick();
		// The share click starts a chooser whose EXTRA_INTENT is the send intent; its stream must
		// be a screenshot file on disk.
		Intent send = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(tabs.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
	}

	// F3
	@Test
	public void f3RecordFillUpWithPhoto() throws IOException {
		String id = vehicle("苏B30001");
		FuelRecordActivity form = form(id);
		form.findViewById(R.id.btn_bar_save).performClick();
		// Unit price is checked before money; each empty field stops the save with its own toast.
		assertEquals(form.getString(R.string.please_enter_unit_price), ShadowToast.getTextOfLatestToast());
		set(form, R.id.et_unit_price, "7.5");
		form.findViewById(R.id.btn_bar_save).performClick();
		assertEquals(form.getString(R.string.please_enter_money), ShadowToast.getTextOfLatestToast());
		set(form, R.id.et_price, "300");
		// The amount fills in as money over unit price: 300 / 7.5 = 40.
		assertEquals("40", text(form, R.id.et_amount));
		set(form, R.id.et_mileage, "1200");
		takePhoto(form);
		form.findViewById(R.id.btn_bar_save).performClick();
		waitUntil(form::isFinishing);

		// get(0) is the only record, so its one attachment is the photo just taken and its local
		// copy must be marked submitted.
		JsonObject saved = serverOils(id).get(0).getAsJsonObject();
		assertEquals(300, saved.get("oil_money").getAsDouble(), 0);
		assertEquals(40, saved.get("oil_number").getAsDouble(), 0);
		assertEquals(1200, saved.get("oil_mileage").getAsDouble(), 0);
		assertEquals(1, saved.getAsJsonArray("attachment_list").size());
		Oil local = new OilService(form).getOilById(saved.get("oil_id").getAsString());
		assertTrue(local.getIs_submit());
		assertEquals(1, local.getOilAttachmentList().size());
	}

	// F3 where a comma is the decimal separator: the amount computed with a fraction still saves
	@Test
	public void f3AmountWithFractionUnderCommaLocale() {
		Locale locale = Locale.getDefault();
		// Under GERMANY a locale-dependent format would write 12,5; the amount 100 / 8 must still
		// read 12.5 and save as 12.5 litres.
		Locale.setDefault(Locale.GERMANY);
		try {
			String id = vehicle("苏B30002");
			FuelRecordActivity form = form(id);
			set(form, R.id.et_unit_price, "8");
			set(form, R.id.et_price, "100");
			assertEquals("12.5", text(form, R.id.et_amount));
			form.findViewById(R.id.btn_bar_save).performClick();
			waitUntil(form::isFinishing);
			assertEquals(12.5, serverOils(id).get(0).getAsJsonObject().get("oil_number").getAsDouble(), 0);
		} finally {
			// The default locale is global to the JVM, so it is restored in finally to keep it
			// from leaking into later tests.
			Locale.setDefault(locale);
		}
	}

	// F3 with the form recreated while the camera is in front: this photo and the one before stay attached
	@Test
	public void f3PhotosSurviveRecreationDuringCamera() throws IOException {
		String id = vehicle("苏B30003");
		ActivityController<FuelRecordActivity> form = Robolectric.buildActivity(FuelRecordActivity.class,
				new Intent().putExtra("vehicle_id", id)).setup();
		// The first photo is taken normally; the second capture is started, the form is recreated
		// while it is pending, and the result goes to the new instance.
		takePhoto(form.get());
		Intent camera = camera(form.get());
		form.recreate();
		shadowOf(form.get()).receiveResult(camera, Activity.RESULT_OK, null);
		set(form.get(), R.id.et_unit_price, "7.5");
		set(form.get(), R.id.et_price, "150");
		form.get().findViewById(R.id.btn_bar_save).performClick();
		waitUntil(form.get()::isFinishing);
		// 2 is the photo taken before recreation plus the one delivered after it.
		assertEquals(2, serverOils(id).get(0).getAsJsonObject().getAsJsonArray("attachment_list").size());
	}

	// F4, from F5's row: the edit also removes the record's photo, which stays removed on the server
	@Test
	public void f4EditFuelRecord() throws IOException {
		String id = vehicle("苏B40001");
		recordWithPhoto(id, "300");
		FuelDetailActivity detail = detail(id, 1);
		String oil = ((Oil) rows(detail).getAdapter().getItem(0)).getOil_id();
		// Waits until the list's fetch has stored the photo locally, so the edit screen opens with
		// one thumbnail.
		waitUntil(() -> new OilService(detail).getOilById(oil).getOilAttachmentList().size() == 1);
		row(detail, 0).findViewById(R.id.btn_edit).performClick();
		FuelRecordActivity form = start(FuelRecordActivity.class, shadowOf(detail).getNextStartedActivity());
		// The stored money shows as a double, "300.0"; changing it to 150 gives 150 / 7.5 = 20
		// litres.
		assertEquals("300.0", text(form, R.id.et_price));
		set(form, R.id.et_price, "150");
		assertEquals("20", text(form, R.id.et_amount));
		AdapterView<?> photos = (AdapterView<?>) form.findViewById(R.id.hlv_photos);
		// A long press on the thumbnail asks to delete it; the positive button confirms, and the
		// empty adapter is waited for, not assumed.
		photos.getAdapter().getView(0, null, photos).findViewById(R.id.iv_photo).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> photos.getAdapter().getCount() == 0);
		form.findViewById(R.id.btn_bar_save).performClick();
		waitUntil(form::isFinishing);

		JsonArray server = serverOils(id);
		assertEquals(1, server.size());
		assertEquals(oil, server.get(0).getAsJsonObject().get("oil_id").getAsString());
		assertEquals(20, server.get(0).getAsJsonObject().get("oil_number").getAsDouble(), 0);
		assertEquals(0, server.get(0).getAsJsonObject().getAsJsonArray("attachment_list").size());
		assertEquals(150, new OilService(form).getOilById(oil).getOil_money(), 0);
		// A fresh F5 shows the edited record; its attachment button must toast no_photo_to_display
		// because the local copy no longer has a photo.
		row(detail(id, 1), 0).findViewById(R.id.btn_attachment).performClick();
		assertEquals(form.getString(R.string.no_photo_to_display), ShadowToast.getTextOfLatestToast());
	}

	// F5: a fill-up saved while the server was down is sent again, then the list is the server's
	@Test
	public void f5ListResendsUnsubmittedRecords() throws IOException {
		String id = vehicle("苏B50001");
		oil(id, "2026-11-01", "1000", "40");
		// With the server unreachable, the save still finishes the form and keeps the record
		// locally only.
		serverDown(() -> {
			FuelRecordActivity form = form(id);
			set(form, R.id.et_unit_price, "7.5");
			set(form, R.id.et_price, "150");
			form.findViewById(R.id.btn_bar_save).performClick();
			waitUntil(form::isFinishing);
		});
		// get(0) works because the seeded fill-up exists only on the server, so the offline one is
		// the only local row.
		Oil pending = new OilService(RuntimeEnvironment.getApplication()).getAllOilList().get(0);
		assertFalse(pending.getIs_submit());
		assertEquals(1001, pending.getData_type());

		// Opening F5 resends the pending record, so the list, the server and the local flag must
		// all agree on two submitted rows.
		FuelDetailActivity detail = detail(id, 2);
		assertEquals(2, serverOils(id).size());
		assertTrue(new OilService(detail).getOilById(pending.getOil_id()).getIs_submit());
		// Row 1 is the seeded fill-up: 40 litres at 7.5 give 300.0, shown with its 1000.0 km.
		View older = rows(detail).getAdapter().getView(1, null, rows(detail));
		assertEquals("2026-11-01", ((TextView) older.findViewById(R.id.tv_date)).getText().toString());
		assertEquals("300.0", ((TextView) older.findViewById(R.id.tv_money)).getText().toString());
		assertEquals("40.0", ((TextView) older.findViewById(R.id.tv_fuel_charge)).getText().toString());
		assertEquals("1000.0", ((TextView) older.findViewById(R.id.tv_mileage)).getText().toString());
	}

	// F6
	@Test
	public void f6DeleteFuelRecord() {
		String id = vehicle("苏B60001");
		oil(id, "2026-10-01", "1000", "40");
		String kept = oil(id, "2026-11-01", "1500", "35");
		FuelDetailActivity detail = detail(id, 2);
		// Newest first, row 1 is the first seeded fill-up, so the second one is the record that
		// stays.
		row(detail, 1).findViewById(R.id.btn_remove).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> rows(detail).getAdapter().getCount() == 1);
		assertEquals("加油记录删除成功", ShadowToast.getTextOfLatestToast());
		JsonArray server = serverOils(id);
		assertEquals(1, server.size());
		assertEquals(kept, server.get(0).getAsJsonObject().get("oil_id").getAsString());
	}

	// F7, from F5's attachment button: the photo taken in F3 comes back from the server
	@Test
	public void f7ViewRecordPhotos() throws IOException {
		String id = vehicle("苏B70001");
		oil(id, "2026-11-01", "1000", "40");
		// The seeded fill-up has no photo; the one recorded through the form has one and comes
		// first in the list.
		recordWithPhoto(id, "150");

		FuelDetailActivity detail = detail(id, 2);
		OilService oils = new OilService(detail);
		String photographed = ((Oil) rows(detail).getAdapter().getItem(0)).getOil_id();
		waitUntil(() -> oils.getOilById(photographed).getOilAttachmentList().size() == 1);
		// The row without a photo only toasts and starts no screen, so the next started activity
		// below is the photo viewer for row 0.
		row(detail, 1).findViewById(R.id.btn_attachment).performClick();
		assertEquals(detail.getString(R.string.no_photo_to_display), ShadowToast.getTextOfLatestToast());
		row(detail, 0).findViewById(R.id.btn_attachment).performClick();
		FuelAttachmentActivity photos = start(FuelAttachmentActivity.class, shadowOf(detail).getNextStartedActivity());
		AdapterView<?> list = (AdapterView<?>) photos.findViewById(R.id.hlv_photos);
		assertEquals(1, list.getAdapter().getCount());
		String path = oils.getOilById(photographed).getOilAttachmentList().iterator().next().getOil_attachment_path();
		// The stored attachment path must be a non-empty file, so the photo is on disk for the
		// viewer.
		assertTrue(path, new File(path).length() > 0);
	}

	// F8, F9: the fuel type and gas station added in their pickers return to F3's form
	@Test
	public void f8f9ChooseFuelTypeAndGasStation() {
		FuelRecordActivity form = form(vehicle("苏B80001"));
		// Each picker adds one name through its dialog, and the form must then show that name as
		// its chosen value.
		pick(form, R.id.rl_fuel_type, FuelTypeActivity.class, R.id.rl_add_oil_type, R.id.et_oil_type, R.id.lv_oil_type, "98号");
		assertEquals("98号", text(form, R.id.tv_fuel_type_value));
		pick(form, R.id.rl_gas_station, GasStationActivity.class, R.id.rl_add_gas_station, R.id.et_gas_station, R.id.lv_gas_station, "北京西路站");
		assertEquals("北京西路站", text(form, R.id.tv_gas_station_value));
	}

	/** Opens a picker from the form, adds name through its dialog, taps the new row and returns the result. */
	private static void pick(Activity form, int opener, Class<? extends Activity> type, int add, int edit, int list,
			String name) {
		form.findViewById(opener).performClick();
		ShadowActivity.IntentForResult open = shadowOf(form).getNextStartedActivityForResult();
		Activity picker = start(type, open.intent);
		picker.findViewById(add).performClick();
		set(picker, edit, name);
		picker.findViewById(R.id.btn_dialog_ok).performClick();
		ListView rows = (ListView) picker.findViewById(list);
		assertEquals(1, rows.getAdapter().getCount());
		// The new name is the picker's only row; tapping it sets RESULT_OK and a result intent.
		rows.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picker's result is handed back to the form as the answer to the request it started.
		shadowOf(form).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	// X3, from a photo thumbnail in F3
	@Test
	public void x3ViewPhotoFullScreen() throws IOException {
		FuelRecordActivity form = form(vehicle("苏B90001"));
		takePhoto(form);
		AdapterView<?> photos = (AdapterView<?>) form.findViewById(R.id.hlv_photos);
		assertEquals(1, photos.getAdapter().getCount());
		// A plain click on a thumbnail opens the full-screen viewer, unlike the long click that
		// deletes in F4.
		photos.getAdapter().getView(0, null, photos).findViewById(R.id.iv_photo).performClick();
		ImageViewerActivity viewer = start(ImageViewerActivity.class, shadowOf(form).getNextStartedActivity());
		Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.iv_image)).getDrawable()).getBitmap();
		assertEquals(320, shown.getWidth());
	}
}
