package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.OrgSearchInfo;

import java.util.List;

/**
 * 根据机构码获取机构列表
 */
public interface GetOrgByNoListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the matching organizations next to code and msg.
	 */
	public void onSuccess(String code, String msg, List<OrgSearchInfo> resultObject);

	public void onError(String code, String msg);
}
