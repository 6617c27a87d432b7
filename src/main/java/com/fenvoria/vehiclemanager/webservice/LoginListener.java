package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.AccessToken;

/**
 * 登录
 */
public interface LoginListener {

	/**
	 * accessToken is passed alongside the raw result. There is no token-expiry callback.
	 */
	public void onSuccess(String cmdName, String result, AccessToken accessToken);

	public void onError(String cmdName, String result);
}
