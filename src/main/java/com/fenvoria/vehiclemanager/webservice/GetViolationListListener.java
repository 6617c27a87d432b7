package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.ViolationInfo;

import java.util.List;

/**
 * 获取违章记录
 */
public interface GetViolationListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed violations next to the raw result string.
	 */
	public void onSuccess(String cmdName, String result,List<ViolationInfo> resultObject);

	public void onError(String cmdName, String result);
}
