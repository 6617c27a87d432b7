/*
 * A dialog-styled activity that asks the server to create an org under the name the user types,
 * then finishes with RESULT_OK when the request succeeds. Tapping OK passes the text to
 * applyCreateOrg, and tapping cancel just finishes. An expired token leads to a re-login with
 * stored credentials and the same request again; if that re-login fails, the credentials are
 * cleared and the user is sent to MainTabActivity.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.App;
import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.ApplyToCreateOrgListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

public class CreateOrgDialog extends Activity {

	// 控件 用来申请创建组织机构的对话框
	private TextView btn_dialog_cancel;
	private TextView btn_dialog_ok;
	private EditText et_name_create;

	/**
	 * Holds this activity so the anonymous listeners can reach it without qualifying this.
	 */
	private Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 设置无标题
		setContentView(R.layout.dialog_create_org);
		mActivity = this;

		init();

	}

	private void init() {
		findView();
		setOnclick();
	}

	private void findView() {
		btn_dialog_cancel = (TextView) findViewById(R.id.btn_dialog_cancel);
		btn_dialog_ok = (TextView) findViewById(R.id.btn_dialog_ok);
		et_name_create = (EditText) findViewById(R.id.et_name_create);
	}

	private void setOnclick() {

		btn_dialog_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				applyCreateOrg(et_name_create.getText().toString());// 创建组织机构

			}
		});

		btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mActivity.finish();
			}
		});
	}

	// 创建组织机构
	private void applyCreateOrg(String orgName) {

		// An empty name does nothing: no message and no request. A name made only of spaces is not
		// empty, so it is sent.
		if (!TextUtils.isEmpty(orgName)) {

			final MyProgressDialog pd2 = new MyProgressDialog(mActivity,
					getResources().getString(R.string.data_updating));
			pd2.setCancelable(false);
			pd2.show();

			// Copied to a final local so the nested login listener can resend the same name.
			final String orgName2 = orgName;
			VehicleManagerWebService.applyToCreateOrg(orgName,
					new ApplyToCreateOrgListener() {

						@Override
						public void onSuccess(String code, String msg) {

							pd2.dismiss();

							App.instance.save("msg", "union");

							// Returns the launching intent with RESULT_OK so the caller sees
							// success. On error the dialog stays open, keeping the typed name so
							// the user can try again.
							setResult(RESULT_OK, getIntent());

							mActivity.finish();

						}

						@Override
						public void onError(String code, String msg) {

							pd2.dismiss();
							Util.showToast(msg, mActivity);

						}

						@Override
						public void onTokenExpired() {

							pd2.dismiss();
							String login_name = VehicleManagerWebService
									.getLoginName();
							String login_password = VehicleManagerWebService
									.getPassword();
							// 重新登陆
							final MyProgressDialog pds = new MyProgressDialog(
									mActivity, getResources().getString(
											R.string.logining));
							pds.setCancelable(false);
							pds.show();

							VehicleManagerWebService.login(login_name,
									login_password, new LoginListener() {

										@Override
										public void onSuccess(String code,
												String msg, AccessToken data) {
											Util.showToast(
													getString(R.string.login_success),
													mActivity);

											// After re-login, applyCreateOrg runs again with the
											// same name, which shows a new progress dialog and
											// sends a new request.
											pds.dismiss();

											// ***重新提交请求
											applyCreateOrg(orgName2);

										}

										@Override
										public void onError(String code,
												String msg) {

											Util.showToast(msg, mActivity);
											pds.dismiss();
											// 自动登录失败，清除token,loginName and
											// password
											VehicleManagerWebService
													.saveToken("");
											VehicleManagerWebService
													.saveLoginName("");
											VehicleManagerWebService
													.savePassword("");

											// Goes back to MainTabActivity with token_expired set
											// to true, after the stored token, name and password
											// have been blanked.
											Intent i = new Intent(mActivity,
													MainTabActivity.class);
											Bundle b = new Bundle();
											b.putBoolean("token_expired", true);
											i.putExtras(b);
											i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
													| Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(i);

										}
									});

						}
					});
		}
	}
}
