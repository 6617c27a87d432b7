/*
 * Manages local Oil records and their attachments, and keeps the current user's oil-type and
 * station lists filled from them. Server items become Oil rows marked as submitted, and any oil
 * type or station name the user does not have yet gets its own row for the logged-in user. Deletes
 * clear an Oil's attachment collection before removing the Oil. Updates delete the stored
 * attachments before saving the replacement set. Reads return one Oil, a vehicle's list, all rows,
 * or unsubmitted rows that still link to a vehicle.
 */
package com.fenvoria.vehiclemanager.db.service;

import android.content.Context;
import android.text.TextUtils;

import com.fenvoria.vehiclemanager.bean.OilListItem;
import com.fenvoria.vehiclemanager.db.bean.Oil;
import com.fenvoria.vehiclemanager.db.bean.OilAttachment;
import com.fenvoria.vehiclemanager.db.bean.OilType;
import com.fenvoria.vehiclemanager.db.bean.Station;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.dao.OilAttachmentDao;
import com.fenvoria.vehiclemanager.db.dao.OilDao;
import com.fenvoria.vehiclemanager.db.dao.OilTypeDao;
import com.fenvoria.vehiclemanager.db.dao.StationDao;
import com.fenvoria.vehiclemanager.db.dao.VehicleDao;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class OilService {
	private OilDao mOilDao;
	private VehicleDao mVehicleDao;
	private OilAttachmentDao mOilAttachmentDao;
	private StationDao mStationDao;
	private OilTypeDao mOilTypeDao;
	
	private Context mContext;
	
	public OilService(Context context){
		mContext = context;
		mOilDao = new OilDao(context);
		mVehicleDao = new VehicleDao(context);
		mOilAttachmentDao = new OilAttachmentDao(context);
		mStationDao = new StationDao(context);
		mOilTypeDao = new OilTypeDao(context);
	}
	
	/**
	 * Converts every item into an Oil before the first save, then saves each Oil and checks its
	 * type and station names; the vehicle link comes from the local VehicleDao, so that vehicle
	 * row needs to be stored already for the link to resolve.
	 */
	public void saveOilListByVehicle(List<OilListItem> data){
		List<Oil> oilList = new ArrayList<Oil>();
		
		for(OilListItem oli : data){
			Oil o = new Oil();
			o.setOil_id(oli.getOil_id());
			o.setVehicle(mVehicleDao.getById(oli.getVehicle_id()));
			o.setOil_avg_number(oli.getOil_avg_number());
			o.setOil_time(oli.getOil_time());
			o.setOil_mileage(oli.getOil_mileage());
			o.setOil_type_name(oli.getOil_type_name());
			o.setOil_price(oli.getOil_price());
			o.setOil_money(oli.getOil_money());
			o.setOil_number(oli.getOil_number());
			o.setStation_name(oli.getStation_name());
			o.setUpdate_time(oli.getUpdate_time());
			// Rows built from server data are flagged as submitted and given data type 1000, so
			// getUnsubmitedOilList never returns them.
			o.setIs_submit(true);
			o.setData_type(1000);
			
			oilList.add(o);
		}
		
		for(Oil o : oilList){
			mOilDao.save(o);
			
			//如果加油列表项里有加油类型名
			if(!TextUtils.isEmpty(o.getOil_type_name())){
				// 查询用户名和加油类型名相同的加油类型
				List<OilType> otl = mOilTypeDao.GetByLoginNameAndOilTypeName(VehicleManagerWebService.getLoginName(),
						o.getOil_type_name());
				if(otl.isEmpty()){//如果为空即本地没有记录，那么新建，避免重复记录
					OilType ot = new OilType();
					ot.setLogin_name(VehicleManagerWebService.getLoginName());
					// The new type gets a random UUID id and the current local time, formatted as
					// yyyy-MM-dd HH:mm:ss, as its update time.
					ot.setOil_type_id(UUID.randomUUID().toString());
					ot.setOil_type_name(o.getOil_type_name());
					
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date date = new Date();
					String update_time = sdf.format(date);
					ot.setUpdate_time(update_time);
					mOilTypeDao.save(ot);
				}
			}
			
			//如果加油列表项里有加油站名
			if(!TextUtils.isEmpty(o.getStation_name())){
				List<Station> sl = mStationDao.GetByLoginNameAndStationName(VehicleManagerWebService.getLoginName(),
						o.getStation_name());
				// The same rule applies as for oil types: a station is only created when this user
				// has none with that name. It gets empty latitude and longitude, the current time,
				// and no id is set here.
				if(sl.isEmpty()){
					Station s = new Station();
					s.setLogin_name(VehicleManagerWebService.getLoginName());
					s.setStation_lat("");
					s.setStation_lng("");
					s.setStation_name(o.getStation_name());
					
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date date = new Date();
					String update_time = sdf.format(date);
					s.setUpdate_time(update_time);
					mStationDao.save(s);
				}
			}
		}
	}
	
	/**
	 * 删除全部加油记录
	 */
	public void deleteAllOil() {
		// Removes every Oil in the table regardless of login name, clearing each one's attachment
		// collection first, the same step used by the other delete methods.
		List<Oil> oilList = mOilDao.GetAll();
		for (Oil o : oilList) {
			o.getOilAttachmentList().clear();
			mOilDao.delete(o);

		}
	}
	
	/**
	 * 删除车辆所有加油记录
	 */
	public void deleteOilByVehicle(String vehicle_id) {
		// Walks the vehicle's own Oil collection rather than querying OilDao; if getById returns
		// null, the getOilList call throws.
		Vehicle vehicle = mVehicleDao.getById(vehicle_id);
		Collection<Oil> oilList = vehicle.getOilList();
		for (Oil o : oilList) {
			o.getOilAttachmentList().clear();
			mOilDao.delete(o);
		}
	}
	
	/**
	 * 删除加油记录
	 */
	public void deleteOilById(String oil_id) {
		// If no Oil has this id and getById returns null, the attachment call throws before
		// anything is deleted.
		Oil o = mOilDao.getById(oil_id);
		o.getOilAttachmentList().clear();
		mOilDao.delete(o);
	}
	
	/**
	 * 保存Oil信息及其附件
	 */
	public void saveOil(Oil oil) {
		// The Oil is written first so that each attachment is saved after the record it belongs
		// to.
		mOilDao.save(oil);
		Collection<OilAttachment> oilAttachmentList = oil
				.getOilAttachmentList();
		for (OilAttachment oa : oilAttachmentList) {
			mOilAttachmentDao.save(oa);
		}
	}
	
	/**
	 * 更新Oil信息，替换原有附件
	 */
	public void updateOil(Oil oil) {
		// Reads the stored copy to find the old attachments, because the passed Oil carries the
		// new ones. If no row has this id, the stored copy is null and the loop throws.
		Oil oi = mOilDao.getById(oil.getOil_id());
		Collection<OilAttachment> oilAttachmentList = oi
				.getOilAttachmentList();
		for (OilAttachment oa : oilAttachmentList) {
			mOilAttachmentDao.delete(oa);
		}
		
		// Order matters: the old attachments are gone before the record is written, and the new
		// ones are saved after it.
		mOilDao.saveOrUpdate(oil);
		
		Collection<OilAttachment> newOilAttachmentList = oil
				.getOilAttachmentList();
		for (OilAttachment oa : newOilAttachmentList) {
			mOilAttachmentDao.save(oa);
		}
	}
	
	/**
	 * 根据id获取加油记录
	 */
	public Oil getOilById(String oil_id){
		return mOilDao.getById(oil_id);
	}
	
	public List<Oil> getOilListByVehicleId(String vehicle_id) {
		return mOilDao.getByVehicleIdOrderByTimeD(vehicle_id);
	}
	
	public List<Oil> getAllOilList(){
		return mOilDao.GetAll();
	}
	
	public List<Oil> getUnsubmitedOilList(){
		// Keeps only unsubmitted rows whose vehicle is set; for example, three unsubmitted rows
		// where one has no vehicle give a list of two.
		List<Oil> oilList = mOilDao.getByIsSubmit(false);
		List<Oil> ol = new ArrayList<Oil>();
		for(Oil o : oilList){
			if(o.getVehicle() != null){
				ol.add(o);
			}
		}
		return ol;
	}
}
