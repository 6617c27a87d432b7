package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.OilTotalListItem;

import java.util.List;

/**
 * 获取加油统计记录
 */
public interface GetOilTotalListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed totals next to the raw result string.
	 */
	public void onSuccess(String cmdName, String result,List<OilTotalListItem> resultObject);

	public void onError(String cmdName, String result);
}
