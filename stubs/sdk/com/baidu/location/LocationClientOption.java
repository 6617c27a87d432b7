// Stand-in for the Baidu Location SDK (not served by any registry): the settings of a LocationClient;
// only the scan span changes what the stand-in client does.
package com.baidu.location;

public class LocationClientOption {

	boolean mOpenGps;
	String mAddrType;
	String mCoorType;
	/** Milliseconds between fixes; below 1000 a single fix is delivered. */
	int mScanSpan;

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setAddrType(String addrType) {
		mAddrType = addrType;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}
}
