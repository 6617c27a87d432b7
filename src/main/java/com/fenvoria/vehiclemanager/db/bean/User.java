/*
 * ORMLite maps this to the user table, whose only column is login_name.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户表
 *
 */
@DatabaseTable(tableName = "user")
public class User {

	/**
	 * id = true makes login_name the key: one row per login name.
	 */
	@DatabaseField(id = true)
	private String login_name;//用户账户
}
