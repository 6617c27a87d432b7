/*
 * Resets a password using a code sent to the user's phone. The get-code button sends the phone
 * number with the purpose find_password and starts a 60-second countdown that locks the button.
 * Submit checks the fields locally, then sends the phone number, both password entries and the
 * code, and closes the screen only on success. Neither request handles token expiry.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.FindPasswordListener;
import com.fenvoria.vehiclemanager.webservice.SendRegisterCodeListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

public class FindPasswordActivity extends Activity {

	private Button btn_bar_back;// 返回

	private EditText et_phone;// 手机号
	private EditText et_code;// 验证码
	private Button btn_get_code;// 获取验证码
	private EditText et_password;// 密码
	private EditText et_re_password;// 确认密码
	private Button btn_submit;// 提交

	/**
	 * 60000 ms in total with a 1000 ms interval, so onTick labels the button with the seconds
	 * left, roughly 59, 58 and so on. onFinish restores the label and makes the button clickable
	 * again.
	 */
	private TimeCount time = new TimeCount(60000, 1000);// 60s

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);

		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_code = (EditText) findViewById(R.id.et_code);
		btn_get_code = (Button) findViewById(R.id.btn_get_code);
		et_password = (EditText) findViewById(R.id.et_password);
		et_re_password = (EditText) findViewById(R.id.et_re_password);
		btn_submit = (Button) findViewById(R.id.btn_submit);

		btn_bar_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		btn_get_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendRegisterCode();
			}
		});

		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findPassword();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops ticks from updating the button after the activity is gone.
		time.cancel();
		super.onDestroy();
	}

	private void sendRegisterCode() {

		String mobile_number = et_phone.getText().toString();
		if (TextUtils.isEmpty(mobile_number)) {
			Util.showToast(
					getResources().getString(R.string.please_enter_phone_number),
					FindPasswordActivity.this);
			return;
		}
		// The countdown starts before the request is sent, so the button stays locked for the full
		// minute even if sending fails.
		time.start();

		// Sent to the server together with the number to say what the code is for.
		String purpose = "find_password";// 找回密码
		final MyProgressDialog pd = new MyProgressDialog(
				FindPasswordActivity.this, getResources().getString(
						R.string.data_updating));
		pd.setCancelable(false);
		pd.show();

		VehicleManagerWebService.sendRegisterCode(mobile_number, purpose,
				new SendRegisterCodeListener() {

					@Override
					public void onSuccess(String code, String msg) {

						pd.dismiss();

						Util.showToast(msg, FindPasswordActivity.this);

					}

					@Override
					public void onError(String code, String msg) {
						pd.dismiss();

						Util.showToast(msg, FindPasswordActivity.this);

					}
				});

	}

	/* 计时器 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			btn_get_code.setText(getResources().getString(R.string.get_code));
			btn_get_code.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// The button is disabled again on every tick. With 45500 ms left, integer division
			// gives 45, so the label reads 45 followed by the seconds string.
			btn_get_code.setClickable(false);
			btn_get_code.setText(millisUntilFinished / 1000
					+ getResources().getString(R.string.string_second));
		}
	}

	private void findPassword() {
		final String login_id = et_phone.getText().toString();
		// The checks run in order: phone, password, confirmation, then code. The first empty field
		// shows its own message and stops, so only one message appears at a time.
		if (TextUtils.isEmpty(login_id)) {
			Util.showToast(
					getResources().getString(R.string.please_enter_phone_number),
					FindPasswordActivity.this);
			return;
		}
		String password = et_password.getText().toString();
		if (TextUtils.isEmpty(password)) {
			Util.showToast(
					getResources().getString(R.string.please_enter_password),
					FindPasswordActivity.this);
			return;
		}
		final String confirm_password = et_re_password.getText().toString();
		if (TextUtils.isEmpty(confirm_password)) {
			Util.showToast(
					getResources().getString(R.string.please_enter_re_password),
					FindPasswordActivity.this);
			return;
		}
		final String validate_code = et_code.getText().toString();
		if (TextUtils.isEmpty(validate_code)) {
			Util.showToast(getResources().getString(R.string.please_enter_code), FindPasswordActivity.this);
			return;
		}
		// The passwords are compared only after all four fields are known to be non-empty. The
		// comparison is exact, including case and spaces.
		if (!password.equals(confirm_password)) {
			Util.showToast(
					getResources().getString(R.string.password_not_same),
					FindPasswordActivity.this);
			return;
		}

		final MyProgressDialog pd = new MyProgressDialog(
				FindPasswordActivity.this, getResources().getString(
						R.string.data_updating));
		pd.setCancelable(false);
		pd.show();

		// Both the password and its confirmation are sent, along with the code received by text
		// message.
		VehicleManagerWebService.findPassword(login_id, password,
				confirm_password, validate_code, new FindPasswordListener() {

					@Override
					public void onSuccess(String code, String msg) {

						pd.dismiss();
						Util.showToast(msg, FindPasswordActivity.this);
						// Closes only on success; onDestroy cancels the countdown timer.
						finish();
					}

					@Override
					public void onError(String code, String msg) {
						pd.dismiss();
						Util.showToast(msg, FindPasswordActivity.this);

					}
				});

	}
}
