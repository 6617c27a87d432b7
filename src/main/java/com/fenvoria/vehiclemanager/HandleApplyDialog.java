/*
 * Shows an organization message and lets the user approve or reject it by sending a handle code to
 * the web service. onCreate reads the org id, message id, type and content from the launching
 * intent, puts the content in the title view and wires the two buttons, each of which calls
 * handleOrgMessage with its own code. A non-cancelable progress dialog blocks input during the
 * call; success shows the server message and finishes, while an error shows it and keeps the
 * screen open. On an expired token the stored credentials are used to log in again, and the same
 * request is retried with the same code.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.HandleOrgMessageListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

public class HandleApplyDialog extends Activity{
	/**
	 * These four fields come from intent extras; getStringExtra gives null for any extra the
	 * intent lacks.
	 */
	private String Org_id;//机构id
	private String Org_msg_id;//消息id
	private String Org_message_type;//消息类型
	private String Org_msg_content;//消息内容
	
	private TextView btn_dialog_cancel;//拒绝按钮
	private TextView btn_dialog_ok;//通过按钮
	private TextView et_msg_apply;//消息通知框
	
	private Activity mActivity;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置内容界面
		setContentView(R.layout.dialog_handle_apply);
		mActivity = this;
		init();
	}
	
	
	/**
	 * Order matters: findView writes Org_msg_content into the title view, so getBundle must run
	 * first, and setOnclick needs the views that findView looks up.
	 */
	private void init() {
		getBundle();
		findView();
		setOnclick();
	}
	private void getBundle(){
		//获取传值
		Intent intent = getIntent();
		Org_id = intent.getStringExtra("org_id");
		Org_msg_id = intent.getStringExtra("org_msg_id");
		Org_message_type = intent.getStringExtra("org_message_type");
		Org_msg_content = intent.getStringExtra("org_msg_content");
	}
	private void findView(){
		btn_dialog_cancel = (TextView) findViewById(R.id.reject_apply);
		btn_dialog_ok = (TextView) findViewById(R.id.agree_apply);
		et_msg_apply = (TextView) findViewById(R.id.tv_title_apply);
		et_msg_apply.setText(Org_msg_content);
	}
	private void setOnclick(){
		btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The approve and reject buttons differ only in the handle code they pass on.
				handleOrgMessage("300101");
			}});
		btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				handleOrgMessage("300102");		
			}});
	}
	
	private void handleOrgMessage(
			final String org_message_handle) {
		// Snapshots of the fields that the request and any retry after re-login will use.
		final String org_id = Org_id;
		final String org_message_id = Org_msg_id;
		final String org_message_type = Org_message_type;
		final MyProgressDialog pd1 = new MyProgressDialog(
				mActivity, mActivity.getResources().getString(
						R.string.data_updating));
		pd1.setCancelable(false);
		pd1.show();
		
		
		VehicleManagerWebService.handleOrgMessage(org_id,org_message_id,org_message_handle,org_message_type,new HandleOrgMessageListener(){

			@Override
			public void onSuccess(String code, String msg) {
				pd1.dismiss();
				Util.showToast(msg, mActivity);
				mActivity.finish();
			}

			@Override
			public void onError(String code, String msg) {
				pd1.dismiss();
				Util.showToast(msg, mActivity);
			}

			@Override
			public void onTokenExpired() {
				pd1.dismiss();
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd = new MyProgressDialog(
						mActivity, getResources().getString(
								R.string.logining));
				pd.setCancelable(false);
				pd.show();
				VehicleManagerWebService.login(login_name,
						login_password, new LoginListener() {

							@Override
							public void onSuccess(String code,
									String msg, AccessToken data) {
								Util.showToast(
										getString(R.string.login_success),
										mActivity);
								pd.dismiss();
								// Retries with the same handle code after a fresh login; if the
								// retry reports an expired token again, the same re-login cycle
								// runs again.
								handleOrgMessage(org_message_handle);
							}

							@Override
							public void onError(String code,
									String msg) {
								Util.showToast(msg, mActivity);
								pd.dismiss();
								// A failed re-login clears the stored token, login name and
								// password, then opens MainTabActivity with token_expired set;
								// CLEAR_TOP removes the activities above it in the task.
								VehicleManagerWebService
										.saveToken("");
								VehicleManagerWebService
										.saveLoginName("");
								VehicleManagerWebService
										.savePassword("");
								Intent i = new Intent(mActivity,
										MainTabActivity.class);
								Bundle bundle = new Bundle();
								bundle.putBoolean("token_expired",
										true);
								i.putExtras(bundle);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
								
							}
				});
				
			}
		});
	}	
	
	
}
