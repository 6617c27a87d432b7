/*
 * Runs the sign-in screen: the sign-in button checks that both fields are filled, logs in through
 * the web service, and on success stores a salted hash of the password under the user name in the
 * app preferences. After login, vehicles that the local database reports as unbound can be bound
 * to the account. Binding sends their ids as one comma-separated string and then stamps each local
 * record with the login name. Paths that complete end in startIntent. noNetLogin checks the typed
 * password against that stored hash instead of asking the server.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoria.vehiclemanager.app.App;
import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.BindVehicleListListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityLogin extends Activity {
	/**
	 * Holds this activity so the anonymous listeners and web callbacks can use it as a Context.
	 */
	private Activity mActivity;
	private TextView btn_sign_in, btn_sign_up, btn_forget_password;
	private EditText et_user, et_password;
	private RelativeLayout rl_login;
	/**
	 * Captured when the button is pressed; the login callbacks read these later, not the live
	 * field text.
	 */
	private String mUserName, mPassword;

	/**
	 * Filled by attemptBindVehicleList, then read by bindVehicleList and its success callback to
	 * update the same records.
	 */
	private List<Vehicle> mUnBindVehicleList = new ArrayList<Vehicle>();
	private VehicleService mVehicleService;
	private String mVehicleIds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mActivity = this;
		mVehicleService = new VehicleService(mActivity);
		init();
	}

	private void init() {
		findView();
		setOnclick();
	}

	private void findView() {
		et_user = (EditText) findViewById(R.id.edt_name);
		et_password = (EditText) findViewById(R.id.edt_password);
		btn_sign_in = (TextView) findViewById(R.id.btn_login);
		btn_sign_up = (TextView) findViewById(R.id.btn_regist);
		btn_forget_password = (TextView) findViewById(R.id.btn_forget);
	}

	private void setOnclick() {
		btn_sign_in.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
		btn_sign_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, RegisterActivity.class);
				mActivity.startActivity(intent);
			}
		});

		// 给忘记密码添加下划线
		btn_forget_password.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		btn_forget_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mActivity, FindPasswordActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Same field checks as attemptLogin, but authenticates against the locally stored hash with no
	 * network call.
	 */
	private void noNetLogin() {

		// Reset errors.
		et_user.setError(null);
		et_password.setError(null);

		// Store values at the time of the login attempt.
		mUserName = et_user.getText().toString();
		mPassword = et_password.getText().toString();

		// The password is checked before the name, so when both are empty focusView ends on the
		// user field, the upper one.
		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword)) {
			et_password.setError(getString(R.string.error_field_required));
			focusView = et_password;
			cancel = true;
		}

		// Check for a valid name.
		if (TextUtils.isEmpty(mUserName)) {
			et_user.setError(getString(R.string.error_field_required));
			focusView = et_user;
			cancel = true;
		}
		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Compare against the locally stored salted hash ("salt:hash") of the password.
			String passWord = App.instance.mPreference.getString(mUserName, "");
			// The part before the first colon of the stored string is the salt. Hashing the typed
			// password with it reproduces the stored string only on a match, e.g. stored "abc:XYZ"
			// is compared with hashPassword("abc", typed), i.e. "abc:" plus Base64 of SHA-256 of
			// "abc:"+typed.
			if (passWord.equals(hashPassword(passWord.split(":")[0], mPassword))) {
				// Writes the same stored value back, so the salt is kept for the next offline
				// login.
				App.instance.save(mUserName, passWord);

				// Credentials go to the web service store because the token-expiry handlers
				// re-login with getLoginName/getPassword; the token is emptied since no server
				// session exists.
				VehicleManagerWebService.saveLoginName(mUserName);
				VehicleManagerWebService.savePassword(mPassword);
				VehicleManagerWebService.saveToken("");
				
				startIntent();
			} else {
				Toast.makeText(mActivity, "账号或密码错误！", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Attempts to sign in with the account specified by the login form. If fields are
	 * missing, the errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {

		// Reset errors.
		et_user.setError(null);
		et_password.setError(null);

		// Store values at the time of the login attempt.
		mUserName = et_user.getText().toString();
		mPassword = et_password.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword)) {
			et_password.setError(getString(R.string.error_field_required));
			focusView = et_password;
			cancel = true;
		}

		// Check for a valid name.
		if (TextUtils.isEmpty(mUserName)) {
			et_user.setError(getString(R.string.error_field_required));
			focusView = et_user;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.

			final MyProgressDialog pd = new MyProgressDialog(mActivity, getResources()
					.getString(R.string.logining));
			// Not cancelable, so the user cannot leave the dialog while the request is pending;
			// each callback dismisses it.
			pd.setCancelable(false);
			pd.show();
			VehicleManagerWebService.login(mUserName, mPassword, new LoginListener() {

				@Override
				public void onSuccess(String code, String msg, AccessToken data) {
					Util.showToast(mActivity.getString(R.string.login_success), mActivity);
					pd.dismiss();
					// A fresh random 64-bit salt, written as hex, is drawn on each successful
					// login, so the stored value changes every time even for the same password.
					App.instance.save(mUserName, hashPassword(Long.toHexString(new SecureRandom().nextLong()), mPassword));
					attemptBindVehicleList(mUserName);
				}

				@Override
				public void onError(String code, String msg) {
					Util.showToast(msg, mActivity);
					pd.dismiss();
				}

			});

		}
	}

	/**
	 * Offers binding only when unbound local vehicles exist; a null or empty list, or choosing
	 * "否", goes straight to the main screen.
	 */
	private void attemptBindVehicleList(final String loginName) {
		mUnBindVehicleList = mVehicleService.getUnBindVehicleList();
		if (mUnBindVehicleList != null && !mUnBindVehicleList.isEmpty()) {
			new AlertDialog.Builder(mActivity)
					.setTitle("绑定数据")
					.setMessage("是否绑定本地数据？")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							bindVehicleList(loginName);
						}
					}).setNegativeButton("否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							startIntent();
						}
					}).show();
		} else {
			startIntent();
		}
	}

	private void bindVehicleList(final String loginName) {

		mVehicleIds = "";
		for (Iterator<Vehicle> it = mUnBindVehicleList.iterator(); it.hasNext();) {
			Vehicle v = it.next();
			mVehicleIds += v.getVehicle_id() + ",";
		}
		// Drops the trailing comma, e.g. ids 3 and 7 build "3,7," which becomes "3,7". It needs a
		// non-empty list, which attemptBindVehicleList guarantees, and the retry after re-login
		// reuses that same list.
		mVehicleIds = mVehicleIds.substring(0, mVehicleIds.length() - 1);

		final MyProgressDialog pd = new MyProgressDialog(mActivity, mActivity.getResources()
				.getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();

		VehicleManagerWebService.bindVehicleList(mVehicleIds, new BindVehicleListListener() {
			@Override
			public void onSuccess(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, mActivity);

				// Uses the login name held by the web service, not the loginName parameter, when
				// marking each record as bound.
				for (Vehicle v : mUnBindVehicleList) {
					v.setLogin_name(VehicleManagerWebService.getLoginName());
					mVehicleService.updateVehicle(v);
				}

				startIntent();
			}

			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, mActivity);
			}

			@Override
			public void onTokenExpired() {
				// The outer dialog is dismissed first because the next line declares a new pd that
				// shadows it inside this callback.
				pd.dismiss();

				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();

				final MyProgressDialog pd = new MyProgressDialog(mActivity, getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				// Logs in again with the saved credentials and, on success, repeats the whole bind
				// with the same list and a new token.
				VehicleManagerWebService.login(login_name, login_password, new LoginListener() {

					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						Util.showToast(getString(R.string.login_success), mActivity);
						pd.dismiss();
						bindVehicleList(loginName);
					}

					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, mActivity);
						pd.dismiss();
						// Failed re-login clears the stored token and credentials.
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						
						if(TextUtils.isEmpty(VehicleManagerWebService.getToken())){
							Toast.makeText(mActivity, "请重新登陆！", 0).show();
						}else {
							startIntent();
						}
					}

				});
			}
		});
	}

	// The offline login keeps only this salted SHA-256 of the password, never the password itself.
	private static String hashPassword(String salt, String password) {
		try {
			// The digest input is salt, a colon and the password in UTF-8. The output keeps the
			// salt in front, "salt:Base64(SHA-256)", so noNetLogin can recover it by splitting at
			// the first colon; a hex salt never contains one.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes("UTF-8"));
			return salt + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (Exception e) {
			// Checked exceptions from getInstance and getBytes are rethrown unchecked, so callers
			// need no try block.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Finishing here removes the login screen, so Back from the main tabs does not return to it.
	 */
	private void startIntent() {
		Intent intent = new Intent(mActivity, MainTabActivity.class);
		mActivity.startActivity(intent);
		mActivity.finish();
	}
}
