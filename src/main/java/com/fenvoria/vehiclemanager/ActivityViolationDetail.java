/*
 * Lists the stored violations of one vehicle and lets the user share a screenshot of the screen.
 * The vehicle id comes from the intent extra VEHICLE_ID. onCreate loads the vehicle and its
 * violations from the local services once, then binds the number, the list adapter and the empty
 * panel; the list is not reloaded while the screen is open. Sharing writes a PNG into a
 * vehiclemanager folder on external storage and passes it to the OnekeyShare dialog with a title
 * and text.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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

public class ActivityViolationDetail extends Activity {

	/**
	 * Intent extra key that getBundle reads to find the vehicle.
	 */
	public static final String VEHICLE_ID = "vehicle_id";

	private RelativeLayout rl_no_data;
	private TextView mTvVehicleNumber;
	private Button mBtnShare;
	private ListView mLvViolation;
	private MyAdapter mAdapter;
	private ImageView img_back;

	private Vehicle mVehicle;
	private ViolationService mViolationService;
	private VehicleService mVehicleService;
	/**
	 * Starts empty and is replaced in getBundle; the adapter reads this field on every call, so it
	 * must be set before the adapter is bound.
	 */
	private List<Violation> mViolationList = new ArrayList<Violation>();
	private Activity mActivity;
	private String mVehicleId;
	private Button mBtnFresh;

	private void showShare() {

		ShareSDK.initSDK(mActivity);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		DateFormat df = new DateFormat();
		// The timestamp makes each screenshot file name distinct, unless two shares fall in the
		// same second; kk is the 24-hour clock.
		CharSequence sysTimeStr = df.format("yyyyMMdd_kkmmss", Calendar.getInstance(Locale.CHINA));
		String fileName = sysTimeStr.toString() + "_ss.PNG";

		String base_path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = new File(base_path + "/vehiclemanager/");
		// Creates the folder so the screenshot file can be written into it.
		file.mkdirs();
		String ssImageFilePath = base_path + "/vehiclemanager/" + fileName;

		File fileImage = new File(ssImageFilePath);

		ScreenShot.shoot(ActivityViolationDetail.this.mActivity, fileImage);
		// If the screenshot was not written, the share goes out with title and text only.
		if (fileImage.exists()) {
			oks.setImagePath(ssImageFilePath);
		}
		oks.setTitle(getResources().getString(R.string.share_title));
		oks.setText(getResources().getString(R.string.share_text));

		// 启动分享GUI
		oks.show(mActivity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_violation_page);
		mActivity = this;
		init();
	}

	/**
	 * getBundle must run first, because findView uses mVehicle and mViolationList.
	 */
	private void init() {
		getBundle();
		findView();
	}

	private void getBundle() {
		Intent intent = getIntent();
		mVehicleId = intent.getStringExtra(VEHICLE_ID);
		mVehicleService = new VehicleService(mActivity);
		mVehicle = mVehicleService.getVehicleById(mVehicleId);

		mViolationService = new ViolationService(mActivity);
		mViolationList = mViolationService.getViolationListByVehicleIdOrderByTimeD(mVehicleId);

	}

	public void findView() {

		mTvVehicleNumber = (TextView) findViewById(R.id.tv_vehicle_number);
		mBtnShare = (Button) findViewById(R.id.btn_share);
		img_back = (ImageView) findViewById(R.id.img_back);
		mLvViolation = (ListView) findViewById(R.id.lv_violation);
		rl_no_data = (RelativeLayout) findViewById(R.id.rl_no_data);
		mAdapter = new MyAdapter(mActivity);
		mLvViolation.setAdapter(mAdapter);
		mTvVehicleNumber.setText(mVehicle.getVehicle_number());
		mBtnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showShare();
			}
		});
		img_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});

		// Chosen once here from the list loaded in getBundle; the empty panel and the list are
		// never both visible.
		if (mViolationList.isEmpty()) {
			rl_no_data.setVisibility(View.VISIBLE);
			mLvViolation.setVisibility(View.GONE);
		} else {
			rl_no_data.setVisibility(View.GONE);
			mLvViolation.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

	}

	/**
	 * Reads mViolationList directly, so count and rows always reflect whatever list that field
	 * holds.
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
		public Object getItem(int position) {

			return mViolationList.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The row position serves as the id.
			return position;
		}

		/**
		 * Inflates a row only when no recycled view is given and keeps its text views in a Holder
		 * on the tag, so recycled rows skip the lookups. Every row then gets all five texts set
		 * again, which keeps old values from showing.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Violation violation = mViolationList.get(position);
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.violation_list_item_new, null);
				holder.tv_time_value = (TextView) convertView.findViewById(R.id.tv_time_value);
				holder.tv_position_value = (TextView) convertView.findViewById(R.id.tv_position_value);
				holder.tv_violation_value = (TextView) convertView.findViewById(R.id.tv_violation_value);
				holder.tv_points_value = (TextView) convertView.findViewById(R.id.tv_points_value);
				holder.tv_money_value = (TextView) convertView.findViewById(R.id.tv_money_value);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.tv_time_value.setText(violation.getViolation_time());
			holder.tv_position_value.setText(violation.getViolation_address());
			holder.tv_violation_value.setText(violation.getViolation_reason());
			// Points and fine are cast to int, dropping any fraction: 200.5 shows as 200.
			holder.tv_points_value.setText(String.valueOf((int)violation.getViolation_score()));
			holder.tv_money_value.setText(String.valueOf((int) violation.getViolation_money()));

			return convertView;
		}

		private class Holder {

			TextView tv_position_value;
			TextView tv_time_value;
			TextView tv_violation_value;
			TextView tv_points_value;
			TextView tv_money_value;
		}

	}

}
