/*
 * Gives VehicleAttachment records BaseDao's lookup, save and delete calls, keyed by String id.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.VehicleAttachment;

/**
 * 车辆附件 dao
 */
public class VehicleAttachmentDao extends BaseDao<VehicleAttachment, String> {

	public VehicleAttachmentDao(Context ctx) {
		super(ctx);
	}
}
