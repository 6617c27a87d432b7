/*
 * Callbacks for expired token, success or error; success and error both get code and message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 删除车辆
 */
public interface DeleteVehicleListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
