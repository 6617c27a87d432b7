/*
 * Lets the user photograph a vehicle document for the vehicle id passed in the launching intent,
 * then upload it. Tapping the image starts the camera, which writes to a timestamped file under
 * the external storage folder "vehiclemanager". When the capture succeeds, onActivityResult turns
 * that file into a "_small.jpg" copy, shows it, and makes it the path that saveIdentity uploads.
 * getIdentity and getNetBitmap fetch the remote document image, show it, save it as a JPEG and
 * record it in the local database. When the remote fetch fails, the locally recorded file is shown
 * instead. When a token expires, the web calls log in again with the stored credentials and repeat
 * the request; if that login fails, they clear the credentials and open the login screen.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.IdentityInfo;
import com.fenvoria.vehiclemanager.db.bean.VehicleIdentify;
import com.fenvoria.vehiclemanager.db.service.VehicleIdentityService;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.util.BitmapUtil;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetIdentityListListener;
import com.fenvoria.vehiclemanager.webservice.GetNetBitmapListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.SaveVehicleListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ActivityUploadIdentity extends Activity { 
	
	private Activity mActivity;
	private TextView btn_take_pic;
	private ImageView img_back;
	private ImageView img_identity;
	/**
	 * Read from the "mVehicle_id" intent extra and may be missing, so the submit button checks it
	 * before uploading.
	 */
	private String mVehicle_id;
	/**
	 * Path of the scaled copy that gets uploaded; it is assigned in onActivityResult and stays
	 * empty until a capture succeeds, so submit refuses to upload until then.
	 */
	private String mImageFilePath; 
	private String mCaptureFilePath; // 相机正在写的照片，拍照成功后才成为 mImageFilePath
	
	private VehicleIdentityService mVehicle_identityService; // 车辆行驶证service
	private VehicleService mVehicleService; // 车辆service
	
	/**
	 * Request code passed to startActivityForResult; onActivityResult does not compare it, so any
	 * successful result is treated as a capture.
	 */
	private static final int CAMERA = 0x03;// 拍照
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_up_identity);
		// Restores the pending capture path so that onActivityResult can still find the photo file
		// if the activity was recreated while the camera was open.
		if (savedInstanceState != null)
			mCaptureFilePath = savedInstanceState.getString("capture_file_path");
		 
		mActivity = ActivityUploadIdentity.this;
		 
		// Must run after setContentView, because findView looks up views in that layout.
		init();
	}
	
	private void init(){ 
		
		mVehicle_identityService = new VehicleIdentityService(mActivity);
		mVehicleService = new VehicleService(mActivity);
		
		getBundle();
		findView();
	}

	private void getBundle() {
		mVehicle_id = getIntent().getStringExtra("mVehicle_id");
		System.out.println("-------mVehicle_id-------" + mVehicle_id);
		
	}

	private void findView() {
		
		btn_take_pic = (TextView) findViewById(R.id.btn_take_pic);//拍摄照片按键
		img_identity = (ImageView) findViewById(R.id.img_identity);//显示行驶证照片
		img_back = (ImageView) findViewById(R.id.img_back);//返回
		img_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.finish();
				
			} 
		});
		
		//拍摄照片提交行驶证
		btn_take_pic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The vehicle is checked before the photo, so with neither set the user sees only
				// the vehicle message.
				if(Util.isEmpty(mVehicle_id)){
					
					Util.showToast("你还没有选择车辆！", mActivity);
					
				}else{
					
					if(Util.isEmpty(mImageFilePath)){
						
						Util.showToast("请添加照片", mActivity);
						
					}else{
						
						saveIdentity();
					}
				}
			}
		});
		
		//拍照，显示照片
		img_identity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The camera is started only when external storage is mounted; otherwise the tap
				// does nothing.
				if (Environment.getExternalStorageState().equals( 
						android.os.Environment.MEDIA_MOUNTED)) {			
					// Named by the time to the second on the 24-hour clock (kk); Android's DateFormat
					// leaves "SSS" as it is.
					String   date=DateFormat.format("yyyyMMdd_kkmmssSSS", Calendar.getInstance(Locale.CHINA))+".jpg";   
					final String base_path = Environment.getExternalStorageDirectory().getAbsolutePath();
					File img_file = new File(base_path + "/vehiclemanager/");
					// The result of mkdirs is ignored; it returns false when the folder already
					// exists, and the path is used either way.
					img_file.mkdirs();
					// The path is set before the camera starts, so the result handler knows which
					// file to scale. A cancelled capture leaves mImageFilePath, the photo shown, as it was.
					mCaptureFilePath = base_path + "/vehiclemanager/" + date; 
					final File mImageFile = new File(mCaptureFilePath);  
		    		  Uri mImageFileUri = Uri.fromFile(mImageFile);
		    		  Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    		  // With EXTRA_OUTPUT set, the camera writes the full-size photo to this file
		    		  // instead of returning it in the result intent, so onActivityResult reads
		    		  // the file and ignores the intent data.
		    		  mIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageFileUri);
		    		  startActivityForResult(mIntent, CAMERA);	 
				}
			}
		});
		
	}
	
	/**
	 * 获取车辆行驶证
	 */
	private void getIdentity() {
		
		VehicleManagerWebService.getVehicleIdentity(mVehicle_id, new GetIdentityListListener() {
			
			@Override
			public void onSuccess(String code, String msg, List<IdentityInfo> data) {
				
				// Only the first record's attach_url is used; an empty list leaves the image view
				// unchanged.
				if(data.size() > 0){
					
					String attach_url = data.get(0).getAttach_url();
					
					getNetBitmap(attach_url,mVehicle_id);
					
				}
			}
			
			@Override
			public void onError(String code, String msg) {
				
				Util.showToast(msg, mActivity);
				
				// Falls back to the locally recorded copy; if that file cannot be read,
				// getLoacalBitmap returns null and the image view is cleared.
				VehicleIdentityService ser = new VehicleIdentityService(mActivity);
				VehicleIdentify idt = ser.getIdentityById(mVehicle_id);
				if(idt != null ){
					//1 加载本地图片
					Bitmap bitmap = getLoacalBitmap(idt.getVehicle_identify_path()); //从本地取图片(在cdcard中获取)
					//2、设置图片
					img_identity.setImageBitmap(bitmap);
				}
			}
			
			@Override
			public void onTokenExpired() {
				
				// Logs in again with the stored credentials; on success getIdentity is called
				// again from the beginning.
				String login_name = VehicleManagerWebService.getLoginName();
        		String login_password = VehicleManagerWebService.getPassword();
        		
        		final MyProgressDialog pd =new MyProgressDialog(mActivity,getResources().getString(R.string.logining));
        		pd.setCancelable(false);
        		pd.show();
        		
        		 VehicleManagerWebService.login(login_name, login_password,new LoginListener(){

    				@Override
    				public void onSuccess(String code, String msg, AccessToken data) {
    					Util.showToast(getString(R.string.login_success),mActivity);
    					pd.dismiss();
    					//----------------重新请求获取车辆行驶证--------------------
    					getIdentity();
    				}

    				@Override
    				public void onError(String code, String msg) {
    					Util.showToast(msg, mActivity);
    					pd.dismiss();
    					//-------------------清除token,用户名,密码--------------------
    					VehicleManagerWebService.saveToken("");
    					VehicleManagerWebService.saveLoginName("");
    					VehicleManagerWebService.savePassword("");
    					
    					//-----------------------跳转到登录--------------------
						 Intent i = new Intent(mActivity,ActivityLogin.class);
						 Bundle bundle = new Bundle();
						 bundle.putBoolean("token_expired",true);
						 i.putExtras(bundle);
						 // CLEAR_TOP removes the activities above an existing login screen in the
						 // task; NEW_TASK lets the start go ahead from this context.
						 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						 startActivity(i);

    				}});
			}
		});
	}
	
	/**
	 * Returns null when the file cannot be opened or read (FileNotFoundException is an
	 * IOException), and also when BitmapFactory cannot decode its contents.
	 */
	public static Bitmap getLoacalBitmap(String url)
    {
      Bitmap bitmap;
      try
      {
    	  FileInputStream fis = new FileInputStream(url);
    	  bitmap = BitmapFactory.decodeStream(fis);
    	  fis.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
        bitmap = null;
      }
      return bitmap;
    }
	
	/**
	 * Fetches the image at url behind a dialog that cannot be cancelled, then saves it as
	 * vehicle_id + "id.jpg"; for vehicle "42" that is ".../vehiclemanager/42id.jpg", which is
	 * overwritten on each fetch.
	 */
	private void getNetBitmap(final String url,final String vehicle_id){
		
		final MyProgressDialog pd = new MyProgressDialog(mActivity,getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		
		VehicleManagerWebService.getNetBitmap(url, new GetNetBitmapListener() {
			
			@Override
			public void onSuccess(Bitmap bitmap) {
				
				pd.dismiss();
				
				String NAME = vehicle_id + "id.jpg";
				String PATH = Environment.getExternalStorageDirectory().getPath();
			    File file = new File(PATH + "/vehiclemanager/");
			    file.mkdirs(); // make sure the directory exists
			    String fileName = PATH + "/vehiclemanager/" + NAME;
			    
			    // The bitmap is shown before the disk write, so the image still appears even if
			    // saving the file fails.
			    img_identity.setImageBitmap(bitmap);
			    //将获取的行驶证图片按照一定格式保存在本地
			    // compress and save
			    FileOutputStream fos = null;
			    try {
			        fos = new FileOutputStream(fileName);
			        // Quality 100 keeps the most detail for JPEG output.
			        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			    } catch (FileNotFoundException e) {
			        e.printStackTrace();
			    } finally {
			        // fos stays null when the file cannot be created, so the flush and close are
			        // skipped in that case.
			        if (fos != null) {
			            try {
			                fos.flush();
			                fos.close();
			            } catch (IOException e) {
			                e.printStackTrace();
			            }
			        }
			    }
			    
			    // The record links the vehicle id to the remote URL and the local path; onError in
			    // getIdentity reads it back through getIdentityById.
			    VehicleIdentify mVehi = new VehicleIdentify();
			    mVehi.setVehicle_identify_id(mVehicle_id);
			    mVehi.setAttach_url(url);
			    mVehi.setVehicle_identify_path(fileName);
			    
			    mVehicle_identityService.saveVehicleIdentity(mVehi); //数据库中插入数据
				
			}
			
			@Override
			public void onError() {
				pd.dismiss();
				
			}
		});
	}
	
	/**
	 * Uploads the scaled copy at mImageFilePath for mVehicle_id; on success the user is told it
	 * awaits approval and the screen closes.
	 */
	private void saveIdentity() {
		final MyProgressDialog pd = new MyProgressDialog(this,getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		
		VehicleManagerWebService.saveIdentity(mVehicle_id, mImageFilePath,new SaveVehicleListener(){  

			@Override
			public void onSuccess(String code, String msg) {
				pd.dismiss();
				Util.showToast("上传成功，等待审核！",mActivity);
				
				finish();
			}

			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(msg,mActivity);
				
			}
			
			@Override
			public void onTokenExpired() {
			    // The upload dialog is dismissed before a separate login dialog, held in a new
			    // local pd, is shown. A successful login runs saveIdentity again, which opens its
			    // own upload dialog.
			    pd.dismiss();
	    	   	String login_name = VehicleManagerWebService.getLoginName();
	    		String login_password = VehicleManagerWebService.getPassword();
	    		
	    		final MyProgressDialog pd =new MyProgressDialog(mActivity,getResources().getString(R.string.logining));
	    		pd.setCancelable(false);
	    		pd.show();
	    		 VehicleManagerWebService.login(login_name, login_password,new LoginListener(){

					@Override
					public void onSuccess(String code, String msg, AccessToken data) {
						Util.showToast(getString(R.string.login_success),mActivity);
						pd.dismiss();
						//----------------重新提交行驶证--------------------
						saveIdentity(); 
					}

					@Override
					public void onError(String code, String msg) {
						Util.showToast(msg, mActivity);
						pd.dismiss();
						//-------------------清除token,用户名,密码--------------------
						VehicleManagerWebService.saveToken("");
						VehicleManagerWebService.saveLoginName("");
						VehicleManagerWebService.savePassword("");
						
						//-----------------------跳转到登录--------------------
						 Intent i = new Intent(mActivity,ActivityLogin.class);
						 Bundle bundle = new Bundle();
						 bundle.putBoolean("token_expired",true);
						 i.putExtras(bundle);
						 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						 startActivity(i);
					}});
	    	} 
		
		}); 
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  	 super.onActivityResult(requestCode, resultCode, data);
	  	 // On a cancelled or failed capture, mImageFilePath and the shown image keep their
	  	 // previous values; only mCaptureFilePath was replaced by the tap.
	  	 if (resultCode == RESULT_OK) {
	 		// The timestamp is taken again here, so the small file's name differs from the capture
	 		// file's in both the time and the "_small.jpg" suffix.
	 		String date = DateFormat.format("yyyyMMdd_kkmmssSSS", Calendar.getInstance(Locale.CHINA)) + "_small.jpg";
	 		final String base_path = Environment.getExternalStorageDirectory().getAbsolutePath();
	 		File img_file = new File(base_path + "/vehiclemanager/");
	 		img_file.mkdirs();
	 		String smallImageFilePath = base_path + "/vehiclemanager/" + date;
	 		// Passes the full-size capture path and the target path, and shows the returned
	 		// bitmap; the upload then uses the target path.
	 		Bitmap mBitmap = BitmapUtil.getSmallBitmap(mCaptureFilePath,smallImageFilePath);
	 		mImageFilePath = smallImageFilePath;
	 		img_identity.setImageBitmap(mBitmap);
	 	} 
	 }  

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The activity may be rebuilt while the camera is in front.
		outState.putString("capture_file_path", mCaptureFilePath);
	}
}
