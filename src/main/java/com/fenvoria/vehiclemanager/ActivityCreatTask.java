/*
 * Collects a task's subject, content, leaders, helpers, vehicles and time range, then submits it
 * under the first org stored locally. Leaders, helpers and vehicles come back from three picker
 * activities through onActivityResult as id lists, and each result replaces the previous choice.
 * The times come from MyDateDialog as formatted strings. saveTask comma-joins the ids and calls
 * VehicleManagerWebService.saveTask; on success it returns RESULT_OK and closes. On an expired
 * token it logs in again with the stored credentials and resubmits, and if that login fails it
 * clears the credentials and moves to ActivityLogin.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.db.service.OrgService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.view.MyDateDialog;
import com.fenvoria.vehiclemanager.webservice.ConfirmTaskListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 创建任务（组织创建者和管理员）：标题、内容、负责人、协助人、车辆、开始和结束时间，提交后
 * 任务分给所选的人。
 */
public class ActivityCreatTask extends Activity {

	/** Request codes of the three pickers; each returns ArrayLists "contact" (ids) and "contact_name". */
	private static final int REQUEST_LEADER = 1;
	private static final int REQUEST_HELPER = 2;
	private static final int REQUEST_CHE = 3;

	private Activity mActivity;
	private Button btn_bar_back, btn_submit;
	private EditText tv_subject, tv_content;
	private RelativeLayout rel_task_leader, rel_task_helper, rel_task_che, rel_task_start_time, rel_task_end_time;
	private TextView tvt_leader, tvt_contactors, tvt_che, tv_begin_time, tv_end_time;
	private MyDateDialog mDateDialog;
	/** The first stored org: the task belongs to it and the people pickers list its members. */
	private String org_id;

