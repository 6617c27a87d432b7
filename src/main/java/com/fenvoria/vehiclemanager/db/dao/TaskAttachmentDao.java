/*
 * Gives TaskAttachment records BaseDao's lookup, save and delete calls, keyed by String id.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.TaskAttachment;

/**
 * 任务附件 dao
 */
public class TaskAttachmentDao extends BaseDao<TaskAttachment, String> {

	public TaskAttachmentDao(Context ctx) {
		super(ctx);
	}
}
