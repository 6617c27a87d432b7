/*
 * Success and error callbacks with code and message; there is no token-expiry callback.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 注册帐号
 */
public interface RegisterListener {

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
