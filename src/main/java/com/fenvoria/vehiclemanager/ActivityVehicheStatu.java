/*
 * Shows the live battery and mileage state of one vehicle and refreshes it while the screen is in
 * front. On create it fetches the vehicle list from the web service and stores it through
 * VehicleService. It keeps the vehicles whose identity status equals "4001" and takes the id from
 * the intent, or else the first kept vehicle. Once an id is known, a Handler polls the monitor
 * service every 10 s; each reading fills the text views and sizes the battery bar, which is
 * animated while charging. Both web calls log in again on an expired token and retry; if that
 * login fails, they clear stored credentials and return to MainTabActivity.
 */
package com.fenvoria.vehiclemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.VehicheMonitor;
import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetVehicheMonitorListener;
import com.fenvoria.vehiclemanager.webservice.GetVehicleListListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi") public class ActivityVehicheStatu extends Activity{
	
	private TextView back_dianchi,vehiche_number,chi_persent,data_xuhang,data_mileage,statu_time;
	private ImageView img_dianchi;
	private List<VehicheMonitor> mList;
	private VehicheMonitor mVehicheMonitor;
	private Handler mHandler;
	/**
	 * Bar widths in pixels. mWidth is the animated width and starts at 1. MoveWidth is the target
	 * width for the current percent. RealWidth is the full bar, 89% of the battery image width:
	 * for a 200 px image it is 178.
	 */
	private float mWidth =1,MoveWidth=0,RealWidth=0;
	private Boolean is_run = false;
	private List<Vehicle> mList_Vehiche;
	private VehicleService mVehicheService;
	private RelativeLayout rel_nocar;
	private TextView btn_more_che;
	private String vehicle_id="";
	private ImageView img_back;
	/**
	 * Gates polling. It is set true in onCreate and onResume and false in onPause.
	 */
	private Boolean isAlive = false;
	private Activity mActivity;
	
	/**
	 * Fetches right away, then reschedules itself every 10 s. When isAlive is false the chain ends
	 * at the next tick, and onResume starts it again.
	 */
	private Runnable mGetDataRunnable = new Runnable() {
        public void run() {
        	if(isAlive){
        		// The fetch runs before the next tick is scheduled, so the first reading is
        		// requested without waiting 10 s.
        		getMonitor();
            	mHandler.postDelayed(mGetDataRunnable, 10000);// 打开定时器，执行操作 
            	System.out.println("---~~~~----~~~~~~~~-");
        	}
        	
        }

    };
    /**
     * Charging animation: grows the bar by 1 px every 10 ms up to MoveWidth, then drops back to 1
     * and repeats until the activity is destroyed or a reading says it no longer charges.
     */
    private Runnable mSetDataRunnable = new Runnable() {
        public void run() {
        	// True while the chain runs, so setStatu never starts a second chain.
        	is_run = true;
        	if(mWidth<MoveWidth){
        		mWidth++;
            	ViewGroup.LayoutParams p = back_dianchi.getLayoutParams();
        		p.width = (int) mWidth;
        		back_dianchi.setLayoutParams(p);
        		System.out.println("~~~~~~~~~~"+mWidth);
        	}
        	else {
        		mWidth = 1;
        	}
        	// Once the activity is destroyed the chain stops posting; onPause does not stop it.
        	if(!mActivity.isDestroyed())
        	mHandler.postDelayed(mSetDataRunnable, 10);// 打开定时器，执行操作  
        }

    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statu);
		this.mActivity = this;
		isAlive = true;
		init();
	}
	
	/**
	 * getBundle, reached from the list callback, uses rel_nocar and btn_more_che. This order
	 * therefore relies on that callback arriving after findView has returned.
	 */
	private void init() {
		mList = new ArrayList<VehicheMonitor>();
		mList_Vehiche = new ArrayList<Vehicle>();
		mVehicheService = new VehicleService(mActivity);
		mHandler = new Handler();
		getVehicleListNew();
		findView();
		setOnClick();
	}
	
	/**
	 * Reads every vehicle back from the local store, just refreshed from the server, and appends
	 * those with identity status "4001" to mList_Vehiche before choosing the vehicle.
	 */
	private void getIdentedVehiche() {
		List<Vehicle> list = mVehicheService.getAllVehicle();
		for(int i =0 ;i<list.size();i++){
			if("4001".equals(list.get(i).getIdentity_status())){
				mList_Vehiche.add(list.get(i));
			}
		}
		getBundle();
	}

	/**
	 * An id passed in the intent under "mVehicle_id" wins. With no id, the first kept vehicle is
	 * used and the no-car panel is hidden. With no kept vehicle either, the panel shows, the
	 * more-vehicles button hides and polling never starts.
	 */
	private void getBundle() {
		vehicle_id = getIntent().getStringExtra("mVehicle_id");
		if(Util.isEmpty(vehicle_id)){
			System.out.println("~~~~~~~~mList_Vehiche.size()~~~~22~~~~~~~"+mList_Vehiche.size());
			if(mList_Vehiche.size()>0){
				vehicle_id = mList_Vehiche.get(0).getVehicle_id();
				rel_nocar.setVisibility(View.GONE);
			}else {
				btn_more_che.setVisibility(View.GONE);
				rel_nocar.setVisibility(View.VISIBLE);
			}
		}
		if(!Util.isEmpty(vehicle_id))
		mGetDataRunnable.run();
	}

	private void findView() {
		rel_nocar = (RelativeLayout) findViewById(R.id.rel_nocar);
		back_dianchi = (TextView) findViewById(R.id.back_dianchi);
		vehiche_number = (TextView) findViewById(R.id.vehiche_number);
		chi_persent = (TextView) findViewById(R.id.chi_persent);
		data_xuhang = (TextView) findViewById(R.id.data_xuhang);
		data_mileage = (TextView) findViewById(R.id.data_mileage);
		statu_time = (TextView) findViewById(R.id.statu_time);
		btn_more_che = (TextView) findViewById(R.id.btn_more_che);
		img_dianchi = (ImageView) findViewById(R.id.img_dianchi);
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Uses the width stored in the image's layout params, so the layout must give it a fixed
		// pixel width for the bar to scale.
		RealWidth = (float) (img_dianchi.getLayoutParams().width*0.89);
		
	}
	
	private void setOnClick(){
		btn_more_che.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current id goes under the same "mVehicle_id" key that getBundle reads, and
				// this screen then finishes.
				Intent intent = new Intent(mActivity,ActivityDianVehicleList.class);
				intent.putExtra("mVehicle_id",vehicle_id);
				mActivity.startActivityForResult(intent, 0);
				mActivity.finish();
			}
		});
	}
	
	/**
	 * Asks for the status of vehicle_id and shows only the first entry returned; an empty list
	 * leaves the screen as it was. An error only shows a toast; the 10 s chain keeps running on
	 * its own. On an expired token it logs in with the stored name and password and calls itself
	 * again on success.
	 */
	private void getMonitor(){
		VehicleManagerWebService.getCheStatu(vehicle_id,new GetVehicheMonitorListener() {
			
				@Override
				public void onSuccess(String code, String msg, List<VehicheMonitor> data) {
					mList = data;
					if(mList.size()>0){
						mVehicheMonitor = mList.get(0);
						setStatu(); 
					}
				}

				@Override
				public void onError(String code, String msg) {
					Util.showToast(msg, mActivity);
				}

				@Override
				public void onTokenExpired() {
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
							getMonitor();
						}

						@Override
						public void onError(String code, String msg) {
							Util.showToast(msg, mActivity);
							pd.dismiss();
							// A failed re-login clears token, name and password, then opens
							// MainTabActivity with token_expired set, as a new task with the stack
							// above it cleared.
							VehicleManagerWebService.saveToken("");
							VehicleManagerWebService.saveLoginName("");
							VehicleManagerWebService.savePassword("");
							Intent i = new Intent(mActivity, MainTabActivity.class);
							Bundle b = new Bundle();
							b.putBoolean("token_expired", true);
							i.putExtras(b);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
					});
				}
		});
	}

	/**
	 * The battery value is shown as a percent. "--" means no reading: the texts update but the bar
	 * keeps its width. Any other value must parse as a number.
	 */
	private void setStatu() {
		back_dianchi = (TextView) findViewById(R.id.back_dianchi);
		vehiche_number.setText(mVehicheMonitor.getVehicle_no());
		chi_persent.setText(mVehicheMonitor.getBatteryVoltage()+"%");
		data_xuhang.setText(mVehicheMonitor.getEnduranceMileage());
		data_mileage.setText(mVehicheMonitor.getTotalMileage());
		statu_time.setText("更新于："+mVehicheMonitor.getUpdateTime());
		System.out.println("-------persent----------"+ mVehicheMonitor.getBatteryVoltage());
		if(!mVehicheMonitor.getBatteryVoltage().equals("--")){
			double persen = Double.valueOf(mVehicheMonitor.getBatteryVoltage());
			// The percent is truncated to an int before scaling: with RealWidth 178 and 57.9, the
			// width is 178*57/100 = 101.46.
			MoveWidth = RealWidth*(int)persen/100;
			// State "1" starts the animation only if none runs; mWidth never falls below 1, so the
			// first test always holds. Any other state sets the bar straight to MoveWidth.
			if(mVehicheMonitor.getStateCharge().equals("1")){
				if(mWidth>0&&!is_run)
				mSetDataRunnable.run();
			}else{
				// A charging animation still running stops, or it would overwrite this width.
				mHandler.removeCallbacks(mSetDataRunnable);
				is_run = false;
				ViewGroup.LayoutParams p = back_dianchi.getLayoutParams();
				p.width = (int) MoveWidth;
				back_dianchi.setLayoutParams(p);
			}
		}
	} 
	
	/**
	 * Shows a blocking dialog while the list loads. On success the list is saved to the local
	 * store before getIdentedVehiche reads it back. On error getBundle never runs, so vehicle_id
	 * stays empty and neither this path nor onResume starts polling.
	 */
	private void getVehicleListNew () {
		final MyProgressDialog pd1 = new MyProgressDialog(mActivity, "获取车辆");
		pd1.setCancelable(false);
		pd1.show();
		VehicleManagerWebService.getVehicleList(new GetVehicleListListener() {

			@Override
			public void onSuccess(String code, String msg, List<VehicleInfo> data) {

				pd1.dismiss();
				mVehicheService.saveServerVehicleInfoList2DB(data);
				getIdentedVehiche();
			}

			@Override
			public void onError(String code, String msg) {

				pd1.dismiss();
				Util.showToast(msg, mActivity);
			}

			@Override
			public void onTokenExpired() {

				pd1.dismiss();

				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd = new MyProgressDialog(mActivity, getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				// On success the vehicle list is requested again with the new token.
				VehicleManagerWebService.login(login_name, login_password, new LoginListener() {

					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						Util.showToast(getString(R.string.login_success), mActivity);
						pd.dismiss();
						getVehicleListNew();
					}

					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, mActivity);
						pd.dismiss();
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						Intent i = new Intent(mActivity, MainTabActivity.class);
						Bundle b = new Bundle();
						b.putBoolean("token_expired", true);
						i.putExtras(b);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		isAlive = true;
		// A pause ends the polling chain, so it starts again here; a pending tick is dropped first,
		// so only one chain runs.
		mHandler.removeCallbacks(mGetDataRunnable);
		if(!Util.isEmpty(vehicle_id))
			mGetDataRunnable.run();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only polling stops here: a pending tick runs once more, skips the fetch and does not
		// reschedule.
		isAlive = false;
	}
}
