package com.fenvoria.vehiclemanager.webservice;

/**
 * 取消机构申请
 */
public interface CancelApplyOrgListener {
	
	/**
	 * Token expiry has a dedicated callback apart from onError.
	 */
	public void onTokenExpired();

	public void onSuccess(String cmdName, String result);

	public void onError(String cmdName, String result);
}
