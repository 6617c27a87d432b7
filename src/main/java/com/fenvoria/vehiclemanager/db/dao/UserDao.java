/*
 * Gives User records BaseDao's lookup, save and delete calls, keyed by String id.
 */
package com.fenvoria.vehiclemanager.db.dao;

import android.content.Context;

import com.fenvoria.vehiclemanager.db.bean.User;

public class UserDao extends BaseDao<User, String> {

	public UserDao(Context ctx) {
		super(ctx);
	}

}
