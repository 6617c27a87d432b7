/*
 * Collects a phone number, an SMS verification code and a password typed twice, and submits them
 * to the web service to create an account. Requesting a code starts a 60-second TimeCount, which
 * keeps the code button unclickable and shows the seconds left, then restores the button.
 * onDestroy cancels the timer so no callback touches the views after the screen is gone. register
 * checks the fields in a fixed order, stops with a toast at the first problem, and closes the
 * screen only when the server reports success. The agreement checkbox turns the register button on
 * and off.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.RegisterListener;
import com.fenvoria.vehiclemanager.webservice.SendRegisterCodeListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

public class RegisterActivity extends Activity {
	private Button btn_bar_back;
	private EditText et_phone;
	private EditText et_code;
	private Button btn_get_code;
	private EditText et_password;
	private EditText et_re_password;
	private CheckBox cb_agreement;
	private Button btn_agreement;
	private Button btn_register;
	
	/**
	 * 60000 ms in total with a 1000 ms interval: the code button's label is rewritten about once a
	 * second until onFinish resets it.
	 */
	private TimeCount time = new TimeCount(60000, 1000);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		//获取注册页面的空间
		btn_bar_back=(Button)findViewById(R.id.btn_bar_back);
		et_phone=(EditText)findViewById(R.id.et_phone);
		et_code=(EditText)findViewById(R.id.et_code);
		btn_get_code=(Button)findViewById(R.id.btn_get_code);
		et_password=(EditText)findViewById(R.id.et_password);
		et_re_password=(EditText)findViewById(R.id.et_re_password);
		cb_agreement=(CheckBox)findViewById(R.id.cb_agreement);
		btn_agreement=(Button)findViewById(R.id.btn_agreement);
		btn_register=(Button)findViewById(R.id.btn_register);
		
		/**
		 * 设置返回按钮的点击事件监听器
		 */
		btn_bar_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//获取验证码点击事件监听
		//倒计时是指在得到验证码后一分钟这个按钮事件无效
		btn_get_code.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendRegisterCode();
			}
		});
		//注册协议点击事件监听
		btn_agreement.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(RegisterActivity.this,AgreementActivity.class);
				startActivity(intent);
			}
		});
		//注册按钮点击事件
		btn_register.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				register();
			}
		});
		// Registration starts enabled whatever the checkbox shows; only later changes to the
		// checkbox toggle it.
		btn_register.setEnabled(true);
		//同意协议复选框点击事件
		cb_agreement.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					btn_register.setEnabled(true);
				}else{
					btn_register.setEnabled(false);
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling before super ensures no pending tick or finish callback runs against the
		// destroyed views.
		time.cancel();
		super.onDestroy();
	}

	/**
	 * 发送注册码
	 */
	private void sendRegisterCode() {
		String mobile_number = et_phone.getText().toString();
		if (TextUtils.isEmpty(mobile_number)) {
			Util.showToast(getResources().getString(R.string.please_enter_phone_number), this);
			return;
		}
		// The countdown starts before the request is sent and isn't stopped in either callback, so
		// a failed send still locks the button for the full minute.
		time.start();
		String purpose = "register";
		final MyProgressDialog pd = new MyProgressDialog(this, getResources().getString(
				R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		// Both outcomes just dismiss the dialog and show the server's message; the user then types
		// the received code into et_code.
		VehicleManagerWebService.sendRegisterCode(mobile_number, purpose, new SendRegisterCodeListener() {
			@Override
			public void onSuccess(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, RegisterActivity.this);
			}

			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, RegisterActivity.this);
			}
		});
	}
	/**
	 * 注册
	 */
	private void register() {
		// Checks run in order: phone, password, confirmation, code, then match. For example, with
		// the phone filled and both the password and the code empty, only the password toast
		// appears.
		String mobile_number = et_phone.getText().toString();
		if (TextUtils.isEmpty(mobile_number)) {
			Util.showToast(getResources().getString(R.string.please_enter_phone_number), this);
			return;
		}
		String password = et_password.getText().toString();
		if (TextUtils.isEmpty(password)) {
			Util.showToast(getResources().getString(R.string.please_enter_password), this);
			return;
		}
		String confirm_password = et_re_password.getText().toString();
		if (TextUtils.isEmpty(confirm_password)) {
			Util.showToast(getResources().getString(R.string.please_enter_re_password), this);
			return;
		}
		String validate_code = et_code.getText().toString();
		if (TextUtils.isEmpty(validate_code)) {
			Util.showToast(getResources().getString(R.string.please_enter_code), this);
			return;
		}
		// The comparison is exact and case-sensitive: "abc" against "abc " fails with the mismatch
		// toast and sends nothing.
		if (!password.equals(confirm_password)) {
			Util.showToast(getResources().getString(R.string.password_not_same), this);
			return;
		} else {
			final MyProgressDialog pd = new MyProgressDialog(this, getResources().getString(
					R.string.data_updating));
			pd.setCancelable(false);
			pd.show();
			VehicleManagerWebService.register(mobile_number, password, validate_code, new RegisterListener() {
				@Override
				public void onSuccess(String code, String msg) {
					pd.dismiss();
					Util.showToast(msg, RegisterActivity.this);
					// Only success closes the screen; on error the typed values stay for
					// correction.
					finish();
				}

				@Override
				public void onError(String code, String msg) {
					pd.dismiss();
					Util.showToast(msg, RegisterActivity.this);
				}
			});
		}
	}
	/**
	 * Declared as an inner class so it can reach btn_get_code and the enclosing activity's
	 * resources.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			btn_get_code.setText(getResources().getString(R.string.get_code));
			btn_get_code.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Clickable is set false on every tick, so the button stays locked for the whole
			// countdown. For example, 42000 ms left shows 42 followed by the seconds string.
			btn_get_code.setClickable(false);
			btn_get_code.setText(millisUntilFinished / 1000 + getResources().getString(R.string.string_second));
		}
	}
}
