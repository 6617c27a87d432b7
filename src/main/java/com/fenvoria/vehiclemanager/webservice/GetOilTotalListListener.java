package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.OilTotalListItem;

import java.util.List;

/**
 * 获取加油统计记录
 */
public interface GetOilTotalListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed totals next to code and msg.
	 */
	public void onSuccess(String code, String msg,List<OilTotalListItem> resultObject);

	public void onError(String code, String msg);
}
