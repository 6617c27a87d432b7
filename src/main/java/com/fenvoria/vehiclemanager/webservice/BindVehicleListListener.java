package com.fenvoria.vehiclemanager.webservice;

/**
 * 绑定车辆
 */
public interface BindVehicleListListener {
	
	/**
	 * Expired tokens are signalled here, not through onError.
	 */
	public void onTokenExpired();

	public void onSuccess(String cmdName, String result);

	public void onError(String cmdName, String result);
}
