/*
 * Shows the user's team area: a vehicle refresh runs first, then the organization list, and the
 * first organization's status picks which panel is visible. An OK status goes on to load
 * organization messages into a list, filtered by org_message_action, and tapping a row opens
 * either an in-page detail panel or a separate apply-handling dialog. Every web call shows a
 * progress dialog that cannot be cancelled. On token expiry each call logs in again with the
 * stored name and password and repeats itself; if that login fails, the stored credentials are
 * cleared and the login screen opens. The host must call setActived(true) before onResume does
 * anything, and onStart must run first because it sets the mActivity used by callbacks and
 * handlers.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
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

/**
 * Holds the list, panel and selection state that the request callbacks and click handlers read and
 * rewrite as the user moves between panels.
 */
public class KeeperFragment extends Fragment{
	/**
	 * Compared only against the first organization's getStatus in updateOrgAppearance.
	 * ORG_STATUS_INVITING and NORMAL_MESSAGE share the same code but are checked against different
	 * fields, so they never collide.
	 */
	private static final String ORG_STATUS_INVITING = "1001";
    private static final String ORG_STATUS_OK = "1002";
    private static final String ORG_STATUS_APPLYING = "1003";
    /**
     * Message action codes read from getOrg_message_action: ORG_APPLY_MESSAGE rows open
     * HandleApplyDialog, ORG_MESSAGE rows show accept and reject buttons, and
     * ORG_NOTIFICATION_MESSAGE decides which subset fills the list.
     */
    private static final String ORG_APPLY_MESSAGE = "3001";
    private static final String ORG_MESSAGE = "2001";
	private static final String ORG_NOTIFICATION_MESSAGE = "4001";
	private static final String NORMAL_MESSAGE = "1001";
	/**
	 * Handle codes sent as org_message_handle to the server; the ok and reject buttons of the
	 * detail panel pass ORG_MESSAGE_JOIN and ORG_MESSAGE_REJECT.
	 */
	private static final String ORG_MESSAGE_JOIN = "200101";
	private static final String ORG_MESSAGE_REJECT = "200102";
	private static final String ORG_MESSAGE_JOIN_APPLY="300101";
	private static final String ORG_MESSAGE_REJECT_REJECT="300102";
	/**
	 * Empty handle sent when an unread message that is not an invitation is closed; it marks the
	 * message read, and handleOrgMessage shows no toast for it.
	 */
	private static final String MESSAGE_OP_DEFAULT="";
	
	private Button btn_org_setting,btn_bar_back,btn_more,btn_message_ok,btn_message_reject,btn_cancel_apply_org,btn_dialog_cancel,btn_dialog_ok;
	private TextView tv_title,tv_apply_1,tv_message_title,tv_message_content,tv_task_count,tv_task_time,tv_task_content,	btn_bar_back2;
	private RelativeLayout rl_no_org,rl_no_org_with_apply,rl_org,rl_org_message_list,rl_detail_bg,rl_task,rl_content,rl_detail_bg_create;
	private RelativeLayout btn_creat_orgs,btn_join_orgs;
	private ListView lv_org_message;
	private MyAdapter mAdapter;
	private EditText et_name_create;
	
	private OrgService mOrgService;
	private VehicleService mVehicleService;
	private TaskService mTaskService;
	private TaskAttachmentService mTaskAttachmentService;
	private OrgMessageService mOrgMessageService;
	
	/**
	 * Backing list of the adapter. It is rebuilt in place by clear() and add() so the adapter
	 * keeps pointing at the same object.
	 */
	private List<OrgMessage> mOrgMessageList = new ArrayList<OrgMessage>();
	/**
	 * Every cached message from the database, newest first; mOrgMessageList is filtered out of it.
	 */
	private List<OrgMessage> mList = new ArrayList<OrgMessage>();
	/**
	 * Refreshed from the database after every message load, whether the load succeeded or failed.
	 */
	private List<OrgMessage> mUnreadOrgMessageList;
	/**
	 * Set when a row is tapped; showDialog, handleOrgMessage and the back button of the detail
	 * panel all read it.
	 */
	private OrgMessage mSelectedOrgMessage;
	private List<Org> mOrgList = new ArrayList<Org>();
	/**
	 * Id of the first organization in mOrgList, sent with message handling requests and passed to
	 * HandleApplyDialog.
	 */
	private String mOrg_id;
	
	/**
	 * Filter sent with every message request and used to choose notices or all other actions;
	 * onResume sets it to ORG_NOTIFICATION_MESSAGE or to the empty string.
	 */
	private String org_message_action = "";
	/**
	 * Title chosen in onResume; updateOrgAppearance either shows it or replaces the team title
	 * with the organization name.
	 */
	private String msg_title="";
	private List<Task> mTaskList;
	private List<Task> mNewTaskList;
	private View rootView;
	private List<Vehicle> mUnBindVehicleList = new ArrayList<Vehicle>();
	private String mVehicleIds;
    private Activity mActivity;
    /**
     * Gate for onResume, so a fragment that is not the active tab makes no requests on resume.
     */
    private boolean mIsActived = false;
    
