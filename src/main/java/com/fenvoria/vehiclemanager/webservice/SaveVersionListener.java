/*
 * Callbacks for an expired token, success or error; success and error carry code and message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 版本更新日志
 */
public interface SaveVersionListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
