/*
 * Shows one vehicle's fuel records in a list. It first pushes the records not yet uploaded to the
 * web service, then pulls the records changed since the newest local update time and saves each of
 * their photos to external storage and the attachment table. onCreate reads vehicle_id and starts
 * submitOilList; getOilList runs only once every upload callback has reported and all of them
 * succeeded, otherwise the local list is shown. Each web call shows a non-cancelable progress
 * dialog, and on an expired token it logs in again with the stored name and password and retries
 * the same call. mOilList is the adapter's data and is reloaded from OilService after each change
 * and on resume.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.OilListItem;
import com.fenvoria.vehiclemanager.db.bean.Oil;
import com.fenvoria.vehiclemanager.db.bean.OilAttachment;
import com.fenvoria.vehiclemanager.db.service.OilAttachmentService;
import com.fenvoria.vehiclemanager.db.service.OilService;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.DeleteOilListener;
import com.fenvoria.vehiclemanager.webservice.GetNetBitmapListener;
import com.fenvoria.vehiclemanager.webservice.GetOilListListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.SaveOilListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 加油详情
 */
public class FuelDetailActivity extends Activity {
	private String mVehicleId;
	private Button mBtnBarBack;// 后退按钮
	private TextView mTvVehicleNumber;// 顶部显示的车牌号
	private Button btn_bar_add;// 右上角添加按钮
	private ListView mLvFuel;// 油次列表
	private MyAdapter mAdapter;// 适配器
	private VehicleService mVehicleService;// 交通工具数据库操作服务类
	private OilService mOilService;// 加油记录数据库操作服务类
	private List<Oil> mOilList = new ArrayList<Oil>();// 加油记录集合
	private String mLastUpdateTime;// 上次数据库更新时间
	/**
	 * One flag per unsubmitted record, indexed like the list submitOilList built; set to true when
	 * that record's callback arrives, whether it succeeded or failed.
	 */
	private boolean[] submitedOilCompletedList;
	/**
	 * Same indexing as submitedOilCompletedList, but set to true only when the upload succeeded.
	 */
	private boolean[] submitedOilSeccussfulList;
	/**
	 * The operation bar that is currently open, or null; lets opening one row close the bar of
	 * another.
	 */
	private View visibleView;
	private OilAttachmentService mOilAttachmentService;// 加油附件数据库操作服务类

