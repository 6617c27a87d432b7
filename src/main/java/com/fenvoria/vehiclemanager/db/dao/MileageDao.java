/*
 * Adds Mileage queries to BaseDao that filter rows with an ORMLite QueryBuilder, each returning
 * null if the query fails.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.Mileage;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * 里程管理 dao
 */
public class MileageDao extends BaseDao<Mileage, String> {

	public MileageDao(Context ctx) {
		super(ctx);
	}

	/**
	 * 按月和车牌查询里程表列表
	 * 
	 * @param month
	 * @param vehicle_no
	 * @return
	 */
	public List<Mileage> GetByMonth(String month, String vehicle_no) {
		System.out.println("-----GetByMonth.month-------" + month);

		List<Mileage> dataList = null;

		QueryBuilder<Mileage, String> statementBuilder = ormliteDao.queryBuilder();

		// The month text is matched with LIKE '%month%' against date, so it hits any date
		// containing it anywhere. For example, 03 matches a date whose day part is 03 as well as
		// one whose month is 03, and % or _ in month act as wildcards.
		try {
			// where()会返回WHERE对象。
			Where<Mileage, String> where = statementBuilder.where();
			// 设置条件
			where.like("date", "%" + month + "%").and().eq("vehicle_no", vehicle_no);
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

	/**
	 * Both equalities must hold, joined with AND; a null argument matches no row, since SQL
	 * equality never holds for null.
	 */
	public List<Mileage> GetByLoginNameAndStationName(String login_name, String station_name) {
		List<Mileage> dataList = null;
		QueryBuilder<Mileage, String> statementBuilder = ormliteDao.queryBuilder();

		try {
			// where()会返回WHERE对象。
			Where<Mileage, String> where = statementBuilder.where();
			where.eq("login_name", login_name).and().eq("station_name", station_name);
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

}
