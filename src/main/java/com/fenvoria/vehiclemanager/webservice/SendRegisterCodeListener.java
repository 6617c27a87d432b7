/*
 * Success and error callbacks, each with code and message, and no token-expiry callback.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 注册码申请
 */
public interface SendRegisterCodeListener {

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
