package com.fenvoria.vehiclemanager.util;

import android.content.Context;

/**
 * Network check of the mileage and user info screens.
 */
public class NetworkState {

	/**
	 * True if the active network is connected (Util.isConnected).
	 */
	public static boolean isNetworkConnected(Context context) {
		return Util.isConnected(context);
	}
}
