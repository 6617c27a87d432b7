/*
 * Carries one attachment URL, read through its only getter.
 */
package com.fenvoria.vehiclemanager.bean;

/**
 * 行驶证照片
 */
public class IdentityInfo {
	private String attach_url;

	public String getAttach_url() {
		return attach_url;
	}
}
