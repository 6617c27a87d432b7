/*
 * Shows one organization's name as the title and lets the user delete that organization on the
 * server after confirming in a dialog. onCreate reads the "org_id" extra. When that id is empty,
 * getOrgList refreshes the orgs from the server into the local OrgService store and takes the
 * first one; otherwise the org is read from the local store by id. Both network paths handle an
 * expired token the same way: they log in again with the stored name and password and repeat their
 * own call on success. If that login fails, the stored credentials are cleared and this screen is
 * left.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.OrgInfo;
import com.fenvoria.vehiclemanager.db.bean.Org;
import com.fenvoria.vehiclemanager.db.service.OrgService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetOrgListListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.OrgOutListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.List;

public class OrganizationMyOpActivity extends Activity {
	private Activity mActivity;
	private Button btn_bar_back;
	private Button btn_out_org;
	
	private RelativeLayout rl_block_vihicle;
	private TextView tv_title;
	
	/**
	 * Filled only by getOrgList, from the local store after a server refresh; its first element
	 * supplies mOrgId and the title.
	 */
	private List<Org> mOrgList=new ArrayList<Org>();
	private Org mOrg;
	/**
	 * Id this screen acts on; taken from the "org_id" extra and, when that is empty, replaced by
	 * the first stored org's id once getOrgList succeeds.
	 */
	private String mOrgId;
	private OrgService mOrgService;
	/**
	 * Sends the delete request for mOrgId behind a non-cancelable progress dialog; each listener
	 * outcome dismisses it first, and a successful re-login calls this method again.
	 */
	private void orgDelete() {
		final MyProgressDialog pd = new MyProgressDialog(OrganizationMyOpActivity.this,
				getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.orgDelete(mOrgId, new OrgOutListener() {
			
			@Override
			public void onSuccess(String code, String msg) {
				pd.dismiss();
				// Calls deleteAllOrg on the local store before the toast and finish, so the local
				// data has changed by the time the previous screen resumes.
				mOrgService.deleteAllOrg();
				Util.showToast(msg, OrganizationMyOpActivity.this);
				finish();
			}
			
			@Override
			public void onError(String code, String msg) {
				// On error the screen stays open, so the user can confirm the delete again.
				pd.dismiss();
				Util.showToast(msg, OrganizationMyOpActivity.this);
			}
			
			@Override
			public void onTokenExpired() {
				pd.dismiss();
				// Re-login uses the name and password kept by the web-service layer; the first
				// dialog is already dismissed, so only the login dialog shows.
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd1 = new MyProgressDialog(OrganizationMyOpActivity.this, getResources().getString(
						R.string.logining));
				pd1.setCancelable(false);
				pd1.show();
				VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						Util.showToast(OrganizationMyOpActivity.this.getString(R.string.login_success), OrganizationMyOpActivity.this);
						pd1.dismiss();
						// Repeats the delete with the renewed token; mOrgId is unchanged, so the
						// same org is targeted.
						orgDelete();
					}

					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, OrganizationMyOpActivity.this);
						pd1.dismiss();
						// Blank token, name and password force a manual login next time; the new
						// intent carries token_expired=true, and CLEAR_TOP finishes any activities
						// above an existing MainTabActivity in the task.
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						Intent i = new Intent(OrganizationMyOpActivity.this, MainTabActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("token_expired", true);
						i.putExtras(bundle);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
				});

			}
		});
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_organization_op_my);
		mActivity=this;
		Intent intent = getIntent();
		// getExtras() must be non-null, so callers must pass an extras bundle even with no org id;
		// a missing "org_id" key gives null here.
		mOrgId = intent.getExtras().getString("org_id");
		
		btn_bar_back=(Button)findViewById(R.id.btn_bar_back);
		tv_title=(TextView)findViewById(R.id.tv_title);
		rl_block_vihicle=(RelativeLayout)findViewById(R.id.rl_block_vihicle);
		// The blocked-vehicle row is hidden, so its click listener below can't be reached while it
		// stays gone.
		rl_block_vihicle.setVisibility(View.GONE);
		btn_out_org=(Button)findViewById(R.id.btn_out_org);
		//注册回退按钮功能
		btn_bar_back.setOnClickListener(new OnClickListener() {
			
			/**
			 * 设置按钮点击事件监听器
			 */
			@Override
			public void onClick(View v) {
				// Returns RESULT_OK with the launching intent whatever happened here, so a caller
				// waiting for a result sees OK after a back press.
				mActivity.setResult(Activity.RESULT_OK, getIntent());
				mActivity.finish();
			}
		});
		//屏蔽车辆点击事件
		rl_block_vihicle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrganizationMyOpActivity.this,BlockVihicleActivity.class);
				Bundle b=new Bundle();
				b.putString("org_id", mOrgId);
				intent.putExtras(b);
				startActivity(intent);
				
			}
		});
		/**
		 * 删除公司或团队按钮点击事件监听
		 */
		btn_out_org.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(OrganizationMyOpActivity.this).setTitle(getResources().getString(R.string.string_dele_org)).setMessage(getResources().getString(R.string.string_whether_dele_org))
						.setPositiveButton(getResources().getString(R.string.string_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The delete starts only from the positive button; the negative
								// button has no listener and just closes the dialog.
								orgDelete();
							}
						}).setNegativeButton(getResources().getString(R.string.string_cancel), null).show();
			}
		});
		// OrgService must exist before either branch below, because getOrgById and getOrgList's
		// callback both use it.
		mOrgService=new OrgService(this);
		if (Util.isEmpty(mOrgId)) {
			getOrgList();
		}else{
			// The org must already be in the local store, because its name is read straight away.
			mOrg=mOrgService.getOrgById(mOrgId);
			tv_title.setText(mOrg.getOrg_name());
		}
	}
	/**
	 * 获取公司和团队
	 */
	public void getOrgList() {
		// Shows a non-cancelable dialog, refreshes the orgs from the server into the local store,
		// then reads them back.
		final MyProgressDialog pd = new MyProgressDialog(mActivity, mActivity.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getOrgList(new GetOrgListListener() {

			@Override
			public void onSuccess(String code, String msg, List<OrgInfo> orgInfos) {
				// The server list is stored before the read-back, so mOrgList below comes from the
				// freshly saved data.
				mOrgService.emptyAndSaveServerOrgList2Db(orgInfos);
				pd.dismiss();
				mOrgList = mOrgService.getAllOrg();
				// A null or empty result shows the under-review toast and closes the screen. For
				// example, zero orgs from the server means the screen finishes; two orgs means the
				// first one's id and name are used.
				if (mOrgList == null || mOrgList.size() <= 0) {
					Util.showToast("您的公司或团队正在审核，请等待！", mActivity);
					mActivity.finish();
				} else {
					mOrgId = mOrgList.get(0).getOrg_id();
					tv_title.setText(mOrgList.get(0).getOrg_name());
				}
			}

			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				// Unlike orgDelete, a failed fetch closes the screen, since there is no org to
				// show.
				Util.showToast(msg, mActivity);
				mActivity.finish();
			}

			@Override
			public void onTokenExpired() {
				pd.dismiss();
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd1 = new MyProgressDialog(mActivity, getResources().getString(
						R.string.logining));
				pd1.setCancelable(false);
				pd1.show();
				VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						Util.showToast(mActivity.getString(R.string.login_success), mActivity);
						pd1.dismiss();
						// Restarts the whole fetch after re-login; the new call opens its own
						// progress dialog.
						getOrgList();
					}

					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, mActivity);
						pd1.dismiss();
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						// A failed re-login here opens ActivityLogin and finishes this screen,
						// whereas orgDelete routes to MainTabActivity.
						Intent in = new Intent(mActivity, ActivityLogin.class);
						mActivity.startActivity(in);
						mActivity.finish();
					}
				});

			}
		});
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press (repeat count 0) goes through btn_bar_back, so it also sets
		// RESULT_OK; held-key repeats and all other keys get the default handling.
		boolean b = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getRepeatCount() == 0) {
				btn_bar_back.performClick();
				b = true;
			} else {
				b = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			b = super.onKeyDown(keyCode, event);
			break;
		}
		return b;
	}
}
