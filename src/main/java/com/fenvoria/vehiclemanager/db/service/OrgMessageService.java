/*
 * Stores organisation messages fetched from the server and reads them back for the logged-in user.
 * Incoming items are copied into OrgMessage rows stamped with the current login name, and each one
 * replaces any stored row with the same id. Deletion either clears the whole table or splits it by
 * the action code 4001. The three read methods each pass the current login name to their
 * OrgMessageDao query.
 */
package com.fenvoria.vehiclemanager.db.service;

import android.content.Context;

import com.fenvoria.vehiclemanager.bean.OrgMessageInfo;
import com.fenvoria.vehiclemanager.db.bean.OrgMessage;
import com.fenvoria.vehiclemanager.db.dao.OrgDao;
import com.fenvoria.vehiclemanager.db.dao.OrgMessageDao;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.List;

public class OrgMessageService {

	private OrgMessageDao mOrgMessageDao;
	private OrgDao mOrgDao;

	public OrgMessageService(Context context) {
		mOrgMessageDao = new OrgMessageDao(context);
		mOrgDao = new OrgDao(context);
	}

	public void updateOrgMessage(OrgMessage om) {
		mOrgMessageDao.saveOrUpdate(om);
	}

	/**
	 * With type "4001", only messages whose action is "4001" are deleted; any other type deletes
	 * every message whose action differs, so the two calls cover disjoint groups. type must not be
	 * null, and a row with a null action throws.
	 */
	public void deleteAllOrgMessage(String type) {
		List<OrgMessage> msgList = mOrgMessageDao.GetAll();
		for (OrgMessage m : msgList) {
			if(type.equals("4001")){
				if(m.getOrg_message_action().equals("4001")){
					mOrgMessageDao.delete(m);
				}
			}else{
				if(!m.getOrg_message_action().equals("4001")){
					mOrgMessageDao.delete(m);
				}
			}
			
		}
	}
	
	public void deleteAllOrgMessages() {
		List<OrgMessage> msgList = mOrgMessageDao.GetAll();
		for (OrgMessage m : msgList) {
			mOrgMessageDao.delete(m);
		}
	}

	public void saveServerOrgMessageList2Db(List<OrgMessageInfo> data) {

		List<OrgMessage> msgList = new ArrayList<OrgMessage>();

		for (OrgMessageInfo mi : data) {
			OrgMessage m = new OrgMessage();
			m.setOrg_message_id(mi.getOrg_message_id());
			m.setLogin_name(VehicleManagerWebService.getLoginName());
			m.setOrg_message_title(mi.getOrg_message_title());
			m.setOrg_message_content(mi.getOrg_message_content());
			m.setOrg_message_action(mi.getOrg_message_action());
			m.setUpdate_time(mi.getUpdate_time());
			m.setIs_read(mi.getIs_read());
			m.setIs_end(mi.getIs_end());
			m.setUrl_path(mi.getUrl_path());

			msgList.add(m);
		}

		for (OrgMessage m : msgList) {
			// Deleting any stored row with the same id before saving means each id is kept once,
			// holding the newest server fields.
			OrgMessage om = mOrgMessageDao.getById(m.getOrg_message_id());
			if (om != null)
				mOrgMessageDao.delete(om);
			mOrgMessageDao.save(m);
		}

	}

	public List<OrgMessage> getOrgMessageList() {
		return mOrgMessageDao.GetByLoginName(VehicleManagerWebService
				.getLoginName());
	}

	public List<OrgMessage> getOrgMessageListOrderByTimeD() {
		return mOrgMessageDao
				.getOrgMessageListOrderByTimeD_ByLoginName(VehicleManagerWebService
						.getLoginName());
	}

	public List<OrgMessage> getUnreadOrgMessageList() {
		return mOrgMessageDao
				.getUnreadOrgMessageListByLoginName(VehicleManagerWebService
						.getLoginName());
	}
}
