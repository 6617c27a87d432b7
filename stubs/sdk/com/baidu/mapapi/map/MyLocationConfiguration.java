// Stand-in for the Baidu Map SDK (not served by any registry): how the map shows the user's own
// position.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	public enum LocationMode {
		NORMAL
	}

	final LocationMode mLocationMode;
	final boolean mEnableDirection;
	final BitmapDescriptor mCustomMarker;

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
		mLocationMode = mode;
		mEnableDirection = enableDirection;
		mCustomMarker = customMarker;
	}
}
