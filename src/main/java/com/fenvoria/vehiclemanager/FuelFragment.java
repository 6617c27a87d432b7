/*
 * Shows a swipeable fuel summary with one page per vehicle, plus a row of indicator dots and a
 * title bar holding the current vehicle's number. While marked active, each onResume runs a chain:
 * fetch vehicles from the server and store them, reload them from the database in
 * updateVehicleList, fetch fuel totals for all their ids and store them, then rebuild the pages in
 * updateOilTotalListAppearance. A failed request still continues the chain using the data already
 * stored. mVehicleList, mFragments, tips and mPagerNum must stay aligned by index, because the
 * pager, the dots, the title and the bar buttons all read them.
 */
package com.fenvoria.vehiclemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.OilTotalListItem;
import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.db.bean.OilTotal;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.service.OilTotalService;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetOilTotalListListener;
import com.fenvoria.vehiclemanager.webservice.GetVehicleListListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.List;

public class FuelFragment extends Fragment implements ViewPager.OnPageChangeListener {
	
	private View rootView;
	private ViewPager viewPager;
	/**
	 * Pages of the pager, one FuelPageFragment per vehicle after updateOilTotalListAppearance; the
	 * adapter and onPageSelected both read its length.
	 */
	private Fragment[] mFragments;
	/**
	 * Holds the indicator dots. It is kept the same length as mFragments so that
	 * setImageBackground can index it by page.
	 */
	private ImageView[] tips;// 存放小圆点
	private ViewGroup group;
	private Button mBtnBarDetail;
	private Button btn_bar_back;
	private Button mBtnBarAdd;
	private TextView tv_title;
	
	private MyFragmentPagerAdapter mPagerAdapter;
	
	private RelativeLayout mContentView;
	private RelativeLayout mEmptyView;
	private Button mBtnAddVehicle;
	
	/**
	 * Index of the visible page, also used as the index into mVehicleList by the detail and add
	 * buttons; reset to 0 whenever the pages are rebuilt.
	 */
	private int mPagerNum;
	
	private VehicleService mVehicleService;
	private List<Vehicle> mVehicleList;
	/**
	 * Comma-joined vehicle ids sent with the fuel-total request, rebuilt in updateVehicleList.
	 */
	private String mVehicleIds;
	
	private OilTotalService mOilTotalService;
	private List<OilTotal> mOilTotalList;
	
	/**
	 * Set by the hosting code through setActived; onResume only refreshes from the server while
	 * this is true.
	 */
	private boolean mIsActived = false;
	

	public void setActived(boolean isActived)
	{
		mIsActived = isActived;
	}
	
	public boolean getActived()
	{
		return mIsActived;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVehicleService = new VehicleService(getActivity());
		// The first list comes from the local database, so the bar buttons have vehicles to index
		// before any server refresh.
		mVehicleList = mVehicleService.getAllVehicle();
		
		mOilTotalService = new OilTotalService(getActivity());
		mOilTotalList = new ArrayList<OilTotal>();
		// A single empty OilTotal sizes tips and mFragments to one element until
		// updateOilTotalListAppearance replaces both arrays.
		mOilTotalList.add(new OilTotal());
		tips = new ImageView[mOilTotalList.size()];
		mFragments = new Fragment[mOilTotalList.size()];
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView =  inflater.inflate(R.layout.fragment_fuel, null);
		
		mBtnBarDetail = (Button) rootView.findViewById(R.id.btn_bar_detail);
		btn_bar_back = (Button) rootView.findViewById(R.id.btn_bar_back);
		tv_title = (TextView) rootView.findViewById(R.id.tv_title);
		mBtnBarAdd = (Button) rootView.findViewById(R.id.btn_bar_add);
		group = (ViewGroup) rootView.findViewById(R.id.viewGroup);
		viewPager = (ViewPager) rootView.findViewById(R.id.pager);
		mEmptyView = (RelativeLayout) rootView.findViewById(R.id.empty_view);
		mBtnAddVehicle = (Button) rootView.findViewById(R.id.btn_add_vehicle);
		mContentView = (RelativeLayout) rootView.findViewById(R.id.content_view);
		
		
		// Back closes the host activity, not just this fragment.
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		mBtnBarDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FuelDetailActivity.class);				
				// Sends the vehicle of the visible page. The button is only visible when
				// mVehicleList is non-empty, so mPagerNum indexes a real entry.
				String vehicle_id = mVehicleList.get(mPagerNum).getVehicle_id();
				
