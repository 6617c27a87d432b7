/*
 * Converts vehicle records between the server-side VehicleInfo form and the locally stored Vehicle
 * form, and wraps VehicleDao for reads, saves and deletes. A server sync goes through
 * saveServerVehicleInfoList2DB, which empties the local table before writing the new list. Every
 * method works through the single DAO created in the constructor.
 */
package com.fenvoria.vehiclemanager.db.service;

import android.content.Context;

import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.dao.VehicleDao;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.List;

public class VehicleService {
	private VehicleDao mVehicleDao;
	public VehicleService(Context context) {
		mVehicleDao=new VehicleDao(context);
	}
	
	public List<Vehicle> getAllVehicle(){
		return mVehicleDao.GetAll();
	}
	public Vehicle getVehicleById(String id){
		return mVehicleDao.getById(id);
	}
	
	public void saveVehicle(Vehicle vehicle) {
		mVehicleDao.save(vehicle);
	}
	
	public void updateVehicle(Vehicle mVehicle) {
		mVehicleDao.saveOrUpdate(mVehicle);
	}
	
	/**
	 * Rows are fetched and then deleted one at a time through the DAO, so the cost grows with the
	 * number of stored vehicles.
	 */
	public void deleteAllVehicle() {
		List<Vehicle> vehicleList=mVehicleDao.GetAll();
		for(Vehicle v:vehicleList) {
			mVehicleDao.delete(v);
		}
	}
	public void deleteVehicle(String vehicle_id) {
		Vehicle v=mVehicleDao.getById(vehicle_id);
		mVehicleDao.delete(v);
	}
	
	/**
	 * Copies six fields per vehicle into a new VehicleInfo, one for each stored Vehicle in the
	 * order GetAll returns them; login name and identity status are not carried over.
	 */
	public List<VehicleInfo> getVehicleInfoList() {
		List<Vehicle> vehicleList=getAllVehicle();
		List<VehicleInfo> vehicleInfoList=new ArrayList<VehicleInfo>();
		for(Vehicle v:vehicleList) {
			VehicleInfo vi=new VehicleInfo();
			vi.setVehicle_id(v.getVehicle_id());
			vi.setVehicle_number_type(v.getVehicle_number_type());
			vi.setVehicle_name(v.getVehicle_name());
			vi.setVehicle_number(v.getVehicle_number());
			vi.setVehicle_vin_number(v.getVehicle_vin_number());
			vi.setVehicle_engine_number(v.getVehicle_engine_number());
			vehicleInfoList.add(vi);
		}
		return vehicleInfoList;
	}
	
	/**
	 * Replaces the whole local vehicle table: for example, with 3 stored vehicles and a server
	 * list of 2, the result is exactly those 2 rows.
	 */
	public void saveServerVehicleInfoList2DB(List<VehicleInfo> data) {
		deleteAllVehicle();
		List<Vehicle> vehicleList=new ArrayList<Vehicle>();
		// All Vehicle objects are built before any save, so the conversion loop and the save loop
		// stay separate.
		for(VehicleInfo vi:data) {
			Vehicle v=new Vehicle();
			v.setVehicle_id(vi.getVehicle_id());
			// The login name does not come from the server data; it is read from
			// VehicleManagerWebService, so every saved row gets the same current value.
			v.setLogin_name(VehicleManagerWebService.getLoginName());
			v.setVehicle_number_type(vi.getVehicle_number_type());
			v.setVehicle_name(vi.getVehicle_name());
			v.setVehicle_number(vi.getVehicle_number());
			v.setVehicle_vin_number(vi.getVehicle_vin_number());
			v.setVehicle_engine_number(vi.getVehicle_engine_number());
			// The source getter and the target setter have different names (getIdentify_status
			// versus setIdentity_status).
			v.setIdentity_status(vi.getIdentify_status());
			vehicleList.add(v);
		}
		for(Vehicle v:vehicleList) {
			mVehicleDao.save(v);
		}
	}
	
	public List<Vehicle> getUnBindVehicleList(){
		return mVehicleDao.getUnBindVehicleList();
	}
}
