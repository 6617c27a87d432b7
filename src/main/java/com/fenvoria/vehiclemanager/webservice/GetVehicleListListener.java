package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.VehicleInfo;

import java.util.List;

/**
 * 获取车辆列表
 */
public interface GetVehicleListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed vehicles next to code and msg.
	 */
	public void onSuccess(String code, String msg, List<VehicleInfo> resultObject);

	public void onError(String code, String msg);
}
