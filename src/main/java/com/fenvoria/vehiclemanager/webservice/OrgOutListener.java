/*
 * Callbacks for token expiry, success and error; success and error carry code and message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 离开机构
 */
public interface OrgOutListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
