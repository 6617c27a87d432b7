// Stand-in for the Baidu Map SDK (not served by any registry): a change of the map's zoom level or
// centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {

	/** New zoom level, or NaN to keep the current one. */
	final float mZoom;
	/** New centre, or null to keep the current one. */
	final LatLng mTarget;

	MapStatusUpdate(float zoom, LatLng target) {
		mZoom = zoom;
		mTarget = target;
	}
}
