/*
 * Adds OrgMessage queries to BaseDao that combine an is_read filter, a login_name filter and
 * descending update_time order. Each returns null if its query fails.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.OrgMessage;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class OrgMessageDao extends BaseDao<OrgMessage, String> {

	public OrgMessageDao(Context ctx) {
		super(ctx);
	}

	/** 获取 未读消息列表 */
	public List<OrgMessage> getUnreadOrgMessageList() {
		List<OrgMessage> dataList = null;

		QueryBuilder<OrgMessage, String> statementBuilder = ormliteDao
				.queryBuilder();

		try {
			// Unread means is_read equals the string N. Any other value, including null, is left
			// out, and no account filter applies, so messages of every account are returned.
			Where<OrgMessage, String> where = statementBuilder.where();
			// 设置条件
			where.eq("is_read", "N");
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

	/**
	 * 消息列表 按 时间降序 查询
	 * 
	 * @return
	 */
	public List<OrgMessage> getOrgMessageListOrderByTimeD() {
		List<OrgMessage> dataList = null;

		QueryBuilder<OrgMessage, String> statementBuilder = ormliteDao
				.queryBuilder();

		// No where clause is added, so every message of every account is returned, newest
		// update_time first.
		try {
			// 设置排序字段及升序、降序。
			statementBuilder.orderBy("update_time", false);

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
	public List<OrgMessage> GetByLoginName(String login_name) {
		List<OrgMessage> dataList = null;

		QueryBuilder<OrgMessage, String> statementBuilder = ormliteDao
				.queryBuilder();

		// Filters on login_name only, in no set order; getOrgMessageListOrderByTimeD_ByLoginName
		// gives the same rows sorted.
		try {
			// where()会返回WHERE对象。
			Where<OrgMessage, String> where = statementBuilder.where();
			// 设置条件
			where.eq("login_name", login_name);
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

	/**
	 * 消息列表 查询 按 时间降序
	 * 
	 * @param login_name
	 * @return
	 */
	public List<OrgMessage> getOrgMessageListOrderByTimeD_ByLoginName(
			String login_name) {
		List<OrgMessage> dataList = null;

		QueryBuilder<OrgMessage, String> statementBuilder = ormliteDao
				.queryBuilder();

		try {
			// Filter and ordering both act on statementBuilder, so the query returns one account's
			// messages with the largest update_time first.
			Where<OrgMessage, String> where = statementBuilder.where();
			// 设置查询条件
			where.eq("login_name", login_name);
			// 设置排序字段及升序、降序。
			statementBuilder.orderBy("update_time", false);

			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

	/**
	 * 按账号查询 未读消息列表
	 * 
	 * @param login_name
	 * @return
	 */
	public List<OrgMessage> getUnreadOrgMessageListByLoginName(String login_name) {
		List<OrgMessage> dataList = null;

		QueryBuilder<OrgMessage, String> statementBuilder = ormliteDao
				.queryBuilder();

		try {
			// Both conditions must hold: is_read is the string N and login_name equals the
			// argument.
			Where<OrgMessage, String> where = statementBuilder.where();
			// 设置条件
			where.eq("is_read", "N").and().eq("login_name", login_name);
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

}
