/*
 * Shows a list of the vehicles that have traffic violations, one row per vehicle with its count,
 * total fine and total points. On creation it requests the vehicle list from the web service and
 * saves it locally. It then reads every local vehicle, joins their ids and requests their
 * violations, which are saved before the list is redrawn. An error in either request still goes on
 * with local data. An expired token triggers a login with the stored credentials and a retry of
 * the same request. MyAdapter reads mViolatedVehicleList, which updateViolationListAppearance
 * fills, and tapping a row opens ActivityViolationDetail for that vehicle.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.bean.ViolationInfo;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.bean.Violation;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.db.service.ViolationService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetVehicleListListener;
import com.fenvoria.vehiclemanager.webservice.GetViolationListListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

//违章信息列表

public class ActivityVoilList extends Activity {
	
	private ImageView img_back;
	
	private ListView mListView;
	private MyAdapter mAdapter;
	
	private RelativeLayout rl_no_data;
	
	private VehicleService mVehicleService;
	private ViolationService mViolationService;
	
	/**
	 * 车辆列表
	 */
	private List<Vehicle> mVehicleList = new ArrayList<Vehicle>();
	
	/**
	 * Vehicles from mVehicleList whose violation collection is non-empty; filled by
	 * updateViolationListAppearance and read by every MyAdapter method.
	 */
	private List<Vehicle> mViolatedVehicleList = new ArrayList<Vehicle>();
	
	private String mVehicleIds; // 车辆ID以逗号形式添接的字符串
	
	/**
	 * Held so the anonymous listeners and callbacks below can reach the activity, since this
	 * inside them refers to the listener object.
	 */
	private Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voil_list);
		// Set before init because findView passes mActivity to both services and to the adapter.
		mActivity = this;
		init();
	}

	private void init() {
		getBundle();
		findView();
		setOnclick();
		// Runs last because its callbacks use the services and adapter that findView creates.
		getVehicleList();
	}

	private void getBundle() {
		
	}

	private void findView() {
		img_back = (ImageView) findViewById(R.id.img_back);
		mListView = (ListView) findViewById(R.id.voil_list);
		rl_no_data = (RelativeLayout) findViewById(R.id.rl_no_data);
		
		mViolationService = new ViolationService(mActivity);
		mVehicleService = new VehicleService(mActivity);
		
		mAdapter = new MyAdapter(mActivity);
		mListView.setAdapter(mAdapter);
	}

	private void setOnclick() {
		
		img_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
	}
	
	/**
	 * 获取车辆列表
	 */
	private void getVehicleList() {
		final MyProgressDialog pd = new MyProgressDialog(mActivity, getResources()
				.getString(R.string.data_updating));
		// Not cancelable, so the dialog stays up until one of the callbacks dismisses it.
		pd.setCancelable(false);
		pd.show();
		// 请求车辆列表（查询后会更新本地数据库）
		VehicleManagerWebService.getVehicleList(new GetVehicleListListener() {
			
			@Override
			public void onSuccess(String code, String msg, List<VehicleInfo> data) {
				// 将最新的车辆信息存入数据库
				mVehicleService.saveServerVehicleInfoList2DB(data);
				// 关闭进度对话框
				pd.dismiss();
				// 更新界面
				updateVehicleList();
			}
			
			@Override
			public void onError(String code, String msg) {
				// On failure the flow still goes on with whatever vehicles the local database
				// already holds, so the violation request can still run.
				pd.dismiss();
				Util.showToast(msg, mActivity);
				// 更新界面
				updateVehicleList();
			}
			
			@Override
			public void onTokenExpired() {
				// The request dialog is closed first; the pd declared below shadows it, so the
				// login callbacks close only the login dialog.
				pd.dismiss();
				// 令牌过期，重新登录
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd = new MyProgressDialog(mActivity, getResources()
						.getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				
				VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
					
					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						// A successful login restarts the whole request, including a new progress
						// dialog.
						Util.showToast(getString(R.string.login_success), mActivity);
						pd.dismiss();
						// 继续车辆列表请求
						getVehicleList();
					}
					
					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, mActivity);
						pd.dismiss();
						// The stored token, login name and password are overwritten with empty
						// strings before leaving this screen.
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						
						// MainTabActivity is started with token_expired set to true; CLEAR_TOP
						// removes activities above an existing instance of it in the task.
						Intent i = new Intent(mActivity, MainTabActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("token_expired", true);
						i.putExtras(bundle);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
				});
			}
		});
	}
	
	/**
	 * 更新车辆列表
	 */
	public void updateVehicleList() {
		mVehicleList = mVehicleService.getAllVehicle();
		// With no vehicles, no id string is built and no violation request is sent, so the adapter
		// stays empty.
		if (!mVehicleList.isEmpty()) {
			// Example: vehicles with ids 7 and 12 give "7,12," after the loop, and the substring
			// drops the trailing comma to leave "7,12". The list is non-empty here, so there is
			// always a comma to strip.
			mVehicleIds = "";
			for (Vehicle v : mVehicleList) {
				mVehicleIds += v.getVehicle_id();
				mVehicleIds += ",";
			}
			mVehicleIds = mVehicleIds.substring(0, mVehicleIds.length() - 1);
			getViolationList();
		}
	}
	
	/**
	 * 获取违章列表
	 */
	private void getViolationList() {
		final MyProgressDialog pd = new MyProgressDialog(mActivity, mActivity.getResources()
				.getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		// 请求违章信息列表（查询后会更新本地数据库）
		VehicleManagerWebService.getViolationList(mVehicleIds, new GetViolationListListener() {

			@Override
			public void onSuccess(String code, String msg, List<ViolationInfo> data) {
				// 关闭进度对话框
				pd.dismiss();
				// 将最新的违章列表存入数据库
				mViolationService.emptyAndSaveServerViolationInfoList2DB(data);
				// 更新违章列表界面
				updateViolationListAppearance();
			}

			@Override
			public void onError(String code, String msg) {
				// Errors still redraw from the vehicles already loaded into mVehicleList.
				pd.dismiss();
				Util.showToast(msg, mActivity);
				// 更新界面
				updateViolationListAppearance();
			}

			@Override
			public void onTokenExpired() {
				// As in the vehicle-list callback, the pd declared below shadows this one once it
				// is dismissed.
				pd.dismiss();
				// 令牌过期，重新登录
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd = new MyProgressDialog(mActivity, getResources()
						.getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				
				VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
					
					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						Util.showToast(getString(R.string.login_success), mActivity);
						pd.dismiss();
						// 继续违章列表请求
						getViolationList();
					}
					
					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, mActivity);
						pd.dismiss();
						// Same credential reset and return to MainTabActivity as when the
						// vehicle-list login fails.
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						
						Intent i = new Intent(mActivity, MainTabActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("token_expired", true);
						i.putExtras(bundle);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
				});
			}
		});
	}
	
	// 更新违章列表界面
	private void updateViolationListAppearance() {
		// Only vehicles with at least one violation are shown. mViolatedVehicleList is the adapter's
		// data.
		for (int i = 0; i < mVehicleList.size(); i++) {
			Collection<Violation> viol_list = mVehicleList.get(i).getViolationList();
			if (viol_list.size() > 0) {
				mViolatedVehicleList.add(mVehicleList.get(i));
			}
		}
		
		// Makes the ListView re-read getCount and rebuild its rows from mViolatedVehicleList.
		mAdapter.notifyDataSetChanged();
		
		// The no-data view is only hidden here; with no violated vehicles it is left as it is.
		if (mViolatedVehicleList.size() > 0) {
			rl_no_data.setVisibility(View.GONE);
		}
	}
	
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mViolatedVehicleList.size();
		}

		@Override
		public Object getItem(int position) {
			return mViolatedVehicleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Vehicle item = mViolatedVehicleList.get(position);
			Holder holder;
			
			// A fresh row inflates the layout and caches its four TextViews in a Holder stored as
			// the tag; a recycled row reuses that Holder and skips findViewById.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.violation_list_item, null);
				holder.viol_car_no = (TextView) convertView.findViewById(R.id.viol_car_no);
				holder.viol_times = (TextView) convertView.findViewById(R.id.viol_times);
				holder.viol_money = (TextView) convertView.findViewById(R.id.viol_money);
				holder.viol_code = (TextView) convertView.findViewById(R.id.viol_code);
				
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			// Example: violations with money 200 and score 3, and with money 100 and score 6, give
			// money 300 and score 9, shown as "-300" and "-9".
			int money = 0; // 罚款总额
			int score = 0; // 扣分总分
			Collection<Violation> viol_list = item.getViolationList();
			for (Violation viol : viol_list) {
				money += viol.getViolation_money();
				score += viol.getViolation_score();
			}
			
			holder.viol_car_no.setText(item.getVehicle_number());
			// Concatenating with "" passes a String, because setText(int) would instead look up a
			// string resource with that id.
			holder.viol_times.setText(viol_list.size() + "");
			holder.viol_money.setText("-" + money);
			holder.viol_code.setText("-" + score);
			
			
			// The listener is set on every call, not only on inflation, so a recycled row opens
			// the vehicle it now shows rather than the earlier one.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, ActivityViolationDetail.class);
					intent.putExtra("vehicle_id", item.getVehicle_id());
					mActivity.startActivity(intent);
				}
			});
			
			return convertView;
		}
		
		/**
		 * Cached views of one row, kept as the row view's tag.
		 */
		private class Holder {
			TextView viol_car_no;
			TextView viol_times;
			TextView viol_money;
			TextView viol_code;
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// No request codes are handled, so every result falls through to default and nothing
		// happens beyond the super call.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			default:
				break;
			}
		}
	}
}
