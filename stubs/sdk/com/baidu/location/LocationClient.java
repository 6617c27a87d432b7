// Stand-in for the Baidu Location SDK (not served by any registry): there is no location device, so the
// fix comes from JVM system properties vehiclemanager.location.lat, vehiclemanager.location.lng and
// vehiclemanager.location.addr (defaults: a point in Nanjing); the street and street number are split
// from the address. Fixes are delivered on the main thread: one on start() (repeated every scan span
// of at least 1000 ms until stop()) and one per requestLocation().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationClient {

	/** Province/city/district prefix, street, house number. */
	private static final Pattern ADDRESS = Pattern.compile("(.*[省市区县])?(.*?)(\\d+号)?");

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final Runnable mDeliver = new Runnable() {
		@Override
		public void run() {
			deliver();
		}
	};

	private final Runnable mScan = new Runnable() {
		@Override
		public void run() {
			deliver();
			if (mOption.mScanSpan >= 1000) {
				mHandler.postDelayed(this, mOption.mScanSpan);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	/**
	 * Starts delivering fixes; does nothing if already started.
	 */
	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		mHandler.post(mScan);
	}

	/**
	 * Stops delivering fixes, dropping those not delivered yet.
	 */
	public void stop() {
		mStarted = false;
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Asks for one more fix.
	 *
	 * @return 0 when a fix is coming, 1 when the client is not started
	 */
	public int requestLocation() {
		if (!mStarted) {
			return 1;
		}
		mHandler.post(mDeliver);
		return 0;
	}

	private void deliver() {
		double lat = Double.parseDouble(System.getProperty("vehiclemanager.location.lat", "32.0603"));
		double lng = Double.parseDouble(System.getProperty("vehiclemanager.location.lng", "118.7969"));
		String addr = System.getProperty("vehiclemanager.location.addr", "江苏省南京市玄武区中山路1号");
		Matcher m = ADDRESS.matcher(addr);
		m.matches();
		String number = m.group(3) == null ? "" : m.group(3);
		BDLocation location = new BDLocation(lat, lng, 30f, addr, m.group(2), number);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(location);
		}
	}
}
