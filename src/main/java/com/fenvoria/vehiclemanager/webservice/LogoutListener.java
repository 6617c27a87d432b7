/*
 * Only success and error callbacks, each with code and message; there is no token-expiry callback.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 退出登录
 */
public interface LogoutListener {

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
