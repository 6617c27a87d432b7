/*
 * Records a vehicle's total mileage. The user picks a vehicle, enters the reading and can fill the
 * location field from the Baidu location SDK; the reading is then submitted with an org id through
 * the web service. On create it takes the first locally stored vehicle and org as defaults, and
 * fetches the vehicle list from the server into the local database when none is stored. Both web
 * calls handle an expired token by logging in again with the saved credentials and retrying; if
 * that login fails, the credentials are cleared and the login screen opens.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.fenvoria.vehiclemanager.adapter.StringAdapter;
import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.db.bean.Org;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.service.OrgService;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.util.DateUtil;
import com.fenvoria.vehiclemanager.util.IDropdownItemClickListener;
import com.fenvoria.vehiclemanager.util.ListPopHelper;
import com.fenvoria.vehiclemanager.util.NetworkState;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetVehicleListListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.SaveFeedbackListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.List;

public class ActivityMileageAdd extends Activity {
	private Activity mActivity;
	private TextView btn_commit;
	private ImageView img_back,btn_list;
	private EditText edt_mile;
	private TextView mile_time, mile_loaction;
	private TextView tvt_vehiche_no;
	/**
	 * Id of the selected vehicle. It is set from the first stored vehicle, the server fetch or the
	 * popup choice, and condition() checks it before any submit.
	 */
	private String mVehicle_id;
	private TextView mile_getlocation;

	private VehicleService mVehicheService;
	private OrgService mOrgService;

	/**
	 * Last address string delivered by MyLocationListener; it is also shown in mile_loaction.
	 */
	public String address = "";
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();

	/**
	 * Stays an empty string when OrgService has no org; it is sent as is to saveMileage.
	 */
	private String mOrg_id = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mile_add);
		mActivity = this;

		init();
	}

	/**
	 * findView must run before getBundle, because getBundle writes the default vehicle number into
	 * tvt_vehiche_no.
	 */
	private void init() {
		findView();
		getBundle();
		setOnclick();
	}

	/**
	 * Each tap on the location button creates and starts a new client; it keeps reporting through
	 * myListener until the next tap or onDestroy stops it.
	 */
	private void getMap() {
		// A client from an earlier tap is stopped, so only one keeps locating.
		if (mLocationClient != null)
			mLocationClient.stop();
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
		// Options are set before start() so the first fix already includes address data.
		setLocationOption();
		mLocationClient.start();
	}

	private void getBundle() {
		mVehicheService = new VehicleService(mActivity);
		mOrgService = new OrgService(mActivity);
		// With no stored vehicle, the list is fetched from the server; getVehicleListNew then sets
		// the default itself once the data is saved.
		if (mVehicheService.getAllVehicle().size() > 0) {
			mVehicle_id = mVehicheService.getAllVehicle().get(0).getVehicle_id();
			tvt_vehiche_no.setText(mVehicheService.getAllVehicle().get(0).getVehicle_number());
		}else {
			getVehicleListNew();
		}

		if (mOrgService.getAllOrg().size() > 0) {
			mOrg_id = mOrgService.getAllOrg().get(0).getOrg_id();
		}
	}

	private void findView() {
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_list=(ImageView)findViewById(R.id.btn_list);
		edt_mile = (EditText) findViewById(R.id.edt_mile);
		mile_time = (TextView) findViewById(R.id.mile_time);
		mile_loaction = (TextView) findViewById(R.id.mile_loaction);
		btn_commit = (TextView) findViewById(R.id.btn_commit);
		mile_getlocation = (TextView) findViewById(R.id.mile_getlocation);
		tvt_vehiche_no = (TextView) findViewById(R.id.tvt_vehiche_no);

		mile_time.setText(DateUtil.setTime() + "  " + DateUtil.getWeekOfDate());

	}

	private void setOnclick() {
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});

		btn_list.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(mActivity, ActivityMileageList.class);
				mActivity.startActivity(intent);
			}
		});
		btn_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (condition()) {
					saveMile();
				}

			}
		});

		mile_getlocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getMap();
			}
		});

		tvt_vehiche_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Builds the numbers in getAllVehicle order, so a popup position maps back to the
				// same index in onItemClick.
				if (mVehicheService.getAllVehicle().size() > 0) {
					java.util.List<String> vehicle_no_list = new ArrayList<String>();
					for (int i = 0; i < mVehicheService.getAllVehicle().size(); i++) {
						vehicle_no_list.add(mVehicheService.getAllVehicle().get(i).getVehicle_number());
					}
					showVehiclePopWindow(vehicle_no_list, tvt_vehiche_no);
				}
			}
		});
		
	}

	/**
	 * Checks run in order and stop at the first failure, so only one toast appears; mileage comes
	 * before vehicle.
	 */
	private Boolean condition() {
		Boolean b = true;
		String mileage = edt_mile.getText().toString();

		if (Util.isEmpty(mileage)) {
			Util.showToast("请输入总里程！", mActivity);
			b = false;
		} else if (Util.isEmpty(mVehicle_id)) {
			Util.showToast("您还没有添加车辆！", mActivity);
			b = false;
		} else {
			b = true;
		}
		return b;
	}

	/**
	 * The popup opens under the view: location[1] moves from its top edge to its bottom edge. Its
	 * height is capped at three rows, e.g. with a 40px view, 5 vehicles give 120 and 2 give 80.
	 */
	private void showVehiclePopWindow(java.util.List<String> item_list, View view) {
		StringAdapter adapter = new StringAdapter(mActivity, item_list);
		int[] location = new int[2];
		view.getLocationInWindow(location);
		location[1] += view.getHeight();
		ListPopHelper popHelper = new ListPopHelper(mActivity, item_list, adapter);
		int width = view.getWidth();
		int height = 0;
		if (item_list.size() > 3) {
			height = view.getHeight() * 3;
		} else {
			height = view.getHeight() * item_list.size();
		}
		popHelper.showAt(location, width, height, 1);
		popHelper.setItemClickListener(new IDropdownItemClickListener() {
			@Override
			public void onItemClick(String text, int position) {
				tvt_vehiche_no.setText(text);
				// Looks the id up by list position, relying on getAllVehicle returning the same
				// order as when the popup list was built.
				mVehicle_id = mVehicheService.getAllVehicle().get(position).getVehicle_id();
			}
		});
	}

	/**
	 * Reads the fields each time it runs, so the retry after re-login sends whatever the fields
	 * hold at that moment.
	 */
	private void saveMile() {
		String mileage = edt_mile.getText().toString();
		String loaction = mile_loaction.getText().toString();

		final MyProgressDialog pd = new MyProgressDialog(mActivity, getResources().getString(R.string.committing));
		pd.setCancelable(false);
		pd.show();
		
		System.out.println("------mVehicle_id--------" + mVehicle_id);

		VehicleManagerWebService.saveMileage(mOrg_id, mVehicle_id, mileage, loaction, new SaveFeedbackListener() {

			@Override
			public void onSuccess(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, mActivity);
				// The screen closes only on success; on error it stays open with the entered
				// values, so the user can submit again.
				ActivityMileageAdd.this.finish();
			}

			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, mActivity);
			}

			@Override
			public void onTokenExpired() {
				// The outer dialog is dismissed before the shadowing pd below is created, so only
				// one dialog shows.
				pd.dismiss();

				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();

				final MyProgressDialog pd = new MyProgressDialog(mActivity, getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				VehicleManagerWebService.login(login_name, login_password, new LoginListener() {

					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						Util.showToast(getString(R.string.login_success), mActivity);
						pd.dismiss();
						saveMile();
					}

					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, mActivity);
						pd.dismiss();
						// Failed re-login wipes the saved token and credentials. NEW_TASK with
						// CLEAR_TOP opens the login screen, clearing activities above it if it is
						// already in the stack, and this screen finishes.
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						Intent i = new Intent(mActivity, ActivityLogin.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						mActivity.finish();
					}

				});
			}
		});
	}

	/**
	 * Saves the server's list into the local database first, then reads the default vehicle back
	 * from it, so the screen and the popup use the same stored data.
	 */
	private void getVehicleListNew() {
		final MyProgressDialog pd = new MyProgressDialog(mActivity, getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();

		System.out.println("----------getVehicleListNew------------");
		VehicleManagerWebService.getVehicleList(new GetVehicleListListener() {
			@Override
			public void onSuccess(String code, String msg, List<VehicleInfo> data) {
				mVehicheService.saveServerVehicleInfoList2DB(data);
				pd.dismiss();

				if (mVehicheService.getAllVehicle().size() > 0) {
					mVehicle_id = mVehicheService.getAllVehicle().get(0).getVehicle_id();
					tvt_vehiche_no.setText(mVehicheService.getAllVehicle().get(0).getVehicle_number());
				}else {
					Util.showToast("你还没有添加车辆！",mActivity);
				}
			
				
			}

			@Override
			public void onError(String code, String msg) {
				Util.showToast(msg, mActivity);
				pd.dismiss();
			}

			@Override
			public void onTokenExpired() {
				pd.dismiss();

				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();

				final MyProgressDialog pd = new MyProgressDialog(mActivity, getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				VehicleManagerWebService.login(login_name, login_password, new LoginListener() {

					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						Util.showToast(getString(R.string.login_success), mActivity);
						pd.dismiss();
						// After a fresh login the fetch is repeated with the new token.
						getVehicleListNew();
					}

					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, mActivity);
						pd.dismiss();
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						Intent i = new Intent(mActivity, ActivityLogin.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						mActivity.finish();
					}

				});

			}
		});
	}

	/**
	 * Runs for each location result from the client started in getMap and fills the location field
	 * with its address string.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Receive Location
			if (location != null) {
				address = location.getAddrStr();

				// A missing street while the device has no network gets a prompt to turn the
				// network on; the field is still updated below.
				if (Util.isEmpty(location.getStreet()) && !NetworkState.isNetworkConnected(mActivity)) {

					Toast.makeText(mActivity, "请打开网络", Toast.LENGTH_LONG).show();
				}

				mile_loaction.setText(address);
				System.out.println("--location--" + address);
				System.out.println("--locatin_num--" + location.getStreetNumber());
			}
		}

	}

	// Configure the location client options
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setAddrType("all");// 返回的定位结果包含地址信息
		mLocationClient.setLocOption(option);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the client so location updates do not keep arriving after the activity is gone.
		if (mLocationClient != null)
			mLocationClient.stop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

			default:
				break;
			}
		}
	}
}
