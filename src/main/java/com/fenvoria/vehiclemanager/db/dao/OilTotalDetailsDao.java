/*
 * Gives OilTotal records BaseDao's lookup, save and delete calls, keyed by String id.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.OilTotalDetails;

/**
 * 车辆费用详情 dao
 */
public class OilTotalDetailsDao extends BaseDao<OilTotalDetails, String> {

	public OilTotalDetailsDao(Context ctx) {
		super(ctx);
	}
}
