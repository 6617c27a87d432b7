/*
 * Runs the app's four-tab main screen and keeps push delivery, device registration and the login
 * token in step with it. onCreate resumes or stops push to match the stored preference, posts the
 * device IMEI to mHandler to become the push alias, calls saveDevice, builds the tabs in updateUI,
 * and only then reads intent extras. processExtraData and processPushMessage choose a tab by
 * checking a radio button. When a web call reports an expired token, the stored credentials are
 * used to log in again. If that login fails, the credentials are cleared and this activity is
 * relaunched with a token_expired extra.
 */
package com.fenvoria.vehiclemanager;

import android.content.Intent;
import android.graphics.Color;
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
import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetVehicleListListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.SaveDeviceListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab selection is driven only by checking a RadioButton. The listener set up in updateUI then
 * restyles the buttons and flags the matching fragment as active.
 */
public class MainTabActivity extends FragmentActivity {
    private final static String TAG = "vehiclemanager";
    private static final int MSG_SET_ALIAS = 1001;
	/**
	 * Compared with the content_type field of an incoming push JSON object. These strings are
	 * unrelated to the int MSG_SET_ALIAS, even though they share the same digits.
	 */
	private final static String PUSH_VIOLATION="1001";
	private final static String PUSH_TASK="1002";
	private final static String PUSH_MESSAGE="1003";
    private FragmentTabAdapter tabAdapter;
    private RadioButton mRbViolation;
    private RadioButton mRbFuel;
    private RadioButton mRbKeeper;
    private RadioButton mRbSettings;
    private RadioGroup rgs;
	private MsgFragment mMsgFragment;
    private FunctionFragment mFunctionFragment;
    private SettingsFragment mSettingsFragment;
    private VehicleFragment mVehicleFragment;
    
    private VehicleService mVehicleService;

    /**
     * The order is significant: the index passed to OnRgsExtraCheckedChanged selects from this
     * list. 0 is messages, 1 is vehicles, 2 is functions and 3 is settings.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();  
    /**
     * Set only when the push extra parses as JSON. If a later extra fails to parse, the previous
     * object is kept.
     */
    private JSONObject mPushMessage;
    
    /**
     * Registers the device with the server while a non-cancelable dialog is shown. Every listener
     * path dismisses that dialog.
     */
    private void saveDevice() {
        final MyProgressDialog pd = new MyProgressDialog(this,
				getResources().getString(R.string.data_updating));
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
				Util.showToast(msg, MainTabActivity.this);
			}

