/*
 * Shows the signed-in user's organisation state and organisation messages, and lets the user act
 * on them. On each resume with a stored token, it fetches vehicles, then organisations, then
 * (depending on the first organisation's status) a page of messages. Each step writes server data
 * into the local database through its service and reads it back for display, falling back to the
 * local copy when the request fails. Every web call shares the same expired-token handling: log in
 * again with the stored name and password, then retry the same call. The message list, its
 * adapter, the detail overlay and mSelectedOrgMessage all share the same list and selection
 * fields.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.App;
import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.OrgInfo;
import com.fenvoria.vehiclemanager.bean.OrgMessageInfo;
import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.db.bean.Org;
import com.fenvoria.vehiclemanager.db.bean.OrgMessage;
import com.fenvoria.vehiclemanager.db.bean.Task;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.service.OrgMessageService;
import com.fenvoria.vehiclemanager.db.service.OrgService;
import com.fenvoria.vehiclemanager.db.service.TaskAttachmentService;
import com.fenvoria.vehiclemanager.db.service.TaskService;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.ApplyToCreateOrgListener;
import com.fenvoria.vehiclemanager.webservice.CancelApplyOrgListener;
import com.fenvoria.vehiclemanager.webservice.GetOrgListListener;
import com.fenvoria.vehiclemanager.webservice.GetOrgMessageListListener;
import com.fenvoria.vehiclemanager.webservice.GetVehicleListListener;
import com.fenvoria.vehiclemanager.webservice.HandleOrgMessageListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.List;

public class ActivityMsgSystem extends Activity{

	private Activity mActivity;
	private Button btn_bar_back;
	private RelativeLayout rl_content, rl_org_message_list;
	/**
	 * Backing list for MyAdapter: mList with ORG_NOTIFICATION_MESSAGE entries removed. Rebuilt
	 * only by setAdapterListSys, so the adapter must be notified after each rebuild.
	 */
	private List<OrgMessage> mOrgMessageList = new ArrayList<OrgMessage>();
	/**
	 * Full message list as last read from the database, before filtering.
	 */
	private List<OrgMessage> mList = new ArrayList<OrgMessage>();
	private List<Task> mTaskList, mNewTaskList;
	/**
	 * Organisations read back from the database after a fetch. Only element 0 is ever examined,
	 * for its status, name and id.
	 */
	private List<Org> mOrgList = new ArrayList<Org>();
	private ListView lv_org_message;
	private Button btn_more;
	private RelativeLayout rl_detail_bg;
	private TextView tv_message_title, tv_message_content;
	private Button btn_message_ok, btn_message_reject;
	private OrgService mOrgService;
	private VehicleService mVehicleService;
	private TaskService mTaskService;
	private TaskAttachmentService mTaskAttachmentService;
	private OrgMessageService mOrgMessageService;
	/**
	 * Message the user last tapped in the list. It is read by the detail overlay, its buttons and
	 * handleOrgMessage, and it is null until the first tap.
	 */
	private OrgMessage mSelectedOrgMessage;
	private List<OrgMessage> mUnreadOrgMessageList;
	private Button btn_org_setting;
	private RelativeLayout rl_no_org, rl_no_org_with_apply, rl_org;
	private TextView tv_apply_1;
	private Button btn_cancel_apply_org, btn_join_org;
	/**创建组织对话框*/
	private RelativeLayout rl_detail_bg_create;
	private Button btn_dialog_cancel, btn_dialog_ok;
	private EditText et_name_create;

	/**
	 * Action codes compared against OrgMessage.getOrg_message_action(). They choose which buttons
	 * the detail overlay shows and whether a tap opens HandleApplyDialog.
	 */
	private static final String NORMAL_MESSAGE = "1001";
	private static final String ORG_MESSAGE = "2001";
	private static final String ORG_APPLY_MESSAGE = "3001";
	private static final String ORG_NOTIFICATION_MESSAGE = "4001";
	
	/**
	 * Handle codes passed as org_message_handle to handleOrgMessage by the accept and reject
	 * buttons.
	 */
	private static final String ORG_MESSAGE_JOIN = "200101";//加入组织
	private static final String ORG_MESSAGE_REJECT = "200102";//不加入组织
	/**
	 * Sent when the overlay is dismissed on an unread message. The server call then only marks it
	 * read, and the success toast is suppressed.
	 */
	private static final String MESSAGE_OP_DEFAULT = "";//用户没有直接对通知消息进行操作
	
	private static final String ORG_MESSAGE_JOIN_APPLY = "300101";//同意创建组织
	private static final String ORG_MESSAGE_REJECT_REJECT = "300102";//拒绝创建组织
	
	/**
	 * Comma-joined filter, "1001,2001,3001,5001", sent with every message fetch and used to scope
	 * the local delete. ORG_NOTIFICATION_MESSAGE is not in it, yet setAdapterListSys still filters
	 * that code out locally.
	 */
	private String org_message_action = NORMAL_MESSAGE+","+ORG_MESSAGE+","+ORG_APPLY_MESSAGE+","+"5001";

	/**
	 * Status codes compared only against Org.getStatus() in updateOrgAppearance, never against
	 * message actions, even though values are shared with the message codes.
	 */
	private static final String ORG_STATUS_INVITING = "1001";// 邀请加入
	private static final String ORG_STATUS_OK = "1002";// 已加入;
	private static final String ORG_STATUS_APPLYING = "1003";//申请加入
	
	private String mUserName, mPassword;
	private String msg_title = "系统消息";
	private List<Vehicle> mUnBindVehicleList = new ArrayList<Vehicle>();
	private String mVehicleIds;
	
	/**
	 * First step of the refresh chain. It hides every organisation panel so nothing stale shows
	 * while loading, then stores the fetched vehicles. Both success and error continue to
	 * getOrgList, so a failed vehicle fetch never blocks the organisation view.
	 */
	private void getVehicleList() {
		final MyProgressDialog pd = new MyProgressDialog(mActivity,
				this.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		// 隐藏管理组织按钮
		btn_org_setting.setVisibility(View.GONE);
		// 隐藏申请加入组织界面
		rl_no_org.setVisibility(View.GONE);
		rl_no_org_with_apply.setVisibility(View.GONE);
		rl_org.setVisibility(View.GONE);
		rl_org_message_list.setVisibility(View.GONE);
		VehicleManagerWebService.getVehicleList(new GetVehicleListListener() {

			@Override
			public void onSuccess(String code, String msg,
					List<VehicleInfo> data) {
				/** 将获取到的车辆列表信息保存到数据库 **/
				mVehicleService.saveServerVehicleInfoList2DB(data);
				/** 关闭进度条 **/
				pd.dismiss();
				/** 获取用户已经加入的组织列表信息 **/
				getOrgList();
			}

			@Override
			public void onError(String code, String msg) {
				/** 关闭进度条 **/
				pd.dismiss();
				/** 显示获取车辆列表信息错误信息 **/
				Util.showToast(msg, mActivity);
				/** 获取用户已经加入的组织列表信息 **/
				getOrgList();
			}

			// Expired-token path, repeated in every web call below: close the first dialog, log in
			// again with the stored credentials under a new dialog, then re-run this method on
			// success.
			@Override
			public void onTokenExpired() {
				/** 关闭进度条 **/
				pd.dismiss();
				/** 登录失效，重新登录 **/
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				/** 显示登录提示及进度条 **/
				final MyProgressDialog pd = new MyProgressDialog(mActivity,
						ActivityMsgSystem.this.getResources().getString(
								R.string.logining));
				pd.setCancelable(false);
				pd.show();
				VehicleManagerWebService.login(login_name, login_password,
						new LoginListener() {
							@Override
							public void onSuccess(String code, String msg,
									AccessToken data) {
								/** 提示登录成功 **/
								Util.showToast(
										ActivityMsgSystem.this
												.getString(R.string.login_success),
										mActivity);
								/** 关闭进度条 **/
								pd.dismiss();
								/** 重新获取车辆信息 **/
								getVehicleList();
							}

							@Override
							public void onError(String code, String msg) {
								/** 显示登录错误信息 **/
								Util.showToast(msg, mActivity);
								/** 关闭进度条 **/
								pd.dismiss();
								/** 清楚信息 **/
								VehicleManagerWebService.saveToken("");
								VehicleManagerWebService.saveLoginName("");
								VehicleManagerWebService.savePassword("");
								/** 跳转到登录界面 **/
								Intent in = new Intent(mActivity,
										ActivityLogin.class);
								mActivity.startActivity(in);
								mActivity.finish();
							}
						});
			}

		});
	}
	
	/**
	 * Replaces the local organisation table with the server list. It then reloads mOrgList from
	 * the database in both success and error cases, so updateOrgAppearance always works from the
	 * database copy.
	 */
	public void getOrgList() {
		final MyProgressDialog pd = new MyProgressDialog(mActivity,mActivity
				.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		
		VehicleManagerWebService.getOrgList(new GetOrgListListener() {

			@Override
			public void onSuccess(String code, String msg,
					List<OrgInfo> data) {
				// 更新数据库中的组织信息 ，先清空所有 ，再添加
				mOrgService.emptyAndSaveServerOrgList2Db(data);
				/** 关闭进度条 **/
				pd.dismiss();
				// Read back from the database, not from data, so the screen matches what
				// emptyAndSaveServerOrgList2Db stored.
				mOrgList = mOrgService.getAllOrg();
				updateOrgAppearance();
			}
			
			@Override
			public void onError(String code, String msg) {
				/** 关闭进度条 **/
				pd.dismiss();
				/** 显示获取组织列表信息错误信息 **/
				Util.showToast(msg, mActivity);
				// 从本地获取组织列表信息
				mOrgList = mOrgService.getAllOrg();
				updateOrgAppearance();
			}

			@Override
			public void onTokenExpired() {
				/** 关闭进度条 **/
				pd.dismiss();
				/** 登录失效，重新登录 **/
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				/** 显示登录提示及进度条 **/
				final MyProgressDialog pd = new MyProgressDialog(mActivity,
						ActivityMsgSystem.this.getResources().getString(
								R.string.logining));
				pd.setCancelable(false);
				pd.show();
				VehicleManagerWebService.login(login_name, login_password,
					new LoginListener() {
					@Override
					public void onSuccess(String code, String msg,
							AccessToken data) {
						/** 提示登录成功 **/
						Util.showToast(
								ActivityMsgSystem.this
										.getString(R.string.login_success),
										mActivity);
						/** 关闭进度条 **/
						pd.dismiss();
						/** 重新获取组织列表 **/
						getOrgList();
					}

					@Override
					public void onError(String code, String msg) {
						/** 显示登录错误信息 **/
						Util.showToast(msg, mActivity);
						/** 关闭进度条 **/
						pd.dismiss();
						/** 清楚信息 **/
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						/** 跳转到登录界面 **/
						Intent in = new Intent(mActivity,
								ActivityLogin.class);
						mActivity.startActivity(in);
						mActivity.finish();
					}
				});
			}
		});
	}
	
	/**
	 * 同意加入组织或不同意加入组织
	 * @param org_message_handle
	 */
	private void handleOrgMessage(final String org_message_handle) {
		System.out.println("--------handleOrgMessage---------->>"+org_message_handle);
		final String org_id = "";
		// Assumes a message has been tapped. A null mSelectedOrgMessage throws here, before any
		// dialog is shown.
		final String org_message_id = mSelectedOrgMessage.getOrg_message_id();
		final String org_message_type = mSelectedOrgMessage.getOrg_message_action();
		
		/** 显示进度条 **/
		final MyProgressDialog pd = new MyProgressDialog(mActivity,mActivity
				.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		// The message type sent is the selected message's own action code, and org_id is sent as
		// an empty string.
		VehicleManagerWebService.handleOrgMessage(org_id, org_message_id, org_message_handle, org_message_type, 
			new HandleOrgMessageListener() {

				@Override
				public void onSuccess(String code, String msg) {
					//将消息改为已经阅读
					mSelectedOrgMessage.setIs_read("Y");
					// Read state is persisted only after the server accepts the request, so a
					// failed call leaves the message unread and in black text.
					mOrgMessageService.updateOrgMessage(mSelectedOrgMessage);
					
					/** 关闭进度条 **/
					pd.dismiss();
					// 提示加入组织成功
					if(!org_message_handle.equals(MESSAGE_OP_DEFAULT)) {
						Util.showToast(msg,mActivity);
					}
					// hideDialog also notifies the adapter, which redraws the item in the grey
					// read colour.
					hideDialog();
					//邀请加入组织消息,重新请求组织列表
					if(mSelectedOrgMessage.getOrg_message_action().equals(ORG_MESSAGE)) {
						// Answering an invitation may change membership, so the organisation list
						// is fetched again and the panels are re-chosen.
						showContentView();
						getOrgList();
					}
				}

				// On failure the overlay stays open with its buttons, so the user can retry.
				@Override
				public void onError(String code, String msg) {
					/** 关闭进度条 **/
					pd.dismiss();
					/** 显示错误信息 **/
					Util.showToast(msg, mActivity);
				}

				@Override
				public void onTokenExpired() {
					/** 关闭进度条 **/
					pd.dismiss();
					/** 登录失效，重新登录 **/
					String login_name = VehicleManagerWebService.getLoginName();
					String login_password = VehicleManagerWebService.getPassword();
					/** 显示登录提示及进度条 **/
					final MyProgressDialog pd = new MyProgressDialog(mActivity,
							ActivityMsgSystem.this.getResources().getString(
									R.string.logining));
					pd.setCancelable(false);
					pd.show();
					VehicleManagerWebService.login(login_name, login_password,
						new LoginListener() {
						@Override
						public void onSuccess(String code, String msg,
								AccessToken data) {
							/** 提示登录成功 **/
							Util.showToast(
									ActivityMsgSystem.this
											.getString(R.string.login_success),
											mActivity);
							/** 关闭进度条 **/
							pd.dismiss();
							/** 重新 **/
							handleOrgMessage(org_message_handle);
						}

						@Override
						public void onError(String code, String msg) {
							/** 显示登录错误信息 **/
							Util.showToast(msg, mActivity);
							/** 关闭进度条 **/
							pd.dismiss();
							/** 清楚信息 **/
							VehicleManagerWebService.saveToken("");
							VehicleManagerWebService.saveLoginName("");
							VehicleManagerWebService.savePassword("");
							/** 跳转到登录界面 **/
							Intent in = new Intent(mActivity,
									ActivityLogin.class);
							mActivity.startActivity(in);
							mActivity.finish();
						}
					});
				}
		});
	}
	
	/**
	 * 获取新的组织消息
	 */
	public void getOrgMessageList() {
		// An empty last_message_id asks for the first page, which is why success below wipes local
		// messages first.
		String last_message_id = "";
		// Page size of 10, which computeListViewSelectedPos also assumes when choosing the scroll
		// target.
		String request_message_number = "10";// 每次请求10条
		final MyProgressDialog pd = new MyProgressDialog(mActivity,mActivity
				.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();

		VehicleManagerWebService.getOrgMessageList(last_message_id,
				request_message_number, org_message_action,
				new GetOrgMessageListListener() {

					@Override
					public void onSuccess(String code, String msg,
							List<OrgMessageInfo> data) {
						//删除所有消息
						mOrgMessageService.deleteAllOrgMessage(org_message_action);
						// 保存新请求到的组织消息到数据库中
						mOrgMessageService.saveServerOrgMessageList2Db(data);
						// 关闭进度条
						pd.dismiss();
						// The local table now holds only this first page. mList is taken from the
						// database and then filtered into the adapter list.
						mList = mOrgMessageService.getOrgMessageListOrderByTimeD();
						setAdapterListSys();
						// Unread messages are kept in a field but are not used for display by any
						// method here.
						mUnreadOrgMessageList = mOrgMessageService.getUnreadOrgMessageList();
						updateOrgMessageAppearance();
						
					}
					
					@Override
					public void onError(String code, String msg) {
						// 关闭进度条
						pd.dismiss();
						Util.showToast(msg, mActivity);
						// On failure the screen falls back to whatever messages are already stored
						// locally.
						mList = mOrgMessageService.getOrgMessageListOrderByTimeD();
						setAdapterListSys();
						mUnreadOrgMessageList = mOrgMessageService.getUnreadOrgMessageList();
						updateOrgMessageAppearance();
					}
					
					@Override
					public void onTokenExpired() {
						pd.dismiss();// 关闭进度条
						String login_name = VehicleManagerWebService.getLoginName();
						String login_password = VehicleManagerWebService.getPassword();
						/** 提示登录及进度条 **/
						final MyProgressDialog pd = new MyProgressDialog(mActivity,ActivityMsgSystem.this
								.getResources().getString(R.string.logining));
						pd.setCancelable(false);
						pd.show();
						VehicleManagerWebService.login(login_name, login_password,
							new LoginListener() {
							@Override
							public void onSuccess(String code, String msg,
									AccessToken data) {
								/** 提示登录成功 **/
								Util.showToast(ActivityMsgSystem.this.getString(R.string.login_success),mActivity);
								pd.dismiss();// 关闭进度条
								getOrgMessageList();//重新登录成功，重新请求组织消息列表
							}
							@Override
							public void onError(String code, String msg) {
								/** 显示登录错误信息 **/
								Util.showToast(msg, mActivity);
								/** 关闭进度条 **/
								pd.dismiss();
								/** 清楚信息 **/
								VehicleManagerWebService.saveToken("");
								VehicleManagerWebService.saveLoginName("");
								VehicleManagerWebService.savePassword("");
								/** 跳转到登录界面 **/
								Intent in = new Intent(mActivity,
										ActivityLogin.class);
								mActivity.startActivity(in);
								mActivity.finish();
							}
						});
					}
		});
	}
	
	/**
	 * 设置适配器数据源
	 */
	private void setAdapterListSys(){
		// Clears and refills in place rather than replacing the object, because MyAdapter reads
		// this same field on every call.
		mOrgMessageList.clear();
		for(int i=0;i<mList.size();i++){
			// Keeps each message whose action is not ORG_NOTIFICATION_MESSAGE, in mList order. For
			// example, actions [1001, 4001, 2001] leave [1001, 2001].
			if(!mList.get(i).getOrg_message_action().equals(ORG_NOTIFICATION_MESSAGE)){
				mOrgMessageList.add(mList.get(i));
			}
		}
	}
	
	/**
	 * 获取剩余的组织消息
	 */
	public void getOrgMessageList2() {
		String last_message_id = "";
		String request_message_number = "10";// 每次请求10条
		// Rebuilds the filtered list from the database first, so the paging cursor reflects what
		// is actually stored.
		mList = mOrgMessageService.getOrgMessageListOrderByTimeD();
		setAdapterListSys();
		if(!mOrgMessageList.isEmpty()) {
			// The cursor is the id of the last displayed message. With an empty list it stays
			// empty and the request behaves like a first-page fetch.
			last_message_id = mOrgMessageList.get(mOrgMessageList.size()-1).getOrg_message_id();
		}
		final MyProgressDialog pd = new MyProgressDialog(mActivity,mActivity
				.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getOrgMessageList(last_message_id,
				request_message_number, org_message_action,
				new GetOrgMessageListListener() {

					@Override
					public void onSuccess(String code, String msg,
							List<OrgMessageInfo> data) {
						// 保存新请求到的组织消息到数据库中
						mOrgMessageService.saveServerOrgMessageList2Db(data);
						// 关闭进度条
						pd.dismiss();
						// Unlike getOrgMessageList, nothing is deleted, so the new page is added
						// to the stored messages.
						mList = mOrgMessageService.getOrgMessageListOrderByTimeD();
						setAdapterListSys();
						mUnreadOrgMessageList = mOrgMessageService.getUnreadOrgMessageList();
						updateOrgMessageAppearance();
					}

					@Override
					public void onError(String code, String msg) {
						// 关闭进度条
						pd.dismiss();
						Util.showToast(msg, mActivity);
						mList = mOrgMessageService.getOrgMessageListOrderByTimeD();
						setAdapterListSys();
						mUnreadOrgMessageList = mOrgMessageService.getUnreadOrgMessageList();
						updateOrgMessageAppearance();
					}
					@Override
					public void onTokenExpired() {
						pd.dismiss();// 关闭进度条
						String login_name = VehicleManagerWebService.getLoginName();
						String login_password = VehicleManagerWebService.getPassword();
						/** 提示登录及进度条 **/
						final MyProgressDialog pd = new MyProgressDialog(mActivity,ActivityMsgSystem.this
								.getResources().getString(R.string.logining));
						pd.setCancelable(false);
						pd.show();
						VehicleManagerWebService.login(login_name, login_password,
							new LoginListener() {
							@Override
							public void onSuccess(String code, String msg,
									AccessToken data) {
								/** 提示登录成功 **/
								Util.showToast(ActivityMsgSystem.this
										.getString(R.string.login_success),mActivity);
								pd.dismiss();// 关闭进度条
								getOrgMessageList2();//重新登录成功，重新请求组织消息列表
							}
							@Override
							public void onError(String code, String msg) {
								/** 显示登录错误信息 **/
								Util.showToast(msg, mActivity);
								/** 关闭进度条 **/
								pd.dismiss();
								/** 清楚信息 **/
								VehicleManagerWebService.saveToken("");
								VehicleManagerWebService.saveLoginName("");
								VehicleManagerWebService.savePassword("");
								/** 跳转到登录界面 **/
								Intent in = new Intent(mActivity,
										ActivityLogin.class);
								mActivity.startActivity(in);
								mActivity.finish();
							}
						});
					}
		});
	}
	
	/**
	 * 请求取消申请加入组织
	 */
	private void cancelApplyOrg() {
		// Cancels the application for the first organisation. It depends on mOrgList holding at
		// least one entry and throws IndexOutOfBoundsException when it is empty.
		String org_id = mOrgList.get(0).getOrg_id();
		final MyProgressDialog pd = new MyProgressDialog(mActivity,
				getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.cancelApplyOrg(org_id, new CancelApplyOrgListener() {
			
			@Override
			public void onSuccess(String code, String msg) {
				/** 关闭进度条 **/
				pd.dismiss();
				/** 显示提示信息 **/
				Util.showToast(msg, mActivity);
				//隐藏管理组织按钮
				btn_org_setting.setVisibility(View.GONE);
				//显示申请加入组织界面
				rl_no_org.setVisibility(View.VISIBLE);
				// The join prompt stays visible only when the "msg" preference equals "union".
				// Otherwise no organisation panel remains shown.
				if(!App.instance.mPreference.getString("msg", "").equals("union")){
					rl_no_org.setVisibility(View.GONE);
				}
				rl_no_org_with_apply.setVisibility(View.GONE);
				rl_org.setVisibility(View.GONE);
			}
			
			@Override
			public void onError(String code, String msg) {
				/** 关闭进度条 **/
				pd.dismiss();
				/** 显示取消申请加入组织接口错误信息 **/
				Util.showToast(msg, mActivity);
			}
			
			@Override
			public void onTokenExpired() {
				/** 关闭进度条 **/
				pd.dismiss();
				/** 登录失效，重新登录 **/
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				/** 显示登录提示及进度条 **/
				final MyProgressDialog pd = new MyProgressDialog(mActivity,
						ActivityMsgSystem.this.getResources().getString(
								R.string.logining));
				pd.setCancelable(false);
				pd.show();
				VehicleManagerWebService.login(login_name, login_password,
					new LoginListener() {
					@Override
					public void onSuccess(String code, String msg,
							AccessToken data) {
						/** 提示登录成功 **/
						Util.showToast(
								ActivityMsgSystem.this
										.getString(R.string.login_success),
										mActivity);
						/** 关闭进度条 **/
						pd.dismiss();
						/** 重新 **/
						cancelApplyOrg();
					}

					@Override
					public void onError(String code, String msg) {
						/** 显示登录错误信息 **/
						Util.showToast(msg, mActivity);
						/** 关闭进度条 **/
						pd.dismiss();
						/** 清楚信息 **/
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						/** 跳转到登录界面 **/
						Intent in = new Intent(mActivity,
								ActivityLogin.class);
						mActivity.startActivity(in);
						mActivity.finish();
					}
				});
			}
		});
	}
	
	/**
	 * 更新组织
	 * 当创建组织以接受后,不显示申请信息
	 */
	private void updateOrgAppearance(){
		// Picks one panel from the first organisation's status. Empty list shows the join prompt
		// (only under the "union" preference). APPLYING shows the pending-application panel with
		// the organisation name. OK shows the organisation panel and manage button. INVITING shows
		// the organisation panel only. Any other status hides all panels.
		if (mOrgList.isEmpty()) {
			// 隐藏管理组织按钮
			btn_org_setting.setVisibility(View.GONE);
			rl_no_org.setVisibility(View.VISIBLE);
			if(!App.instance.mPreference.getString("msg", "").equals("union")){
				rl_no_org.setVisibility(View.GONE);
			}
			rl_no_org_with_apply.setVisibility(View.GONE);
			rl_org.setVisibility(View.GONE);
		}else if(mOrgList.get(0).getStatus().equals(ActivityMsgSystem.ORG_STATUS_APPLYING)){
			//显示申请
			btn_org_setting.setVisibility(View.GONE);
			rl_no_org_with_apply.setVisibility(View.VISIBLE);
			tv_apply_1.setText("您已申请加入"+mOrgList.get(0).getOrg_name());
			rl_no_org.setVisibility(View.GONE);
			rl_org.setVisibility(View.GONE);
		}else if(mOrgList.get(0).getStatus().equals(ActivityMsgSystem.ORG_STATUS_OK)){
			//显示系统消息列表及管理组织按钮
			btn_org_setting.setVisibility(View.VISIBLE);
			rl_no_org.setVisibility(View.GONE);
			rl_no_org_with_apply.setVisibility(View.GONE);
			rl_org.setVisibility(View.VISIBLE);
			// Under the "union" preference, a member goes straight to the manage screen through a
			// simulated click, and no messages are fetched.
			if(App.instance.mPreference.getString("msg", "").equals("union")){
				btn_org_setting.performClick();
			}else {
				getOrgMessageList();
			}
		}else if(mOrgList.get(0).getStatus().equals(ActivityMsgSystem.ORG_STATUS_INVITING)){
			//显示系统消息列表
			btn_org_setting.setVisibility(View.GONE);
			rl_no_org.setVisibility(View.GONE);
			rl_no_org_with_apply.setVisibility(View.GONE);
			rl_org.setVisibility(View.VISIBLE);
			// For an invitation, messages are fetched unless the "union" preference is set, in
			// which case the message list stays hidden.
			if(!App.instance.mPreference.getString("msg", "").equals("union")){
				getOrgMessageList();
			}
		}else {
			btn_org_setting.setVisibility(View.GONE);
			rl_no_org.setVisibility(View.GONE);
			rl_no_org_with_apply.setVisibility(View.GONE);
			rl_org.setVisibility(View.GONE);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The services are created before onCreateView, and view lookup happens here once. Data
		// loading waits for onResume.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_system);
		mActivity = this;
		mOrgService = new OrgService(mActivity);
		mVehicleService = new VehicleService(mActivity);
		mTaskService = new TaskService(mActivity);
		mTaskAttachmentService = new TaskAttachmentService(mActivity);
		mOrgMessageService = new OrgMessageService(mActivity);
		onCreateView();
	}
	
	public void onCreateView() {
		btn_bar_back = (Button) this.findViewById(R.id.btn_bar_back);
		rl_content = (RelativeLayout) this.findViewById(R.id.rl_content);
		
		rl_org_message_list = (RelativeLayout) this.findViewById(R.id.rl_org_message_list);
		lv_org_message = (ListView) this.findViewById(R.id.lv_org_message);
		btn_more = (Button) this.findViewById(R.id.btn_more);
		rl_detail_bg = (RelativeLayout) this.findViewById(R.id.rl_detail_bg);
		tv_message_title = (TextView) this.findViewById(R.id.tv_message_title);
		tv_message_content = (TextView) this.findViewById(R.id.tv_message_content);
		btn_message_ok = (Button) this.findViewById(R.id.btn_message_ok);
		btn_message_reject = (Button) this.findViewById(R.id.btn_message_reject);
		btn_org_setting = (Button) this.findViewById(R.id.btn_org_setting);
		rl_no_org = (RelativeLayout) this.findViewById(R.id.rl_no_org);
		rl_no_org_with_apply = (RelativeLayout) this.findViewById(R.id.rl_no_org_with_apply);
		tv_apply_1 = (TextView) this.findViewById(R.id.tv_apply_1);
		btn_cancel_apply_org = (Button) this.findViewById(R.id.btn_cancel_apply_org);
		btn_join_org = (Button) this.findViewById(R.id.btn_join_org);
		rl_org = (RelativeLayout) this.findViewById(R.id.rl_org);
		/*创建组织对话框*/
		rl_detail_bg_create = (RelativeLayout) this.findViewById(R.id.rl_detail_bg_create);
		btn_dialog_cancel = (Button) findViewById(R.id.btn_dialog_cancel);
        btn_dialog_ok = (Button) findViewById(R.id.btn_dialog_ok);
        et_name_create = (EditText) this.findViewById(R.id.et_name_create);
		// The adapter is attached once. Later changes reach the list only through
		// notifyDataSetChanged on this same instance.
		mAdapter = new MyAdapter(mActivity);
		lv_org_message.setAdapter(mAdapter);
		/*创建组织对话框*/
        btn_dialog_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Whatever text is in the field is sent. applyCreateOrg silently ignores an empty
				// name.
				applyCreateOrg(et_name_create.getText().toString());
			}
		});
        btn_dialog_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideCreateDialog();
			}
		});
		btn_bar_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mActivity.finish();
			}
		});
		
		//加入组织
		btn_join_org.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(mActivity,JoinOrgActivity.class);
				startActivity(intent);
			}
		});
		//取消申请加入组织
		btn_cancel_apply_org.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cancelApplyOrg();
			}
		});
		
		//隐藏对话框
		rl_detail_bg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping the overlay background closes it. An unread message other than an
				// invitation is first reported to the server as read, and it closes only if that
				// call succeeds.
				if(mSelectedOrgMessage.getOrg_message_action().equals(ORG_MESSAGE)) {
					hideDialog();
				}else if(mSelectedOrgMessage.getIs_read().equals("Y")) {
					hideDialog();
				}else {
					handleOrgMessage(MESSAGE_OP_DEFAULT);
				}
				System.out.println("---------onClick----------->"+mSelectedOrgMessage.getOrg_message_action());
				
			}
		});
		//同意加入组织
		btn_message_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both buttons are shown only for ORG_MESSAGE, so accept and reject always act on
				// an invitation.
				handleOrgMessage(ORG_MESSAGE_JOIN);
			}
		});
		//拒绝
		btn_message_reject.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				handleOrgMessage(ORG_MESSAGE_REJECT);
			}
		});
		//更多
		btn_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loads the next page after the last displayed message.
				getOrgMessageList2();
				
			}
		});
		//管理组织
		btn_org_setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Chooses the management screen by stored user type: "1001" goes to
				// OrganizationMyOpActivity and "1002" or "1003" go to OrganizationOpActivity, each
				// with the first organisation's id and request code 0. An empty type triggers a
				// fresh organisation fetch instead.
				if (VehicleManagerWebService.getUser_type().equals("1001")) {// 创建人
					Intent intent = new Intent(mActivity,
							OrganizationMyOpActivity.class);
					Bundle b = new Bundle();
					b.putString("org_id", mOrgList.get(0).getOrg_id());
					intent.putExtras(b);
					startActivityForResult(intent, 0);
				} else if (VehicleManagerWebService.getUser_type().equals(
						"1002")
						|| VehicleManagerWebService.getUser_type().equals(
								"1003")) {
					Intent intent = new Intent(mActivity,
							OrganizationOpActivity.class);
					Bundle b = new Bundle();
					b.putString("org_id", mOrgList.get(0).getOrg_id());
					intent.putExtras(b);
					startActivityForResult(intent, 0);
				} else if (Util.isEmpty(VehicleManagerWebService.getUser_type())) {
					getOrgList();
				}
			}
		});
	}
	
	/**申请创建组织成功，隐藏对话框*/
	private void applyCreateOrg(final String orgName) {
		// An empty name returns with no request and no message, and the create dialog stays open.
		if(TextUtils.isEmpty(orgName)){
			return;
		}
		final MyProgressDialog pd = new MyProgressDialog(mActivity,
				getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.applyToCreateOrg(orgName, new ApplyToCreateOrgListener() {
			
			@Override
			public void onSuccess(String code, String msg) {
				/** 关闭进度条 **/
				pd.dismiss();
				// Only success closes the dialog and clears the field. An error leaves both, so
				// the user can correct the name and retry.
				hideCreateDialog();
			}
			
			@Override
			public void onError(String code, String msg) {
				/** 关闭进度条 **/
				pd.dismiss();
				/** 显示申请创建组织错误信息 **/
				Util.showToast(msg, mActivity);
				
			}
			
			@Override
			public void onTokenExpired() {
				/** 关闭进度条 **/
				pd.dismiss();
				/** 登录失效，重新登录 **/
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				/** 显示登录提示及进度条 **/
				final MyProgressDialog pds = new MyProgressDialog(mActivity,
						ActivityMsgSystem.this.getResources().getString(
								R.string.logining));
				pds.setCancelable(false);
				pds.show();
				// The retry reuses the captured orgName, not the current text of the field.
				VehicleManagerWebService.login(login_name, login_password,
					new LoginListener() {
					@Override
					public void onSuccess(String code, String msg,
							AccessToken data) {
						/** 提示登录成功 **/
						Util.showToast(
								ActivityMsgSystem.this
										.getString(R.string.login_success),
										mActivity);
						/** 关闭进度条 **/
						pds.dismiss();
						/** 重新 **/
						applyCreateOrg(orgName);
					}

					@Override
					public void onError(String code, String msg) {
						/** 显示登录错误信息 **/
						Util.showToast(msg, mActivity);
						/** 关闭进度条 **/
						pds.dismiss();
						/** 清楚信息 **/
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						/** 跳转到登录界面 **/
						Intent in = new Intent(mActivity,
								ActivityLogin.class);
						mActivity.startActivity(in);
						mActivity.finish();
					}
				});
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Without a token the screen closes at once. Otherwise the full vehicle, organisation and
		// message chain restarts on every resume, and the adapter list is cleared right after.
		if (TextUtils.isEmpty(VehicleManagerWebService.getToken())) {
			mActivity.finish();
		}else {
			// rl_content is made visible on every resume, and again after an invitation is
			// answered.
			showContentView();
			// 获取用户的车辆列表
			getVehicleList();
		}
		// 清除列表信息
		mOrgMessageList.clear();
	}
	
	/**
	 * Declared here but assigned in onCreateView. Both dialog hide methods and
	 * updateOrgMessageAppearance call it, so they must not run before onCreateView.
	 */
	private MyAdapter mAdapter;

	/**
	 * 显示组织消息详细信息
	 */
	private void showDialog() {
		// Fills the overlay from mSelectedOrgMessage, so the selection must be set first, as the
		// list item click does.
		rl_detail_bg.setVisibility(View.VISIBLE);
		tv_message_title.setText(mSelectedOrgMessage.getOrg_message_title());
		tv_message_content.setText(mSelectedOrgMessage.getOrg_message_content());
		//普通消息不显示按钮
		if(mSelectedOrgMessage.getOrg_message_action().equals(NORMAL_MESSAGE)) {
			btn_message_ok.setVisibility(View.GONE);
			btn_message_reject.setVisibility(View.GONE);
		}else if(mSelectedOrgMessage.getOrg_message_action().equals(ORG_MESSAGE)) {//邀请加入组织消息显示 同意与拒绝按钮
			// Only invitation messages offer accept and reject. Normal, notification and any other
			// action codes show text only.
			btn_message_ok.setVisibility(View.VISIBLE);
			btn_message_reject.setVisibility(View.VISIBLE);
		}else {//通知及其他消息不显示按钮
			btn_message_ok.setVisibility(View.GONE);
			btn_message_reject.setVisibility(View.GONE);
		}
	}
	/** 隐藏组织消息详细信息窗口 **/
	private void hideDialog() {
		// Clears the text so a later showDialog never briefly shows the previous message.
		rl_detail_bg.setVisibility(View.GONE);
		tv_message_title.setText("");
		tv_message_content.setText("");
		mAdapter.notifyDataSetChanged();
	}
	
	/** 显示创建组织对话框 **/
	private void showCreateDialog() {
		rl_detail_bg_create.setVisibility(View.VISIBLE);
	}
	/** 隐藏创建组织对话框 **/
	private void hideCreateDialog() {
		// Clears the entered name so the next opening starts empty.
		rl_detail_bg_create.setVisibility(View.GONE);
		et_name_create.setText("");
		mAdapter.notifyDataSetChanged();
	}
	
	private int computeListViewSelectedPos(int listSize) {
		// Returns the index of the first item on the last page of 10. Size 23 gives mod 3 and
		// position 20. Size 20 gives mod 0 and position 10. Size 10 gives position 0. It is only
		// called with a non-empty list.
		int mod = listSize % 10;
		int pos = 0;
		if (mod == 0) {
			pos = listSize - 10 + 1 - 1;
		}else {
			pos = listSize - mod + 1 - 1;
		}
		return pos;
	}
	/**当有新的组织消息时，更新显示界面*/
	private void updateOrgMessageAppearance() {
		// An empty filtered list hides the whole message section, including the more button.
		if(mOrgMessageList.isEmpty()) {
			rl_org_message_list.setVisibility(View.GONE);
		}else {
			rl_org_message_list.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
			int pos = computeListViewSelectedPos(mOrgMessageList.size());
			// After paging, the list scrolls to where the newest page starts rather than to the
			// end.
			lv_org_message.smoothScrollToPosition(pos);
			// The more button shows only when the last message has a non-null is_end other than
			// "Y". A null is_end hides it, just as "Y" does.
			if(mOrgMessageList.get(mOrgMessageList.size()-1).getIs_end()!= null 
					&& !mOrgMessageList.get(mOrgMessageList.size()-1).getIs_end().equals("Y")) {
				btn_more.setVisibility(View.VISIBLE);
			}else {
				btn_more.setVisibility(View.GONE);
			}
		}
		
	}

	private void showContentView() {
		rl_content.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0, the management screen, with RESULT_OK closes this screen too.
		// Cancelled results leave it open.
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0: // 管理组织
				mActivity.finish();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Renders mOrgMessageList directly, so its size and items always follow that field. Taps
	 * either open HandleApplyDialog or the in-page overlay.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reads the shared list live, so changing it without notifying the adapter makes the
			// count and the drawn rows disagree.
			return mOrgMessageList.size();
		}

		@Override
		public Object getItem(int position) {
			return mOrgMessageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they are not stable once the list is rebuilt or reordered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final OrgMessage item = mOrgMessageList.get(position);
			Holder holder;
			// Reuses recycled rows through the Holder tag. Colours are set in both branches below,
			// so a recycled read row never keeps grey text for an unread message.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.org_message_list_item,
						null);
				holder.tv_message_title = (TextView) convertView
						.findViewById(R.id.tv_message_title);
				holder.tv_message_time = (TextView) convertView
						.findViewById(R.id.tv_message_time);
				holder.tv_message_content = (TextView) convertView
						.findViewById(R.id.tv_message_content);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.tv_message_title.setText(item.getOrg_message_title());
			holder.tv_message_time.setText(item.getUpdate_time());
			// Eight leading spaces indent the first line of the content text.
			holder.tv_message_content.setText("        "+item.getOrg_message_content());
			
			//消息是否已经阅读
			if(item.getIs_read().equals("Y")) {
				// Grey marks messages whose is_read is "Y". Any other value, including a lowercase
				// "y", is drawn in black.
				holder.tv_message_title.setTextColor(mActivity.getResources().getColor(R.color.lightgray));
				holder.tv_message_time.setTextColor(mActivity.getResources().getColor(R.color.lightgray));
				holder.tv_message_content.setTextColor(mActivity.getResources().getColor(R.color.lightgray));
			}else {
				holder.tv_message_title.setTextColor(mActivity.getResources().getColor(R.color.black));
				holder.tv_message_time.setTextColor(mActivity.getResources().getColor(R.color.black));
				holder.tv_message_content.setTextColor(mActivity.getResources().getColor(R.color.black));
			}
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The listener is rebound on every getView, so it always captures the message
					// currently shown in that row.
					mSelectedOrgMessage = item;

					//判断是否为创建组织消息
					if(item.getOrg_message_action().equals(ORG_APPLY_MESSAGE)) {
						// Organisation-creation requests are handled in a separate screen, which
						// receives the message id, action and content, with org_id as an empty
						// string.
						Intent intent=new Intent(mActivity,HandleApplyDialog.class);
						intent.putExtra("org_id", "");
						intent.putExtra("org_msg_id", mSelectedOrgMessage.getOrg_message_id());
						intent.putExtra("org_message_type", mSelectedOrgMessage.getOrg_message_action());
						intent.putExtra("org_msg_content", mSelectedOrgMessage.getOrg_message_content());
						mActivity.startActivity(intent);
					}else {
						// All other actions open the in-page overlay, whose buttons depend on the
						// action.
						showDialog();
					}
				}
			});
			return convertView;
		}

		/**
		 * Caches the three text views of a row so findViewById runs only when a row is first
		 * inflated.
		 */
		private class Holder {
			TextView tv_message_title, tv_message_time, tv_message_content;
		}
	}
}
