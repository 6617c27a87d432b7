/*
 * Lets the user enter or edit a vehicle's plate, engine number, frame number, remark name and
 * type, take photos of it, and save the result first to the web service and then to the local
 * database. onCreate picks new or edit mode from the "vehicle_id" extra; in edit mode it loads the
 * stored Vehicle into the form and fetches the vehicle's identity picture, falling back to a
 * locally saved copy when the request fails. Photos go through the system camera: the click
 * handler records the target file in mImageFilePath, onActivityResult turns that photo into a
 * thumbnail whose path is appended to mAttachmentPathList, and saveVehicle later sends those paths
 * as attachments. Both network flows handle an expired token the same way: they log in again with
 * the stored credentials and repeat the call, or, if that login fails, clear the credentials and
 * open the login screen.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.IdentityInfo;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.bean.VehicleAttachment;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddOrEditVehicleActivity extends Activity {
	//车辆类型:一类车为1001,二类车为1002
	private static String BIG_VEHICLE = "1001";
	private static String SMALL_VEHICLE = "1002";

	//保存车辆的来源：0保存按钮，1查询违章按钮；3为系统照相机的请求码
	private static final int FROM_SAVE = 0;
	private static final int FROM_QUERY = 1;
	private static final int CAMERA = 3;

	private Activity mActivity;

	private Button mBtnBarBack;
	private Button mBtnBarSaveVehicle;
	private Button mBtnQueryViolation;//查询违章按钮
	private VehicleService mVehicleService;

	private EditText mEtPlateNumber, mEtEngineNumber, mEtFrameNumber, mEtRemarkName;//车牌号、发动机号、车架号、备注的EditText
	private Button btn_small_vehicle, btn_big_vehicle;//小一类车按钮和大二类车按钮
	private Button btn_plate_number_prefix;//车牌号前缀按钮
	private Button btn_take_picture;//拍照
	/**
	 * Thumbnail paths in the order the photos were taken; each index becomes the "attachmentN" key
	 * in saveVehicle, and the list is kept across recreation by onSaveInstanceState.
	 */
	private ArrayList<String> mAttachmentPathList;//照片缩略图列表

	private int has_cha = 1; //是否显示查询违章按钮
	/**
	 * Set just before the camera is launched and read in onActivityResult, so it must survive the
	 * activity being destroyed and rebuilt while the camera is in front.
	 */
	private String mImageFilePath;//拍照后生成图片的路径
	private Button btn_jiangsu, btn_beijing, btn_shanghai, btn_zhejiang, btn_guangdong, btn_shandong, btn_shanxi,
			btn_hebei, btn_henan, btn_chongqing, btn_liaoning, btn_jilin, btn_heilongjiang, btn_anhui, btn_hubei,
			btn_hunan, btn_jiangxi, btn_fujian, btn_shan3xi, btn_gansu, btn_ningxia, btn_neimenggu, btn_tianjin,
			btn_guizhou, btn_yunnan, btn_guangxi, btn_hainan, btn_qinghai, btn_xinjiang, btn_xizang, btn_sichuan; 

	private String mVehicleId;
	/**
	 * Loaded from VehicleService in edit mode; in new mode it stays null until saveVehicle builds
	 * it, which is why updateAppearance and the edit branch of saveVehicle check mEditMode first.
	 */
	private Vehicle mVehicle;
	private boolean mEditMode;//true representing edit mode while false representing new mode

	/**
	 * Province picker overlay: the prefix button shows it, and a tap on the overlay or on any
	 * province button hides it.
	 */
	private RelativeLayout rl_window;

	/**
	 * The default makes a new vehicle start with the big-type button highlighted.
	 */
	private String mVehicleNumberType = BIG_VEHICLE;//车辆类型:大车  小车
	private ImageView img_photos;
	private VehicleIdentityService mVehicleIdentityService;
	private TextView tv_title;
	private ImageView iv_engine_number_help; //发动机号帮助按钮
	private ImageView iv_frame_number_help;  //车架号帮助按钮
	private boolean mFromVM;//是否来自VehicleManagerActivity
	private boolean mFromFuel;//是否来自CounterQueryMainActivity

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAttachmentPathList = new ArrayList<String>();
		mFromFuel = false;
		mFromVM = false;
		//获取传递过来的是否查询有无违章
		has_cha = getIntent().getIntExtra("has_cha", 1);
		System.out.println("-----------has_cha-----------" + has_cha);
		// Without any extras the screen is in new mode, and from_vm and from_fuel stay false.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mVehicleId = bundle.getString("vehicle_id");
			mFromVM = bundle.getBoolean("from_vm");
			mFromFuel = bundle.getBoolean("from_fuel");
			//根据Bundle中是否有vehicle_id这个字段来判断当前的模式是编辑模式还是新建模式
			if (mVehicleId == null) {
				mEditMode = false;//新建模式
			} else {
				mEditMode = true;//编辑模式
			}
		} else {
			mEditMode = false;//新建模式
		}
		// The layout must be set before the findViewById calls below; otherwise they find nothing.
		setContentView(R.layout.activity_add_vehicle);

		mActivity = this;

		//读取控件
		mBtnBarBack = (Button)findViewById(R.id.btn_bar_back);
		tv_title = (TextView)findViewById(R.id.tv_title);
		if (mEditMode) {
			tv_title.setText(getResources().getString(R.string.edit_vehicle));
		} else {
			tv_title.setText(getResources().getString(R.string.add_vehicle));
		}
		mBtnBarSaveVehicle = (Button)findViewById(R.id.btn_bar_save_vehicle);
		mEtPlateNumber = (EditText)findViewById(R.id.et_plate_number);
		mEtEngineNumber = (EditText)findViewById(R.id.et_engine_number);
		mEtFrameNumber = (EditText)findViewById(R.id.et_frame_number);
		mEtRemarkName = (EditText)findViewById(R.id.et_remark_name);
		iv_engine_number_help = (ImageView)findViewById(R.id.iv_engine_number_help);
		iv_frame_number_help = (ImageView)findViewById(R.id.iv_frame_number_help);
		btn_small_vehicle = (Button)findViewById(R.id.btn_small_vehicle);
		btn_big_vehicle = (Button)findViewById(R.id.btn_big_vehicle);
		btn_take_picture = (Button)findViewById(R.id.btn_take_picture);
		

		//点击拍照按钮
		btn_take_picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The photo is written to shared external storage, so when it is not mounted the
				// click does nothing and no camera is started.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					String base_path = "";
					/* 以系统的当前时间命名图片文件名 **/
					DateFormat df = new DateFormat();
					// The name carries the current time down to the second, so photos taken in
					// different seconds get different files; for example, a shot at 14:05:09 gets
					// 140509 in the time part.
					String file_name = df.format("yyyyMMdd_kkmmssSSS",
							Calendar.getInstance(Locale.CHINA)) + ".jpg";
					base_path = Environment.getExternalStorageDirectory()
							.getAbsolutePath();

					/* 建立Android的默认目录 **/
					File file = new File(base_path + "/vehiclemanager/");
					// The return value is ignored; a folder that already exists is fine.
					file.mkdirs();

					/* 调用相机程序开始拍照 **/
					mImageFilePath = base_path + "/vehiclemanager/"
							+ file_name;
					File out = new File(mImageFilePath);
					Uri uri = Uri.fromFile(out);
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// EXTRA_OUTPUT makes the camera write the full image to this file rather than
					// return a small bitmap, which is why onActivityResult reads mImageFilePath
					// and ignores its data.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, CAMERA);
				}
			}
		});

		btn_big_vehicle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both type buttons only change mVehicleNumberType and repaint; nothing is stored
				// until one of the save buttons is pressed.
				mVehicleNumberType = BIG_VEHICLE;
				updateVehicleTypeButtonAppearance();
			}
		});
		btn_small_vehicle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mVehicleNumberType = SMALL_VEHICLE;
				updateVehicleTypeButtonAppearance();
			}
		});
		rl_window = (RelativeLayout)findViewById(R.id.rl_window);
		btn_jiangsu = (Button)findViewById(R.id.btn_jiangsu);
		btn_beijing = (Button)findViewById(R.id.btn_beijing);
		btn_shanghai = (Button)findViewById(R.id.btn_shanghai);
		btn_zhejiang = (Button)findViewById(R.id.btn_zhejiang);
		btn_guangdong = (Button)findViewById(R.id.btn_guangdong);
		btn_shandong = (Button)findViewById(R.id.btn_shandong);
		btn_shanxi = (Button)findViewById(R.id.btn_shanxi);
		btn_hebei = (Button)findViewById(R.id.btn_hebei);
		btn_henan = (Button)findViewById(R.id.btn_henan);
		btn_chongqing = (Button)findViewById(R.id.btn_chongqing);
		btn_liaoning = (Button)findViewById(R.id.btn_liaoning);
		btn_jilin = (Button)findViewById(R.id.btn_jilin);
		btn_heilongjiang = (Button)findViewById(R.id.btn_heilongjiang);
		btn_anhui = (Button)findViewById(R.id.btn_anhui);
		btn_hubei = (Button)findViewById(R.id.btn_hubei);
		btn_hunan = (Button)findViewById(R.id.btn_hunan);
		btn_jiangxi = (Button)findViewById(R.id.btn_jiangxi);
		btn_fujian = (Button)findViewById(R.id.btn_fujian);
		btn_shan3xi = (Button)findViewById(R.id.btn_shan3xi);
		btn_gansu = (Button)findViewById(R.id.btn_gansu);
		btn_ningxia = (Button)findViewById(R.id.btn_ningxia);
		btn_neimenggu = (Button)findViewById(R.id.btn_neimenggu);
		btn_tianjin = (Button)findViewById(R.id.btn_tianjin);
		btn_guizhou = (Button)findViewById(R.id.btn_guizhou);
		btn_yunnan = (Button)findViewById(R.id.btn_yunnan);
		btn_guangxi = (Button)findViewById(R.id.btn_guangxi);
		btn_hainan = (Button)findViewById(R.id.btn_hainan);
		btn_qinghai = (Button)findViewById(R.id.btn_qinghai);
		btn_xinjiang = (Button)findViewById(R.id.btn_xinjiang);
		btn_xizang = (Button)findViewById(R.id.btn_xizang);
		btn_sichuan = (Button)findViewById(R.id.btn_sichuan);
		img_photos = (ImageView)findViewById(R.id.img_photos);
		// One listener serves every province button: it closes the picker and copies the tapped
		// button's label into the prefix button, whose text saveVehicle later puts in front of the
		// typed plate.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideWindow();
				Button btn = (Button)view;
				String text = btn.getText().toString();
				// btn_plate_number_prefix is looked up further down in onCreate, but clicks arrive
				// only after onCreate returns, so it is set by then.
				btn_plate_number_prefix.setText(text);
			}
		};
		rl_window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viwe) {
				hideWindow();
			}
		});
		btn_jiangsu.setOnClickListener(listener);
		btn_beijing.setOnClickListener(listener);
		btn_shanghai.setOnClickListener(listener);
		btn_zhejiang.setOnClickListener(listener);
		btn_guangdong.setOnClickListener(listener);
		btn_shandong.setOnClickListener(listener);
		btn_shanxi.setOnClickListener(listener);
		btn_hebei.setOnClickListener(listener);
		btn_henan.setOnClickListener(listener);
		btn_chongqing.setOnClickListener(listener);
		btn_liaoning.setOnClickListener(listener);
		btn_jilin.setOnClickListener(listener);
		btn_heilongjiang.setOnClickListener(listener);
		btn_anhui.setOnClickListener(listener);
		btn_hubei.setOnClickListener(listener);
		btn_hunan.setOnClickListener(listener);
		btn_jiangxi.setOnClickListener(listener);
		btn_fujian.setOnClickListener(listener);
		btn_shan3xi.setOnClickListener(listener);
		btn_gansu.setOnClickListener(listener);
		btn_ningxia.setOnClickListener(listener);
		btn_neimenggu.setOnClickListener(listener);
		btn_tianjin.setOnClickListener(listener);
		btn_guizhou.setOnClickListener(listener);
		btn_yunnan.setOnClickListener(listener);
		btn_guangxi.setOnClickListener(listener);
		btn_hainan.setOnClickListener(listener);
		btn_qinghai.setOnClickListener(listener);
		btn_xinjiang.setOnClickListener(listener);
		btn_xizang.setOnClickListener(listener);
		btn_sichuan.setOnClickListener(listener);
		mBtnQueryViolation = (Button)findViewById(R.id.btn_query_violation);
		btn_plate_number_prefix = (Button)findViewById(R.id.btn_plate_number_prefix);

		if (mFromVM || mFromFuel) {
			mBtnQueryViolation.setVisibility(View.GONE);
		} else {
			mBtnQueryViolation.setVisibility(View.VISIBLE);
		}
		// A has_cha of 0 hides the query button; any other value shows it, including the default 1
		// used when the extra is absent.
		if (has_cha == 0) {
			mBtnQueryViolation.setVisibility(View.GONE);
		} else {
			mBtnQueryViolation.setVisibility(View.VISIBLE);
		}
		//点击返回按钮
		mBtnBarBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//点击保存按钮
		mBtnBarSaveVehicle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The save and query buttons share saveVehicle; only FROM_QUERY also returns the
				// vehicle id to the caller.
				saveVehicle(FROM_SAVE);
			}
		});

		//点击查询违章按钮
		mBtnQueryViolation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveVehicle(FROM_QUERY);
			}
		});
		//发动机号帮助按钮监听事件
		iv_engine_number_help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Both help icons open the same LicenseActivity.
				final Intent intent = new Intent(AddOrEditVehicleActivity.this, LicenseActivity.class);
				startActivity(intent);

			}
		});
		//车架号帮助按钮监听事件
		iv_frame_number_help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final Intent intent = new Intent(AddOrEditVehicleActivity.this, LicenseActivity.class);
				startActivity(intent);

			}
		});

		//点击外层View隐藏选择省份的View
		rl_window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideWindow();
			}
		});

		//点击车牌号简称按钮显示选择省的UI
		btn_plate_number_prefix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showWindow();
			}
		});

		// Both services must exist before the edit-mode block below, since getIdentity's download
		// path saves through mVehicleIdentityService.
		mVehicleService = new VehicleService(this);
		mVehicleIdentityService = new VehicleIdentityService(this);


		// Paints the default big type; in edit mode updateAppearance repaints with the stored
		// type.
		updateVehicleTypeButtonAppearance();

		if (mEditMode) {//编辑模式下需要初始化Vehicle信息
			// The result is used by updateAppearance without a null check, so an id passed in must
			// belong to a stored vehicle.
			mVehicle = mVehicleService.getVehicleById(mVehicleId);

			updateAppearance();
			getIdentity();
		}
		// Rebuilt while the camera was in front: the photo being taken and those taken before
		if (savedInstanceState != null) {
			// This runs after updateAppearance, which empties mAttachmentPathList in edit mode, so
			// the restored list is the one that remains.
			mImageFilePath = savedInstanceState.getString("image_file_path");
			mAttachmentPathList = savedInstanceState.getStringArrayList("attachment_path_list");
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back at the end of onCreate.
		outState.putString("image_file_path", mImageFilePath);
		outState.putStringArrayList("attachment_path_list", mAttachmentPathList);
	}

	//获取车辆证件图片
	private void getIdentity() {
		// Only the first IdentityInfo is used; an empty list leaves img_photos as it is and saves
		// nothing.
		VehicleManagerWebService.getVehicleIdentity(mVehicleId, new GetIdentityListListener() {
			@Override
			public void onSuccess(String code, String msg, List<IdentityInfo> data) {
				if (data.size() > 0) {
					getNetBitmap(data.get(0).getAttach_url(), mVehicleId);
				}
			}
			@Override
			public void onError(String code, String msg) {
				Util.showToast(msg, mActivity);
				//本地更新图片
				VehicleIdentityService ser = new VehicleIdentityService(mActivity);
				VehicleIdentify idt = ser.getIdentityById(mVehicleId);
				if (idt != null) {
					// getLoacalBitmap returns null when the saved file cannot be read, which
					// leaves the image view empty.
					Bitmap bitmap = getLoacalBitmap(idt.getVehicle_identify_path());
					img_photos.setImageBitmap(bitmap);
				}
			}

			@Override
			public void onTokenExpired() {
				// Logs in again with the credentials kept by the web service; on success the whole
				// getIdentity call is repeated with the new token.
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				final MyProgressDialog pd = new MyProgressDialog(AddOrEditVehicleActivity.this, getResources().getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();
				VehicleManagerWebService.login(
						login_name,
						login_password,

						new LoginListener() {
							@Override
							public void onSuccess(String code, String msg, AccessToken data) {
										Util.showToast(getString(R.string.login_success), AddOrEditVehicleActivity.this);
										pd.dismiss();
										getIdentity();
									}

							@Override
							public void onError(String code, String msg) {
								Util.showToast(msg, AddOrEditVehicleActivity.this);
								pd.dismiss();

								//登录自动过期，需要重新输入用户名和密码
								//删除以前保存的Token
								VehicleManagerWebService.saveToken("");
								VehicleManagerWebService.saveLoginName("");
								VehicleManagerWebService.savePassword("");
								//跳转到登录页面
								Intent i = new Intent(AddOrEditVehicleActivity.this, ActivityLogin.class);
								Bundle bundle = new Bundle();
								bundle.putBoolean("token_expired", true);
								i.putExtras(bundle);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}
						}
				);
			}
		});
	}
	/*
	 * 加载本地图片
	 * @param url
	 * @return
	 */
	public static Bitmap getLoacalBitmap(String url) {
		// Returns null when the file is missing or unreadable, since FileNotFoundException is an
		// IOException; BitmapFactory also yields null for data it cannot decode.
		try {
			FileInputStream fis = new FileInputStream(url);
			Bitmap bitmap = BitmapFactory.decodeStream(fis); ///把流转化为Bitmap图片
			fis.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	//从网络获取图片
	private void getNetBitmap(final String url, final String vehicle_id) {
		// The dialog cannot be cancelled and is dismissed in both callbacks, so the screen is
		// blocked only until the download ends.
		final MyProgressDialog pd = new MyProgressDialog(mActivity, getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		VehicleManagerWebService.getNetBitmap(url, new GetNetBitmapListener() {
					@Override
					public void onSuccess(Bitmap bitmap) {
						pd.dismiss();
						//保存图片  begin
						String file_name = vehicle_id + "id" + ".jpg";
						FileOutputStream fos = null;
						String base_path = Environment.getExternalStorageDirectory().getPath();
						String save_file_name = "";
						File file = new File(base_path + "/vehiclemanager/");
						file.mkdirs();// 创建文件夹
						save_file_name = base_path + "/vehiclemanager/" + file_name;
						// The bitmap is shown before the write starts, so a failed write does not
						// stop it from being displayed.
						img_photos.setImageBitmap(bitmap);// 把图片显示在ImageView控件上
						try {
							fos = new FileOutputStream(save_file_name);
							// Quality 100 is the highest JPEG setting, so the saved copy stays as
							// close as JPEG allows to the downloaded image.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);// 把数据写入文件
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							if (fos != null) {
								try {
									fos.flush();
									fos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						//保存图片 end
						VehicleIdentify mVehi = new VehicleIdentify();
						mVehi.setVehicle_identify_id(mVehicleId);
						mVehi.setAttach_url(url);
						mVehi.setVehicle_identify_path(save_file_name);
						mVehicleIdentityService.saveVehicleIdentity(mVehi);
						
					}
					@Override
					public void onError() {
						pd.dismiss();
					}
				});
	}
	
	//保存车辆信息到服务器和本地数据库
	public void saveVehicle(final int from) {//int from:0 代表通过保存按钮调用此方法，1代表通过查询违章调用此方法
		System.out.println("#########saveVehicle########");

		// Form values are read once into finals, so the upload and the later database write use
		// what was on screen when the button was pressed.
		final String vehicle_number_type = mVehicleNumberType;
		final String vehicle_name = mEtRemarkName.getText().toString();
		// The full plate is the prefix button's text followed by the typed part; updateAppearance
		// splits it after the first character, so it reads back the same way only when the prefix
		// is one character.
		final String vehicle_number = btn_plate_number_prefix.getText().toString() +
				mEtPlateNumber.getText().toString();
		final String vehicle_vin_number = mEtFrameNumber.getText().toString();
		final String vehicle_engine_number = mEtEngineNumber.getText().toString();

		String cph = mEtPlateNumber.getText().toString();
		// Only the typed part is checked: one letter followed by exactly five letters or digits,
		// six characters in all. "A12345" and "b9C8d7" pass; "1A2345" (starts with a digit) and
		// "A1234" (only five characters) fail and only produce the toast.
		String patternstring = "^[A-Za-z]{1}[A-Za-z0-9]{5}" + "$";
		Pattern pattern = Pattern.compile(patternstring);
		Matcher matcher = pattern.matcher(cph);//正则表达式

		//保存车辆默认保存在本地也同步到服务器
		if (matcher.matches()) {

				final String vehicle_id;
				//填充目前车辆类中的属性
				if (mEditMode) {//编辑模式
					// Edit mode keeps the existing id and changes the loaded object in place, so
					// the local update below writes over the same row.
					vehicle_id = mVehicleId;
					mVehicle.setVehicle_number_type(vehicle_number_type);
					mVehicle.setVehicle_name(vehicle_name);
					mVehicle.setVehicle_number(vehicle_number);
					mVehicle.setVehicle_vin_number(vehicle_vin_number);
					mVehicle.setVehicle_engine_number(vehicle_engine_number);
				} else {
					// The id and login name are set only for a new vehicle; a retry after token
					// expiry comes back through this branch and draws a fresh UUID.
					mVehicle = new Vehicle();
					vehicle_id = UUID.randomUUID().toString();
					mVehicle.setVehicle_id(vehicle_id);
					String login_name = VehicleManagerWebService.getLoginName();
					mVehicle.setLogin_name(login_name);
					mVehicle.setVehicle_number_type(vehicle_number_type);
					mVehicle.setVehicle_name(vehicle_name);
					mVehicle.setVehicle_number(vehicle_number);
					mVehicle.setVehicle_vin_number(vehicle_vin_number);
					mVehicle.setVehicle_engine_number(vehicle_engine_number);
				}

				// Keys follow list order, so three photos give "attachment0", "attachment1" and
				// "attachment2".
				HashMap<String, String> attachment_key_list = new HashMap<String, String>();
				for (int i = 0; i < mAttachmentPathList.size(); i++) {//此处的Path是不带http://
					attachment_key_list.put("attachment" + i, mAttachmentPathList.get(i));
				}

				List<VehicleAttachment> vehicleAttachmentList = new ArrayList<VehicleAttachment>();
				// Each photo path becomes a VehicleAttachment with a random id and an empty URL,
				// linked back to mVehicle; the list replaces whatever attachments the vehicle had
				// before.
				for (int i = 0; i < mAttachmentPathList.size(); i++) {
					VehicleAttachment vh = new VehicleAttachment();
					vh.setVehicle_attachment_id(String.valueOf(UUID.randomUUID()));
					vh.setVehicle(mVehicle);
					vh.setVehicle_attachment_path(mAttachmentPathList.get(i));
					vh.setVehicle_attachment_url("");
					vehicleAttachmentList.add(vh);
				}

				mVehicle.setVehicleAttachmentList(vehicleAttachmentList);
				final MyProgressDialog pd = new MyProgressDialog(this, getResources().getString(R.string.data_updating));
				pd.setCancelable(false);
				pd.show();
				VehicleManagerWebService.saveVehicles(
						vehicle_id,
						String.valueOf(vehicle_number_type),
						vehicle_name,
						vehicle_number,
						vehicle_vin_number,
						vehicle_engine_number,
						attachment_key_list,
						new SaveVehicleListener() {
							@Override
							public void onSuccess(String code, String msg) {
								pd.dismiss();
								Util.showToast(msg, AddOrEditVehicleActivity.this);
								//本地数据库对该车辆进行操作
								if (mEditMode) {
									mVehicleService.updateVehicle(mVehicle);
								} else {
									mVehicleService.saveVehicle(mVehicle);
								}
								//通过查询违章按钮保存时需要返回车辆的ID
								if (mFromVM || mFromFuel) {
									finish();
								} else {
									//from：1代表查询违章，0代表保存
									if (from == FROM_SAVE) {
										Intent intent = new Intent();
										AddOrEditVehicleActivity.this.setResult(Activity.RESULT_OK, intent);
										finish();
									} else {
										// The query path hands the new or existing id back under
										// "vehicle_id" so the caller can look up violations for
										// it.
										Intent intent = new Intent();
										Bundle resultBundle = new Bundle();
										resultBundle.putString("vehicle_id", vehicle_id);
										intent.putExtras(resultBundle);
										AddOrEditVehicleActivity.this.setResult(Activity.RESULT_OK, intent);
										finish();
									}
								}
							}

							@Override
							public void onError(String code, String msg) {
								// On error the screen stays open with the form filled in, so the
								// user can press save again.
								pd.dismiss();
								Util.showToast(msg, AddOrEditVehicleActivity.this);
							}

							@Override
							public void onTokenExpired() {
								// The upload dialog is closed first; the login dialog below is a
								// separate local that hides the outer pd inside this callback.
								pd.dismiss();

								String login_name = VehicleManagerWebService.getLoginName();
								String login_password = VehicleManagerWebService.getPassword();
								final MyProgressDialog pd = new MyProgressDialog(AddOrEditVehicleActivity.this, getResources().getString(R.string.logining));
								pd.setCancelable(false);
								pd.show();
								VehicleManagerWebService.login(
										login_name,
										login_password,

										new LoginListener() {
											@Override
											public void onSuccess(String code, String msg, AccessToken data) {
														Util.showToast(getString(R.string.login_success), AddOrEditVehicleActivity.this);
														pd.dismiss();

														// Repeats the whole save with the same from, reading
														// the form and running the validation again.
														saveVehicle(from);
													}

											@Override
											public void onError(String code, String msg) {
												Util.showToast(msg, AddOrEditVehicleActivity.this);
												pd.dismiss();

												//登录自动过期，需要重新输入用户名和密码
												//删除以前保存的Token
												VehicleManagerWebService.saveToken("");
												VehicleManagerWebService.saveLoginName("");
												VehicleManagerWebService.savePassword("");
												//跳转到登录页面
												Intent i = new Intent(AddOrEditVehicleActivity.this, ActivityLogin.class);
												Bundle bundle = new Bundle();
												bundle.putBoolean("token_expired", true);
												i.putExtras(bundle);
												i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(i);
											}
										});
							}
						});
			
			//车牌号输入格式不合法
		} else {
			Util.showToast(getResources().getString(R.string.plate_number_format_invalid), this);
		}
	}

	/**
	 * Fills the form from mVehicle in edit mode; the first character of the stored number goes to
	 * the prefix button and the rest to the plate field, so a seven-character number gives a
	 * one-character prefix and a six-character suffix. An empty stored number would make substring
	 * throw.
	 */
	private void updateAppearance() {
		if (mEditMode) {//编辑模式下初始化Vehicle中的所有信息
			mVehicleNumberType = mVehicle.getVehicle_number_type();
			updateVehicleTypeButtonAppearance();
			String province_prefix = mVehicle.getVehicle_number().substring(0, 1);
			btn_plate_number_prefix.setText(mVehicle.getVehicle_number().substring(0, 1));
			mEtPlateNumber.setText(mVehicle.getVehicle_number().substring(1));
			mEtEngineNumber.setText(mVehicle.getVehicle_engine_number());
			mEtFrameNumber.setText(mVehicle.getVehicle_vin_number());
			mEtRemarkName.setText(mVehicle.getVehicle_name());
			// Stored attachments are not loaded, so a save in edit mode sends only the photos
			// taken on this visit.
			mAttachmentPathList.clear();
		}
	}

	private void updateVehicleTypeButtonAppearance() {
		// The chosen button gets the selected background and white text, and the other gets the
		// plain background and black text; any value other than BIG_VEHICLE, null included, counts
		// as small.
		if (BIG_VEHICLE.equals(mVehicleNumberType)) {
			btn_big_vehicle.setBackgroundResource(R.drawable.vehicle_type_rectangle_background_selected);
			btn_big_vehicle.setTextColor(Color.WHITE);
			btn_small_vehicle.setBackgroundResource(R.drawable.vehicle_type_rectangle_background);
			btn_small_vehicle.setTextColor(Color.BLACK);
		} else {
			btn_big_vehicle.setBackgroundResource(R.drawable.vehicle_type_rectangle_background);
			btn_big_vehicle.setTextColor(Color.BLACK);
			btn_small_vehicle.setBackgroundResource(R.drawable.vehicle_type_rectangle_background_selected);
			btn_small_vehicle.setTextColor(Color.WHITE);
		}
	}

	private void showWindow() {
		rl_window.setVisibility(View.VISIBLE);
	}

	private void hideWindow() {
		rl_window.setVisibility(View.GONE);
	}

	/**
	 * 拍照后生成缩略图并加入附件列表
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			String save_file_name = "";
			String base_path = "";
					/* 以系统的当前时间命名图片文件名 **/
			DateFormat df = new DateFormat();
			// Android's DateFormat turns this pattern into eight digits, an underscore, six digits
			// (kk is the 24-hour clock) and "SSS", a letter it does not know. The "_small" suffix
			// keeps the thumbnail apart from the full photo, which is named by the same pattern.
			String file_name = df.format("yyyyMMdd_kkmmssSSS", Calendar.getInstance(Locale.CHINA)) + "_small.jpg";
			base_path = Environment.getExternalStorageDirectory().getAbsolutePath();

				/* 建立Android的默认目录 **/
			File file = new File(base_path + "/vehiclemanager/");
			file.mkdirs();
			save_file_name = base_path + "/vehiclemanager/" + file_name;
			// BitmapUtil.getSmallBitmap gets the full photo path and the thumbnail path; only the
			// thumbnail path is kept in the list and later uploaded.
			BitmapUtil.getSmallBitmap(mImageFilePath, save_file_name);
			mAttachmentPathList.add(save_file_name);
		}
	}

	/**
	 * 图标适配器
	 */
	public class HorizontalListViewAdapter  extends BaseAdapter{
		private Context mContext;
		private LayoutInflater mInflater;
		private List<String> mPaths;
		Bitmap iconBitmap;
		private int selectIndex = -1;

		public HorizontalListViewAdapter(Context context, List<String> paths) {
			this.mContext = context;
			this.mPaths = paths;
			this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		@Override
		public int getCount() {
			return mPaths.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the path; callers that need the path must read it
			// from the list.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder  holder;
			final int index = position;
			// A new row is inflated only when no recycled view is given; reused rows take their
			// ImageView from the tag instead of searching the layout again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.horizontal_list_item, null);
				holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The thumbnail is decoded from disk each time a row is bound; nothing is cached
			// across binds.
			iconBitmap = getPropThumnail(mPaths.get(position));
			holder.iv_photo.setImageBitmap(iconBitmap);
			holder.iv_photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Intent intent = new Intent(mContext, ImageViewerActivity.class);
					Bundle b = new Bundle();
					// index is captured when the row is bound; notifyDataSetChanged after a
					// removal rebinds the rows, so their indices are refreshed.
					b.putString("image_path", mPaths.get(index));
					intent.putExtras(b);
					AddOrEditVehicleActivity.this.startActivity(intent);
				}
			});
			holder.iv_photo.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					new AlertDialog.Builder(mActivity).setTitle
							(mActivity.getResources().getString(R.string.string_detele)).setMessage
							(mActivity.getResources().getString(R.string.string_whether_detele))
							.setPositiveButton
									(mActivity.getResources().getString(R.string.string_ok),
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Removes the entry from the shared list itself, then
											// redraws so the count and rows match.
											mPaths.remove(index);
											notifyDataSetChanged();
										}
									}).setNegativeButton(mActivity.getResources().getString(R.string.string_cancel),
									null).show();
					return true;
				}
			});
			return convertView;
		}

		/**
		 *
		 * 获取缩略图
		 */
		private Bitmap getPropThumnail(String path) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			// ThumbnailUtils.extractThumbnail scales and center-crops the decoded image to 150 by
			// 150 pixels.
			int w = 150;
			int h = 150;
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
}
