package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.TaskInfo;

/**
 * 获取任务明细
 */
public interface GetTaskDetailListener {
	
	public void onTokenExpired();

	/**
	 * info carries the single parsed task next to the raw result.
	 */
	public void onSuccess(String cmdName, String result, TaskInfo info);

	public void onError(String cmdName, String result);
}
