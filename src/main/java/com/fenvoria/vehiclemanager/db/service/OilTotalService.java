/*
 * Replaces the locally stored fuel totals with the list received from the server. Each item
 * becomes one OilTotal with a fresh random id, linked to a vehicle looked up by id. Each item also
 * yields one OilTotalDetails per month entry, pointing back at that total. All totals are saved
 * before any details, so each detail's parent already exists when it is written.
 */
package com.fenvoria.vehiclemanager.db.service;

import android.content.Context;

import com.fenvoria.vehiclemanager.bean.OilByMonth;
import com.fenvoria.vehiclemanager.bean.OilTotalListItem;
import com.fenvoria.vehiclemanager.db.bean.OilTotal;
import com.fenvoria.vehiclemanager.db.bean.OilTotalDetails;
import com.fenvoria.vehiclemanager.db.dao.OilTotalDao;
import com.fenvoria.vehiclemanager.db.dao.OilTotalDetailsDao;
import com.fenvoria.vehiclemanager.db.dao.VehicleDao;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OilTotalService {

	private OilTotalDao mOilTotalDao;
	private OilTotalDetailsDao mOilTotalDetailsDao;
	private VehicleDao mVehicleDao;

	public OilTotalService(Context context) {
		mOilTotalDao = new OilTotalDao(context);
		mVehicleDao = new VehicleDao(context);
		mOilTotalDetailsDao = new OilTotalDetailsDao(context);
	}

	/**
	 * 删除所有OilTotal
	 */
	public void deleteAllOilTotal() {
		// Clears each total's detail collection before deleting it, and takes every row with no
		// filter.
		List<OilTotal> oilTotalList = mOilTotalDao.GetAll();
		for (OilTotal ot : oilTotalList) {
			ot.getOilTotalDetailsList().clear();
			mOilTotalDao.delete(ot);
		}
	}

	/**
	 * 清除全部OilTotal并保存服务器OilTotalList
	 */
	public void emptyAndSaveServerOilTotalList2DB(List<OilTotalListItem> data) {
		
		// Runs first, so afterwards the stored totals are exactly the received ones, all with
		// newly generated ids rather than server ids.
		deleteAllOilTotal();
		
		List<OilTotal> oilTotalList = new ArrayList<OilTotal>();
		List<OilTotalDetails> OilTotalDetailsList = new ArrayList<OilTotalDetails>();

		for (OilTotalListItem otli : data) {
			OilTotal ot = new OilTotal();
			ot.setOil_total_id(UUID.randomUUID().toString());
			ot.setOil_avg_number(otli.getOil_avg_number());
			ot.setMileage_sum_number(otli.getMileage_sum_number());
			ot.setVehicle(mVehicleDao.getById(otli.getVehicle_id()));

			oilTotalList.add(ot);

			List<OilByMonth> OilByMonthList = otli.getOil_month_list();

			// For example, an item with three month entries yields one OilTotal and three
			// OilTotalDetails, all sharing that OilTotal as parent.
			for (OilByMonth obm : OilByMonthList) {
				OilTotalDetails otd = new OilTotalDetails();
				otd.setOil_total_details_id(UUID.randomUUID().toString());
				otd.setOilTotal(ot);
				otd.setOil_month(obm.getOil_month());
				otd.setOil_month_number(obm.getOil_month_number());
				OilTotalDetailsList.add(otd);
			}
		}

		for (OilTotal ot : oilTotalList) {
			mOilTotalDao.save(ot);
		}

		for (OilTotalDetails otd : OilTotalDetailsList) {
			mOilTotalDetailsDao.save(otd);
		}
	}

	public List<OilTotalListItem> getOilTotalList() {
		return null;
	}
	
}
