/*
 * Callbacks for one request: token expired, success or error, the last two with code and message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 申请创建机构
 */
public interface ApplyToCreateOrgListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
