/*
 * Shows the tasks stored on the device in a list, reloaded from the local database when the view
 * is built and on each resume. getTaskList pulls tasks from the web service, replaces the stored
 * tasks, downloads each attachment image to external storage and records it as an attachment row.
 * Tapping a row hands the task to App.instance and opens the detail activity, and the complete
 * button sends a confirm request for mSelectedTask. When the token has expired, either request
 * logs in again with the stored credentials and retries; if that login fails, the credentials are
 * cleared and MainTabActivity is restarted. Each refresh runs getOngoingTaskList,
 * updateTaskListAppearance and updateTabUI in that order, because the adapter draws from the list
 * the first call replaces.
 */
package com.fenvoria.vehiclemanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.App;
import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.TaskInfo;
import com.fenvoria.vehiclemanager.db.bean.Task;
import com.fenvoria.vehiclemanager.db.bean.TaskAttachment;
import com.fenvoria.vehiclemanager.db.service.TaskAttachmentService;
import com.fenvoria.vehiclemanager.db.service.TaskService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.view.HorizontalListView;
import com.fenvoria.vehiclemanager.webservice.ConfirmTaskListener;
import com.fenvoria.vehiclemanager.webservice.GetNetBitmapListener;
import com.fenvoria.vehiclemanager.webservice.GetTaskListListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class OngoingTaskFragment extends Fragment {
	/**
	 * Status codes held in a task's task_status; mTaskStatus maps each one to the label shown in a
	 * row.
	 */
	private static final String TASK_STATUS_UNCONFIRM = "1001";
	private static final String TASK_STATUS_ONGOING = "1002";
	private static final String TASK_STATUS_COMPLETED = "1003";
	private static final String TASK_STATUS_CANCELED = "1004";

	/**
	 * Operation type sent by confirmTask; it is a request code, not one of the task status values
	 * above.
	 */
	private static final String COMPLETE_TASK = "1002";

	/**
	 * Filled in onCreate, so it holds localized labels once the fragment has resources.
	 */
	private HashMap<String, String> mTaskStatus = new HashMap<String, String>();

	private TaskService mTaskService;

	private ListView lv_task;
	private HorizontalListView hlv_photos;
	private RelativeLayout rl_detail_bg;
	private RelativeLayout rl_no_data;

	private TextView tv_subject_value;
	private TextView tv_content_value;
	private TextView tv_person_in_charge_value;
	private TextView tv_assistant_value;
	private TextView tv_begin_time_value;
	private TextView tv_end_time_value;

	private Button btn_complete;

	/**
	 * Set by a list tap and read by confirmTask; cleared only after a confirm succeeds.
	 */
	private Task mSelectedTask;
	private TaskAttachmentService mTaskAttachmentService;
	private HorizontalListViewAdapter mHlAdapter;
	/**
	 * The same list object is handed to the photo strip's adapter, so any change to it is what the
	 * strip draws.
	 */
	private List<String> mAttachmentPathList = new ArrayList<String>();

	/**
	 * Replaced as a whole by getOngoingTaskList; MyAdapter reads this field on every call, so it
	 * sees the new list after notifyDataSetChanged.
	 */
	private List<Task> mTaskList = new ArrayList<Task>();
	private MyAdapter mAdapter;

	/**
	 * Refreshes from the local database only, with no network call; runs from both onCreateView
	 * and onResume.
	 */
	public void update() {
		getOngoingTaskList();
		updateTaskListAppearance();
		updateTabUI();
	}

	public void getTaskList() {
		// The same fixed timestamp is sent every time, so each call asks the server for the same
		// range rather than only what changed since the last sync.
		String last_update_time = "2015-01-01 00:00:00";

		final MyProgressDialog pd = new MyProgressDialog(getActivity(),
				getActivity().getResources().getString(R.string.data_updating));
		// The dialog cannot be dismissed by the user; it stays up until one of the callbacks below
		// closes it.
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getTaskList(last_update_time,
				new GetTaskListListener() {
					@Override
					public void onSuccess(String code, String msg,
							List<TaskInfo> data) {
						// The screen may be gone when the reply comes; then nothing here is shown.
						if (getActivity() == null) {
							return;
						}
						// 保存所有的任务
						mTaskService.emptyAndSaveServerTaskList2DB(data);
						pd.dismiss();

						// 加载所有任务在服务器上对应的图片到本地
						for (TaskInfo ti : data) {
							// Each attachment URL gets its own download; these report back through
							// a listener, so their files and rows may be saved after the list
							// refresh below has run.
							for (String url : ti.getAttachment_list()) {
								getNetBitmap(url, ti.getTask_id());
							}
						}

						getOngoingTaskList();
						updateTaskListAppearance();
						updateTabUI();
					}

					@Override
					public void onError(String code, String msg) {
						if (getActivity() == null) {
							return;
						}
						pd.dismiss();
						Util.showToast(msg, getActivity());

						// Even when the request fails, the list is redrawn from whatever tasks are
						// already stored.
						getOngoingTaskList();
						updateTaskListAppearance();
						updateTabUI();
					}

					@Override
					public void onTokenExpired() {
						if (getActivity() == null) {
							return;
						}
						// 登陆过期则重新登陆
						pd.dismiss();
						// Logs in again with the name and password saved from the last login.
						String login_name = VehicleManagerWebService
								.getLoginName();
						String login_password = VehicleManagerWebService
								.getPassword();

						// This dialog shadows the outer pd, which was dismissed just above.
						final MyProgressDialog pd = new MyProgressDialog(
								getActivity(),
								getResources().getString(R.string.logining));
						pd.setCancelable(false);
						pd.show();
						VehicleManagerWebService.login(login_name,
								login_password, new LoginListener() {

									@Override
									public void onSuccess(String code,
											String msg, AccessToken data) {
										if (getActivity() == null) {
											return;
										}
										Util.showToast(
												getString(R.string.login_success),
												getActivity());

										pd.dismiss();
										// After a fresh login the whole fetch is retried; another
										// token expiry would start this cycle again.
										getTaskList();
									}

									@Override
									public void onError(String code, String msg) {
										if (getActivity() == null) {
											return;
										}
										Util.showToast(msg, getActivity());

										pd.dismiss();
										// Login failed, so the saved token and credentials are
										// blanked and MainTabActivity is opened with token_expired
										// set; CLEAR_TOP drops the activities above it.
										VehicleManagerWebService.saveToken("");
										VehicleManagerWebService
												.saveLoginName("");
										VehicleManagerWebService
												.savePassword("");
										Intent i = new Intent(getActivity(),
												MainTabActivity.class);
										Bundle bundle = new Bundle();
										bundle.putBoolean("token_expired", true);
										i.putExtras(bundle);
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(i);
									}
								});
					}
				});
	}

	/**
	 * 下载任务在服务器上对应的一张图片并保存到本地
	 */
	private void getNetBitmap(final String url, final String task_id) {
		// Every download shows its own blocking dialog, so a task with three attachments puts up
		// three.
		final MyProgressDialog pd = new MyProgressDialog(getActivity(),
				getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getNetBitmap(url, new GetNetBitmapListener() {

			@Override
			public void onSuccess(Bitmap bitmap) {
				pd.dismiss();
				// The file is named after the whole URL, each character other than a letter, digit,
				// '_', '.' or '-' turned into '_', so URLs that end in the same name keep apart.
				String name = url.replaceAll("[^\\w.-]", "_");
				FileOutputStream out = null;

				String base_path = Environment.getExternalStorageDirectory()
						.getPath();
				File file = new File(base_path + "/vehiclemanager/");
				file.mkdirs();
				String fileName = base_path + "/vehiclemanager/" + name;
				try {
					out = new FileOutputStream(fileName);
					// Written as JPEG at quality 100 whatever the source format, while the name
					// keeps the URL's extension.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} catch (FileNotFoundException e) {
					// Nothing was written, so no attachment row points at it.
					e.printStackTrace();
					return;
				} finally {
					// This finally block also runs after the return in the catch; out is still
					// null there because the stream was never opened.
					try {
						if (out != null) {
							out.flush();
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Links the file to the task stored during the sync, looked up by task id; each
				// download gets a new random attachment id.
				TaskAttachment ta = new TaskAttachment();
				ta.setTask(mTaskService.getTaskById(task_id));
				ta.setTask_attachment_id(UUID.randomUUID().toString());
				ta.setTask_attachment_url(url);
				ta.setTask_attachment_path(fileName);

				mTaskAttachmentService.saveTaskAttachment(ta);
			}

			@Override
			public void onError() {
				// On failure no file or attachment row is written.
				pd.dismiss();
			}
		});
	}

	private void getOngoingTaskList() {
		// Replaces the field with the database's ongoing tasks; which statuses count as ongoing is
		// decided by TaskService.
		mTaskList = mTaskService.getOngoingTaskList();
	}

	private void confirmTask() {
		String task_id = mSelectedTask.getTask_id();
		// Always sends the complete operation for the selected task.
		String operation_type = COMPLETE_TASK;
		final MyProgressDialog pd = new MyProgressDialog(getActivity(),
				getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.confirmTask(task_id, operation_type,
				new ConfirmTaskListener() {
					@Override
					public void onSuccess(String code, String msg) {
						// The screen may be gone when the reply comes; then nothing here is shown.
						if (getActivity() == null) {
							return;
						}
						pd.dismiss();
						Util.showToast(msg, getActivity());
						// The new status is stored locally rather than fetched again from the
						// server; the selection is then cleared.
						mSelectedTask.setTask_status(TASK_STATUS_COMPLETED);
						mTaskService.updateTask(mSelectedTask);
						mSelectedTask = null;
						hideDialog();

						getOngoingTaskList();
						updateTaskListAppearance();
						updateTabUI();
					}

					@Override
					public void onError(String code, String msg) {
						if (getActivity() == null) {
							return;
						}
						pd.dismiss();
						Util.showToast(msg, getActivity());
					}

					@Override
					public void onTokenExpired() {
						if (getActivity() == null) {
							return;
						}
						// 登陆过期则重新登陆
						pd.dismiss();
						String login_name = VehicleManagerWebService
								.getLoginName();
						String login_password = VehicleManagerWebService
								.getPassword();

						final MyProgressDialog pd = new MyProgressDialog(
								getActivity(),
								getResources().getString(R.string.logining));
						pd.setCancelable(false);
						pd.show();
						VehicleManagerWebService.login(login_name,
								login_password, new LoginListener() {

									@Override
									public void onSuccess(String code,
											String msg, AccessToken data) {
										if (getActivity() == null) {
											return;
										}
										Util.showToast(
												getString(R.string.login_success),
												getActivity());

										pd.dismiss();
										// Retries with mSelectedTask still set, since it is
										// cleared only on success.
										confirmTask();
									}

									@Override
									public void onError(String code, String msg) {
										if (getActivity() == null) {
											return;
										}
										Util.showToast(msg, getActivity());

										pd.dismiss();
										VehicleManagerWebService.saveToken("");
										VehicleManagerWebService
												.saveLoginName("");
										VehicleManagerWebService
												.savePassword("");
										Intent i = new Intent(getActivity(),
												MainTabActivity.class);
										Bundle bundle = new Bundle();
										bundle.putBoolean("token_expired", true);
										i.putExtras(bundle);
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(i);
									}
								});
					}
				});
	}

	private void updateTabUI() {
		((TaskActivity) getActivity()).updateTabUI();
	}

	public static OngoingTaskFragment create() {
		return new OngoingTaskFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both services are built from the activity context, so the fragment must already be
		// attached.
		mTaskService = new TaskService(getActivity());
		mTaskAttachmentService = new TaskAttachmentService(getActivity());

		// Cleared first so a second onCreate rebuilds the labels instead of adding to stale ones.
		mTaskStatus.clear();
		mTaskStatus.put(TASK_STATUS_UNCONFIRM,
				getResources().getString(R.string.task_status_unconfirm));
		mTaskStatus.put(TASK_STATUS_ONGOING,
				getResources().getString(R.string.task_status_ongoing));
		mTaskStatus.put(TASK_STATUS_COMPLETED,
				getResources().getString(R.string.task_status_completed));
		mTaskStatus.put(TASK_STATUS_CANCELED,
				getResources().getString(R.string.task_status_canceled));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_ongoing_task, container, false);
		rl_no_data = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);
		lv_task = (ListView) rootView.findViewById(R.id.lv_task);
		rl_detail_bg = (RelativeLayout) rootView.findViewById(R.id.rl_detail_bg);
		tv_subject_value = (TextView) rootView
				.findViewById(R.id.tv_subject_value);
		tv_content_value = (TextView) rootView
				.findViewById(R.id.tv_content_value);
		tv_person_in_charge_value = (TextView) rootView
				.findViewById(R.id.tv_person_in_charge_value);
		tv_assistant_value = (TextView) rootView
				.findViewById(R.id.tv_assistant_value);
		tv_begin_time_value = (TextView) rootView
				.findViewById(R.id.tv_begin_time_value);
		tv_end_time_value = (TextView) rootView
				.findViewById(R.id.tv_end_time_value);

		hlv_photos = (HorizontalListView) rootView
				.findViewById(R.id.hlv_photos);
		// The adapter gets a reference to mAttachmentPathList, not a copy.
		mHlAdapter = new HorizontalListViewAdapter(getActivity(),
				mAttachmentPathList);
		hlv_photos.setAdapter(mHlAdapter);

		btn_complete = (Button) rootView.findViewById(R.id.btn_complete);
		mAdapter = new MyAdapter(getActivity());
		// An empty view is set here, while updateTaskListAppearance also toggles rl_no_data and
		// the list's visibility by hand.
		lv_task.setEmptyView(rootView.findViewById(R.id.empty_view));
		lv_task.setAdapter(mAdapter);

		btn_complete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				confirmTask();
			}
		});

		lv_task.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes mTaskList, the same list MyAdapter draws rows from.
				mSelectedTask = mTaskList.get(position);
				showDialog();
			}
		});

		// Tapping the backdrop of the detail panel closes it.
		rl_detail_bg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideDialog();
			}
		});

		// Fills the list from stored tasks before the view is returned, so the first screen needs
		// no network.
		update();
		return rootView;
	}

	private void updateTaskListAppearance() {
		// The adapter is notified before the visibility switch so the list shows current rows when
		// it becomes visible.
		mAdapter.notifyDataSetChanged();

		if (mTaskList.isEmpty()) {
			rl_no_data.setVisibility(View.VISIBLE);
			lv_task.setVisibility(View.GONE);
		} else {
			rl_no_data.setVisibility(View.GONE);
			lv_task.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		update();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void showDialog() {

		// The task reaches the detail activity through the shared App.instance field, not through
		// Intent extras.
		App.instance.setTask(mSelectedTask);
		Intent intent = new Intent(getActivity(), ActivityDetailTask.class);
		getActivity().startActivity(intent);
	}

	/**
	 * Hides the inline detail panel and blanks its fields so old values do not show when it opens
	 * again.
	 */
	private void hideDialog() {
		rl_detail_bg.setVisibility(View.GONE);

		tv_subject_value.setText("");
		tv_content_value.setText("");
		tv_person_in_charge_value.setText("");
		tv_assistant_value.setText("");
		tv_begin_time_value.setText("");
		tv_end_time_value.setText("");
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mTaskList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTaskList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the row position, not the task id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Task item = mTaskList.get(position);
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				// Inflated with no parent; the row's own layout parameters decide its size.
				convertView = inflater.inflate(R.layout.task_list_item, null);
				holder.tv_datetime = (TextView) convertView
						.findViewById(R.id.tv_datetime);
				holder.tv_state = (TextView) convertView
						.findViewById(R.id.tv_state);
				holder.tv_task_name = (TextView) convertView
						.findViewById(R.id.tv_task_name);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.tv_datetime.setText(item.getUpdate_time());
			// A status not among the four known codes gives a null label.
			holder.tv_state.setText(mTaskStatus.get(item.getTask_status()));
			holder.tv_task_name.setText(item.getTask_title());
			return convertView;
		}

		private class Holder {
			TextView tv_datetime;
			TextView tv_state;
			TextView tv_task_name;
		}
	}

	public class HorizontalListViewAdapter extends BaseAdapter {
		private Context mContext;
		private List<String> mPaths;
		Bitmap iconBitmap;
		private int selectIndex = -1;

		private LayoutInflater mInflater;

		public HorizontalListViewAdapter(Context context, List<String> paths) {
			this.mContext = context;
			this.mPaths = paths;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Stored in a final local so the click listener opens the image for this row.
			final int index = position;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.horizontal_list_item, null);
				holder.iv_photo = (ImageView) convertView
						.findViewById(R.id.iv_photo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each call decodes the full file from disk and builds a new thumbnail; iconBitmap is
			// overwritten every time.
			iconBitmap = getPropThumnail(mPaths.get(position));
			holder.iv_photo.setImageBitmap(iconBitmap);
			holder.iv_photo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mContext,
							ImageViewerActivity.class);
					Bundle b = new Bundle();
					b.putString("image_path", mPaths.get(index));
					intent.putExtras(b);
					// Calls the fragment's startActivity, reachable because this adapter is an
					// inner class.
					startActivity(intent);
				}
			});

			return convertView;
		}

		private Bitmap getPropThumnail(String path) {
			// decodeFile returns null when the file cannot be read or decoded, and
			// extractThumbnail then returns null, leaving the image empty.
			Bitmap b = BitmapFactory.decodeFile(path);
			// 以下两个参数可根据控件大小调整
			int w = 150;
			int h = 150;
			// Scales the image and crops it about the center to exactly 150 by 150 pixels.
			Bitmap thumBitmap = ThumbnailUtils.extractThumbnail(b, w, h);
			return thumBitmap;
		}

		public void setSelectIndex(int i) {
			selectIndex = i;
		}

		private class ViewHolder {
			private ImageView iv_photo;
		}
	}
}
