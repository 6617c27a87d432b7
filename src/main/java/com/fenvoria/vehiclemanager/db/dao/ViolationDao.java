/*
 * Adds to BaseDao a query listing one vehicle's violations, most recent first, returning null if
 * the query fails.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.Violation;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * 违章 dao
 */
public class ViolationDao extends BaseDao<Violation, String> {

	public ViolationDao(Context ctx) {
		super(ctx);
	}

	/**
	 * 违章列表 按 车辆编号 查询 按 时间降序 列表
	 * 
	 * @param vehicle_id
	 * @return
	 */
	public List<Violation> GetByVehicleIdOrderByTimeD(String vehicle_id) {
		List<Violation> dataList = null;
		QueryBuilder<Violation, String> statementBuilder = ormliteDao.queryBuilder();

		// vehicle_id is the foreign key column of Violation, so the argument is compared with the
		// stored vehicle id. Ordering on the text column violation_time is a string sort,
		// descending.
		try {
			// where()会返回WHERE对象。
			Where<Violation, String> where = statementBuilder.where();
			// 设置条件
			where.eq("vehicle_id", vehicle_id);
			// 设置排序字段及升序、降序。
			statementBuilder.orderBy("violation_time", false);

			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

}
