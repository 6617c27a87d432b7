/*
 * Stores VehicleIdentify rows so that each identify id is kept once, and reads one back by id.
 */
package com.fenvoria.vehiclemanager.db.service;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.VehicleIdentify;
import com.fenvoria.vehiclemanager.db.dao.VehicleIdentityDao;

import java.util.List;

public class VehicleIdentityService {
	private VehicleIdentityDao mVehicleIdentityDao;
	private Context mContext;

	public VehicleIdentityService(Context context) {
		mContext = context;
		mVehicleIdentityDao = new VehicleIdentityDao(context);
	}

	public void saveVehicleIdentity(VehicleIdentify va) {
		// Scans the whole table and deletes every row with the same identify id before saving, so
		// saving twice with one id leaves one row; a stored row with a null id throws at the
		// equals call.
		List<VehicleIdentify> list = mVehicleIdentityDao.GetAll();
		for(int i = 0;i<list.size();i++){
			if(list.get(i).getVehicle_identify_id().equals(va.getVehicle_identify_id())){
				mVehicleIdentityDao.delete(list.get(i));
			}
		}
		mVehicleIdentityDao.save(va);
	}
	public VehicleIdentify getIdentityById(String id){
		return mVehicleIdentityDao.getById(id);
		
	}
}
