/*
 * Shows charging stations on a map around the user's position and can start navigation to one of
 * them. onCreate wires up the map, a popup that opens when a marker is tapped, and a location
 * listener. Each fix updates the my-location dot. The first fix, or any fix more than
 * distanceReload metres from the stored point, posts the coordinates to the station-list service.
 * A parsed reply replaces stationlist and sends the relocate broadcast. The registered receiver
 * then calls addInfosOverlay, which draws one marker per station and fits the camera through
 * getZoomLevel and zoomRule.
 */
package com.fenvoria.vehiclemanager.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviPara;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvoria.vehiclemanager.R;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The station request in onCreate passes its own anonymous listener rather than this activity.
 */
public class MainActivity extends Activity implements LoadData.DataResultListener {
	private Activity mActivity;
	private ImageView mImg_back;
	public MapView mMapView = null;
	private BaiduMap mBaiduMap;
	private BitmapDescriptor mIconMaker;
	// 最近一次的经纬度
	private Double mLatitude = -100000.0;
	private Double mLongitude = -100000.0;
	private BitmapDescriptor bdC;
	private InfoWindow mInfoWindow;
	// 定位相关
	private LocationClient mLocationClient;
	public BDLocationListener myListener;
	boolean isFirstLoc = true;// 是否首次定位
	/**
	 * Set true to request a new station list on the next fix; cleared when a reply arrives, and
	 * set again on a parse failure or after moving more than distanceReload.
	 */
	private boolean isfirst = true;// 是否首次查询
	// 定位图标
	private BitmapDescriptor mCurrentMarker;
	private Marker mMarkerA;
    /**
     * Distance in metres, compared with the DistanceUtil result between the stored point and the
     * newest fix.
     */
    private double distanceReload = 1000;

