package com.fenvoria.vehiclemanager.webservice;

import com.fenvoria.vehiclemanager.bean.VersionInfo;

/**
 * 新版本检测
 */
public interface CheckVersionListener {

	/**
	 * vInfo is passed alongside code and msg. There is no token-expiry callback.
	 */
	public void onSuccess(String code, String msg, VersionInfo vInfo);

	public void onError(String code, String msg);
}
