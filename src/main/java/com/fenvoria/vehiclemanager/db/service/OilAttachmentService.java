/*
 * Saves each OilAttachment passed to saveOilAttachment through an OilAttachmentDao created from
 * the Context given to the constructor, which also keeps that Context.
 */
package com.fenvoria.vehiclemanager.db.service;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.OilAttachment;
import com.fenvoria.vehiclemanager.db.dao.OilAttachmentDao;

public class OilAttachmentService {
	private OilAttachmentDao mOilAttachmentDao;
	private Context mContext;
	
	public OilAttachmentService(Context context){
		mContext = context;
		mOilAttachmentDao = new OilAttachmentDao(context);
	}
	
	public void saveOilAttachment(OilAttachment oa){
		mOilAttachmentDao.save(oa);
	}
}
