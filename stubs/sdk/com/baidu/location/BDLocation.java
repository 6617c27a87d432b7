// Stand-in for the Baidu Location SDK (not served by any registry): one location fix with its address.
package com.baidu.location;

public class BDLocation {

	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;
	private final String mAddrStr;
	private final String mStreet;
	private final String mStreetNumber;

	BDLocation(double latitude, double longitude, float radius, String addrStr, String street,
			String streetNumber) {
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;
		mAddrStr = addrStr;
		mStreet = street;
		mStreetNumber = streetNumber;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/** Accuracy in metres. */
	public float getRadius() {
		return mRadius;
	}

	public String getAddrStr() {
		return mAddrStr;
	}

	public String getStreet() {
		return mStreet;
	}

	public String getStreetNumber() {
		return mStreetNumber;
	}
}
