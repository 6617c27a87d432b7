/*
 * Requests the charging-station list once, in onCreate, through
 * VehicleManagerWebService.getChargingStation, and keeps the reply in stationlist. Nothing here
 * updates mLatitude or mLongitude, so the request carries their starting values. The about layout
 * is shown, and no map or markers are drawn.
 */
package com.fenvoria.vehiclemanager.map;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvoria.vehiclemanager.R;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetChargingListListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Declares LoadData.DataResultListener, but its receiveSearchResult is empty.
 */
public class MainTestActivity extends Activity implements LoadData.DataResultListener {
	private Activity mActivity;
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
	private boolean isfirst = true;// 是否首次查询
	// 定位图标
	private BitmapDescriptor mCurrentMarker;
	private Marker mMarkerA;
    private double distanceReload = 1000;

    private List<Station> stationlist = new ArrayList<Station>();
	private String Url = "http://vehicle-service.example:7071/system/chargingStation/getStationList";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_about);
        mActivity = this;
        // The only request, made once per creation.
        getCharging();
	}
    
    private void getCharging() {
        // Coordinates are sent as strings, e.g. "-100000.0". onError and onTokenExpired do
        // nothing, so on failure stationlist stays the empty list it started as.
        VehicleManagerWebService.getChargingStation("" + mLatitude, "" + mLongitude, new GetChargingListListener() {
            @Override
            public void onError(String errCode, String errorMsg) {
            }
            @Override
            public void onSuccess(String code, String msg, List<Station> data) {
            	// Replaces the starting empty list with the stations from the service.
            	stationlist = data;
            	System.out.println("------data-----"+data.size());
            	  String s= "";
                  if (!Util.isEmpty(s)) {
                      if (s.substring(0, 1).equals(".")) {
                          s = "0" + s;
                      }
                }
            }
            @Override
            public void onTokenExpired() {
            }
        });
    }

		// 解析json数据
		public ArrayList<Station> getjson(String str) {
			// Returns an empty list on JSONException; otherwise it returns the data array mapped
			// to Stations by Gson.
			ArrayList<Station> stali = new ArrayList<Station>();
			try {
				JSONTokener jsontokener = new JSONTokener(str);
				JSONObject jsonObject = (JSONObject) jsontokener.nextValue();
				JSONArray jsonarray = jsonObject.getJSONArray("data");
				Gson g = new Gson();
				Type lt = new TypeToken<List<Station>>() {
				}.getType();
				stali = g.fromJson(jsonarray.toString(), lt);
			} catch (JSONException e) {
			}

			return stali;
		}

		/**
		 * Left empty; results here come through GetChargingListListener instead.
		 */
		@Override
		public void receiveSearchResult(String id, String result) {
		}

	}
