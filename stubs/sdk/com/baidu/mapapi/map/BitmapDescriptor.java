// Stand-in for the Baidu Map SDK (not served by any registry): the image of a marker, kept as the
// drawable resource id it came from.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	private int mResId;

	BitmapDescriptor(int resId) {
		mResId = resId;
	}

	/**
	 * Releases the image; the descriptor no longer names a drawable.
	 */
	public void recycle() {
		mResId = 0;
	}
}
