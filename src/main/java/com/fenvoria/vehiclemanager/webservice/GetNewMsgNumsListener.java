/*
 * Success also carries two counts, comMsgNum and msgNum, as strings next to the code and message.
 */
package com.fenvoria.vehiclemanager.webservice;

/**
 * 获取新消息数
 */
public interface GetNewMsgNumsListener {
	
	public void onTokenExpired();

	public void onSuccess(String code, String msg,String comMsgNum, String msgNum);

	public void onError(String code, String msg);
}
