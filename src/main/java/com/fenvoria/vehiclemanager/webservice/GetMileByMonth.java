package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.MonthMeliInfo;

import java.util.List;

/**
 * 车辆按月里程统计
 */
public interface GetMileByMonth {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed monthly entries next to code and msg.
	 */
	public void onSuccess(String code, String msg, List<MonthMeliInfo> resultObject);

	public void onError(String code, String msg);
}
