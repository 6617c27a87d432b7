/*
 * Sends the text typed by the user to the server as feedback, showing a progress dialog until the
 * reply arrives. On success it shows the server's message and closes; on error it shows the
 * message and stays open so the text is kept. An expired token leads to a re-login with stored
 * credentials and a resubmission, and a failed re-login clears those credentials and returns to
 * MainTabActivity.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.SaveFeedbackListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

/**
 * 意见反馈
 */
public class FeedbackActivity extends Activity {
	private Button mBtnBarBack;
	private EditText mEtFeedback;
	private Button mBtnSubmit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		mBtnBarBack = (Button) findViewById(R.id.btn_bar_back);
		mEtFeedback = (EditText) findViewById(R.id.et_feedback);
		mBtnSubmit = (Button) findViewById(R.id.btn_submit);

		mBtnBarBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		mBtnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveFeedback();

			}
		});
	}

	// 提交意见反馈
	private void saveFeedback() {
		String feedback = mEtFeedback.getText().toString();
		// Empty text is ignored silently, with no message and no request.
		if (!TextUtils.isEmpty(feedback)) {

			final MyProgressDialog pd2 = new MyProgressDialog(
					FeedbackActivity.this, getResources().getString(
							R.string.data_updating));
			pd2.setCancelable(false);
			pd2.show();
			VehicleManagerWebService.saveFeedback(feedback,
					new SaveFeedbackListener() {

						@Override
						public void onSuccess(String code, String msg) {

							pd2.dismiss();

							Util.showToast(msg, FeedbackActivity.this);
							// The activity closes only on success, so after an error the user can
							// edit the text and submit again.
							finish();

						}

						@Override
						public void onError(String code, String msg) {

							pd2.dismiss();
							Util.showToast(msg, FeedbackActivity.this);

						}

						@Override
						public void onTokenExpired() {

							// Reads the saved name and password to sign in again without asking
							// the user.
							pd2.dismiss();
							String login_name = VehicleManagerWebService
									.getLoginName();
							String login_password = VehicleManagerWebService
									.getPassword();
							// 重新登陆
							final MyProgressDialog pd = new MyProgressDialog(
									FeedbackActivity.this, getResources()
											.getString(R.string.logining));
							pd.setCancelable(false);
							pd.show();

							VehicleManagerWebService.login(login_name,
									login_password, new LoginListener() {

										@Override
										public void onSuccess(String code,
												String msg, AccessToken data) {
											Util.showToast(
													getString(R.string.login_success),
													FeedbackActivity.this);

											// saveFeedback reads the field again rather than
											// reusing the earlier text, so any edit made meanwhile
											// is what gets sent.
											pd.dismiss();

											// ***重新提交反馈
											saveFeedback();

										}

										@Override
										public void onError(String code,
												String msg) {

											Util.showToast(msg,
													FeedbackActivity.this);
											pd.dismiss();
											// 自动登录失败，清除token,loginName and
											// password
											VehicleManagerWebService
													.saveToken("");
											VehicleManagerWebService
													.saveLoginName("");
											VehicleManagerWebService
													.savePassword("");

											// Goes back to MainTabActivity with token_expired set
											// to true. CLEAR_TOP closes activities above an
											// existing MainTabActivity in the task.
											Intent i = new Intent(
													FeedbackActivity.this,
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
