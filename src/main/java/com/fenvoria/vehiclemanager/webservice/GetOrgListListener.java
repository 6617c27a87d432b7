package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.OrgInfo;

import java.util.List;

/**
 * 获取机构列表
 */
public interface GetOrgListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed organizations next to the raw result.
	 */
	public void onSuccess(String cmdName, String result, List<OrgInfo> resultObject);

	public void onError(String cmdName, String result);
}