	// 向服务器提交尚未上传的加油记录
	private void submitOil(final int index, final Oil o) {
		String vehicle_id = o.getVehicle().getVehicle_id();
		String oil_id = o.getOil_id();
		String oil_time = o.getOil_time();
		String oil_mileage = String.valueOf(o.getOil_mileage());
		String oil_type_name = o.getOil_type_name();
		String oil_price = String.valueOf(o.getOil_price());
		String oil_money = String.valueOf(o.getOil_money());
		String oil_number = String.valueOf(o.getOil_number());
		String station_name = o.getStation_name();
		Collection<OilAttachment> oilAttachmentList = o.getOilAttachmentList();
		// Maps each attachment id to its local file path; if two attachments share an id, the
		// later path wins.
		final HashMap<String, String> attachment_key_list = new HashMap<String, String>();
		for (OilAttachment oa : oilAttachmentList) {
			attachment_key_list.put(oa.getOil_attachment_id(),
					oa.getOil_attachment_path());
		}
		final MyProgressDialog pd = new MyProgressDialog(this, getResources()
				.getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.saveOil(vehicle_id, oil_id, oil_time,
				oil_mileage, oil_type_name, oil_price, oil_money, oil_number,
				station_name, attachment_key_list, new SaveOilListener() {

					@Override
					public void onSuccess(String code, String msg) {
						pd.dismiss();
						// The record is saved locally before the flags are set, so the reload
						// below already reads it as submitted.
						o.setIs_submit(true);
						o.setData_type(1000);
						mOilService.updateOil(o);
						submitedOilCompletedList[index] = true;
						submitedOilSeccussfulList[index] = true;
						// Only the callback that fills the last flag goes on. For example, with
						// three records the first two callbacks find a false flag and stop, and
						// the third either pulls fresh data, when all three succeeded, or just
						// reloads the local list.
						if (isAllSubmitCompleted()) {
							if (isAllSubmitSeccussful()) {
								getOilList();
							} else {
								mOilList = mOilService
										.getOilListByVehicleId(mVehicleId);
								updateOilListAppearance();
							}
						}
					}

					@Override
					public void onError(String code, String msg) {
						pd.dismiss();
						submitedOilCompletedList[index] = true;
						// A failed upload still counts as completed, so the batch finishes and
						// shows local data instead of pulling from the server.
						submitedOilSeccussfulList[index] = false;
						if (isAllSubmitCompleted()) {
							if (isAllSubmitSeccussful()) {
								getOilList();
							} else {
								mOilList = mOilService
										.getOilListByVehicleId(mVehicleId);
								updateOilListAppearance();
							}
						}
					}

					@Override
					public void onTokenExpired() {
						// The upload dialog is dismissed before a second dialog, declared with the
						// same name, covers the login.
						pd.dismiss();
						String login_name = VehicleManagerWebService
								.getLoginName();
						String login_password = VehicleManagerWebService
								.getPassword();
						final MyProgressDialog pd = new MyProgressDialog(
								FuelDetailActivity.this, getResources()
										.getString(R.string.logining));
						pd.setCancelable(false);
						pd.show();
						VehicleManagerWebService.login(login_name,
								login_password, new LoginListener() {

									@Override
									public void onSuccess(String code,
											String msg, AccessToken data) {
										Util.showToast(
												getString(R.string.login_success),
												FuelDetailActivity.this);
										pd.dismiss();
										// Retries the same index and record; this index's flags
										// are still false, so the batch keeps waiting for the
										// retry.
										submitOil(index, o);
									}

									@Override
									public void onError(String code, String msg) {
										Util.showToast(msg,
												FuelDetailActivity.this);
										pd.dismiss();
										// On a failed login the stored token, login name and
										// password are overwritten with empty strings before the
										// user is sent to MainTabActivity with token_expired set.
										VehicleManagerWebService.saveToken("");
										VehicleManagerWebService
												.saveLoginName("");
										VehicleManagerWebService
												.savePassword("");
										Intent i = new Intent(
												FuelDetailActivity.this,
												MainTabActivity.class);
										Bundle bundle = new Bundle();
										bundle.putBoolean("token_expired", true);
										i.putExtras(bundle);
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i);
									}
								});
					}
				});
	}

	// 是否向服务器提交完所有的加油记录
	private boolean isAllSubmitCompleted() {
		// Returns true for an empty array, but submitOilList never creates one, because an empty
		// list goes straight to getOilList.
		for (boolean completed : submitedOilCompletedList) {
			if (!completed) {
				return false;
			}
		}
		return true;
	}

	// 是否向服务器提交成功所有的加油记录
	private boolean isAllSubmitSeccussful() {
		for (boolean seccussful : submitedOilSeccussfulList) {
			if (!seccussful) {
				return false;
			}
		}
		return true;
	}

	// 向服务器提交尚未上传的加油记录
	private void submitOilList() {
		List<Oil> unsubmitedOilList = mOilService.getUnsubmitedOilList();
		// Nothing to upload, so the download step runs at once.
		if (unsubmitedOilList == null || unsubmitedOilList.isEmpty()) {
			getOilList();
			return;
		}
		submitedOilCompletedList = new boolean[unsubmitedOilList.size()];
		submitedOilSeccussfulList = new boolean[unsubmitedOilList.size()];
		for (int i = 0; i < submitedOilCompletedList.length; i++) {
			submitedOilCompletedList[i] = false;
			submitedOilSeccussfulList[i] = false;
		}
		// All uploads start together, each with its own dialog; their results are tallied by index
		// in the callbacks.
		for (int i = 0; i < unsubmitedOilList.size(); i++) {
			submitOil(i, unsubmitedOilList.get(i));
		}
	}

