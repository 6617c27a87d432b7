/*
 * Exercises the Settings entries of the main screen under Robolectric. Before each test the server
 * is started, a user logged in and the Settings tab opened afresh; after each test, requests still
 * running are cancelled. Navigation follows the intent each click records, through the
 * AccountJobsTest helpers, and then builds the started activity. The update check starts a second
 * server configured through system properties, points the base URL at it, and in finally stops it
 * and calls server again.
 */
package com.fenvoria.vehiclemanager;

import static com.fenvoria.vehiclemanager.AccountJobsTest.click;
import static com.fenvoria.vehiclemanager.AccountJobsTest.next;
import static com.fenvoria.vehiclemanager.AccountJobsTest.settingsTab;
import static com.fenvoria.vehiclemanager.AccountJobsTest.text;
import static com.fenvoria.vehiclemanager.AccountJobsTest.type;
import static com.fenvoria.vehiclemanager.AppTestSupport.loggedInUser;
import static com.fenvoria.vehiclemanager.AppTestSupport.server;
import static com.fenvoria.vehiclemanager.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import cn.jpush.android.api.JPushInterface;

import com.fenvoria.vehiclemanager.app.PreferenceStorage;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import vmserver.BackendServer;

/**
 * Settings jobs S1–S7, each from the Settings tab of the main screen, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * The Settings tab activity that every test starts from; it is replaced before each test.
	 */
	private Activity main;

	@Before
	public void setUp() {
		server();
		loggedInUser();
		main = settingsTab();
	}

	@After
	public void tearDown() {
		AppTestSupport.cancelRequests();
	}

	// S1: push messages off and on; the choice is applied again when the main screen starts
	@Test
	public void s1PushMessagesOnOff() {
		click(main, R.id.rl_message_setting);
		Activity setting = Robolectric.buildActivity(MessageSettingActivity.class, next(main)).setup().get();
		Switch swt = (Switch) setting.findViewById(R.id.swt_setting);
		// Push starts switched on; one click stops JPush and stores the choice as off.
		assertTrue(swt.isChecked());
		swt.performClick();
		assertTrue(JPushInterface.isPushStopped(setting));
		assertFalse(PreferenceStorage.getIsPushMessageOn());
		// Push is resumed behind the app's back, so that starting the main screen is seen to stop
		// it again from the stored choice.
		JPushInterface.resumePush(setting);
		Robolectric.buildActivity(MainTabActivity.class).setup();
		assertTrue(JPushInterface.isPushStopped(setting));
		swt.performClick();
		assertFalse(JPushInterface.isPushStopped(setting));
		assertTrue(PreferenceStorage.getIsPushMessageOn());
	}

	// S2: check for an update — "already latest"; with a newer version on the server: the update dialog and
	// the download with its progress; a failed download
	@Test
	public void s2CheckForUpdate() throws Exception {
		click(main, R.id.rl_check_update);
		// The check is done once the latest alert dialog is no longer the progress dialog.
		waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("当前版本：1.0，已是最新版本", message());

		// A three-byte file serves as the newer package; it is removed when the JVM exits.
		File apk = File.createTempFile("update", ".apk");
		apk.deleteOnExit();
		Files.write(apk.toPath(), new byte[] { 1, 2, 3 });
		// The properties are cleared as soon as the newer server has started, so only its start
		// sees them; port 0 lets it pick a free port.
		System.setProperty("vehiclemanager.server.latestVersion", "9.9");
		System.setProperty("vehiclemanager.server.latestApk", apk.getPath());
		BackendServer newer = BackendServer.start("127.0.0.1", 0);
		System.clearProperty("vehiclemanager.server.latestVersion");
		System.clearProperty("vehiclemanager.server.latestApk");
		System.setProperty("vehiclemanager.baseUrl", newer.baseUrl());
		try {
			// The dialog shown so far is kept, so the wait below needs a new dialog, not the old
			// answer.
			Dialog latest = ShadowAlertDialog.getLatestAlertDialog();
			click(main, R.id.rl_check_update);
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != latest
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			assertEquals("当前版本：1.0，发现新版本：9.9，是否更新？", message());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling after confirming lets the download's progress dialog appear before its title
			// is read.
			shadowOf(Looper.getMainLooper()).idle();
			Dialog progress = ShadowDialog.getLatestDialog();
			assertEquals(main.getString(R.string.string_downloading), shadowOf(progress).getTitle());
			waitUntil(() -> !progress.isShowing());

			// a download that fails (the server gone) closes the dialog and says so
			Dialog offer = ShadowAlertDialog.getLatestAlertDialog();
			click(main, R.id.rl_check_update);
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != offer
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			// The server is stopped after the offer is shown but before it is accepted, so the
			// download itself fails.
			newer.stop();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitUntil(() -> !progress.isShowing());
			assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		} finally {
			// Runs on every path; on success it stops the already-stopped server again, and
			// server() is called once more as in setUp.
			newer.stop();
			server();
		}
	}

	// S3 and S5: the help pages (8, swiped) and the about page
	@Test
	public void s3s5HelpAndAbout() {
		click(main, R.id.rl_help);
		Activity help = Robolectric.buildActivity(HelpActivity.class, next(main)).setup().get();
		ViewPager pager = (ViewPager) help.findViewById(R.id.viewPager);
		assertEquals(8, pager.getAdapter().getCount());
		// The last page, index 7, is built through the adapter to check that it shows the eighth
		// help image.
		ImageView last = (ImageView) pager.getAdapter().instantiateItem(pager, 7);
		assertEquals(R.drawable.help_08, shadowOf(last.getDrawable()).getCreatedFromResId());

		click(main, R.id.rl_about);
		Activity about = Robolectric.buildActivity(AboutActivity.class, next(main)).setup().get();
		assertEquals(about.getString(R.string.app_name), text(about, R.id.tv_app_name).getText().toString());
		assertEquals("版本 1.0", text(about, R.id.tv_version).getText().toString());
	}

	// S4: send feedback (empty text does nothing)
	@Test
	public void s4SendFeedback() {
		click(main, R.id.rl_feedback);
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, next(main)).setup().get();
		click(feedback, R.id.btn_submit);
		// Submitting empty text shows no toast and leaves the screen open.
		assertNull(ShadowToast.getLatestToast());
		assertFalse(feedback.isFinishing());
		type(feedback, R.id.et_feedback, "希望增加保养提醒");
		click(feedback, R.id.btn_submit);
		waitUntil(feedback::isFinishing);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
	}

	// S6: share the app on WeChat (the share chooser with the invitation text)
	@Test
	public void s6ShareOnWechat() {
		click(main, R.id.btn_weixin);
		Intent chooser = next(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The chooser wraps an ACTION_SEND intent whose text is the share_text_yaoqing string.
		assertEquals(main.getString(R.string.share_text_yaoqing), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// S7: SMS to contacts — none chosen, then one chosen and the invitation sent to it
	@Test
	public void s7SmsToContacts() {
		// Two test contacts are registered; picking row 1 should send the SMS to the second
		// number.
		Robolectric.setupContentProvider(AppTestSupport.Contacts.class, ContactsContract.AUTHORITY);
		click(main, R.id.btn_msg);
		Activity list = Robolectric.buildActivity(CallListActivity.class, next(main)).setup().get();
		click(list, R.id.btn_sure);
		assertEquals("请先选择联系人", ShadowToast.getTextOfLatestToast());
		ListView lv = (ListView) list.findViewById(R.id.list_call);
		assertEquals(2, lv.getAdapter().getCount());
		lv.getAdapter().getView(1, null, lv).performClick();
		click(list, R.id.btn_sure);
		Activity dialog = Robolectric.buildActivity(SendMsgDialog.class, next(list)).setup().get();
		AppTestSupport.smsService();
		click(dialog, R.id.btn_dialog_ok);
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("13800000002", sms.getDestinationAddress());
		// The SMS parts joined back together must equal the text in the dialog's edit box.
		assertEquals(text(dialog, R.id.et_name_create).getText().toString(), String.join("", sms.getParts()));
		assertEquals("短信已发送", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isFinishing());
	}

	private static String message() {
		// Reads the message of the latest alert dialog through its shadow.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

}
