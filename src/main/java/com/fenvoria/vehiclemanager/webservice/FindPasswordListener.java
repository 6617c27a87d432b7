package com.fenvoria.vehiclemanager.webservice;

/**
 * 找回密码
 */
public interface FindPasswordListener {

	/**
	 * There is no onTokenExpired callback, only success and error.
	 */
	public void onSuccess(String cmdName, String result);

	public void onError(String cmdName, String result);
}
