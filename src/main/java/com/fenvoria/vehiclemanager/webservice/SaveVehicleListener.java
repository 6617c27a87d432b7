/*
 * Reports token expiry, or a success or error outcome, with code and message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 保存车辆信息
 */
public interface SaveVehicleListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
