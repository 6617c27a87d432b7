package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.ContactOrg;

import java.util.List;

/**
 * 获取机构人员列表
 */
public interface GetContactListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed contacts next to code and msg.
	 */
	public void onSuccess(String code, String msg, List<ContactOrg> resultObject);

	public void onError(String code, String msg);
}
