package com.fenvoria.vehiclemanager.webservice;

/**
 * 版本更新日志
 */
public interface SaveVersionListener {
	
	/**
	 * Token expiry is reported separately from ordinary errors.
	 */
	public void onTokenExpired();

	public void onSuccess(String cmdName, String result);

	public void onError(String cmdName, String result);
}
