/*
 * Shows one vehicle's plate number and its stored violation records, and lets the user share a
 * screenshot of the screen. create puts the vehicle id in the fragment arguments, onCreate reads
 * it back and loads the vehicle and its violations through the two services, and onCreateView
 * binds that data to views. The inner adapter reads mViolationList directly, so the list loaded in
 * onCreate is what the ListView shows.
 */
package com.fenvoria.vehiclemanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.bean.Violation;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.db.service.ViolationService;
import com.fenvoria.vehiclemanager.util.ScreenShot;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ViolationPageFragment extends Fragment {

	/**
	 * Argument key that create writes and onCreate reads, so both must use this same constant.
	 */
	public static final String VEHICLE_ID = "vehicle_id";

	private String mVehicleId; 	// 车辆ID
	private Vehicle mVehicle;
	
	// 车辆服务
	private VehicleService mVehicleService;
	// 违章服务
	private ViolationService mViolationService;	
	
	private ListView mLvViolation;
	private TextView mTvVehicleNumber;
	
	//无数据时
	private RelativeLayout rl_no_data;
	
	private MyAdapter mAdapter;
	
	// 违章列表
	private List<Violation> mViolationList = new ArrayList<Violation>();

	private Button mBtnShare;		//分享
	private Button mBtnFresh;		//刷新
	
	/**
	 * Passes the id through setArguments rather than a constructor, so the id comes back when the
	 * system recreates the fragment from its arguments.
	 */
	public static ViolationPageFragment create(String vehicleId) {
		
		ViolationPageFragment fragment = new ViolationPageFragment();
		Bundle args = new Bundle();
		args.putString(VEHICLE_ID, vehicleId);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Arguments exist only if the fragment was built through create; without them
		// getArguments() returns null here.
		mVehicleId = getArguments().getString(VEHICLE_ID);
		mVehicleService = new VehicleService(getActivity());
		mVehicle  = mVehicleService.getVehicleById(mVehicleId);
		
		// 获取违章列表
		mViolationService = new ViolationService(getActivity());		
		// Replaces the empty initial list; onCreateView and the adapter both use this same list
		// object.
		mViolationList = mViolationService.getViolationListByVehicleIdOrderByTimeD(mVehicleId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_violation_page, container, false);
		
		mTvVehicleNumber = (TextView) rootView.findViewById(R.id.tv_vehicle_number);
		mBtnShare = (Button) rootView.findViewById(R.id.btn_share);
		
		mLvViolation = (ListView) rootView.findViewById(R.id.lv_violation);
		rl_no_data = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);
		
		mAdapter = new MyAdapter(getActivity());
		mLvViolation.setAdapter(mAdapter);
			
		// Uses mVehicle from onCreate, so the lookup there must have found a record for this id.
		mTvVehicleNumber.setText(mVehicle.getVehicle_number());
		mBtnShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showShare();
			}
		});
		
		// 空显示
		if(mViolationList.isEmpty()) {
			// An empty list shows the placeholder layout instead of the list; this is decided once
			// per view creation and does not follow later list changes.
			rl_no_data.setVisibility(View.VISIBLE);
			mLvViolation.setVisibility(View.GONE);
		} else {
			rl_no_data.setVisibility(View.GONE);
			mLvViolation.setVisibility(View.VISIBLE);
		}
		return rootView;
	}
	
	/**
	 * Adapter over the fragment's mViolationList; count, items and rows all come from that list,
	 * and item ids are just positions.
	 */
	private class MyAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mViolationList.size();
		}

		@Override
		public Object getItem(int pos) {
			return mViolationList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup vg) {
			final Violation item = mViolationList.get(pos);
			
			Holder holder;
			// A null convertView means there is no row to recycle, so one is inflated and its five
			// TextViews are cached in a Holder tag; a recycled row reuses that Holder and skips
			// findViewById.
			if(null == v) {
				holder = new Holder();
				
				v = inflater.inflate(R.layout.violation_list_item_new, null);
				
				holder.tv_time_value = (TextView) v.findViewById(R.id.tv_time_value);
				holder.tv_position_value = (TextView) v.findViewById(R.id.tv_position_value);
				holder.tv_violation_value = (TextView) v.findViewById(R.id.tv_violation_value);
				holder.tv_points_value = (TextView) v.findViewById(R.id.tv_points_value);
				holder.tv_money_value = (TextView) v.findViewById(R.id.tv_money_value);
				
				v.setTag(holder);
			} else {
				holder = (Holder)v.getTag();
			}
			
			holder.tv_time_value.setText(item.getViolation_time());
			holder.tv_position_value.setText(item.getViolation_address());
			holder.tv_violation_value.setText(item.getViolation_reason());
			// The int cast drops any fraction, so money of 200.5 shows as 200.
			holder.tv_points_value.setText(String.valueOf((int)item.getViolation_score()));
			holder.tv_money_value.setText(String.valueOf((int)item.getViolation_money()));
			
			return v;
		}
		
		private class Holder {
			
			TextView tv_time_value;
			TextView tv_position_value;
			TextView tv_violation_value;
			TextView tv_points_value;
			TextView tv_money_value;
			
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	//弹出分享界面
	private void showShare(){
		ShareSDK.initSDK(getActivity());
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
	    CharSequence id;
	    DateFormat df = new DateFormat();
	    // The timestamp gives names shaped like yyyyMMdd_kkmmss_ss.PNG, so shots taken in
	    // different seconds go to different files.
	    id = df.format("yyyyMMdd_kkmmss", Calendar.getInstance(Locale.CHINA)); // 24 小时制
		String screenShotName = id + "_ss" + screenShotFileSuffix;
		// Screenshots are saved as <external storage root>/vehiclemanager/<name>.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		// 文件夹不存在则创建
		File dir = new File(path + screenShotPath);
		dir.mkdirs();
		String filename = path + screenShotPath + screenShotName;
		//截取屏幕
		File f = new File(filename);
		ScreenShot.shoot(getActivity(), f);
		// The image is attached only if the screenshot file was written; otherwise only the title
		// and text are shared.
		if (f.exists()) {
			oks.setImagePath(filename);
		}
		//分享标题
		oks.setTitle(getResources().getString(R.string.share_title));
		//分享文本
		oks.setText(getResources().getString(R.string.share_text));
		
		// 启动分享GUI
		oks.show(getActivity());
	}
	
	// 截屏路径
	private final static String screenShotPath = "/vehiclemanager/";
	// 截屏后缀
	private final static String screenShotFileSuffix = ".PNG";
}
