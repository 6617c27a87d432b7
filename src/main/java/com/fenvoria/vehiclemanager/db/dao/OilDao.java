/*
 * Adds two Oil queries to BaseDao. One filters on the is_submit flag; the other lists one
 * vehicle's rows with the largest oil_time first. Each returns null if the query fails.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.Oil;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * 每条加油/加气信息dao
 */
public class OilDao extends BaseDao<Oil, String> {

	public OilDao(Context ctx) {
		super(ctx);
	}

	/**
	 * 按 是否提交 查询
	 * 
	 * @param is_submit
	 * @return
	 */
	public List<Oil> getByIsSubmit(boolean is_submit) {
		List<Oil> dataList = null;

		QueryBuilder<Oil, String> statementBuilder = ormliteDao.queryBuilder();

		try {
			// Matches rows whose is_submit equals the flag exactly, so true and false give two
			// disjoint lists.
			Where<Oil, String> where = statementBuilder.where();
			// 设置条件
			where.eq("is_submit", is_submit);
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

	/**
	 * 加油列表 按 车辆编号 查询 按 时间降序 列表
	 * 
	 * @param vehicle_id
	 * @return
	 */
	public List<Oil> getByVehicleIdOrderByTimeD(String vehicle_id) {
		List<Oil> dataList = null;

		QueryBuilder<Oil, String> statementBuilder = ormliteDao.queryBuilder();

		try {
			// The where clause and orderBy both change statementBuilder, so the prepared query
			// filters on vehicle_id and sorts on oil_time descending.
			Where<Oil, String> where = statementBuilder.where();
			// 设置查询条件
			where.eq("vehicle_id", vehicle_id);
			// 设置排序字段及升序、降序。
			statementBuilder.orderBy("oil_time", false);

			// Descending order follows the stored value's own sort, so a text time column sorts as
			// strings.
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

}
