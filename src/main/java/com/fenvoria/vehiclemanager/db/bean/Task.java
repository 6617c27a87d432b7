/*
 * OrmLite entity of the local "task" table, keyed by task_id, holding the task's texts, people,
 * times, text status code, update time and plate numbers. The org field is stored as the org's id
 * in the org_id column; with foreignAutoRefresh, reading a task also loads that Org row.
 * Attachments come from a foreign collection of TaskAttachment rows.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * 任务表
 *
 */
@DatabaseTable(tableName = "task")
public class Task {

	@DatabaseField(id = true)
	private String task_id;//任务ID

	/**
	 * 本地组织表中按 org_id 查到的组织，查不到时为 null。
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "org_id")
	private Org org;//组织

	/**
	 * Stored without a getter in this class, so only queries read it back.
	 */
	@DatabaseField
	private String login_name;//用户账户

	@DatabaseField
	private String task_title;//任务标题

	@DatabaseField
	private String task_content;//任务内容

	@DatabaseField
	private String task_manager;//负责人

	@DatabaseField
	private String task_helper;//协助人

	@DatabaseField
	private String task_begin_time;//开始时间

	@DatabaseField
	private String task_end_time;//结束时间

	/**
	 * 1001 未确认，1002 进行中，1003 已完成，1004 已取消（文本）。
	 */
	@DatabaseField
	private String task_status;//任务状态

	@DatabaseField
	private String update_time;//更新时间

	@DatabaseField
	private String vehicle_nos;//车牌号

	@ForeignCollectionField
	private Collection<TaskAttachment> taskAttachmentList;//任务图片表

	public String getTask_id() {
		return task_id;
	}

	public void setTask_id(String task_id) {
		this.task_id = task_id;
	}

	/**
	 * Only the org's id is written to the org_id column when the task is saved; the other Org
	 * fields live in the org table.
	 */
	public void setOrg(Org org) {
		this.org = org;
	}

	public void setLogin_name(String login_name) {
		this.login_name = login_name;
	}

	public String getTask_title() {
		return task_title;
	}

	public void setTask_title(String task_title) {
		this.task_title = task_title;
	}

	public String getTask_content() {
		return task_content;
	}

	public void setTask_content(String task_content) {
		this.task_content = task_content;
	}

	public String getTask_manager() {
		return task_manager;
	}

	public void setTask_manager(String task_manager) {
		this.task_manager = task_manager;
	}

	public void setTask_helper(String task_helper) {
		this.task_helper = task_helper;
	}

	public String getTask_begin_time() {
		return task_begin_time;
	}

	public void setTask_begin_time(String task_begin_time) {
		this.task_begin_time = task_begin_time;
	}

	public String getTask_end_time() {
		return task_end_time;
	}

	public void setTask_end_time(String task_end_time) {
		this.task_end_time = task_end_time;
	}

	/**
	 * The status is text, so compare it with equals against codes such as "1003", not as a number.
	 */
	public String getTask_status() {
		return task_status;
	}

	public void setTask_status(String task_status) {
		this.task_status = task_status;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	public String getVehicle_nos() {
		return vehicle_nos;
	}

	public void setVehicle_nos(String vehicle_nos) {
		this.vehicle_nos = vehicle_nos;
	}

	/**
	 * Null on a Task made with new; it has no setter, so only OrmLite fills it when loading a row.
	 */
	public Collection<TaskAttachment> getTaskAttachmentList() {
		return taskAttachmentList;
	}
}
