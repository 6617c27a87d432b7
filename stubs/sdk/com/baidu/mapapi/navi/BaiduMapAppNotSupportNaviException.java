// Stand-in for the Baidu Map SDK (not served by any registry): thrown when no Baidu Map app can
// navigate, which is always the case here.
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends Exception {

	public BaiduMapAppNotSupportNaviException(String message) {
		super(message);
	}
}
