/*
 * Gives VehicleOrg records BaseDao's lookup, save and delete calls, keyed by String id.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.VehicleOrg;

/**
 * 车辆客户信息 dao
 */
public class VehicleOrgDao extends BaseDao<VehicleOrg, String> {

	public VehicleOrgDao(Context ctx) {
		super(ctx);
	}
}
