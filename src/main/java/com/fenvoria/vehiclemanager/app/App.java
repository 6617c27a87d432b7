/*
 * Application subclass that runs once at process start. It publishes itself in the static
 * instance, opens the default SharedPreferences, then initializes PreferenceStorage, the web
 * service and JPush. It also keeps the currently selected Task in memory and saves strings and
 * booleans to the default preferences.
 */
package com.fenvoria.vehiclemanager.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import cn.jpush.android.api.JPushInterface;

import com.fenvoria.vehiclemanager.db.bean.Task;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

public class App extends Application {
	
	public static App instance;
	
	public SharedPreferences mPreference; 
	
	// 当前选中的任务
	private Task mSelectedTask = new Task();

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must come before init(), because PreferenceStorage builds its first-launch key from
		// getVersionName, which reads App.instance.
		instance = this;
		
		mPreference = PreferenceManager.getDefaultSharedPreferences(this);
		
		init();
	}
	
	private void init() {
		// 初始化配置信息
		PreferenceStorage.init(this);
		// 初始化WebService
		VehicleManagerWebService.init(this);
		
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
	}
	
	public void save(String key, String value) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is stored when save returns.
		editor.commit();		
	}
	public void save(String key, boolean value) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public void setTask(Task task) {
		this.mSelectedTask = task;
	}
	
	public Task getTask() {
		return this.mSelectedTask;
	}
	
	/**
	 * Returns an empty string if the package lookup fails.
	 */
	public static String getVersionName() {
        String versionName = "";
        PackageInfo pi;
		try {
			pi = App.instance.getPackageManager().getPackageInfo(App.instance.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        return versionName;
    }
}
