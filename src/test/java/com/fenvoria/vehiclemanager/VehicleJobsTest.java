/*
 * Runs the vehicle jobs through the real screens. Vehicles are seeded on the server with vehicle,
 * and some are certified straight away with saveIdentity. The screens are then driven and their
 * results checked on the server through serverVehicles, or in the local database through
 * VehicleService and VehicleIdentityService. The camera is replaced by shoot, which writes a small
 * JPEG to the capture's output Uri and returns RESULT_OK. Lifecycle steps such as pause, restart,
 * recreate and a bogus token show that loading and polling still work after those events. setUp
 * mounts external storage and registers a media provider first, because the photo saves depend on
 * both.
 */
package com.fenvoria.vehiclemanager;

import static com.fenvoria.vehiclemanager.AppTestSupport.api;
import static com.fenvoria.vehiclemanager.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.service.VehicleIdentityService;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/** Vehicle jobs V1-V10 and the status polling after a pause, through the real screens against the server. */
@RunWith(RobolectricTestRunner.class)
public class VehicleJobsTest {

	@Before
	public void setUp() {
		AppTestSupport.loggedInUser();
		// The screens save photos under external storage, so the state must read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers the support's MediaScan provider under MediaStore's authority, so that content
		// calls the app makes to that authority resolve inside Robolectric.
		Robolectric.setupContentProvider(AppTestSupport.MediaScan.class, MediaStore.AUTHORITY);
	}

	// V1 list my vehicles, V5 delete one; the rows' hidden V7/V8 buttons and the V9 button open their screens
	@Test
	public void v1v5VehicleTabListsRowsAndDeletesAfterConfirm() {
		String plain = vehicle("苏A11111"), certified = vehicle("苏A22222");
		// Only the second vehicle is certified. The rows must then differ: a hidden button on the
		// first, and a "实时监测" button plus a status label on the second.
		api("saveIdentity", "vehicle_id", certified, "image", jpegBase64());
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.tab_rb_fuel).performClick();
		// Runs the tab switch's posted work before the test waits on the vehicle list.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.lv_vehicle);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// row builds fresh views from the adapter, so these are snapshots. Their click listeners
		// still use the adapter's handlers.
		View row0 = row(list, 0), row1 = row(list, 1);
		assertEquals("苏A11111", text(row0, R.id.tv_vehicle_number));
		assertEquals("车苏A11111", text(row0, R.id.tv_vehicle_name));
		assertEquals(View.GONE, row0.findViewById(R.id.btn_vehicle_pic).getVisibility());
		assertEquals("实时监测", text(row1, R.id.btn_vehicle_pic));
		assertEquals(View.VISIBLE, row1.findViewById(R.id.tvt_vehicle_statu).getVisibility());
		row1.findViewById(R.id.btn_vehicle_pic).performClick();
		assertStarted(main, ActivityVehicheStatu.class, certified);
		// The button is GONE on the plain row, but performClick still fires its listener, which
		// opens the licence upload for that vehicle.
		row0.findViewById(R.id.btn_vehicle_pic).performClick();
		assertStarted(main, ActivityUploadIdentity.class, plain);
		// the server approves licences at once, so a rejected (2001) row is made in memory
		((Vehicle) list.getAdapter().getItem(0)).setIdentity_status("2001");
		// The row is rebuilt after the status change so that the button is bound to the 2001
		// state. It must still open the upload screen for the same vehicle.
		row(list, 0).findViewById(R.id.btn_vehicle_pic).performClick();
		assertStarted(main, ActivityUploadIdentity.class, plain);

