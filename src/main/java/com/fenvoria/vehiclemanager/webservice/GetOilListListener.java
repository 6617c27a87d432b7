package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.OilListItem;

import java.util.List;

/**
 * 获取加油记录
 */
public interface GetOilListListener {
	
	public void onTokenExpired();

	/**
	 * resultObject carries the parsed records next to code and msg.
	 */
	public void onSuccess(String code, String msg,List<OilListItem> resultObject);

	public void onError(String code, String msg);
}
