/*
 * Lets the user search for an organization by its shown number and apply to join it under a typed
 * name. Pressing Enter in the search box runs getOrgByNo, whose result replaces mOrgSearchInfoList
 * and is shown through MyAdapter. Each row's apply button records that row in
 * mSelectedOrgSearchInfo and opens the detail panel. Confirming the panel runs applyToJoinOrg,
 * which sends the selected org id and name, saves the id and an applied flag to PreferenceStorage
 * on success, and finishes. Both web calls handle an expired token by logging in again with the
 * stored credentials and then calling themselves again.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.app.PreferenceStorage;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.OrgSearchInfo;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.ApplyToJoinOrgListener;
import com.fenvoria.vehiclemanager.webservice.GetOrgByNoListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.List;

public class JoinOrgActivity extends Activity {
	private Button btn_bar_back;//后退按钮
	private EditText searchtext_search;//查询框
	private RelativeLayout rl_result;//查询结果背景
	private ListView lv_result;//查询结果列表
	private RelativeLayout rl_detail_bg;//详情栏背景
	private Button btn_dialog_cancel;//取消按钮
	private TextView tv_title;//标题
	private Button btn_dialog_ok;//确认按钮
	private EditText et_name;//姓名输入框
	
	/**
	 * Set by a row's apply button and cleared on cancel or after a successful apply;
	 * applyToJoinOrg dereferences it, so it must be set before the confirm button is pressed.
	 */
	private OrgSearchInfo mSelectedOrgSearchInfo;
	private MyAdapter mAdapter;
	/**
	 * Replaced as a whole by each search result; MyAdapter reads this field on every call.
	 */
	private List<OrgSearchInfo> mOrgSearchInfoList = new ArrayList<OrgSearchInfo>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_org);
		
		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		searchtext_search = (EditText) findViewById(R.id.searchtext_search);
		rl_result = (RelativeLayout) findViewById(R.id.rl_result);
		lv_result = (ListView) findViewById(R.id.lv_result);
		rl_detail_bg = (RelativeLayout) findViewById(R.id.rl_detail_bg);
		btn_dialog_cancel = (Button) findViewById(R.id.btn_dialog_cancel);
		tv_title = (TextView) findViewById(R.id.tv_title);
		btn_dialog_ok = (Button) findViewById(R.id.btn_dialog_ok);
		et_name = (EditText) findViewById(R.id.et_name);
		
		mAdapter = new MyAdapter(JoinOrgActivity.this);
		lv_result.setEmptyView(findViewById(R.id.empty_view));
		lv_result.setAdapter(mAdapter);
		
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JoinOrgActivity.this.finish();
			}
		});
		searchtext_search.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				// Enter produces a down event and an up event. Both are consumed so the key never
				// reaches the view's default handling, but only the down event runs the search, so
				// one press sends one query.
				if(keyCode == KeyEvent.KEYCODE_ENTER){
					// 只在按下时查询一次，抬起事件同样消费掉
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
						getOrgByNo();
						if (imm.isActive()) {  
			                imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);  
			            }
					}
					ret = true;
				}
				return ret;
			}
		});
	
		btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideDialog();
				// Closing the panel also drops the selection.
				mSelectedOrgSearchInfo = null;
			}
		});
		btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyToJoinOrg();
			}
		});
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mOrgSearchInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return mOrgSearchInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final OrgSearchInfo item = mOrgSearchInfoList.get(position);
			Holder holder;
			if(convertView == null){
				holder = new Holder();
				convertView = inflater.inflate(R.layout.org_search_info_list_item, null);
				holder.tv_org_name = (TextView) convertView.findViewById(R.id.tv_org_name);
				holder.btn_apply = (Button) convertView.findViewById(R.id.btn_apply);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			// A row reads as name(number): an org named Fleet with shown number 1024 appears as
			// Fleet(1024).
			holder.tv_org_name.setText(item.getOrg_name() + "(" + item.getOrg_show_no() + ")");
			//申请
			holder.btn_apply.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener is set again on every bind, not only when the row is inflated,
					// so a recycled row selects the item now at its position rather than the one
					// it first showed.
					mSelectedOrgSearchInfo = item;
					showDialog();
				}
			});
			return convertView;
		}
		
		private class Holder{
			TextView tv_org_name;
			Button btn_apply;
		}
	}
	
	private void getOrgByNo() {
		String org_show_no = searchtext_search.getText().toString();
		// With an empty search box nothing happens: no request, no progress dialog, no message.
		if(!TextUtils.isEmpty(org_show_no)){
			final MyProgressDialog pd = new MyProgressDialog(JoinOrgActivity.this,
					getResources().getString(R.string.data_updating));
			pd.setCancelable(false);
			pd.show();
			VehicleManagerWebService.getOrgByNo(org_show_no, new GetOrgByNoListener() {
				
				@Override
				public void onTokenExpired() {
					pd.dismiss();
					String login_name = VehicleManagerWebService.getLoginName();
					String login_password = VehicleManagerWebService.getPassword();
					final MyProgressDialog pd1 = new MyProgressDialog(JoinOrgActivity.this,
							getResources().getString(R.string.logining));
					pd1.setCancelable(false);
					pd1.show();
					VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
						
						@Override
						public void onSuccess(String code, String msg, AccessToken data) {
							Util.showToast(getString(R.string.login_success), JoinOrgActivity.this);
							pd1.dismiss();
							// The retry reads the search box again, so it searches whatever text
							// the box holds when login completes.
							getOrgByNo();
						}
						
						@Override
						public void onError(String code, String msg) {
							Util.showToast(msg, JoinOrgActivity.this);
							pd1.dismiss();
							// A failed re-login clears the stored token, login name and password,
							// then opens MainTabActivity with token_expired set to true.
							VehicleManagerWebService.saveToken("");
							VehicleManagerWebService.saveLoginName("");
							VehicleManagerWebService.savePassword("");
							Intent i = new Intent(JoinOrgActivity.this, MainTabActivity.class);
							Bundle bundle = new Bundle();
							bundle.putBoolean("token_expired", true);
							i.putExtras(bundle);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
						}
					});
				}
				
				@Override
				public void onSuccess(String code, String msg, List<OrgSearchInfo> data) {
					pd.dismiss();
					// The old list is replaced before the adapter is notified, and the result area
					// becomes visible only after a search succeeds.
					mOrgSearchInfoList = data;
					updateAppearance();
					rl_result.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onError(String code, String msg) {
					pd.dismiss();
					Util.showToast(msg, JoinOrgActivity.this);
				}
			});
		}
	}
	
	private void applyToJoinOrg() {
		final String org_id = mSelectedOrgSearchInfo.getOrg_id();
		String user_name = et_name.getText().toString();
		// An empty name skips the request without any message and leaves the panel open.
		if(!TextUtils.isEmpty(user_name)){
			final MyProgressDialog pd = new MyProgressDialog(JoinOrgActivity.this,
					getResources().getString(R.string.data_updating));
			pd.setCancelable(false);
			pd.show();
			VehicleManagerWebService.applyToJoinOrg(org_id, user_name, new ApplyToJoinOrgListener() {
				
				@Override
				public void onTokenExpired() {
					pd.dismiss();
					String login_name = VehicleManagerWebService.getLoginName();
					String login_password = VehicleManagerWebService.getPassword();
					final MyProgressDialog pd1 = new MyProgressDialog(JoinOrgActivity.this,
							getResources().getString(R.string.logining));
					pd1.setCancelable(false);
					pd1.show();
					VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
						
						@Override
						public void onSuccess(String code, String msg, AccessToken data) {
							Util.showToast(getString(R.string.login_success), JoinOrgActivity.this);
							pd1.dismiss();
							// The retry reads mSelectedOrgSearchInfo and the name field again, so
							// both must still hold their values when login completes.
							applyToJoinOrg();
						}
						
						@Override
						public void onError(String code, String msg) {
							Util.showToast(msg, JoinOrgActivity.this);
							pd1.dismiss();
							VehicleManagerWebService.saveToken("");
							VehicleManagerWebService.saveLoginName("");
							VehicleManagerWebService.savePassword("");
							Intent i = new Intent(JoinOrgActivity.this, MainTabActivity.class);
							Bundle bundle = new Bundle();
							bundle.putBoolean("token_expired", true);
							i.putExtras(bundle);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
						}
					});
				}
				
				@Override
				public void onSuccess(String code, String msg) {
					pd.dismiss();
					hideDialog();
					mSelectedOrgSearchInfo = null;
					// The org id and the applied flag stay in PreferenceStorage after this
					// activity finishes.
					PreferenceStorage.saveApplyToJoinOrgId(org_id);
					PreferenceStorage.saveApplyToJoinOrg(true);//申请后结束本Activity
					JoinOrgActivity.this.finish();
				}
				
				@Override
				public void onError(String code, String msg) {
					pd.dismiss();
					Util.showToast(msg, JoinOrgActivity.this);
				}
			});
		}
	}
	
	private void updateAppearance() {
		mAdapter.notifyDataSetChanged();
	}
	
	private void showDialog() {
		rl_detail_bg.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Also clears the name so the next application starts from an empty field.
	 */
	private void hideDialog() {
		rl_detail_bg.setVisibility(View.GONE);
		et_name.setText("");
	}
}
