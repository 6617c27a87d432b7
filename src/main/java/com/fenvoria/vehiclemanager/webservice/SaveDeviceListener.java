/*
 * Reports an expired token, or success or error, each with the server's code and message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 保存客户端设备信息
 */
public interface SaveDeviceListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
