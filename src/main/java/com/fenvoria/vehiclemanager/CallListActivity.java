/*
 * Loads every phone number from the address book into ContactOrg beans and lets the user tick any
 * of them, singly or all at once. mList holds the rows and mList_Contact the picked numbers, and
 * each selection path updates both so they stay in step. Confirm passes the picked numbers and the
 * optional "content" extra on to SendMsgDialog, and this screen stays open underneath.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.bean.ContactOrg;
import com.fenvoria.vehiclemanager.util.Util;

import java.util.ArrayList;
import java.util.List;

/*
 * 手机通讯录（可多选），选中的号码交给SendMsgDialog发送邀请短信
 */
public class CallListActivity extends Activity {

	/**
	 * Org name from the invite dialog, passed on to SendMsgDialog. Settings' message button passes
	 * none, so it stays "".
	 */
	private String mContent = "";
	private Activity mActivity;

	/**
	 * One bean per address-book number: user_name is the contact's name, login_id the number, and
	 * type the selection (0 unselected, 1 selected).
	 */
	private List<ContactOrg> mList = new ArrayList<ContactOrg>(); // 全部联系人数据
	/**
	 * Holds numbers, not beans: a number listed under two contacts appears twice once both rows
	 * are picked, and unticking one row removes only the first copy.
	 */
	private ArrayList<String> mList_Contact = new ArrayList<String>(); // 已选中的号码
	private ListView mListView;
	private ImageView img_back;
	private TextView btn_sure, btn_select_all, btn_delete_all;
	// 适配器
	private MyAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_call);
		init();
	}

	private void init() {
		mActivity = this;
		// The extra is read only when present, so mContent keeps "" rather than becoming null.
		if (getIntent().getStringExtra("content") != null) {
			mContent = getIntent().getStringExtra("content");
		}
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

		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		//全选
		btn_select_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Cleared first so pressing select-all twice does not add each number twice.
				mList_Contact.clear();
				for (int i = 0; i < mList.size(); i++) {
					mList.get(i).setType(1);
					mList_Contact.add(mList.get(i).getLogin_id());
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		//全不选
		btn_delete_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mList_Contact.clear();
				for (int i = 0; i < mList.size(); i++) {
					mList.get(i).setType(0);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		//确定
		btn_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// An empty selection only shows a toast; SendMsgDialog is never opened with no
				// numbers.
				if (mList_Contact.size() > 0) {
					Intent intent = new Intent(mActivity, SendMsgDialog.class);
					intent.putStringArrayListExtra("contact", mList_Contact);
					intent.putExtra("content", mContent);
					startActivity(intent);
				} else {
					Util.showToast("请先选择联系人", mActivity);
				}
			}
		});
	}

	/**
	 * Reads every phone number of the address book with its contact's name, sorted by name.
	 */
	private void getContact() {
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		// Rows are sorted by display name, and each Phone row is one number, so a contact with two
		// numbers gives two rows. A null cursor leaves the list empty.
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			ContactOrg bean = new ContactOrg();
			bean.setUser_name(cursor.getString(0));
			bean.setLogin_id(cursor.getString(1));
			bean.setType(0);
			mList.add(bean);
		}
		cursor.close();
		// Needs mAdapter to exist, which is why init calls setAdapter before getContact.
		mAdapter.notifyDataSetChanged();
	}

	private void setAdapter() {
		mAdapter = new MyAdapter(mActivity);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Rows are built straight from mList. A row click toggles the bean's type and the number list
	 * in one step.
	 */
	private class MyAdapter extends BaseAdapter {

		View.OnClickListener mClick = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The tag is the row's Holder, and holder.bean is rebound in every getView, so the
				// click always acts on the contact the row shows now.
				Holder holder = (Holder) view.getTag();

				if (holder.bean.getType() == 0) {
					holder.bean.setType(1);
					// Only this row changed, so its icon is updated directly instead of notifying
					// the adapter.
					holder.img_call.setVisibility(View.VISIBLE);
					mList_Contact.add(holder.bean.getLogin_id());
				} else if (holder.bean.getType() == 1) {
					holder.bean.setType(0);
					holder.img_call.setVisibility(View.GONE);
					mList_Contact.remove(holder.bean.getLogin_id());
				}
			}
		};
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.call_list_item, null);

				holder.img_call = (ImageView) convertView.findViewById(R.id.img_select);
				holder.call_name = (TextView) convertView.findViewById(R.id.call_name);
				holder.call_number = (TextView) convertView.findViewById(R.id.call_phone);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.bean = mList.get(position);
			holder.call_name.setText(holder.bean.getUser_name());
			holder.call_number.setText(holder.bean.getLogin_id());

			// Visibility is set for both states because a recycled view may still show the
			// previous row's tick.
			if (holder.bean.getType() == 0) {
				holder.img_call.setVisibility(View.GONE);
			} else if (holder.bean.getType() == 1) {
				holder.img_call.setVisibility(View.VISIBLE);
			}

			// A single shared listener serves every row; it finds the row's data through the view
			// tag.
			convertView.setOnClickListener(mClick);
			return convertView;
		}

		private class Holder {
			ContactOrg bean;
			ImageView img_call;
			TextView call_name;
			TextView call_number;
		}
	}
}
