package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.IdentityInfo;

import java.util.List;

/**
 * 获取个人身份信息
 */
public interface GetIdentityListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed identities next to the raw result string.
	 */
	public void onSuccess(String cmdName, String result, List<IdentityInfo> resultObject);

	public void onError(String cmdName, String result);
}
