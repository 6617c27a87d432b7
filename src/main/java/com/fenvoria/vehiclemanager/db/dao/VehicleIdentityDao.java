/*
 * Gives VehicleIdentify records BaseDao's lookup, save and delete calls, keyed by String id.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.VehicleIdentify;

/**
 * 车辆识别代码 dao
 */
public class VehicleIdentityDao extends BaseDao<VehicleIdentify, String> {

	public VehicleIdentityDao(Context ctx) {
		super(ctx);
	}
}
