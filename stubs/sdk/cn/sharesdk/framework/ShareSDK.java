// Stand-in for ShareSDK (not served by any registry): there is no share service to set up, so initSDK
// does nothing.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
