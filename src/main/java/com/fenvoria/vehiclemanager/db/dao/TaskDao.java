/*
 * Adds Task list queries to BaseDao that filter on task_status values 1001 or 1002, optionally on
 * login_name, and sort by update_time descending. Each returns null if its query fails.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.Task;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class TaskDao extends BaseDao<Task, String> {

	public TaskDao(Context ctx) {
		super(ctx);
	}

	/**
	 * 获取 新任务列表
	 * 
	 * @return
	 */
	public List<Task> getNewTaskList() {
		List<Task> newDataList = null;

		QueryBuilder<Task, String> statementBuilder = ormliteDao.queryBuilder();
		try {
			// orderBy and where().eq both modify statementBuilder, so calling orderBy before where
			// still yields a filtered, sorted query; no account filter applies here.
			statementBuilder.orderBy("update_time", false).where().eq("task_status", 1001);
			newDataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return newDataList;
	}

	/**
	 * 获取 已开始任务列表
	 * 
	 * @return
	 */
	public List<Task> getOngoingTaskList() {
		List<Task> dataList = null;

		QueryBuilder<Task, String> statementBuilder = ormliteDao.queryBuilder();
		try {
			// Same query as getNewTaskList but with task_status 1002.
			statementBuilder.orderBy("update_time", false).where().eq("task_status", 1002);
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

	/**
	 * 获取 新任务列表
	 * 
	 * @param login_name
	 * @return
	 */
	public List<Task> getNewTaskListByLoginName(String login_name) {
		List<Task> dataList = null;

		QueryBuilder<Task, String> statementBuilder = ormliteDao.queryBuilder();
		try {
			// The status and account conditions are joined with AND, so only rows meeting both are
			// returned.
			statementBuilder.orderBy("update_time", false).where().eq("task_status", 1001).and().eq("login_name",
					login_name);
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

	/**
	 * 获取 已开始任务列表
	 * 
	 * @param login_name
	 * @return
	 */
	public List<Task> getOngoingTaskListByLoginName(String login_name) {
		List<Task> dataList = null;

		QueryBuilder<Task, String> statementBuilder = ormliteDao.queryBuilder();
		try {
			// Same as getNewTaskListByLoginName but with task_status 1002.
			statementBuilder.orderBy("update_time", false).where().eq("task_status", 1002).and().eq("login_name",
					login_name);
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
	public List<Task> GetByLoginName(String login_name) {
		List<Task> dataList = null;
		QueryBuilder<Task, String> statementBuilder = ormliteDao.queryBuilder();

		// Two orderBy calls sort by task_status descending first, then by update_time descending
		// within each status. With statuses 1001 and 1002, all 1002 rows come before the 1001
		// rows.
		try {
			// 按状态、更新时间降序排序，并按账号过滤
			statementBuilder.orderBy("task_status", false).orderBy("update_time", false).where().eq("login_name",
					login_name);
			dataList = ormliteDao.query(statementBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataList;
	}

}
