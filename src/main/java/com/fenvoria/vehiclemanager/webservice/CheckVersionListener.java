package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.VersionInfo;

/**
 * 新版本检测
 */
public interface CheckVersionListener {

	/**
	 * vInfo is passed alongside the raw result string. There is no token-expiry callback.
	 */
	public void onSuccess(String cmdName, String result, VersionInfo vInfo);

	public void onError(String cmdName, String result);
}