	// 从互联网下载加油图片
	private void getNetBitmap(final String url, final String oil_id) {
		// Downloads one photo, writes it as a JPEG at quality 100 in a vehiclemanager folder on
		// external storage, then adds an OilAttachment row that links the URL and the file path to
		// the record.
		final MyProgressDialog pd = new MyProgressDialog(this, getResources()
				.getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getNetBitmap(url, new GetNetBitmapListener() {

			@Override
			public void onSuccess(Bitmap bitmap) {
				// 保存到本地
				pd.dismiss();
				// The file is named after the whole URL, each character other than a letter, digit,
				// '_', '.' or '-' turned into '_', so URLs that end in the same name keep apart.
				String name = url.replaceAll("[^\\w.-]", "_");
				FileOutputStream out = null;
				String base_path = Environment.getExternalStorageDirectory()
						.getPath();
				File file = new File(base_path + "/vehiclemanager/");
				// Creates the folder when it is absent; a folder that already exists is left as it
				// is.
				file.mkdirs();
				// 保存到sd卡中
				String fileName = base_path + "/vehiclemanager/" + name;
				try {
					out = new FileOutputStream(fileName);
					// The bitmap is written into the stream here; the finally block flushes and
					// closes it.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} catch (FileNotFoundException e) {
					// Nothing was written, so no attachment row points at it.
					e.printStackTrace();
					return;
				} finally {
					if (out != null) {
						try {
							out.flush();
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// 保存到数据库
				OilAttachment oa = new OilAttachment();
				// getOilList calls this only after saveOilListByVehicle, so the record the
				// attachment points to is already stored. The name is derived from the URL, for
				// example "x/y:z.png" becomes "x_y_z.png".
				oa.setOil(mOilService.getOilById(oil_id));
				// Every saved download gets a fresh random attachment id.
				oa.setOil_attachment_id(UUID.randomUUID().toString());
				oa.setOil_attachment_url(url);
				oa.setOil_attachment_path(fileName);
				mOilAttachmentService.saveOilAttachment(oa);
			}

			@Override
			public void onError() {
				pd.dismiss();
			}
		});
	}

	// 从服务器更新加油记录
	private void getOilList() {
		// The pattern has to match the format of the stored update_time strings, and the cutoff
		// sent to the server uses it too.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The cutoff is taken from this vehicle's local records, the ones the reply brings up to
		// date. The list the adapter shows stays as it is until the reply.
		List<Oil> oilList = mOilService.getOilListByVehicleId(mVehicleId);
		List<java.util.Date> dateList = new ArrayList<java.util.Date>();
		try {
			// A parse failure ends the loop at that record. Dates parsed before it are kept and
			// the rest are skipped.
			for (Oil o : oilList) {
				dateList.add(sdf.parse(o.getUpdate_time()));
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		if (dateList.isEmpty()) {
			// Used when no date could be read: a fixed cutoff in the same format.
			mLastUpdateTime = "2015-01-01 00:00:00";
		} else {
			// Sorting is ascending, so the last date is the newest. For example, 10:00, 12:30 and
			// 11:15 give a cutoff of 12:30.
			Collections.sort(dateList);
			java.util.Date date = dateList.get(dateList.size() - 1);
			mLastUpdateTime = sdf.format(date);
		}
		final MyProgressDialog pd = new MyProgressDialog(this, getResources()
				.getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getOilList(mLastUpdateTime, mVehicleId,
				new GetOilListListener() {

					@Override
					public void onSuccess(String code, String msg,
							List<OilListItem> data) {
						// 删除将被服务器数据替换的本地记录. The reply holds only the records changed
						// since the cutoff, so the vehicle's older local records stay.
						for (OilListItem oi : data) {
							if (mOilService.getOilById(oi.getOil_id()) != null) {
								mOilService.deleteOilById(oi.getOil_id());
							}
						}
						// The replacement records are stored only after the old copies are
						// deleted, so each id appears once.
						mOilService.saveOilListByVehicle(data);
						pd.dismiss();
						// Photo downloads start after the records are saved, so each attachment
						// row can find its record. Each URL gets its own download and dialog.
						for (OilListItem oi : data) {
							for (String url : oi.getAttachment_list()) {
								getNetBitmap(url, oi.getOil_id());
							}
						}
						// The list is reloaded straight away, without waiting for the photo
						// downloads to finish.
						mOilList = mOilService.getOilListByVehicleId(mVehicleId);
						updateOilListAppearance();
					}

					@Override
					public void onError(String code, String msg) {
						pd.dismiss();
						Util.showToast(msg, FuelDetailActivity.this);
						// On failure the list still shows whatever is stored locally.
						mOilList = mOilService.getOilListByVehicleId(mVehicleId);
						updateOilListAppearance();
					}

					@Override
					public void onTokenExpired() {
						pd.dismiss();
						String login_name = VehicleManagerWebService
								.getLoginName();
						String login_password = VehicleManagerWebService
								.getPassword();
						final MyProgressDialog pd = new MyProgressDialog(
								FuelDetailActivity.this, getResources()
										.getString(R.string.logining));
						pd.setCancelable(false);
						pd.show();
						VehicleManagerWebService.login(login_name,
								login_password, new LoginListener() {

									@Override
									public void onSuccess(String code,
											String msg, AccessToken data) {
										Util.showToast(
												getString(R.string.login_success),
												FuelDetailActivity.this);
										pd.dismiss();
										// After logging in again the whole pull is repeated, and
										// the cutoff is worked out anew.
										getOilList();
									}

									@Override
									public void onError(String code, String msg) {
										Util.showToast(msg,
												FuelDetailActivity.this);
										pd.dismiss();
										VehicleManagerWebService.saveToken("");
										VehicleManagerWebService
												.saveLoginName("");
										VehicleManagerWebService
												.savePassword("");
										Intent i = new Intent(
												FuelDetailActivity.this,
												MainTabActivity.class);
										Bundle bundle = new Bundle();
										bundle.putBoolean("token_expired", true);
										i.putExtras(bundle);
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i);
									}
								});
					}
				});
	}

	// 删除加油记录
	private void deleteOil(final String oil_id) {
		// The local record is deleted only after the server confirms. On error the record and the
		// list are left unchanged.
		final MyProgressDialog pd = new MyProgressDialog(this, getResources()
				.getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.deleteOil(mVehicleId, oil_id,
				new DeleteOilListener() {

					@Override
					public void onSuccess(String code, String msg) {
						mOilService.deleteOilById(oil_id);
						mOilList = mOilService.getOilListByVehicleId(mVehicleId);
						pd.dismiss();
						Util.showToast(msg, FuelDetailActivity.this);
						updateOilListAppearance();
					}

					@Override
					public void onError(String code, String msg) {
						pd.dismiss();
						Util.showToast(msg, FuelDetailActivity.this);
					}

					@Override
					public void onTokenExpired() {
						pd.dismiss();
						String login_name = VehicleManagerWebService
								.getLoginName();
						String login_password = VehicleManagerWebService
								.getPassword();
						final MyProgressDialog pd = new MyProgressDialog(
								FuelDetailActivity.this, getResources()
										.getString(R.string.logining));
						pd.setCancelable(false);
						pd.show();
						VehicleManagerWebService.login(login_name,
								login_password, new LoginListener() {

									@Override
									public void onSuccess(String code,
											String msg, AccessToken data) {
										Util.showToast(
												getString(R.string.login_success),
												FuelDetailActivity.this);
										pd.dismiss();
										// After logging in again the same deletion is retried.
										deleteOil(oil_id);
									}

									@Override
									public void onError(String code, String msg) {
										Util.showToast(msg,
												FuelDetailActivity.this);
										pd.dismiss();
										VehicleManagerWebService.saveToken("");
										VehicleManagerWebService
												.saveLoginName("");
										VehicleManagerWebService
												.savePassword("");
										Intent i = new Intent(
												FuelDetailActivity.this,
												MainTabActivity.class);
										Bundle bundle = new Bundle();
										bundle.putBoolean("token_expired", true);
										i.putExtras(bundle);
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i);
									}
								});
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuel_detail);
		// The intent must carry extras with vehicle_id, since getExtras returns null when there
		// are none and the call would throw.
		mVehicleId = getIntent().getExtras().getString("vehicle_id");
		mBtnBarBack = (Button) findViewById(R.id.btn_bar_back);
		mTvVehicleNumber = (TextView) findViewById(R.id.tv_vehicle_number);
		btn_bar_add = (Button) findViewById(R.id.btn_bar_add);
		mLvFuel = (ListView) findViewById(R.id.lv_fuel);
		mBtnBarBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_bar_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到添加加油记录界面
				Intent intent = new Intent(FuelDetailActivity.this,
						FuelRecordActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("vehicle_id", mVehicleId);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mVehicleService = new VehicleService(this);
		mOilService = new OilService(this);
		mOilAttachmentService = new OilAttachmentService(this);
		// The result is used directly, so the vehicle has to exist in the local database.
		mTvVehicleNumber.setText(mVehicleService.getVehicleById(mVehicleId)
				.getVehicle_number());
		mAdapter = new MyAdapter(this);
		mLvFuel.setAdapter(mAdapter);
		// The ListView shows this view whenever the adapter's count is zero.
		mLvFuel.setEmptyView(findViewById(R.id.empty_view));
		// The upload-then-download chain runs once per creation; onResume only reloads local data.
		submitOilList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after onCreate, so the first display comes from local data while the
		// sync runs, and records added or edited in FuelRecordActivity show up on return.
		mOilList = mOilService.getOilListByVehicleId(mVehicleId);
		updateOilListAppearance();
	}

	private void updateOilListAppearance() {
		// The adapter reads the mOilList field on every call, so assigning a new list and then
		// notifying is enough to redraw it.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the activity's current mOilList on each call and uses the row position as the item id.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mOilList.size();
		}

		@Override
		public Object getItem(int position) {
			return mOilList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Oil item = mOilList.get(position);
			final Holder holder;
			// A new row is inflated once and its child views are cached in a Holder kept as the
			// row's tag; a recycled row reuses them.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.fuel_list_item, null);
				holder.rl_data = (RelativeLayout) convertView
						.findViewById(R.id.rl_data);
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.tv_money = (TextView) convertView
						.findViewById(R.id.tv_money);
				holder.tv_fuel_charge = (TextView) convertView
						.findViewById(R.id.tv_fuel_charge);
				holder.tv_mileage = (TextView) convertView
						.findViewById(R.id.tv_mileage);
				holder.ll_op = (LinearLayout) convertView
						.findViewById(R.id.ll_op);
				holder.btn_remove = (Button) convertView
						.findViewById(R.id.btn_remove);
				holder.btn_edit = (Button) convertView
						.findViewById(R.id.btn_edit);
				holder.btn_attachment = (Button) convertView
						.findViewById(R.id.btn_attachment);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final Holder holderCopy = holder;
			// A reused row starts with its operation bar closed, whatever record it showed before.
			if (holder.ll_op == visibleView) {
				visibleView = null;
			}
			holder.ll_op.setVisibility(View.GONE);
			// Tapping a row closes any bar open in another row and then toggles its own. For
			// example, with A open, a tap on B closes A and opens B, and visibleView becomes B's
			// bar; a second tap on B closes it and sets visibleView to null.
			holder.rl_data.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (visibleView != null && holderCopy.ll_op != visibleView) {
						visibleView.setVisibility(View.GONE);
					}
					if (holderCopy.ll_op.getVisibility() == View.GONE) {
						holderCopy.ll_op.setVisibility(View.VISIBLE);
						visibleView = holderCopy.ll_op;
					} else {
						holderCopy.ll_op.setVisibility(View.GONE);
						visibleView = null;
					}
				}
			});
			holder.tv_date.setText(item.getOil_time());
			holder.tv_money.setText(String.valueOf(item.getOil_money()));
			holder.tv_fuel_charge.setText(String.valueOf(item.getOil_number()));
			holder.tv_mileage.setText(String.valueOf(item.getOil_mileage()));
			// Deletion only starts after the user confirms in the dialog; cancel does nothing.
			holder.btn_remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(FuelDetailActivity.this)
							.setTitle(
									getResources().getString(
											R.string.string_detele))
							.setMessage(
									getResources().getString(
											R.string.string_whether_detele))
							.setPositiveButton(
									getResources().getString(
											R.string.string_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											deleteOil(item.getOil_id());
										}
									})
							.setNegativeButton(
									getResources().getString(
											R.string.string_cancel), null)
							.show();
				}
			});
			holder.btn_edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 点击编辑按钮
					Intent intent = new Intent(FuelDetailActivity.this,
							FuelRecordActivity.class);
					Bundle bundle = new Bundle();
					// Passes the record's own vehicle id together with oil_id, whereas the add
					// button passes vehicle_id alone.
					String vehicle_id = item.getVehicle().getVehicle_id();
					bundle.putString("vehicle_id", vehicle_id);
					bundle.putString("oil_id", item.getOil_id());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			holder.btn_attachment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// When the record has no attachments a toast is shown and
					// FuelAttachmentActivity is not opened.
					if (item == null || item.getOilAttachmentList().isEmpty()) {
						Util.showToast(
								getResources().getString(
										R.string.no_photo_to_display),
								FuelDetailActivity.this);
						return;
					}
					// 点击附件按钮
					Intent intent = new Intent(FuelDetailActivity.this,
							FuelAttachmentActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("oil_id", item.getOil_id());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * The child views of one list row, found once when the row is inflated and reused while it is
	 * recycled.
	 */
	private class Holder {
		RelativeLayout rl_data;
		TextView tv_date;
		TextView tv_money;
		TextView tv_fuel_charge;
		TextView tv_mileage;
		LinearLayout ll_op;
		Button btn_remove;
		Button btn_edit;
		Button btn_attachment;
	}
}
