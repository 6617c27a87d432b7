/*
 * Runs the task jobs through the real task, detail, create and picker screens and the function
 * hub, after each setUp has logged in a user and created a fresh org. Tasks are seeded straight
 * through api with task, and each test then opens TaskActivity with openTasks. openTasks blocks
 * until the counts have loaded, and newTaskList reaches into the first pager page. Child screens
 * are built from the intents that the parent recorded. Picker results go back by hand through
 * receiveResult, because Robolectric does not return them on its own. Server state is then checked
 * again through api.
 */
package com.fenvoria.vehiclemanager;

import static com.fenvoria.vehiclemanager.AppTestSupport.api;
import static com.fenvoria.vehiclemanager.AppTestSupport.logIn;
import static com.fenvoria.vehiclemanager.AppTestSupport.loggedInUser;
import static com.fenvoria.vehiclemanager.AppTestSupport.waitUntil;
import static com.fenvoria.vehiclemanager.OrgJobsTest.joinedMember;
import static com.fenvoria.vehiclemanager.OrgJobsTest.newOrg;
import static com.fenvoria.vehiclemanager.OrgJobsTest.newVehicle;
import static com.fenvoria.vehiclemanager.OrgJobsTest.row;
import static com.fenvoria.vehiclemanager.OrgJobsTest.syncLocal;
import static com.fenvoria.vehiclemanager.OrgJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.view.widget.WheelView;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tasks (T1-T8) and the function hub with its task badge (X2), against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

	/**
	 * Set anew for each test: the logged-in user's id and the org that setUp creates.
	 */
	private String me, orgId;

	@Before
	public void setUp() {
		AppTestSupport.server();
		me = loggedInUser();
		orgId = newOrg()[0];
	}

	/** Creates a task for the logged-in user (as its manager) and returns its id. */
	private String task(String title) {
		// Each task gets its own vehicle, whose plate comes from the title. hashCode % 90000 lies
		// between -89999 and 89999, so its absolute value plus 10000 always gives a five-digit
		// number from 10000 to 99999. The same title always gives the same plate.
		api("saveTask", "org_id", orgId, "task_title", title, "task_content", title + "内容", "task_manager", me,
				"vehicle_ids", newVehicle("苏A" + (10000 + Math.abs(title.hashCode() % 90000))));
		// The saved task is found again by title in the full list, so a duplicate title returns
		// the first match. A title that is missing fails with an AssertionError that carries the
		// title.
		for (JsonElement t : api("getTaskList", "last_update_time", "").getAsJsonArray("data")) {
			if (t.getAsJsonObject().get("task_title").getAsString().equals(title)) {
				return t.getAsJsonObject().get("task_id").getAsString();
			}
		}
		throw new AssertionError(title);
	}

	private static ListView newTaskList(TaskActivity a) {
		ViewPager pager = a.findViewById(R.id.pager);
		// Page 0 is the new-task tab, which t1 confirms by matching its row count to "新任务(2)". Its
		// fragment view must already exist, so this only works after openTasks has waited.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.lv_task);
	}

	private static TaskActivity openTasks() {
		TaskActivity a = Robolectric.buildActivity(TaskActivity.class).setup().get();
		// The all-tasks label gains a "(n)" count only after the list has loaded, so a "(" marks
		// that the screen is ready.
		waitUntil(() -> text(a, R.id.tv_all_task).contains("("));
		return a;
	}

	// T1: the task screen lists new, ongoing and all tasks with their counts
	@Test
	public void t1SeeMyTasksByTab() {
		task("送货");
		task("装车");
		// Confirming the third task with operation type 1001 moves it out of the new tab. The
		// counts are then 2 new, 1 ongoing and 3 in all.
		api("confirmTask", "task_id", task("巡检"), "operation_type", "1001");
		TaskActivity a = openTasks();
		assertEquals("新任务(2)", text(a, R.id.tv_new_task));
		assertEquals("进行中(1)", text(a, R.id.tv_ongoing_task));
		assertEquals("全部任务(3)", text(a, R.id.tv_all_task));
		ListView list = newTaskList(a);
		assertEquals(2, list.getAdapter().getCount());
		// The two new rows can come in either order, so the regex accepts both concatenations.
		assertTrue((text(row(list, 0), R.id.tv_task_name) + text(row(list, 1), R.id.tv_task_name)).matches("送货装车|装车送货"));
	}

	// T3, T4, T5: a task's details, accepting it, then completing it
	@Test
	public void t3t4t5DetailsAcceptThenComplete() {
		String id = task("送货");
		TaskActivity a = openTasks();
		ListView list = newTaskList(a);
		list.performItemClick(row(list, 0), 0, 0);
		// The detail intent is captured once and replayed for each step, so each pass builds a new
		// detail screen that reflects the current server state.
		Intent detail = shadowOf(a).getNextStartedActivity();
		// The steps must run in this order: the button reads "接受" until the task is accepted and
		// "完成" after that. Each step also names its toast and the task_status the server must
		// report afterwards.
		for (String[] step : new String[][] { { "接受", "任务已接受", "1002" }, { "完成", "任务已完成", "1003" } }) {
			Activity d = OrgJobsTest.open(detail);
			waitUntil(() -> text(d, R.id.task_leader).length() > 0);
			assertEquals(me, text(d, R.id.task_leader));
			assertEquals("任务详情：  送货内容", text(d, R.id.task_detail));
			assertEquals(step[0], text(d, R.id.btn_bar_save));
			d.findViewById(R.id.btn_bar_save).performClick();
			waitUntil(d::isFinishing);
			assertEquals(step[1], ShadowToast.getTextOfLatestToast());
			assertEquals(step[2], api("getTaskDetail", "task_id", id).getAsJsonObject("data").get("task_status").getAsString());
		}
	}

	// T6, T7, T8: a creator makes a task from the task screen, picking leader, helper, vehicle and times
	@Test
	public void t6t7t8CreateTaskWithPickers() {
		// This second member of the org is used at the end to log in and check that the helper
		// sees the new task.
		String helper = joinedMember(orgId, me);
		newVehicle("苏A66666");
		syncLocal();
		TaskActivity tasks = openTasks();
		View plus = tasks.findViewById(R.id.brn_creat_task);
		assertEquals(View.VISIBLE, plus.getVisibility());
		plus.performClick();
		Activity create = OrgJobsTest.open(shadowOf(tasks).getNextStartedActivity());
		// Submitting before any field is filled must be stopped by the title check.
		create.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入任务标题", ShadowToast.getTextOfLatestToast());
		((TextView) create.findViewById(R.id.tv_subject)).setText("送货到江宁");
		((TextView) create.findViewById(R.id.tv_content)).setText("上午十点前");
		// Only the leader and vehicle pickers are checked for a refusal when nothing is chosen.
		// The helper picker passes null, so that check is skipped for it.
		pick(create, R.id.rel_task_leader, me, "请先选择联系人");
		pick(create, R.id.rel_task_helper, "李四", null);
		pick(create, R.id.rel_task_che, "苏A66666", "请先选择车辆");
		assertEquals(me, text(create, R.id.tvt_leader));
		assertEquals("李四", text(create, R.id.tvt_contactors));
		assertEquals("苏A66666", text(create, R.id.tvt_che));
		for (int row : new int[] { R.id.rel_task_start_time, R.id.rel_task_end_time }) {
			create.findViewById(row).performClick();
			Dialog date = ShadowDialog.getLatestDialog();
			if (row == R.id.rel_task_end_time) {
				((WheelView) date.findViewById(R.id.year)).setCurrentItem(1);
			}
			date.findViewById(R.id.date_select_ok).performClick();
		}
		int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
		assertTrue(text(create, R.id.tv_begin_time).startsWith(year + "-"));
		assertTrue(text(create, R.id.tv_end_time).startsWith((year + 1) + "-"));
		create.findViewById(R.id.btn_submit).performClick();
		waitUntil(create::isFinishing);
		assertEquals("任务创建成功", ShadowToast.getTextOfLatestToast());
		ListView list = newTaskList(openTasks());
		assertEquals("送货到江宁", text(row(list, 0), R.id.tv_task_name));
		// Once logged in as the helper, getTaskNums must count exactly the one task that was just
		// created.
		logIn(helper);
		assertEquals(1, api("getTaskNums").get("data").getAsInt());
	}

	/**
	 * Opens a picker from the create screen, confirms once with nothing chosen (expecting the toast, if
	 * given), picks the row showing name and hands the result back.
	 */
	private static void pick(Activity create, int rowId, String name, String emptyToast) {
		// The picker is started for a result. Its request intent is kept so that the result can be
		// matched back to it at the end.
		create.findViewById(rowId).performClick();
		Intent open = shadowOf(create).getNextStartedActivityForResult().intent;
		Activity picker = OrgJobsTest.open(open);
		ListView list = picker.findViewById(R.id.list_call);
		// Rows load asynchronously, so the test waits for at least one before confirming or
		// clicking.
		waitUntil(() -> list.getAdapter().getCount() > 0);
		if (emptyToast != null) {
			picker.findViewById(R.id.btn_sure).performClick();
			assertEquals(emptyToast, ShadowToast.getTextOfLatestToast());
		}
		// Every row whose call_name equals name is clicked, so duplicates are all toggled. If no
		// row matches, the picker confirms with nothing selected.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View r = row(list, i);
			if (text(r, R.id.call_name).equals(name)) {
				r.performClick();
			}
		}
		picker.findViewById(R.id.btn_sure).performClick();
		assertTrue(picker.isFinishing());
		// The picker's result intent is passed to the create screen's onActivityResult with
		// RESULT_OK, which is how the chosen name reaches its label.
		shadowOf(create).receiveResult(open, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	// X2, T2: the function hub shows the new-task count from the server and opens its six entries
	@Test
	public void x2t2FunctionHubWithTaskBadge() {
		task("送货");
		task("巡检");
		Activity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// The keeper tab holds the function hub. Its badge view may not be inflated yet, so the
		// wait below checks for null before it reads the text.
		main.findViewById(R.id.tab_rb_keeper).performClick();
		waitUntil(() -> main.findViewById(R.id.tv_task_count) != null
				&& "2".equals(text(main, R.id.tv_task_count)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_task_count).getVisibility());
		// entries and screens are paired by index. Each click must start exactly the screen at the
		// same position.
		int[] entries = { R.id.rel_viol, R.id.rel_fuel, R.id.rel_task, R.id.rel_mile, R.id.rel_monitor, R.id.rel_charging };
		Class<?>[] screens = { ActivityVoilList.class, FunctionTabActivity.class, TaskActivity.class,
				ActivityMileageAdd.class, ActivityVehicheStatu.class, com.fenvoria.vehiclemanager.map.MainActivity.class };
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
