package com.fenvoria.vehiclemanager;

import static com.fenvoria.vehiclemanager.AppTestSupport.field;
import static com.fenvoria.vehiclemanager.AppTestSupport.waitUntil;
import static com.fenvoria.vehiclemanager.OrgJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.fenvoria.vehiclemanager.map.MainActivity;
import com.fenvoria.vehiclemanager.map.MainTestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Charging stations (P1, P2), from the replacement server's data file around the location stand-in's fix. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

	@Before
	public void setUp() {
		AppTestSupport.server();
	}

	// P1: stations near the fix become markers; a tap shows name, status, poles and distance; "导航" offers the map app
	@Test
	public void p1ChargingStationsNearMe() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		BaiduMap map = a.mMapView.getMap();
		List<?> markers = (List<?>) field(BaiduMap.class, map, "mOverlays");
		waitUntil(() -> markers.size() == 5);
		assertEquals(14f, (float) field(BaiduMap.class, map, "mZoom"), 0);
		((BaiduMap.OnMarkerClickListener) field(BaiduMap.class, map, "mOnMarkerClickListener")).onMarkerClick((Marker) markers.get(0));
		assertEquals("玄武湖充电站", text(a.mMapView, R.id.station_name));
		assertEquals("占用", text(a.mMapView, R.id.station_status));
		assertEquals("6", text(a.mMapView, R.id.column_count));
		assertEquals("1.21", text(a.mMapView, R.id.station_distance));
		a.mMapView.findViewById(R.id.startNavi).performClick();
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您尚未安装百度地图app或app版本过低，点击确认安装？", shadowOf(offer).getMessage().toString());
	}

	// P2 (nothing starts it, started directly): the test screen fetches the stations through the web service
	@Test
	public void p2TestScreenFetchesStations() {
		MainTestActivity a = Robolectric.buildActivity(MainTestActivity.class).setup().get();
		waitUntil(() -> ((List<?>) field(MainTestActivity.class, a, "stationlist")).size() == 5);
	}
}
