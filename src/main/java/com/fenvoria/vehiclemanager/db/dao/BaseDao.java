/*
 * Wraps one ORMLite Dao per entity type and turns each SQLException into a printed stack trace
 * plus a null or unchanged return. The constructor reads the entity class from the subclass's
 * generic superclass, so it works as intended only for a subclass that fixes T, such as ArticleDao
 * extends BaseDao<Article, String>. Every method then goes through the shared ormliteDao obtained
 * from the DatabaseHelper.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.DatabaseHelper;
import com.j256.ormlite.dao.Dao;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.List;

public class BaseDao<T, IdT> implements IDao<T, IdT> {
	protected Dao<T, IdT> ormliteDao;
	private DatabaseHelper helper;

	/**
	 * Returns type argument number index of the direct generic superclass. For a plain new
	 * BaseDao<X, Y>(ctx), that superclass is Object, not parameterized, so the result is
	 * Object.class; a generic or type-variable argument also gives Object.class, and an index
	 * outside 0 to count-1 throws.
	 */
	public Class getGenericType(int index) {

		Type genType = getClass().getGenericSuperclass();

		if (!(genType instanceof ParameterizedType)) {
			return Object.class;
		}
		Type[] params = ((ParameterizedType) genType).getActualTypeArguments();

		if (index >= params.length || index < 0) {

			throw new RuntimeException("Index outof bounds");

		}

		if (!(params[index] instanceof Class)) {

			return Object.class;

		}

		return (Class) params[index];

	}

	/**
	 * Index 0 is the entity type T, which getDao needs as a concrete class to find the table
	 * mapping.
	 */
	public BaseDao(Context context) {
		try {
			helper = DatabaseHelper.getHelper(context);
			ormliteDao = helper.getDao(getGenericType(0));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null both when no row has this id and when the query fails.
	 */
	@Override
	public T getById(IdT id) {
		T ret = null;
		try {
			ret = ormliteDao.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns null, not an empty list, when the query fails.
	 */
	@Override
	public List<T> GetAll() {
		List<T> ret = null;
		try {
			ret = ormliteDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Inserts a new row; a null result tells the caller the insert failed.
	 */
	@Override
	public T save(T entity) {
		try {
			ormliteDao.create(entity);
		} catch (SQLException e) {
			e.printStackTrace();
			entity = null;
		}
		return entity;
	}

	/**
	 * ORMLite inserts when no row has the entity's id and updates that row otherwise; failure
	 * returns null.
	 */
	@Override
	public T saveOrUpdate(T entity) {
		try {
			ormliteDao.createOrUpdate(entity);
		} catch (SQLException e) {
			e.printStackTrace();
			entity = null;
		}
		return entity;
	}

	/**
	 * Failures are only printed, so the caller cannot tell whether the row was removed.
	 */
	@Override
	public void delete(T entity) {
		try {
			ormliteDao.delete(entity);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
