/*
 * Shows the function menu: each of six tiles opens another screen, and a badge shows how many new
 * tasks there are. On every resume the badge is first set from the local TaskService list, then
 * from the count the web service returns, which replaces it on success and leaves the local count
 * in place on error. If the server reports an expired token, the stored login name and password
 * are used to log in again; if that login fails, the stored token and credentials are blanked and
 * the login screen is opened.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.db.bean.Task;
import com.fenvoria.vehiclemanager.db.service.TaskService;
import com.fenvoria.vehiclemanager.map.MainActivity;
import com.fenvoria.vehiclemanager.util.TitlebarHelper;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetNewTaskNumsListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.List;

public class FunctionFragment extends Fragment {
	
	private TitlebarHelper mTitler;
	private Activity mActivity;
	private RelativeLayout rel_viol,rel_fuel,rel_task,rel_mile,rel_monitor,rel_charging;
	private List<Task> mNewTaskList;
	private TaskService mTaskService;
	private ProgressDialog mProgressDlg;
	private TextView tv_task_count;
	private View rootView;
	/**
	 * Written and read only through setActived and getActived; nothing in this class branches on
	 * it.
	 */
	private boolean mIsActived = false;
	
	public void setActived(boolean isActived) {
		mIsActived = isActived;
	}

	public boolean getActived() {
		return mIsActived;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_function, null);
		// mActivity has to be set before init, because the title helper and every tile listener
		// use it as their Context.
		mActivity = getActivity();
		mProgressDlg = new ProgressDialog(getActivity());
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDlg.setIndeterminate(false);
		mTaskService = new TaskService(mActivity);
		init();
		return rootView;
	}

	private void init() {
		setTitle();
		findView();
	}
	
	private void findView(){
		// 违章
		rel_viol = (RelativeLayout) rootView.findViewById(R.id.rel_viol);
		// 加油
		rel_fuel = (RelativeLayout) rootView.findViewById(R.id.rel_fuel);
		// 任务
		rel_task = (RelativeLayout) rootView.findViewById(R.id.rel_task);
		// 里程
		rel_mile = (RelativeLayout) rootView.findViewById(R.id.rel_mile);
		// 监控
		rel_monitor = (RelativeLayout) rootView.findViewById(R.id.rel_monitor);
		// 充电桩
		rel_charging = (RelativeLayout) rootView.findViewById(R.id.rel_charging);
		// 新任务个数
		tv_task_count = (TextView) rootView.findViewById(R.id.tv_task_count);

		// 违章
		rel_viol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, ActivityVoilList.class);
				mActivity.startActivity(intent);
			}
		});
		// 加油
		rel_fuel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The "fuel" tag makes FunctionTabActivity open on its fuel tab; a missing or
				// other tag would open its keeper tab instead.
				Intent intent = new Intent(mActivity, FunctionTabActivity.class);
				intent.putExtra("tag", "fuel");
				mActivity.startActivity(intent);
			}
		});
		// 任务
		rel_task.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, TaskActivity.class);
				startActivity(intent);
			}
		});
		// 里程
		rel_mile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, ActivityMileageAdd.class);
				startActivity(intent);
			}
		});
		// 监控
		rel_monitor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
 				Intent intent = new Intent(mActivity, ActivityVehicheStatu.class);
 				startActivity(intent);
			}
		});
		// 充电桩
		rel_charging.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
 				Intent intent = new Intent(mActivity, MainActivity.class);
 				startActivity(intent);
			}
		});
	}
	
	private void setTitle() {
		mTitler = new TitlebarHelper(mActivity, rootView);
		mTitler.setOnlyTitle("功能");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshed on each start so listeners and dialogs use the activity the fragment is
		// currently attached to.
		mActivity = getActivity();
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		// The local count is drawn before the network call, so the badge is correct at once and
		// stays so if the request fails.
		mNewTaskList = mTaskService.getNewTaskList();
		updateTaskAppearance();
		// 更新任务数量
		getTaskNums();
	}
	
	// 获取任务数量
	public void getTaskNums(){
		
		// Not cancelable, so the screen stays blocked until one of the three callbacks dismisses
		// it.
		MyProgressDialog pd = new MyProgressDialog(
				mActivity, mActivity.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();

		VehicleManagerWebService.getTaskNums(new GetNewTaskNumsListener() {
			@Override
			public void onSuccess(String code, String msg, String nums) {
				pd.dismiss();
				
				// 更新任务数量
				updateTaskAppearance2(nums);
				
			}

			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
			}
			
			@Override
			public void onTokenExpired() {
				// Closes the task-count dialog; from the next declaration on, pd names the new
				// login dialog, which the login callbacks dismiss.
				pd.dismiss();

				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();

				final MyProgressDialog pd = new MyProgressDialog(
						mActivity, getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();

				VehicleManagerWebService.login(login_name, login_password,
						new LoginListener() {
							@Override
							public void onSuccess(String code, String msg,
									AccessToken data) {
								// A successful re-login does not ask for the count again, so the
								// badge keeps the local count until the next resume.
								Util.showToast(getString(R.string.login_success),
										mActivity);
								pd.dismiss();
							}

							@Override
							public void onError(String code, String msg) {
								Util.showToast(msg, mActivity);
								pd.dismiss();

								// 登录失败，销毁token
								VehicleManagerWebService.saveToken("");
								VehicleManagerWebService.saveLoginName("");
								VehicleManagerWebService.savePassword("");

								// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
								// login screen in its task instead of stacking another copy on
								// top.
								Intent i = new Intent(mActivity,
										ActivityLogin.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}
						});
			}
		});
	}
	
	private void updateTaskAppearance() {
		// A null list and an empty one both hide the badge; three new tasks show "3".
		if(mNewTaskList == null || mNewTaskList.isEmpty()){
			tv_task_count.setVisibility(View.GONE);
		}else{
			tv_task_count.setVisibility(View.VISIBLE);
			tv_task_count.setText(mNewTaskList.size() + "");
		}
	}
	
	private void updateTaskAppearance2(String nums) {
		// The server count is a string shown as is, so "0" must be caught here to hide the badge
		// like an empty value, while "12" is shown as "12".
		if(Util.isEmpty(nums) || nums.equals("0")){
			tv_task_count.setVisibility(View.GONE);
		}else{
			tv_task_count.setVisibility(View.VISIBLE);
			tv_task_count.setText(nums);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {

			}
		}
	}

}
