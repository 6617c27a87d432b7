package com.fenvoria.vehiclemanager.util;

import android.content.Context;

/**
 * Network check of the task screens.
 */
public class NetUtil {

	/**
	 * True if the active network is connected (Util.isConnected).
	 */
	public static boolean isConnnected(Context context) {
		return Util.isConnected(context);
	}
}
