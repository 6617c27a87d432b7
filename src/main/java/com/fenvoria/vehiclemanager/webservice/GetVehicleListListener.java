package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.VehicleInfo;

import java.util.List;

/**
 * 获取车辆列表
 */
public interface GetVehicleListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed vehicles next to the raw result string.
	 */
	public void onSuccess(String cmdName, String result, List<VehicleInfo> resultObject);

	public void onError(String cmdName, String result);
}
