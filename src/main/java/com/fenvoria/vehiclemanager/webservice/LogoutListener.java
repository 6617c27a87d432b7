package com.fenvoria.vehiclemanager.webservice;

/**
 * 退出登录
 */
public interface LogoutListener {

	/**
	 * There is no onTokenExpired callback, only success and error.
	 */
	public void onSuccess(String cmdName, String result);

	public void onError(String cmdName, String result);
}
