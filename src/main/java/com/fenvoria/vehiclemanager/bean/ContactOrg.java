/*
 * Plain holder of a contact's id, name and login id, plus a local int selection flag; every field
 * has a getter and a setter.
 */
package com.fenvoria.vehiclemanager.bean;

/**
 * 联系人（组织成员）；选择车辆时也用它表示一辆车。
 */
public class ContactOrg {
	private String user_id;
	private String user_name;
	// 手机号
	private String login_id;
	// 本地选中标记：0 未选，1 已选
	private int type;

	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public String getLogin_id() {
		return login_id;
	}
	public void setLogin_id(String login_id) {
		this.login_id = login_id;
	}
	/**
	 * Returns the flag last set with setType, or 0 on a new object.
	 */
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
