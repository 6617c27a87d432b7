/*
 * Shows the user's organization messages in a list, backed by a local database copy that is
 * refreshed from the web service. onCreate picks an org id, wires the views, and, if a token
 * exists, fetches the first page of 10 messages. Results are saved to the database, reloaded,
 * filtered and shown. Tapping a row opens a URL page, an apply-handling screen, or an in-page
 * detail panel. handleOrgMessage reports a read, join or reject to the server and marks the
 * message read locally. Each request that hits an expired token logs in again with the stored
 * credentials and repeats itself; if that login fails, the user is sent to the login screen.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.OrgMessageInfo;
import com.fenvoria.vehiclemanager.db.bean.Org;
import com.fenvoria.vehiclemanager.db.bean.OrgMessage;
import com.fenvoria.vehiclemanager.db.service.OrgMessageService;
import com.fenvoria.vehiclemanager.db.service.OrgService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetOrgMessageListListener;
import com.fenvoria.vehiclemanager.webservice.HandleOrgMessageListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.List;

public class ActivityMsgSystem2 extends Activity {
	private Activity mActivity;
	private OrgMessageService mOrgMessageService;
	private Button btn_bar_back, btn_more,btn_message_ok,btn_message_reject;
	private RelativeLayout rl_detail_bg;
	private TextView tv_message_title,tv_message_content,btn_bar_back2;
	private RelativeLayout rl_org_message_list,rl_content;
	private MyAdapter mAdapter;
	/**
	 * mOrgMessageList is what the adapter shows. mList is the unfiltered database list that
	 * setAdapterListSys builds it from.
	 */
	private List<OrgMessage> mOrgMessageList = new ArrayList<>();
	private List<OrgMessage> mList = new ArrayList<>();
	/**
	 * Comma-separated action codes sent with every list request. The same string limits which
	 * stored messages deleteAllOrgMessage removes when a first page arrives.
	 */
	private String org_message_action = "1001,2001,3001,5001";
	/**
	 * Set only when a row is tapped. showDialog, the detail panel's back button and
	 * handleOrgMessage all read it, so they depend on a row having been tapped first.
	 */
	private OrgMessage mSelectedOrgMessage;
	private ListView lv_org_message;
	private static final String NORMAL_MESSAGE = "1001";		//通知
	private static final String ORG_MESSAGE = "2001";			//邀请
	private static final String ORG_APPLY_MESSAGE = "3001";		//申请
	private static final String ORG_STATUS_INVITING = "1001";
	private static final String ORG_STATUS_OK = "1002";
	private static final String ORG_STATUS_APPLYING = "1003";
	/**
	 * Empty handle code, meaning "just mark as read". The join and reject codes below are sent
	 * instead when an invitation is accepted or refused.
	 */
	private static final String MESSAGE_OP_DEFAULT= "";
	private static final String ORG_NOTIFICATION_MESSAGE = "4001";
	private static final String ORG_TASK_MESSAGE = "6001";
	private static final String ORG_VOILATION_MESSAGE = "7001";
	private static final String ORG_MESSAGE_JOIN = "200101";
	private static final String ORG_MESSAGE_REJECT = "200102";
	private static final String ORG_MESSAGE_JOIN_APPLY = "300101";
	private static final String ORG_MESSAGE_REJECT_REJECT = "300102";
	private OrgService mOrgService;
	private List<Org> mOrgList = new ArrayList<>();
	/**
	 * Used when no org is stored locally; otherwise onCreate overwrites it.
	 */
	private String mOrg_id = "1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_system2);
		mActivity = this;
		mOrgMessageService = new OrgMessageService(mActivity);
		mOrgService = new OrgService(mActivity);
		
		// When several orgs are stored, only the first one's id is sent with requests.
		mOrgList = mOrgService.getAllOrg();
		if (mOrgList != null && mOrgList.size() > 0) {
			mOrg_id = mOrgList.get(0).getOrg_id();
		}

		onCreateView();
	}

	public void onCreateView() {
		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		rl_content = (RelativeLayout) findViewById(R.id.rl_content);
		rl_org_message_list = (RelativeLayout) findViewById(R.id.rl_org_message_list);
		lv_org_message = (ListView) findViewById(R.id.lv_org_message);
		btn_more = (Button) findViewById(R.id.btn_more);

		rl_detail_bg = (RelativeLayout) findViewById(R.id.rl_detail_bg);
		tv_message_title = (TextView) findViewById(R.id.tv_message_title);
		tv_message_content = (TextView) findViewById(R.id.tv_message_content);
		btn_message_ok = (Button) findViewById(R.id.btn_message_ok);
		btn_message_reject = (Button) findViewById(R.id.btn_message_reject);
		btn_bar_back2 = (TextView) findViewById(R.id.btn_bar_back2);

		// The adapter reads mOrgMessageList directly, so any change to that list must be followed
		// by notifyDataSetChanged. updateOrgMessageAppearance and hideDialog do this.
		mAdapter = new MyAdapter(mActivity);
		lv_org_message.setAdapter(mAdapter);

		btn_bar_back2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An invitation closes without a server call, because it is answered through the
				// OK and reject buttons. Any other unread message is reported as read, and
				// handleOrgMessage hides the panel on success. A message already read just closes.
				if (mSelectedOrgMessage.getOrg_message_action().equals(ORG_MESSAGE)) { // 邀请
					hideDialog();
					return;
				}

				if (mSelectedOrgMessage.getIs_read().equals("Y")) {
					hideDialog();
				} else {
					handleOrgMessage(MESSAGE_OP_DEFAULT);
				}
			}
		});

		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mActivity.finish();
			}
		});

		rl_detail_bg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				System.out.println("---------onClick----------->" + mSelectedOrgMessage.getOrg_message_action());
			}
		});

		btn_message_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				handleOrgMessage(ORG_MESSAGE_JOIN);
			}
		});
		
		btn_message_reject.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				handleOrgMessage(ORG_MESSAGE_REJECT);
			}
		});
		
		//查看更多
		btn_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getOrgMessageList2();
			}
		});
		
		//默认直接显示消息列表
		if (TextUtils.isEmpty(VehicleManagerWebService.getToken())) {
			mActivity.finish();
		} else {
			getOrgMessageList();
			showContentView();
		}
		// The list is emptied after the first fetch is started. The fetch callbacks rebuild it
		// from the database through setAdapterListSys.
		mOrgMessageList.clear();
	}
	
	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Shows the in-page detail panel for mSelectedOrgMessage. Only invitation messages (action
	 * 2001) get the accept and reject buttons.
	 */
	private void showDialog() {
		rl_detail_bg.setVisibility(View.VISIBLE);

		tv_message_title.setText(mSelectedOrgMessage.getOrg_message_title());
		tv_message_content.setText(mSelectedOrgMessage.getOrg_message_content());
		
		if (mSelectedOrgMessage.getOrg_message_action().equals(ORG_MESSAGE)) {
			btn_message_ok.setVisibility(View.VISIBLE);
			btn_message_reject.setVisibility(View.VISIBLE);
		} else {
			btn_message_ok.setVisibility(View.GONE);
			btn_message_reject.setVisibility(View.GONE);
		}
	}

	/**
	 * notifyDataSetChanged makes the list redraw, so a message just marked read turns light gray.
	 */
	private void hideDialog() {
		rl_detail_bg.setVisibility(View.GONE);

		tv_message_title.setText("");
		tv_message_content.setText("");
		
		mAdapter.notifyDataSetChanged();
		
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mOrgMessageList.size();
		}

		@Override
		public Object getItem(int position) {
			return mOrgMessageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through the Holder kept in the view's tag. Text, colors and the click
		 * listener are all set again on each call, so a reused row never keeps the previous item's
		 * data.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final OrgMessage item = mOrgMessageList.get(position);
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.org_message_list_item, null);

				holder.tv_message_title = (TextView) convertView.findViewById(R.id.tv_message_title);
				holder.tv_message_time = (TextView) convertView.findViewById(R.id.tv_message_time);
				holder.tv_message_content = (TextView) convertView.findViewById(R.id.tv_message_content);
				
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.tv_message_title.setText(item.getOrg_message_title());
			holder.tv_message_time.setText(item.getUpdate_time());
			// Eight leading spaces indent the message body in the row.
			holder.tv_message_content.setText("        " + item.getOrg_message_content());
			
			// Read messages ("Y") are drawn in light gray; any other value is drawn in black.
			if (item.getIs_read().equals("Y")) {
				holder.tv_message_title.setTextColor(mActivity.getResources().getColor(R.color.lightgray));
				holder.tv_message_time.setTextColor(mActivity.getResources().getColor(R.color.lightgray));
				holder.tv_message_content.setTextColor(mActivity.getResources().getColor(R.color.lightgray));
			} else {
				holder.tv_message_title.setTextColor(mActivity.getResources().getColor(R.color.black));
				holder.tv_message_time.setTextColor(mActivity.getResources().getColor(R.color.black));
				holder.tv_message_content.setTextColor(mActivity.getResources().getColor(R.color.black));
			}
			
			// handle org message
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mSelectedOrgMessage = item;
					if (!Util.isEmpty(item.getUrl_path())) {
						//处理
						if(mSelectedOrgMessage.getIs_read().equals("N")){
							// The mark-read request is only started here. The web page opens right
							// away, without waiting for the server's answer.
							handleOrgMessage(MESSAGE_OP_DEFAULT);
						}
						
						Intent intent = new Intent(mActivity, WebView_Test.class);
						intent.putExtra("web_url", mSelectedOrgMessage.getUrl_path());
						mActivity.startActivity(intent);	
						return;
					}
					
					if (item.getOrg_message_action().equals(ORG_APPLY_MESSAGE)) { //申请
						Intent intent = new Intent(mActivity, HandleApplyDialog.class);
						intent.putExtra("org_id", mOrg_id);
						intent.putExtra("org_msg_id", mSelectedOrgMessage.getOrg_message_id());
						intent.putExtra("org_message_type", mSelectedOrgMessage.getOrg_message_action());
						intent.putExtra("org_msg_content", mSelectedOrgMessage.getOrg_message_content());
						
						mActivity.startActivity(intent);	
						return;
					}
					
					showDialog();
				}
			});
			return convertView;
		}

		private class Holder {
			TextView tv_message_title;
			TextView tv_message_time;
			TextView tv_message_content;
		}
	}

	/**
	 * Sends the chosen handle code for the selected message under mOrg_id, behind a progress
	 * dialog the user cannot cancel. Only on success is the message set to "Y" and saved locally;
	 * on error it stays unread and the server's message is shown.
	 */
	private void handleOrgMessage(final String org_message_handle) {
		System.out.println("--------handleOrgMessage---------->>" + org_message_handle);
		String org_id = mOrg_id;
		String org_message_id = mSelectedOrgMessage.getOrg_message_id();
		String org_message_type = mSelectedOrgMessage.getOrg_message_action();
		MyProgressDialog pd = new MyProgressDialog(mActivity, mActivity.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.handleOrgMessage(org_id, org_message_id, org_message_handle,org_message_type,
				new HandleOrgMessageListener() {
					@Override
					public void onSuccess(String code, String msg) {
						mSelectedOrgMessage.setIs_read("Y");
						mOrgMessageService.updateOrgMessage(mSelectedOrgMessage);

						pd.dismiss();
						
						// A toast with the server's reply appears only for join or reject, not for
						// a silent mark-read.
						if (!org_message_handle.equals(MESSAGE_OP_DEFAULT)) {// 接受加入/拒绝加入
							Util.showToast(msg, mActivity);
						}
						
						hideDialog();
						
						// After an invitation is answered, the content area is made visible again.
						if(mSelectedOrgMessage.getOrg_message_action().equals(ORG_MESSAGE)){
							showContentView();
						}
						
					}

					@Override
					public void onError(String code, String msg) {
						pd.dismiss();
						Util.showToast(msg, mActivity);
					}

					@Override
					public void onTokenExpired() {
						// Logs in again with the stored name and password, then retries with the
						// same handle code. If that login fails, the token, name and password are
						// saved as empty strings and ActivityLogin replaces this screen.
						pd.dismiss();

						final String login_name = VehicleManagerWebService.getLoginName();
						final String login_password = VehicleManagerWebService.getPassword();
						// login
						final MyProgressDialog pd1 = new MyProgressDialog(mActivity,
								getResources().getString(R.string.logining));
						pd1.setCancelable(false);
						pd1.show();
						VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
							@Override
							public void onSuccess(String code, String msg, AccessToken data) {
								Util.showToast(getString(R.string.login_success), mActivity);
								pd1.dismiss();
								handleOrgMessage(org_message_handle);
							}

							@Override
							public void onError(String code, String msg) {
								Util.showToast(msg, mActivity);
								pd1.dismiss();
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

	/**
	 * Returns the index of the first item on the last page of 10. For 25 items, temp is 5 and pos
	 * is 25 - 5 = 20. For 30 items, temp is 0 and pos is 30 - 10 = 20. It is only called with a
	 * non-empty list; a size of 0 would give -10.
	 */
	private int computeListViewSelectedPos(int listSize) {
		int temp = listSize % 10;
		int pos;
		if (temp == 0) {
			pos = (listSize - 10 + 1) - 1;
		} else {
			pos = (listSize - temp + 1) - 1;
		}
		return pos;
	}

	private void updateOrgMessageAppearance() {
		if (mOrgMessageList.isEmpty()) {
			rl_org_message_list.setVisibility(View.GONE);
		} else {
			rl_org_message_list.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
			// Scrolls so that the start of the most recently loaded page of 10 is in view.
			int pos = computeListViewSelectedPos(mOrgMessageList.size());
			lv_org_message.smoothScrollToPosition(pos);
			// The is_end flag of the last listed message decides the "more" button. "Y" or null
			// hides it; any other value shows it.
			if (!((mOrgMessageList.get(mOrgMessageList.size() - 1).getIs_end()) == null)) {
				if (mOrgMessageList.get(mOrgMessageList.size() - 1).getIs_end().equals("Y")) {
					btn_more.setVisibility(View.GONE);
				} else {
					btn_more.setVisibility(View.VISIBLE);
				}
			} else {
				btn_more.setVisibility(View.GONE);
			}
		}
	}
	
	private void showContentView(){
		rl_content.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads the first page: an empty last_message_id and 10 messages. On success, the stored
	 * messages for org_message_action are deleted before saving, so the local table holds just
	 * this page. On error, the list is rebuilt from what is already stored.
	 */
	public void getOrgMessageList() {
		String last_message_id = "";
		String request_message_number = "10";
		MyProgressDialog pd = new MyProgressDialog(mActivity, mActivity.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getOrgMessageList(last_message_id, request_message_number,
				org_message_action, new GetOrgMessageListListener() {
					@Override
					public void onSuccess(String code, String msg, List<OrgMessageInfo> data) {
						pd.dismiss();
						// save to db
						mOrgMessageService.deleteAllOrgMessage(org_message_action);
						mOrgMessageService.saveServerOrgMessageList2Db(data);
						mList = mOrgMessageService.getOrgMessageListOrderByTimeD();
						setAdapterListSys();
						updateOrgMessageAppearance();
					}

					@Override
					public void onError(String code, String msg) {
						pd.dismiss();
						Util.showToast(msg, mActivity);
						mList = mOrgMessageService.getOrgMessageListOrderByTimeD();
						setAdapterListSys();
						updateOrgMessageAppearance();
					}

					@Override
					public void onTokenExpired() {
						pd.dismiss();
						final String login_name = VehicleManagerWebService.getLoginName();
						final String login_password = VehicleManagerWebService.getPassword();
						// login
						final MyProgressDialog pd1 = new MyProgressDialog(mActivity,
								getResources().getString(R.string.logining));
						pd1.setCancelable(false);
						pd1.show();
						VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
							@Override
							public void onSuccess(String code, String msg, AccessToken data) {
								Util.showToast(getString(R.string.login_success), mActivity);
								pd1.dismiss();
								// Retries the first-page load after a fresh login succeeds.
								getOrgMessageList();
							}

							@Override
							public void onError(String code, String msg) {
								Util.showToast(msg, mActivity);
								pd1.dismiss();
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
	
	/**
	 * Rebuilds mOrgMessageList from mList in the same order, leaving out action 4001 messages.
	 */
	private void setAdapterListSys(){
		mOrgMessageList.clear();
		// 排除 ORG_NOTIFICATION_MESSAGE 类型的消息
		for (int i = 0; i < mList.size(); i++) {
			if (!mList.get(i).getOrg_message_action().equals(ORG_NOTIFICATION_MESSAGE)) {
				mOrgMessageList.add(mList.get(i));
			}
		}
	}

	/**
	 * Loads the next page. The id of the last message in the filtered local list is sent as the
	 * cursor. New messages are added to the database without deleting the existing ones. With an
	 * empty list the cursor is empty, so the request matches a first-page request but keeps the
	 * stored data.
	 */
	public void getOrgMessageList2() {
		String last_message_id = "";
		String request_message_number = "10";
			
		mList = mOrgMessageService.getOrgMessageListOrderByTimeD();
		setAdapterListSys();
		
		if (!mOrgMessageList.isEmpty()) {
			last_message_id = mOrgMessageList.get(mOrgMessageList.size() - 1).getOrg_message_id();
		} 
		
		MyProgressDialog pd = new MyProgressDialog(mActivity, mActivity.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getOrgMessageList(last_message_id, request_message_number,
				org_message_action, new GetOrgMessageListListener() {
					@Override
					public void onSuccess(String code, String msg, List<OrgMessageInfo> data) {
						// save to db
						mOrgMessageService.saveServerOrgMessageList2Db(data);
						pd.dismiss();
						mList = mOrgMessageService.getOrgMessageListOrderByTimeD();
						setAdapterListSys();

						updateOrgMessageAppearance();
					}

					@Override
					public void onError(String code, String msg) {
						pd.dismiss();
						Util.showToast(msg, mActivity);
						mList = mOrgMessageService.getOrgMessageListOrderByTimeD();
						setAdapterListSys();
						updateOrgMessageAppearance();
					}

					@Override
					public void onTokenExpired() {
						pd.dismiss();
						final String login_name = VehicleManagerWebService.getLoginName();
						final String login_password = VehicleManagerWebService.getPassword();
						// login
						final MyProgressDialog pd1 = new MyProgressDialog(mActivity,
								getResources().getString(R.string.logining));
						pd1.setCancelable(false);
						pd1.show();
						VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
							@Override
							public void onSuccess(String code, String msg, AccessToken data) {
								Util.showToast(getString(R.string.login_success), mActivity);
								pd1.dismiss();
								// Retries the next-page load after re-login. The cursor is read
								// again from the database at that time.
								getOrgMessageList2();
							}

							@Override
							public void onError(String code, String msg) {
								Util.showToast(msg, mActivity);
								pd1.dismiss();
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

	// /////////////////////////// result ////////////////////////////////////////
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with request code 0 and RESULT_OK closes this screen; every other result is
		// ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				mActivity.finish();
				break;

			default:
				break;
			}
		}
	}
}
