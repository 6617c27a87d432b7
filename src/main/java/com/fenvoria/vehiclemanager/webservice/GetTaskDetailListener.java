package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.TaskInfo;

/**
 * 获取任务明细
 */
public interface GetTaskDetailListener {
	
	public void onTokenExpired();

	/**
	 * info carries the single parsed task next to code and msg.
	 */
	public void onSuccess(String code, String msg, TaskInfo info);

	public void onError(String code, String msg);
}
