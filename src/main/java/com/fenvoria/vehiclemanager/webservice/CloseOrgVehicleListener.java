/*
 * Outcome callbacks: token expiry, success or error, the last two given code and message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 车辆关停
 */
public interface CloseOrgVehicleListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
