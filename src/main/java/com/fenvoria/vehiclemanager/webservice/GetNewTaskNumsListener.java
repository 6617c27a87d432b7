package com.fenvoria.vehiclemanager.webservice;

/**
 * 获取新任务数
 */
public interface GetNewTaskNumsListener {
	
	public void onTokenExpired();

	/**
	 * Only one count, taskNum, is passed, and it arrives as a string.
	 */
	public void onSuccess(String code, String msg,String taskNum);

	public void onError(String code, String msg);
}