	/**
	 * Ids sent to the server, comma-joined; an empty list is sent as "".
	 */
	private ArrayList<String> mLeaderIds = new ArrayList<String>();
	private ArrayList<String> mHelperIds = new ArrayList<String>();
	private ArrayList<String> mVehicleIds = new ArrayList<String>();
	/** "yyyy-MM-dd HH:mm:ss", or "" while not chosen. */
	private String mBeginTime = "", mEndTime = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creat_task);
		mActivity = this;
		// With no org stored, get(0) fails, so this screen needs at least one org saved locally
		// before it opens.
		org_id = new OrgService(mActivity).getAllOrg().get(0).getOrg_id();
		findView();
		setOnclick();
	}

	private void findView() {
		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		tv_subject = (EditText) findViewById(R.id.tv_subject);
		tv_content = (EditText) findViewById(R.id.tv_content);
		rel_task_leader = (RelativeLayout) findViewById(R.id.rel_task_leader);
		rel_task_helper = (RelativeLayout) findViewById(R.id.rel_task_helper);
		rel_task_che = (RelativeLayout) findViewById(R.id.rel_task_che);
		rel_task_start_time = (RelativeLayout) findViewById(R.id.rel_task_start_time);
		rel_task_end_time = (RelativeLayout) findViewById(R.id.rel_task_end_time);
		tvt_leader = (TextView) findViewById(R.id.tvt_leader);
		tvt_contactors = (TextView) findViewById(R.id.tvt_contactors);
		tvt_che = (TextView) findViewById(R.id.tvt_che);
		tv_begin_time = (TextView) findViewById(R.id.tv_begin_time);
		tv_end_time = (TextView) findViewById(R.id.tv_end_time);
	}

	private void setOnclick() {
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 负责人
		rel_task_leader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, ActivityLeader.class);
				intent.putExtra("org_id", org_id);
				startActivityForResult(intent, REQUEST_LEADER);
			}
		});
		// 协助人
		rel_task_helper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, ActivityContactor.class);
				intent.putExtra("org_id", org_id);
				startActivityForResult(intent, REQUEST_HELPER);
			}
		});
		// 车辆
		rel_task_che.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, ActivityListCheSelectors.class);
				startActivityForResult(intent, REQUEST_CHE);
			}
		});
		// 开始时间
		rel_task_start_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(true);
			}
		});
		// 结束时间
		rel_task_end_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(false);
			}
		});
		// 提交
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order (subject, content, leader) and the first failure shows its
				// toast and stops; helpers, vehicles and both times are optional and go as "" when
				// unset.
				if (Util.isEmpty(tv_subject.getText().toString())) {
					Util.showToast("请输入任务标题", mActivity);
					return;
				}
				if (Util.isEmpty(tv_content.getText().toString())) {
					Util.showToast("请输入任务内容", mActivity);
					return;
				}
				if (mLeaderIds.isEmpty()) {
					Util.showToast("请选择负责人", mActivity);
					return;
				}
				saveTask();
			}
		});
	}

	/**
	 * Opens the date wheels; OK writes the chosen time to the begin or the end row.
	 */
	private void showDateDialog(final boolean isBegin) {
		// A new dialog is built on each click and kept in mDateDialog so the OK listener can read
		// the wheels from it and dismiss it.
		mDateDialog = new MyDateDialog(mActivity, R.style.dateDialog, R.layout.date_layout,
				new MyDateDialog.DateDialogListener() {
					@Override
					public void onClick(View v) {
						Calendar c = Calendar.getInstance();
						// The dialog's month is 1-based and Calendar's is 0-based, hence the -1: a
						// chosen month of 3 becomes Calendar.MARCH (2) and formats back as "-03-".
						// Seconds are fixed at 0 and the format drops milliseconds.
						c.set(mDateDialog.getY(), mDateDialog.getM() - 1, mDateDialog.getD(),
								mDateDialog.getH(), mDateDialog.getMin(), 0);
						String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
						if (isBegin) {
							mBeginTime = time;
							tv_begin_time.setText(time);
						} else {
							mEndTime = time;
							tv_end_time.setText(time);
						}
						mDateDialog.dismiss();
					}
				});
		mDateDialog.show();
	}

	private void saveTask() {
		// Not cancelable, so back cannot dismiss it while the request runs; every callback below
		// dismisses it first.
		final MyProgressDialog pd = new MyProgressDialog(mActivity, getResources().getString(R.string.committing));
		pd.setCancelable(false);
		pd.show();

		// Example: leaders ["7","9"] go as "7,9", and an unset helper list goes as "".
		VehicleManagerWebService.saveTask(org_id, tv_subject.getText().toString(),
				tv_content.getText().toString(), TextUtils.join(",", mLeaderIds), TextUtils.join(",", mHelperIds),
				TextUtils.join(",", mVehicleIds), mBeginTime, mEndTime, new ConfirmTaskListener() {

					@Override
					public void onSuccess(String code, String msg) {
						pd.dismiss();
						Util.showToast(msg, mActivity);
						// No data intent is attached; the caller only learns that a task was
						// created.
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onError(String code, String msg) {
						pd.dismiss();
						Util.showToast(msg, mActivity);
					}

					@Override
					public void onTokenExpired() {
						pd.dismiss();

						String login_name = VehicleManagerWebService.getLoginName();
						String login_password = VehicleManagerWebService.getPassword();

						// This dialog shadows the outer pd, and the login callbacks dismiss this
						// one.
						final MyProgressDialog pd = new MyProgressDialog(mActivity,
								getResources().getString(R.string.logining));
						pd.setCancelable(false);
						pd.show();
						VehicleManagerWebService.login(login_name, login_password, new LoginListener() {

							@Override
							public void onSuccess(String code, String msg, AccessToken data) {
								Util.showToast(getString(R.string.login_success), mActivity);
								pd.dismiss();
								// Resubmits with the form's current values, showing a fresh
								// progress dialog; another expiry would go through login again.
								saveTask();
							}

							@Override
							public void onError(String code, String msg) {
								Util.showToast(msg, mActivity);
								pd.dismiss();
								// 如果自动登录失败，跳转到登录界面
								VehicleManagerWebService.saveToken("");
								VehicleManagerWebService.saveLoginName("");
								VehicleManagerWebService.savePassword("");
								Intent in = new Intent(mActivity, ActivityLogin.class);
								mActivity.startActivity(in);
								mActivity.finish();
							}
						});
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the previous choice as it was. An OK result is expected to
		// carry both lists.
		if (resultCode == RESULT_OK) {
			ArrayList<String> ids = data.getStringArrayListExtra("contact");
			// The names are shown comma-joined in the order the picker returned them, parallel to
			// the ids stored below.
			String names = TextUtils.join(",", data.getStringArrayListExtra("contact_name"));
			switch (requestCode) {
			case REQUEST_LEADER:
				mLeaderIds = ids;
				tvt_leader.setText(names);
				break;
			case REQUEST_HELPER:
				mHelperIds = ids;
				tvt_contactors.setText(names);
				break;
			case REQUEST_CHE:
				mVehicleIds = ids;
				tvt_che.setText(names);
				break;
			default:
				break;
			}
		}
	}
}
