package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.IdentityInfo;

import java.util.List;

/**
 * 获取个人身份信息
 */
public interface GetIdentityListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed identities next to code and msg.
	 */
	public void onSuccess(String code, String msg, List<IdentityInfo> resultObject);

	public void onError(String code, String msg);
}
