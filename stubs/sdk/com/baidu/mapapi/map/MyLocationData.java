// Stand-in for the Baidu Map SDK (not served by any registry): the user's own position as the map
// shows it.
package com.baidu.mapapi.map;

public class MyLocationData {

	final float mAccuracy;
	final float mDirection;
	final double mLatitude;
	final double mLongitude;

	MyLocationData(Builder b) {
		mAccuracy = b.mAccuracy;
		mDirection = b.mDirection;
		mLatitude = b.mLatitude;
		mLongitude = b.mLongitude;
	}

	public static class Builder {

		private float mAccuracy;
		private float mDirection;
		private double mLatitude;
		private double mLongitude;

		public Builder accuracy(float accuracy) {
			mAccuracy = accuracy;
			return this;
		}

		public Builder direction(float direction) {
			mDirection = direction;
			return this;
		}

		public Builder latitude(double latitude) {
			mLatitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			mLongitude = longitude;
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData(this);
		}
	}
}
