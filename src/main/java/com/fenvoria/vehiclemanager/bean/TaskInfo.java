/*
 * Read-only holder of a task as received from the server: ids, title, content, the manager and
 * helper, begin and end times, a status code, the update time, plate numbers and a list of
 * attachment strings. Every scalar value stays a string, so callers compare status codes as text,
 * such as "1002".
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

/**
 * 任务
 */
public class TaskInfo {
	private String task_id;
	private String org_id;
	private String task_title;
	private String task_content;
	// 负责人
	private String task_manager;
	// 协助人
	private String task_helper;
	private String task_begin_time;
	private String task_end_time;
	// 1001 未确认，1002 进行中，1003 已完成，1004 已取消
	private String task_status;
	private String update_time;
	// 车牌号
	private String vehicle_nos;

	private List<String> attachment_list;

	public String getTask_id() {
		return task_id;
	}
	public String getOrg_id() {
		return org_id;
	}
	public String getTask_title() {
		return task_title;
	}
	public String getTask_content() {
		return task_content;
	}
	public String getTask_manager() {
		return task_manager;
	}
	public String getTask_helper() {
		return task_helper;
	}
	public String getTask_begin_time() {
		return task_begin_time;
	}
	public String getTask_end_time() {
		return task_end_time;
	}
	/**
	 * Returns the raw code, not a label.
	 */
	public String getTask_status() {
		return task_status;
	}
	public String getUpdate_time() {
		return update_time;
	}
	public String getVehicle_nos() {
		return vehicle_nos;
	}
	public List<String> getAttachment_list() {
		return attachment_list;
	}
}
