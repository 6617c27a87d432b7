/*
 * Shows one vehicle's fuel summary: its average fuel value, total mileage and a monthly line
 * chart, all taken from the first OilTotal stored for that vehicle. The vehicle id arrives as a
 * fragment argument set by create, and onCreate uses it to load the vehicle from the local
 * database. The share button saves a screenshot and opens a one-key share dialog.
 */
package com.fenvoria.vehiclemanager;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.fenvoria.vehiclemanager.db.bean.OilTotal;
import com.fenvoria.vehiclemanager.db.bean.OilTotalDetails;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.util.ScreenShot;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.view.LineChart;
import com.fenvoria.vehiclemanager.view.MonthValueEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FuelPageFragment extends Fragment
{
	/**
	 * Argument key under which create stores the vehicle id and onCreate reads it back.
	 */
	public static final String VEHICLE_ID = "vehicle_id";
	
	private LineChart mChart;
	private Button mBtnShare;
	
	private TextView mTvFuelValue;
	private TextView mTvMileageValue;
	
	private VehicleService mVehicleService;
	
	private Vehicle mVehicle;
	private String mVehicleId;
	private List<OilTotalDetails> mOilTotalDetailsList = new ArrayList<OilTotalDetails>();
	private OilTotal mOilTotal;
	
	/**
	 * Saves a screenshot of the host activity as a timestamped PNG under a vehiclemanager folder
	 * on external storage. Then it opens the share dialog with a fixed title and text, attaching
	 * the image only if the file exists.
	 */
	private void showShare() {		
		
    	ShareSDK.initSDK(getActivity());
    	
    	OnekeyShare oks = new OnekeyShare();		
		//关闭SSO授权
		oks.disableSSOWhenAuthorize();	
		
		//生成新的截图文件名
		DateFormat format = new DateFormat();
		// The pattern writes year, month, day, then hour (kk, 1 to 24), minutes and seconds, so
		// shares in different seconds get different file names.
		String name = format.format(  
		         "yyyyMMdd_kkmmss",   
		           Calendar.getInstance(Locale.CHINA)) 
		           + "_ss.PNG";
		
		//文件夹
		String base_path = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		File file = new File(base_path+"/vehiclemanager/");
		// Creates the folder if needed; if this or the screenshot fails, the exists check below
		// shares without an image.
		file.mkdirs();				
				
		//要保存的文件
		String ssImageFilePath = base_path + "/vehiclemanager/" + name;
		
		File fileImage = new File(ssImageFilePath);
        
		//保存屏幕截图
        ScreenShot.shoot(getActivity(), fileImage);		
        
        //截图文件存在时才设置分享图片
        if(fileImage.exists())
			oks.setImagePath(ssImageFilePath);
        
		// 分享标题和内容
		oks.setTitle(getResources().getString(R.string.share_title));
		oks.setText(getResources().getString(R.string.share_text));
		oks.show(getActivity());		
	}
	
	/**
	 * Stores the id as an argument rather than a field, so it survives the system recreating the
	 * fragment; onCreate depends on it being there.
	 */
	public static FuelPageFragment create(String vehicle_id)
	{
		FuelPageFragment fragment = new FuelPageFragment();
		Bundle arg = new Bundle();
		arg.putString(VEHICLE_ID, vehicle_id);
		fragment.setArguments(arg);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mVehicleId = getArguments().getString(VEHICLE_ID);
		mVehicleService = new VehicleService(getActivity());
		mVehicle = mVehicleService.getVehicleById(mVehicleId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		ViewGroup rootView =  (ViewGroup) inflater.inflate(R.layout.fragment_fuel_page, container, false);
		
		mBtnShare = (Button) rootView.findViewById(R.id.btn_share);
		mTvFuelValue = (TextView) rootView.findViewById(R.id.tv_fuel_value);
		mTvMileageValue = (TextView) rootView.findViewById(R.id.tv_mileage_value);
		mChart = (LineChart) rootView.findViewById(R.id.linechart);

		mBtnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShare();
			}
		});
		
		// Only the first OilTotal of the vehicle is used. With none, the two value fields keep
		// their layout text and the chart gets no data.
		if (mVehicle.getOilTotalList().isEmpty())
		{
			mOilTotal = null;
			mOilTotalDetailsList.clear();
		}
		else
		{
			mOilTotal = (OilTotal) mVehicle.getOilTotalList().toArray()[0];
			
			mOilTotalDetailsList.clear();
			mOilTotalDetailsList.addAll(mOilTotal.getOilTotalDetailsList());
		}
		
		if (mOilTotal != null)
		{
			double oil_avg_number = mOilTotal.getOil_avg_number();
			double mileage_sum_number = mOilTotal.getMileage_sum_number();
			int iOAN = (int) oil_avg_number;
			int iMSN = (int) mileage_sum_number;
			// Whole-number test: 7.0 gives (int)7.999999 = 7, which equals 7, so "7" is shown; 7.5
			// gives (int)8.499999 = 8, which differs from 7, so "7.5" is shown.
			if (iOAN == (int)(oil_avg_number + 0.999999))
			{
				mTvFuelValue.setText(String.valueOf(iOAN));
			}
			else
			{
				mTvFuelValue.setText(String.valueOf(mOilTotal.getOil_avg_number()));
			}
			
			if (iMSN == (int)(mileage_sum_number + 0.999999))
			{
				mTvMileageValue.setText(String.valueOf(iMSN));
			}
			else
			{
				mTvMileageValue.setText(String.valueOf(mOilTotal.getMileage_sum_number()));
			}
		}
		
		updateChart();
		
		return rootView;
	}
	
    /**
     * Turns each monthly detail into a chart point and redraws the chart only when there is at
     * least one point; otherwise the chart is left as it was.
     */
    private void updateChart() {
		
    	List<MonthValueEntity> data = new ArrayList<MonthValueEntity>();
    	try
    	{
    		for (OilTotalDetails otd : mOilTotalDetailsList)
    		{
    			MonthValueEntity entity = new MonthValueEntity();
    			entity.setMonth(otd.getOil_month());
    			// The cast drops the fraction, so 45.8 is plotted as 45.
    			entity.setValue((int) otd.getOil_month_number());
    			data.add(entity);
    		}
    		
    		if (!data.isEmpty())
    		{
    			mChart.SetData(data);
    			mChart.invalidate();
    		}
    	}
    	catch(NumberFormatException e)
    	{
    		data.clear();
    		Util.showToast(getActivity().getString(R.string.data_error), getActivity());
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
}
