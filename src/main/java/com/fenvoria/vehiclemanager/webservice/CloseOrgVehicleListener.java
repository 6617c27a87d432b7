package com.fenvoria.vehiclemanager.webservice;

/**
 * 车辆关停
 */
public interface CloseOrgVehicleListener {
	
	/**
	 * Expired tokens are signalled separately from other failures.
	 */
	public void onTokenExpired();

	public void onSuccess(String cmdName, String result);

	public void onError(String cmdName, String result);
}
