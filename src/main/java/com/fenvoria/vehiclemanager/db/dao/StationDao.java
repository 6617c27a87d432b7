/*
 * Adds Station lookups by account to BaseDao, each returning a list, or null if the query fails.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.Station;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * 加油站 dao
 */
public class StationDao extends BaseDao<Station, String> {

	public StationDao(Context ctx) {
		super(ctx);
	}

	/**
	 * 按账号查询加油站列表
	 * 
	 * @param login_name
	 * @return
	 */
	public List<Station> GetByLoginName(String login_name) {
		List<Station> dataList = null;

		QueryBuilder<Station, String> statementBuilder = ormliteDao.queryBuilder();

		try {
			// where()会返回WHERE对象。
			Where<Station, String> where = statementBuilder.where();
			// 设置条件
			where.eq("login_name", login_name);
			// An account with no stations gives an empty list; null means the query itself failed.
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

	/**
	 * Both login_name and station_name must match, joined with AND. A non-empty result shows the
	 * account already has a station of that name.
	 */
	public List<Station> GetByLoginNameAndStationName(String login_name, String station_name) {
		List<Station> dataList = null;
		QueryBuilder<Station, String> statementBuilder = ormliteDao.queryBuilder();

		try {
			// where()会返回WHERE对象。
			Where<Station, String> where = statementBuilder.where();
			where.eq("login_name", login_name).and().eq("station_name", station_name);
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

}
