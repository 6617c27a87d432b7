/*
 * Saves each VehicleAttachment passed to saveVehicleAttachment through a VehicleAttachmentDao
 * created from the Context given to the constructor, which also keeps that Context.
 */
package com.fenvoria.vehiclemanager.db.service;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.VehicleAttachment;
import com.fenvoria.vehiclemanager.db.dao.VehicleAttachmentDao;

public class VehicleAttachmentService {
	private VehicleAttachmentDao mVehicleAttachmentDao;
	private Context mContext;
	
	public VehicleAttachmentService(Context context){
		mContext = context;
		mVehicleAttachmentDao = new VehicleAttachmentDao(context);
	}
	
	public void saveVehicleAttachment(VehicleAttachment va){
		mVehicleAttachmentDao.save(va);
	}
}
