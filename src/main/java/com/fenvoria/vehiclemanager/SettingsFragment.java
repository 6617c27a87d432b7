/*
 * Backs the settings screen: it wires each row to another screen, checks the server for a newer
 * app version, and refreshes the list of organisations the user belongs to. A version check stores
 * the server's answer in mVersionInfo, and a dialog either reports no update or offers to
 * download. downFile fetches the package on a worker thread and posts back through mMainHandler to
 * down or downFailed, and update installs the package only if it matches this app's package name
 * and signature. mOrgList is filled from the local OrgService table by onResume (only after
 * setActived(true)) and by getOrgList, and the union and invite rows act on its first element.
 * onCreateView must run before any of these, because it creates the views, mOrgService,
 * mProgressDlg and mMainHandler.
 */
package com.fenvoria.vehiclemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;

import com.fenvoria.vehiclemanager.app.App;
import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.OrgInfo;
import com.fenvoria.vehiclemanager.bean.VersionInfo;
import com.fenvoria.vehiclemanager.db.bean.Org;
import com.fenvoria.vehiclemanager.db.service.OrgService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.CheckVersionListener;
import com.fenvoria.vehiclemanager.webservice.GetOrgListListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The annotation silences the lint check that flags fragments whose only constructor takes
 * arguments, as this one does.
 */
@SuppressLint("ValidFragment")
public class SettingsFragment extends Fragment {
	/**
	 * When the first cached org has this status, the union row acts as if the user had no org at
	 * all, the same as for an empty list.
	 */
	private static final String ORG_STATUS_APPLYING = "1003";

	private View rootView;
	private Activity mActivity;

	private RelativeLayout mRlCurrentAccount;
	private TextView mTvCurrentAccountValue;
	private RelativeLayout mRlMessageSetting;
	private RelativeLayout mRlCheckUpdate;
	private TextView mTvCheckUpdateTip;

	/**
	 * downFile writes to this file under the external storage root and update reads it back, so
	 * both must use the same name.
	 */
	private String mAppNameStr = "vehiclemanager.apk";
	/**
	 * Set by the checkVersion success callback; null means the server offered nothing newer, and a
	 * non-null value leads to the download dialog.
	 */
	private VersionInfo mVersionInfo;
	/**
	 * Shown by downFile, fed sizes from the download thread, and cancelled on the main thread by
	 * down or downFailed.
	 */
	private ProgressDialog mProgressDlg;
	/**
	 * Created on the main thread in onCreateView, so runnables posted from the download thread run
	 * where dialogs and toasts may be touched.
	 */
	private Handler mMainHandler;
	private RelativeLayout mRlHelp;
	private RelativeLayout mRlFeedback;
	private RelativeLayout mRlAbout;
	private RelativeLayout mRlyaoqing;
	private RelativeLayout rl_union;

	private TextView btn_msg;// 发信息
	private TextView btn_weixin;// 发微信
	private LinearLayout select_msg_type;

	private OrgService mOrgService;
	/**
	 * Replaced wholesale by onResume and the getOrgList callbacks; the click handlers treat
	 * element 0 as the user's current org.
	 */
	private List<Org> mOrgList = new ArrayList<Org>();
	/**
	 * False until setActived(true), so onResume refreshes nothing before that.
	 */
	private boolean mIsActived = false;
	/**
	 * Only stored here; no method in this class calls it.
	 */
	private Logout logOut;

	private ImageView iv_current_account_more;

	// 实例化时接口赋值
	public SettingsFragment(Logout logout) {
		this.logOut = logout;
	}

	// 设置加载事件
	public void setActived(boolean active) {
		this.mIsActived = active;
	}

