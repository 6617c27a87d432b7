/*
 * Saves each TaskAttachment passed to saveTaskAttachment through a TaskAttachmentDao created from
 * the Context given to the constructor, which also keeps that Context.
 */
package com.fenvoria.vehiclemanager.db.service;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.TaskAttachment;
import com.fenvoria.vehiclemanager.db.dao.TaskAttachmentDao;

public class TaskAttachmentService {
	private TaskAttachmentDao mTaskAttachmentDao;
	private Context mContext;
	
	public TaskAttachmentService(Context context){
		mContext = context;
		mTaskAttachmentDao = new TaskAttachmentDao(context);
	}
	
	public void saveTaskAttachment(TaskAttachment ta){
		mTaskAttachmentDao.save(ta);
	}
}
