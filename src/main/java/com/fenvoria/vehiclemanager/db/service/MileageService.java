/*
 * Keeps local Mileage rows through one MileageDao. It offers a lookup by month and vehicle number,
 * save-or-update, single and bulk delete, and a refresh that wipes every stored row before saving
 * the per-month lists received as MonthMeliInfo.
 */
package com.fenvoria.vehiclemanager.db.service;

import android.content.Context;

import com.fenvoria.vehiclemanager.bean.MonthMeliInfo;
import com.fenvoria.vehiclemanager.db.bean.Mileage;
import com.fenvoria.vehiclemanager.db.dao.MileageDao;

import java.util.ArrayList;
import java.util.List;

public class MileageService {
	private MileageDao mMileageDao;
	
	public MileageService(Context context){
		mMileageDao = new MileageDao(context);
	}
	
	public List<Mileage> getMileageMonth(String month,String vehicle_no){
		return mMileageDao.GetByMonth(month,vehicle_no);
	}

	public void updateMileage(Mileage mMileage) {
		mMileageDao.saveOrUpdate(mMileage);
	}
	public void deleteAllMileage() {
		// Deletes rows one at a time from the full table, with no login-name filter, and prints
		// each deleted row's date.
		List<Mileage> MileageList = mMileageDao.GetAll();
		for (Mileage mMileage : MileageList ) {
			mMileageDao.delete(mMileage);
			System.out.println("-------deleteAllMileage------------"
					+ mMileage.getDate());
		}
	}
	public void deleteMileage(String mileage_id) {
		Mileage mMileage=mMileageDao.getById(mileage_id);
		mMileageDao.delete(mMileage);
	}
	
	public void emptyAndSaveServerMileageList2Db(List<MonthMeliInfo> data){
		// Runs before any save, so afterwards the table holds only the records from the received
		// lists; an empty list leaves the table empty.
		deleteAllMileage();
		List<MonthMeliInfo> MonthMeliInfoList = new ArrayList<MonthMeliInfo>();
		for (MonthMeliInfo mileinfo : data) {
			System.out.println("----MonthMeliInfo---->>"+mileinfo.getMonth());
			List<Mileage> mileList = mileinfo.getMil_month_list();
			for(int i=0;i<mileList.size();i++){
				mMileageDao.save(mileList.get(i));
			}
		}
	}
}
