/*
 * Success and error callbacks, each given a code and message, with no token-expiry callback.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 找回密码
 */
public interface FindPasswordListener {

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
