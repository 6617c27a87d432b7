package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.OrgMessageInfo;

import java.util.List;

/**
 * 获取机构消息列表
 */
public interface GetOrgMessageListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed messages next to the raw result string.
	 */
	public void onSuccess(String cmdName, String result, List<OrgMessageInfo> resultObject);

	public void onError(String cmdName, String result);
}
