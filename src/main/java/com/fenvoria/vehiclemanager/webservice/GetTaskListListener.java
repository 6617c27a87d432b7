package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.TaskInfo;

import java.util.List;

/**
 * 获取任务列表
 */
public interface GetTaskListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed tasks next to code and msg.
	 */
	public void onSuccess(String code, String msg, List<TaskInfo> resultObject);

	public void onError(String code, String msg);
}
