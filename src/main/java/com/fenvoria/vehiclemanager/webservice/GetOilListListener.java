package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.OilListItem;

import java.util.List;

/**
 * 获取加油记录
 */
public interface GetOilListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed records next to the raw result string.
	 */
	public void onSuccess(String cmdName, String result,List<OilListItem> resultObject);

	public void onError(String cmdName, String result);
}
