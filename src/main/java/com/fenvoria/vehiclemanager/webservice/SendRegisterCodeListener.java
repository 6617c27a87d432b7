package com.fenvoria.vehiclemanager.webservice;

/**
 * 注册码申请
 */
public interface SendRegisterCodeListener {

	/**
	 * There is no onTokenExpired callback, only success and error.
	 */
	public void onSuccess(String cmdName, String result);

	public void onError(String cmdName, String result);
}