    /**
     * Replaced as a whole by each parsed reply and read by the relocate broadcast; it starts
     * empty, so an early relocate draws no markers and only recentres.
     */
    private ArrayList<Station> stationlist = new ArrayList<Station>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView so the SDK is initialised when the layout's MapView is
		// inflated.
		SDKInitializer.initialize(getApplicationContext());
		mActivity = this;
		// Window features must be requested before setContentView sets the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		ArrayList<Station> jsonStations = new ArrayList<Station>();
		mIconMaker = BitmapDescriptorFactory.fromResource(R.drawable.icon_mark);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mImg_back = (ImageView) findViewById(R.id.img_backs);
		mImg_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MainActivity.this.finish();
			}
		});
		mBaiduMap = mMapView.getMap();
		// Enables the my-location layer that setMyLocationData feeds on every fix.
		mBaiduMap.setMyLocationEnabled(true);
		// 注册广播
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.jije.chargingstation.startNavi");
		myIntentFilter.addAction("com.jije.chargingstation.relocate");
		// Unregistered in onDestroy; the relocate action is what redraws the markers after a
		// station reply.
		registerReceiver(receiverBroadcast, myIntentFilter);
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
				MyLocationConfiguration.LocationMode.NORMAL, true,
				mCurrentMarker));
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(final Marker arg0) {
				// Reads back the Station that addInfosOverlay stored in the marker's Bundle under
				// the key station.
				final Station mstation = (Station) arg0.getExtraInfo().get(
						"station");
				LayoutInflater mInflater = LayoutInflater
						.from(getApplicationContext());
				View popView = mInflater.inflate(R.layout.view_map_pop, null);
				LinearLayout lin_width =(LinearLayout) popView.findViewById(R.id.lin_width);
				ViewGroup.LayoutParams p = lin_width.getLayoutParams();
				// Makes the popup 100 px narrower than the display width returned by getWidth.
				p.width = getWidth()-100;
				lin_width.setLayoutParams(p);
				TextView station_name = (TextView) popView
						.findViewById(R.id.station_name);
				TextView station_status = (TextView) popView
						.findViewById(R.id.station_status);
				TextView column_count = (TextView) popView
						.findViewById(R.id.column_count);
				TextView station_distance = (TextView) popView
						.findViewById(R.id.station_distance);
				TextView startNavitext = (TextView) popView
						.findViewById(R.id.startNavi);
				ImageView station_discount = (ImageView) popView.findViewById(R.id.station_discount);
				LinearLayout layout = (LinearLayout) popView.findViewById(R.id.btnDetail);
				station_name.setText(mstation.getStation_name() + "");
				// Status codes follow Station: 1001 is idle (green), 1002 occupied (red), 1003
				// soon idle (yellow); any other code is labelled unknown, in yellow.
				if (mstation.station_status == 1001) {
					station_status.setText("空闲");
					station_status.setTextColor(getResources().getColor(R.color.state_green));
				} else if (mstation.station_status == 1002) {
					station_status.setText("占用");
					station_status.setTextColor(getResources().getColor(R.color.state_red));
				} else if (mstation.station_status == 1003) {
					station_status.setText("即将空闲");
					station_status.setTextColor(getResources().getColor(R.color.state_yellow));
				} else {
					station_status.setText("未知");
					station_status.setTextColor(getResources().getColor(R.color.state_yellow));
				}
				// A non-empty discount string shows the discount icon; otherwise the ImageView
				// keeps whatever the layout gives it.
				if (!mstation.station_discount.equals("")) {
					station_discount.setImageResource(R.drawable.image_discount);
				}
				column_count.setText(mstation.getColumn_count() + "");
				station_distance.setText(mstation.getStation_distance() + "");
				// The raw text is set first and replaced only in the leading-dot case, e.g. ".85"
				// is shown as "0.85".
				String s = mstation.getStation_distance();
				// 以小数点开头的距离补上前导0
				if (!Util.isEmpty(s)) {
					if (s.substring(0, 1).equals(".")) {
						s = "0" + s;
						station_distance.setText(s);
					} 
				}
				startNavitext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Navigation starts from the stored point, which is where the last list
						// was requested, not from the latest raw fix.
						LatLng pt1 = new LatLng(mLatitude, mLongitude);
						startNavi(mMapView, pt1, arg0.getPosition());
					}
				});
				// The popup is offset by -100 on the y axis from the marker's position.
				mInfoWindow = new InfoWindow(popView, arg0.getPosition(), -100);
				mBaiduMap.showInfoWindow(mInfoWindow);
				return false;
			}
		});
		mLocationClient = new LocationClient(getApplicationContext());

		myListener = new BDLocationListener() {
			@Override
			public void onReceiveLocation(final BDLocation location) {

				// mMapView is set to null in onDestroy, so fixes that arrive after that are
				// dropped here.
				if (location == null || mMapView == null) {
					return;
				} else {
					// The direction is fixed at 100 rather than taken from the fix.
					MyLocationData locData = new MyLocationData.Builder()
							.accuracy(location.getRadius())
							// 此处设置开发者获取到的方向信息，顺时针0-360
							.direction(100).latitude(location.getLatitude())
							.longitude(location.getLongitude()).build();
					mBaiduMap.setMyLocationData(locData);
					// 计算离上次定位的距离
					double m = DistanceUtil.getDistance(new LatLng(mLatitude,
							mLongitude), new LatLng(location.getLatitude(),
							location.getLongitude()));
					// e.g. with distanceReload at 1000, a fix 1200 m from the stored point re-arms
					// the request and one 800 m away does not.
					if (m > distanceReload && mLatitude != -100000.0 ) {
						// 离上次定位的距离超过一定距离并且定位一次后才重新获取
						isfirst = true;

					}
					// 首次定位保存经纬度
					if (mLatitude == -100000.0 || isfirst) {
						// The stored point moves only when a request is due, so later distances
						// are measured from where the last list was fetched.
						mLatitude = location.getLatitude();
						mLongitude = location.getLongitude();
					}
					// 首次刷新数据
					if (isfirst) {
						// Coordinates are sent in their Double string form, e.g. "31.2304".
						Map<String, String> data = new HashMap<String, String>();
						data.put("user_lat", mLatitude + "");
						data.put("user_lng", mLongitude + "");
						// The tag is this class's simple name; the reply is handled by the
						// anonymous listener below.
						LoadData
								.getInstance()
								.searchServerData(
										MainActivity.class.getSimpleName(),
										data,
										VehicleManagerWebService.getBaseUrl() + "/system/chargingStation/getStationList",
										new LoadData.DataResultListener() {

											@Override
											public void receiveSearchResult(
													String id, String result) {
												// Cleared when a response arrives; set again if it
												// fails to parse. Until a list is read every new fix
												// issues another request.
												isfirst = false;
												try {
													JSONTokener jsontokener = new JSONTokener(
															result);
													// The reply must be an object whose data member is
													// an array of stations.
													JSONObject jsonObject = (JSONObject) jsontokener
															.nextValue();
													JSONArray jsonarray = jsonObject
															.getJSONArray("data");
													System.out
															.println("-----jsonarray---------->>"
																	+ jsonarray
																			.toString());
													// Gson maps each array element to a Station by field
													// name, so the JSON keys must match Station fields
													// such as station_lat.
													Gson g = new Gson();
													Type lt = new TypeToken<List<Station>>() {
													}.getType();
													// On JSONException stationlist keeps its previous
													// contents and nothing is redrawn.
													stationlist = g
															.fromJson(jsonarray.toString(),lt);
													
												} catch (JSONException e) {
													isfirst = true;
													return;
												}
												// The broadcast reaches receiverBroadcast, which
												// redraws from the new stationlist.
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														sendBroadcast(new Intent(
																		"com.jije.chargingstation.relocate"));
													}
												});
											}
										});
					}
				}
			}
		};
		// The listener is registered before the client is started at the end of onCreate.
		mLocationClient.registerLocationListener(myListener);
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}

			@Override
			public void onMapClick(LatLng arg0) {
				// A tap anywhere on the map outside a marker closes the station popup.
				mBaiduMap.hideInfoWindow();
			}

		});
		// Options are applied before start, so the first fixes already use the 1000 ms interval
		// and bd09ll coordinates.
		initLocation();
		mLocationClient.start();
		mLocationClient.requestLocation();

	}
	// 获取屏幕宽度
	@SuppressWarnings("deprecation")
	private int getWidth() {
		// Returns the raw pixel width of the default display; it is called only to size the marker
		// popup.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int w = display.getWidth();

		float density = getResources().getDisplayMetrics().density;
		return w;
	}
	// 处理导航和重新添加位置图标的广播
		BroadcastReceiver receiverBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Handles the two actions registered in onCreate; the receiver runs on the main
				// thread, so it can touch the map directly.
				if (intent.getAction().equals(
						"com.jije.chargingstation.startNavi")) {
					// The destination comes from the mLatitude and mLongitude extras, each 0 when
					// absent.
					Double d1 = intent.getDoubleExtra("mLatitude", 0);
					Double d2 = intent.getDoubleExtra("mLongitude", 0);
					// Start is the stored point, the same as for the popup's navigate button.
					LatLng pt1 = new LatLng(mLatitude, mLongitude);
					LatLng pt2 = new LatLng(d1, d2);
					startNavi(mMapView, pt1, pt2);
				} else if (intent.getAction().equals(
						"com.jije.chargingstation.relocate")) {
					// Redraws from whatever list the last successful reply left.
					addInfosOverlay(stationlist);
				}

			}
		};

		/**
		 * 添加自定义定位点
		 * 
		 * @param infos
		 */
		public void addInfosOverlay(List<Station> infos) {
			// Clears every overlay before drawing, so repeated relocate broadcasts do not stack
			// markers.
			mBaiduMap.clear();
			for (Station info : infos) {
				LatLng latLng = new LatLng(info.getStation_lat(),
						info.getStation_lng());
				System.out.println("-----lat+lng--------"
						+ info.getStation_lat() + "+" + info.getStation_lng());
				// 根据空闲状态设置不同的显示
				if (info.station_status == 1001) {
					mIconMaker = BitmapDescriptorFactory
							.fromResource(R.drawable.free);
				} else if (info.station_status == 1002) {
					mIconMaker = BitmapDescriptorFactory
							.fromResource(R.drawable.busy);
				} else if (info.station_status == 1003) {
					mIconMaker = BitmapDescriptorFactory
							.fromResource(R.drawable.free_soon);
				} else {
					// Unknown codes reuse the idle icon, while the popup labels them unknown.
					mIconMaker = BitmapDescriptorFactory
							.fromResource(R.drawable.free);
				}
				// 构建MarkerOption，用于在地图上添加Marker
				OverlayOptions overlayOptions = new MarkerOptions()
						.position(latLng).icon(mIconMaker).zIndex(9)
						.draggable(true);
				// 在地图上添加Marker，并显示
				Marker m = (Marker) mBaiduMap.addOverlay(overlayOptions);
				// The Station travels with its marker in this Bundle, which is why Station is
				// Serializable; onMarkerClick reads it back.
				Bundle b = new Bundle();
                b.putSerializable("station", info);
                m.setExtraInfo(b);
			}
			
				Log.d("aaaaaaaaa", "begin-setMapStatus-->");
			 // With no station the map centres on the stored fix (if any) at its zoom. Otherwise
			 // getZoomLevel also recentres the map, so this one call both centres and zooms.
			 if (infos.isEmpty()) {
				 if (mLatitude != -100000.0) {
					 mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(mLatitude, mLongitude)));
				 }
				 return;
			 }
			 // The argument is evaluated first, so getZoomLevel recentres the map before the zoom
			 // is applied.
			 MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(getZoomLevel(infos));
		     mBaiduMap.setMapStatus(u);
			
		}

		/**
		 * 根据最大和最小lat，lng计算居中点和缩放级别
		 * 
		 * @param statuslist
		 *            充电站列表
		 * @return 缩放级别
		 */
		private float getZoomLevel(List<Station> statuslist) {
			// Each bound starts at the opposite extreme so the first station replaces all four.
			// The list is never empty here (addInfosOverlay handles that).
			double maxlat = -90;
			double minlat = 90;
			double maxlng = -180;
			double minlng = 180;
			// e.g. stations at (31.20, 121.40) and (31.25, 121.50) give latitude bounds 31.20 to
			// 31.25 and longitude bounds 121.40 to 121.50.
			for (int i = 0; i < statuslist.size(); i++) {
				if (maxlat < statuslist.get(i).getStation_lat()) {
					maxlat = statuslist.get(i).getStation_lat();
				}
				if (minlat > statuslist.get(i).getStation_lat()) {
					minlat = statuslist.get(i).getStation_lat();
				}
				if (maxlng < statuslist.get(i).getStation_lng()) {
					maxlng = statuslist.get(i).getStation_lng();
				}
				if (minlng > statuslist.get(i).getStation_lng()) {
					minlng = statuslist.get(i).getStation_lng();
				}
			}

			// Diagonal of the bounding box in metres. A single station gives 0, which zoomRule
			// maps to the closest zoom, 19.
			double distance = DistanceUtil.getDistance(new LatLng(maxlat,
					maxlng), new LatLng(minlat, minlng));
			
			// The centre is the plain average of the bounds; the example above gives (31.225,
			// 121.45).
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(new LatLng(
					(maxlat + minlat) / 2.0, (maxlng + minlng) / 2.0));
			mBaiduMap.setMapStatus(u);
			return zoomRule(distance);
		}

		/**
		 * 缩放规则
		 * 
		 * @param distance
		 * @return
		 */
		private float zoomRule(double distance) {
			float r;
			Log.d("aaaaaaaaa", "distance--->"+distance);
			// Each level covers roughly double the span of the next closer one: 150 m gives 19 and
			// 1000 m gives 16. Spans of 200 m or less give 19; above 6400000 m they fall through
			// to 3.
			if (distance <= 200) {
				r = 19;
			} else if (distance > 200 && distance <= 400) {
				r = 18;
			} else if (distance > 400 && distance <= 800) {
				r = 17;
			} else if (distance > 800 && distance <= 1600) {
				r = 16;
			} else if (distance > 1600 && distance <= 3200) {
				r = 15;
			} else if (distance > 3200 && distance <= 6400) {
				// e.g. a 5000 m diagonal falls in the band from 3200 to 6400 and gives 14.
				r = 14;
			} else if (distance > 6400 && distance <= 12800) {
				r = 13;
			} else if (distance > 12800 && distance <= 25600) {
				r = 12;
			} else if (distance > 25600 && distance <= 51200) {
				r = 11;
			} else if (distance > 51200 && distance <= 102400) {
				r = 10;
			} else if (distance > 102400 && distance <= 204800) {
				r = 9;
			} else if (distance > 204800 && distance <= 409200) {
				// 409200 m is the edge between 8 and 7, so 409000 m gives 8 and 410000 m gives 7.
				r = 8;
			} else if (distance > 409200 && distance <= 820000) {
				r = 7;
			} else if (distance > 820000 && distance <= 1600000) {
				r = 6;
			} else if (distance > 1600000 && distance <= 3200000) {
				r = 5;
			} else if (distance > 3200000 && distance <= 6400000) {
				r = 4;
			} else {
				r = 3;
			}
			Log.d("aaaaaaaaa", "rrr--->"+r);
			return r;
		}

		// 解析json数据
		public ArrayList<Station> getjson(String str) {
			// Same parsing as the reply handler in onCreate, but on JSONException it returns an
			// empty list instead of keeping an older one.
			ArrayList<Station> stali = new ArrayList<Station>();
			try {
				JSONTokener jsontokener = new JSONTokener(str);
				JSONObject jsonObject = (JSONObject) jsontokener.nextValue();
				JSONArray jsonarray = jsonObject.getJSONArray("data");
				Gson g = new Gson();
				Type lt = new TypeToken<List<Station>>() {
				}.getType();
				stali = g
						.fromJson(jsonarray.toString(), lt);
			} catch (JSONException e) {
			}

			return stali;
		}

		// 定位设定
		private void initLocation() {
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);// 打开gps
			option.setCoorType("bd09ll"); // 设置坐标类型
			// Asks for a fix every 1000 ms, and each one reaches onReceiveLocation.
			option.setScanSpan(1000);
			mLocationClient.setLocOption(option);
		}

		// 开启导航
		public void startNavi(View view, LatLng pt1, LatLng pt2) {
			NaviPara para = new NaviPara();
			para.startPoint = pt1;
			para.startName = "从这里开始";
			para.endPoint = pt2;
			para.endName = "到这里结束";

			try {

				// Throws BaiduMapAppNotSupportNaviException when the navigation app is missing or
				// too old; the dialog then offers to get the latest version.
				BaiduMapNavigation.openBaiduMapNavi(para, this);

			} catch (BaiduMapAppNotSupportNaviException e) {
				e.printStackTrace();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								BaiduMapNavigation
										.getLatestBaiduMapApp(MainActivity.this);
							}
						});

				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				builder.create().show();
			}
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Location updates stop before the map view is destroyed and nulled; fixes that still
			// arrive are dropped by the null check in onReceiveLocation.
			mLocationClient.stop();
			mBaiduMap.setMyLocationEnabled(false);
			mMapView.onDestroy();
			mMapView = null;
			// 回收 bitmap 资源
			mIconMaker.recycle();
			// Pairs with the registerReceiver call in onCreate.
			unregisterReceiver(receiverBroadcast);
		}

		@Override
		protected void onResume() {
			super.onResume();
			// 在activity执行onResume时必须调用mMapView. onResume ()
			mLocationClient.start();
			mMapView.onResume();
		}

		@Override
		protected void onPause() {
			super.onPause();
			// 在activity执行onPause时必须调用mMapView. onPause ()
			mMapView.onPause();
		}

		@Override
		protected void onStop() {
			// Stops fixes while the activity is not visible; onResume starts them again.
			mLocationClient.stop();
			super.onStop();

		}

		/**
		 * Left empty; station results arrive through the listener passed in onCreate.
		 */
		@Override
		public void receiveSearchResult(String id, String result) {
		}

	}
