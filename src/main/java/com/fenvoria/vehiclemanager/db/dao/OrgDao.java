/*
 * Adds to BaseDao a query listing Org rows by login_name, returning null if the query fails.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.Org;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class OrgDao extends BaseDao<Org, String> {

	public OrgDao(Context ctx) {
		super(ctx);
	}

	/**
	 * Matches on exact equality; an account with no rows gives an empty list.
	 */
	public List<Org> GetByLoginName(String login_name) {
		List<Org> dataList = null;
		QueryBuilder<Org, String> statementBuilder = ormliteDao.queryBuilder();

		try {
			// where()会返回WHERE对象。
			Where<Org, String> where = statementBuilder.where();
			where.eq("login_name", login_name);
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

}
