/*
 * Keeps the locally stored violation records in step with violation data from the server, and
 * turns the stored data back into server-side ViolationInfo objects. Two DAOs cooperate:
 * VehicleDao looks up the Vehicle that each violation is attached to, and ViolationDao writes or
 * removes the violations. The stored Violation type is imported, while the server-side type with
 * the same simple name is always written fully qualified. Three write paths exist: a full replace,
 * an append for one vehicle, and a per-vehicle replace.
 */
package com.fenvoria.vehiclemanager.db.service;

import android.content.Context;

import com.fenvoria.vehiclemanager.bean.ViolationInfo;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.bean.Violation;
import com.fenvoria.vehiclemanager.db.dao.VehicleDao;
import com.fenvoria.vehiclemanager.db.dao.ViolationDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ViolationService {
	private ViolationDao mViolationDao;
	private VehicleDao mVehicleDao;
	public ViolationService(Context context) {
		mViolationDao=new ViolationDao(context);
		mVehicleDao=new VehicleDao(context);
	}
	
	public List<Violation> getAllViolation(){
		return mViolationDao.GetAll();
	}
	
	/**
	 * Returns the stored violations of one vehicle in the time order that the DAO method applies.
	 */
	public List<Violation> getViolationListByVehicleIdOrderByTimeD(String vehicle_id){
		return mViolationDao.GetByVehicleIdOrderByTimeD(vehicle_id);
	}
	
	public void deleteAllViolation() {
		List<Violation> violationList=mViolationDao.GetAll();
		for(Violation v:violationList) {
			mViolationDao.delete(v);
		}
	}
	
	/**
	 * Empties the whole violation table, then stores every nested violation of every
	 * ViolationInfo; for example, two infos holding 3 and 2 violations leave exactly 5 rows.
	 */
	public void emptyAndSaveServerViolationInfoList2DB(List<ViolationInfo> data) {
		deleteAllViolation();
		List<Violation> violationList=new ArrayList<Violation>();
		for(ViolationInfo vi:data) {
			// The vehicle is looked up once per ViolationInfo and shared by all of that info's
			// violations, which links each row to its vehicle.
			Vehicle vehicle=mVehicleDao.getById(vi.getVehicle_id());
			List<com.fenvoria.vehiclemanager.bean.Violation> vList=vi.getViolation_list();
			for(com.fenvoria.vehiclemanager.bean.Violation v:vList) {
				Violation dbV=new Violation();
				dbV.setViolation_id(v.getViolation_id());
				dbV.setViolation_time(v.getViolation_time());
				dbV.setViolation_address(v.getViolation_address());
				dbV.setViolation_reason(v.getViolation_reason());
				dbV.setViolation_score(v.getViolation_score());
				dbV.setViolation_money(v.getViolation_money());
				dbV.setVehicle(vehicle);
				violationList.add(dbV);
			}
		}
		for(Violation v:violationList) {
			mViolationDao.save(v);
		}	
	}
	
	/**
	 * Appends the violations of one vehicle without removing any existing rows, so calling it
	 * twice with the same data stores the records twice.
	 */
	public void saveServerViolationInfo2Db(ViolationInfo vi) {
		List<Violation> violationList=new ArrayList<Violation>();
		Vehicle vehicle=mVehicleDao.getById(vi.getVehicle_id());
		List<com.fenvoria.vehiclemanager.bean.Violation> vList=vi.getViolation_list();
		for(com.fenvoria.vehiclemanager.bean.Violation v:vList) {
			Violation dbV=new Violation();
			dbV.setViolation_id(v.getViolation_id());
			dbV.setViolation_time(v.getViolation_time());
			dbV.setViolation_address(v.getViolation_address());
			dbV.setViolation_reason(v.getViolation_reason());
			dbV.setViolation_score(v.getViolation_score());
			dbV.setViolation_money(v.getViolation_money());
			dbV.setVehicle(vehicle);
			violationList.add(dbV);
		}
		for(Violation v:violationList) {
			mViolationDao.save(v);
		}
	}
	
	/**
	 * Replaces one vehicle's violations only: the rows now attached to that vehicle are deleted
	 * first, then the server list is saved, and other vehicles' rows are left as they are.
	 */
	public void updateServerViolationInfo2Db(ViolationInfo vi) {
		List<Violation> violationList=new ArrayList<Violation>();
		Vehicle vehicle=mVehicleDao.getById(vi.getVehicle_id());
		// The existing violations are reached through the Vehicle's own collection rather than a
		// ViolationDao query.
		Collection<Violation> violationCollection=vehicle.getViolationList();
		for(Violation v:violationCollection) {
			mViolationDao.delete(v);
		}
		List<com.fenvoria.vehiclemanager.bean.Violation> vList=vi.getViolation_list();
		for(com.fenvoria.vehiclemanager.bean.Violation v:vList) {
			Violation dbV=new Violation();
			dbV.setViolation_id(v.getViolation_id());
			dbV.setViolation_time(v.getViolation_time());
			dbV.setViolation_address(v.getViolation_address());
			dbV.setViolation_reason(v.getViolation_reason());
			dbV.setViolation_score(v.getViolation_score());
			dbV.setViolation_money(v.getViolation_money());
			dbV.setVehicle(vehicle);
			violationList.add(dbV);
		}
		for(Violation v:violationList) {
			mViolationDao.save(v);
		}
	}
	
	/**
	 * Builds one ViolationInfo per stored vehicle; a vehicle with no violations still appears,
	 * with an empty list.
	 */
	public List<ViolationInfo> getViolationInfoList() {
		List<Vehicle> vehicleList=mVehicleDao.GetAll();
		List<ViolationInfo> violationInfoList=new ArrayList<ViolationInfo>();
		for(Vehicle v:vehicleList) {
			ViolationInfo vi=new ViolationInfo();
			vi.setVehicle_id(v.getVehicle_id());
			// This list holds the server-side Violation type, filled from the stored rows with the
			// same six fields that the save methods copy.
			List<com.fenvoria.vehiclemanager.bean.Violation> vList=new ArrayList<com.fenvoria.vehiclemanager.bean.Violation>();
			Collection<Violation> violationcCollection=v.getViolationList();
			for(Violation dbV:violationcCollection) {
				com.fenvoria.vehiclemanager.bean.Violation violation=new com.fenvoria.vehiclemanager.bean.Violation();
				violation.setViolation_id(dbV.getViolation_id());
				violation.setViolation_time(dbV.getViolation_time());
				violation.setViolation_address(dbV.getViolation_address());
				violation.setViolation_reason(dbV.getViolation_reason());
				violation.setViolation_score(dbV.getViolation_score());
				violation.setViolation_money(dbV.getViolation_money());
				vList.add(violation);
			}
			vi.setViolation_list(vList);
			violationInfoList.add(vi);
		}
		return violationInfoList;
	}
}
