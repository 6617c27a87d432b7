/*
 * Read-only holder of an organization as the server sends it: id, name, membership status code,
 * the user's role code and the list of its vehicle ids.
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

/**
 * 组织机构
 */
public class OrgInfo {
	private String org_id;
	private String org_name;
	// 1001 被邀请，1002 已加入，1003 申请中
	private String status;
	// 1001 创建者，1002 管理者，1003 成员
	private String user_type;
	// 组织的车辆ID
	private List<String> vehicle_list;

	public String getOrg_id() {
		return org_id;
	}
	public String getOrg_name() {
		return org_name;
	}
	public String getStatus() {
		return status;
	}
	public String getUser_type() {
		return user_type;
	}
	public List<String> getVehicle_list() {
		return vehicle_list;
	}
}
