/*
 * Outcome callbacks for token expiry, success and error; the last two get code and message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 保存加油记录
 */
public interface SaveOilListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
