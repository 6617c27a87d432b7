/*
 * Lists the tasks that the local database reports as new, and lets the user open one or confirm
 * the selected one with the server. getTaskList pulls the server's task list into the database,
 * downloads each attachment image to external storage and records it as a TaskAttachment, then
 * reloads the list. The field mTaskList is shared by MyAdapter, the item click handler and the
 * refresh methods, and mSelectedTask carries the tapped task into confirmTask. onCreate builds the
 * services that every load uses, and onCreateView binds the views that updateTaskListAppearance
 * touches. When the token has expired, the code logs in again with the stored credentials and
 * retries the call; if that login fails, it wipes the credentials and returns to MainTabActivity.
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

public class NewTaskFragment extends Fragment {
	/**
	 * Operation type sent with confirmTask; it has the same text as TASK_STATUS_UNCONFIRM but is a
	 * request code, not a status.
	 */
	private final static String CONFIRM_TASK="1001";

	/**
	 * Status codes as stored on a Task; onCreate maps each to a display label in mTaskStatus.
	 */
	private final static String TASK_STATUS_UNCONFIRM="1001";
	private final static String TASK_STATUS_ONGOING="1002";
	private final static String TASK_STATUS_COMPLETED="1003";
	private final static String TASK_STATUS_CANCELED="1004";

	private ViewGroup rootView;

	private RelativeLayout rl_detail_bg;
	private TextView tv_subject_value, tv_content_value, 
			tv_person_in_charge_value, tv_assistant_value,
			tv_begin_time_value,tv_end_time_value;
	private HorizontalListView hlv_photos;
	private Button btn_ok;

	/**
	 * Status code to label, filled in onCreate; a code missing from the map yields null for the
	 * row's status text.
	 */
	private HashMap<String, String> mTaskStatus=new HashMap<String,String>();

	private HorizontalListViewAdapter mHlAdapter;
	/**
	 * Handed by reference to HorizontalListViewAdapter, which reads its size and paths straight
	 * from this list.
	 */
	private List<String> mAttachmentPathList=new ArrayList<String>();

	private RelativeLayout rl_no_data;

	private ListView lv_task;

	private MyAdapter mAdapter;

	/**
	 * Task last tapped in the list; confirmTask reads it and its success path resets it to null.
	 */
	private Task mSelectedTask;

	/**
	 * Replaced as a whole by getNewTaskList; MyAdapter reads this field on each call, so a
	 * notifyDataSetChanged after the swap shows the new list.
	 */
	private List<Task> mTaskList=new ArrayList<Task>();

	private TaskService mTaskService;
	private TaskAttachmentService mTaskAttachmentService;

	/**
	 * Reloads from the local database only, without any network call, then refreshes list
	 * visibility and the tabs; onResume calls it.
	 */
	public void update(){
		Log.d("--update", "------");
		getNewTaskList();
		updateTaskListAppearance();
		updateTabUI();
	}
	//获取远程服务器上最新的任务列表
	public void getTaskList() {
		Log.d("--geList", "------");
		// Fixed moment sent as the last update time, so each call asks for tasks changed since
		// then rather than since the previous sync.
		String last_update_time="2015-01-01 00:00:00";
		final MyProgressDialog pd = new MyProgressDialog(getActivity(),
				getActivity().getResources().getString(R.string.data_updating));
		// Not cancelable, so the screen stays blocked until one of the callbacks dismisses it.
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getTaskList(last_update_time, new GetTaskListListener() {

			@Override
			public void onSuccess(String code, String msg, List<TaskInfo> data) {
				// The screen may be gone when the reply comes; then nothing here is shown.
				if (getActivity() == null) {
					return;
				}
				// The server list is written before attachments are requested, so getTaskById in
				// getNetBitmap looks up rows saved here.
				mTaskService.emptyAndSaveServerTaskList2DB(data);
				pd.dismiss();
				// Each attachment URL of each task starts its own getNetBitmap request with its
				// own progress dialog.
				for(TaskInfo ti:data){
					for(final String url:ti.getAttachment_list()){
						getNetBitmap(url,ti.getTask_id());
					}
				}
				getNewTaskList();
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
				// Even on failure the list is reloaded from the database, so tasks stored earlier
				// stay on screen.
				getNewTaskList();
				updateTaskListAppearance();
				updateTabUI();
			}

			@Override
			public void onTokenExpired() {
				if (getActivity() == null) {
					return;
				}
				pd.dismiss();
				//重新登录
				String login_name=VehicleManagerWebService.getLoginName();
				String login_password=VehicleManagerWebService.getPassword();
				final MyProgressDialog pd1 = new MyProgressDialog(getActivity(),
						getResources().getString(R.string.logining));
				pd1.setCancelable(false);
				pd1.show();
				VehicleManagerWebService.login(login_name, login_password, new LoginListener() {

					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						if (getActivity() == null) {
							return;
						}
						Util.showToast(getString(R.string.login_success), getActivity());
						pd1.dismiss();
						//重新获取任务列表
						getTaskList();
					}

					@Override
					public void onError(String code, String msg) {
						if (getActivity() == null) {
							return;
						}
						Util.showToast(msg, getActivity());
						pd1.dismiss();
						//重新登录失败，清空存储的access_token，用户名，密码
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						//跳转到MainTabActivity
						Intent i=new Intent(getActivity(),MainTabActivity.class);
						Bundle bundle=new Bundle();
						bundle.putBoolean("token_expired", true);
						i.putExtras(bundle);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				});
			}
		});
	}

	/**
	 * Downloads one attachment image, saves it as a JPEG file under a vehiclemanager folder in
	 * external storage, and then saves a TaskAttachment row linking the task, the URL and the file
	 * path.
	 */
	private void getNetBitmap(final String url, final String task_id){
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
				String name=url.replaceAll("[^\\w.-]", "_");

				FileOutputStream out = null;
				String base_path=Environment.getExternalStorageDirectory().getPath();
				File file = new File(base_path+"/vehiclemanager/");
				// Creates the folder before the stream opens; if the folder is already there,
				// mkdirs leaves it as it is.
				file.mkdirs();
				String fileName = base_path+"/vehiclemanager/"+name;
				try {
					out = new FileOutputStream(fileName);
					// Always written as JPEG at quality 100, whatever format the URL points to.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} catch (FileNotFoundException e) {
					// Nothing was written, so no attachment row points at it.
					e.printStackTrace();
					return;
				} finally {
					try {
						if (out != null) {
							out.flush();
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				TaskAttachment ta=new TaskAttachment();
				// Each successful download adds a row with a fresh random UUID as its id, tied to
				// the task row saved by getTaskList.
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



	//获取新任务列表
	private void getNewTaskList(){
		// Which tasks count as new is decided by TaskService; this only swaps in its result.
		mTaskList=mTaskService.getNewTaskList();
		System.out.println("------mTaskList.size()-----------:"+mTaskList.size());
	}

	//确认任务
	private void confirmTask(){
		// Needs mSelectedTask to be set, which the list item click does before the detail screen
		// opens.
		String task_id=mSelectedTask.getTask_id();
		String operation_type=CONFIRM_TASK;
		final MyProgressDialog pd = new MyProgressDialog(getActivity(),
				getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.confirmTask(task_id, operation_type, new ConfirmTaskListener() {
			@Override
			public void onSuccess(String code, String msg) {
				// The screen may be gone when the reply comes; then nothing here is shown.
				if (getActivity() == null) {
					return;
				}
				pd.dismiss();
				Util.showToast(msg, getActivity());
				// The local copy moves to ongoing only after the server accepts, and the list is
				// then reloaded from the database.
				mSelectedTask.setTask_status(TASK_STATUS_ONGOING);
				mTaskService.updateTask(mSelectedTask);
				// Clears the selection so that a later confirm has to come from a fresh tap.
				mSelectedTask=null;
				hideDialog();
				getNewTaskList();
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
			public void onTokenExpired(){
				if (getActivity() == null) {
					return;
				}
				pd.dismiss();
				//重新登录
				String login_name=VehicleManagerWebService.getLoginName();
				String login_password=VehicleManagerWebService.getPassword();
				final MyProgressDialog pd = new MyProgressDialog(getActivity(),
						getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				// After a successful login, confirmTask runs again and re-reads mSelectedTask, so
				// the selection must still be in place.
				VehicleManagerWebService.login(login_name, login_password, new LoginListener() {

					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						if (getActivity() == null) {
							return;
						}
						Util.showToast(getString(R.string.login_success), getActivity());
						pd.dismiss();
						//重新确认任务
						confirmTask();
					}

					@Override
					public void onError(String code, String msg) {
						if (getActivity() == null) {
							return;
						}
						Util.showToast(msg, getActivity());
						pd.dismiss();
						//重新登录失败，清空存储的access_token，用户名，密码
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						//跳转到MainTabActivity
						Intent i=new Intent(getActivity(),MainTabActivity.class);
						Bundle bundle=new Bundle();
						bundle.putBoolean("token_expired", true);
						i.putExtras(bundle);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				});
			}
		});
	}

	//更新所属TaskActivity里的Tab界面
	private void updateTabUI() {
		((TaskActivity)getActivity()).updateTabUI();
	}

	/**
	 * Plain factory; the fragment takes no arguments.
	 */
	public static NewTaskFragment create() {
		return new NewTaskFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built from the activity context here; every load and save in the class goes through
		// these two services.
		mTaskService=new TaskService(getActivity());
		mTaskAttachmentService=new TaskAttachmentService(getActivity());

		// Cleared first so the four labels are rebuilt cleanly each time onCreate runs.
		mTaskStatus.clear();
		mTaskStatus.put(TASK_STATUS_UNCONFIRM, getResources().getString(R.string.task_status_unconfirm));
		mTaskStatus.put(TASK_STATUS_ONGOING, getResources().getString(R.string.task_status_ongoing));
		mTaskStatus.put(TASK_STATUS_COMPLETED, getResources().getString(R.string.task_status_completed));
		mTaskStatus.put(TASK_STATUS_CANCELED, getResources().getString(R.string.task_status_canceled));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_new_task, container, false);

		rl_no_data=(RelativeLayout) rootView.findViewById(R.id.rl_no_data);

		lv_task=(ListView) rootView.findViewById(R.id.lv_task);

		rl_detail_bg=(RelativeLayout) rootView.findViewById(R.id.rl_detail_bg);

		tv_subject_value=(TextView) rootView.findViewById(R.id.tv_subject_value);
		tv_content_value=(TextView) rootView.findViewById(R.id.tv_content_value);
		tv_person_in_charge_value=(TextView) rootView.findViewById(R.id.tv_person_in_charge_value);
		tv_assistant_value=(TextView) rootView.findViewById(R.id.tv_assistant_value);
		tv_begin_time_value=(TextView) rootView.findViewById(R.id.tv_begin_time_value);
		tv_end_time_value=(TextView) rootView.findViewById(R.id.tv_end_time_value);
		hlv_photos=(HorizontalListView) rootView.findViewById(R.id.hlv_photos);
		btn_ok=(Button) rootView.findViewById(R.id.btn_ok);

		mAdapter=new MyAdapter(getActivity());

		// The empty view sits alongside updateTaskListAppearance, which also switches between
		// rl_no_data and the list.
		lv_task.setEmptyView(rootView.findViewById(R.id.empty_view));
		lv_task.setAdapter(mAdapter);

		// Shares mAttachmentPathList by reference, so the thumbnail strip shows exactly the paths
		// that list holds.
		mHlAdapter=new HorizontalListViewAdapter(getActivity(),mAttachmentPathList);
		hlv_photos.setAdapter(mHlAdapter);

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				confirmTask();
			}
		});

		lv_task.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes mTaskList directly because MyAdapter draws its rows from
				// the same list.
				mSelectedTask=mTaskList.get(position);
				showDialog();
			}
		});

		// A tap on the detail background hides the detail layout and clears its fields.
		rl_detail_bg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideDialog();
			}
		});

		return rootView;
	}

	/**
	 * Notifies the adapter first, then shows either the no-data layout or the list: an empty
	 * mTaskList hides the list, and any other size hides rl_no_data.
	 */
	private void updateTaskListAppearance() {
		mAdapter.notifyDataSetChanged();
		if(mTaskList.isEmpty()){
			rl_no_data.setVisibility(View.VISIBLE);
			lv_task.setVisibility(View.GONE);
		}else{
			rl_no_data.setVisibility(View.GONE);
			lv_task.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to this screen reloads the new tasks from the database.
		update();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	/**
	 * Passes the task to ActivityDetailTask by storing it on App.instance; the intent itself
	 * carries no extras.
	 */
	private void showDialog() {
		App.instance.setTask(mSelectedTask);
		Intent intent=new Intent(getActivity(),ActivityDetailTask.class);
		getActivity().startActivity(intent);
	}

	/**
	 * Hides the detail layout and blanks all six text fields.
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

	/**
	 * Adapter over image file paths: each row shows a 150-pixel thumbnail, and tapping it opens
	 * ImageViewerActivity with that path.
	 */
	public class HorizontalListViewAdapter extends BaseAdapter {

		private int selectIndex = -1;

		private Context mContext;
		private List<String> mPaths;
		private LayoutInflater mInflater;

		Bitmap iconBitmap;

		public HorizontalListViewAdapter(Context context,List<String> paths) {
			this.mContext = context;
			mPaths=paths;

			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		public View getView(final int position, View convertView, ViewGroup parent) {

			final int index=position;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.horizontal_list_item, null);

				holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Decoded again from the file each time the row is bound, with no cache between calls.
			iconBitmap = getPropThumnail(mPaths.get(position));
			holder.iv_photo.setImageBitmap(iconBitmap);

			holder.iv_photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					Intent intent=new Intent(mContext,ImageViewerActivity.class);
					Bundle b=new Bundle();
					// index is this row's position, so the tap sends that row's own path under
					// "image_path".
					b.putString("image_path", mPaths.get(index));
					intent.putExtras(b);
					startActivity(intent);

				}
			});

			return convertView;
		}

		/**
		 * Decodes the full file, then crops from the center and scales to w by h; if decodeFile
		 * fails it returns null, and extractThumbnail then returns null, which leaves the
		 * ImageView empty.
		 */
		private Bitmap getPropThumnail(String path) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			int w=150;
			int h=150;

			Bitmap thumBitmap = ThumbnailUtils.extractThumbnail(bitmap, w, h);
			return thumBitmap;
		}

		public void setSelectIndex(int i) {
			selectIndex = i;
		}

		private class ViewHolder {
			private ImageView iv_photo;
		}
	}

	/**
	 * Row adapter that reads the outer mTaskList field on each call instead of keeping a copy.
	 */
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row shows the update time, the status label from mTaskStatus and the task
			// title.
			Task item = mTaskList.get(position);
			Holder holder;
			if (convertView == null) {
				holder = new Holder();

				// Inflated without a parent, and the Holder tag lets recycled rows skip the
				// findViewById lookups.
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
			holder.tv_state.setText(mTaskStatus.get(item.getTask_status()));
			holder.tv_task_name.setText(item.getTask_title());

			return convertView;
		}

		private class Holder {
			//时间、状态、任务名称
			TextView tv_datetime,tv_state,tv_task_name;
		}

	}

}
