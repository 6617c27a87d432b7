package com.fenvoria.vehiclemanager.webservice;

/**
 * 离开机构
 */
public interface OrgOutListener {
	
	/**
	 * Expired tokens are signalled here, not through onError.
	 */
	public void onTokenExpired();

	public void onSuccess(String cmdName, String result);

	public void onError(String cmdName, String result);
}
