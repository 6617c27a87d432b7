/*
 * Shows one task's details and lets the user move it forward one status step. When the network is
 * connected it fetches the detail from the web service, fills the text views and downloads each
 * attachment image to external storage. Offline, it fills the views from the task held in
 * App.instance and that task's stored attachment paths. The save button reads "接受" for status 1001
 * or "完成" for 1002 and is hidden otherwise; pressing it calls confirmTask, which on success
 * advances and stores the local status. On token expiry both server calls log in again with the
 * saved credentials and repeat, or clear them and open the login screen if that login fails.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.App;
import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.TaskInfo;
import com.fenvoria.vehiclemanager.db.bean.Task;
import com.fenvoria.vehiclemanager.db.bean.TaskAttachment;
import com.fenvoria.vehiclemanager.db.service.TaskService;
import com.fenvoria.vehiclemanager.util.NetUtil;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.view.HorizontalListView;
import com.fenvoria.vehiclemanager.webservice.ConfirmTaskListener;
import com.fenvoria.vehiclemanager.webservice.GetNetBitmapListener;
import com.fenvoria.vehiclemanager.webservice.GetTaskDetailListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 任务详情界面
 */
public class ActivityDetailTask extends Activity implements View.OnClickListener {
	// 待确认 1001、开始(进行中)1002、完成 1003和取消 1004
	private static final String TASK_STATUS_UNCONFIRM = "1001";
	private static final String TASK_STATUS_ONGOING = "1002";
	private static final String TASK_STATUS_COMPLETED = "1003";
	private static final String TASK_STATUS_CANCELED = "1004";

	private Activity mActivity;

	private TextView task_leader, task_che, task_start_time, task_end_time,
			task_content, task_detail;
	private com.fenvoria.vehiclemanager.view.HorizontalListView hlv_photos;
	private HorizontalListViewAdapter mHlAdapter;
	/**
	 * The adapter holds this same list instance, so adding a path and then calling
	 * notifyDataSetChanged is what makes a thumbnail appear; reassigning the field would detach it
	 * from the adapter.
	 */
	private List<String> mAttachmentPathList = new ArrayList<String>();

	private Button btn_bar_back;
	private Button btn_bar_save;

