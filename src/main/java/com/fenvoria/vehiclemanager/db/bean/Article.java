/*
 * OrmLite table "article" whose only column is the string primary key article_id.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 资讯表
 *
 */
@DatabaseTable(tableName = "article")
public class Article {

	@DatabaseField(id = true)
	private String article_id;//资讯ID
}
