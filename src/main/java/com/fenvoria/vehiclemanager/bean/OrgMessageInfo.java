/*
 * Plain data record for one organisation message with its ids, text and display details, each held
 * as a String with a getter and setter. The read and end flags are strings too, so callers test
 * them by comparing text, and any field reads null until its setter runs.
 */
package com.fenvoria.vehiclemanager.bean;

public class OrgMessageInfo {
	// 消息ID
	private String org_message_id;
	// 单位ID
	private String org_id;
	// 标题
	private String org_message_title;
	// 消息内容
	private String org_message_content;
	// 点击动作
	private String org_message_action;
	// 是否阅读
	private String is_read;
	// 更新时间
	private String update_time;
	// 是否终端
	private String is_end;
	// 终端内容路径
	private String url_path;
	
	public String getOrg_message_id() {
		return org_message_id;
	}
	public void setOrg_message_id(String org_message_id) {
		this.org_message_id = org_message_id;
	}
	public String getOrg_id() {
		return org_id;
	}
	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}
	public String getOrg_message_title() {
		return org_message_title;
	}
	public void setOrg_message_title(String org_message_title) {
		this.org_message_title = org_message_title;
	}
	public String getOrg_message_content() {
		return org_message_content;
	}
	public void setOrg_message_content(String org_message_content) {
		this.org_message_content = org_message_content;
	}
	public String getOrg_message_action() {
		return org_message_action;
	}
	public void setOrg_message_action(String org_message_action) {
		this.org_message_action = org_message_action;
	}
	/**
	 * Holds the flag as text; this class does not define which values mean read or unread.
	 */
	public String getIs_read() {
		return is_read;
	}
	public void setIs_read(String is_read) {
		this.is_read = is_read;
	}
	public String getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}
	public String getIs_end() {
		return is_end;
	}
	public void setIs_end(String is_end) {
		this.is_end = is_end;
	}
	/**
	 * Keeps the path as a plain string; nothing here checks or resolves it.
	 */
	public String getUrl_path() {
		return url_path;
	}
	public void setUrl_path(String url_path) {
		this.url_path = url_path;
	}
	
	
	
}
