/*
 * Message-center tab with two rows, system messages and notices, each with a new-message count
 * badge. The tab container turns mIsActived on for the visible tab. onResume then fetches both
 * counts from VehicleManagerWebService, and updateCount shows or hides each badge. Tapping a row
 * opens its message list, and the system row first saves "msg" as "system" through App.instance.
 * An expired token triggers a login with the stored credentials and a new fetch; if that login
 * fails, the credentials are cleared and ActivityLogin is started.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.App;
import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.util.TitlebarHelper;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetNewMsgNumsListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

/**
 * 消息中心（主页第一个标签）：系统消息和通知两行，各带新消息数。
 */
public class MsgFragment extends Fragment {

	private TitlebarHelper mTitler;
	private Activity mActivity;
	private View rootView;
	private RelativeLayout rel_msg_system, rel_msg_notice;
	private TextView msg_system_count, msg_notice_count;
	/**
	 * Set by the tab container; onResume asks the server for the counts only while this is true.
	 */
	private boolean mIsActived = false;

	public void setActived(boolean isActived) {
		mIsActived = isActived;
	}

	public boolean getActived() {
		return mIsActived;
	}

	public MsgFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_msg, null);
		// Captured here because init builds the title bar with it; onStart refreshes it.
		mActivity = getActivity();
		init();
		return rootView;
	}

	private void init() {
		setTitle();
		findView();
	}

	private void setTitle() {
		mTitler = new TitlebarHelper(mActivity, rootView);
		mTitler.setOnlyTitle("消息");
	}

	private void findView() {
		// 系统消息
		rel_msg_system = (RelativeLayout) rootView.findViewById(R.id.rel_msg_system);
		// 通知
		rel_msg_notice = (RelativeLayout) rootView.findViewById(R.id.rel_msg_notice);
		msg_system_count = (TextView) rootView.findViewById(R.id.msg_system_count);
		msg_notice_count = (TextView) rootView.findViewById(R.id.msg_notice_count);

		rel_msg_system.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves "msg" as "system" before starting ActivityMsgSystem; the notice row saves
				// nothing.
				App.instance.save("msg", "system");
				Intent intent = new Intent(mActivity, ActivityMsgSystem.class);
				startActivity(intent);
			}
		});
		rel_msg_notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, ActivityMsgSystem2.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		mActivity = getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hidden tabs still get onResume when the host activity resumes, so the flag keeps them
		// from fetching and showing a progress dialog.
		if (mIsActived) {
			// 更新新消息数
			getNewMsgNums();
		}
	}

	/**
	 * Fetches both counts; comMsgNum goes to the system row, msgNum to the notice row. On an
	 * expired token it logs in again with the stored name and password and asks once more.
	 */
	public void getNewMsgNums() {
		// Not cancelable; every callback dismisses it before doing anything else, including before
		// the login attempt.
		final MyProgressDialog pd = new MyProgressDialog(mActivity,
				getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();

		VehicleManagerWebService.getNewMsgNums(new GetNewMsgNumsListener() {
			@Override
			public void onSuccess(String code, String msg, String comMsgNum, String msgNum) {
				pd.dismiss();
				updateCount(msg_system_count, comMsgNum);
				updateCount(msg_notice_count, msgNum);
			}

			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
			}

			@Override
			public void onTokenExpired() {
				pd.dismiss();
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();

				// This dialog shadows the outer pd, and the login callbacks dismiss this one.
				final MyProgressDialog pd = new MyProgressDialog(mActivity,
						getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();

				VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						Util.showToast(getString(R.string.login_success), mActivity);
						pd.dismiss();
						// Repeats the whole fetch with a fresh progress dialog.
						getNewMsgNums();
					}

					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, mActivity);
						pd.dismiss();

						// 登录失败，销毁token
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");

						Intent i = new Intent(mActivity, ActivityLogin.class);
						// The login screen starts with NEW_TASK and CLEAR_TOP; the hosting
						// activity is not finished here.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				});
			}
		});
	}

	/**
	 * An empty value or "0" hides the badge; any other value is shown as received.
	 */
	private void updateCount(TextView tv_count, String nums) {
		// For example, "" or "0" hides the badge and "12" shows "12". Visibility is set both ways,
		// so a badge hidden earlier reappears when the count rises.
		if (Util.isEmpty(nums) || nums.equals("0")) {
			tv_count.setVisibility(View.GONE);
		} else {
			tv_count.setVisibility(View.VISIBLE);
			tv_count.setText(nums);
		}
	}
}
