/*
 * Wraps a StationDao built from the given Context: addGasStation saves a Station as given, and
 * getAllStation returns only the stations whose login name matches the current login held by
 * VehicleManagerWebService.
 */
package com.fenvoria.vehiclemanager.db.service;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.Station;
import com.fenvoria.vehiclemanager.db.dao.StationDao;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.List;

public class GasStationService {
	private StationDao mStationDao;
	
	public GasStationService(Context context) {
		mStationDao = new StationDao(context);
	}
	
	public void addGasStation(Station station){
		mStationDao.save(station);
	}
	
	public List<Station> getAllStation(){
		return mStationDao.GetByLoginName(VehicleManagerWebService.getLoginName());
	}
}
