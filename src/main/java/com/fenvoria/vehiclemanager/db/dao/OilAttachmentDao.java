/*
 * Gives OilAttachment records BaseDao's lookup, save and delete calls, keyed by String id.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.OilAttachment;

/**
 * 加油附件 dao
 */
public class OilAttachmentDao extends BaseDao<OilAttachment, String> {

	public OilAttachmentDao(Context ctx) {
		super(ctx);
	}
}
