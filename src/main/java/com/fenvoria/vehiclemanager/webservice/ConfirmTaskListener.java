/*
 * Reports token expiry, or a success or error result with code and message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 确认任务
 */
public interface ConfirmTaskListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
