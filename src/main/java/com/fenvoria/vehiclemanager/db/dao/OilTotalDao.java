package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.OilTotal;

/**
 * 加油/加气
 */
public class OilTotalDao extends BaseDao<OilTotal, String> {

	/**
	 * The table comes from the type argument OilTotal; keep extending BaseDao directly.
	 */
	public OilTotalDao(Context ctx) {
		super(ctx);
	}
}
