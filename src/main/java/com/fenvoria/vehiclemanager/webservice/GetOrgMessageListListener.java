package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.OrgMessageInfo;

import java.util.List;

/**
 * 获取机构消息列表
 */
public interface GetOrgMessageListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed messages next to code and msg.
	 */
	public void onSuccess(String code, String msg, List<OrgMessageInfo> resultObject);

	public void onError(String code, String msg);
}
