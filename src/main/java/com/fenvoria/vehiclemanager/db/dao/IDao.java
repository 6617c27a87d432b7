/*
 * Declares the five data access calls BaseDao implements for an entity type T with id type IdT.
 */
package com.fenvoria.vehiclemanager.db.dao;

import java.util.List;

public interface IDao<T, IdT> {
	/**
	 * 获取所有
	 * 
	 * @return
	 */
	List<T> GetAll();

	T saveOrUpdate(T entity);

	T getById(IdT idt);

	void delete(T entity);

	T save(T entity);

}