				Bundle b = new Bundle();				
				b.putString("vehicle_id", vehicle_id);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
			
		mBtnBarAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FuelRecordActivity.class);				
				String vehicle_id = mVehicleList.get(mPagerNum).getVehicle_id();
				
				Bundle b = new Bundle();				
				b.putString("vehicle_id", vehicle_id);
				intent.putExtras(b);
				
				startActivity(intent);
			}
		});
		
		mBtnAddVehicle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AddOrEditVehicleActivity.class);
				intent.putExtra("has_cha", 0);
				startActivity(intent);
			}
		});
		
		return rootView;
	}
	
	/**
	 * Fetches the vehicle list from the server and saves it, then hands off to updateVehicleList,
	 * which reads back from the database. While the request runs, the content, the empty view and
	 * the bar buttons are hidden, the title is blanked and the dots and pager are cleared.
	 */
	private void getVehicleList()
	{
		final MyProgressDialog pd = new MyProgressDialog(getActivity(), getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		
		mEmptyView.setVisibility(View.GONE);
		mContentView.setVisibility(View.GONE);
		mBtnBarDetail.setVisibility(View.GONE);
		mBtnBarAdd.setVisibility(View.GONE);
		tv_title.setText("");
		
		group.removeAllViews();
		viewPager.removeAllViews();
		
		VehicleManagerWebService.getVehicleList(new GetVehicleListListener()
		{
			@Override
			public void onSuccess(String code, String msg, List<VehicleInfo> data) 
			{
				// Saved before updateVehicleList, so that method's database read sees the server
				// data.
				mVehicleService.saveServerVehicleInfoList2DB(data);
				
				pd.dismiss();
				updateVehicleList();
			}

			@Override
			public void onError(String code, String msg) 
			{
				pd.dismiss();
				Util.showToast(msg, getActivity());
				// On failure the list is still rebuilt from whatever the database already holds.
				updateVehicleList();
			}

			@Override
			public void onTokenExpired() 
			{
				pd.dismiss();
				
				final String login_name = VehicleManagerWebService.getLoginName();
				final String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd = new MyProgressDialog(getActivity(), getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				
				VehicleManagerWebService.login(login_name, login_password, new LoginListener(){

					@Override
					public void onSuccess(String code, String msg,
							AccessToken data) {
						Util.showToast(getString(R.string.login_success), getActivity());
						pd.dismiss();
						
						getVehicleList();
					}

					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, getActivity());
						pd.dismiss();
						
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						
						Intent i = new Intent(getActivity(), MainTabActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("token_expired", true);
						i.putExtras(bundle);
						// CLEAR_TOP removes any activities above an existing MainTabActivity in
						// the task, so the user lands back on the main tabs.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
					
				});
			}
			
		});
	}
	
	/**
	 * Reloads vehicles from the database and chooses between the content view and the empty view.
	 * With vehicles it joins their ids and continues with getOilTotalList; with none it shows the
	 * add-vehicle prompt and the generic title.
	 */
	public void updateVehicleList()
	{
		mVehicleList = mVehicleService.getAllVehicle();
		
		if (!mVehicleList.isEmpty())
		{
			mEmptyView.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
			mBtnBarDetail.setVisibility(View.VISIBLE);
			mBtnBarAdd.setVisibility(View.VISIBLE);
			
			mVehicleIds = "";
			for (Vehicle v : mVehicleList)
			{
				mVehicleIds += v.getVehicle_id();
				mVehicleIds += ",";
			}
			// Drops the trailing comma: ids 12 and 34 build "12,34," and then "12,34". The list is
			// non-empty here, so the string has at least one character to cut.
			mVehicleIds = mVehicleIds.substring(0, mVehicleIds.length() - 1);
	    	
			getOilTotalList();
		}
		else
		{
			mEmptyView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
			mBtnBarDetail.setVisibility(View.GONE);
			mBtnBarAdd.setVisibility(View.GONE);
			
			tv_title.setText(getResources().getString(R.string.fuel_management));
			// With an empty list this only clears the dot row and the pager.
			updateOilTotalListAppearance();
		}
	}
	
	/**
	 * Requests fuel totals for every id in mVehicleIds, replaces the stored totals with the reply,
	 * then rebuilds the pages. Token expiry is handled as in getVehicleList, but this request is
	 * the one retried after a fresh login.
	 */
	private void getOilTotalList()
	{        
    	final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getOilTotalList(mVehicleIds, new GetOilTotalListListener(){
					
			@Override
			public void onSuccess(String code, String msg,
					List<OilTotalListItem> data) {
				pd.dismiss();
				
				// The page fragments created next read these totals through the Vehicle each one
				// loads from the database.
				mOilTotalService.emptyAndSaveServerOilTotalList2DB(data);
				
				updateOilTotalListAppearance();
			}

			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, getActivity());
				
				// Pages are still built on error, showing whatever totals are already stored.
				updateOilTotalListAppearance();
			}

			@Override
			public void onTokenExpired() 
			{
				pd.dismiss();
				
				final String login_name = VehicleManagerWebService.getLoginName();
				final String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd = new MyProgressDialog(getActivity(), getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				
				VehicleManagerWebService.login(login_name, login_password, new LoginListener(){

					@Override
					public void onSuccess(String code, String msg,
							AccessToken data) {
						Util.showToast(getString(R.string.login_success), getActivity());
						pd.dismiss();
						
						getOilTotalList();
					}

					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, getActivity());
						pd.dismiss();
						
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						
						Intent i = new Intent(getActivity(), MainTabActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("token_expired", true);
						i.putExtras(bundle);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
					
				});
			}
			
		});
	}
	
	/**
	 * Builds one page fragment and one indicator dot per vehicle, installs a new adapter and
	 * resets the selection to the first vehicle. A fresh adapter is set because getCount reads
	 * mFragments.length, which changes here.
	 */
	private void updateOilTotalListAppearance()
	{
		group.removeAllViews();
		viewPager.removeAllViews();
		
		if (!mVehicleList.isEmpty())
		{
			mFragments = new Fragment[mVehicleList.size()];
			for(int i = 0; i < mFragments.length; i++)
			{
				mFragments[i] = FuelPageFragment.create(mVehicleList.get(i).getVehicle_id());
			}
			
			tips = new ImageView[mFragments.length];
			for (int i = 0; i < tips.length; i++)
			{
		        ImageView imageView = new ImageView(getActivity());
		        // Each dot is 10 by 10 pixels, with 5 pixels on either side.
		        LinearLayout.LayoutParams layout  = new LinearLayout.LayoutParams(10, 10);
		        layout.setMargins(5, 0, 5, 0);
		        imageView.setLayoutParams(layout);
		        tips[i] = imageView;
		        // The first dot starts focused to match setCurrentItem(0) below.
		        if (i == 0)
		        {
		        	tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
		        }
		        else
		        {
		        	tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
		        }
		        
		        group.addView(imageView);
		    }
			
			// The child fragment manager nests the page fragments under this fragment.
			mPagerAdapter  = new MyFragmentPagerAdapter(getChildFragmentManager());
			
			viewPager.setAdapter(mPagerAdapter);
			viewPager.setOnPageChangeListener(this);
			viewPager.setCurrentItem(0);
			
			mPagerNum = 0;
			// The title and mPagerNum are set directly for the first page; later changes arrive
			// through onPageSelected.
			tv_title.setText(mVehicleList.get(0).getVehicle_number());
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshes only while marked active; otherwise the views keep their last contents.
		if (mIsActived)
		{
			getVehicleList();
		}
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
	}

    @Override
	public void onPageScrollStateChanged(int position) {
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	
	/**
	 * The modulo keeps the index inside mFragments; with 3 pages, position 2 gives 2. That one
	 * index selects the title vehicle, the focused dot and the vehicle the bar buttons act on.
	 */
	@Override
	public void onPageSelected(int position) {
		mPagerNum = position % mFragments.length;
		
		tv_title.setText(mVehicleList.get(mPagerNum).getVehicle_number());
		
		setImageBackground(position % mFragments.length);
	}

	/**
	 * Focuses the dot at selectItems and unfocuses every other one.
	 */
	private void setImageBackground(int selectItems) {
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}
	
	/**
	 * Serves the prebuilt mFragments entries instead of creating pages on demand, and reports
	 * their count as its count.
	 */
	class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int location)
		{		
			return mFragments[location % mFragments.length];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int location) {
			return super.instantiateItem(container, location);
		}

		@Override
		public int getCount() {
			return mFragments.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int location, Object object)
		{
			super.destroyItem(container, location, object);
		}
	}
}
