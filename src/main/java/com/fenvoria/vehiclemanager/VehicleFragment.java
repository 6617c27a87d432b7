/*
 * Shows the user's vehicles in a list backed by a local database, and keeps that list in step with
 * a web service. When the host marks the fragment active, onResume fetches the server list, stores
 * it through VehicleService, then reloads mVehicleList from the database and notifies MyAdapter.
 * MyAdapter reads mVehicleList directly, and each row wires edit, delete and a status-dependent
 * action button. The delete path calls the server first and only then removes the local row. When
 * a request reports an expired token, the fragment logs in again with the saved credentials; if
 * that login fails, it clears them and returns to MainTabActivity.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.adapter.StringAdapter;
import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.bean.VehicleAttachment;
import com.fenvoria.vehiclemanager.db.service.VehicleAttachmentService;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.util.IDropdownItemClickListener;
import com.fenvoria.vehiclemanager.util.ListPopHelper;
import com.fenvoria.vehiclemanager.util.TitlebarHelper;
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

public class VehicleFragment extends Fragment {
	
	/**
	 * Inflated in onCreateView; findView and setAdapter both search inside it, so it must exist
	 * before init runs.
	 */
	private View rootView;
	private Activity mActivity;
	private ListView mLvVehicle;
	/**
	 * The adapter's only data source. Fetches and deletes replace the reference rather than
	 * mutating it, so each replacement must be followed by notifyDataSetChanged. It starts empty,
	 * so the list shows its empty view before the first load.
	 */
	private List<Vehicle> mVehicleList = new ArrayList<Vehicle>();
	private VehicleService mVehicleService;
	private VehicleAttachmentService mVehicleAttachService;
	private MyAdapter mAdapter;
	private TitlebarHelper mTitler;
	private ProgressDialog mProgressDlg;
	/**
	 * Defaults to false, so onResume makes no server call until the host calls setActived(true).
	 */
	private boolean mIsActived = false;
	
    public void setActived(boolean isActived) {
    	mIsActived = isActived;
    }

	public boolean getActived() {
		return mIsActived;
	}
    
    public VehicleFragment() { }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_vehicle, null);
		mProgressDlg = new ProgressDialog(getActivity());
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
		mProgressDlg.setIndeterminate(false);  
		// Captured before init because setTitle and setAdapter pass it to the title helper, the
		// services and the adapter.
		mActivity = getActivity();
		init();
		return rootView;
	}
	
	/**
	 * Order matters: findView assigns mLvVehicle, which setAdapter then dereferences.
	 */
	private void init() {
		findView();
		setTitle();
		setAdapter();
	}
	
	private void findView() {
		mLvVehicle = (ListView)rootView.findViewById(R.id.lv_vehicle);
	}
	
	private void setTitle() {
		// The title helper works on this fragment's own root view, and the popup below is anchored
		// to its right button.
		mTitler = new TitlebarHelper(mActivity,rootView);;
		mTitler.setOnlyTitle("车辆");
		mTitler.setRightImgOnClick(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The menu has a single entry, and the click listener ignores which text or
				// position was chosen.
				List<String> itemList=new ArrayList<String>();	
				itemList.add("添加车辆"); 
				showMenuPopWindow(itemList,mTitler.mButton_right);
			}
		});
	}

	private void showMenuPopWindow(final List<String> item_list,View view) {
		StringAdapter adapter = new StringAdapter(mActivity,item_list);		
		//显示		
		int[] location = new int[2];		
		view.getLocationInWindow(location); //获取在当前窗口内的绝对坐标 
		//实际位置
		location[1] = location[1] + view.getHeight()+35;//35是偏移量
		ListPopHelper popHelper=new ListPopHelper(mActivity,item_list,adapter);
		// Size is derived from the anchor button's width. For example, a 40px-wide anchor gives a
		// popup 3*40+25 = 145 wide and (int)(1.5*40) = 60 high. Its top is the anchor's top plus
		// its height plus 35, so an anchor at y=20 with height 40 places the popup at y=95.
		int width = 3*view.getWidth() + 25;
		int height = (int) (1.5*view.getWidth());
		
		popHelper.showAt(location, width, height, 0);		
		// Starts AddOrEditVehicleActivity without a vehicle_id, which is what separates "add" from
		// the row edit button, since that button also passes the vehicle's id.
		popHelper.setItemClickListener(new IDropdownItemClickListener() {	
			@Override			
			public void onItemClick(String text, int position) {			
				// 这里处理点击列表事件
				 Intent intent=new Intent(mActivity,AddOrEditVehicleActivity.class);
	             intent.putExtra("has_cha", 0);
				 //在intent中再放一个bundle
				 Bundle bundle = new Bundle();  
				 bundle.putBoolean("from_vm", true);  
				 intent.putExtras(bundle);
				 startActivity(intent);
			}
		});
	}	

	private void setAdapter() {
		mVehicleService = new VehicleService(mActivity);
		mVehicleAttachService = new VehicleAttachmentService(mActivity);
		mAdapter = new MyAdapter(mActivity);
		// The ListView shows this view by itself whenever the adapter's count is zero.
		mLvVehicle.setEmptyView(rootView.findViewById(R.id.empty_view));
		mLvVehicle.setAdapter(mAdapter);
	}
	
	/**
	 * Reads only from the local database; there is no network call. It swaps in the new list and
	 * then refreshes the rows.
	 */
	private void getVehicleList() {
		mVehicleList = mVehicleService.getAllVehicle();
		updateVehicleListAppearance();
	}

	private void getVehicleListNew() {
		// The dialog cannot be cancelled, so every callback dismisses it before doing anything
		// else.
		final MyProgressDialog pd = new MyProgressDialog(mActivity,getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getVehicleList(new GetVehicleListListener(){

			@Override
			public void onSuccess(String code,String msg,
					List<VehicleInfo> data) {
				System.out.println("------data--------"+data.size());
				// Server data goes into the database first, and the list is then re-read from
				// there, so rows always reflect the stored data rather than the raw response.
				mVehicleService.saveServerVehicleInfoList2DB(data);
				pd.dismiss();
				getVehicleList();
			}

			@Override
			public void onError(String code,String msg) {
				pd.dismiss();
			}

			// After a successful re-login this path calls getVehicleList, which reloads the local
			// list without asking the server again.
			@Override
			public void onTokenExpired() {
				pd.dismiss();
				final String login_name = VehicleManagerWebService.getLoginName();
				final String login_password = VehicleManagerWebService.getPassword();
				
				//用保存的用户名和密码在后台重新登录
				final MyProgressDialog pd = new MyProgressDialog(mActivity,getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				VehicleManagerWebService.login(login_name,login_password,new LoginListener(){

					@Override
					public void onSuccess(String code,String msg, AccessToken data) {
						Util.showToast(getString(R.string.login_success),mActivity);
						pd.dismiss();
						getVehicleList();
					}

					@Override
					public void onError(String code,String msg) {
						Util.showToast(msg,mActivity);
						pd.dismiss();
						//信息错误也要清空保存的用户信息
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						Intent i = new Intent(mActivity,MainTabActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("token_expired",true);
						i.putExtras(bundle);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
						startActivity(i);
					}
					
				});
			}
	
		});
	}

	/**
	 * Downloads the image at url and saves it as a JPEG named after the vehicle id followed by i.
	 * For example, vehicle "abc" with i=2 becomes "abc2.jpg" under vehiclemanager/ on external
	 * storage. It then records a VehicleAttachment that holds a random UUID, the source url and
	 * the local path.
	 */
	private void getNetBitmap(String url,final String vehicle_id,final int i){
		final MyProgressDialog pd = new MyProgressDialog(mActivity,getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getNetBitmap(url,new GetNetBitmapListener(){
			@Override
			public void onSuccess(Bitmap b) {
	            	pd.dismiss();
	                String fileName = vehicle_id+i+".jpg";
	                FileOutputStream fileOutputStream = null;
	                //创建路径
	                String base_path = Environment.getExternalStorageDirectory().getPath();
	                File destDir = new File(base_path+"/vehiclemanager/");
	                // mkdirs returns false when the folder already exists; its result is ignored,
	                // so a folder left by an earlier download does no harm.
	                destDir.mkdirs();
	                //创建图片文件的真实路径
	                String file = base_path+"/vehiclemanager/"+fileName;
	                
	                try {
	                    //根据路径创建文件输出流，将图片写入到sd卡
	                    fileOutputStream = new FileOutputStream(file);
	                    // Quality 100 is the highest JPEG setting, which gives the least
	                    // compression loss.
	                    b.compress(Bitmap.CompressFormat.JPEG,100,fileOutputStream);
	                } catch (FileNotFoundException e) {
	                    e.printStackTrace();
	                } finally {
	                    if (fileOutputStream != null) {
	                        try {
	                            //刷新输出流
	                            fileOutputStream.flush();
	                            //关闭输出流
	                            fileOutputStream.close();
	                        } catch (IOException e) {
	                            e.printStackTrace();
	                        }
	                    }
	                }
	                VehicleAttachment vh = new VehicleAttachment();
	                // Links the attachment to the vehicle row loaded from the local database by
	                // the same id that was used for the file name.
	                vh.setVehicle(mVehicleService.getVehicleById(vehicle_id));
	                vh.setVehicle_attachment_id(UUID.randomUUID().toString());
	                vh.setVehicle_attachment_url(url);
	                vh.setVehicle_attachment_path(file);
	                System.out.println("-----vehicle_id---------"+vehicle_id);
	                System.out.println("-----fileName---------"+file);
	                mVehicleAttachService.saveVehicleAttachment(vh);

			}
			
			@Override
			public void onError() {
				pd.dismiss();
			}						
		});
		
	}

	/**
	 * The server must confirm the deletion first; on error only a toast is shown, and the local
	 * row and list stay unchanged.
	 */
	private void deleteVehicle(final String vehicle_id) {
		final MyProgressDialog pd = new MyProgressDialog(mActivity,getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.deleteVehicle(vehicle_id,new DeleteVehicleListener(){
			@Override
			public void onSuccess(String code,String msg) {
				pd.dismiss();
				Util.showToast(msg,mActivity);
				updateVehicleListAppearance();
				// Local removal comes after server success, and the list is re-read afterwards, so
				// the deleted vehicle drops out of the rows on the second refresh.
				mVehicleService.deleteVehicle(vehicle_id);
				mVehicleList = mVehicleService.getAllVehicle();
				updateVehicleListAppearance();
			}

			@Override
			public void onError(String code,String msg) {
				pd.dismiss();
				Util.showToast(msg,mActivity);
			}

			// After re-login the whole deleteVehicle call runs again with the same id. If the
			// token expires again, the same cycle repeats.
			@Override
			public void onTokenExpired() {
				pd.dismiss();
				final String login_name = VehicleManagerWebService.getLoginName();
				final String login_password = VehicleManagerWebService.getPassword();
				
				//用保存的用户名和密码在后台重新登录并重试
				final MyProgressDialog pd = new MyProgressDialog(mActivity,getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				VehicleManagerWebService.login(login_name,login_password,new LoginListener(){

					@Override
					public void onSuccess(String code,String msg, AccessToken data) {
						Util.showToast(getString(R.string.login_success),mActivity);
						pd.dismiss();
						deleteVehicle(vehicle_id);
					}

					@Override
					public void onError(String code,String msg) {
						Util.showToast(msg,mActivity);
						pd.dismiss();
						//信息错误也要清空保存的用户信息
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						Intent i = new Intent(mActivity,MainTabActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("token_expired",true);
						i.putExtras(bundle);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
						startActivity(i);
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
		// The refresh runs on every resume while the fragment is active, for example when
		// returning from the add or edit screen, so changes made there show up.
		if(mIsActived){
			VehicleManagerWebService.getToken();
			getVehicleListNew();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    if (resultCode == Activity.RESULT_OK) { //RESULT_OK = -1
	        // The switch has only a default branch, so no request code leads to any action.
	        switch(requestCode){
	        	default:
	        	break;
	        }
	    }
	}
	
	/**
	 * Only notifies; callers must already have replaced mVehicleList for the rows to change.
	 */
	private void updateVehicleListAppearance() {
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The row's status button carries the vehicle id as its tag (set in getView), so this listener
	 * can be shared by all rows and opens ActivityUploadIdentity for that id.
	 */
	OnClickListener mClick_ren = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(mActivity, ActivityUploadIdentity.class);
			i.putExtra("mVehicle_id", v.getTag().toString());
			startActivity(i);
		}			
	};
	
	/**
	 * It behaves exactly like mClick_ren and is attached for status "2001".
	 */
	OnClickListener mClick_re_ren = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(mActivity, ActivityUploadIdentity.class);
			i.putExtra("mVehicle_id", v.getTag().toString());
			startActivity(i);
		}
	};
	
	/**
	 * Attached only for status "4001", where the button is visible with its label; it opens
	 * ActivityVehicheStatu for the tagged vehicle id.
	 */
	OnClickListener mClick_jian = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(mActivity, ActivityVehicheStatu.class);
			i.putExtra("mVehicle_id", v.getTag().toString());
			startActivity(i);
		}			
	};
	
	/**
	 * Reads the outer mVehicleList on every call, so a replaced list is picked up after
	 * notifyDataSetChanged. Item ids are simply positions.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public MyAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mVehicleList.size();
		}

		@Override
		public Object getItem(int position) {
			return mVehicleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final Vehicle item = mVehicleList.get(position);
			Holder holder;
			// findViewById runs only for newly inflated rows; recycled rows get their cached
			// Holder back from the view's tag.
			if (view == null) {
			    holder = new Holder();
			    view = inflater.inflate(R.layout.vehicle_list_item, null);
			    holder.tv_vehicle_number = ((TextView) view.findViewById(R.id.tv_vehicle_number));
			    holder.tv_vehicle_name = ((TextView) view.findViewById(R.id.tv_vehicle_name));
			    holder.tvt_vehicle_statu = ((ImageView) view.findViewById(R.id.tvt_vehicle_statu));
			    holder.btn_vehicle_pic = ((TextView) view.findViewById(R.id.btn_vehicle_pic));
				holder.btn_edit = ((Button) view.findViewById(R.id.btn_edit));
				holder.btn_remove = ((Button) view.findViewById(R.id.btn_remove));
			    view.setTag(holder);
			}else{  
				holder = (Holder) view.getTag();
			}  
			holder.tv_vehicle_number.setText(item.getVehicle_number()); 
			holder.tv_vehicle_name.setText(item.getVehicle_name());
			// This sets the tag that the shared listeners read, so it must run on every bind;
			// otherwise a recycled row would carry the previous vehicle's id.
			holder.btn_vehicle_pic.setTag(item.getVehicle_id());
			// Each branch sets the status image and button visibility and text, so a recycled row
			// keeps none of this from its last vehicle. Only "4001" shows them. "2001", "3001" and
			// any other non-empty status hide them but attach different listeners, and an empty
			// status hides both.
			if(!Util.isEmpty(item.getIdentity_status())){
				if(item.getIdentity_status().equals("2001")){
					holder.tvt_vehicle_statu.setVisibility(View.GONE);
					holder.btn_vehicle_pic.setText("");
					holder.btn_vehicle_pic.setVisibility(View.GONE);
					holder.btn_vehicle_pic.setOnClickListener(mClick_re_ren);
				}else if(item.getIdentity_status().equals("3001")){
					holder.tvt_vehicle_statu.setVisibility(View.GONE);
					holder.btn_vehicle_pic.setText("");
					holder.btn_vehicle_pic.setVisibility(View.GONE);
					holder.btn_vehicle_pic.setOnClickListener(null);
				}else if(item.getIdentity_status().equals("4001")){
					holder.tvt_vehicle_statu.setVisibility(View.VISIBLE);
					holder.btn_vehicle_pic.setText("实时监测");
					holder.btn_vehicle_pic.setVisibility(View.VISIBLE);
					holder.btn_vehicle_pic.setOnClickListener(mClick_jian);
				}else {
					holder.tvt_vehicle_statu.setVisibility(View.GONE);
					holder.btn_vehicle_pic.setText("");
					holder.btn_vehicle_pic.setVisibility(View.GONE);
					holder.btn_vehicle_pic.setOnClickListener(mClick_ren);
				}
			}else {
				holder.tvt_vehicle_statu.setVisibility(View.GONE);
				holder.btn_vehicle_pic.setText("");
				holder.btn_vehicle_pic.setVisibility(View.GONE);
			}
			
			//修改
			holder.btn_edit.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View view) {
					Intent intent=new Intent(mActivity,AddOrEditVehicleActivity.class);
					intent.putExtra("has_cha", 0);
					 //在intent中再放一个bundle
					Bundle bundle = new Bundle();
					bundle.putString("vehicle_id", item.getVehicle_id());
					bundle.putBoolean("from_vm", true);
					intent.putExtras(bundle);
					startActivity(intent);
				}				
			});
			
			//删除
			holder.btn_remove.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View view) {
					// Only the positive button deletes; the negative button has a null listener
					// and just closes the dialog.
					new AlertDialog.Builder(mActivity)
					.setTitle(mActivity.getResources().getString(R.string.string_detele))
					.setMessage(mActivity.getResources().getString(R.string.string_whether_detele))
					.setPositiveButton(mActivity.getResources().getString(R.string.string_ok), new DialogInterface.OnClickListener() {
						 
						 public void onClick(DialogInterface dialog, int whichButton) {  
							deleteVehicle(item.getVehicle_id());
						 }
					 })
					 .setNegativeButton(mActivity.getResources().getString(R.string.string_cancel), null)
					 .show();
				}				
			});
			
			return view;
		}
		
		/**
		 * Caches the row's child views so that rebinding a recycled row needs no further view
		 * lookups.
		 */
		private class Holder{
			private TextView tv_vehicle_number;
			private TextView tv_vehicle_name;
			private ImageView tvt_vehicle_statu;
			private TextView btn_vehicle_pic;
			private Button btn_edit;
			private Button btn_remove;
		} 
		
	}

	/**
	 * On a successful login this starts a full server fetch through getVehicleListNew; login
	 * errors are ignored here.
	 */
	LoginListener mLoginListener = new LoginListener(){

		@Override
		public void onSuccess(String code, String msg, AccessToken data) {
			getVehicleListNew();
		}

		@Override
		public void onError(String code, String msg) {
			
		}
		
	};
}
