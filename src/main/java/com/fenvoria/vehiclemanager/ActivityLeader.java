/*
 * Lets the user pick people from a list fetched for the org_id in the launching intent, then
 * returns their ids and names to the caller. onCreate finds the views, attaches the adapter and
 * only then starts the fetch, so mAdapter exists before any callback calls notifyDataSetChanged.
 * Each ContactOrg's type field holds its picked state: 1 shows the tick icon and puts the row in
 * the picked lists, 0 hides it. Row taps, select-all and clear-all change that state and keep
 * mList_Contact and mList_Contact_name in step. The confirm button returns both lists with
 * RESULT_OK. An expired token leads to a fresh login with the stored credentials and a refetch, or
 * to the login screen.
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
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetContactListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.List;

public class ActivityLeader extends Activity {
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
	 * Ids of picked rows. Every add and clear touches this list and mList_Contact_name together,
	 * so index i in one matches index i in the other.
	 */
	private ArrayList<String> mList_Contact = new ArrayList<String>();
	private ArrayList<String> mList_Contact_name = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_contact);

		init();
	}

	/**
	 * Order matters: views must be found before the adapter is attached, and the adapter must
	 * exist before getContact's callback notifies it.
	 */
	private void init() {
		mActivity = this;
		findView();

		setAdapter();

		getContact();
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
				// Clearing first stops select-all from adding an id a second time when some rows
				// were already picked by tapping.
				mList_Contact.clear();
				mList_Contact_name.clear();

				for (int i = 0; i < mList.size(); i++) {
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

				// Only the flags are reset here, because both picked lists were already emptied
				// above.
				for (int i = 0; i < mList.size(); i++) {
					mList.get(i).setType(0);
				}
				mAdapter.notifyDataSetChanged();
			}
		});

		btn_sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				if (mList_Contact.size() > 0) {
					// Reuses the intent that started this screen as the result, so its original
					// extras, such as org_id, go back along with the two lists.
					Intent intent = getIntent();

					intent.putStringArrayListExtra("contact", mList_Contact);

					intent.putStringArrayListExtra("contact_name",
							mList_Contact_name);

					System.out.println("---setResult--->>"
							+ mList_Contact_name.size());
					mActivity.setResult(Activity.RESULT_OK, intent);
					mActivity.finish();
				} else {
					// With nothing picked the screen stays open and only a toast is shown.
					Util.showToast("请先选择联系人", mActivity);
				}
			}
		});
	}

	/**
	 * Reads org_id again on every call, so a retry after re-login queries the same org. The dialog
	 * cannot be cancelled, so the screen waits until one of the three callbacks dismisses it.
	 */
	public void getContact() {
		org_id = getIntent().getStringExtra("org_id");
		final MyProgressDialog pd = new MyProgressDialog(mActivity,
				getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();

		VehicleManagerWebService.getLeaderList(org_id,
				new GetContactListener() {

					@Override
					public void onSuccess(String code, String msg,
							List<ContactOrg> data) {
						pd.dismiss();
						// Swaps in the new list object. The adapter reads mList on every call, so
						// the notify that follows is enough to show it.
						mList = data;
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onError(String code, String msg) {
						pd.dismiss();
						Util.showToast(msg, mActivity);

					}

					@Override
					public void onTokenExpired() {
						// Closes the loading dialog before a second dialog, also named pd, is
						// shown for the login call.
						pd.dismiss();
						String login_name = VehicleManagerWebService
								.getLoginName();
						String login_password = VehicleManagerWebService
								.getPassword();
						final MyProgressDialog pd = new MyProgressDialog(
								mActivity,
								getResources().getString(R.string.logining));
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
										// Runs the whole fetch again with the new token. It shows
										// its own progress dialog.
										getContact();

									}

									@Override
									public void onError(String code, String msg) {
										Util.showToast(msg, mActivity);
										pd.dismiss();
										// Blanks the stored token and credentials before opening
										// the login screen and closing this one.
										VehicleManagerWebService.saveToken("");
										VehicleManagerWebService
												.saveLoginName("");
										VehicleManagerWebService
												.savePassword("");
										Intent in = new Intent(mActivity,
												ActivityLogin.class);
										mActivity.startActivity(in);
										mActivity.finish();
									}
								});
					}
				});
	}

	private void setAdapter() {
		mAdapter = new MyAdapter(mActivity);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Works directly on the outer mList, so any change to that list needs only
	 * notifyDataSetChanged to show.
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
			// Rows are recycled. A Holder is built once for each inflated view, kept in its tag,
			// and rebound to the current position each time.
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.call_list_item, null);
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
			// The bean must be rebound here. A recycled view would otherwise still point at the
			// item it showed before, and the click listener reads the bean through the tag.
			holder.bean = mList.get(position);

			holder.call_name.setText(holder.bean.getUser_name());
			holder.call_number.setText(holder.bean.getLogin_id());
			if (holder.bean.getType() == 0) {
				holder.img_call.setVisibility(View.GONE);
			} else if (holder.bean.getType() == 1) {
				holder.img_call.setVisibility(View.VISIBLE);
			}
			// One shared listener serves every row and finds that row's data through the view's
			// tag.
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
		 * Toggles one row: it flips type, changes the icon at once without a full refresh, and
		 * adds or removes that row's id and name. remove(Object) drops the first equal string from
		 * each list.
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
