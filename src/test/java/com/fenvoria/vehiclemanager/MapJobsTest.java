package com.fenvoria.vehiclemanager;

import static com.fenvoria.vehiclemanager.AppTestSupport.field;
import static com.fenvoria.vehiclemanager.AppTestSupport.waitUntil;
import static com.fenvoria.vehiclemanager.OrgJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.fenvoria.vehiclemanager.map.MainActivity;
import com.fenvoria.vehiclemanager.map.MainTestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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

	// P3: a reply with one station shows it at the closest zoom; after a move of over 1 km a reply without
	// stations centres the map on the new fix
	@Test
	public void p3OneStationThenNone() throws Exception {
		String[] reply = { "{\"code\":\"200\",\"data\":[{\"station_name\":\"新街口充电站\",\"station_status\":1001,"
				+ "\"station_lat\":32.0416,\"station_lng\":118.7841,\"station_discount\":\"\"}]}" };
		HttpServer stations = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		stations.createContext("/", ex -> {
			byte[] b = reply[0].getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		stations.start();
		System.setProperty("vehiclemanager.baseUrl", "http://127.0.0.1:" + stations.getAddress().getPort());
		try {
			MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
			BaiduMap map = a.mMapView.getMap();
			List<?> markers = (List<?>) field(BaiduMap.class, map, "mOverlays");
			waitUntil(() -> markers.size() == 1);
			assertEquals(19f, (float) field(BaiduMap.class, map, "mZoom"), 0);
			reply[0] = "{\"code\":\"200\",\"data\":[]}";
			System.setProperty("vehiclemanager.location.lat", "32.0800");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			waitUntil(markers::isEmpty);
			LatLng centre = (LatLng) field(BaiduMap.class, map, "mTarget");
			assertEquals(32.08, centre.latitude, 1e-9);
			assertEquals(118.7969, centre.longitude, 1e-9);
		} finally {
			System.clearProperty("vehiclemanager.location.lat");
			stations.stop(0);
			AppTestSupport.server();
		}
	}

	// P2 (nothing starts it, started directly): the test screen fetches the stations through the web service
	@Test
	public void p2TestScreenFetchesStations() {
		MainTestActivity a = Robolectric.buildActivity(MainTestActivity.class).setup().get();
		waitUntil(() -> ((List<?>) field(MainTestActivity.class, a, "stationlist")).size() == 5);
	}
}