		row0.findViewById(R.id.btn_remove).performClick();
		// Deleting waits for the confirmation dialog's positive button. After that, both the list
		// and the server must hold only the certified vehicle.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("车辆删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, serverVehicles().size());
		assertEquals(certified, serverVehicles().get(0).getAsJsonObject().get("vehicle_id").getAsString());
	}

	// V2 add a vehicle (bad plate once, two photos by the camera, the screen rebuilt during the second) and
	// V10 vehicle management: its photo download, and the list after a sync (also one behind an expired token)
	@Test
	public void v2v10AddVehicleWithPhotoInVehicleManagement() throws Exception {
		ActivityController<VehicleManagementActivity> vm = Robolectric.buildActivity(VehicleManagementActivity.class)
				.setup();
		ListView list = (ListView) vm.get().findViewById(R.id.lv_vehicle);
		// With no vehicles yet, the screen shows its empty view.
		assertEquals(View.VISIBLE, vm.get().findViewById(R.id.empty_view).getVisibility());
		vm.get().findViewById(R.id.btn_bar_add_vehicle).performClick();
		ActivityController<AddOrEditVehicleActivity> ac = Robolectric.buildActivity(AddOrEditVehicleActivity.class,
				shadowOf(vm.get()).getNextStartedActivity()).setup();
		ac.get().findViewById(R.id.btn_take_picture).performClick();
		shoot(ac.get());
		ac.get().findViewById(R.id.btn_take_picture).performClick();
		// The screen is rebuilt between the second camera request and its answer. shoot then
		// replies to the new instance, and the save must still carry both photos.
		ac.recreate();
		shoot(ac.get());
		AddOrEditVehicleActivity add = ac.get();
		assertEquals(View.GONE, add.findViewById(R.id.btn_query_violation).getVisibility());
		// Without a chosen prefix, "A1234" is rejected by the plate check. Picking 京 and typing
		// "A12345" then saves as "京A12345".
		type(add, R.id.et_plate_number, "A1234");
		add.findViewById(R.id.btn_bar_save_vehicle).performClick();
		assertEquals("车牌号格式不正确", ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.btn_plate_number_prefix).performClick();
		add.findViewById(R.id.btn_beijing).performClick();
		type(add, R.id.et_plate_number, "A12345");
		type(add, R.id.et_engine_number, "E001");
		type(add, R.id.et_frame_number, "VIN001");
		type(add, R.id.et_remark_name, "我的车");
		// The small-vehicle button is the choice behind the vehicle_number_type of 1002 that is
		// checked below. Seeded vehicles use 1001.
		add.findViewById(R.id.btn_small_vehicle).performClick();
		add.findViewById(R.id.btn_bar_save_vehicle).performClick();
		waitUntil(add::isFinishing);
		assertEquals("车辆保存成功", ShadowToast.getTextOfLatestToast());
		JsonObject saved = serverVehicles().get(0).getAsJsonObject();
		assertEquals("京A12345", saved.get("vehicle_number").getAsString());
		assertEquals("1002", saved.get("vehicle_number_type").getAsString());
		assertEquals("我的车", saved.get("vehicle_name").getAsString());
		assertEquals(2, saved.getAsJsonArray("attachment_list").size());
		String id = saved.get("vehicle_id").getAsString();

		String other = vehicle("苏E00001");
		// A full stop-and-restart cycle makes the management screen load again on resume. It
		// downloads the saved vehicle's photo as the vehicle id followed by "1.jpg", and picks up
		// the vehicle added on the server.
		vm.pause().stop().restart().start().resume();
		File photo = new File(Environment.getExternalStorageDirectory(), "vehiclemanager/" + id + "1.jpg");
		waitUntil(photo::exists);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		api("deleteVehicle", "vehicle_id", other);
		// With an invalid token, the next reload must still drop the vehicle deleted on the
		// server, which shows that the list is fetched after the token fails.
		VehicleManagerWebService.saveToken("bogus");
		vm.pause().stop().restart().start().resume();
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("京A12345", text(row(list, 0), R.id.tv_vehicle_number));
		row(list, 0).findViewById(R.id.btn_remove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, serverVehicles().size());
	}

	// V3 edit a vehicle: pre-filled, its licence photo downloaded and kept, the change saved
	@Test
	public void v3EditVehicleShowsLicenceAndSaves() {
		String id = vehicle("苏B12345");
		api("saveIdentity", "vehicle_id", id, "image", jpegBase64());
		// The edit screen reads the vehicle from the local database, so the server's rows are
		// copied there first.
		toLocalDb();
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), AddOrEditVehicleActivity.class)
				.putExtra("has_cha", 0).putExtra("vehicle_id", id).putExtra("from_vm", true);
		AddOrEditVehicleActivity a = Robolectric.buildActivity(AddOrEditVehicleActivity.class, edit).setup().get();
		assertEquals("编辑车辆", text(a, R.id.tv_title));
		assertEquals("苏", text(a, R.id.btn_plate_number_prefix));
		assertEquals("B12345", text(a, R.id.et_plate_number));
		VehicleIdentityService identities = new VehicleIdentityService(a);
		// The licence is downloaded in the background. The test waits for its local record and
		// then checks that the file exists and is named after the vehicle id followed by "id.jpg".
		waitUntil(() -> identities.getIdentityById(id) != null);
		File kept = new File(identities.getIdentityById(id).getVehicle_identify_path());
		assertTrue(kept.exists() && kept.getName().equals(id + "id.jpg"));
		assertNotNull(((ImageView) a.findViewById(R.id.img_photos)).getDrawable());
		type(a, R.id.et_remark_name, "新名字");
		a.findViewById(R.id.btn_bar_save_vehicle).performClick();
		waitUntil(a::isFinishing);
		assertEquals("新名字", serverVehicles().get(0).getAsJsonObject().get("vehicle_name").getAsString());
		// Saving must update both the server and the local row.
		assertEquals("新名字", new VehicleService(a).getVehicleById(id).getVehicle_name());
	}

	// V4 add a vehicle from the violation tab and query its violations: the tab re-opens on it
	@Test
	public void v4AddVehicleAndQueryViolations() {
		vehicle("苏AB6789");
		FunctionTabActivity tabs = Robolectric.buildActivity(FunctionTabActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FunctionTabActivity.class).putExtra("tag", "fuel"))
				.setup().get();
		tabs.findViewById(R.id.tab_rb_violation).performClick();
		TextView title = tabs.findViewById(R.id.tv_title);
		// The violation tab titles itself with the current vehicle's plate, so this wait shows
		// that the one seeded vehicle has loaded.
		waitUntil(() -> "苏AB6789".contentEquals(title.getText()));
		tabs.findViewById(R.id.btn_bar_add_vehicle).performClick();
		Intent request = shadowOf(tabs).getNextStartedActivityForResult().intent;
		AddOrEditVehicleActivity add = Robolectric.buildActivity(AddOrEditVehicleActivity.class, request).setup()
				.get();
		type(add, R.id.et_plate_number, "A12345");
		add.findViewById(R.id.btn_query_violation).performClick();
		waitUntil(add::isFinishing);
		// The add screen returns the new vehicle's id. That vehicle must already be in the local
		// database before the tab receives it.
		String id = shadowOf(add).getResultIntent().getStringExtra("vehicle_id");
		assertEquals(id, new VehicleService(add).getVehicleById(id).getVehicle_id());
		// Once the result is handed back, the tab must switch to the new vehicle, which sits on
		// page 1 after the seeded one.
		shadowOf(tabs).receiveResult(request, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		waitUntil(() -> "苏A12345".contentEquals(title.getText()));
		assertEquals(1, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
	}

	// V6 see where engine no. and VIN are: the "?" icons open the sample licence
	@Test
	public void v6HelpIconsShowLicenceSample() {
		AddOrEditVehicleActivity a = Robolectric.buildActivity(AddOrEditVehicleActivity.class).setup().get();
		a.findViewById(R.id.iv_frame_number_help).performClick();
		a.findViewById(R.id.iv_engine_number_help).performClick();
		// Both help icons start activities. Only the next started intent is checked, along with
		// the image background on the licence screen it opens.
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(LicenseActivity.class.getName(), started.getComponent().getClassName());
		LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class, started).setup().get();
		assertNotNull(licence.findViewById(R.id.iv_image).getBackground());
	}

	// V7 upload the driving licence (V8's re-upload is the same screen): no photo first, then a camera shot
	// (a second shot cancelled keeps it)
	@Test
	public void v7UploadLicenceForCertification() throws Exception {
		String id = vehicle("苏C12345");
		ActivityUploadIdentity a = Robolectric.buildActivity(ActivityUploadIdentity.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityUploadIdentity.class).putExtra("mVehicle_id", id))
				.setup().get();
		// Submitting before any photo exists is refused with the add-photo toast.
		a.findViewById(R.id.btn_take_pic).performClick();
		assertEquals("请添加照片", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.img_identity).performClick();
		shoot(a);
		// Lets the main looper run the work the first shot posted, for up to a second, before the
		// next camera request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		a.findViewById(R.id.img_identity).performClick();
		// The second camera request is cancelled with no data. The first photo must stay, so the
		// upload that follows still succeeds.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		a.findViewById(R.id.btn_take_pic).performClick();
		waitUntil(a::isFinishing);
		assertEquals("上传成功，等待审核！", ShadowToast.getTextOfLatestToast());
		// After the upload, the server reports identify_status 4001 and holds exactly one identity
		// record for this vehicle.
		assertEquals("4001", serverVehicles().get(0).getAsJsonObject().get("identify_status").getAsString());
		assertEquals(1, api("getVehicleIdentity", "vehicle_id", id).getAsJsonArray("data").size());
	}

	// V9 live monitoring (the token has expired: the vehicles are fetched after the re-login): the first
	// certified vehicle's reading, then another one from "更多车辆"
	@Test
	public void v9MonitorCertifiedVehicles() {
		// This vehicle is created first but never certified. The screen must skip it and open on
		// 苏A12345.
		vehicle("苏B00001");
		String first = vehicle("苏A12345"), second = vehicle("苏A88888");
		api("saveIdentity", "vehicle_id", first, "image", jpegBase64());
		api("saveIdentity", "vehicle_id", second, "image", jpegBase64());
		VehicleManagerWebService.saveToken("bogus");
		ActivityVehicheStatu statu = Robolectric.buildActivity(ActivityVehicheStatu.class).setup().get();
		waitUntil(() -> "苏A12345".contentEquals(text(statu, R.id.vehiche_number)));
		assertEquals("86%", text(statu, R.id.chi_persent));
		assertEquals("172", text(statu, R.id.data_xuhang));
		assertEquals("12345", text(statu, R.id.data_mileage));
		assertTrue(text(statu, R.id.statu_time).startsWith("更新于："));
		statu.findViewById(R.id.btn_more_che).performClick();
		ActivityDianVehicleList more = Robolectric.buildActivity(ActivityDianVehicleList.class,
				shadowOf(statu).getNextStartedActivity()).setup().get();
		ListView list = more.findViewById(R.id.voil_list);
		// The more-vehicles list shows only the two certified vehicles.
		assertEquals(2, list.getAdapter().getCount());
		row(list, 1).findViewById(R.id.sub_value).performClick();
		ActivityVehicheStatu other = Robolectric.buildActivity(ActivityVehicheStatu.class,
				shadowOf(more).getNextStartedActivity()).setup().get();
		waitUntil(() -> "苏A88888".contentEquals(text(other, R.id.vehiche_number)));
		assertEquals("4210", text(other, R.id.data_mileage));
	}

	// After a pause the 10 s polling goes on, so a new server reading reaches the screen
	@Test
	public void b6MonitoringPollsAgainAfterPause() {
		String id = vehicle("苏A12345");
		api("saveIdentity", "vehicle_id", id, "image", jpegBase64());
		ActivityController<ActivityVehicheStatu> c = Robolectric.buildActivity(ActivityVehicheStatu.class).setup();
		waitUntil(() -> "12345".contentEquals(text(c.get(), R.id.data_mileage)));
		c.pause();
		// Idles for one 10 s polling period while paused. The mileage is changed on the server
		// only after that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		api("saveMileage", "vehicle_id", id, "mileage", "20000", "location", "");
		c.resume();
		// After resuming, another 10 s period must bring the new reading of 20000 to the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitUntil(() -> "20000".contentEquals(text(c.get(), R.id.data_mileage)));
	}

	/** A vehicle of the logged-in user on the server; its name is "车" and the plate. */
	static String vehicle(String plate) {
		// A random UUID serves as the vehicle id, so each call creates a separate vehicle even
		// when the plate repeats. The seeded plate type is 1001.
		String id = UUID.randomUUID().toString();
		api("saveVehicles", "vehicle_id", id, "vehicle_number_type", "1001", "vehicle_number", plate,
				"vehicle_name", "车" + plate);
		return id;
	}

	private static JsonArray serverVehicles() {
		return api("getVehicleList").getAsJsonArray("data");
	}

	/** The server's vehicles into the local database, as the list screens store them. */
	private static void toLocalDb() {
		// A TypeToken is needed because the target is a generic List, whose element type a plain
		// Class cannot carry.
		List<VehicleInfo> data = new Gson().fromJson(serverVehicles(), new TypeToken<List<VehicleInfo>>() {
		}.getType());
		new VehicleService(RuntimeEnvironment.getApplication()).saveServerVehicleInfoList2DB(data);
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8×8 blank bitmap compressed as JPEG gives a small, valid image for photos and
		// licences.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static String jpegBase64() {
		return Base64.getEncoder().encodeToString(jpeg());
	}

	/** Plays the camera: writes a small JPEG where the capture asks and returns RESULT_OK. */
	private static void shoot(Activity a) throws Exception {
		// Consumes the next intent started for a result, so it must be called right after the
		// click that opens the camera.
		Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The output Uri is read as a file path, so this works only when the screen passes a
		// file-based Uri.
		try (FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
				.getPath())) {
			out.write(jpeg());
		}
		// The data intent is null because the image is already in the file the screen named.
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
	}

	private static void assertStarted(Activity from, Class<?> screen, String vehicleId) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		assertEquals(vehicleId, i.getStringExtra("mVehicle_id"));
	}

	private static View row(ListView list, int i) {
		// Passing null as convertView makes the adapter inflate a new row view on each call.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(Object parent, int id) {
		// parent must be an Activity or a View, and the id must name a TextView; otherwise the
		// cast throws.
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}
}
