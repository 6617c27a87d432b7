/*
 * Holds the access token string read from the login response.
 */
package com.fenvoria.vehiclemanager.bean;

/**
 * 登录返回的令牌
 */
public class AccessToken {
	private String access_token;

	public String getAccess_token() {
		return access_token;
	}
}
