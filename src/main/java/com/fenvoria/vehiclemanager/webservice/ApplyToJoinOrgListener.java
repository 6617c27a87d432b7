/*
 * Three outcomes are reported: an expired token, or success or error with a code and message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 自主申请加入机构
 */
public interface ApplyToJoinOrgListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg);

	public void onError(String code, String msg);
}
