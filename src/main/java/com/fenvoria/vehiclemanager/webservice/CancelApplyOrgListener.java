/*
 * Callbacks for an expired token, for success and for error; the last two receive code and
 * message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 取消机构申请
 */
public interface CancelApplyOrgListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