			@Override
			public void onTokenExpired() {
				pd.dismiss();
				final String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();


				final MyProgressDialog pd = new MyProgressDialog(MainTabActivity.this,
						MainTabActivity.this.getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();

				VehicleManagerWebService.login(login_name, login_password,
						new LoginListener() {

							@Override
							public void onSuccess(String code, String msg,
												  AccessToken data) {

								Util.showToast(MainTabActivity.this.getString(R.string.login_success), MainTabActivity.this);
								pd.dismiss();
								saveDevice();
							}

							@Override
							public void onError(String code, String msg) {
								Util.showToast(msg,
										MainTabActivity.this);
								pd.dismiss();
								VehicleManagerWebService.saveToken("");
								VehicleManagerWebService.saveLoginName("");
								VehicleManagerWebService.savePassword("");
								Intent i = new Intent(MainTabActivity.this,
										MainTabActivity.class);
								Bundle bundle = new Bundle();
								bundle.putBoolean("token_expired", true);
								i.putExtras(bundle);
								// CLEAR_TOP together with NEW_TASK removes any activities stacked
								// above this one, so the relaunched screen is on top. The flag is
								// read back through onCreate or onNewIntent.
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								MainTabActivity.this.startActivity(i);
							}

						});
			}
		});
	}
    
    /**
     * Creates fresh fragments and hands them to FragmentTabAdapter together with rgs. It must run
     * before processExtraData, because checking a button earlier would happen before the adapter
     * exists.
     */
    private void updateUI() {
    	mMsgFragment = new MsgFragment();
    	mVehicleFragment = new VehicleFragment();
    	mFunctionFragment = new FunctionFragment();
    	mSettingsFragment = new SettingsFragment(mLogout);

        // Paints the starting state by hand, with tab 0 highlighted in 0x00b3e3 and the rest grey
        // (0x999999). This matches case 0 below, since no check-change event has fired yet.
        mRbViolation.setTextColor(Color.rgb(0x00, 0xb3, 0xe3));
        mRbViolation.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_msg_selected, 0, 0);
        mRbFuel.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        mRbFuel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_che, 0, 0);
        mRbKeeper.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        mRbKeeper.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_function, 0, 0);
        mRbSettings.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        mRbSettings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_settings, 0, 0);
        
        mMsgFragment.setActived(true);
        mVehicleFragment.setActived(false);
        mFunctionFragment.setActived(false);
        mSettingsFragment.setActived(false);


        fragments.add(mMsgFragment);  
        fragments.add(mVehicleFragment);  
        fragments.add(mFunctionFragment);
        fragments.add(mSettingsFragment);  
          
        tabAdapter = new FragmentTabAdapter(this, fragments, R.id.tab_content, rgs);
        tabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {  
              
            @Override  
            public void OnRgsExtraCheckedChanged(RadioGroup radioGroup,  
                    int checkedId, int index) {  
                // Each case highlights one button (accent colour and selected drawable), greys the
                // other three, and sets exactly one fragment active. An index outside 0–3 changes
                // nothing.
                switch (index) {  
                case 0:
                    mRbViolation.setTextColor(Color.rgb(0x00, 0xb3, 0xe3));
                    mRbViolation.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_msg_selected, 0, 0);
                    mRbFuel.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                    mRbFuel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_che, 0, 0);
                    mRbKeeper.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                    mRbKeeper.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_function, 0, 0);
                    mRbSettings.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                    mRbSettings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_settings, 0, 0);
                    
                    mMsgFragment.setActived(true);
                    mVehicleFragment.setActived(false);
                    mFunctionFragment.setActived(false);
                    mSettingsFragment.setActived(false);
                    
                    break;  
                case 1: 
                	mRbViolation.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                	mRbViolation.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_msg, 0, 0);
                	mRbFuel.setTextColor(Color.rgb(0x00, 0xb3, 0xe3));
                	mRbFuel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_che_selected, 0, 0);
                	mRbKeeper.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                	mRbKeeper.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_function, 0, 0);
                    mRbSettings.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                    mRbSettings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_settings, 0, 0);
                    
                    mMsgFragment.setActived(false);
                    mVehicleFragment.setActived(true);
                    mFunctionFragment.setActived(false);
                    mSettingsFragment.setActived(false);
                    break;  
                case 2:
                	mRbViolation.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                	mRbViolation.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_msg, 0, 0);
                	mRbFuel.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                	mRbFuel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_che, 0, 0);
                	mRbKeeper.setTextColor(Color.rgb(0x00, 0xb3, 0xe3));
                	mRbKeeper.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_function_selected, 0, 0);
                    mRbSettings.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                    mRbSettings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_settings, 0, 0);
                    
                    mMsgFragment.setActived(false);
                    mVehicleFragment.setActived(false);
                    mFunctionFragment.setActived(true);
                    mSettingsFragment.setActived(false);
                    break; 
                case 3:
                	mRbViolation.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                	mRbViolation.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_msg, 0, 0);
                	mRbFuel.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                	mRbFuel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_che, 0, 0);
                	mRbKeeper.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                	mRbKeeper.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_function, 0, 0);
                    mRbSettings.setTextColor(Color.rgb(0x00, 0xb3, 0xe3));
                    mRbSettings.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_settings_selected, 0, 0);
                    
                    mMsgFragment.setActived(false);
                    mVehicleFragment.setActived(false);
                    mFunctionFragment.setActived(false);
                    mSettingsFragment.setActived(true);
                    break;
                default:  
                    break;  
                }  
            }  
        });  
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that processExtraData, which reads getIntent(), sees the
		// new extras instead of the launch intent.
		setIntent(intent);

		processExtraData();
	}
    
    /**
     * Returns without action if there is no intent or no extras bundle. A token_expired flag takes
     * precedence and ends processing before any push payload is read.
     */
    private void processExtraData() {
    	 Intent intent = this.getIntent();
    	 if (intent == null) {
    		 return;
    	 }
    	 
    	 Bundle bundle = this.getIntent().getExtras();
    	 
    	 if (bundle == null) {
    		 return;
    	 }
    	 
    	 // relaunched after the token expired and re-login failed
     	boolean token_expired = bundle.getBoolean("token_expired");
     	if (token_expired) {
     		mRbKeeper.setChecked(true);
     		return;
     	}
     		
    	// The push library places the notification's custom JSON under EXTRA_EXTRA. Text that is
    	// empty or not valid JSON leaves the current tab unchanged.
    	String message = bundle.getString(JPushInterface.EXTRA_EXTRA);
 		if (!TextUtils.isEmpty(message)) {
 			try {
 				mPushMessage = new JSONObject(message);
 				processPushMessage();
 			} catch (JSONException e) {
 			}
 		}
    }
    
    /**
     * Maps content_type to a tab. "1001" and "1002" both open the keeper tab, and "1003" opens the
     * messages tab. A missing field gives "" from optString, so no branch matches.
     */
    private void processPushMessage() {
    	if (mPushMessage == null || mPushMessage.length() <= 0) {
    		return;
    	}
    	
    	String msg_type = mPushMessage.optString("content_type");
    	mPushMessage.optString("reference_id");
    	if (msg_type.equals(PUSH_VIOLATION)) {
    		mRbKeeper.setChecked(true);
    	} else if (msg_type.equals(PUSH_TASK)) {
    		mRbKeeper.setChecked(true);
    	} else if (msg_type.equals(PUSH_MESSAGE)) {
    		mRbViolation.setChecked(true);
    	}
    }
    
    /**
     * Passed to SettingsFragment so that it can switch the screen to the keeper tab by checking
     * that button.
     */
    SettingsFragment.Logout mLogout = new  SettingsFragment.Logout() {
			@Override
			public void toKeeper() {
				mRbKeeper.setChecked(true);
			}
	}; 
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_main_tab);  
  
        rgs = (RadioGroup) findViewById(R.id.tabs_rg);  
        mRbViolation = (RadioButton)findViewById(R.id.tab_rb_violation);
        mRbFuel = (RadioButton)findViewById(R.id.tab_rb_fuel);
        mRbKeeper = (RadioButton)findViewById(R.id.tab_rb_keeper);
        mRbSettings = (RadioButton)findViewById(R.id.tab_rb_settings);
        // Brings the push service in line with the saved switch. It is resumed only if it is
        // stopped while the preference is on, and stopped only if it is running while the
        // preference is off.
        if(PreferenceStorage.getIsPushMessageOn()) {
        	if(JPushInterface.isPushStopped(this.getApplicationContext())) {
        		JPushInterface.resumePush(this.getApplicationContext());
        	}
        } else {
        	if(!JPushInterface.isPushStopped(this.getApplicationContext())) {
        		JPushInterface.stopPush(this.getApplicationContext());
        	}
        }
        
        mVehicleService = new VehicleService(this);
        // The alias is set through the handler rather than called directly. This way the first
        // attempt and the delayed timeout retries from mAliasCallback go through the same code
        // path.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, VehicleManagerWebService.getImei()));

        saveDevice();
        updateUI();
        
    	// Handles the extras of the launching intent. Later intents reach processExtraData through
    	// onNewIntent.
    	processExtraData();
    }
    
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    String logs = "Set tag and alias success";
                    Log.i(TAG, logs);
                    break;
                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    if (Util.isConnected(getApplicationContext())) {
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
     * The no-argument Handler binds to the looper of the thread that constructs it, which is the
     * thread creating this activity. Delayed retries therefore run there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            
                case MSG_SET_ALIAS:
                    Log.d(TAG, "Set alias in handler.");
                    // msg.obj must be the alias String. Tags are passed as null.
                    JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
                    break;
                default:
                    Log.i(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };
	
    /**
     * Fetches the vehicle list and stores it locally through mVehicleService. Errors are not
     * reported to the user.
     */
    private void getVehicleListNew() {
		VehicleManagerWebService.getVehicleList(new GetVehicleListListener() {

			@Override
			public void onSuccess(String code, String msg, List<VehicleInfo> data) {
				mVehicleService.saveServerVehicleInfoList2DB(data);
			}

			@Override
			public void onError(String code, String msg) {
			}

			@Override
			public void onTokenExpired() {
				final String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();


				final MyProgressDialog pd = new MyProgressDialog(MainTabActivity.this,
						MainTabActivity.this.getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();

				VehicleManagerWebService.login(login_name, login_password,
						new LoginListener() {

							@Override
							public void onSuccess(String code, String msg,
												  AccessToken data) {

								Util.showToast(MainTabActivity.this.getString(R.string.login_success), MainTabActivity.this);
								pd.dismiss();
							}

							@Override
							public void onError(String code, String msg) {
								Util.showToast(msg,
										MainTabActivity.this);
								pd.dismiss();
								VehicleManagerWebService.saveToken("");
								VehicleManagerWebService.saveLoginName("");
								VehicleManagerWebService.savePassword("");
								Intent i = new Intent(MainTabActivity.this,
										MainTabActivity.class);
								Bundle bundle = new Bundle();
								bundle.putBoolean("token_expired", true);
								i.putExtras(bundle);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								MainTabActivity.this.startActivity(i);
							}

						});
			}
		});
	}

}
