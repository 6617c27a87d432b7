/*
 * OrmLite entity of the local "org" table: organization id as primary key, name, membership status
 * and user role codes kept as text, the owning login name, and a foreign collection of VehicleOrg
 * rows.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * 组织机构表
 *
 */
@DatabaseTable(tableName = "org")
public class Org {

	@DatabaseField(id = true)
	private String org_id;//组织ID

	@DatabaseField
	private String org_name;//组织名称

	/**
	 * 1001 被邀请，1002 已加入，1003 申请中。
	 */
	@DatabaseField
	private String status;//状态

	/**
	 * 1001 创建者，1002 管理者，1003 成员。
	 */
	@DatabaseField
	private String user_type;//用户类型

	/**
	 * Stored but has no getter here, so it is read back only through queries.
	 */
	@DatabaseField
	private String login_name;//用户账户

	@ForeignCollectionField
	private Collection<VehicleOrg> vehicleOrgList;//机构对应车辆关系表

	public String getOrg_id() {
		return org_id;
	}

	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}

	public String getOrg_name() {
		return org_name;
	}

	public void setOrg_name(String org_name) {
		this.org_name = org_name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUser_type() {
		return user_type;
	}

	public void setUser_type(String user_type) {
		this.user_type = user_type;
	}

	public void setLogin_name(String login_name) {
		this.login_name = login_name;
	}

	/**
	 * Null on an Org built with new until a DAO loads it or setVehicleOrgList assigns one.
	 */
	public Collection<VehicleOrg> getVehicleOrgList() {
		return vehicleOrgList;
	}

	public void setVehicleOrgList(Collection<VehicleOrg> vehicleOrgList) {
		this.vehicleOrgList = vehicleOrgList;
	}
}
