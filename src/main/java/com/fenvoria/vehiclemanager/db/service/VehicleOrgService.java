/*
 * Saves and deletes vehicle-organisation records by passing each call straight to a VehicleOrgDao
 * that the constructor builds from the given Context.
 */
package com.fenvoria.vehiclemanager.db.service;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.VehicleOrg;
import com.fenvoria.vehiclemanager.db.dao.VehicleOrgDao;

public class VehicleOrgService {
	private Context mContext;
	private VehicleOrgDao mVehicleOrgDao;
	public VehicleOrgService(Context context) {
		mContext=context;
		mVehicleOrgDao=new VehicleOrgDao(context);
	}
	
	public void saveVehicleOrg(VehicleOrg vo) {
		mVehicleOrgDao.save(vo);
	}
	public void deleteVehicleOrg(VehicleOrg vo) {
		mVehicleOrgDao.delete(vo);
	}
}
