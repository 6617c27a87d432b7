package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.TaskInfo;

import java.util.List;

/**
 * 获取任务列表
 */
public interface GetTaskListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed tasks next to the raw result string.
	 */
	public void onSuccess(String cmdName, String result, List<TaskInfo> resultObject);

	public void onError(String cmdName, String result);
}
