/*
 * Keeps four app settings in the private commonPreference file and mirrors them in static fields.
 * init loads each value once, with these defaults: first launch true, push messages on, no pending
 * join request and an empty org id. The getters then return the cached copy, and each save method
 * updates its field and writes it back with commit. init must run before any save method, because
 * they all use the context it stores.
 */
package com.fenvoria.vehiclemanager.app;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStorage {
	private static final String PREFS_NAME = "commonPreference";
	/**
	 * The version name is part of the key, so once the version name changes the stored flag is not
	 * found and the first-launch flag reads true again. The key is built when the class loads, so
	 * App.instance must already be set.
	 */
	private static final String PREF_KEY = "is_first_launched" + App.getVersionName();
	private static final String PREF_PUSHMESSAGE_KEY = "push_message";
	private static final String PREF_APPLY_TO_JOIN_ORG_KEY = "apply_to_join_org";
	private static final String PREF_APPLY_TO_JOIN_ORG_ID_KEY = "apply_to_join_org_id";
	private static boolean mIsFirstLaunched;
	private static boolean mIsPushMessageOn;
	// 是否已申请加入单位，等待审核
	private static boolean mApplyToJoinOrg;
	private static String mApplyToJoinOrgId;
	/**
	 * Set only by init and used by every save method.
	 */
	private static Context mContext; 
	
	public static void init(Context context) {
		mContext = context;
		
		SharedPreferences pref = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		mIsFirstLaunched = pref.getBoolean(PREF_KEY, true);
		mIsPushMessageOn = pref.getBoolean(PREF_PUSHMESSAGE_KEY, true);
		mApplyToJoinOrg = pref.getBoolean(PREF_APPLY_TO_JOIN_ORG_KEY, false);
		mApplyToJoinOrgId = pref.getString(PREF_APPLY_TO_JOIN_ORG_ID_KEY, "");
	}
		
	/**
	 * Returns the cached value, which is false, the Java default, before init runs.
	 */
	public static boolean getIsFirstLaunched() {
		return mIsFirstLaunched;
	}
	public static void saveIsFirstLaunched(boolean isFirstLaunched) {
		mIsFirstLaunched = isFirstLaunched;
		SharedPreferences pref = mContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_KEY, isFirstLaunched);
		editor.commit();
	}

	public static boolean getIsPushMessageOn() {
		return mIsPushMessageOn;
	}
	
	public static void saveIsPushMessageOn(boolean isPushMessageOn) {
		mIsPushMessageOn = isPushMessageOn;
		
		SharedPreferences pref = mContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_PUSHMESSAGE_KEY, mIsPushMessageOn);
		editor.commit();
	}
	
	public static boolean getApplyToJoinOrg() {
		return mApplyToJoinOrg;
	}
	public static void saveApplyToJoinOrg(boolean applyToJoinOrg) {
		mApplyToJoinOrg = applyToJoinOrg;
		SharedPreferences pref = mContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_APPLY_TO_JOIN_ORG_KEY, applyToJoinOrg);
		editor.commit();			
	}
	
	public static String getApplyToJoinOrgId() {
		return mApplyToJoinOrgId;
	}
	public static void saveApplyToJoinOrgId(String applyToJoinOrgId) {
		mApplyToJoinOrgId = applyToJoinOrgId;
		SharedPreferences pref = mContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_APPLY_TO_JOIN_ORG_ID_KEY, applyToJoinOrgId);
		editor.commit();			
	}
}
