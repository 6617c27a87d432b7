/*
 * Holds the latest version number and the installer package address, both as strings.
 */
package com.fenvoria.vehiclemanager.bean;

/**
 * 最新版本
 */
public class VersionInfo {
	private String version_number;
	// 安装包地址
	private String version_address;

	public String getVersion_number() {
		return version_number;
	}
	public String getVersion_address() {
		return version_address;
	}
}