	public boolean getActived() {
		return this.mIsActived;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, the layout_* attributes on the root of fragment_settings are not
		// applied against the container.
		rootView = inflater.inflate(R.layout.fragment_settings, null);
		mActivity = getActivity();

		// Created here, so onResume's call to getAllOrg relies on onCreateView having run first,
		// as the fragment lifecycle ensures.
		mOrgService = new OrgService(mActivity);

		mRlCurrentAccount = (RelativeLayout) rootView.findViewById(R.id.rl_current_account);
		mRlMessageSetting = (RelativeLayout) rootView.findViewById(R.id.rl_message_setting);
		mRlCheckUpdate = (RelativeLayout) rootView.findViewById(R.id.rl_check_update);
		mRlHelp = (RelativeLayout) rootView.findViewById(R.id.rl_help);
		mRlFeedback = (RelativeLayout) rootView.findViewById(R.id.rl_feedback);
		mRlAbout = (RelativeLayout) rootView.findViewById(R.id.rl_about);
		mRlyaoqing = (RelativeLayout) rootView.findViewById(R.id.rl_yaoqing);
		rl_union = (RelativeLayout) rootView.findViewById(R.id.rl_union);
		select_msg_type = (LinearLayout) rootView.findViewById(R.id.select_msg_type);

		mTvCurrentAccountValue = (TextView) rootView.findViewById(R.id.tv_current_account_value);
		mTvCheckUpdateTip = (TextView) rootView.findViewById(R.id.tv_check_update_tip);

		btn_msg = (TextView) rootView.findViewById(R.id.btn_msg);
		btn_weixin = (TextView) rootView.findViewById(R.id.btn_weixin);

		iv_current_account_more = (ImageView) rootView.findViewById(R.id.iv_current_account_more);
		// 当前账户
		mRlCurrentAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), UserInfoActivity.class);
				// Request code 1 is the one onActivityResult acts on: when this screen returns
				// RESULT_OK, the user is sent to the login screen.
				startActivityForResult(intent, 1);
			}
		});
		// ”消息通知“
		mRlMessageSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), MessageSettingActivity.class);
				startActivity(intent);

			}
		});
		// 检查更新
		mRlCheckUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				checkVersion();
			}
		});
		// 帮助
		mRlHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), HelpActivity.class);
				startActivity(intent);
			}
		});
		// 意见反馈
		mRlFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), FeedbackActivity.class);
				startActivity(intent);
			}
		});
		// 关于
		mRlAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				startActivity(intent);
			}
		});
		// 联盟
		rl_union.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent;
				// With no orgs, or with the first org still at the applying status, the row opens
				// FunctionTabActivity with tag "keeper" and saves "msg"="union". Otherwise it
				// picks a screen by user type. The short-circuit || keeps get(0) from running on
				// an empty list.
				if (mOrgList.size() <= 0
						|| mOrgList.get(0).getStatus().equals(ORG_STATUS_APPLYING)) {
					// 联盟
					intent = new Intent(getActivity(), FunctionTabActivity.class);
					intent.putExtra("tag", "keeper");
					App.instance.save("msg", "union");
					startActivity(intent);
				} else {
					// Request code 0 falls into the default branch of onActivityResult, so results
					// from these organisation screens are ignored.
					if (VehicleManagerWebService.getUser_type().equals("1001")) {
						// 机构我的主页
						intent = new Intent(mActivity, OrganizationMyOpActivity.class);
						Bundle bdl = new Bundle();
						bdl.putString("org_id", mOrgList.get(0).getOrg_id());
						intent.putExtras(bdl);
						startActivityForResult(intent, 0);

					} else if (VehicleManagerWebService.getUser_type().equals("1002")
							|| VehicleManagerWebService.getUser_type().equals("1003")) {// 机构主页
						intent = new Intent(mActivity, OrganizationOpActivity.class);
						Bundle bdl = new Bundle();
						bdl.putString("org_id", mOrgList.get(0).getOrg_id());
						intent.putExtras(bdl);
						startActivityForResult(intent, 0);
					} else if (Util.isEmpty(VehicleManagerWebService.getUser_type())) {
						getOrgList();
						return;
					}
				}

			}
		});
		// 邀请好友
		mRlyaoqing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Uses the first cached org's name; onResume and getOrgList make this row visible
				// only when at least one org is cached.
				Util.showMyDialog_yaoqing(mActivity, mOrgList.get(0).getOrg_name());
			}
		});

		// 跳转到消息界面
		btn_msg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), CallListActivity.class);
				startActivity(intent);
			}
		});
		// 分享模块
		btn_weixin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showShare();

			}
		});

		// Horizontal and determinate, so downFile can set the maximum to the content length and
		// report progress as a byte count.
		mProgressDlg = new ProgressDialog(getActivity());
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDlg.setIndeterminate(false);
		mMainHandler = new Handler();

		return rootView;
	}

	// 检查版本
	private void checkVersion() {
		// The installed version name is sent to the server. The non-cancelable dialog stays up
		// until one of the two callbacks dismisses it.
		String app_version = Util.GetVersion(getActivity().getApplicationContext());

		final MyProgressDialog pd = new MyProgressDialog(getActivity(),
				getActivity().getResources().getString(R.string.checking_update));
		pd.setCancelable(false);
		pd.show();

		VehicleManagerWebService.checkVersion(app_version, new CheckVersionListener() {

			@Override
			public void onSuccess(String code, String msg, VersionInfo version_info) {
				pd.dismiss();
				// A null version_info here makes updateVersionInfoAppearance show the "already
				// latest" dialog instead of offering a download.
				mVersionInfo = version_info;
				updateVersionInfoAppearance();
				Util.showToast(getActivity().getString(R.string.check_update_success), getActivity());
			}

			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg, getActivity());
			}

		});
	}

	// 分享信息
	private void showShare() {
		// The share SDK is initialised on every tap, before the one-key share dialog is built and
		// shown.
		ShareSDK.initSDK(getActivity());
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// 指定分享到微信
		oks.setPlatform(Wechat.NAME);
		// 分享标题
		oks.setTitle(getResources().getString(R.string.share_title));
		// 分享文本
		oks.setText(getResources().getString(R.string.share_text_yaoqing));
		// 启动分享GUI
		oks.show(getActivity());
	}

	/**
	 * On success the server list replaces the local table, which is then reread. On error the
	 * locally stored orgs are used. Both paths set the invite row's visibility from the result. On
	 * token expiry it logs in again with the stored credentials and calls itself once more. A
	 * failed login sends the user to the login screen and finishes the host activity.
	 */
	public void getOrgList() {
		MyProgressDialog pd = new MyProgressDialog(mActivity,
				mActivity.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		VehicleManagerWebService.getOrgList(new GetOrgListListener() {

			@Override
			public void onError(String code, String msg) {
				Util.showToast(msg, mActivity);
				mOrgList = mOrgService.getAllOrg();
				if (mOrgList.size() > 0) {
					mRlyaoqing.setVisibility(View.VISIBLE);
				} else {
					mRlyaoqing.setVisibility(View.GONE);
				}
			}

			@Override
			public void onSuccess(String code, String msg, List<OrgInfo> org_list) {
				// Emptying the table first keeps it in step with the server; an empty server list
				// leaves no orgs and hides the invite row.
				mOrgService.emptyAndSaveServerOrgList2Db(org_list);
				mOrgList = mOrgService.getAllOrg();
				if (mOrgList.size() > 0) {
					mRlyaoqing.setVisibility(View.VISIBLE);
				} else {
					mRlyaoqing.setVisibility(View.GONE);
				}
			}

			@Override
			public void onTokenExpired() {
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd2 = new MyProgressDialog(mActivity,
						getResources().getString(R.string.logining));
				pd2.setCancelable(false);
				pd2.show();
				VehicleManagerWebService.login(login_name, login_password, new LoginListener() {

					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, mActivity);
						pd2.dismiss();
						Intent intent = new Intent(mActivity, ActivityLogin.class);
						mActivity.startActivity(intent);
						mActivity.finish();
					}

					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						Util.showToast(getString(R.string.login_success), mActivity);
						pd2.dismiss();
						// Repeats the whole fetch with the fresh token, so a second expiry goes
						// through this login path again.
						getOrgList();
					}
				});
			}

		});

	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshed here so mActivity follows the activity the fragment is currently attached to.
		mActivity = getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs only after setActived(true). An empty login name shows the "unlogin" text, disables
		// the account row and hides its arrow; otherwise the name is shown and the row is enabled.
		if (mIsActived == true) {
			if (TextUtils.isEmpty(VehicleManagerWebService.getLoginName())) {
				mTvCurrentAccountValue.setText(getResources().getString(R.string.unlogin));
				mRlCurrentAccount.setEnabled(false);
				iv_current_account_more.setVisibility(View.INVISIBLE);
			} else {
				mTvCurrentAccountValue.setText(VehicleManagerWebService.getLoginName());
				mRlCurrentAccount.setEnabled(true);
				iv_current_account_more.setVisibility(View.VISIBLE);
			}
			// Reads only the local table; the server is contacted only from the union row's
			// empty-user-type branch.
			mOrgList = mOrgService.getAllOrg();
			if (mOrgList.size() > 0) {
				mRlyaoqing.setVisibility(View.VISIBLE);
			} else {
				mRlyaoqing.setVisibility(View.GONE);
			}
		}

	}

	private void updateVersionInfoAppearance() {
		if (mVersionInfo == null) {
			notNewVersionDlgShow();
		} else {
			doNewVersionUpdate();
		}
	}

	private void notNewVersionDlgShow() {
		// The message is the "current version" text, then the installed version name, then the
		// "latest version" text.
		String verName = Util.GetVersion(getActivity().getApplicationContext());
		StringBuilder sb = new StringBuilder();
		sb.append(getResources().getString(R.string.string_curr_version));
		sb.append(verName);
		sb.append(getResources().getString(R.string.string_lastest_version));
		String str = sb.toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.string_version_update)).setMessage(str)
				.setPositiveButton(getResources().getString(R.string.ok), // 按钮的文本
						new android.content.DialogInterface.OnClickListener() { // 点击按钮后的事件
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
		Dialog dialog = builder.create();
		dialog.show();
	}

	private void doNewVersionUpdate() {
		String verName = Util.GetVersion(getActivity().getApplicationContext());
		StringBuilder sb = new StringBuilder();
		sb.append(getResources().getString(R.string.string_curr_version));
		sb.append(verName);
		sb.append(getResources().getString(R.string.string_find_new_version));
		// Puts the server's version_number between the "found new version" and "update?" texts,
		// after the installed version name.
		sb.append(mVersionInfo.getVersion_number());
		sb.append(getResources().getString(R.string.string_whether_update_version));

		String str = sb.toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.string_version_update)).setMessage(str)
				// 设置确定按钮
				.setPositiveButton(getResources().getString(R.string.string_update),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The title and message are set before downFile shows the dialog,
								// so the texts are ready when it appears.
								mProgressDlg.setTitle(getResources().getString(R.string.string_downloading));
								mProgressDlg.setMessage(getResources().getString(R.string.string_please_waiting));
								downFile(mVersionInfo.getVersion_address());
							}
						}).setNegativeButton(getResources().getString(R.string.string_not_to_update),
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * The download runs on a plain background thread and always writes to the same file on
	 * external storage, replacing any earlier download. On an exception the dialog is closed
	 * and a failure is shown.
	 */
	private void downFile(final String url) {
		// Shown on the calling thread before the worker starts, so it is visible for the whole
		// transfer.
		mProgressDlg.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					// getContentLength gives a negative value when the size is unknown. In that
					// case the bar is never advanced, because progress updates are made only when
					// length > 0. For a 2,500,000-byte file the max is 2,500,000 and count grows
					// by up to 1024 per read.
					long length = entity.getContentLength();
					mProgressDlg.setMax((int) length);
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						File file = new File(Environment.getExternalStorageDirectory(), mAppNameStr);
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						// read returns the number of bytes filled, and exactly that many are
						// written, so a short final read such as 300 bytes adds only 300.
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							if (length > 0) {
								mProgressDlg.setProgress(count);
							}
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					// Reached only when no exception was thrown, so update never runs after a
					// failed transfer.
					down();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					downFailed();
				} catch (IOException e) {
					e.printStackTrace();
					downFailed();
				}
			}
		}.start();
	}

	// A failed download closes the progress dialog on the main thread and says so.
	private void downFailed() {
		// Posted to the main thread, because this runs on the download thread and dialogs and
		// toasts must be handled on the main thread.
		mMainHandler.post(new Runnable() {
			public void run() {
				mProgressDlg.cancel();
				Util.showToast("下载失败", mActivity);
			}
		});
	}

	private void down() {
		mMainHandler.post(new Runnable() {
			public void run() {
				mProgressDlg.cancel();
				update();
			}
		});
	}

	void update() {
		// Reopens the file downFile wrote. If the check fails, the file is deleted and nothing is
		// installed; otherwise its file URI goes to the system installer as an APK.
		File apkFile = new File(Environment.getExternalStorageDirectory(), mAppNameStr);
		if (!isSignedAsThisApp(apkFile)) {
			apkFile.delete();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	// 校验安装包的包名和签名与当前应用一致
	private boolean isSignedAsThisApp(File apkFile) {
		// Returns true only when the fragment is attached, the file exists, the archive parses
		// with at least one signature, its package name equals this app's, and its signature array
		// equals the installed one. Arrays.equals compares element by element and in order.
		Activity activity = getActivity();
		if (activity == null || !apkFile.isFile()) {
			return false;
		}
		PackageManager pm = activity.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
				|| !activity.getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(activity.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return installedInfo.signatures != null
					&& Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Only RESULT_OK results are handled. Request code 1, from the account screen, sends the user
	 * to the login screen and finishes the host activity; every other code is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 1:
			Intent intent = new Intent(mActivity, ActivityLogin.class);
			mActivity.startActivity(intent);
			mActivity.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * A single callback, passed in through the constructor and held in logOut.
	 */
	public interface Logout {
		public void toKeeper();
	}

}
