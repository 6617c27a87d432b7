package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.VehicheMonitor;

import java.util.List;

/**
 * 获取车辆监控信息
 */
public interface GetVehicheMonitorListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed monitor entries next to code and msg.
	 */
	public void onSuccess(String code, String msg, List<VehicheMonitor> resultObject);

	public void onError(String code, String msg);
}
