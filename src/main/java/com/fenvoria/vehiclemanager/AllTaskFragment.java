/*
 * Shows the tasks stored on the device, refreshes them from the server, and lets the user move a
 * task forward in status. update() reloads mTaskList from TaskService only. getTaskList() fetches
 * from VehicleManagerWebService, replaces the stored tasks, saves each attachment image to
 * external storage as a TaskAttachment row, and then reloads. Tapping a row hands the task to
 * App.instance and opens ActivityDetailTask, and confirmTask() sends a confirm or complete
 * operation for mSelectedTask. Both network paths log in again when the token has expired and
 * retry; if that login fails, they clear the saved credentials and return to MainTabActivity.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class AllTaskFragment extends Fragment {

	/**
	 * Status codes as held in Task.task_status. mTaskStatus maps each one to a display string, and
	 * confirmTask acts only on the first two.
	 */
	private static final String TASK_STATUS_UNCONFIRM = "1001";
	private static final String TASK_STATUS_ONGOING = "1002";
	private static final String TASK_STATUS_COMPLETED = "1003";
	private static final String TASK_STATUS_CANCELED = "1004";
	/**
	 * Operation codes sent to the server by confirmTask. They share values with the first two
	 * status codes but go in a separate parameter: on success, CONFIRM_TASK moves a task from 1001
	 * to 1002 and COMPLETE_TASK moves it from 1002 to 1003.
	 */
	private static final String CONFIRM_TASK = "1001";
	private static final String COMPLETE_TASK = "1002";

	/**
	 * Filled from string resources in onCreate, before onCreateView first binds any row.
	 */
	private HashMap<String, String> mTaskStatus = new HashMap<String, String>();
	private ViewGroup rootView;
	private RelativeLayout rl_no_data;
	private ListView lv_task;
	private MyAdapter mAdapter;
	private RelativeLayout rl_detail_bg;
	private TextView tv_subject_value;
	private TextView tv_content_value;
	private TextView tv_person_in_charge_value;
	private TextView tv_assistant_value;
	private TextView tv_begin_time_value;
	private TextView tv_end_time_value;
	private HorizontalListView hlv_photos;
	private Button btn_ok_or_complete;
	/**
	 * Backing list for hlv_photos. The adapter keeps this same reference, so only changes made in
	 * place to this list reach the view; reassigning the field would not.
	 */
	private List<String> mAttachmentPathList = new ArrayList<String>();
	private HorizontalListViewAdapter mHlAdapter; // 图片横向适配器
	private TaskService mTaskService;
	private TaskAttachmentService mTaskAttachmentService;
	/**
	 * Replaced as a whole by getAllTaskList. MyAdapter reads this field on every call, so it sees
	 * the new list once notifyDataSetChanged runs.
	 */
	private List<Task> mTaskList = new ArrayList<Task>();
	/**
	 * Task last tapped in the list. confirmTask reads it, and only a successful confirm request
	 * sets it back to null.
	 */
	private Task mSelectedTask;

	public static AllTaskFragment create() {
		return new AllTaskFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The services are built here, before onCreateView calls update(), which needs
		// mTaskService.
		mTaskService = new TaskService(getActivity());
		mTaskAttachmentService = new TaskAttachmentService(getActivity());
		mTaskStatus.clear();
		mTaskStatus.put(TASK_STATUS_UNCONFIRM, getResources().getString(R.string.task_status_unconfirm));
		mTaskStatus.put(TASK_STATUS_ONGOING, getResources().getString(R.string.task_status_ongoing));
		mTaskStatus.put(TASK_STATUS_COMPLETED, getResources().getString(R.string.task_status_completed));
		mTaskStatus.put(TASK_STATUS_CANCELED, getResources().getString(R.string.task_status_canceled));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_all_task,
				container, false);
		rl_no_data = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);
		lv_task = (ListView) rootView.findViewById(R.id.lv_task);
		rl_detail_bg = (RelativeLayout) rootView
				.findViewById(R.id.rl_detail_bg);
		tv_subject_value = (TextView) rootView
				.findViewById(R.id.tv_subject_value);
		tv_content_value = (TextView) rootView
				.findViewById(R.id.tv_content_value);
		tv_person_in_charge_value = (TextView) rootView
				.findViewById(R.id.tv_person_in_charge_value);
		tv_assistant_value = (TextView) rootView
				.findViewById(R.id.tv_assistant_value);
		tv_begin_time_value = (TextView) rootView.findViewById(R.id.tv_begin_time_value);
		tv_end_time_value = (TextView) rootView.findViewById(R.id.tv_end_time_value);
		hlv_photos = (HorizontalListView) rootView.findViewById(R.id.hlv_photos);
		btn_ok_or_complete = (Button) rootView.findViewById(R.id.btn_ok_or_complete);
		mAdapter = new MyAdapter(getActivity());
		lv_task.setEmptyView(rootView.findViewById(R.id.empty_view));
		lv_task.setAdapter(mAdapter);
		mHlAdapter = new HorizontalListViewAdapter(getActivity(), mAttachmentPathList);
		hlv_photos.setAdapter(mHlAdapter);
		btn_ok_or_complete.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				confirmTask();
			}
		});
		lv_task.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes mTaskList directly. This holds because MyAdapter's getCount
				// and getView use the same list.
				mSelectedTask = mTaskList.get(position);
				showDialog();
			}
		});
		rl_detail_bg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideDialog();
			}
		});
		// First fill comes from local storage only; no request is sent until getTaskList is
		// called.
		update();
		return rootView;
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			Task item = mTaskList.get(position);
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.task_list_item, null);

				holder.tv_datetime = (TextView) convertView.findViewById(R.id.tv_datetime);
				holder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
				holder.tv_task_name = (TextView) convertView.findViewById(R.id.tv_task_name);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.tv_datetime.setText(item.getUpdate_time());
			// A status code outside the four keys in mTaskStatus gives null here.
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

	/**
	 * Reloads from the database, then redraws. The order matters: updateTaskListAppearance checks
	 * mTaskList, so the list must be reloaded first.
	 */
	public void update(){
		Log.d("--update","------");
		getAllTaskList();
		updateTaskListAppearance();
		updateTabUI();
	}
	
	private void getAllTaskList() {
		mTaskList = mTaskService.getAllTaskList();
	}

	/**
	 * Notifies the adapter first, then swaps between the no-data layout and the list depending on
	 * whether the reloaded list is empty.
	 */
	private void updateTaskListAppearance() {
		mAdapter.notifyDataSetChanged();
		if (mTaskList.isEmpty()) {
			rl_no_data.setVisibility(View.VISIBLE);
			lv_task.setVisibility(View.GONE);
		} else {
			rl_no_data.setVisibility(View.GONE);
			lv_task.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fetches tasks from the server behind a progress dialog that cannot be cancelled. Every
	 * outcome that keeps the user on this screen ends with the same reload-and-redraw sequence as
	 * update().
	 */
	public void getTaskList(){
		String last_update_time = "2015-01-01 00:00:00";
		final MyProgressDialog pd = new MyProgressDialog(getActivity(),getActivity().getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getTaskList(last_update_time, new GetTaskListListener() {
			@Override
			public void onSuccess(final String code, final String msg, final List<TaskInfo> data) {
				// The screen may be gone when the reply comes; then nothing here is shown.
				if (getActivity() == null) {
					return;
				}
				// All stored tasks are replaced by the server list before any attachment is
				// fetched, so getNetBitmap's getTaskById lookup can find each task_id.
				mTaskService.emptyAndSaveServerTaskList2DB(data);
				pd.dismiss();
				// Starts one download for each attachment URL of each task, each with its own
				// progress dialog. A task with three URLs gives three calls.
				for(TaskInfo ti:data){
					for(String url:ti.getAttachment_list()){
						getNetBitmap(url,ti.getTask_id());
					}
				}
				// Redraws from the database rather than from data, so the list shows exactly what
				// was stored.
				getAllTaskList();
				updateTaskListAppearance();
				updateTabUI();
			}

			@Override
			public void onError(final String code, final String msg) {
				if (getActivity() == null) {
					return;
				}
				pd.dismiss();
				Util.showToast(msg, getActivity());
				getAllTaskList();
				updateTaskListAppearance();
				updateTabUI();
			}

			@Override
			public void onTokenExpired() {
				if (getActivity() == null) {
					return;
				}
				pd.dismiss();
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd1 = new MyProgressDialog(getActivity(),getResources().getString(R.string.logining));
				pd1.setCancelable(false);
				pd1.show();
				VehicleManagerWebService.login(login_name, login_password,new LoginListener() {
					@Override
					public void onSuccess(String code, String msg,AccessToken data) {
						if (getActivity() == null) {
							return;
						}
						Util.showToast(getString(R.string.login_success), getActivity());
						pd1.dismiss();
						getTaskList();
					}
					@Override
					public void onError(String code, String msg) {
						if (getActivity() == null) {
							return;
						}
						Util.showToast(msg, getActivity());
						pd1.dismiss();
						// A failed login wipes the saved token, name and password. It then starts
						// MainTabActivity with token_expired set to true, using CLEAR_TOP and
						// NEW_TASK so the screens above it are removed.
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						Intent i = new Intent(getActivity(), MainTabActivity.class);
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
	 * Downloads one image, writes it to external storage, and records it as an attachment of
	 * task_id. The task must already be stored, or getTaskById has nothing to link.
	 */
	private void getNetBitmap(final String url,final String task_id) {
		final MyProgressDialog pd = new MyProgressDialog(getActivity(),getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getNetBitmap(url, new GetNetBitmapListener() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				pd.dismiss();
				// Named after the whole URL, each character other than a letter, digit, '_', '.'
				// or '-' turned into '_', so URLs that end in the same name keep apart.
				String name = url.replaceAll("[^\\w.-]", "_");
				String base_path = Environment.getExternalStorageDirectory().getPath();
				File file = new File(base_path + "/vehiclemanager/");
				// Creates the folder if it is missing. The result is not checked; if the folder
				// cannot be made, the open below throws FileNotFoundException.
				file.mkdirs(); 
				String fileName = base_path + "/vehiclemanager/"+name;
				
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(fileName);
					// Always written as JPEG at quality 100, whatever format the downloaded image
					// had.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} catch (FileNotFoundException e) {
					// Nothing was written, so no attachment row points at it.
					e.printStackTrace();
					return;
				} finally {
	                // This block also runs on the early return above. out is still null then, so
	                // there is nothing to close.
	                try {
	                    if (out != null) {
	                        out.flush();
	                        out.close();
	                    }
	                } catch (IOException e) {
	                	e.printStackTrace();	            
	                }
	            }
				// The row joins the local file path, the source URL and the owning task. Its id is
				// a new random UUID, so downloading the same URL again adds a second row.
				TaskAttachment ta=new TaskAttachment();
				ta.setTask(mTaskService.getTaskById(task_id));
				ta.setTask_attachment_id(UUID.randomUUID().toString());
				ta.setTask_attachment_url(url);
				ta.setTask_attachment_path(fileName);
				mTaskAttachmentService.saveTaskAttachment(ta);
				
			}

			@Override
			public void onError() {
				pd.dismiss();
			}

		});
	}
	/**
	 * Sends the next-step operation for mSelectedTask and, on success, moves its stored status
	 * forward and redraws the list. mSelectedTask must be set, as it is by a row tap.
	 */
	private void confirmTask() {
		final String task_id = mSelectedTask.getTask_id();
		// The status is captured before the request, so the success branch moves forward from the
		// status the task had when it was sent.
		final String task_status = mSelectedTask.getTask_status();
		String operation_type = "";
		if (task_status.equals(TASK_STATUS_UNCONFIRM)) {
			operation_type = CONFIRM_TASK;
		} else if (task_status.equals(TASK_STATUS_ONGOING)) {
			operation_type = COMPLETE_TASK;
		} else {
			// Completed, cancelled or unknown statuses send nothing and show no dialog.
			return;
		}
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
						if (task_status.equals(TASK_STATUS_UNCONFIRM)) {
							mSelectedTask.setTask_status(TASK_STATUS_ONGOING);
						} else if (task_status.equals(TASK_STATUS_ONGOING)) {
							mSelectedTask.setTask_status(TASK_STATUS_COMPLETED);
						}
						// Saves the new status to the database before reloading, so getAllTaskList
						// below reads the updated row.
						mTaskService.updateTask(mSelectedTask);
						mSelectedTask = null;
						hideDialog();
						getAllTaskList();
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
						pd.dismiss();
						String login_name = VehicleManagerWebService
								.getLoginName();
						String login_password = VehicleManagerWebService
								.getPassword();
						final MyProgressDialog pd1 = new MyProgressDialog(
								getActivity(), getResources().getString(
										R.string.logining));
						pd1.setCancelable(false);
						pd1.show();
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
										pd1.dismiss();
										// The retry reads mSelectedTask again. It is still set,
										// because only onSuccess clears it.
										confirmTask();
									}

									@Override
									public void onError(String code, String msg) {
										if (getActivity() == null) {
											return;
										}
										Util.showToast(msg, getActivity());
										pd1.dismiss();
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
	 * Casts the host activity, so this fragment must be attached to a TaskActivity when any reload
	 * finishes.
	 */
	private void updateTabUI() {
		((TaskActivity)getActivity()).updateTabUI();
		
	}

	@Override
	public void onResume() {
		super.onResume();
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
		// The chosen task goes to ActivityDetailTask through the shared App.instance rather than
		// through intent extras.
		App.instance.setTask(mSelectedTask);
		Intent intent = new Intent(getActivity(),ActivityDetailTask.class);
		getActivity().startActivity(intent);
	}

	

	private void hideDialog() {
		// Hides the in-page detail overlay and empties four of its text fields; the time fields
		// and photos are left as they are.
		rl_detail_bg.setVisibility(View.GONE);
		tv_subject_value.setText("");
		tv_content_value.setText("");
		tv_person_in_charge_value.setText("");
		tv_assistant_value.setText("");
	}
	//图片Adapter
	public class HorizontalListViewAdapter extends BaseAdapter{ 
		private int selectIndex = -1;

		private Context mContext;
		private LayoutInflater mInflater;

		/**
		 * The same list object passed in by the fragment, mAttachmentPathList, which holds local
		 * file paths.
		 */
		private List<String> mPaths;


		public HorizontalListViewAdapter(Context context, List<String> paths){ 
			this.mContext = context;
			this.mPaths = paths;

			mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		/**
		 * Shared by all rows and overwritten on every getView call, so it holds only the bitmap
		 * bound last.
		 */
		Bitmap iconBitmap; 
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int index = position;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.horizontal_list_item, null);

				holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			//水平ListView显示的图片控制并设置 
			iconBitmap = getPropThumnail(mPaths.get(position));

			// The thumbnail is decoded from the file each time a row is bound, so scrolling back
			// to an image reads the file again.
			holder.iv_photo.setImageBitmap(iconBitmap); 
			// The listener is set again on every bind, so a recycled view opens the path for its
			// current position rather than an old one.
			holder.iv_photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mContext,
							ImageViewerActivity.class);
					Bundle b = new Bundle();
					b.putString("image_path", mPaths.get(index));
					intent.putExtras(b);
					startActivity(intent);
				}
			});

			return convertView;
		}

		private class ViewHolder{
			private ImageView iv_photo;
		}

		//获得缩略图
		private Bitmap getPropThumnail(String path) 
		{ 
			// Decodes the full-size file, then extractThumbnail scales and centre-crops it to
			// exactly 150 by 150 pixels. For example, 600x400 becomes 225x150, then is cropped to
			// its middle 150 columns.
			Bitmap b = BitmapFactory.decodeFile(path);
			int h = 150;
			int w = 150;

			Bitmap thumBitmap = ThumbnailUtils.extractThumbnail(b, w, h);
			return thumBitmap; 
		}
		public void setSelectIndex(int i){
			selectIndex = i;
		}
	}
}
