/*
 * Adds Vehicle queries to BaseDao that pick rows by login_name, each returning null if the query
 * fails.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class VehicleDao extends BaseDao<Vehicle, String> {

	public VehicleDao(Context ctx) {
		super(ctx);
	}

	/**
	 * Matches only rows whose login_name equals the empty string; a null login_name does not
	 * match, since SQL equality never holds for null.
	 */
	public List<Vehicle> getUnBindVehicleList() {
		List<Vehicle> dataList = null;
		QueryBuilder<Vehicle, String> statementBuilder = ormliteDao.queryBuilder();

		try {
			// where()会返回WHERE对象。
			Where<Vehicle, String> where = statementBuilder.where();
			// 设置条件
			where.eq("login_name", "");
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

	/**
	 * 按账号查询 列表
	 * 
	 * @param login_name
	 * @return
	 */
	public List<Vehicle> GetByLoginName(String login_name) {
		// Exact match on login_name, in no set order; an account without vehicles gives an empty
		// list.
		List<Vehicle> dataList = null;
		QueryBuilder<Vehicle, String> statementBuilder = ormliteDao.queryBuilder();

		try {
			// where()会返回WHERE对象。
			Where<Vehicle, String> where = statementBuilder.where();
			// 设置条件
			where.eq("login_name", login_name);
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

}
