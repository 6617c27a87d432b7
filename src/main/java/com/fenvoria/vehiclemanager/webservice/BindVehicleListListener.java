/*
 * Reports an expired token, or success or error, each carrying the server's code and message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 绑定车辆
 */
public interface BindVehicleListListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
