/*
 * Drives the app's account screens under Robolectric against an in-process backend. Each test
 * builds real activities, types into their fields and clicks buttons. It idles the main looper so
 * click handlers run, then polls with waitUntil for replies that arrive later. A started screen is
 * read back as an intent with next(), and the follow-on activity is built from that intent, so the
 * assertions follow the path a user takes. The package-private static helpers click, type, text,
 * next and settingsTab hold the shared view plumbing.
 */
package com.fenvoria.vehiclemanager;

import static com.fenvoria.vehiclemanager.AppTestSupport.api;
import static com.fenvoria.vehiclemanager.AppTestSupport.field;
import static com.fenvoria.vehiclemanager.AppTestSupport.loggedInUser;
import static com.fenvoria.vehiclemanager.AppTestSupport.newPhone;
import static com.fenvoria.vehiclemanager.AppTestSupport.newUser;
import static com.fenvoria.vehiclemanager.AppTestSupport.server;
import static com.fenvoria.vehiclemanager.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.fenvoria.vehiclemanager.app.App;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vmserver.BackendServer;

/**
 * Account jobs A2–A8 and the main tabs (X1), through the real screens against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() {
		// Called only for its effect; the returned server is not kept here, and later code calls
		// server() again whenever it needs it.
		server();
	}

	/** Drops the replies still on their way, so they do not reach the next test's screens. */
	@After
	public void tearDown() {
		// Without this, a reply that arrives after a test ends could change the token or the
		// toasts seen by the next test.
		AppTestSupport.cancelRequests();
	}

	// A2: log in — an empty field, a wrong password (server message), then success
	@Test
	public void a2LogIn() throws Exception {
		String phone = newUser();
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		click(login, R.id.btn_login);
		// Clicking with both fields empty is caught on the screen and sets an error on the name
		// field, so no wait is needed; getError returns a CharSequence, hence toString.
		assertEquals(login.getString(R.string.error_field_required), text(login, R.id.edt_name).getError().toString());
		type(login, R.id.edt_name, phone);
		type(login, R.id.edt_password, "000000");
		click(login, R.id.btn_login);
		// The wrong password goes to the server, so its message arrives later and waitUntil polls
		// until it is the latest toast.
		waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.edt_password, "123456");
		click(login, R.id.btn_login);
		waitUntil(login::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(phone, VehicleManagerWebService.getLoginName());
		// The preference stored under the phone key is checked not to hold the plain password
		// text.
		assertFalse(App.instance.mPreference.getString(phone, "").contains("123456"));
		api("getVehicleList");
		assertEquals(MainTabActivity.class.getName(), next(login).getComponent().getClassName());

		// the offline login checks the password against what the online login kept
		ActivityLogin offline = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// noNetLogin is private, so it is reached by reflection; it runs synchronously, so each
		// toast and finishing state can be checked right after invoke.
		Method noNet = ActivityLogin.class.getDeclaredMethod("noNetLogin");
		noNet.setAccessible(true);
		type(offline, R.id.edt_name, phone);
		type(offline, R.id.edt_password, "000000");
		noNet.invoke(offline);
		assertEquals("账号或密码错误！", ShadowToast.getTextOfLatestToast());
		type(offline, R.id.edt_password, "123456");
		noNet.invoke(offline);
		assertTrue(offline.isFinishing());
	}

	// A3: bind the local unbound vehicles after login; they carry the login name, so the prompt does not
	// return; the Vehicles tab then lists the bound vehicle from the server
	@Test
	public void a3BindLocalVehiclesAfterLogin() {
		String phone = newUser();
		String id = UUID.randomUUID().toString();
		// The same vehicle id is created on the server first, so the bound vehicle can later be
		// listed from there.
		api("saveVehicles", "vehicle_id", id, "vehicle_number_type", "1002", "vehicle_number", "京A12345");
		Vehicle v = new Vehicle();
		v.setVehicle_id(id);
		// An empty login name is what marks this local vehicle as unbound.
		v.setLogin_name("");
		v.setVehicle_number("京A12345");
		VehicleService vehicles = new VehicleService(App.instance);
		vehicles.saveVehicle(v);

		ActivityLogin login = logIn(phone);
		// The login first shows a ProgressDialog; once the latest dialog is something else, the
		// bind prompt has replaced it.
		waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否绑定本地数据？", shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(login::isFinishing);
		assertEquals("车辆绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals(phone, vehicles.getVehicleById(id).getLogin_name());

		ActivityLogin again = logIn(phone);
		waitUntil(again::isFinishing);
		// The latest dialog is still the progress dialog, which shows no bind prompt appeared on
		// the second login.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

		// Built from the intent the login started, as the app itself would open it.
		Activity main = Robolectric.buildActivity(MainTabActivity.class, next(again)).setup().get();
		click(main, R.id.tab_rb_fuel);
		ListView list = (ListView) main.findViewById(R.id.lv_vehicle);
		// The adapter fills only when the server reply arrives; a count of one means exactly the
		// bound vehicle is listed.
		waitUntil(() -> list.getAdapter().getCount() == 1);
	}

	// A4: register with an SMS code — empty phone, the 60 s countdown, the agreement box, passwords that differ
	@Test
	public void a4RegisterWithSmsCode() {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		click(login, R.id.btn_regist);
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, next(login)).setup().get();
		// With the phone empty, the code request is refused with a toast before anything is sent.
		click(reg, R.id.btn_get_code);
		assertEquals(reg.getString(R.string.please_enter_phone_number), ShadowToast.getTextOfLatestToast());
		String phone = newPhone();
		type(reg, R.id.et_phone, phone);
		click(reg, R.id.btn_get_code);
		waitUntil(() -> "验证码已发送，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
		// After the request, the button text becomes a countdown whose last character is the
		// seconds unit.
		assertTrue(text(reg, R.id.btn_get_code).getText().toString().endsWith("秒"));
		((CheckBox) reg.findViewById(R.id.cb_agreement)).setChecked(false);
		assertFalse(reg.findViewById(R.id.btn_register).isEnabled());
		((CheckBox) reg.findViewById(R.id.cb_agreement)).setChecked(true);
		// The code is read from the server's record for this phone and the "register" purpose, so
		// no SMS is needed.
		type(reg, R.id.et_code, server().lastCode(phone, "register"));
		type(reg, R.id.et_password, "123456");
		type(reg, R.id.et_re_password, "654321");
		click(reg, R.id.btn_register);
		// Differing passwords are caught on the screen before any request, so the toast is already
		// there without waiting.
		assertEquals(reg.getString(R.string.password_not_same), ShadowToast.getTextOfLatestToast());
		type(reg, R.id.et_re_password, "123456");
		click(reg, R.id.btn_register);
		waitUntil(reg::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// Logs in straight through the API to prove the new account exists with this password.
		api("login", "login_name", phone, "password", "123456");
	}

	// A5: read the user agreement (bundled page) from Register
	@Test
	public void a5ReadAgreement() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		click(reg, R.id.btn_agreement);
		Activity page = Robolectric.buildActivity(AgreementActivity.class, next(reg)).setup().get();
		WebView web = (WebView) page.findViewById(R.id.wv_agreement);
		assertEquals("file:///android_asset/agreement.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// A first byte that is not end-of-stream (-1) proves the bundled page exists and is not
		// empty.
		assertTrue(page.getAssets().open("agreement.html").read() >= 0);
	}

	// A6: reset a forgotten password with an SMS code (empty phone first)
	@Test
	public void a6FindPassword() {
		String phone = newUser();
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		click(login, R.id.btn_forget);
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, next(login)).setup().get();
		click(find, R.id.btn_submit);
		assertEquals(find.getString(R.string.please_enter_phone_number), ShadowToast.getTextOfLatestToast());
		type(find, R.id.et_phone, phone);
		click(find, R.id.btn_get_code);
		// The code request is asynchronous; the code can only be typed once the server has
		// recorded one for "find_password".
		waitUntil(() -> server().lastCode(phone, "find_password") != null);
		type(find, R.id.et_code, server().lastCode(phone, "find_password"));
		type(find, R.id.et_password, "abcdef");
		type(find, R.id.et_re_password, "abcdef");
		click(find, R.id.btn_submit);
		waitUntil(find::isFinishing);
		assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
		// Logging in with the new password proves the reset reached the server.
		api("login", "login_name", phone, "password", "abcdef");
	}

	// A7: see the account and log out from Settings; then login opens and the account row is disabled
	@Test
	public void a7SeeAccountAndLogOut() {
		String phone = loggedInUser();
		Activity main = settingsTab();
		assertEquals(phone, text(main, R.id.tv_current_account_value).getText().toString());
		click(main, R.id.rl_current_account);
		// The account row starts its screen for a result, so the intent is taken from the
		// for-result queue.
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, open).setup().get();
		assertEquals(phone, text(info, R.id.tv_phone).getText().toString());
		click(info, R.id.btn_logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(info::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		assertEquals("", VehicleManagerWebService.getToken());
		assertEquals("", VehicleManagerWebService.getLoginName());
		// Robolectric does not link the two activities, so the logout result is handed back by
		// hand; that is what makes main finish and open the login.
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(info).getResultIntent());
		assertTrue(main.isFinishing());
		assertEquals(ActivityLogin.class.getName(), next(main).getComponent().getClassName());

		// A fresh main screen after logout shows the not-logged-in text and a disabled account
		// row.
		Activity after = settingsTab();
		assertEquals(after.getString(R.string.unlogin), text(after, R.id.tv_current_account_value).getText().toString());
		assertFalse(after.findViewById(R.id.rl_current_account).isEnabled());
	}

	// A8: an expired token — re-login with the stored name and password and the call again; when that login
	// fails, the credentials are cleared and the main screen opens with token_expired
	@Test
	public void a8ReloginOnTokenExpiry() {
		loggedInUser();
		// The server rejects this token, so the feedback call takes the re-login path.
		VehicleManagerWebService.saveToken("bogus");
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		type(feedback, R.id.et_feedback, "好用");
		click(feedback, R.id.btn_submit);
		waitUntil(feedback::isFinishing);
		// showedToast searches every toast shown so far, because the latest one is already the
		// feedback thanks.
		assertTrue(ShadowToast.showedToast("登录成功"));
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		assertNotEquals("bogus", VehicleManagerWebService.getToken());

		VehicleManagerWebService.saveToken("bogus");
		// A wrong stored password makes the re-login itself fail, which is the second path.
		VehicleManagerWebService.savePassword("000000");
		FeedbackActivity failed = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		type(failed, R.id.et_feedback, "好用");
		click(failed, R.id.btn_submit);
		// peek leaves the intent queued, so next() on the following line still returns it.
		waitUntil(() -> shadowOf(failed).peekNextStartedActivity() != null);
		Intent i = next(failed);
		assertEquals(MainTabActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("token_expired", false));
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("", VehicleManagerWebService.getToken());
		assertEquals("", VehicleManagerWebService.getPassword());
	}

	// X1: main tabs — device registration with the device id, push alias = that id, and the tab chosen by a
	// push's content_type (1002 Functions, 1003 Messages) or by token_expired
	@Test
	public void x1MainTabsDeviceAndPush() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The permission and device id must be in place before init, which reads the id here.
		shadowOf(App.instance).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		VehicleManagerWebService.init(app);
		String phone = loggedInUser();
		Intent push = new Intent(app, MainTabActivity.class).putExtra(JPushInterface.EXTRA_EXTRA, "{\"content_type\":\"1002\"}");
		ActivityController<MainTabActivity> c = Robolectric.buildActivity(MainTabActivity.class, push).setup();
		assertTrue(checked(c.get(), R.id.tab_rb_keeper));
		// The server's private devices map is read by reflection; registration is asynchronous, so
		// the device id entry is polled until it maps to the logged-in phone.
		Map<?, ?> devices = (Map<?, ?>) field(BackendServer.class, server(), "devices");
		waitUntil(() -> phone.equals(devices.get("860000000000001")));
		// A null target reads the static alias field, which should equal the device id.
		assertEquals("860000000000001", field(JPushInterface.class, null, "sAlias"));

		// newIntent delivers a push to the running activity, so the tab must switch without
		// rebuilding it.
		c.newIntent(new Intent(app, MainTabActivity.class).putExtra(JPushInterface.EXTRA_EXTRA, "{\"content_type\":\"1003\"}"));
		assertTrue(checked(c.get(), R.id.tab_rb_violation));
		c.newIntent(new Intent(app, MainTabActivity.class).putExtra("token_expired", true));
		assertTrue(checked(c.get(), R.id.tab_rb_keeper));
	}

	// X2: the functions screen opened by a push or after a token expiry (no "tag") shows the tab these choose
	@Test
	public void x2FunctionTabsFollowPushAndExpiry() {
		loggedInUser();
		Context app = RuntimeEnvironment.getApplication();
		Intent push = new Intent(app, FunctionTabActivity.class).putExtra(JPushInterface.EXTRA_EXTRA, "{\"content_type\":\"1001\"}");
		// content_type 1001 selects the tab with id tab_rb_violation here, while on the main
		// screen 1003 did.
		assertTrue(checked(Robolectric.buildActivity(FunctionTabActivity.class, push).setup().get(), R.id.tab_rb_violation));
		Intent expired = new Intent(app, FunctionTabActivity.class).putExtra("token_expired", true);
		// token_expired alone selects the tab with id tab_rb_fuel.
		assertTrue(checked(Robolectric.buildActivity(FunctionTabActivity.class, expired).setup().get(), R.id.tab_rb_fuel));
	}

	/** The main screen with the Settings tab open. */
	static Activity settingsTab() {
		Activity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		click(main, R.id.tab_rb_settings);
		return main;
	}

	/**
	 * Uses the password that A2 shows a newUser account logs in with; only the click is made, so
	 * callers wait for the reply.
	 */
	private static ActivityLogin logIn(String phone) {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		type(login, R.id.edt_name, phone);
		type(login, R.id.edt_password, "123456");
		click(login, R.id.btn_login);
		return login;
	}

	static void click(Activity a, int id) {
		// performClick runs the click listener at once; posted work only runs on the idle below.
		a.findViewById(id).performClick();
		// Idling runs work posted to the main thread, while server replies may still need
		// waitUntil.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int id, String s) {
		// Only sets the text; a caller needing a view's reaction must click afterwards.
		text(a, id).setText(s);
	}

	static TextView text(Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	static Intent next(Activity a) {
		// getNextStartedActivity removes the intent it returns, so each call yields the following
		// started screen, or null once none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	private static boolean checked(Activity a, int id) {
		// Only valid for ids that are RadioButtons, as the tab ids are; any other view makes the
		// cast throw.
		return ((RadioButton) a.findViewById(id)).isChecked();
	}
}
