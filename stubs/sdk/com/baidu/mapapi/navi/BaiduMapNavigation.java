// Stand-in for the Baidu Map SDK (not served by any registry): navigation is handed to the Baidu Map
// app, which is never installed here, so openBaiduMapNavi always throws and getLatestBaiduMapApp does
// nothing.
package com.baidu.mapapi.navi;

import android.content.Context;

public class BaiduMapNavigation {

	public static void openBaiduMapNavi(NaviPara para, Context context)
			throws BaiduMapAppNotSupportNaviException {
		throw new BaiduMapAppNotSupportNaviException("百度地图app未安装");
	}

	public static void getLatestBaiduMapApp(Context context) {
	}
}