    public void setActived(boolean isActived){
    	this.mIsActived = isActived;
    }
    public boolean getActived(){
    	return this.mIsActived;
    }
    
    //-------------------- Vehicle ----------------------//
	private void getVehicleList(){
		final MyProgressDialog pd = new MyProgressDialog(getActivity(),getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		
		btn_org_setting.setVisibility(View.GONE);
		rl_no_org.setVisibility(View.GONE);
		rl_no_org_with_apply.setVisibility(View.GONE);
		tv_title.setText("");
        rl_org.setVisibility(View.GONE);
        rl_org_message_list.setVisibility(View.GONE);
        rl_task.setVisibility(View.GONE);
		
		VehicleManagerWebService.getVehicleList(new GetVehicleListListener() {
			
			@Override
			public void onSuccess(String code, String msg, List<VehicleInfo> data) {
				// Server vehicles are written to the local database, and the progress dialog
				// closes before the next request opens its own.
				mVehicleService.saveServerVehicleInfoList2DB(data);
				pd.dismiss();
				getOrgList();
			}
			
			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, getActivity());
				getOrgList();
			}

			@Override
			public void onTokenExpired() {
				pd.dismiss();
				final String login_name = VehicleManagerWebService.getLoginName();
		        final String login_password = VehicleManagerWebService.getPassword();
		        // This dialog shadows the outer pd, so the login callbacks dismiss only the login
		        // dialog.
		        final MyProgressDialog pd = new MyProgressDialog(getActivity(),getResources().getString(R.string.logining));
		        pd.setCancelable(false);
		        pd.show();
		        VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
		        	@Override
		        	public void onSuccess(String code, String msg, AccessToken data) { 
		        		Util.showToast(getString(R.string.login_success),getActivity());
		        		pd.dismiss();
		        		getVehicleList();
		        	}
		        	@Override
		        	public void onError(String code, String msg) {
		        		Util.showToast(msg, getActivity());
		        		pd.dismiss();
		        		VehicleManagerWebService.saveToken("");
		        		VehicleManagerWebService.saveLoginName("");
		        		VehicleManagerWebService.savePassword("");
		        		Intent in = new Intent(mActivity,ActivityLogin.class);
		        		mActivity.startActivity(in);
		        		mActivity.finish();
		        		}
		        	});
				}
		});
	}

    //-----------------------organization---------------------//
	public void getOrgList(){
		final MyProgressDialog pd = new MyProgressDialog(getActivity(),getActivity().getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		
		VehicleManagerWebService.getOrgList(new GetOrgListListener() {
			@Override
			public void onSuccess(String code, String msg,
					List<OrgInfo> data) {
				// Empties and refills the org table, then reads it back, so mOrgList always
				// mirrors the database rather than the raw response.
				mOrgService.emptyAndSaveServerOrgList2Db(data);
				pd.dismiss();
				
				mOrgList = mOrgService.getAllOrg();
				if(mOrgList!=null && mOrgList.size()>0){
					// Only index 0 is ever used, and when the list is empty mOrg_id keeps its
					// previous value.
					mOrg_id = mOrgList.get(0).getOrg_id();
				}
				
				updateOrgAppearance();
			}
			
			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, getActivity());
				
				mOrgList = mOrgService.getAllOrg();
				if(mOrgList!=null && mOrgList.size()>0){
					mOrg_id = mOrgList.get(0).getOrg_id();
				}
				
				updateOrgAppearance();
			}

			@Override
			public void onTokenExpired() {
				pd.dismiss();
				final String login_name = VehicleManagerWebService.getLoginName();
		        final String login_password = VehicleManagerWebService.getPassword();
		        final MyProgressDialog pd = new MyProgressDialog(getActivity(),getResources().getString(R.string.logining));
		        pd.setCancelable(false);
		        pd.show();
		        VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
		        	@Override
		        	public void onSuccess(String code, String msg, AccessToken data) { 
		        		Util.showToast(getString(R.string.login_success),getActivity());
		        		pd.dismiss();
		        		getOrgList();
		        	}
		        	@Override
		        	public void onError(String code, String msg) {
		        		Util.showToast(msg, getActivity());
		        		pd.dismiss();
		        		VehicleManagerWebService.saveToken("");
		        		VehicleManagerWebService.saveLoginName("");
		        		VehicleManagerWebService.savePassword("");
		        		Intent in = new Intent(mActivity,ActivityLogin.class);
		        		mActivity.startActivity(in);
		        		mActivity.finish();
		        		}
		        	});
			}
		});
	}
	
	//-------------------orgMessage---------------------//
	private void handleOrgMessage(final String org_message_handle){
		System.out.println("--------handleOrgMessage---------->>"+org_message_handle);
		// Organization id, message id and action are read now; a retry after re-login calls this
		// method again and reads them afresh.
		final String org_id = mOrg_id;
		final String org_message_id = mSelectedOrgMessage.getOrg_message_id();
		final String org_message_type = mSelectedOrgMessage.getOrg_message_action();
		
		final MyProgressDialog pd = new MyProgressDialog(getActivity(),getActivity().getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.handleOrgMessage(org_id,org_message_id, org_message_handle, org_message_type, new HandleOrgMessageListener() {
			
			@Override
			public void onSuccess(String code, String msg) {
				// Writing the read flag back to the database keeps it after the next reload from
				// the cache.
				mSelectedOrgMessage.setIs_read("Y");
				mOrgMessageService.updateOrgMessage(mSelectedOrgMessage);
				pd.dismiss();
				// The default handle is only a silent mark-as-read, so its server message is not
				// toasted.
				if (!org_message_handle.equals(MESSAGE_OP_DEFAULT)) {
					Util.showToast(msg, getActivity());
				}
				
				hideDialog();
				
				// After an invitation is accepted or rejected, the content area is shown and the
				// org list reloads so the panels follow the server's new status.
				if(mSelectedOrgMessage.getOrg_message_action().equals(ORG_MESSAGE)){
					showContentView();
					getOrgList();
				}
			}
			
			// On error the detail panel stays open, so the user can press the same button again.
			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, getActivity());
			}

			@Override
			public void onTokenExpired() {
				pd.dismiss();
				   final String login_name = VehicleManagerWebService.getLoginName();
			        final String login_password = VehicleManagerWebService.getPassword();
			        final MyProgressDialog pd = new MyProgressDialog(getActivity(),getResources().getString(R.string.logining));
			        pd.setCancelable(false);
			        pd.show();
			        VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
			        	@Override
			        	public void onSuccess(String code, String msg, AccessToken data) { 
			        		Util.showToast(getString(R.string.login_success),getActivity());
			        		pd.dismiss();
			        		handleOrgMessage(org_message_handle);
			        	}
			        	@Override
			        	public void onError(String code, String msg) {
			        		Util.showToast(msg, getActivity());
			        		pd.dismiss();
			        		VehicleManagerWebService.saveToken("");
			        		VehicleManagerWebService.saveLoginName("");
			        		VehicleManagerWebService.savePassword("");
			        		Intent in = new Intent(mActivity,ActivityLogin.class);
			        		mActivity.startActivity(in);
			        		mActivity.finish();
			        		}
			        	});
			}
		});
	}
	
	/**
	 * Loads the first page: an empty last id and a count of 10 ask the server for the newest
	 * messages under the current filter.
	 */
	public void getOrgMessageList(){  //the first time get data
		String last_message_id = "";
		String request_message_number = "10";
		
		final MyProgressDialog pd = new MyProgressDialog(getActivity(),getActivity().getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		
		VehicleManagerWebService.getOrgMessageList(last_message_id, request_message_number,org_message_action, new GetOrgMessageListListener() {

			@Override
			public void onSuccess(String code, String msg,
					List<OrgMessageInfo> data) {
				// Cached messages of this filter are deleted before saving, so a fresh first page
				// replaces the cache instead of merging with older pages.
				mOrgMessageService.deleteAllOrgMessage(org_message_action);
				mOrgMessageService.saveServerOrgMessageList2Db(data);
				pd.dismiss();
				// The list is rebuilt from the database rather than from the response, so the
				// adapter always shows the full cache in the database's order.
				mList = mOrgMessageService.getOrgMessageListOrderByTimeD();
				// Notices (ORG_NOTIFICATION_MESSAGE) and all other
				// actions fill mOrgMessageList as two complementary subsets of mList.
				if(org_message_action.equals(ORG_NOTIFICATION_MESSAGE)){
					setAdapterListNtc();
				}else{
					setAdapterListSys();
				}
				// Unread messages are read back after the split so they reflect what was just
				// saved.
				mUnreadOrgMessageList = mOrgMessageService.getUnreadOrgMessageList();
				updateOrgMessageAppearance();
			}
			
			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, getActivity());
				
				// Offline fallback: the cached messages are shown with the same filtering as on
				// success.
				mList = mOrgMessageService.getOrgMessageListOrderByTimeD();
				if(org_message_action.equals(ORG_NOTIFICATION_MESSAGE)){
					setAdapterListNtc();
				}else{
					setAdapterListSys();
				}
				mUnreadOrgMessageList = mOrgMessageService.getUnreadOrgMessageList();
				updateOrgMessageAppearance();
			}

			@Override
			public void onTokenExpired() {
				pd.dismiss();
				final String login_name = VehicleManagerWebService.getLoginName();
		        final String login_password = VehicleManagerWebService.getPassword();
		        final MyProgressDialog pd = new MyProgressDialog(getActivity(),getResources().getString(R.string.logining));
		        pd.setCancelable(false);
		        pd.show();
		        VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
		        	@Override
		        	public void onSuccess(String code, String msg, AccessToken data) { 
		        		Util.showToast(getString(R.string.login_success),getActivity());
		        		pd.dismiss();
		        		getOrgMessageList();
		        	}
		        	@Override
		        	public void onError(String code, String msg) {
		        		Util.showToast(msg, getActivity());
		        		pd.dismiss();
		        		VehicleManagerWebService.saveToken("");
		        		VehicleManagerWebService.saveLoginName("");
		        		VehicleManagerWebService.savePassword("");
		        		Intent in = new Intent(mActivity,ActivityLogin.class);
		        		mActivity.startActivity(in);
		        		mActivity.finish();
		        		}
		        	});
			}
		});
	}
	  
	/**
	 * Keeps only notices, in the newest-first order of mList, as the adapter's content.
	 */
	private void setAdapterListNtc(){
		mOrgMessageList.clear();
		for(int i=0;i<mList.size();i++){
			if(mList.get(i).getOrg_message_action().equals(ORG_NOTIFICATION_MESSAGE)){
				mOrgMessageList.add(mList.get(i));
			}
		}
	}
	
	/**
	 * Complement of setAdapterListNtc: every message except notices, same order.
	 */
	private void setAdapterListSys(){
		mOrgMessageList.clear();
		for(int i=0;i<mList.size();i++){
			if(!mList.get(i).getOrg_message_action().equals(ORG_NOTIFICATION_MESSAGE)){
				mOrgMessageList.add(mList.get(i));
			}
		}
	}
	
	/**
	 * Loads the next page. The displayed list is rebuilt from the cache first, and its last
	 * (oldest) message id becomes the cursor; with ten cached messages, the tenth id is sent and
	 * the server returns the ten after it.
	 */
	public void getOrgMessageList2(){  //the later load more
		String last_message_id = "";
		String request_message_number = "10";
		
		mList = mOrgMessageService.getOrgMessageListOrderByTimeD();
		
		if(org_message_action.equals(ORG_NOTIFICATION_MESSAGE)){
			setAdapterListNtc();
		}else{
			setAdapterListSys();
		}
		
		
		// With nothing cached the cursor stays empty, which is the same request as a first page.
		if (!mOrgMessageList.isEmpty()) {
			last_message_id = mOrgMessageList.get(mOrgMessageList.size()-1).getOrg_message_id();
		}
		
		final MyProgressDialog pd = new MyProgressDialog(getActivity(),getActivity().getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		
		VehicleManagerWebService.getOrgMessageList(last_message_id, request_message_number,org_message_action, new GetOrgMessageListListener() {

			@Override
			public void onSuccess(String code, String msg,
					List<OrgMessageInfo> data) {
				// No delete here, unlike the first page, so the new page is added to what is
				// already cached.
				mOrgMessageService.saveServerOrgMessageList2Db(data);
				pd.dismiss();
				mList = mOrgMessageService.getOrgMessageListOrderByTimeD();
				if(org_message_action.equals(ORG_NOTIFICATION_MESSAGE)){
					setAdapterListNtc();
				}else{
					setAdapterListSys();
				}
				mUnreadOrgMessageList = mOrgMessageService.getUnreadOrgMessageList();
				updateOrgMessageAppearance();
			}
			
			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, getActivity());
				
				mList = mOrgMessageService.getOrgMessageListOrderByTimeD();
				if(org_message_action.equals(ORG_NOTIFICATION_MESSAGE)){
					setAdapterListNtc();
				}else{
					setAdapterListSys();
				}
				mUnreadOrgMessageList = mOrgMessageService.getUnreadOrgMessageList();
				updateOrgMessageAppearance();
			}

			@Override
			public void onTokenExpired() {
				pd.dismiss();
				final String login_name = VehicleManagerWebService.getLoginName();
				final String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd = new MyProgressDialog(getActivity(),getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
					@Override
					public void onSuccess(String code, String msg, AccessToken data) { 
						Util.showToast(getString(R.string.login_success),getActivity());
						pd.dismiss();
						getOrgMessageList2();
					}
					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, getActivity());
						pd.dismiss();
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						Intent in = new Intent(mActivity,ActivityLogin.class);
						mActivity.startActivity(in);
						mActivity.finish();
					}
				});
			}
		});
	}
	
	//-----------------------Org_cancel_apply----------------------//
	private void cancelApplyOrg() {
		String org_id = mOrgList.get(0).getOrg_id();
		
		final MyProgressDialog pd = new MyProgressDialog(getActivity(),getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		
		VehicleManagerWebService.cancelApplyOrg(org_id, new CancelApplyOrgListener() {
			@Override
			public void onSuccess(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, getActivity());
				
				// On success the no-org panel is shown directly instead of reloading the
				// organization list.
				btn_org_setting.setVisibility(View.GONE);
				rl_no_org.setVisibility(View.VISIBLE);
				rl_no_org_with_apply.setVisibility(View.GONE);
				tv_title.setText("我的团队");
				rl_org.setVisibility(View.GONE);
			}
			
			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, getActivity());
			}

			@Override
			public void onTokenExpired() {
				pd.dismiss();
				   final String login_name = VehicleManagerWebService.getLoginName();
			        final String login_password = VehicleManagerWebService.getPassword();
			        final MyProgressDialog pd = new MyProgressDialog(getActivity(),getResources().getString(R.string.logining));
			        pd.setCancelable(false);
			        pd.show();
			        VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
			        	@Override
			        	public void onSuccess(String code, String msg, AccessToken data) { 
			        		Util.showToast(getString(R.string.login_success),getActivity());
			        		pd.dismiss();
			        		cancelApplyOrg();
			        	}
			        	@Override
			        	public void onError(String code, String msg) {
			        		Util.showToast(msg, getActivity());
			        		pd.dismiss();
			        		VehicleManagerWebService.saveToken("");
			        		VehicleManagerWebService.saveLoginName("");
			        		VehicleManagerWebService.savePassword("");
			        		Intent in = new Intent(mActivity,ActivityLogin.class);
			        		mActivity.startActivity(in);
			        		mActivity.finish();
			        		}
			        	});
			}
		});
	}
	
	/**
	 * Chooses the panel from the first organization only. No organizations shows the no-org panel;
	 * otherwise the status picks applying, joined or inviting, and any other status hides every
	 * panel.
	 */
	private void updateOrgAppearance() {
	    if (mOrgList.isEmpty()) {
	      btn_org_setting.setVisibility(View.GONE);
	      rl_no_org.setVisibility(View.VISIBLE);
	      rl_no_org_with_apply.setVisibility(View.GONE);
	      tv_title.setText(msg_title);
	      rl_org.setVisibility(View.GONE);
	    }else {
	    	// The team title becomes the organization's name, while the notice title is kept as
	    	// is.
	    	if(msg_title.equals("我的团队")){
	    		tv_title.setText(mOrgList.get(0).getOrg_name());
	    	}else{
	    		tv_title.setText(msg_title);
	    	}
	    	
	    	if (mOrgList.get(0).getStatus().equals(ORG_STATUS_APPLYING)) {
	    		btn_org_setting.setVisibility(View.GONE);
	    		rl_no_org_with_apply.setVisibility(View.VISIBLE);
	    		tv_apply_1.setText("您已申请加入"+mOrgList.get(0).getOrg_name());
		        rl_no_org.setVisibility(View.GONE);
		        rl_org.setVisibility(View.GONE);
	    	}else if (mOrgList.get(0).getStatus().equals(ORG_STATUS_OK)) {
	    	    btn_org_setting.setVisibility(View.VISIBLE);
	    	    rl_no_org.setVisibility(View.GONE);
	    	    rl_no_org_with_apply.setVisibility(View.GONE);
	    	    rl_org.setVisibility(View.VISIBLE);
	    	    // Only a joined organization loads messages, which chains a third request after
	    	    // the vehicle and org requests.
	    	    getOrgMessageList();
	    	}else if (mOrgList.get(0).getStatus().equals(ORG_STATUS_INVITING)) {
	    		btn_org_setting.setVisibility(View.GONE);
	    		rl_no_org.setVisibility(View.GONE);
	    		rl_no_org_with_apply.setVisibility(View.GONE);
	    		// Inviting shows the org panel without the settings button and without loading
	    		// messages.
	    		rl_org.setVisibility(View.VISIBLE);
	    	}else{
	    		btn_org_setting.setVisibility(View.GONE);
	    		rl_no_org.setVisibility(View.GONE);
	    		rl_no_org_with_apply.setVisibility(View.GONE);
	    		rl_org.setVisibility(View.GONE);
	    	}
	    }
	}
	
	/**
	 * Database services are built once per fragment instance from the host activity.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mOrgService = new OrgService(getActivity());
        mVehicleService = new VehicleService(getActivity());
        mTaskService = new TaskService(getActivity());
        mTaskAttachmentService = new TaskAttachmentService(getActivity());
        mOrgMessageService = new OrgMessageService(getActivity());
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// Inflated with a null parent, so the root's layout parameters from the XML are not
		// applied against the container.
		rootView = inflater.inflate(R.layout.fragment_keeper, null);
		
		tv_title = (TextView)rootView. findViewById(R.id.tv_title);
		btn_creat_orgs = (RelativeLayout) rootView.findViewById(R.id.btn_creat_orgs);
		btn_join_orgs = (RelativeLayout) rootView.findViewById(R.id.btn_join_orgs);
		btn_bar_back = (Button) rootView.findViewById(R.id.btn_bar_back);
		
		rl_content = (RelativeLayout) rootView.findViewById(R.id.rl_content);
		rl_task = (RelativeLayout) rootView.findViewById(R.id.rl_task);
		tv_task_count = (TextView) rootView.findViewById(R.id.tv_task_count);
		tv_task_time = (TextView) rootView.findViewById(R.id.tv_task_time);
		tv_task_content = (TextView) rootView.findViewById(R.id.tv_task_content);
		
		rl_org_message_list = (RelativeLayout) rootView.findViewById(R.id.rl_org_message_list);
		lv_org_message = (ListView) rootView.findViewById(R.id.lv_org_message);
		btn_more = (Button) rootView.findViewById(R.id.btn_more);
		rl_detail_bg = (RelativeLayout) rootView.findViewById(R.id.rl_detail_bg);
		tv_message_title = (TextView) rootView.findViewById(R.id.tv_message_title);
		tv_message_content = (TextView) rootView.findViewById(R.id.tv_message_content);
		btn_message_ok = (Button) rootView.findViewById(R.id.btn_message_ok);
		btn_message_reject = (Button) rootView.findViewById(R.id.btn_message_reject);
		
		btn_org_setting = (Button) rootView.findViewById(R.id.btn_org_setting);
		rl_no_org = (RelativeLayout) rootView.findViewById(R.id.rl_no_org);
		rl_no_org_with_apply = (RelativeLayout) rootView.findViewById(R.id.rl_no_org_with_apply);
		tv_apply_1 = (TextView) rootView.findViewById(R.id.tv_apply_1);
		btn_cancel_apply_org = (Button) rootView.findViewById(R.id.btn_cancel_apply_org);
		rl_org = (RelativeLayout) rootView.findViewById(R.id.rl_org);
		rl_detail_bg_create=(RelativeLayout) rootView.findViewById(R.id.rl_detail_bg_create);
		btn_dialog_cancel=(Button) rootView.findViewById(R.id.btn_dialog_cancel);
		btn_dialog_ok=(Button) rootView.findViewById(R.id.btn_dialog_ok);
		et_name_create=(EditText) rootView.findViewById(R.id.et_name_create);
		btn_bar_back2 = (TextView) rootView.findViewById(R.id.btn_bar_back2);
		// The adapter reads mOrgMessageList directly; every change to that list must be followed
		// by notifyDataSetChanged.
		mAdapter = new MyAdapter(getActivity());
		lv_org_message.setAdapter(mAdapter);
		
		// Closing the detail panel: an invitation just hides it and stays unhandled until ok or
		// reject is pressed, and a read message just hides it. An unread message of any other
		// action is first marked read on the server, and the panel hides only when that succeeds.
		btn_bar_back2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSelectedOrgMessage.getOrg_message_action().equals(ORG_MESSAGE)){
					 hideDialog();
				}else if(mSelectedOrgMessage.getIs_read().equals("Y")){
					hideDialog();
				}else{
					handleOrgMessage(MESSAGE_OP_DEFAULT);
				}
			}
		});
		
		// Started from the host activity with request code 1, so the result reaches the host's
		// onActivityResult with that code.
		btn_creat_orgs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(mActivity, CreateOrgDialog.class);
				mActivity.startActivityForResult(intent, 1);
			}
		});
		
		btn_join_orgs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(),JoinOrgActivity.class);
				startActivity(intent);
			}
		});

		// Uses the inline create panel's name field; an empty name is ignored inside
		// applyCreateOrg.
		btn_dialog_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				applyCreateOrg(et_name_create.getText().toString());
			}
		});
		
		btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideCreateDialog();
			}
		});

		btn_bar_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mActivity.finish();
			}
		});

		btn_cancel_apply_org.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				cancelApplyOrg();
			}
		});
		
		rl_task.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(getActivity(),TaskActivity.class);
				startActivity(intent);
			}
		});
		
		rl_detail_bg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				System.out.println("---------onClick----------->"+mSelectedOrgMessage.getOrg_message_action());
			}
		});
		
		// Accept and reject both go through handleOrgMessage with the selected message; their only
		// difference is the handle code.
		btn_message_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				handleOrgMessage(ORG_MESSAGE_JOIN);
			}
		});
		
		btn_message_reject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				handleOrgMessage(ORG_MESSAGE_REJECT);
			}
		});
		
		// Pages further back through the cache and the server; the button is visible only while
		// the last loaded message is not marked as the end.
		btn_more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				getOrgMessageList2();
			}
		});
		
		// The stored user type picks the settings screen: "1001" opens one screen, and "1002" or
		// "1003" open the other, both with request code 0 and the first org's id. An empty type
		// reloads the org list, and any other value does nothing.
		btn_org_setting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (VehicleManagerWebService.getUser_type().equals("1001")) {
					Intent intent = new Intent(getActivity(), OrganizationMyOpActivity.class);
					Bundle b = new Bundle();
					b.putString("org_id", mOrgList.get(0).getOrg_id());
					intent.putExtras(b);
					startActivityForResult(intent, 0);
				}
				
				else if(VehicleManagerWebService.getUser_type().equals("1002") || VehicleManagerWebService.getUser_type().equals("1003")){
					Intent intent = new Intent(getActivity(), OrganizationOpActivity.class);
					Bundle b = new Bundle();
					b.putString("org_id", mOrgList.get(0).getOrg_id());
					intent.putExtras(b);
					startActivityForResult(intent, 0);
				}
				else if(Util.isEmpty(VehicleManagerWebService.getUser_type())){
					getOrgList();
				}
			}
		});
		
		return rootView;
	}
 	
	
	
	/**
	 * An empty name sends nothing and gives no feedback. On success the create panel closes
	 * without a toast; on error it stays open with its text.
	 */
	private void applyCreateOrg(final String orgName){
		if (!TextUtils.isEmpty(orgName)) {
			final MyProgressDialog pd = new MyProgressDialog(getActivity(),getResources().getString(R.string.data_updating));
			pd.setCancelable(false);
			pd.show();

			VehicleManagerWebService.applyToCreateOrg(orgName,new ApplyToCreateOrgListener() {

				@Override
				public void onSuccess(String code, String msg) {
					pd.dismiss();
					hideCreateDialog();
				}

				@Override
				public void onError(String code, String msg) {
					pd.dismiss();
					Util.showToast(msg, mActivity);
				}

				@Override
				public void onTokenExpired() {
					pd.dismiss();
					final String login_name = VehicleManagerWebService
							.getLoginName();
					final String login_password = VehicleManagerWebService
							.getPassword();
					final MyProgressDialog pds = new MyProgressDialog(
							mActivity, getResources().getString(
									R.string.logining));
					pds.setCancelable(false);
					pds.show();
					VehicleManagerWebService.login(login_name, login_password,
							new LoginListener() {

								@Override
								public void onSuccess(String code, String msg,
										AccessToken data) {
									Util.showToast(getString(R.string.login_success),mActivity);
									pds.dismiss();
									applyCreateOrg(orgName);
								}

								@Override
								public void onError(String code, String msg) {
									Util.showToast(msg, mActivity);
									pds.dismiss();
									VehicleManagerWebService.saveToken("");
									VehicleManagerWebService.saveLoginName("");
									VehicleManagerWebService.savePassword("");
									Intent in = new Intent(mActivity,ActivityLogin.class);
									mActivity.startActivity(in);
									mActivity.finish();
								}
							});
				}
			});
		}
	}
	
    /**
     * mActivity is captured here, because the request callbacks and click handlers use it after
     * getActivity might no longer be relied on; onStart must therefore run before onResume uses
     * it.
     */
    @Override
	public void onStart() {
		super.onStart();
		mActivity = getActivity();
    }
    
    /**
     * Inactive fragments do nothing. Without a token the host closes; otherwise the content shows
     * and the vehicle → org → message chain starts.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	
    	if (mIsActived) {
    		if(TextUtils.isEmpty(VehicleManagerWebService.getToken())) {
				mActivity.finish();
			} else {
				showContentView();
				getVehicleList();
			}
			
			// The notice branch asks for notices only. The team branch asks for every action again
			// (an empty filter), as a notice visit may have left the filter at "4001".
			if (App.instance.mPreference.getString("msg", "").equals("notice")) {
				org_message_action = ORG_NOTIFICATION_MESSAGE;
				msg_title = "通知消息";
			}else{
				org_message_action = "";
				msg_title = "我的团队";
			}
			// The displayed list is emptied so messages from the previous filter are not reused
			// for a cursor before the new load finishes.
			mOrgMessageList.clear();
		}
    }
    /**
     * Fills the detail panel from mSelectedOrgMessage, which must be set first.
     */
    private void showDialog(){
		rl_detail_bg.setVisibility(View.VISIBLE);
		tv_message_title.setText(mSelectedOrgMessage.getOrg_message_title());
		tv_message_content.setText(mSelectedOrgMessage.getOrg_message_content());
		// Only an invitation shows the accept and reject buttons; every other action hides them.
		if(mSelectedOrgMessage.getOrg_message_action().equals(NORMAL_MESSAGE)){
			btn_message_ok.setVisibility(View.GONE);
			btn_message_reject.setVisibility(View.GONE);
		}else if(mSelectedOrgMessage.getOrg_message_action().equals(ORG_MESSAGE)){
			btn_message_ok.setVisibility(View.VISIBLE);
			btn_message_reject.setVisibility(View.VISIBLE);
		}else{
			btn_message_ok.setVisibility(View.GONE);
			btn_message_reject.setVisibility(View.GONE);
		}
	}
    
	/**
	 * notifyDataSetChanged redraws the rows so a message just marked read turns gray.
	 */
	private void hideDialog(){
		rl_detail_bg.setVisibility(View.GONE);
		tv_message_title.setText("");
		tv_message_content.setText("");
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Also clears the name field so the panel opens empty the next time.
	 */
	private void hideCreateDialog(){
		rl_detail_bg_create.setVisibility(View.GONE);
		et_name_create.setText("");
		mAdapter.notifyDataSetChanged();
	}
	
	// first position of the last loaded page of 10 messages
	private int computeListViewSelectedPos(int listSize) {
		int mod = listSize % 10;
		int pos = -1;
		if (mod == 0) {
			pos = (listSize - 10) + 1 - 1;
		} else {
			pos = listSize - mod + 1 - 1;
		}
		return pos;

	}
	
	/**
	 * An empty filtered list hides the whole message panel. Otherwise the list redraws, scrolls to
	 * the start of the last page, and shows the more button only when the last message's is_end is
	 * non-null and not "Y"; a null is_end hides it.
	 */
	private void updateOrgMessageAppearance() {
			if (mOrgMessageList.isEmpty()) {
			rl_org_message_list.setVisibility(View.GONE);
		} else {
			rl_org_message_list.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
			int pos = computeListViewSelectedPos(mOrgMessageList.size());
			lv_org_message.smoothScrollToPosition(pos);
			if((mOrgMessageList.get(mOrgMessageList.size() - 1).getIs_end()!=null)&&(!mOrgMessageList.get(mOrgMessageList.size() - 1).getIs_end().equals("Y")))
		{
			   btn_more.setVisibility(View.VISIBLE);
		    }else{
			   btn_more.setVisibility(View.GONE);
		    }
		}
	}
	
	private void showContentView(){
		rl_content.setVisibility(View.VISIBLE);
	}

	/**
	 * Row adapter over mOrgMessageList with a view holder; each row shows title, short time and
	 * content, gray when read and black when unread.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final OrgMessage item = mOrgMessageList.get(position);
			Holder holder;

			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.org_message_list_item, null);
				holder.tv_message_title = (TextView) convertView.findViewById(R.id.tv_message_title);
				holder.tv_message_time = (TextView) convertView.findViewById(R.id.tv_message_time);
				holder.tv_message_content= (TextView) convertView.findViewById(R.id.tv_message_content);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.tv_message_title.setText(item.getOrg_message_title());
			// Needs at least 10 characters, then shows the five characters at positions 5 through
			// 9; a shorter time leaves the time view's text unchanged.
			if(item.getUpdate_time().length()>9){
				holder.tv_message_time.setText(item.getUpdate_time().substring(5, 10));
			}
			// Leading spaces indent the first line of the content.
			holder.tv_message_content.setText("        "+item.getOrg_message_content());
			if(item.getIs_read().equals("Y")){
				holder.tv_message_title.setTextColor(mActivity.getResources().getColor(R.color.lightgray));
				holder.tv_message_time.setTextColor(mActivity.getResources().getColor(R.color.lightgray));
				holder.tv_message_content.setTextColor(mActivity.getResources().getColor(R.color.lightgray));
			}else{
				holder.tv_message_title.setTextColor(mActivity.getResources().getColor(R.color.black));
				holder.tv_message_time.setTextColor(mActivity.getResources().getColor(R.color.black));
				holder.tv_message_content.setTextColor(mActivity.getResources().getColor(R.color.black));
			}
			
			// The listener is rebound on every getView, so a recycled row always points to the
			// item it currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mSelectedOrgMessage = item;
					
					// Apply messages open HandleApplyDialog with the org, message id, action and
					// content as extras, without changing the read flag here. Every other action
					// opens the in-page detail panel.
					if(item.getOrg_message_action().equals(ORG_APPLY_MESSAGE)){
						
						Intent intent=new Intent(mActivity,HandleApplyDialog.class);
						intent.putExtra("org_id", mOrg_id);
						intent.putExtra("org_msg_id", mSelectedOrgMessage.getOrg_message_id());
						intent.putExtra("org_message_type",mSelectedOrgMessage.getOrg_message_action());
						intent.putExtra("org_msg_content", mSelectedOrgMessage.getOrg_message_content());
						mActivity.startActivity(intent);
					}else{
					  showDialog();
					}
				}
			});

			return convertView;
		}

		private class Holder {
			TextView tv_message_title,tv_message_time,tv_message_content;
		}
	}
	
	/**
	 * Only RESULT_OK is acted on. Code 1 comes from the create-org screen: it opens
	 * OrganizationMyOpActivity with an empty org_id, then closes the host.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 comes from the settings screens started here, and
		// closing them finishes the host.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				mActivity.finish();
				break;
			case 1:
				System.out.println("-----onActivityResult------");
				Intent intent = new Intent(mActivity, OrganizationMyOpActivity.class);
				Bundle b = new Bundle();
				b.putString("org_id", "");
				intent.putExtras(b);
				startActivity(intent);
				mActivity.finish();
				break;
			default:
                break;
			}
		}
	}
}
