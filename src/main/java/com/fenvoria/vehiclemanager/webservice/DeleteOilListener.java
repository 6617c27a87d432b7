/*
 * Three callbacks: expired token, success, and error, the last two with code and message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 删除加油记录
 */
public interface DeleteOilListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
