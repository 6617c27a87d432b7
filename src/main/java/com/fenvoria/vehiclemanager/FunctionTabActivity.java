/*
 * Hosts three tabs, violation, fuel and keeper, switched by a RadioGroup through
 * FragmentTabAdapter, and sets an active flag on the one currently shown. On creation it starts or
 * stops JPush to match the stored preference, queues setting the push alias to the device IMEI,
 * and registers the device with the web service, logging in again with stored credentials if the
 * token has expired. The first tab comes from the "tag" extra, after which a "token_expired" flag
 * or a JPush payload in the intent can move to another tab. onNewIntent runs the same extra
 * handling for an intent delivered to an existing instance.
 */
package com.fenvoria.vehiclemanager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.app.PreferenceStorage;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.SaveDeviceListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 用于容纳 keeper, violation, fuel 功能的Tab页。
 * */
public class FunctionTabActivity extends FragmentActivity {

	private static final String TAG = "vehiclemanager";
    /**
     * Values of the push payload's "content_type" field, compared as strings in
     * processPushMessage; they are unrelated to the int message code MSG_SET_ALIAS.
     */
    private static final String PUSH_VIOLATION = "1001";
    private static final String PUSH_TASK = "1002";
    private static final String PUSH_MESSAGE = "1003";
	
	private RadioGroup rgs;
	private FragmentTabAdapter tabAdapter;
	private KeeperFragment mKeeperFragment;
	private ViolationFragment mViolationFragment;
	private FuelFragment mFuelFragment;
	public List<Fragment> fragments = new ArrayList<Fragment>();
	private RadioButton mRbViolation, mRbFuel, mRbKeeper;
	private JSONObject mPushMessage;
	
	private static final int MSG_SET_ALIAS = 1001;

