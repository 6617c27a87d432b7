package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.AccessToken;

/**
 * 登录
 */
public interface LoginListener {

	/**
	 * accessToken is passed alongside code and msg. There is no token-expiry callback.
	 */
	public void onSuccess(String code, String msg, AccessToken accessToken);

	public void onError(String code, String msg);
}
