/*
 * Gives OilTotalDetails records BaseDao's lookup, save and delete calls, keyed by String id.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.OilType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * 加油类型 dao
 */
public class OilTypeDao extends BaseDao<OilType, String> {

	public OilTypeDao(Context ctx) {
		super(ctx);
	}

	/**
	 * 按账号查询加油类型列表
	 * 
	 * @param login_name
	 * @return
	 */
	public List<OilType> GetByLoginName(String login_name) {
		List<OilType> dataList = null;

		QueryBuilder<OilType, String> statementBuilder = ormliteDao.queryBuilder();

		try {
			// where()会返回WHERE对象。
			Where<OilType, String> where = statementBuilder.where();
			// 设置条件
			where.eq("login_name", login_name);
			// An account with no rows yields an empty list, not null; null comes only from a
			// failed query.
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

	/**
	 * Both login_name and oil_type_name must equal the arguments. A caller can test for an
	 * existing name by checking whether the list is empty.
	 */
	public List<OilType> GetByLoginNameAndOilTypeName(String login_name, String oil_type_name) {
		List<OilType> dataList = null;
		QueryBuilder<OilType, String> statementBuilder = ormliteDao.queryBuilder();

		try {
			// where()会返回WHERE对象。
			Where<OilType, String> where = statementBuilder.where();
			where.eq("login_name", login_name).and().eq("oil_type_name", oil_type_name);
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

}
