package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.OrgSearchInfo;

import java.util.List;

/**
 * 根据机构码获取机构列表
 */
public interface GetOrgByNoListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the matching organizations next to the raw result.
	 */
	public void onSuccess(String cmdName, String result, List<OrgSearchInfo> resultObject);

	public void onError(String cmdName, String result);
}
