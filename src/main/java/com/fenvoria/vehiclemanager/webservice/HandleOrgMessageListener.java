/*
 * Reports an expired token, or a success or error outcome with code and message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 处理机构消息
 */
public interface HandleOrgMessageListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
