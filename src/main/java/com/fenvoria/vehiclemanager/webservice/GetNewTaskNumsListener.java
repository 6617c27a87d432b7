package com.fenvoria.vehiclemanager.webservice;

/**
 * 获取新任务数
 */
public interface GetNewTaskNumsListener {
	
	public void onTokenExpired();

	/**
	 * Only one count, comMsgNum, is passed, and it arrives as a string.
	 */
	public void onSuccess(String code, String msg,String comMsgNum);

	public void onError(String code, String msg);
}
