/*
 * Lets the user pick vehicles from the server's vehicle list and returns their ids and numbers to
 * the caller in the "contact" and "contact_name" extras. The fetched list is first saved to the
 * local database through VehicleService. Each VehicleInfo is then turned into a ContactOrg, so the
 * same selection adapter and handlers can work on ContactOrg items. Selection state lives in each
 * item's type field (1 picked, 0 not), with two parallel lists of picked ids and names. On an
 * expired token the code logs in again with the stored credentials and refetches; if that login
 * fails, it clears the credentials and opens the login screen.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.ContactOrg;
import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetVehicleListListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.List;

public class ActivityListCheSelectors extends Activity{
	private String mContent = "";
	private String org_id;

	private ImageView img_back;
	private TextView btn_sure;

	private ListView mListView;
	private MyAdapter mAdapter;

	private Activity mActivity;
	private List<ContactOrg> mList = new ArrayList<ContactOrg>();
	private TextView btn_select_all;
	private TextView btn_delete_all;
	/**
	 * Picked vehicle ids. They are kept index-aligned with the vehicle numbers in
	 * mList_Contact_name because both lists are always added to and cleared together.
	 */
	private ArrayList<String> mList_Contact = new ArrayList<String>();
	private ArrayList<String> mList_Contact_name=new ArrayList<String>();
	private VehicleService mVehicleService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_che);
		
		init();
	}
	
	/**
	 * mVehicleService must exist before the fetch starts because the success callback writes
	 * through it. The adapter must be attached before getContact calls notifyDataSetChanged.
	 */
	private void init(){
		mActivity = this;
		mVehicleService = new VehicleService(mActivity);
		findView();

		setAdapter();
		
		getVehicleListNew();
	}
	
	private void findView() {
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_sure = (TextView) findViewById(R.id.btn_sure);

		btn_select_all = (TextView) findViewById(R.id.btn_select_all);
		btn_delete_all = (TextView) findViewById(R.id.btn_delete_all);

		mListView = (ListView) findViewById(R.id.list_call);
		img_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		
		btn_select_all.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Clearing first stops select-all from adding an id twice when some rows were
				// already picked.
				mList_Contact.clear();
				mList_Contact_name.clear();
				
				for(int i=0; i< mList.size(); i++){
					mList.get(i).setType(1);
					mList_Contact.add(mList.get(i).getUser_id());
					mList_Contact_name.add(mList.get(i).getUser_name());
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		
		btn_delete_all.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mList_Contact.clear();
				mList_Contact_name.clear();
				
				// Only flags are reset, since both picked lists were emptied just above.
				for(int i=0; i< mList.size(); i++){
					mList.get(i).setType(0);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		
		
		btn_sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				if(mList_Contact.size()>0){
					// The launching intent is reused as the result, so any extras it already
					// carried are returned as well.
					Intent intent = getIntent();
					
					intent.putStringArrayListExtra("contact", mList_Contact);
				
					intent.putStringArrayListExtra("contact_name",mList_Contact_name);
					
					System.out.println("---setResult--->>"+mList_Contact_name.size());
					mActivity.setResult(Activity.RESULT_OK, intent);
					mActivity.finish();
				}else{
					// Without a pick the screen stays open and only a toast is shown.
					Util.showToast("请先选择车辆", mActivity);
				}
			}
		});
	}
	/**
	 * 获取车辆列表
	 */
	private void getVehicleListNew() {
		// This dialog cannot be cancelled and stays up until a callback dismisses it. On error it
		// simply closes with no message, and the list stays as it was.
		final MyProgressDialog pd = new MyProgressDialog(mActivity,
				getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();

		VehicleManagerWebService.getVehicleList(new GetVehicleListListener() { 
			
			@Override
			public void onSuccess(String code, String msg, List<VehicleInfo> data) {
				System.out.println("------data--------"+data.size());
                // The server list is written to the local database before any rows are shown.
                mVehicleService.saveServerVehicleInfoList2DB(data);
				pd.dismiss();
				// Appends the converted rows to mList; it does not replace the list.
				getContact(data);
			}

			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
			}

			@Override
			public void onTokenExpired() {
				// Closes the loading dialog before a new dialog, also named pd, covers the login
				// request.
				pd.dismiss();
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd = new MyProgressDialog(mActivity,
						getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();

				VehicleManagerWebService.login(login_name, login_password,
						new LoginListener() {

							@Override
							public void onSuccess(String code, String msg,
									AccessToken data) {
								Util.showToast(
										getString(R.string.login_success),
										mActivity);
								pd.dismiss();
								// Refetches the vehicle list with the new token. The refetch shows
								// its own progress dialog.
								getVehicleListNew();
							}

							@Override
							public void onError(String code, String msg) {
								Util.showToast(msg, mActivity);
								pd.dismiss();
								VehicleManagerWebService.saveToken("");// 登录令牌
								
								VehicleManagerWebService.saveLoginName("");// 用户名
								
								VehicleManagerWebService.savePassword("");// 密码
								
								Intent in = new Intent(mActivity,
										ActivityLogin.class);
								// With FLAG_ACTIVITY_CLEAR_TOP, if a login screen already exists
								// in the task, the activities above it are closed and that
								// instance is brought forward.
								in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mActivity.startActivity(in);
								mActivity.finish();
							}
						});
			}
		});
	}

	/**
	 * Maps each vehicle to a ContactOrg. For example, vehicle id "V7" with number "A123" gives
	 * user_id "V7", user_name "A123" and an empty login_id, so each row's second text field is
	 * blank. An empty list adds nothing, but the adapter is still notified.
	 */
	public void getContact(List<VehicleInfo> data) {
		for(int i=0; i<data.size(); i++){
			ContactOrg bean = new ContactOrg();
			bean.setUser_id(data.get(i).getVehicle_id());
			bean.setUser_name(data.get(i).getVehicle_number());
			bean.setLogin_id("");		
			mList.add(bean);
		}
		
		mAdapter.notifyDataSetChanged();
	}

	private void setAdapter() {
		mAdapter = new MyAdapter(mActivity);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Reads the outer mList on every call, so appending to it only needs notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				// Inflated only when no recycled view is offered. The Holder stored in the tag
				// saves repeating these lookups on later binds.
				convertView = inflater.inflate(R.layout.che_list_item, null);
				holder.img_call = (ImageView) convertView
						.findViewById(R.id.img_select);
				holder.call_name = (TextView) convertView
						.findViewById(R.id.call_name);
				holder.call_number = (TextView) convertView
						.findViewById(R.id.call_phone);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Rebinding the bean is required because a recycled view still holds the previous
			// item, and the click listener reads the bean through the tag.
			holder.bean = mList.get(position);

			holder.call_name.setText(holder.bean.getUser_name());
			holder.call_number.setText(holder.bean.getLogin_id());
			if(holder.bean.getType() == 0){
				holder.img_call.setVisibility(View.GONE);
			}else if(holder.bean.getType() == 1){
				holder.img_call.setVisibility(View.VISIBLE);
			}
			// A single shared listener serves every row.
			convertView.setOnClickListener(mClick);
			return convertView;
		}

		private class Holder {
			ImageView img_call;
			TextView call_name;
			TextView call_number;
			ContactOrg bean;
		}

		/**
		 * Flips the tapped row's type, updates its icon at once, and adds or removes that
		 * vehicle's id and number. remove(Object) takes out the first equal string in each list.
		 */
		OnClickListener mClick = new OnClickListener() {

			@Override
			public void onClick(View view) {
				Holder holder = (Holder) view.getTag();

				if (holder.bean.getType() == 0) {
					holder.bean.setType(1);
					holder.img_call.setVisibility(View.VISIBLE);
					mList_Contact.add(holder.bean.getUser_id());
					mList_Contact_name.add(holder.bean.getUser_name());
				} else if (holder.bean.getType() == 1) {
					holder.bean.setType(0);
					holder.img_call.setVisibility(View.GONE);
					mList_Contact.remove(holder.bean.getUser_id());
					mList_Contact_name.remove(holder.bean.getUser_name());
				}
			}
		};
	}

}
