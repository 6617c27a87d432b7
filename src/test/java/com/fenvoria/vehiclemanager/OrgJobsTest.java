/*
 * Drives the organisation, team and message screens under Robolectric, and checks each result both
 * on screen and with api queries. The helpers build server state by switching users with logIn
 * between api calls, mirror server lists into the local database with syncLocal for screens that
 * read locally, and follow navigation with open, which builds whatever activity a recorded intent
 * names. Results that screens return to their caller are handed back by hand with receiveResult.
 * Helpers that are not private are package-visible so TaskJobsTest can reuse them.
 */
package com.fenvoria.vehiclemanager;

import static com.fenvoria.vehiclemanager.AppTestSupport.api;
import static com.fenvoria.vehiclemanager.AppTestSupport.logIn;
import static com.fenvoria.vehiclemanager.AppTestSupport.loggedInUser;
import static com.fenvoria.vehiclemanager.AppTestSupport.newUser;
import static com.fenvoria.vehiclemanager.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.App;
import com.fenvoria.vehiclemanager.bean.OrgInfo;
import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.db.service.OrgService;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

/** Organisation and messages (O1-O14), against the replacement server. Its helpers serve TaskJobsTest too. */
@RunWith(RobolectricTestRunner.class)
public class OrgJobsTest {

	@Before
	public void setUp() {
		// Only the server is prepared here; each test logs in the user it needs, and o6o8
		// registers a specific phone number first.
		AppTestSupport.server();
	}

	/** A new organisation of the logged-in user (its creator): {id, number, name}. */
	static String[] newOrg() {
		// The nanoTime suffix keeps names unique from one call to the next.
		String name = "车队" + System.nanoTime();
		// The number is taken from the reply message as everything after the full-width colon '：';
		// for a message "...：12345" that gives "12345". Without a colon, indexOf gives -1 and the
		// whole message is kept.
		String msg = api("applyToCreateOrg", "org_name", name).get("msg").getAsString();
		// Takes the first organisation of the list, so the new one has to come first, as it does
		// for a user with no other organisation.
		String id = api("getOrgList").getAsJsonArray("data").get(0).getAsJsonObject().get("org_id").getAsString();
		return new String[] { id, msg.substring(msg.indexOf('：') + 1), name };
	}

	/** A new vehicle of the logged-in user; returns its id. */
	static String newVehicle(String plate) {
		String id = UUID.randomUUID().toString();
		api("saveVehicles", "vehicle_id", id, "vehicle_number_type", "1002", "vehicle_number", plate);
		return id;
	}

	/** A new user "李四" who applied to the organisation and was approved by its creator (logged in again after). */
	static String joinedMember(String orgId, String creator) {
		String member = newUser();
		// The application has to be made while logged in as the new member, and the approval while
		// logged in as the creator.
		logIn(member);
		api("applyToJoinOrg", "org_id", orgId, "user_name", "李四");
		logIn(creator);
		// Handles the first message with action "3001" using "300101", so the member's application
		// has to be the first such message.
		api("handleOrgMessage", "org_message_id", api("getOrgMessageList", "org_message_action", "3001")
				.getAsJsonArray("data").get(0).getAsJsonObject().get("org_message_id").getAsString(),
				"org_message_handle", "300101");
		// On return the creator, not the member, is logged in.
		return member;
	}

	/** The user's vehicles, then organisations, into the local database, as the org screens fetch them. */
	static void syncLocal() {
		Gson g = new Gson();
		List<VehicleInfo> v = g.fromJson(api("getVehicleList").get("data"), new TypeToken<List<VehicleInfo>>() {}.getType());
		new VehicleService(RuntimeEnvironment.getApplication()).saveServerVehicleInfoList2DB(v);
		List<OrgInfo> o = g.fromJson(api("getOrgList").get("data"), new TypeToken<List<OrgInfo>>() {}.getType());
		// The local organisation list is emptied before the server's list is saved, so
		// organisations that are gone from the server also disappear locally.
		new OrgService(RuntimeEnvironment.getApplication()).emptyAndSaveServerOrgList2Db(o);
	}

	/** Row i of a list, made by the list's own adapter (so with the row's own listeners). */
	static View row(ListView list, int i) {
		// Each call builds a new row, so two calls give two different views; clicks on the
		// returned row reach the listeners the adapter attached.
		return list.getAdapter().getView(i, null, list);
	}