	/**
	 * Code 0 is logged as success. 6002 is a timeout, retried with the same alias after 60,000 ms
	 * if the device is online. Any other code is only logged as an error.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs ;
            switch (code) {
            case 0:
                logs = "Set tag and alias success";
                Log.i(TAG, logs);
                break;
            case 6002:
                logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                Log.i(TAG, logs);
                // 延迟 60 秒来调用 Handler 设置别名
                if (Util.isConnected(getApplicationContext())) {
                	// The retry goes back through mHandler, which calls setAliasAndTags again with
                	// this callback, so each further timeout queues one more retry.
                	mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                } else {
                    Log.i(TAG, "No network");
                }
                break;
            default:
                logs = "Failed with errorCode = " + code;
                Log.e(TAG, logs);
            }
        }
        
    };
    
    /**
     * Built as a field, this Handler is bound to the looper of the thread creating the activity,
     * the main thread, so delayed retries run there; msg.obj must hold the alias String.
     */
    private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				Log.d(TAG, "Set alias in handler.");
				// 调用 JPush 接口来设置别名。
				JPushInterface.setAliasAndTags(getApplicationContext(),
						(String) msg.obj,
						null, /* 不设置 tags */
						mAliasCallback);
				break;
			default:
				Log.i(TAG, "Unhandled msg - " + msg.what);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_function_tab);
		
		rgs = (RadioGroup) findViewById(R.id.tabs_rg);
		mRbViolation = (RadioButton) findViewById(R.id.tab_rb_violation);
		mRbFuel = (RadioButton) findViewById(R.id.tab_rb_fuel);
		mRbKeeper = (RadioButton) findViewById(R.id.tab_rb_keeper);
		
		// Each branch checks the current push state first, so resumePush and stopPush are called
		// only when the state actually has to change.
		if (PreferenceStorage.getIsPushMessageOn()) {
            if (JPushInterface.isPushStopped(getApplicationContext())) {
                JPushInterface.resumePush(getApplicationContext());
            }
        // 关闭push
        } else {
            if (!JPushInterface.isPushStopped(getApplicationContext())) {
                JPushInterface.stopPush(getApplicationContext());
            }
        }
		
		// 设置别名
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, VehicleManagerWebService.getImei()));
		
        // 保存设备信息
        saveDevice();
		
		// updateUI must run first: setFragment and processExtraData check radio buttons that the
		// tab adapter is listening to. processExtraData runs last, so a push or token_expired
		// extra overrides the tab that setFragment chose.
		updateUI();
		// A null or unknown tag opens the keeper tab.
		setFragment();
		processExtraData();
	}
	
	/* 用于区分启动Activity是由哪个button触发 */
	private void setFragment() {
		Intent intent = getIntent();
		String toFragment = intent.getStringExtra("tag");
		// performClick lets the RadioGroup check the button as a user tap would, so the adapter
		// switches to the matching fragment.
		if ("violation".equals(toFragment)) {
			mRbViolation.performClick();
		} else if ("fuel".equals(toFragment)) {
			mRbFuel.performClick();
		} else {
			mRbKeeper.performClick();
		}
	}
	
	// 保存设备信息
	private void saveDevice() {
		MyProgressDialog pd = new MyProgressDialog(
				this, getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.saveDevice(new SaveDeviceListener() {
			@Override
			public void onSuccess(String code, String msg) {
				pd.dismiss();
			}

			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, FunctionTabActivity.this);
			}
			
			@Override
			public void onTokenExpired() {
				pd.dismiss();

				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();

				final MyProgressDialog pd = new MyProgressDialog(
						FunctionTabActivity.this, getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();

				VehicleManagerWebService.login(login_name, login_password,
						new LoginListener() {
							@Override
							public void onSuccess(String code, String msg,
									AccessToken data) {
								Util.showToast(getString(R.string.login_success),
										FunctionTabActivity.this);
								// After a successful re-login, device registration starts over,
								// with its own fresh dialog.
								pd.dismiss();
								
								saveDevice();
							}

							@Override
							public void onError(String code, String msg) {
								Util.showToast(msg, FunctionTabActivity.this);
								pd.dismiss();

								// 登录失败，销毁token
								VehicleManagerWebService.saveToken("");
								VehicleManagerWebService.saveLoginName("");
								VehicleManagerWebService.savePassword("");

								// Relaunching this activity with "token_expired" set makes
								// processExtraData select the fuel tab, whether the intent arrives
								// through onCreate or onNewIntent.
								Intent i = new Intent(FunctionTabActivity.this,
										FunctionTabActivity.class);
								Bundle bundle = new Bundle();
								bundle.putBoolean("token_expired", true);
								i.putExtras(bundle);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}
						});
			}
		});
	}
	
	private void updateUI() {
		// must fill this fragments list. and make it one by one corresponding to the radiogroup's elem.
		mViolationFragment = new ViolationFragment();
		mFuelFragment = new FuelFragment();
		mKeeperFragment = new KeeperFragment();
		
		// Violation starts as the active one. The listener below resets the flags whenever the
		// adapter reports a checked change, and setFragment triggers one straight after updateUI.
		mViolationFragment.setActived(true);
		mFuelFragment.setActived(false);
		mKeeperFragment.setActived(false);
		
		fragments.add(mViolationFragment);
		fragments.add(mFuelFragment);
		fragments.add(mKeeperFragment);
		
		tabAdapter = new FragmentTabAdapter(this, fragments,R.id.tab_content, rgs);
		tabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {
			@Override
			public void OnRgsExtraCheckedChanged(RadioGroup radioGroup,int checkedId, int index) {
				// index is the position in fragments, so the add order above must match the order
				// of the radio buttons; each case sets exactly one flag true.
				switch (index) {
				case 0:
					mViolationFragment.setActived(true);
					mFuelFragment.setActived(false);
					mKeeperFragment.setActived(false);
					break;
				case 1:
					mViolationFragment.setActived(false);
					mFuelFragment.setActived(true);
					mKeeperFragment.setActived(false);
					break;
				case 2:
					mViolationFragment.setActived(false);
					mFuelFragment.setActived(false);
					mKeeperFragment.setActived(true);
					break;
				}
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Without setIntent, getIntent in processExtraData would still return the intent that
	    // created the activity, and the new extras would be missed.
	    setIntent(intent);
	    // Must call AFTER setIntent(intent);
	    processExtraData();
	}
	
	private void processExtraData() {
	    Intent intent = getIntent();
	    if (intent != null) {        
	    	Bundle bundle = getIntent().getExtras();
	    	if (bundle != null) {
	    		// getBoolean gives false when the key is absent, so only an intent that sets it
	    		// true takes this path, and it returns before any push payload is read.
	    		boolean tokenExpired = bundle.getBoolean("token_expired");
	    		if (tokenExpired) {
	    			mRbFuel.setChecked(true);
	    			return;
	    		}
	    		
	    		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
	    		if(!TextUtils.isEmpty(extras)) {
	    			try {
	    				mPushMessage = new JSONObject(extras);
	    				processPushMessage();
	    			} catch (JSONException e) {
	    				
	    			}
	    		}
	    	}
	    }
	}
	
	private void processPushMessage() {
		// length() > 0 skips a payload with no fields; optString gives "" for a missing key, so
		// contentType is never null, and an absent or unknown type leaves the tab unchanged.
		if (mPushMessage != null && mPushMessage.length() > 0) {
			String contentType = mPushMessage.optString("content_type");
			mPushMessage.optString("reference_id");

			if (contentType.equals(PUSH_VIOLATION)) {
				mRbViolation.setChecked(true);
			} else if (contentType.equals(PUSH_TASK)) {
				mRbFuel.setChecked(true);
			} else if (contentType.equals(PUSH_MESSAGE)) {
				mRbFuel.setChecked(true);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(RESULT_OK == resultCode){
			switch(requestCode){
			// Request code 1 with RESULT_OK replaces this screen with OrganizationMyOpActivity,
			// passing an empty org_id, and then finishes this activity.
			case 1:
				System.out.println("-----onActivityResult------");
				Intent intent = new Intent(FunctionTabActivity.this,OrganizationMyOpActivity.class);
				Bundle b = new Bundle();
				b.putString("org_id", "");
				intent.putExtras(b);
				startActivity(intent);
				finish();
				break;
			}
		}
	}
}
