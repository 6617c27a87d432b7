/*
 * Opens the app's SQLite database through OrmLite and keeps one shared helper, created on first
 * request and replaced only when a different application context arrives. onCreate builds a table
 * for each class in TABLES; onUpgrade drops each of them, ignoring errors, and then calls
 * onCreate, so an upgrade loses all local data. Both wrap SQLException in a RuntimeException.
 */
package com.fenvoria.vehiclemanager.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fenvoria.vehiclemanager.db.bean.Article;
import com.fenvoria.vehiclemanager.db.bean.Mileage;
import com.fenvoria.vehiclemanager.db.bean.Oil;
import com.fenvoria.vehiclemanager.db.bean.OilAttachment;
import com.fenvoria.vehiclemanager.db.bean.OilTotal;
import com.fenvoria.vehiclemanager.db.bean.OilTotalDetails;
import com.fenvoria.vehiclemanager.db.bean.OilType;
import com.fenvoria.vehiclemanager.db.bean.Org;
import com.fenvoria.vehiclemanager.db.bean.OrgMessage;
import com.fenvoria.vehiclemanager.db.bean.Station;
import com.fenvoria.vehiclemanager.db.bean.Task;
import com.fenvoria.vehiclemanager.db.bean.TaskAttachment;
import com.fenvoria.vehiclemanager.db.bean.User;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.bean.VehicleAttachment;
import com.fenvoria.vehiclemanager.db.bean.VehicleIdentify;
import com.fenvoria.vehiclemanager.db.bean.VehicleOrg;
import com.fenvoria.vehiclemanager.db.bean.Violation;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 数据库帮助类：整个应用共用一个实例，建表与升级。
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DB_NAME = "vehiclemanager.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which wipes and rebuilds every table.
	 */
	private static final int DB_VERSION = 1;

	/** 所有表（db/bean） */
	private static final Class<?>[] TABLES = { Vehicle.class, Violation.class, Oil.class, OilAttachment.class,
			OilTotal.class, OilTotalDetails.class, OilType.class, Station.class, Org.class, VehicleOrg.class,
			OrgMessage.class, Task.class, TaskAttachment.class, VehicleAttachment.class, VehicleIdentify.class,
			Mileage.class, User.class, Article.class };

	private static DatabaseHelper instance;

	private final Context context;

	/**
	 * Private so every instance comes from getHelper.
	 */
	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * 取得唯一实例（绑定在 ApplicationContext 上；应用对象换了才新建）
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		Context app = context.getApplicationContext();
		// Compares by identity with the stored application context; every context of the same
		// application maps to the same helper, so callers may pass an Activity.
		if (instance == null || instance.context != app) {
			instance = new DatabaseHelper(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTable(connectionSource, table);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 删除所有表后重建
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		// Recreating must follow the drops; creating first would fail on tables that still exist.
		onCreate(database, connectionSource);
	}
}
