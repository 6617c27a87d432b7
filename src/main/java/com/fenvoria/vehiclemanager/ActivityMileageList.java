/*
 * Shows one vehicle's mileage on a month calendar grid inside a ViewFlipper, where buttons or
 * horizontal flings move the shown month by one. The static jumpMonth offset from the current
 * month drives both the CalendarAdapter and DateUtil.getNextMonth, which gives the month key used
 * to read mileage from the local MileageService. On start the vehicle list and organisation come
 * from the local database, or the vehicle list is first downloaded when none is stored. Network
 * calls refresh the database and rebuild the adapter in their callbacks, and an expired token
 * triggers a re-login followed by a retry of the same request.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.MonthMeliInfo;
import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.clander.CalendarAdapter;
import com.fenvoria.vehiclemanager.db.bean.Mileage;
import com.fenvoria.vehiclemanager.db.service.MileageService;
import com.fenvoria.vehiclemanager.db.service.OrgService;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.util.DateUtil;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetMileByMonth;
import com.fenvoria.vehiclemanager.webservice.GetVehicleListListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityMileageList extends Activity implements View.OnClickListener{
	private GestureDetector gestureDetector = null;
	private CalendarAdapter calV = null;
	private ViewFlipper flipper = null;
	private GridView gridView = null;
	/**
	 * Static, so the month offset is shared by every instance of this activity and is kept when
	 * the activity is recreated; 0 is the current month, -1 the previous one.
	 */
	private static int jumpMonth = 0; 
	private static int jumpYear = 0; 

	private ImageView prevMonth = null;
	private ImageView nextMonth = null;
	private TextView currentMonth = null;
	private ImageView img_back = null;
	private int year_c = 0;
	private int month_c = 0;
	private int day_c = 0;
	private String currentDate = "";
	private Activity mActivity;
	private TextView btn_more_che;
	private TextView tv_title;
	/**
	 * Never reassigned in this class, so it stays 0 and each new grid is added at flipper index 1.
	 */
	private int gvFlag = 0;
	private MileageService mMileageService;
	private VehicleService mVehicheService;
	private OrgService mOrgService;
	private List<Mileage> mList = new ArrayList<Mileage>();
	/**
	 * Built by getAllVehiche as a comma-joined list that starts with a comma; for vehicle ids 5
	 * and 9 it becomes ",5,9", and it is sent as-is to the server.
	 */
	private String mCurr_Vehicle_ids = "";
	private Mileage mMile;
	private String mOrg_id = "";
	private String vehicle_no = "";
	private String mCurrMonth = "";
	private String mAll_Vehiche_id = "";


	/**
	 * The pattern has no zero padding, so splitting on "-" yields plain year, month and day
	 * numbers for parseInt. mCurrMonth set here is replaced in getBundle by the DateUtil value for
	 * jumpMonth.
	 */
	public ActivityMileageList(){
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		currentDate = sdf.format(date);  //当期日期
		year_c = Integer.parseInt(currentDate.split("-")[0]);
		month_c = Integer.parseInt(currentDate.split("-")[1]);
		day_c = Integer.parseInt(currentDate.split("-")[2]);
		
		mCurrMonth = year_c+"-"+month_c;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		mActivity = this;
		init();
	}
	private void init(){
		// Must run before getBundle, because getBundle writes to tv_title, which setSomthing looks
		// up.
		setSomthing();
		getBundle();
	}

	private void getBundle() {
		mVehicheService = new VehicleService(mActivity);
		mOrgService = new OrgService(mActivity);
		mMileageService = new MileageService(mActivity);
		// Uses the static offset, so a recreated activity reopens on the month last viewed.
		mCurrMonth = DateUtil.getNextMonth(jumpMonth);
		// When no organisation is stored, mOrg_id stays empty and that empty id is what
		// getMileageList sends.
		if(mOrgService.getAllOrg().size()>0){
			mOrg_id = mOrgService.getAllOrg().get(0).getOrg_id();
		}
		// The first stored vehicle becomes the shown one. Stored vehicles load mileage straight
		// away; with none, the list is fetched and getVehicleListNew repeats these steps after
		// saving it.
		if(mVehicheService.getAllVehicle().size()>0){
			getAllVehiche();
			vehicle_no = mVehicheService.getAllVehicle().get(0).getVehicle_number();
			tv_title.setText(vehicle_no);
			getMileageList(mCurrMonth);
		}else{
			getVehicleListNew();
		}
	}
	private void getAllVehiche() {
		int size = mVehicheService.getAllVehicle().size();
		for (int i = 0; i < size; i++) {
			// Appends to the existing value, so each call adds every id again after whatever the
			// field already holds.
			mAll_Vehiche_id = mAll_Vehiche_id+","+
					mVehicheService.getAllVehicle().get(i).getVehicle_id();
		}
		System.out.println("------mAll_Vehiche_id------"+mAll_Vehiche_id);
	}
	private void setSomthing(){
		currentMonth = (TextView)findViewById(R.id.currentMonth); // 显示年月
		prevMonth = (ImageView)findViewById(R.id.prevMonth); // 前一个
		nextMonth = (ImageView)findViewById(R.id.nextMonth); // 后一个
		img_back = (ImageView)findViewById(R.id.img_back);
		btn_more_che = (TextView) findViewById(R.id.btn_more_che);
		tv_title = (TextView) findViewById(R.id.tv_title);
		setListener();
		
		gestureDetector = new GestureDetector(this,new MyGestureListener());  // 用户手势监听
		flipper = (ViewFlipper) this.findViewById(R.id.flipper);
		flipper.removeAllViews();
		// mList is still empty here, so the first grid shows no mileage until getMileageList sets
		// a new adapter.
		calV = new CalendarAdapter(this,getResources(),jumpMonth,jumpYear,year_c,month_c,day_c,mList);
		addGridView();
		gridView.setAdapter(calV);   // 为GridView设定Adapter
		flipper.addView(gridView,0);
		addTextToTopTextView(currentMonth);
	}
	/**
	 * Builds a fresh grid for the new month, adds it after the shown one, animates to it and then
	 * removes the old grid at index 0, so the flipper again holds a single grid.
	 */
	private void enterNextMonth(int gvFlag){ // 进入下一个月
		// jumpMonth is advanced before the month key and adapter are made, because both read it.
		jumpMonth++;
		mCurrMonth = DateUtil.getNextMonth(jumpMonth);
		mList = mMileageService.getMileageMonth(mCurrMonth,vehicle_no);
		addGridView();   //创建一个gridview
		calV=new CalendarAdapter(this,getResources(),jumpMonth,jumpYear,year_c,month_c,day_c,mList);
		gridView.setAdapter(calV); // 设置Adapter
		addTextToTopTextView(currentMonth); // 添加显示年月的textview内容
		flipper.addView(gridView,gvFlag+1);
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		flipper.showNext();
		flipper.removeViewAt(0);
	}

	private void enterPrevMonth(int gvFlag){ // 进入上一个月
		jumpMonth--;
		mCurrMonth = DateUtil.getNextMonth(jumpMonth);
		// 前几个月从本地读取，更早的月份从服务器获取
		if(jumpMonth > -6){
			mList = mMileageService.getMileageMonth(mCurrMonth,vehicle_no);
		}else{
			// The request is asynchronous, so the grid built below first uses the mList left from
			// the month shown before, and the callback later swaps in a new adapter.
			getMileageList(mCurrMonth);
		}
		addGridView();
		calV =new CalendarAdapter(this,getResources(),jumpMonth,jumpYear,year_c,month_c,day_c,mList);
		gridView.setAdapter(calV);
		addTextToTopTextView(currentMonth);
		flipper.addView(gridView,gvFlag+1);
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
		flipper.showPrevious();
		flipper.removeViewAt(0);
	}

	/**
	 * Reads the year and month from calV, so calV must already hold the adapter for the month
	 * being shown.
	 */
	public void addTextToTopTextView(TextView view){
		StringBuffer textDate = new StringBuffer();
		textDate.append(calV.getShowYear()).append("年").append(calV.getShowMonth()).append("月").append("	");
		view.setText(textDate);
	}
	private void addGridView(){
		LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		 //得到显示屏的宽度
		int Width = display.getWidth();
		// Height is the display height plus 200, so the narrower column width below applies to a
		// display reporting 720 by 1080.
		int Height = display.getHeight()+200;
		gridView = new GridView(this);
		gridView.setNumColumns(7);
		gridView.setColumnWidth(80);
		if(Width == 720 && Height == 1280){
			gridView.setColumnWidth(40);
		}
		gridView.setGravity(Gravity.CENTER_VERTICAL); 
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 去掉点击时的黄色背景
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);
		gridView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v,MotionEvent event) {
				// Sends touches on the grid to the gesture detector so a fling can change the
				// month; the returned value tells the grid whether the touch was consumed.
				return ActivityMileageList.this.gestureDetector.onTouchEvent(event);
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				//点击任何一个item，得到这个item的日期(排除点击的是周日到周六(点击不响应))
				int startPosition = calV.getStartPositon();
				int endPosition = calV.getEndPosition();
				// A click is acted on only when position lies between startPosition minus 7 and
				// endPosition minus 7; with start 10 and end 45, positions 3 to 38 respond.
				if(startPosition<=position+7&&position<=endPosition-7){
					// Keeps only the text before the first dot of the clicked cell's date string.
					String scheduleDay = calV.getDateByClickItem(position).split("\\.")[0];  //这一天的阳历
					String scheduleYear = calV.getShowYear();
					String scheduleMonth = calV.getShowMonth();
					Toast.makeText(ActivityMileageList.this, scheduleYear+"-"+scheduleMonth+"-"+scheduleDay, 2000).show();
				}
			}
		});
	}
	private void setListener(){
		prevMonth.setOnClickListener(this);
		nextMonth.setOnClickListener(this);
		img_back.setOnClickListener(this);
		btn_more_che.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.btn_more_che:
			Intent intent = new Intent(mActivity, ActivityVehicleNoList.class);
			// Request code 0 is the one onActivityResult checks when reading the chosen plate.
			mActivity.startActivityForResult(intent, 0);
			break;

		case R.id.prevMonth: //上一月
			enterPrevMonth(gvFlag);
			break;
		case R.id.nextMonth: //下一月
			enterNextMonth(gvFlag);
			break;

		default:
			break;
		}
	}
	//更新获取列表
	public void getMileageList(final String month){
		final MyProgressDialog pd = new MyProgressDialog(mActivity,
				mActivity.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getMileByMonth(mOrg_id,
				mAll_Vehiche_id ,
				month,
				new GetMileByMonth() {
			@Override
			public void onSuccess(String code, String msg,List<MonthMeliInfo> data) {
				// The server reply replaces the stored mileage before the month is read back, so
				// the grid shows only what the server returned.
				mMileageService.emptyAndSaveServerMileageList2Db(data);
				mList =mMileageService.getMileageMonth(month,vehicle_no);
				calV=new CalendarAdapter(mActivity,mActivity.getResources(),jumpMonth,jumpYear,year_c,month_c,day_c,mList);
				gridView.setAdapter(calV); 
				pd.dismiss();
			}

			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg,mActivity);
				// On failure the grid still refreshes from whatever mileage is already stored.
				mList =mMileageService.getMileageMonth(month,vehicle_no);
				calV=new CalendarAdapter(mActivity,mActivity.getResources(),jumpMonth,jumpYear,year_c,month_c,day_c,mList);
				gridView.setAdapter(calV);
			}

			@Override
			public void onTokenExpired() {
				pd.dismiss();
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd = new MyProgressDialog(mActivity,
						mActivity.getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				VehicleManagerWebService.login(login_name, login_password,
						new LoginListener() {
					@Override
					public void onSuccess(String code, String msg,
							AccessToken data) {
						Util.showToast(
								getString(R.string.login_success), mActivity);
						pd.dismiss();
						// The retry uses the field mCurrMonth, not the month argument, so it loads
						// whichever month is shown once the login finishes.
						getMileageList(mCurrMonth);
					}

					@Override
					public void onError(String code, String msg) {
						Util.showToast( msg,mActivity);
						pd.dismiss();
						// Stored credentials are cleared before opening the login screen, so the
						// app does not retry them.
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						Intent in = new Intent(mActivity,
								ActivityLogin.class);
						mActivity.startActivity(in);
						mActivity.finish();
					}

				});
			}

		});
	}
	private void getVehicleListNew() {
		final MyProgressDialog pd = new MyProgressDialog(mActivity,
				getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		System.out.println("----------getVehicleListNew------------");
		VehicleManagerWebService.getVehicleList(new GetVehicleListListener() {

			@Override
			public void onSuccess(String code, String msg, List<VehicleInfo> data) {
				mVehicheService.saveServerVehicleInfoList2DB(data);
				pd.dismiss();
				// Mileage is fetched only when the saved vehicle list is not empty; otherwise the
				// user is told no vehicle has been added. The ids and the first vehicle are taken
				// as in getBundle, so the ids are sent and the plate is matched.
				if(mVehicheService.getAllVehicle().size() > 0){
					getAllVehiche();
					vehicle_no = mVehicheService.getAllVehicle().get(0).getVehicle_number();
					tv_title.setText(vehicle_no);
					getMileageList(mCurrMonth);
				}else{
					Util.showToast("你还没有添加车辆！",
							mActivity);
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
				final MyProgressDialog pd = new MyProgressDialog(mActivity,
						getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				VehicleManagerWebService.login(login_name, login_password,
						new LoginListener() {
					@Override
					public void onSuccess(String code, String msg,
							AccessToken data) {
						Util.showToast(
								getString(R.string.login_success), mActivity);
						pd.dismiss();
						// After a new token is obtained the whole vehicle download is repeated,
						// including its own dialog.
						getVehicleListNew();
					}

					@Override
					public void onError(String code, String msg) {
						Util.showToast( msg,mActivity);
						pd.dismiss();
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						Intent i = new Intent(mActivity,
								ActivityLogin.class);
						// Clears activities above the login screen in the task so that it becomes
						// the top screen.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						mActivity.finish();
					}

				});

			}

		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request code 0 is handled, and the chosen plate arrives in
		// the "mVehicle_no" extra.
		if(resultCode==RESULT_OK && requestCode ==0){ 
			String mVehicle_no = data.getStringExtra("mVehicle_no");
			tv_title.setText(mVehicle_no);
			vehicle_no = mVehicle_no;
			// Reloads the shown month from the server, which also replaces the stored mileage for
			// all vehicles.
			getMileageList(mCurrMonth);
		}
	}
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener{ // 滑动监听
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
			boolean result = true;
			// Horizontal travel from e1 to e2 must exceed 120 pixels: a finger moving from x=400
			// to x=250 gives 150 and goes forward one month, while a movement of 100 either way is
			// not treated as a fling.
			if (e1.getX() - e2.getX() > 120) { //向左滑动
				enterNextMonth(gvFlag);
			} else if (e1.getX() - e2.getX() < -120) {//向右滑动
				enterPrevMonth(gvFlag);
			} else
				result = false;
			return result;
		}
	}


}
