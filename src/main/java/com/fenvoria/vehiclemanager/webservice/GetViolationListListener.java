package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.ViolationInfo;

import java.util.List;

/**
 * 获取违章记录
 */
public interface GetViolationListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed violations next to code and msg.
	 */
	public void onSuccess(String code, String msg,List<ViolationInfo> resultObject);

	public void onError(String code, String msg);
}
