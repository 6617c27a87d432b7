/*
 * Shows the saved login name and, only when a token is stored, a logout button. After
 * confirmation, when there is no token or no network, it clears the saved token, login name and
 * password locally and finishes with RESULT_OK. Otherwise it calls the server logout: on success
 * it finishes with RESULT_OK, and on error it stays on the page and shows a toast.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.util.NetworkState;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.LogoutListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

/*
 * 用户登录信息
 */
public class UserInfoActivity extends Activity {
	
	private Button btn_bar_back;
	private TextView tv_phone;
	private Button btn_logout;
	private Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		mActivity = this;
		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		btn_logout = (Button) findViewById(R.id.btn_logout);
		
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		btn_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 弹出提示框
				new AlertDialog.Builder(UserInfoActivity.this)
						.setTitle(getResources().getString(R.string.logout))
						.setMessage(getResources().getString(R.string.whether_logout))
						.setPositiveButton(
								getResources().getString(R.string.string_ok),
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										// Either a missing token or a missing connection takes the
										// local-only path; the server is contacted only when both
										// are present.
										if (VehicleManagerWebService
												.getToken().equals("")
												|| !NetworkState
														.isNetworkConnected(mActivity)) {
											//未登录或无网络时直接清除本地登录信息
												{
												// 清除存储的token、登录名、密码
												VehicleManagerWebService
														.saveToken("");
												VehicleManagerWebService
														.saveLoginName("");
												VehicleManagerWebService
														.savePassword("");
												
												// Returns RESULT_OK to the caller, with this
												// activity's own intent as the data.
												mActivity.setResult(RESULT_OK,getIntent());
												mActivity.finish();
											}
										} else {
											logout();
										}
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.string_cancel),
								null).show();
			}
		});
		tv_phone.setText(VehicleManagerWebService.getLoginName());
		// TextUtils.isEmpty treats a null token and an empty token alike, hiding the button in
		// both cases.
		if (TextUtils.isEmpty(VehicleManagerWebService.getToken())) {
			btn_logout.setVisibility(View.GONE);
		} else {
			btn_logout.setVisibility(View.VISIBLE);
		}
	}
	
	private void logout(){
		final MyProgressDialog pd = new MyProgressDialog(
				UserInfoActivity.this, getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		// The dialog stays up until the server answers. Only onSuccess finishes the activity, and
		// both callbacks show the server's message as a toast.
		VehicleManagerWebService.logout(new LogoutListener() {

			public void onSuccess(String code, String msg) {

				pd.dismiss();
				Util.showToast(msg, UserInfoActivity.this);

				mActivity.setResult(RESULT_OK,getIntent());
				mActivity.finish();

			}

			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, UserInfoActivity.this);
			}
		});
	}
}
