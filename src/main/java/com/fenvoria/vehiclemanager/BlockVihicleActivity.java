/*
 * Shows every locally stored vehicle with a switch that tells whether it is blocked for one org,
 * and sends each switch change to the server. onCreate loads the org's vehicle links from the
 * local database into two index-aligned lists (links and their vehicles) and loads the full
 * vehicle list. The adapter reads those lists to set each switch. Toggling a switch calls
 * closeOrgVehicle, which on success updates the database and both lists and then redraws. An
 * expired token triggers a re-login with stored credentials and a retry of the same request.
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.db.bean.Org;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.bean.VehicleOrg;
import com.fenvoria.vehiclemanager.db.service.OrgService;
import com.fenvoria.vehiclemanager.db.service.VehicleOrgService;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.CloseOrgVehicleListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class BlockVihicleActivity extends Activity {

	private Button btn_bar_back;
	private ListView lv_vehicle;// 禁行
	private MyAdapter mAdapter;

	/**
	 * Vehicles linked to mOrg, in the same order as mVehicleOrgList, so one index addresses a link
	 * and its vehicle. A vehicle found here shows its switch off, meaning not blocked.
	 */
	private List<Vehicle> mVehicleList = new ArrayList<Vehicle>();// 当前机构车辆
	/**
	 * The link records themselves. closeOrgVehicle removes an entry from this list and from
	 * mVehicleList at one shared index, so entries must always be added and removed in both lists
	 * together.
	 */
	private List<VehicleOrg> mVehicleOrgList = new ArrayList<VehicleOrg>();// 当前机构车辆
	/**
	 * This list, not mVehicleList, sets the row count, so vehicles with no link to mOrg still
	 * appear, shown as blocked.
	 */
	private List<Vehicle> mAllVehicleList = new ArrayList<Vehicle>();// 所有车辆
	private Org mOrg;
	private VehicleService mVehicleService;
	private OrgService mOrgService;
	private VehicleOrgService mVehicleOrgService;
	private String mOrgId;

	/**
	 * Operation codes sent to the server as operation_type. Turning a switch on sends BLOCK;
	 * turning it off sends UNBLOCK.
	 */
	public static final String BLOCK = "1001";// 禁行
	public static final String UNBLOCK = "1002";// 解禁

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_block_vehicle);

		// The caller must put "org_id" in the extras. It is the org id sent with every request,
		// and mOrg below, whose link lists are shown and changed, is that org.
		mOrgId = getIntent().getExtras().getString("org_id");
		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		lv_vehicle = (ListView) findViewById(R.id.lv_vehicle);

		btn_bar_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mVehicleService = new VehicleService(BlockVihicleActivity.this);
		mOrgService = new OrgService(BlockVihicleActivity.this);
		mVehicleOrgService = new VehicleOrgService(BlockVihicleActivity.this);
		// The org the caller passed, as stored locally, so the links change with the server's.
		mOrg = mOrgService.getOrgById(mOrgId);
		// Each link is split into the link and its vehicle, and both are appended at the same
		// position to keep the two lists aligned.
		Collection<VehicleOrg> vehicleOrgList = mOrg.getVehicleOrgList();
		for (VehicleOrg vo : vehicleOrgList) {
			mVehicleOrgList.add(vo);
			mVehicleList.add(vo.getVehicle());
			System.out.println("----mVehicleList+add----");
		}
		// Replaces the empty list built at field setup with every stored vehicle.
		mAllVehicleList = mVehicleService.getAllVehicle();
		mAdapter = new MyAdapter(BlockVihicleActivity.this);
		// Shown instead of the list when the store holds no vehicles.
		lv_vehicle.setEmptyView(findViewById(R.id.empty_view));
		lv_vehicle.setAdapter(mAdapter);
	}

	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mAllVehicleList.size();
		}

		@Override
		public Object getItem(int position) {
			return mAllVehicleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Vehicle item = mAllVehicleList.get(position);
			Holder holder = null;
			// A fresh row is inflated only when no recycled view is offered; otherwise the holder
			// saved in its tag skips the findViewById lookups.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(
						R.layout.blocking_vehicle_list_item, null);
				holder.tv_vehicle_number = (TextView) convertView
						.findViewById(R.id.tv_vehicle_number);
				holder.swt_block_vehicle = (Switch) convertView
						.findViewById(R.id.swt_block_vehicle);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// 赋值到界面
			holder.tv_vehicle_number.setText(item.getVehicle_number());
			// 复用的视图仍带着旧的监听，先去掉，避免setChecked触发请求
			holder.swt_block_vehicle.setOnCheckedChangeListener(null);
			// Checked means blocked. A vehicle linked to mOrg shows off and any other shows on.
			// With three stored vehicles of which one is linked, one switch is off and two are on.
			if (mVehicleList.contains(item)) {
				holder.swt_block_vehicle.setChecked(false);
			} else {
				holder.swt_block_vehicle.setChecked(true);
			}

			// A new listener is built on every bind and captures this row's item, so a recycled
			// view sends requests for the vehicle it now shows, not the one it showed before.
			CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					String vehicle_id = item.getVehicle_id();
					String operation_type = "";
					if (isChecked) {
						operation_type = BLOCK;
						closeOrgVehicle(vehicle_id, operation_type);// 关闭，与机构取消关联
					} else {
						operation_type = UNBLOCK;
						closeOrgVehicle(vehicle_id, operation_type);// 打开，与机构关联
					}
				}
			};
			holder.swt_block_vehicle.setOnCheckedChangeListener(listener);

			return convertView;
		}

		private class Holder {
			TextView tv_vehicle_number;
			Switch swt_block_vehicle;
		}
	}

	/**
	 * Sends one block or unblock request for vehicle_id within mOrgId behind a progress dialog the
	 * user cannot cancel. On success it brings the local database and both lists in line with the
	 * server. It is also the retry target after a re-login, so it may be called again with the
	 * same two arguments.
	 */
	private void closeOrgVehicle(final String vehicle_id,
			final String operation_type) {

		String org_id = mOrgId;
		final MyProgressDialog pd = new MyProgressDialog(
				BlockVihicleActivity.this, getResources().getString(
						R.string.data_updating));
		pd.setCancelable(false);
		pd.show();

		VehicleManagerWebService.closeOrgVehicle(org_id, vehicle_id,
				operation_type, new CloseOrgVehicleListener() {

					@Override
					public void onSuccess(String code, String msg) {
						pd.dismiss();
						// 禁行vehicle_id，即去掉该vehicle_id与组织机构的关系
						if (operation_type.equals(BLOCK)) {
							Util.showToast(
									getResources().getString(
											R.string.block_vehicle_success),
									BlockVihicleActivity.this);

							// 更新本地数据库
							VehicleOrg vo = null;
							int i;
							for (i = 0; i < mVehicleOrgList.size(); i++) {
								if (mVehicleOrgList.get(i).getVehicle()
										.getVehicle_id().equals(vehicle_id)) {
									vo = mVehicleOrgList.get(i);
									break;
								}
							}
							if (vo != null) {
								mVehicleOrgService.deleteVehicleOrg(vo);
								mVehicleOrgList.remove(i);// 从界面列表中去掉
								mVehicleList.remove(i);
							}
						} else // 解禁vehicle_id，即添加vehicle_id与组织机构的关系
						if (operation_type.equals(UNBLOCK)) {
							Util.showToast(
									getResources().getString(
											R.string.unblock_vehicle_success),
									BlockVihicleActivity.this);

							// 更新本地数据库
							VehicleOrg vo = new VehicleOrg();
							vo.setVehicle_org_id(UUID.randomUUID().toString());
							vo.setOrg(mOrg);
							vo.setVehicle(mVehicleService
									.getVehicleById(vehicle_id));
							mVehicleOrgService.saveVehicleOrg(vo);
							mVehicleOrgList.add(vo);// 加到界面列表中
							mVehicleList.add(mVehicleService
									.getVehicleById(vehicle_id));
						}

						// Redraws so every switch is set again from the updated mVehicleList.
						mAdapter.notifyDataSetChanged();

					}

					@Override
					public void onError(String code, String msg) {
						pd.dismiss();
						Util.showToast(msg, BlockVihicleActivity.this);
						// The switch still shows the user's change. Redrawing sets it back from
						// the unchanged lists, and because getView removes the listener before
						// calling setChecked, no new request goes out.
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onTokenExpired() {

						pd.dismiss();
						// Reads the saved login name and password so the user can be signed in
						// again without being asked.
						String login_name = VehicleManagerWebService
								.getLoginName();
						String login_password = VehicleManagerWebService
								.getPassword();
						// 重新登陆
						final MyProgressDialog pd = new MyProgressDialog(
								BlockVihicleActivity.this, getResources()
										.getString(R.string.logining));
						pd.setCancelable(false);
						pd.show();

						VehicleManagerWebService.login(login_name,
								login_password, new LoginListener() {

									@Override
									public void onSuccess(String code,
											String msg, AccessToken data) {
										// With a fresh token, the same request is sent again
										// through closeOrgVehicle using the captured vehicle_id
										// and operation_type. Another expiry would repeat this
										// cycle.
										Util.showToast(
												getString(R.string.login_success),
												BlockVihicleActivity.this);

										pd.dismiss();

										// ***重新提交请求
										closeOrgVehicle(vehicle_id,
												operation_type);

									}

									@Override
									public void onError(String code, String msg) {

										Util.showToast(msg,
												BlockVihicleActivity.this);
										pd.dismiss();
										// 自动登录失败，清除token,loginName and password
										VehicleManagerWebService.saveToken("");
										VehicleManagerWebService
												.saveLoginName("");
										VehicleManagerWebService
												.savePassword("");

										// Returns to MainTabActivity with token_expired set to
										// true. CLEAR_TOP closes any activities above an existing
										// MainTabActivity in the task.
										Intent i = new Intent(
												BlockVihicleActivity.this,
												MainTabActivity.class);
										Bundle b = new Bundle();
										b.putBoolean("token_expired", true);
										i.putExtras(b);
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(i);

									}
								});

					}
				});
	}
}
