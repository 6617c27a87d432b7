package com.fenvoria.vehiclemanager.webservice;

import android.graphics.Bitmap;

/**
 * 网络图片获取
 */
public interface GetNetBitmapListener {
	
	/**
	 * Unlike the other listeners, no code or msg is passed.
	 */
	public void onSuccess(Bitmap resultObject);
	
	public void onError();
}
