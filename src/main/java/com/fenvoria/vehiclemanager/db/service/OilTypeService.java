/*
 * Reads and adds OilType rows through an OilTypeDao: the list is filtered to the login name
 * currently held by VehicleManagerWebService, while addOilType saves the given row unchanged.
 */
package com.fenvoria.vehiclemanager.db.service;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.OilType;
import com.fenvoria.vehiclemanager.db.dao.OilTypeDao;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.List;

public class OilTypeService {
	private OilTypeDao mOilTypeDao;
	
	public OilTypeService(Context context) {
		mOilTypeDao = new OilTypeDao(context);
	}
	
	public List<OilType> getOilTypeList(){
		return mOilTypeDao.GetByLoginName(VehicleManagerWebService.getLoginName());
	}

	public void addOilType(OilType ot) {
		mOilTypeDao.save(ot);
	}
}
