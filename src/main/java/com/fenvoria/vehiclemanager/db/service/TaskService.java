/*
 * Keeps the local Task table in step with the server and reads tasks for the logged-in user. A
 * refresh deletes every stored task. It then copies each TaskInfo into a Task stamped with the
 * current login name and linked to an Org looked up by id, and saves them all. The list reads pass
 * the current login name to TaskDao, while updateTask and getTaskById work on a single task.
 */
package com.fenvoria.vehiclemanager.db.service;

import android.content.Context;

import com.fenvoria.vehiclemanager.bean.TaskInfo;
import com.fenvoria.vehiclemanager.db.bean.Task;
import com.fenvoria.vehiclemanager.db.dao.OrgDao;
import com.fenvoria.vehiclemanager.db.dao.TaskAttachmentDao;
import com.fenvoria.vehiclemanager.db.dao.TaskDao;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.List;

public class TaskService {
	private Context mContext;

	private TaskDao mTaskDao;
	private TaskAttachmentDao mTaskAttachmentDao;
	private OrgDao mOrgDao;

	public TaskService(Context context) {
		mContext = context;
		mTaskDao = new TaskDao(context);
		mTaskAttachmentDao = new TaskAttachmentDao(context);
		mOrgDao = new OrgDao(context);
	}

	public void deleteAllTask() {
		// Removes every task in the table regardless of login name, clearing each task's
		// attachment collection first.
		List<Task> taskList = mTaskDao.GetAll();
		for (Task t : taskList) {
			t.getTaskAttachmentList().clear();
			mTaskDao.delete(t);
		}
	}

	public void emptyAndSaveServerTaskList2DB(List<TaskInfo> data) {

		deleteAllTask();

		List<Task> taskList = new ArrayList<Task>();

		for (TaskInfo ti : data) {
			Task task = new Task();
			task.setTask_id(ti.getTask_id());
			// The Org comes from the local OrgDao, so organisations should be stored before tasks
			// are refreshed for this link to resolve.
			task.setOrg(mOrgDao.getById(ti.getOrg_id()));
			task.setLogin_name(VehicleManagerWebService.getLoginName());
			task.setTask_title(ti.getTask_title());
			task.setTask_content(ti.getTask_content());
			task.setTask_manager(ti.getTask_manager());
			task.setTask_helper(ti.getTask_helper());
			task.setTask_begin_time(ti.getTask_begin_time());
			task.setTask_end_time(ti.getTask_end_time());
			task.setTask_status(ti.getTask_status());
			task.setUpdate_time(ti.getUpdate_time());
			task.setVehicle_nos(ti.getVehicle_nos());

			taskList.add(task);
		}

		for (Task t : taskList) {
			mTaskDao.save(t);
		}

	}

	public List<Task> getNewTaskList() {
		return mTaskDao.getNewTaskListByLoginName(VehicleManagerWebService
				.getLoginName());
	}

	public void updateTask(Task task) {
		mTaskDao.saveOrUpdate(task);
	}

	public List<Task> getOngoingTaskList() {
		return mTaskDao
				.getOngoingTaskListByLoginName(VehicleManagerWebService
						.getLoginName());
	}

	public List<Task> getAllTaskList() {
		return mTaskDao.GetByLoginName(VehicleManagerWebService.getLoginName());
	}

	/**
	 * Looks up by id alone, without the login-name filter the list reads apply.
	 */
	public Task getTaskById(String id) {
		return mTaskDao.getById(id);
	}
}
