// Stand-in for the Baidu Map SDK (not served by any registry): the map of one MapView. It draws no map;
// it keeps the overlays, listeners, my-location settings and map status the app sets, and shows the
// info window's view as a child of the MapView.
package com.baidu.mapapi.map;

import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private final MapView mMapView;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private InfoWindow mInfoWindow;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnMapClickListener mOnMapClickListener;
	private boolean mMyLocationEnabled;
	private MyLocationConfiguration mMyLocationConfiguration;
	private MyLocationData mMyLocationData;
	private float mZoom = 12;
	private LatLng mTarget;

	BaiduMap(MapView mapView) {
		mMapView = mapView;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay();
		mOverlays.add(overlay);
		return overlay;
	}

	/**
	 * Removes every overlay.
	 */
	public void clear() {
		mOverlays.clear();
	}

	/**
	 * Shows the window's view over the map, in place of any window shown before.
	 */
	public void showInfoWindow(InfoWindow infoWindow) {
		hideInfoWindow();
		mInfoWindow = infoWindow;
		mMapView.addView(infoWindow.mView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	public void hideInfoWindow() {
		if (mInfoWindow != null) {
			mMapView.removeView(mInfoWindow.mView);
			mInfoWindow = null;
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		mMyLocationConfiguration = configuration;
	}

	public void setMyLocationData(MyLocationData data) {
		mMyLocationData = data;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (!Float.isNaN(update.mZoom)) {
			mZoom = update.mZoom;
		}
		if (update.mTarget != null) {
			mTarget = update.mTarget;
		}
	}
}