	/** The row of a message list whose title is title. */
	private static View titled(ListView list, String title) {
		// There is no end condition, so the title must be in the list; the matching row is built
		// once more for the return value.
		for (int i = 0;; i++) {
			if (text(row(list, i), R.id.tv_message_title).equals(title)) {
				return row(list, i);
			}
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void idle() {
		// Runs the tasks posted to the main looper, so dialogs and started activities take effect
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the activity an intent names (a started screen followed), up to resumed. */
	static Activity open(Intent i) {
		try {
			// The class comes from the intent's component, so only explicit intents can be
			// followed; a missing class fails the test as an AssertionError.
			return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The team page as Settings "联盟" opens it without an organisation (FunctionTabActivity, tag keeper). */
	private static ActivityController<FunctionTabActivity> teamPage() {
		return Robolectric.buildActivity(FunctionTabActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FunctionTabActivity.class).putExtra("tag", "keeper")).setup();
	}

	private static MainTabActivity mainTab(int tab) {
		// Idling after the click lets the tab switch finish before the caller uses the screen.
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(tab).performClick();
		idle();
		return main;
	}

	// O1, O2: with no organisation the team page offers to create one; the new one opens on its own page
	@Test
	public void o1o2CreateOrganisationFromTeamPage() {
		loggedInUser();
		FunctionTabActivity tab = teamPage().get();
		waitUntil(() -> shown(tab, R.id.rl_no_org));
		tab.findViewById(R.id.btn_creat_orgs).performClick();
		Intent open = shadowOf(tab).getNextStartedActivityForResult().intent;
		Activity create = open(open);
		// Confirming with no name entered must leave the create screen open.
		create.findViewById(R.id.btn_dialog_ok).performClick();
		idle();
		assertFalse(create.isFinishing());
		String name = "车队" + System.nanoTime();
		((TextView) create.findViewById(R.id.et_name_create)).setText(name);
		create.findViewById(R.id.btn_dialog_ok).performClick();
		waitUntil(create::isFinishing);
		// The result is delivered by hand; the team page then finishes and starts the new
		// organisation's own page.
		shadowOf(tab).receiveResult(open, Activity.RESULT_OK, shadowOf(create).getResultIntent());
		assertTrue(tab.isFinishing());
		Activity page = open(shadowOf(tab).getNextStartedActivity());
		waitUntil(() -> text(page, R.id.tv_title).equals(name));
		assertEquals("1001", api("getOrgList").getAsJsonArray("data").get(0).getAsJsonObject().get("user_type").getAsString());
	}

	// O3, O4: a user finds an organisation by its number, applies to join, then cancels the application
	@Test
	public void o3o4ApplyToJoinThenCancel() {
		loggedInUser();
		String[] org = newOrg();
		// A fresh user has no organisation, so the team page shows the create and join choices.
		logIn(newUser());
		ActivityController<FunctionTabActivity> c = teamPage();
		FunctionTabActivity tab = c.get();
		waitUntil(() -> shown(tab, R.id.rl_no_org));
		tab.findViewById(R.id.btn_join_orgs).performClick();
		Activity join = open(shadowOf(tab).getNextStartedActivity());
		TextView search = join.findViewById(R.id.searchtext_search);
		search.setText(org[1]);
		// Pressing Enter in the search box starts the search by number.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ListView list = join.findViewById(R.id.lv_result);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		View r = row(list, 0);
		assertEquals(org[2] + "(" + org[1] + ")", text(r, R.id.tv_org_name));
		r.findViewById(R.id.btn_apply).performClick();
		// As on the create screen, confirming before a name is entered keeps the join screen open.
		join.findViewById(R.id.btn_dialog_ok).performClick();
		idle();
		assertFalse(join.isFinishing());
		((TextView) join.findViewById(R.id.et_name)).setText("李四");
		join.findViewById(R.id.btn_dialog_ok).performClick();
		waitUntil(join::isFinishing);
		// Pausing and resuming the team page is what makes it show the pending application.
		c.pause().resume();
		waitUntil(() -> shown(tab, R.id.rl_no_org_with_apply));
		assertEquals("您已申请加入" + org[2], text(tab, R.id.tv_apply_1));
		tab.findViewById(R.id.btn_cancel_apply_org).performClick();
		waitUntil(() -> shown(tab, R.id.rl_no_org));
		assertEquals("已取消申请", ShadowToast.getTextOfLatestToast());
		// After cancelling, the applicant belongs to no organisation on the server.
		assertEquals(0, api("getOrgList").getAsJsonArray("data").size());
	}

	// O5, O7: the creator's team page (after it showed notices) lists messages and the settings button; reading one
	// greys it, and an application is approved
	@Test
	public void o5o7ReadMessageAndApproveApplication() {
		String creator = loggedInUser();
		String[] org = newOrg();
		String user = newUser();
		logIn(user);
		api("applyToJoinOrg", "org_id", org[0], "user_name", "李四");
		logIn(creator);
		// The page first opens with "msg" set to "notice"; the test waits for the organisation
		// layout and for the latest dialog to close, then sets "union" and resumes so that the
		// message list loads.
		App.instance.save("msg", "notice");
		ActivityController<FunctionTabActivity> c = teamPage();
		FunctionTabActivity tab = c.get();
		waitUntil(() -> shown(tab, R.id.rl_org) && !ShadowDialog.getLatestDialog().isShowing());
		App.instance.save("msg", "union");
		c.pause().resume();
		ListView list = tab.findViewById(R.id.lv_org_message);
		// Two messages are expected: the member's application and the creation approval notice in
		// row 1.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertTrue(shown(tab, R.id.btn_org_setting));
		// Unread titles are black and read ones light grey; the row is built again after reading
		// so that its new colour shows.
		int black = tab.getResources().getColor(R.color.black), grey = tab.getResources().getColor(R.color.lightgray);
		View notice = row(list, 1);
		assertEquals("组织审核通过", text(notice, R.id.tv_message_title));
		assertEquals(black, ((TextView) notice.findViewById(R.id.tv_message_title)).getCurrentTextColor());
		notice.performClick();
		assertTrue(shown(tab, R.id.rl_detail_bg));
		// The notice's detail text includes the organisation number.
		assertTrue(text(tab.findViewById(R.id.rl_detail_bg), R.id.tv_message_content).contains(org[1]));
		tab.findViewById(R.id.btn_bar_back2).performClick();
		waitUntil(() -> !shown(tab, R.id.rl_detail_bg));
		assertEquals(grey, ((TextView) row(list, 1).findViewById(R.id.tv_message_title)).getCurrentTextColor());
		assertEquals("0", api("getNewMsgNums").getAsJsonObject("data").get("msg_num").getAsString());
		row(list, 0).performClick();
		// The application row opens a separate screen rather than the inline detail.
		Activity apply = open(shadowOf(tab).getNextStartedActivity());
		// The expected text uses full-width parentheses around the applicant's id.
		assertEquals("李四（" + user + "）申请加入" + org[2], text(apply, R.id.tv_title_apply));
		apply.findViewById(R.id.agree_apply).performClick();
		waitUntil(apply::isFinishing);
		assertEquals("已同意申请", ShadowToast.getTextOfLatestToast());
		logIn(user);
		// The approval is checked from the applicant's side, as their status in the first
		// organisation.
		assertEquals("1002", api("getOrgList").getAsJsonArray("data").get(0).getAsJsonObject().get("status").getAsString());
	}

	// O6, O8: the number an administrator invited (server data file) accepts the invitation from the system
	// messages, which then offer the organisation's settings and no answer buttons for another message; its
	// notice with a link opens in the web view
	@Test
	public void o6o8AcceptInvitationAndOpenNoticeLink() {
		String phone = "13700000001";
		api("sendRegisterCode", "mobile_number", phone, "purpose", "register");
		api("register", "mobile_number", phone, "password", "123456",
				"validate_code", AppTestSupport.server().lastCode(phone, "register"));
		logIn(phone);
		// Adds a message of type "5001" for the first organisation this number belongs to, so the
		// system list holds three messages.
		AppTestSupport.server().message(phone, api("getOrgList").getAsJsonArray("data").get(0).getAsJsonObject()
				.get("org_id").getAsString(), "5001", "车辆提醒", "请按时保养车辆");
		MainTabActivity main = mainTab(R.id.tab_rb_violation);
		main.findViewById(R.id.rel_msg_system).performClick();
		Activity msgs = open(shadowOf(main).getNextStartedActivity());
		ListView list = msgs.findViewById(R.id.lv_org_message);
		waitUntil(() -> list.getAdapter().getCount() == 3);
		titled(list, "组织邀请").performClick();
		assertEquals("示例车队邀请您加入", text(msgs.findViewById(R.id.rl_detail_bg), R.id.tv_message_content));
		msgs.findViewById(R.id.btn_message_ok).performClick();
		// The toast comes from the asynchronous accept request, so it is polled for.
		waitUntil(() -> "已加入示例车队".equals(ShadowToast.getTextOfLatestToast()));
		waitUntil(() -> shown(msgs, R.id.btn_org_setting));
		titled(list, "车辆提醒").performClick();
		// The reminder message offers neither accept nor reject.
		assertFalse(shown(msgs, R.id.btn_message_ok));
		assertFalse(shown(msgs, R.id.btn_message_reject));
		assertEquals("1002", api("getOrgList").getAsJsonArray("data").get(0).getAsJsonObject().get("status").getAsString());
		main.findViewById(R.id.rel_msg_notice).performClick();
		Activity notices = open(shadowOf(main).getNextStartedActivity());
		ListView list2 = notices.findViewById(R.id.lv_org_message);
		waitUntil(() -> list2.getAdapter().getCount() == 3);
		titled(list2, "出车须知").performClick();
		// A notice with a link opens a web screen, built from the intent the notices screen
		// started.
		Activity web = open(shadowOf(notices).getNextStartedActivity());
		assertEquals("https://www.example.com/", shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	// O14, O5: the messages tab counts unread messages; its two lists page ten messages at a time, also after
	// a visit to Settings "联盟"
	@Test
	public void o14o5MessagesTabCountsAndPaging() {
		String creator = loggedInUser();
		// Settings "联盟" is visited before the organisation exists, so the paging is checked after
		// that visit.
		mainTab(R.id.tab_rb_settings).findViewById(R.id.rl_union).performClick();
		String[] org = newOrg();
		// Ten new users each log in and apply, giving the creator ten unread applications.
		for (int i = 0; i < 10; i++) {
			logIn(newUser());
			api("applyToJoinOrg", "org_id", org[0], "user_name", "申请人" + i);
		}
		logIn(creator);
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		waitUntil(() -> "10".equals(text(main, R.id.msg_system_count)));
		assertEquals("1", text(main, R.id.msg_notice_count));
		// Both lists hold eleven messages and must behave the same: ten on the first page, then
		// one more after "more", after which the button hides.
		for (int entry : new int[] { R.id.rel_msg_system, R.id.rel_msg_notice }) {
			main.findViewById(entry).performClick();
			Activity msgs = open(shadowOf(main).getNextStartedActivity());
			ListView list = msgs.findViewById(R.id.lv_org_message);
			waitUntil(() -> list.getAdapter().getCount() == 10);
			assertTrue(shown(msgs, R.id.btn_more));
			msgs.findViewById(R.id.btn_more).performClick();
			waitUntil(() -> list.getAdapter().getCount() == 11);
			assertEquals("组织审核通过", text(row(list, 10), R.id.tv_message_title));
			assertFalse(shown(msgs, R.id.btn_more));
		}
	}

	/** Settings "联盟" with a local organisation: the page it opens. */
	private static Activity orgPageFromSettings(Class<? extends Activity> expected) {
		MainTabActivity main = mainTab(R.id.tab_rb_settings);
		main.findViewById(R.id.rl_union).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		// The page opened depends on the user's role: the creator and a member each get their own
		// page class.
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return open(i);
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	// O9: the creator opens the organisation from Settings "联盟" and deletes it
	@Test
	public void o9DeleteMyOrganisation() {
		loggedInUser();
		String[] org = newOrg();
		// Settings "联盟" decides which page to open from the local database, so it has to be synced
		// first.
		syncLocal();
		Activity page = orgPageFromSettings(OrganizationMyOpActivity.class);
		assertEquals(org[2], text(page, R.id.tv_title));
		page.findViewById(R.id.btn_out_org).performClick();
		confirm();
		waitUntil(page::isFinishing);
		assertEquals("组织已解散", ShadowToast.getTextOfLatestToast());
		// Dissolving removes the organisation both locally and on the server.
		assertEquals(0, new OrgService(page).getAllOrg().size());
		assertEquals(0, api("getOrgList").getAsJsonArray("data").size());
	}

	// O10: a member opens the organisation from Settings "联盟" and leaves it
	@Test
	public void o10LeaveOrganisation() {
		String creator = loggedInUser();
		String[] org = newOrg();
		// joinedMember returns with the creator logged in, so the member is logged in here.
		logIn(joinedMember(org[0], creator));
		syncLocal();
		Activity page = orgPageFromSettings(OrganizationOpActivity.class);
		page.findViewById(R.id.btn_out_org).performClick();
		confirm();
		waitUntil(page::isFinishing);
		assertEquals("已退出组织", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new OrgService(page).getAllOrg().size());
		assertEquals(0, api("getOrgList").getAsJsonArray("data").size());
	}

	// O11 (entry hidden, started directly, for the second of two local organisations): blocking a vehicle takes it
	// out of the organisation, unblocking returns it
	@Test
	public void o11BlockAndUnblockVehicle() {
		loggedInUser();
		String org = newOrg()[0];
		newVehicle("苏A11111");
		syncLocal();
		List<OrgInfo> orgs = new Gson().fromJson(api("getOrgList").get("data"), new TypeToken<List<OrgInfo>>() {}.getType());
		// A second local organisation is put first, so the real one is second in the local list;
		// the screen gets it through the org_id extra. The lenient JSON with single quotes is
		// accepted by Gson's fromJson.
		orgs.add(0, new Gson().fromJson("{org_id:'x1',org_name:'另一车队',status:'1002',user_type:'1003',vehicle_list:[]}", OrgInfo.class));
		OrgService local = new OrgService(RuntimeEnvironment.getApplication());
		local.emptyAndSaveServerOrgList2Db(orgs);
		Activity a = open(new Intent(RuntimeEnvironment.getApplication(), BlockVihicleActivity.class).putExtra("org_id", org));
		ListView list = a.findViewById(R.id.lv_vehicle);
		String[] toasts = { a.getString(R.string.block_vehicle_success), a.getString(R.string.unblock_vehicle_success) };
		// Pass 0 turns the unchecked switch on (block) and expects no vehicles in the
		// organisation; pass 1 turns it off (unblock) and expects the one vehicle back, both on
		// the server and locally.
		for (int i = 0; i < 2; i++) {
			// The row is rebuilt on each pass, so the switch shows the current blocked state.
			Switch s = row(list, 0).findViewById(R.id.swt_block_vehicle);
			assertEquals(i == 1, s.isChecked());
			s.setChecked(i == 0);
			String toast = toasts[i];
			waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(i, api("getOrgList").getAsJsonArray("data").get(0).getAsJsonObject()
					.getAsJsonArray("vehicle_list").size());
			assertEquals(i, local.getOrgById(org).getVehicleOrgList().size());
		}
	}

	// O12, O13: Settings "邀请好友" shares the company on WeChat, or sends it by SMS to picked contacts (in two
	// parts, the text being longer than one)
	@Test
	public void o12o13InviteByWeChatAndSms() {
		loggedInUser();
		// The long company name makes the invitation text too long for one SMS part, so the
		// message is sent in two parts.
		String name = "南京市玄武区顺达物流运输有限公司" + System.nanoTime();
		api("applyToCreateOrg", "org_name", name);
		syncLocal();
		// Registers the test contacts provider, so the contact list has rows to pick from.
		Robolectric.buildContentProvider(AppTestSupport.Contacts.class).create(ContactsContract.AUTHORITY);
		MainTabActivity main = mainTab(R.id.tab_rb_settings);
		main.findViewById(R.id.rl_yaoqing).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.methed_weixin).performClick();
		// The share goes through a chooser; the actual send intent is its EXTRA_INTENT.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("请加入公司：" + name));
		main.findViewById(R.id.rl_yaoqing).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.methed_duanxin).performClick();
		Activity calls = open(shadowOf(main).getNextStartedActivity());
		calls.findViewById(R.id.btn_sure).performClick();
		assertEquals("请先选择联系人", ShadowToast.getTextOfLatestToast());
		row((ListView) calls.findViewById(R.id.list_call), 0).performClick();
		calls.findViewById(R.id.btn_sure).performClick();
		Activity send = open(shadowOf(calls).getNextStartedActivity());
		// The SMS service is prepared only after the send screen is open and just before sending.
		AppTestSupport.smsService();
		send.findViewById(R.id.btn_dialog_ok).performClick();
		ShadowSmsManager.TextMultipartParams sms = ((ShadowSmsManager) Shadow.extract(SmsManager.getDefault()))
				.getLastSentMultipartTextMessageParams();
		assertEquals("13800000001", sms.getDestinationAddress());
		assertEquals(2, sms.getParts().size());
		assertTrue(String.join("", sms.getParts()).endsWith("请加入公司：" + name));
		assertEquals("短信已发送", ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());
	}
}
