/*
 * Shows the vehicles stored in the local database as a list with add, edit and delete buttons, and
 * keeps that database in step with the server. onStart reloads the list from VehicleService, while
 * onRestart also fetches the server list, saves it locally, redraws, then downloads each vehicle's
 * attachment images to external storage and records them through VehicleAttachmentService.
 * Deleting asks the server first and removes the local row only after success. When the server
 * reports an expired token, both network paths log in again with the stored credentials and retry,
 * or clear those credentials and return to MainTabActivity.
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
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.bean.VehicleAttachment;
import com.fenvoria.vehiclemanager.db.service.VehicleAttachmentService;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.DeleteVehicleListener;
import com.fenvoria.vehiclemanager.webservice.GetNetBitmapListener;
import com.fenvoria.vehiclemanager.webservice.GetVehicleListListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VehicleManagementActivity extends Activity {
	private Activity mActivity;
	private Button mBtnBarBack, mBtnBarAddVehicle;
	private ListView mLvVehicle;
	private MyAdapter mAdapter;
	/**
	 * The adapter reads this field directly, and reloads replace the whole list rather than
	 * changing it, so each replacement must be followed by updateVehicleListAppearance. It starts
	 * empty, so the list shows the empty view until onStart fills it.
	 */
	private List<Vehicle> mVehicleList = new ArrayList<Vehicle>();
	private VehicleService mVehicleService ;
	private VehicleAttachmentService mVehicleAttachService ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle_management);
		mActivity = this;
		mBtnBarBack = (Button) findViewById(R.id.btn_bar_back);
		mBtnBarAddVehicle = (Button) findViewById(R.id.btn_bar_add_vehicle);
		mLvVehicle = (ListView) findViewById(R.id.lv_vehicle);

		mBtnBarBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VehicleManagementActivity.this.finish();

			}
		});

		mBtnBarAddVehicle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VehicleManagementActivity.this,
						AddOrEditVehicleActivity.class);
				// Unlike the edit button in the adapter, no "vehicle_id" is put in the bundle
				// here.
				intent.putExtra("has_cha",0);
				Bundle b =  new Bundle();
				b.putBoolean("from_vm", true);
				intent.putExtras(b);
				startActivity(intent);
			}
		});


		mVehicleService = new VehicleService(this);

		mVehicleAttachService = new VehicleAttachmentService(mActivity);

		mAdapter = new MyAdapter(this);
		// The empty view appears whenever the adapter's getCount returns 0.
		mLvVehicle.setEmptyView(findViewById(R.id.empty_view));//设置列表为空时显示的视图
		mLvVehicle.setAdapter(mAdapter);

	}

	/**
	 * 
	 * 从数据库获取车辆列表
	 */
	private void getVehicleList() {
		// Only swaps the list reference and does not notify the adapter; callers pair it with
		// updateVehicleListAppearance.
		mVehicleList = mVehicleService.getAllVehicle();

	}

	/**
	 * 
	 * 从网络加载车辆信息，然后更新客户端数据库
	 */
	private void getVehicleListNew() {

		// The dialog cannot be cancelled, so the screen stays blocked until a callback dismisses
		// it; onError just dismisses it and shows no message.
		final MyProgressDialog pd = new MyProgressDialog(mActivity,
				getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getVehicleList(new GetVehicleListListener() {

			@Override
			public void onError(String code, String msg) {
				if(pd!=null)
					pd.dismiss();
			}

			@Override
			public void onSuccess(String code, String msg,
					List<VehicleInfo> data) {



				//更新数据库
				mVehicleService.saveServerVehicleInfoList2DB(data);
				// The order matters: the server data is written first, then read back and drawn,
				// so the list appears before any image downloads start.
				getVehicleList();
				updateVehicleListAppearance();

				if(pd!=null)
					pd.dismiss();
			
				//从网络加载附件图片
				for(VehicleInfo vi : data){
					// Clears the attachment list of the Vehicle object that getVehicleById returns
					// for this server entry, before its attachments are fetched again.
					mVehicleService.getVehicleById(vi.getVehicle_id()).getVehicleAttachmentList().clear();
					int i = 0;
					for(String url : vi.getAttachment_list()){
					  i++;
						// The counter starts at 1 for each vehicle and becomes part of the file
						// name. For example, vehicle "A7" with two URLs gives A71.jpg and A72.jpg.
						// Each download opens its own blocking progress dialog.
						getNetBitmap(url, vi.getVehicle_id(),i);
					}
					

				}
				
			

			}

			@Override
			public void onTokenExpired() {
				if(pd!=null)
					pd.dismiss();
				
				// Credentials kept by the web service are reused, so the user is not asked to log
				// in again.
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				// This new dialog hides the outer pd, which has already been dismissed.
				final MyProgressDialog pd = new MyProgressDialog(mActivity,
						getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				// token 过期时重新登录
				VehicleManagerWebService.login(login_name,
						login_password, new LoginListener() {

							@Override
							public void onError(String code, String msg) {
								Util.showToast(msg, mActivity);
								pd.dismiss();
								// After a failed re-login, the token, name and password are saved
								// as empty strings. MainTabActivity is then started with
								// "token_expired", and CLEAR_TOP removes the activities above it.
								VehicleManagerWebService.saveToken("");
								VehicleManagerWebService.saveLoginName("");
								VehicleManagerWebService.savePassword("");
								Intent i = new Intent(mActivity, MainTabActivity.class);
								Bundle bundle = new Bundle();
								bundle.putBoolean("token_expired", true);
								i.putExtras(bundle);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
							}
							
							@Override
							public void onSuccess(String code, String msg,
									AccessToken data) {
								Util.showToast(
										getString(R.string.login_success), mActivity);
								pd.dismiss();
								// After a successful re-login the network fetch is repeated.
								getVehicleListNew();
							}

						});


			}

		});

	}

	/**
	 * Downloads one attachment image, writes it to the "vehiclemanager" folder on external
	 * storage, and saves an attachment row that links the file path and URL to the vehicle.
	 */
	private void getNetBitmap(String url,final String vehicle_id,final int i){
		final MyProgressDialog pd = new MyProgressDialog(mActivity,
				getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		
		VehicleManagerWebService.getNetBitmap(url, new GetNetBitmapListener() {
			
			@Override
			public void onSuccess(Bitmap bitmap) {
				if(pd!=null){
    				pd.dismiss();
    			}
				
				// The file name is vehicle_id plus the index with no separator, so the same
				// vehicle and index write over the earlier file.
				String filename = vehicle_id+""+i+".jpg";
				
				FileOutputStream out = null;  
				String base_path = Environment.getExternalStorageDirectory().getPath();
				File f = new File(base_path+"/vehiclemanager/");
				// Creates the folder if it is missing; the result is ignored, and a failure shows
				// up as the FileNotFoundException below.
				f.mkdirs();
				String string_path = base_path+"/vehiclemanager/"+filename;
				try {  
					out = new FileOutputStream(string_path);  
					// JPEG at quality 100, the highest setting of Bitmap.compress.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);  

				} catch (FileNotFoundException e) {  
					e.printStackTrace();  
					// No file was written, so no attachment row points to it.
					return;
				} finally{  
					// The finally block also runs on the early return, but it only flushes and
					// closes when the stream was opened.
					try {  
						if (out != null) {
							out.flush();  
							out.close();  
						}

					} catch (IOException e) {  
						e.printStackTrace();  
					}  
				}  
				
				//保存到数据库
				VehicleAttachment vh = new VehicleAttachment();
				// Each download gets a new random UUID as its attachment id, so the same URL
				// fetched again produces another row.
				vh.setVehicle(mVehicleService.getVehicleById(vehicle_id));
				vh.setVehicle_attachment_id(UUID.randomUUID().toString());
				vh.setVehicle_attachment_url(url);
				vh.setVehicle_attachment_path(string_path);
				System.out.println("-----vehicle_id---------"+vehicle_id);
				System.out.println("-----fileName---------"+string_path);
				

				mVehicleAttachService.saveVehicleAttachment(vh);
			}
			
			@Override
			public void onError() {
				if(pd!=null){
    				pd.dismiss();
    			}
			}
		});
	}
	
	
	/**
	 * 
	 * 删除该车信息，并根据情况更新列表
	 */
	private void deleteVehicle(final String vehicle_id) {

		// The server delete comes first; the local row is touched only in onSuccess, so a failed
		// request leaves the list unchanged.
		final MyProgressDialog pd = new MyProgressDialog(this, getResources()
				.getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();

		VehicleManagerWebService.deleteVehicle(vehicle_id,
				new DeleteVehicleListener() {
					@Override
					public void onError(String code, String msg) {
						pd.dismiss();
						Util.showToast(msg, VehicleManagementActivity.this);
					}

					@Override
					public void onSuccess(String code, String msg) {
						pd.dismiss();
						Util.showToast(msg, VehicleManagementActivity.this);
						updateVehicleListAppearance();
						
						// Deletes the local row and reloads the list; the refresh after this shows
						// the removal.
						mVehicleService.deleteVehicle(vehicle_id);
						mVehicleList = mVehicleService.getAllVehicle();
						
						updateVehicleListAppearance();

						

					}

					@Override
					public void onTokenExpired() {
						pd.dismiss();
						String login_name = VehicleManagerWebService.getLoginName();
						String login_password = VehicleManagerWebService
								.getPassword();
						// As in getVehicleListNew, this dialog hides the dismissed outer pd.
						final MyProgressDialog pd = new MyProgressDialog(
								VehicleManagementActivity.this,
								getResources().getString(R.string.logining));
						pd.setCancelable(false);
						pd.show();
						// token 过期时重新登录，成功后再删除一次
						VehicleManagerWebService.login(login_name,
								login_password, new LoginListener() {

									@Override
									public void onError(String code, String msg) {
										Util.showToast(msg,
												VehicleManagementActivity.this);
										pd.dismiss();
										VehicleManagerWebService.saveToken("");
										VehicleManagerWebService
												.saveLoginName("");
										VehicleManagerWebService.savePassword("");
										Intent i = new Intent(
												VehicleManagementActivity.this,
												MainTabActivity.class);

										Bundle bundle = new Bundle();
										bundle.putBoolean("token_expired", true);
										i.putExtras(bundle);
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(i);
									}

									@Override
									public void onSuccess(String code,
											String msg, AccessToken data) {
										Util.showToast(
												getString(R.string.login_success),
												VehicleManagementActivity.this);
										pd.dismiss();
										

										// Runs the whole delete again with the new token,
										// including a fresh progress dialog.
										deleteVehicle(vehicle_id);

									}

								});

					}
				});

	}

	/**
	 * Runs on every return to this screen, so changes saved in AddOrEditVehicleActivity show up
	 * from the local database.
	 */
	@Override
	public void onStart() {

		super.onStart();

		getVehicleList();

		updateVehicleListAppearance();

	}

	/**
	 * Android calls onRestart before onStart, and not on first launch. Returning to the screen
	 * therefore shows local data at once through onStart, and the network result redraws the list
	 * later.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		getVehicleListNew();
	}

	/**
	 * 
	 * internal class:车辆信息列表Adapter
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		/**
		 * The inflater is created once here and reused for every row.
		 */
		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Reads the shared field on each call, so a replaced list is picked up on the next
		 * notifyDataSetChanged.
		 */
		@Override
		public int getCount() {

			// return 0 will use the empty_view
			return mVehicleList.size();
		}

		@Override
		public Object getItem(int position) {
			return mVehicleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is only the position, not the vehicle id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Holder holder;
			final Vehicle item = mVehicleList.get(position);
			// Recycled rows keep their Holder in the view tag, which avoids repeated findViewById
			// calls.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.vehicle_list_item,
						null);
				holder.tv_vehicle_number = (TextView) convertView
						.findViewById(R.id.tv_vehicle_number);
				holder.tv_vehicle_name = (TextView) convertView
						.findViewById(R.id.tv_vehicle_name);
				holder.btn_edit = (Button) convertView
						.findViewById(R.id.btn_edit);
				holder.btn_remove = (Button) convertView
						.findViewById(R.id.btn_remove);

				convertView.setTag(holder);

			} else {
				holder = (Holder) convertView.getTag();
			}

			// 在这里赋值
			holder.tv_vehicle_number.setText(item.getVehicle_number());
			// Texts and listeners are set again on every call because a recycled row may now show
			// a different vehicle; the listeners use the final item of this position.
			holder.tv_vehicle_name.setText(item.getVehicle_name());

			// 这里设置了btn的监听器
			holder.btn_edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					Intent intent = new Intent(VehicleManagementActivity.this,
							AddOrEditVehicleActivity.class);
					intent.putExtra("has_cha", 0);
					Bundle b =  new Bundle();
					// The vehicle id is passed only from the edit button.
					b.putString("vehicle_id", item.getVehicle_id());
					b.putBoolean("from_vm", true);
					intent.putExtras(b);
					startActivity(intent);

				}
			});

			holder.btn_remove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// Only the positive button calls deleteVehicle; the negative button has a null
					// listener and just closes the dialog.
					new AlertDialog.Builder(VehicleManagementActivity.this)
							.setTitle(
									VehicleManagementActivity.this
											.getResources().getString(
													R.string.string_detele))
							.setMessage(
									VehicleManagementActivity.this
											.getResources().getString(
													R.string.string_whether_detele))
							.setPositiveButton(
									VehicleManagementActivity.this
											.getResources().getString(
													R.string.string_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

											deleteVehicle(item.getVehicle_id());

										}
									})
							.setNegativeButton(
									VehicleManagementActivity.this
											.getResources().getString(
													R.string.string_cancel),
									null).show();

				}
			});

			return convertView;
		}

		/**
		 * 
		 * internal class:车辆信息holder
		 */
		private class Holder {
			/**
			 * Views found once when the row is inflated, then reused through the tag.
			 */
			TextView tv_vehicle_number;
			TextView tv_vehicle_name;
			Button btn_edit;
			Button btn_remove;

		}

	}

	/**
	 * Must follow every change to mVehicleList, or ListView may draw rows from a stale count.
	 */
	private void updateVehicleListAppearance() {
		mAdapter.notifyDataSetChanged();

	}

}
