package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.map.Station;

import java.util.List;

/**
 * 获取充电设施列表
 */
public interface GetChargingListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed stations next to code and msg.
	 */
	public void onSuccess(String code, String msg, List<Station> resultObject);

	public void onError(String code, String msg);
}
