/*
 * Three callbacks: expired token, success and error, the last two carrying code and message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 保存意见反馈
 */
public interface SaveFeedbackListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
