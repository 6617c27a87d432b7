// Stand-in for the Baidu Map SDK (not served by any registry): something added to the map, with the
// extra-info Bundle the app attaches to it.
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Overlay {

	private Bundle mExtraInfo;

	public Bundle getExtraInfo() {
		return mExtraInfo;
	}

	public void setExtraInfo(Bundle extraInfo) {
		mExtraInfo = extraInfo;
	}
}
