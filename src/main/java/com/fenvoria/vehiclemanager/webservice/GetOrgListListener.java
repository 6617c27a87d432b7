package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.OrgInfo;

import java.util.List;

/**
 * 获取机构列表
 */
public interface GetOrgListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed organizations next to code and msg.
	 */
	public void onSuccess(String code, String msg, List<OrgInfo> resultObject);

	public void onError(String code, String msg);
}