	private TaskService mTaskService;
	/**
	 * Set from App.instance by setDate or getTaskDetail before the save button can become visible;
	 * confirmTask reads its id and status, and its onSuccess changes and saves this object.
	 */
	private Task mTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_task);
		mActivity = this;

		mTaskService = new TaskService(mActivity);
		init();
	}

	private void init() {
		findView();

		// Online, the view shows fresh server data with downloaded images; offline, it shows the
		// cached task and the attachment paths already stored with it.
		if (NetUtil.isConnnected(mActivity)) {
			getTaskDetail();
		} else {
			setDate();
		}
	}

	private void findView() {
		task_leader = (TextView) findViewById(R.id.task_leader);
		task_che = (TextView) findViewById(R.id.task_che);
		task_start_time = (TextView) findViewById(R.id.task_start_time);
		task_end_time = (TextView) findViewById(R.id.task_end_time);
		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		btn_bar_save = (Button) findViewById(R.id.btn_bar_save);

		task_content = (TextView) findViewById(R.id.task_content);
		task_detail = (TextView) findViewById(R.id.task_detail);

		hlv_photos = (HorizontalListView) findViewById(R.id.hlv_photos);

		btn_bar_back.setOnClickListener(this);
		btn_bar_save.setOnClickListener(this);

		mHlAdapter = new HorizontalListViewAdapter(mActivity,
				mAttachmentPathList);
		hlv_photos.setAdapter(mHlAdapter);
	}

	/**
	 * Offline path: a task with status "1002" shows the button as "完成", and status "1003" hides
	 * it. Attachment paths are used as they are, because the adapter decodes each one as a local
	 * file.
	 */
	private void setDate() {
		mTask = App.instance.getTask();

		// 待确认 1001、开始(进行中)1002、完成 1003和取消 1004
		if (mTask.getTask_status().equals(TASK_STATUS_UNCONFIRM)) {
			btn_bar_save.setVisibility(View.VISIBLE);
			btn_bar_save.setText("接受");
		} else if (mTask.getTask_status().equals(TASK_STATUS_ONGOING)) {
			btn_bar_save.setVisibility(View.VISIBLE);
			btn_bar_save.setText("完成");
		} else {
			btn_bar_save.setVisibility(View.GONE);
		}

		task_leader.setText(mTask.getTask_manager());
		task_che.setText(mTask.getVehicle_nos());
		task_start_time.setText("开始时间：   " + mTask.getTask_begin_time());
		task_end_time.setText("结束时间：   " + mTask.getTask_end_time());
		task_content.setText("任务内容：  " + mTask.getTask_title());
		task_detail.setText("任务详情：  " + mTask.getTask_content());

		Collection<TaskAttachment> coll = mTask.getTaskAttachmentList();
		for (TaskAttachment attachment : coll) {
			mAttachmentPathList.add(attachment.getTask_attachment_path());
			System.out.println("----------TaskAttachment----------"
					+ attachment.getTask_attachment_path());
		}
		mHlAdapter.notifyDataSetChanged();
	}

	/**
	 * Same view filling as setDate but from the server's TaskInfo; it leaves mTask unchanged, so
	 * confirmTask still sends the id and status of the App.instance task, and the caller downloads
	 * the attachments.
	 */
	private void setDateOnine(TaskInfo taskin) {
		// 待确认 1001、开始(进行中)1002、完成 1003和取消 1004
		if (taskin.getTask_status().equals(TASK_STATUS_UNCONFIRM)) {
			btn_bar_save.setVisibility(View.VISIBLE);
			btn_bar_save.setText("接受");
		} else if (taskin.getTask_status().equals(TASK_STATUS_ONGOING)) {
			btn_bar_save.setVisibility(View.VISIBLE);
			btn_bar_save.setText("完成");
		} else {
			btn_bar_save.setVisibility(View.GONE);
		}

		task_leader.setText(taskin.getTask_manager());
		task_che.setText(taskin.getVehicle_nos());
		task_start_time.setText("开始时间：   " + taskin.getTask_begin_time());
		task_end_time.setText("结束时间：   " + taskin.getTask_end_time());
		task_content.setText("任务内容：  " + taskin.getTask_title());
		task_detail.setText("任务详情：  " + taskin.getTask_content());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bar_back:
			finish();
			break;
		case R.id.btn_bar_save:
			confirmTask();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the task's current status as the operation type, for example "1001" when accepting. A
	 * dialog that the user cannot cancel blocks the screen until one of the three callbacks
	 * dismisses it.
	 */
	private void confirmTask() {
		String task_id = mTask.getTask_id();
		String operation_type = mTask.getTask_status();

		final MyProgressDialog pd = new MyProgressDialog(mActivity,
				getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();

		VehicleManagerWebService.confirmTask(task_id, operation_type,
				new ConfirmTaskListener() {

					@Override
					public void onSuccess(String code, String msg) {
						pd.dismiss();
						// 本地更新
						String s = "";
						// Only 1002 becomes 1003; because the button is visible only for 1001 and
						// 1002, the else branch covers accepting an unconfirmed task, 1001 to
						// 1002.
						if (mTask.getTask_status().equals(TASK_STATUS_ONGOING)) {
							s = "任务已完成";
							mTask.setTask_status(TASK_STATUS_COMPLETED);
						} else {
							s = "任务已接受";
							mTask.setTask_status(TASK_STATUS_ONGOING);
						}
						Util.showToast(s, mActivity);
						// Stored through TaskService so the new status is in the local data after
						// this screen finishes.
						mTaskService.updateTask(mTask);
						mActivity.finish();
					}

					@Override
					public void onError(String code, String msg) {
						pd.dismiss();
						Util.showToast(msg, mActivity);
					}

					@Override
					public void onTokenExpired() {
						pd.dismiss();
						String login_name = VehicleManagerWebService
								.getLoginName();
						String login_password = VehicleManagerWebService
								.getPassword();

						final MyProgressDialog pd = new MyProgressDialog(
								mActivity, getResources().getString(
										R.string.logining));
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
										// Repeats the whole call with the new token; mTask is read
										// again, so the same id and status are sent.
										confirmTask();
									}

									@Override
									public void onError(String code, String msg) {
										Util.showToast(msg, mActivity);
										pd.dismiss();
										// Clearing the saved token, name and password means the
										// next attempt cannot reuse the credentials that just
										// failed.
										VehicleManagerWebService.saveToken("");
										VehicleManagerWebService
												.saveLoginName("");
										VehicleManagerWebService.savePassword("");

										Intent i = new Intent(mActivity,
												ActivityLogin.class);
										// CLEAR_TOP removes activities above a login activity
										// already in the stack; NEW_TASK makes the start allowed
										// from any context.
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(i);
									}
								});

					}

				});
	}

	/**
	 * mTask is used here only for its id; the fields shown come from the server response.
	 */
	public void getTaskDetail() {
		mTask = App.instance.getTask();
		final MyProgressDialog pd = new MyProgressDialog(mActivity,
				mActivity.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();

		VehicleManagerWebService.getTaskDetail(mTask.getTask_id(),
				new GetTaskDetailListener() {

					@Override
					public void onSuccess(String code, String msg,
							TaskInfo data) {
						pd.dismiss();
						setDateOnine(data);
						// Each URL is downloaded separately, so thumbnails are added in the order
						// their downloads finish.
						for (String url : data.getAttachment_list()) {
							getNetBitmap(url);
							System.out.println(">>>>>>>>>>>>>" + url);
						}
					}

					@Override
					public void onError(String code, String msg) {
						// On error only the dialog closes; the views keep their layout defaults
						// and the cached task is not shown.
						pd.dismiss();
					}

					@Override
					public void onTokenExpired() {
						pd.dismiss();
						String login_name = VehicleManagerWebService
								.getLoginName();
						String login_password = VehicleManagerWebService
								.getPassword();

						final MyProgressDialog pd = new MyProgressDialog(
								mActivity, getResources().getString(
										R.string.logining));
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
										getTaskDetail();
									}

									@Override
									public void onError(String code, String msg) {
										Util.showToast(msg, mActivity);
										pd.dismiss();
										VehicleManagerWebService.saveToken("");
										VehicleManagerWebService
												.saveLoginName("");
										VehicleManagerWebService.savePassword("");

										Intent i = new Intent(mActivity,
												ActivityLogin.class);
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(i);
									}
								});

					}

				});
	}

	/**
	 * Saves the downloaded bitmap as a quality-100 JPEG in a vehiclemanager folder under external
	 * storage, then adds the saved file's path to the adapter list.
	 */
	private void getNetBitmap(final String url) {
		System.out.println("--------getNetBitmap---------->" + url);
		VehicleManagerWebService.getNetBitmap(url, new GetNetBitmapListener() {

			@Override
			public void onSuccess(Bitmap bitmap) {
				// The file is named after the whole URL, each character other than a letter, digit,
				// '_', '.' or '-' turned into '_', so URLs that end in the same name keep apart.
				String name = url.replaceAll("[^\\w.-]", "_");
				FileOutputStream out = null;
				String base_path = Environment
						.getExternalStorageDirectory().getPath();
				File file = new File(base_path + "/vehiclemanager/");
				// mkdirs also creates missing parent folders and does nothing when the folder
				// already exists.
				file.mkdirs();
				String fileName = base_path + "/vehiclemanager/" + name;
				try {
					out = new FileOutputStream(fileName);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} catch (FileNotFoundException e) {
					// Nothing was written, so no thumbnail is added for it.
					e.printStackTrace();
					return;
				} finally {
					// The finally block also runs on the return in the catch, so an opened stream
					// is always flushed and closed.
					try {
						if (out != null) {
							out.flush();
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The path is added only after the file is written, because the adapter decodes
				// thumbnails from disk rather than from this bitmap.
				mAttachmentPathList.add(fileName);
				System.out.println(">>>>>>>fileName>>>>>>.>" + fileName);
				mHlAdapter.notifyDataSetChanged();
			}

			@Override
			public void onError() {

			}
		});
	}

	/**
	 * Binds each file path to a thumbnail; a tap opens ImageViewerActivity for that file. getItem
	 * returns the position, not the path.
	 */
	public class HorizontalListViewAdapter extends BaseAdapter {
		Bitmap iconBitmap;
		private Context mContext;
		private LayoutInflater mInflater;
		private List<String> mPaths;
		private int selectIndex = -1;

		public HorizontalListViewAdapter(Context context, List<String> paths) {
			mContext = context;
			mPaths = paths;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mPaths.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Item views are reused through the holder, but the thumbnail is decoded from disk again
		 * on every bind.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final int i = position;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.horizontal_list_item,
						null);

				holder.iv_photo = (ImageView) convertView
						.findViewById(R.id.iv_photo);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			iconBitmap = getPropThumnail(mPaths.get(position));
			holder.iv_photo.setImageBitmap(iconBitmap);
			holder.iv_photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							ImageViewerActivity.class);
					Bundle b = new Bundle();
					// The full file path goes under "image_path", so the viewer opens the file and
					// not the thumbnail.
					b.putString("image_path", mPaths.get(i));
					intent.putExtras(b);
					startActivity(intent);
				}
			});

			return convertView;
		}

		private class ViewHolder {
			private ImageView iv_photo;
		}

		/**
		 * extractThumbnail scales the image and then crops its centre to 150x150; for example,
		 * 600x400 is scaled to 225x150 and the middle 150 columns are kept.
		 */
		private Bitmap getPropThumnail(String path) {
			Bitmap b = BitmapFactory.decodeFile(path);
			int w = 150;
			int h = 150;
			Bitmap thumBitmap = ThumbnailUtils.extractThumbnail(b, w, h);
			return thumBitmap;
		}

		public void setSelectIndex(int position) {
			selectIndex = position;
		}
	}
}
