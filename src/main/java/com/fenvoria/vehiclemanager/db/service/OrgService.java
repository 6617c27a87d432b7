/*
 * Stores the organisations sent by the server together with their vehicle links, and reads them
 * back. A refresh deletes every stored Org, then builds each Org and its VehicleOrg links in
 * memory. Only afterwards does it save each Org followed by its links. Each org's user type is
 * also passed to VehicleManagerWebService.saveUser_type in list order, so the last org's type is
 * the last one passed.
 */
package com.fenvoria.vehiclemanager.db.service;

import android.content.Context;

import com.fenvoria.vehiclemanager.bean.OrgInfo;
import com.fenvoria.vehiclemanager.db.bean.Org;
import com.fenvoria.vehiclemanager.db.bean.VehicleOrg;
import com.fenvoria.vehiclemanager.db.dao.OrgDao;
import com.fenvoria.vehiclemanager.db.dao.TaskAttachmentDao;
import com.fenvoria.vehiclemanager.db.dao.TaskDao;
import com.fenvoria.vehiclemanager.db.dao.VehicleDao;
import com.fenvoria.vehiclemanager.db.dao.VehicleOrgDao;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class OrgService {

	private OrgDao mOrgDao;
	private VehicleDao mVehicleDao;
	private VehicleOrgDao mVehicleOrgDao;

	private TaskDao mTaskDao;
	private TaskAttachmentDao mTaskAttachmentDao;

	public OrgService(Context context) {
		mOrgDao = new OrgDao(context);
		mVehicleDao = new VehicleDao(context);
		mVehicleOrgDao = new VehicleOrgDao(context);
		mTaskDao = new TaskDao(context);
		mTaskAttachmentDao = new TaskAttachmentDao(context);
	}

	/**
	 * 得到所有组织
	 */
	public List<Org> getAllOrg() {
		return mOrgDao.GetByLoginName(VehicleManagerWebService.getLoginName());
	}

	/**
	 * 根据id得到组织
	 */
	public Org getOrgById(String org_id) {
		return mOrgDao.getById(org_id);
	}

	/**
	 * 删除全部组织
	 */
	public void deleteAllOrg() {
		// The null check lets a null result from GetAll pass without deleting; each Org's link
		// collection is cleared before the Org is deleted.
		List<Org> orgList = mOrgDao.GetAll();
		if (orgList != null)
			for (Org o : orgList) {
				o.getVehicleOrgList().clear();
				mOrgDao.delete(o);
			}
	}

	public void emptyAndSaveServerOrgList2Db(List<OrgInfo> data) {

		deleteAllOrg();

		List<Org> orgList = new ArrayList<Org>();

		for (OrgInfo oi : data) {
			Org o = new Org();

			List<VehicleOrg> vehicleOrgList = new ArrayList<VehicleOrg>();

			o.setOrg_id(oi.getOrg_id());
			o.setOrg_name(oi.getOrg_name());
			o.setStatus(oi.getStatus());
			o.setUser_type(oi.getUser_type());
			o.setLogin_name(VehicleManagerWebService.getLoginName());
			// 保存用户类型
			VehicleManagerWebService.saveUser_type(oi.getUser_type());

			List<String> vehicle_list = oi.getVehicle_list();
			for (String vehicleId : vehicle_list) {
				VehicleOrg vo = new VehicleOrg();
				vo.setOrg(o);
				// Vehicles come from the local VehicleDao, so they need to be stored before this
				// runs for the link to point at one; each link gets a random UUID id.
				vo.setVehicle(mVehicleDao.getById(vehicleId));
				vo.setVehicle_org_id(UUID.randomUUID().toString());

				vehicleOrgList.add(vo);
			}

			o.setVehicleOrgList(vehicleOrgList);

			orgList.add(o);

		}

		for (Org o : orgList) {
			// Each Org is saved before its links, so a link's parent row exists when the link is
			// written.
			mOrgDao.save(o);

			Collection<VehicleOrg> vehicleOrgList = o.getVehicleOrgList();
			for (VehicleOrg vo : vehicleOrgList) {
				mVehicleOrgDao.save(vo);
			}
		}

	}

}
