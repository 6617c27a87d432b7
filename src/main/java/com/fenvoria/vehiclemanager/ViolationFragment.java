/*
 * Shows traffic violations as a ViewPager with one page per vehicle, plus a row of dot indicators
 * and a title holding the current vehicle's number. When the fragment resumes while active, it
 * fetches the vehicle list from the web service and stores it locally. It then starts image
 * downloads for each vehicle's attachments and reloads the vehicles from the local database. Next
 * it joins their ids and fetches violations, and finally rebuilds the pages and dots. An expired
 * token triggers a re-login with the stored credentials and a retry; if the re-login fails, the
 * credentials are cleared and MainTabActivity is restarted. mVehicleList, mFragments and tips are
 * rebuilt together and stay the same length.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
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
import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.bean.ViolationInfo;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.bean.VehicleAttachment;
import com.fenvoria.vehiclemanager.db.service.VehicleAttachmentService;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.db.service.ViolationService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetNetBitmapListener;
import com.fenvoria.vehiclemanager.webservice.GetVehicleListListener;
import com.fenvoria.vehiclemanager.webservice.GetViolationListListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class ViolationFragment extends Fragment implements
		ViewPager.OnPageChangeListener {
	
	/**
	 * Request code for AddOrEditVehicleActivity; onActivityResult acts only on this code.
	 */
	private static final int MAIN = 1;
	private Button mBtnAddVehicle;				//添加车辆按钮
	private Button mBtnBarAddVehicle;			//标题栏添加车辆按钮
	private TextView tv_title;
	private Button btn_bar_back;
	private ViewGroup group;
	private ViewPager viewPager;
	/**
	 * Set through setActived; onResume starts a server refresh only while this is true.
	 */
	private boolean mIsActived = false;
	/**
	 * One dot per page, rebuilt alongside mFragments so setImageBackground can index it by page
	 * position.
	 */
	private ImageView[] tips;
	private boolean mEditMode;
	private RelativeLayout mEmptyView;			//无车辆时显示的控件
	private RelativeLayout mContentView;		//列表为空时隐藏此控件
	private List<Vehicle> mVehicleList;			//车辆对象列表
	/**
	 * Vehicle ids joined with commas, for example "A,B,C", sent as the violation query.
	 */
	private String mVehicleIds;
	/**
	 * One ViolationPageFragment per vehicle, in mVehicleList order; the pager adapter hands out
	 * these instances.
	 */
	private Fragment[] mFragments;
	private int mPagerNum;
	private MyFragmentPagerAdapter mPagerAdapter;
	private VehicleService mVehicleService;
	private VehicleAttachmentService mVehicleAttachService;
	private ViolationService mViolationService;
	private String mLoginName;
	private String mTemporaryVehicleId = null;		//返回的车辆ID，用于定位页面
	private View rootView;
	public void setActived(boolean isActived) {
		this.mIsActived = isActived;
	}

	public boolean getActived() {
		return mIsActived;
	}
	
	/**
	 * Hides both the empty and content views and clears the title, dots and pager first, so stale
	 * pages are not left showing while the blocking progress dialog is up.
	 */
	private void getVehicleList(){
		final MyProgressDialog pd = new MyProgressDialog(ViolationFragment.this.getActivity(),ViolationFragment.this.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		mEmptyView.setVisibility(View.GONE);
		mContentView.setVisibility(View.GONE);
		mBtnBarAddVehicle.setVisibility(View.GONE);
		tv_title.setText("");
		group.removeAllViews();
		viewPager.removeAllViews();
		VehicleManagerWebService.getVehicleList(new GetVehicleListListener(){

			@Override
			public void onSuccess(String code, String msg,
					List<VehicleInfo> data) {
				// Saved before the loop below, so getVehicleById can find each vehicle returned by
				// the server.
				mVehicleService.saveServerVehicleInfoList2DB(data);
				pd.dismiss();
				for (VehicleInfo vi : data) {
					// Empties each vehicle's attachment list before new downloads add attachment
					// records for it.
					mVehicleService.getVehicleById(vi.getVehicle_id()).getVehicleAttachmentList().clear();
					int i = 0;
					// Numbering restarts at 1 for each vehicle, and the number becomes part of the
					// stored file name.
					for(String url:vi.getAttachment_list()){
						getNetBitmap(url, vi.getVehicle_id(), ++i);
						System.out.println("---------getNetBitmap----------"+url);
					}
				}
				// Runs right after the downloads are started, without waiting for them; attachment
				// records are saved later, in each download's callback.
				updateVehicleList();
			}

			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, getActivity());
				// On failure the pages are still built from whatever vehicles are already stored
				// locally.
				updateVehicleList();
			}

			@Override
			public void onTokenExpired() {
				pd.dismiss();
				// Re-logs in with the stored credentials and, on success, repeats the whole
				// vehicle refresh.
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd1 = new MyProgressDialog(getActivity(),getResources().getString(R.string.logining));
				pd1.setCancelable(false);
				pd1.show();
				VehicleManagerWebService.login(login_name,login_password, new LoginListener() {
					
					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						Util.showToast(getString(R.string.login_success),getActivity());
						pd1.dismiss();
						getVehicleList();
					}
					
					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, getActivity());
						pd1.dismiss();
						// Clears the stored token, name and password, then reopens MainTabActivity
						// with token_expired set; CLEAR_TOP removes activities above it.
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						Intent intent = new Intent(getActivity(), MainTabActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("token_expired", true);
						intent.putExtras(bundle);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent); 
					}
				});
			}});
	}
	
	/**
	 * Each URL gets its own progress dialog, dismissed by that download's own callback.
	 */
	private void getNetBitmap(final String url,final String vehicle_id,final int i){
		final MyProgressDialog pd = new MyProgressDialog(ViolationFragment.this.getActivity(),ViolationFragment.this.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		System.out.println("-------url------"+url);
		VehicleManagerWebService.getNetBitmap(url, new GetNetBitmapListener(){

			@Override
			public void onSuccess(Bitmap bitmap) {
				pd.dismiss();
				// The file name is the vehicle id followed by the index, e.g. vehicle "V7" and
				// index 2 give "V72.jpg".
				String name = vehicle_id+i+".jpg";
				FileOutputStream fos = null;
				String base_path = Environment.getExternalStorageDirectory().getPath();
				File file = new File(base_path+"/vehiclemanager/");
				file.mkdirs();
				String fileName = base_path+"/vehiclemanager/" + name;
				try 
				{
				  fos = new FileOutputStream(fileName);
				  // JPEG at quality 100, written under the vehicle manager folder on external
				  // storage.
				  bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				}
				catch (FileNotFoundException e) 
				{
				  e.printStackTrace();
				  // No file was written, so no attachment row points to it.
				  return;
				}
				finally
				{
				   // The finally block also runs after the return in the catch block; fos is still
				   // null there because the stream was never opened.
				   if (fos != null)
				   {
				    try
				    {
				     fos.flush();
				     fos.close();
				    }
				    catch (IOException e)
				    {
					   e.printStackTrace();
				    }
				   }
				}
				// Records the download as a new attachment with a random UUID id, its source URL
				// and its local path, linked to the vehicle by id.
				VehicleAttachment vh = new VehicleAttachment();
				vh.setVehicle(mVehicleService.getVehicleById(vehicle_id));
				vh.setVehicle_attachment_id(UUID.randomUUID().toString());
				vh.setVehicle_attachment_url(url);
				vh.setVehicle_attachment_path(fileName);
				System.out.println("-------fileName----------"+fileName);
				mVehicleAttachService.saveVehicleAttachment(vh);
			}

			@Override
			public void onError() {
				// A failed download only closes the dialog; no attachment is recorded.
				pd.dismiss();
			}});
	}
	
	/**
	 * Reloads vehicles from the local database. When there are vehicles, it builds the id string
	 * and fetches violations, which rebuilds the pager. When there are none, it shows the empty
	 * view, and updateViolationListAppearance only clears the dots and pager.
	 */
	public void updateVehicleList() {
		mVehicleList = mVehicleService.getAllVehicle();
		if(!mVehicleList.isEmpty()){
			mEmptyView.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
			mBtnBarAddVehicle.setVisibility(View.VISIBLE);
			mVehicleIds = "";
			for(Vehicle v:mVehicleList){
				mVehicleIds+=v.getVehicle_id();
				mVehicleIds+=",";
			}
			// Drops the trailing comma: "A,B,C," becomes "A,B,C". The list is non-empty here, so
			// at least one comma exists.
			mVehicleIds = mVehicleIds.substring(0,mVehicleIds.length()-1);
			getViolationList();
		}else{
			mEmptyView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
			mBtnBarAddVehicle.setVisibility(View.GONE);
			tv_title.setText("违章查询");
			updateViolationListAppearance();
		}
	}
	
	private void getViolationList(){
		// Uses the ids built by updateVehicleList, so it must run after that string is set.
		final MyProgressDialog pd = new MyProgressDialog(ViolationFragment.this.getActivity(),this.getActivity().getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getViolationList(mVehicleIds, new GetViolationListListener() {

			@Override
			public void onSuccess(String code, String msg,
					List<ViolationInfo> data) {
				pd.dismiss();
				// Hands the server's violation list to mViolationService before the pages are
				// rebuilt.
				mViolationService.emptyAndSaveServerViolationInfoList2DB(data);
				updateViolationListAppearance();
			}

			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, getActivity());
				// The pager is rebuilt even on failure, so the vehicle pages still appear.
				updateViolationListAppearance();
			}

			@Override
			public void onTokenExpired() {
				pd.dismiss();
				// Same re-login path as in getVehicleList, but a successful login retries only the
				// violation query.
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd1 = new MyProgressDialog(getActivity(),getResources().getString(R.string.logining));
				pd1.setCancelable(false);
				pd1.show();
				VehicleManagerWebService.login(login_name,login_password, new LoginListener() {
					
					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						Util.showToast(getString(R.string.login_success),getActivity());
						pd1.dismiss();
						getViolationList();
					}
					
					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, getActivity());
						pd1.dismiss();
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						Intent intent = new Intent(getActivity(), MainTabActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("token_expired", true);
						intent.putExtras(bundle);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent); 
					}
				});
			}});
	}
	
	/**
	 * Discards the old dots and pages and creates new fragments, dots and a new adapter from
	 * mVehicleList. With an empty list it just leaves the pager and dots cleared.
	 */
	private void updateViolationListAppearance(){
		group.removeAllViews();
		viewPager.removeAllViews();
		if(!mVehicleList.isEmpty()){
			mFragments = new Fragment[mVehicleList.size()];
			for (int i = 0;i < mFragments.length; i++) {
				mFragments[i] = ViolationPageFragment.create(mVehicleList.get(i).getVehicle_id());
			}
			tips = new ImageView[mFragments.length];
			for(int i=0; i<tips.length; i++)
			 {
			  ImageView imageView = new ImageView(getActivity());
			  // Each dot is 10 by 10 pixels with 5-pixel side margins; only the first starts out
			  // focused.
			  LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(10, 10);
			  layout.setMargins(5, 0, 5, 0);
			  imageView.setLayoutParams(layout);
			  tips[i] = imageView;
			  if(i == 0)
			  {
			   tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			  }else{
			   tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			  }
			  group.addView(imageView);
			 }
			// Uses the child fragment manager because the pages are nested inside this fragment.
			mPagerAdapter = new MyFragmentPagerAdapter(this.getChildFragmentManager());
			viewPager.setAdapter(mPagerAdapter);
			viewPager.setOnPageChangeListener(this);
			// Set from the result of AddOrEditVehicleActivity, so the pager opens on the vehicle
			// just added or edited instead of the first one; on the first one once it is gone.
			if(mTemporaryVehicleId != null){
				// indexOf gives -1 when no list element equals the looked-up vehicle. The field is
				// never reset, so later rebuilds also open on that vehicle.
				int index = Math.max(0, mVehicleList.indexOf(mVehicleService.getVehicleById(mTemporaryVehicleId)));
				viewPager.setCurrentItem(index);
				mPagerNum = index;
				tv_title.setText(mVehicleList.get(index).getVehicle_number());
			}else{
				viewPager.setCurrentItem(0);
				mPagerNum = 0;
				tv_title.setText(mVehicleList.get(0).getVehicle_number());
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The services and mVehicleList are created here, so they exist before any view or
		// callback uses them.
		mVehicleService = new VehicleService(getActivity());
		mVehicleAttachService = new VehicleAttachmentService(getActivity());
		mVehicleList = mVehicleService.getAllVehicle();
		mViolationService = new ViolationService(getActivity());
		// One-element placeholders keep the length-based modulo in onPageSelected and the adapter
		// from dividing by zero before the first build.
		tips = new ImageView[1];
		mFragments = new Fragment[1];
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent; the button and view lookups below depend on ids in this layout.
		rootView = inflater.inflate(R.layout.fragment_violation, null);
		mBtnBarAddVehicle = (Button) rootView.findViewById(R.id.btn_bar_add_vehicle);
		btn_bar_back=(Button) rootView.findViewById(R.id.btn_bar_back);
		tv_title = (TextView) rootView.findViewById(R.id.tv_title);
		group = (ViewGroup)rootView.findViewById(R.id.viewGroup); 
		viewPager = (ViewPager) rootView.findViewById(R.id.pager);
		mEmptyView = (RelativeLayout) rootView.findViewById(R.id.empty_view);
		mBtnAddVehicle = (Button) rootView.findViewById(R.id.btn_add_vehicle);
		mContentView = (RelativeLayout) rootView.findViewById(R.id.content_view);
		btn_bar_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				getActivity().finish();				
			}
		});
		mBtnAddVehicle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), AddOrEditVehicleActivity.class);
				// The empty-view button adds a has_cha extra that the title-bar button does not
				// send.
				intent.putExtra("has_cha", 1);
				ViolationFragment.this.startActivityForResult(intent, MAIN);
			}
		});
		mBtnBarAddVehicle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), AddOrEditVehicleActivity.class);
				ViolationFragment.this.startActivityForResult(intent, MAIN);
			}
		});
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume while active repeats the full vehicle, attachment and violation refresh.
		if (mIsActived) {
			getVehicleList();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to MAIN is handled. If no vehicle_id comes back, the previous
        // mTemporaryVehicleId is kept, and the list is refreshed anyway.
        switch (requestCode) {
        case MAIN:
            if (resultCode == Activity.RESULT_OK) {
            	if(data != null){
            		Bundle bundle = data.getExtras();
            		if(bundle != null){
            			// Picked up by updateViolationListAppearance to choose the page that
            			// opens.
            			mTemporaryVehicleId = bundle.getString("vehicle_id");
                	}
            	}
            	updateVehicleList();
            }
            break;
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
		// Reduces the position modulo the page count. Because getCount equals that count, the
		// position is already in range, e.g. 2 of 3 stays 2.
		mPagerNum = arg0%mFragments.length;
		mVehicleList.get(mPagerNum);
		// Keeps the title in step with the selected vehicle and records the page in mPagerNum.
		tv_title.setText(mVehicleList.get(mPagerNum).getVehicle_number());
		setImageBackground(arg0 % mFragments.length);
	}
	
	/**
	 * Marks the dot at selectItems as focused and all the others as unfocused.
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
	 * 每辆车一页的违章页面适配器
	 */
	class MyFragmentPagerAdapter extends FragmentStatePagerAdapter{
		
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the prebuilt fragment instead of creating one, so pages match mFragments
			// built in updateViolationListAppearance.
			return ViolationFragment.this.mFragments[position%ViolationFragment.this.mFragments.length];
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}
		
		@Override
		public int getCount() {
			// One page per vehicle, matching the number of dots in tips.
			return ViolationFragment.this.mFragments.length;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {  
			super.destroyItem(container, position, object);
		 }
	}
}
