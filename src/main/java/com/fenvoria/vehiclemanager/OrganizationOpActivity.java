/*
 * Shows the title of the org named by the "org_id" extra, read from the local OrgService store,
 * and lets the user leave that org on the server after confirming in a dialog. orgOut sends the
 * request for mOrgId. On success the locally stored orgs are cleared and the screen closes; on
 * error only the message is shown. An expired token triggers a login with the stored name and
 * password, then orgOut is retried. If that login fails, the stored credentials are blanked and
 * MainTabActivity opens with a token_expired flag. There is no server fallback when the id is
 * empty.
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
import com.fenvoria.vehiclemanager.db.bean.Org;
import com.fenvoria.vehiclemanager.db.service.OrgService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.OrgOutListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

public class OrganizationOpActivity extends Activity {
	private Activity mActivity;
	private Button btn_bar_back;
	private Button btn_out_org;
	
	private RelativeLayout rl_block_vihicle;
	private TextView tv_title;
	
	private Org mOrg;
	private String mOrgId;
	private OrgService mOrgService;
	/**
	 * Runs behind a non-cancelable progress dialog, which each listener outcome dismisses before
	 * acting.
	 */
	private void orgOut() {
		final MyProgressDialog pd = new MyProgressDialog(OrganizationOpActivity.this,
				getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.orgOut(mOrgId, new OrgOutListener() {
			
			@Override
			public void onSuccess(String code, String msg) {
				pd.dismiss();
				// Leaving clears all locally stored orgs through deleteAllOrg before the screen
				// closes.
				mOrgService.deleteAllOrg();
				Util.showToast(msg, OrganizationOpActivity.this);
				finish();
			}
			
			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				// The screen stays open on error, so the user can try to leave again.
				Util.showToast(msg, OrganizationOpActivity.this);
			}
			
			@Override
			public void onTokenExpired() {
				pd.dismiss();
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd1 = new MyProgressDialog(OrganizationOpActivity.this, getResources().getString(
						R.string.logining));
				pd1.setCancelable(false);
				pd1.show();
				VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						Util.showToast(OrganizationOpActivity.this.getString(R.string.login_success), OrganizationOpActivity.this);
						pd1.dismiss();
						// Repeats the leave request with the renewed token, for the same mOrgId.
						orgOut();
					}

					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, OrganizationOpActivity.this);
						pd1.dismiss();
						// Empty strings are saved for token, login name and password, so a manual
						// login is needed; CLEAR_TOP finishes activities above an existing
						// MainTabActivity in the task.
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						Intent i = new Intent(OrganizationOpActivity.this, MainTabActivity.class);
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
		setContentView(R.layout.activity_organization_op);
		mActivity=this;
		Intent intent = getIntent();
		// The extras bundle must be present; this id is looked up in the local store at the end of
		// onCreate.
		mOrgId = intent.getExtras().getString("org_id");
		
		btn_bar_back=(Button)findViewById(R.id.btn_bar_back);
		tv_title=(TextView)findViewById(R.id.tv_title);
		rl_block_vihicle=(RelativeLayout)findViewById(R.id.rl_block_vihicle);
		// The blocked-vehicle row starts hidden, so its listener is unreachable unless the row is
		// made visible.
		rl_block_vihicle.setVisibility(View.GONE);
		btn_out_org=(Button)findViewById(R.id.btn_out_org);
		//注册回退按钮功能
		btn_bar_back.setOnClickListener(new OnClickListener() {
			
			/**
			 * 设置按钮点击事件监听器
			 */
			@Override
			public void onClick(View v) {
				// A back press reports RESULT_OK with the launching intent, whether or not the
				// user left the org.
				mActivity.setResult(Activity.RESULT_OK, getIntent());
				mActivity.finish();
			}
		});
		//屏蔽车辆点击事件
		rl_block_vihicle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrganizationOpActivity.this,BlockVihicleActivity.class);
				Bundle b=new Bundle();
				b.putString("org_id", mOrgId);
				intent.putExtras(b);
				startActivity(intent);
				
			}
		});
		btn_out_org.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(OrganizationOpActivity.this).setTitle(getResources().getString(R.string.string_out_org)).setMessage(getResources().getString(R.string.string_whether_out_org))
						.setPositiveButton(getResources().getString(R.string.string_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								orgOut();
							}
						}).setNegativeButton(getResources().getString(R.string.string_cancel), null).show();
			}
		});
		// The org must already be in the local store, because its name is read right after the
		// lookup.
		mOrgService=new OrgService(this);
		mOrg=mOrgService.getOrgById(mOrgId);
		tv_title.setText(mOrg.getOrg_name());
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press (repeat count 0) goes through btn_bar_back to set the result;
		// repeats and other keys get the default handling.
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
