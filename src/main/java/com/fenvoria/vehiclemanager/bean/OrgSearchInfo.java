/*
 * Read-only holder of an organization found by its shown number: its id, name and that number.
 */
package com.fenvoria.vehiclemanager.bean;

/**
 * 按编号查到的组织
 */
public class OrgSearchInfo {
	private String org_id;
	private String org_name;
	// 组织编号
	private String org_show_no;

	public String getOrg_id() {
		return org_id;
	}
	public String getOrg_name() {
		return org_name;
	}
	public String getOrg_show_no() {
		return org_show_no;
	}
}
