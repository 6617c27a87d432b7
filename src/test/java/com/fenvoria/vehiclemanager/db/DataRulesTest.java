/*
 * Tests the local data services for vehicles, mileage, tasks, organisations and organisation
 * messages against Robolectric's SQLite database, feeding them lists that Gson parses from
 * server-shaped JSON. setUp saves a login name first, because synced vehicles are stamped with it
 * and task and message queries filter on it. Tests that later switch to a second number check that
 * rows stored under the first then drop out of those queries. Each test runs a service through a
 * sync, queries, updates and deletes, and compares id lists, so row order is checked along with
 * membership.
 */
package com.fenvoria.vehiclemanager.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.fenvoria.vehiclemanager.bean.MonthMeliInfo;
import com.fenvoria.vehiclemanager.bean.OrgInfo;
import com.fenvoria.vehiclemanager.bean.OrgMessageInfo;
import com.fenvoria.vehiclemanager.bean.TaskInfo;
import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.db.bean.Mileage;
import com.fenvoria.vehiclemanager.db.bean.OrgMessage;
import com.fenvoria.vehiclemanager.db.bean.Task;
import com.fenvoria.vehiclemanager.db.bean.TaskAttachment;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.dao.TaskAttachmentDao;
import com.fenvoria.vehiclemanager.db.dao.VehicleOrgDao;
import com.fenvoria.vehiclemanager.db.service.MileageService;
import com.fenvoria.vehiclemanager.db.service.OrgMessageService;
import com.fenvoria.vehiclemanager.db.service.OrgService;
import com.fenvoria.vehiclemanager.db.service.TaskService;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The local-data rules the screens rest on, through db/service on a real SQLite database. Server
 * data is built from the JSON the server sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataRulesTest {

	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// The web service is initialised with the context before the login name is saved, so the
		// name is in place before any service call that reads it.
		VehicleManagerWebService.init(ctx);
		VehicleManagerWebService.saveLoginName("13800000001");
	}

	/**
	 * Gson builds whatever the Type describes, so the caller's T must match the TypeToken passed
	 * in.
	 */
	private static <T> List<T> json(String text, Type type) {
		return new Gson().fromJson(text, type);
	}

	private static VehicleInfo vehicleInfo(String id, String number) {
		VehicleInfo vi = new VehicleInfo();
		vi.setVehicle_id(id);
		vi.setVehicle_number(number);
		return vi;
	}

	/**
	 * Keeps the query's row order, so an assertion on the result checks order as well as content.
	 */
	private static <T> List<String> ids(List<T> rows, Function<T, String> id) {
		return rows.stream().map(id).collect(Collectors.toList());
	}

	@Test
	public void serverVehiclesReplaceLocalOnesUnderTheLoginNameAndOnlyUnownedAreUnbound() {
		VehicleService vs = new VehicleService(ctx);
		Vehicle local = new Vehicle();
		local.setVehicle_id("v0");
		// A vehicle with an empty login name is one that getUnBindVehicleList returns.
		local.setLogin_name("");
		vs.saveVehicle(local);
		assertEquals(Arrays.asList("v0"), ids(vs.getUnBindVehicleList(), Vehicle::getVehicle_id));

		// The sync replaces the stored vehicles: v0 disappears, and v1 and v2 carry the saved
		// login name, so no unbound vehicle is left.
		vs.saveServerVehicleInfoList2DB(Arrays.asList(vehicleInfo("v1", "京A12345"), vehicleInfo("v2", "京B00001")));

		assertEquals(Arrays.asList("v1", "v2"), ids(vs.getAllVehicle(), Vehicle::getVehicle_id));
		assertEquals("13800000001", vs.getVehicleById("v1").getLogin_name());
		assertTrue(vs.getUnBindVehicleList().isEmpty());
	}

	@Test
	public void updatingAVehicleNotYetStoredStoresIt() {
		VehicleService vs = new VehicleService(ctx);
		Vehicle v = new Vehicle();
		v.setVehicle_id("v9");
		v.setVehicle_number("京C00009");
		// v9 was never saved, so this update has to insert it.
		vs.updateVehicle(v);
		assertEquals("京C00009", vs.getVehicleById("v9").getVehicle_number());
	}

	@Test
	public void mileageIsReadByMonthAndPlateAndReplacedBySync() {
		MileageService ms = new MileageService(ctx);
		Type type = new TypeToken<List<MonthMeliInfo>>() {}.getType();
		// May holds m1 for plate 京A12345 and m2 for plate 京B00001; June holds only m3 for 京A12345.
		List<MonthMeliInfo> data = json("[{\"month\":\"2025-05\",\"mil_month_list\":["
				+ "{\"mileage_id\":\"m1\",\"vehicle_id\":\"v1\",\"vehicle_no\":\"京A12345\",\"mileage\":\"100\",\"date\":\"2025-05-02\"},"
				+ "{\"mileage_id\":\"m2\",\"vehicle_id\":\"v2\",\"vehicle_no\":\"京B00001\",\"mileage\":\"200\",\"date\":\"2025-05-03\"}]},"
				+ "{\"month\":\"2025-06\",\"mil_month_list\":["
				+ "{\"mileage_id\":\"m3\",\"vehicle_id\":\"v1\",\"vehicle_no\":\"京A12345\",\"mileage\":\"300\",\"date\":\"2025-06-01\"}]}]",
				type);
		ms.emptyAndSaveServerMileageList2Db(data);

		// The query is filtered by both month and plate, so m2, which is also in May, is left out.
		List<Mileage> may = ms.getMileageMonth("2025-05", "京A12345");
		assertEquals(1, may.size());
		assertEquals("2025-05-02", may.get(0).getDate());
		assertEquals("100", may.get(0).getMileage());
		assertEquals(1, ms.getMileageMonth("2025-06", "京A12345").size());

		// A sync with only the June list empties the whole table first, which removes every May
		// row.
		ms.emptyAndSaveServerMileageList2Db(data.subList(1, 2));
		assertTrue(ms.getMileageMonth("2025-05", "京A12345").isEmpty());
		ms.deleteMileage("m3");
		assertTrue(ms.getMileageMonth("2025-06", "京A12345").isEmpty());
	}

	@Test
	public void tasksAreListedByStatusForTheLoginNameAndSyncDropsTheirAttachments() {
		TaskService ts = new TaskService(ctx);
		Type type = new TypeToken<List<TaskInfo>>() {}.getType();
		// org_id points at no stored organisation; the statuses split the tasks into new (1001),
		// ongoing (1002) and other (1003).
		ts.emptyAndSaveServerTaskList2DB(json("["
				+ "{\"task_id\":\"t1\",\"org_id\":\"nowhere\",\"task_status\":\"1001\",\"update_time\":\"2025-05-01 08:00:00\"},"
				+ "{\"task_id\":\"t2\",\"org_id\":\"nowhere\",\"task_status\":\"1002\",\"update_time\":\"2025-05-02 08:00:00\"},"
				+ "{\"task_id\":\"t3\",\"org_id\":\"nowhere\",\"task_status\":\"1001\",\"update_time\":\"2025-05-03 08:00:00\"},"
				+ "{\"task_id\":\"t4\",\"org_id\":\"nowhere\",\"task_status\":\"1003\",\"update_time\":\"2025-05-04 08:00:00\"}]", type));

		// Lists come back newest update_time first: t3 from the 3rd comes before t1 from the 1st.
		assertEquals(Arrays.asList("t3", "t1"), ids(ts.getNewTaskList(), Task::getTask_id));
		assertEquals(Arrays.asList("t2"), ids(ts.getOngoingTaskList(), Task::getTask_id));
		assertEquals(Arrays.asList("t4", "t2", "t3", "t1"), ids(ts.getAllTaskList(), Task::getTask_id));

		Task t1 = ts.getTaskById("t1");
		t1.setTask_status("1002");
		ts.updateTask(t1);
		// After the update t1 is ongoing but still follows t2, so the order still follows the
		// synced update_time.
		assertEquals(Arrays.asList("t2", "t1"), ids(ts.getOngoingTaskList(), Task::getTask_id));

		TaskAttachment ta = new TaskAttachment();
		ta.setTask_attachment_id("a1");
		// The attachment links to t1 through setTask, which is how it appears in t1's attachment
		// list.
		ta.setTask(t1);
		TaskAttachmentDao attachments = new TaskAttachmentDao(ctx);
		attachments.save(ta);
		assertEquals(1, ts.getTaskById("t1").getTaskAttachmentList().size());

		VehicleManagerWebService.saveLoginName("13900000002");
		// Under a different login name, none of the stored tasks are listed.
		assertTrue(ts.getAllTaskList().isEmpty());
		ts.emptyAndSaveServerTaskList2DB(new ArrayList<TaskInfo>());
		// An empty sync still deletes the attachments, even for tasks stored under the other login
		// name.
		assertTrue(attachments.GetAll().isEmpty());
	}

	@Test
	public void orgSyncKeepsVehicleLinksAndUserTypeAndDeleteAllOrgClearsThem() {
		// v1 has to be stored first so that the organisation's vehicle_list entry can link to it.
		new VehicleService(ctx).saveServerVehicleInfoList2DB(Arrays.asList(vehicleInfo("v1", "京A12345")));
		OrgService os = new OrgService(ctx);
		Type type = new TypeToken<List<OrgInfo>>() {}.getType();
		os.emptyAndSaveServerOrgList2Db(json("[{\"org_id\":\"o1\",\"org_name\":\"车队\",\"status\":\"1002\","
				+ "\"user_type\":\"1002\",\"vehicle_list\":[\"v1\"]}]", type));

		assertEquals("车队", os.getAllOrg().get(0).getOrg_name());
		// The sync copies the organisation's user_type onto the web service as well.
		assertEquals("1002", VehicleManagerWebService.getUser_type());
		assertEquals("v1", os.getOrgById("o1").getVehicleOrgList().iterator().next().getVehicle().getVehicle_id());

		os.deleteAllOrg();
		assertTrue(os.getAllOrg().isEmpty());
		// deleteAllOrg also removes the vehicle-to-organisation link rows, not just the
		// organisations.
		assertTrue(new VehicleOrgDao(ctx).GetAll().isEmpty());
		assertNull(os.getOrgById("o1"));
	}

	@Test
	public void orgMessagesAreUpsertedByIdAndReadMarksDecideUnread() {
		OrgMessageService ms = new OrgMessageService(ctx);
		Type type = new TypeToken<List<OrgMessageInfo>>() {}.getType();
		// n1 and n2 arrive unread and n3 arrives read.
		ms.saveServerOrgMessageList2Db(json("["
				+ "{\"org_message_id\":\"n1\",\"org_message_action\":\"1001\",\"is_read\":\"N\",\"update_time\":\"2025-05-01 08:00:00\"},"
				+ "{\"org_message_id\":\"n2\",\"org_message_action\":\"4001\",\"is_read\":\"N\",\"update_time\":\"2025-05-02 08:00:00\"},"
				+ "{\"org_message_id\":\"n3\",\"org_message_action\":\"2001\",\"is_read\":\"Y\",\"update_time\":\"2025-05-03 08:00:00\"}]",
				type));
		assertEquals(Arrays.asList("n1", "n2"), ids(ms.getUnreadOrgMessageList(), OrgMessage::getOrg_message_id));

		// Sending n1 again, now read and with a newer time, updates the existing row instead of
		// adding a second one.
		ms.saveServerOrgMessageList2Db(json("[{\"org_message_id\":\"n1\",\"org_message_action\":\"1001\","
				+ "\"is_read\":\"Y\",\"update_time\":\"2025-05-04 08:00:00\"}]", type));
		// Sorted newest first: n1 now dated the 4th, then n3, then n2.
		assertEquals(Arrays.asList("n1", "n3", "n2"), ids(ms.getOrgMessageListOrderByTimeD(), OrgMessage::getOrg_message_id));
		assertEquals(Arrays.asList("n2"), ids(ms.getUnreadOrgMessageList(), OrgMessage::getOrg_message_id));

		// Deletes messages whose action is in the comma list; n2's action 4001 is not in it, so n2
		// survives.
		ms.deleteAllOrgMessage("1001,2001,3001,5001");
		assertEquals(Arrays.asList("n2"), ids(ms.getOrgMessageList(), OrgMessage::getOrg_message_id));
		VehicleManagerWebService.saveLoginName("13900000002");
		// Unread messages are scoped to the login name, so switching numbers empties the list.
		assertTrue(ms.getUnreadOrgMessageList().isEmpty());
	}
}
