/*
 * Records one refuelling of a vehicle, either as a new entry or, when the launching intent carries
 * an "oil_id" extra, by editing the stored entry with that id. The form computes the litre amount
 * from money and unit price as either one is typed. Fuel type and gas station come back from other
 * activities, and camera photos come back as shrunk copies listed in a horizontal strip. Saving
 * checks the form, builds an Oil with one OilAttachment per photo path, sends the values to
 * VehicleManagerWebService, and then stores the Oil locally with a submit flag and data type that
 * depend on the server's answer. The photo path list is shared by reference with the strip's
 * adapter, so taking, deleting and restoring photos all change what gets saved.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.db.bean.Oil;
import com.fenvoria.vehiclemanager.db.bean.OilAttachment;
import com.fenvoria.vehiclemanager.db.bean.OilType;
import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.service.OilService;
import com.fenvoria.vehiclemanager.db.service.OilTypeService;
import com.fenvoria.vehiclemanager.db.service.VehicleService;
import com.fenvoria.vehiclemanager.util.BitmapUtil;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.view.HorizontalListView;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.SaveOilListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class FuelRecordActivity extends Activity {

	/**
	 * Request codes that onActivityResult uses to tell apart the picker results and the camera
	 * result.
	 */
	private static final int OIL_TYPE = 1;
	private static final int GAS_STATION = 2;
	private static final int CAMERA = 3;

	private Button btn_bar_back;
	private Button btn_bar_save;

	private TextView tv_vehicle_number;
	private Button btn_time;
	private RelativeLayout rl_fuel_type;
	private TextView tv_fuel_type_value;
	private EditText et_unit_price;
	private EditText et_price;
	private EditText et_amount;
	private RelativeLayout rl_gas_station;
	private TextView tv_gas_station_value;

	private EditText et_mileage;
	private HorizontalListView hlv_photos;
	private Button btn_take_picture;

	private HorizontalListViewAdapter mAdapter;

	private String mOilTypeName;
	private String mGasStation;

	/**
	 * Paths of the shrunk photo copies, in the order they were added; the adapter holds this same
	 * list, so edits through either one are seen by both.
	 */
	private List<String> mAttachmentPathList = new ArrayList<String>();

	private List<OilType> mOilTypeList = new ArrayList<OilType>();

	private String mVehicleId;
	private String mOilId;
	private String mDate;
	/**
	 * Placeholder picker fields; onCreate overwrites all three with today or the record's date
	 * before any dialog can open.
	 */
	private int mDateYear = 2014;
	private int mDateMonthOfYear = 4;
	private int mDateDayOfMonth = 13;

	private Vehicle mVehicle;
	private Oil mOil;
	/**
	 * Full-size path handed to the camera through EXTRA_OUTPUT; onActivityResult reads it back to
	 * make the small copy.
	 */
	private String mImageFilePath;

	/**
	 * True only when an "oil_id" extra was given; it chooses update or insert in saveOil and
	 * whether updateAppearance fills the form.
	 */
	private boolean mEditMode;

	private OilService mOilService;
	private VehicleService mVehicleService;
	private OilTypeService mOilTypeService;

	/**
	 * The set-up order matters: the adapter and mVehicle must exist before updateAppearance, and
	 * today's date is set first so a stored date can replace it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fuel_record);

		// The intent must carry extras with "vehicle_id", or getString on a null bundle fails
		// here.
		final Bundle b = this.getIntent().getExtras();
		mVehicleId = b.getString("vehicle_id");
		mOilId = b.getString("oil_id");
		if (mOilId == null) {
			mEditMode = false;
		} else {
			mEditMode = true;
		}

		btn_bar_back = (Button) this.findViewById(R.id.btn_bar_back);

		tv_vehicle_number = (TextView) this
				.findViewById(R.id.tv_vehicle_number);
		btn_bar_save = (Button) this.findViewById(R.id.btn_bar_save);

		btn_time = (Button) this.findViewById(R.id.btn_time);
		et_mileage = (EditText) this.findViewById(R.id.et_mileage);
		rl_fuel_type = (RelativeLayout) this.findViewById(R.id.rl_fuel_type);
		tv_fuel_type_value = (TextView) this
				.findViewById(R.id.tv_fuel_type_value);
		et_unit_price = (EditText) this.findViewById(R.id.et_unit_price);
		et_price = (EditText) this.findViewById(R.id.et_price);
		et_amount = (EditText) this.findViewById(R.id.et_amount);
		rl_gas_station = (RelativeLayout) this
				.findViewById(R.id.rl_gas_station);
		tv_gas_station_value = (TextView) this
				.findViewById(R.id.tv_gas_station_value);
		hlv_photos = (HorizontalListView) this.findViewById(R.id.hlv_photos);
		btn_take_picture = (Button) this.findViewById(R.id.btn_take_picture);

		// Both price fields recompute the amount after every change, so the amount follows
		// whichever one was edited last.
		et_unit_price.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				computeAmount();
			}
		});

		et_price.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				computeAmount();
			}
		});

		mOilService = new OilService(this);
		mOilTypeService = new OilTypeService(this);
		mVehicleService = new VehicleService(this);
		// The fetched type list is kept as a field and is not read again in this class.
		mOilTypeList = mOilTypeService.getOilTypeList();

		btn_bar_back.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}

		});

		btn_bar_save.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				saveOil();
			}

		});

		rl_gas_station.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(FuelRecordActivity.this,
						GasStationActivity.class);
				startActivityForResult(i, GAS_STATION);
			}

		});

		rl_fuel_type.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(FuelRecordActivity.this,
						FuelTypeActivity.class);
				startActivityForResult(i, OIL_TYPE);
			}

		});

		btn_take_picture.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// With no mounted external storage the tap does nothing, because the photo file
				// has to be written there.
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					DateFormat df = new DateFormat();
					// The file name is the timestamp down to the second, on the 24-hour clock (kk),
					// e.g. "20140413_141530SSS.jpg"; Android's DateFormat knows no S.
					String tempFileName = df.format(
							"yyyyMMdd_kkmmssSSS",
							Calendar.getInstance(Locale.CHINA))
							+ ".jpg";
					String path = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					File dirPath = new File(path + "/vehiclemanager/");
					dirPath.mkdirs();
					// The path is kept in a field and not in the intent, because a capture result
					// that used EXTRA_OUTPUT need not carry the image back.
					mImageFilePath = path + "/vehiclemanager/" + tempFileName;

					File file = new File(mImageFilePath);
					Uri imageFileUri = Uri.fromFile(file);

					Intent i = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					// 设置系统相机拍摄照片完成后图片文件的存放地址
					i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageFileUri);
					// The result comes back under CAMERA, but onActivityResult takes any OK result
					// that is not a picker result as a photo.
					startActivityForResult(i, CAMERA);
				}
			}

		});

		btn_time.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				final DatePickerDialog dlg = new DatePickerDialog(
						FuelRecordActivity.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								mDateYear = year;
								mDateMonthOfYear = monthOfYear;
								mDateDayOfMonth = dayOfMonth;
								// Months from the picker start at zero, so one is added and single
								// digits are padded; month index 3 and day 5 give "-04-05".
								mDate = mDateYear
										+ "-"
										+ (((mDateMonthOfYear + 1) < 10) ? ("0" + (mDateMonthOfYear + 1))
												: (mDateMonthOfYear + 1))
										+ "-"
										+ ((mDateDayOfMonth < 10) ? ("0" + mDateDayOfMonth)
												: mDateDayOfMonth);
								btn_time.setText(mDate);
							}
						}, mDateYear, mDateMonthOfYear, mDateDayOfMonth);
				dlg.show();
			}
		});

		// Only the list reference is handed over; the clicks inside the adapter start activities
		// through this activity.
		mAdapter = new HorizontalListViewAdapter(this.getApplicationContext(),
				mAttachmentPathList);
		hlv_photos.setAdapter(mAdapter);

		// In edit mode the stored record is loaded before updateAppearance reads its fields.
		mVehicle = mVehicleService.getVehicleById(mVehicleId);
		if (mEditMode) {
			mOil = mOilService.getOilById(mOilId);
		}

		// The default date is today, built with the same zero-padded yyyy-MM-dd pattern that the
		// picker and updateAppearance use.
		Calendar c = Calendar.getInstance();
		mDateYear = c.get(Calendar.YEAR);
		mDateMonthOfYear = c.get(Calendar.MONTH);
		mDateDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		mDate = mDateYear
				+ "-"
				+ (((mDateMonthOfYear + 1) < 10) ? ("0" + (mDateMonthOfYear + 1))
						: (mDateMonthOfYear + 1))
				+ "-"
				+ ((mDateDayOfMonth < 10) ? ("0" + mDateDayOfMonth)
						: mDateDayOfMonth);
		btn_time.setText(mDate);

		// Runs before the saved state is restored, so a restored photo list replaces the one
		// loaded from the stored record.
		updateAppearance();
		// Back from a camera that outlived the previous instance: its photo's path and the photos
		// taken before.
		if (savedInstanceState != null) {
			mImageFilePath = savedInstanceState.getString("image_file_path");
			mAttachmentPathList.clear();
			mAttachmentPathList.addAll(savedInstanceState.getStringArrayList("attachment_path_list"));
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A copy goes into a new ArrayList because the bundle accepts only that type; together with
	 * the pending camera path it lets a recreated activity finish a capture.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("image_file_path", mImageFilePath);
		outState.putStringArrayList("attachment_path_list", new ArrayList<String>(mAttachmentPathList));
	}

	/**
	 * Reads the form, checks it and fills mOil, then sends the same values to the server; local
	 * storage happens only in the callbacks, after the answer arrives.
	 */
	private void saveOil() {
		final String vehicle_id = mVehicleId;

		final String oil_time = mDate;
		String oil_mileage = et_mileage.getText().toString();
		// An empty mileage becomes "0" rather than blocking the save.
		if (TextUtils.isEmpty(oil_mileage)) {
			oil_mileage = "0";
		}
		final String oil_type_name = tv_fuel_type_value.getText().toString();
		// Unit price, money and amount are checked in that order, and the first empty one stops
		// the save with its own toast; fuel type and station may be blank.
		String oil_price = et_unit_price.getText().toString();
		if (TextUtils.isEmpty(oil_price)) {
			Util.showToast(
					this.getResources().getString(
							R.string.please_enter_unit_price), this);
			return;
		}
		String oil_money = et_price.getText().toString();
		if (TextUtils.isEmpty(oil_money)) {
			Util.showToast(
					this.getResources().getString(R.string.please_enter_money),
					this);
			return;
		}
		String oil_number = et_amount.getText().toString();
		if (TextUtils.isEmpty(oil_number)) {
			Util.showToast(
					this.getResources().getString(
							R.string.please_enter_price_and_money), this);
			return;
		}
		final String station_name = tv_gas_station_value.getText().toString();

		// Each photo is keyed by its list index, so three photos give "attachment0" to
		// "attachment2" mapped to their paths.
		final HashMap<String, String> attachment_key_list = new HashMap<String, String>();
		for (int i = 0; i < mAttachmentPathList.size(); i++) {
			attachment_key_list.put("attachment" + i, mAttachmentPathList.get(i));
		}

		final String oil_id;
		// An edit keeps the stored id and object, while a new entry gets a random UUID and a fresh
		// Oil tied to the vehicle re-read from the database.
		if (mEditMode) {
			oil_id = mOilId;
			// Text that does not parse as a number stops the save here, before any dialog or
			// network call.
			try {
				mOil.setOil_time(oil_time);
				mOil.setOil_mileage(Double.parseDouble(oil_mileage));
				mOil.setOil_type_name(oil_type_name);
				mOil.setOil_price(Double.parseDouble(oil_price));
				mOil.setOil_money(Double.parseDouble(oil_money));
				mOil.setOil_number(Double.parseDouble(oil_number));
				mOil.setStation_name(station_name);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date date = new Date();
				String dateString = sdf.format(date);
				mOil.setUpdate_time(dateString);
				// The record starts as submitted with data type 1000; onError clears the flag and
				// changes the type if the server call fails.
				mOil.setIs_submit(true);
				mOil.setData_type(1000);
			} catch (NumberFormatException e) {
				Util.showToast(
						this.getResources().getString(R.string.please_enter_items),
						this);
				return;
			}

			// The attachment list is rebuilt from the current paths on every save, each entry with
			// a new random id and an empty URL.
			List<OilAttachment> oilAttachmentList = new ArrayList<OilAttachment>();
			for (int i = 0; i < mAttachmentPathList.size(); i++) {
				OilAttachment oa = new OilAttachment();
				oa.setOil_attachment_id(String.valueOf(UUID.randomUUID()));
				oa.setOil(mOil);
				oa.setOil_attachment_path(mAttachmentPathList.get(i));
				oa.setOil_attachment_url("");
				oilAttachmentList.add(oa);
			}
			
			mOil.setOilAttachmentList(oilAttachmentList);
		} else {
			oil_id = String.valueOf(UUID.randomUUID());
			mOil = new Oil();
			mOil.setOil_id(oil_id);
			mOil.setVehicle(mVehicleService.getVehicleById(vehicle_id));
			mOil.setOil_avg_number(0);
			try {
				mOil.setOil_time(oil_time);
				mOil.setOil_mileage(Double.parseDouble(oil_mileage));
				mOil.setOil_type_name(oil_type_name);
				mOil.setOil_price(Double.parseDouble(oil_price));
				mOil.setOil_money(Double.parseDouble(oil_money));
				mOil.setOil_number(Double.parseDouble(oil_number));
				mOil.setStation_name(station_name);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date date = new Date();
				String dateString = sdf.format(date);
				mOil.setUpdate_time(dateString);
				mOil.setIs_submit(true);
				mOil.setData_type(1000);
			} catch (NumberFormatException e) {
				Util.showToast(
						this.getResources().getString(R.string.please_enter_items),
						this);
				return;
			}

			List<OilAttachment> oilAttachmentList = new ArrayList<OilAttachment>();
			for (int i = 0; i < mAttachmentPathList.size(); i++) {
				OilAttachment oa = new OilAttachment();
				oa.setOil_attachment_id(String.valueOf(UUID.randomUUID()));
				oa.setOil(mOil);
				oa.setOil_attachment_path(mAttachmentPathList.get(i));
				oa.setOil_attachment_url("");
				oilAttachmentList.add(oa);
			}
			
			mOil.setOilAttachmentList(oilAttachmentList);
		}

		// 发送给服务器

		// Progress Dialog
		final MyProgressDialog pd = new MyProgressDialog(this, this
				.getResources().getString(R.string.data_updating));
		// The dialog cannot be cancelled, so it stays up until one of the listener methods
		// dismisses it.
		pd.setCancelable(false);
		pd.show();

		// The server gets the raw text values, including the "0" mileage default, and not the
		// parsed numbers put on mOil.
		VehicleManagerWebService.saveOil(vehicle_id, oil_id, oil_time,
				oil_mileage, oil_type_name, oil_price, oil_money, oil_number,
				station_name, attachment_key_list, new SaveOilListener() {

					@Override
					public void onSuccess(String code, String msg) {
						pd.dismiss();

						Util.showToast(msg, FuelRecordActivity.this);

						// The server accepted the record, so it is kept locally as submitted with
						// data type 1000.
						if (mEditMode) {
							mOilService.updateOil(mOil);
						} else {
							mOilService.saveOil(mOil);
						}
						finish();
					}

					@Override
					public void onError(String code, String msg) {
						pd.dismiss();

						Util.showToast(msg, FuelRecordActivity.this);

						// A failed send is still stored locally, marked unsubmitted with data type
						// 1002 for an edit or 1001 for a new entry, and the screen closes either
						// way.
						mOil.setIs_submit(false);
						if (mEditMode) {
							mOil.setData_type(1002);
							mOilService.updateOil(mOil);
						} else {
							mOil.setData_type(1001);
							mOilService.saveOil(mOil);
						}
						finish();
					}

					@Override
					public void onTokenExpired() {
						// On an expired token the stored login name and password are used to sign
						// in again, behind a second progress dialog of its own.
						pd.dismiss();

						final String login_name = VehicleManagerWebService
								.getLoginName();
						final String login_password = VehicleManagerWebService
								.getPassword();

						final MyProgressDialog pd = new MyProgressDialog(
								FuelRecordActivity.this,
								FuelRecordActivity.this.getResources()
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
												FuelRecordActivity.this);
										pd.dismiss();

										// After a new login the whole save runs again, so the form
										// is re-read and, for a new entry, a new UUID is drawn.
										saveOil();
									}

									@Override
									public void onError(String code, String msg) {
										Util.showToast(msg,
												FuelRecordActivity.this);
										pd.dismiss();

										// A failed re-login wipes the stored token and credentials
										// before sending the user back to the main tabs.
										VehicleManagerWebService.saveToken("");
										VehicleManagerWebService
												.saveLoginName("");
										VehicleManagerWebService
												.savePassword("");

										Intent i = new Intent(
												FuelRecordActivity.this,
												MainTabActivity.class);
										Bundle b = new Bundle();
										b.putBoolean("token_expired", true);
										i.putExtras(b);
										// CLEAR_TOP with the "token_expired" extra brings back an
										// existing MainTabActivity and drops the activities above
										// it.
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i);
									}

								});
					}

				});

	}

	/**
	 * Amount is money divided by unit price, with at most two decimals: 300 at 7.3 gives 41.0958…,
	 * which is shown as "41.1".
	 */
	private void computeAmount() {
		String unitPrice = et_unit_price.getText().toString();
		String price = et_price.getText().toString();

		// Until both fields have text the amount field keeps whatever it showed before.
		if (!TextUtils.isEmpty(unitPrice) && !TextUtils.isEmpty(price)) {
			// A point whatever the device's locale, so saveOil can parse the amount back.
			DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
			try {
				et_amount.setText(df.format(Double
						.parseDouble(price) / Double.parseDouble(unitPrice)));
			} catch (NumberFormatException e) {
				// incomplete input such as "." leaves the amount unchanged
			}
		}
	}

	/**
	 * Always shows the vehicle number; in edit mode it also copies every stored field of mOil into
	 * the form and the photo list.
	 */
	private void updateAppearance() {
		// Loading data

		tv_vehicle_number.setText(mVehicle.getVehicle_number());
		if (mEditMode) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// The stored time is parsed with the same yyyy-MM-dd pattern the form writes; if
				// parsing fails, the button keeps today's date from onCreate.
				Date date = format.parse(mOil.getOil_time());
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				mDateYear = c.get(Calendar.YEAR);
				mDateMonthOfYear = c.get(Calendar.MONTH);
				mDateDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
				mDate = mDateYear
						+ "-"
						+ (((mDateMonthOfYear + 1) < 10) ? ("0" + (mDateMonthOfYear + 1))
								: (mDateMonthOfYear + 1))
						+ "-"
						+ ((mDateDayOfMonth < 10) ? ("0" + mDateDayOfMonth)
								: mDateDayOfMonth);
				btn_time.setText(mDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Setting both price fields fires computeAmount, so the stored amount is set last to
			// end up as the value shown.
			et_mileage.setText(String.valueOf(mOil.getOil_mileage()));
			tv_fuel_type_value.setText(mOil.getOil_type_name());
			et_unit_price.setText(String.valueOf(mOil.getOil_price()));
			et_price.setText(String.valueOf(mOil.getOil_money()));
			et_amount.setText(String.valueOf(mOil.getOil_number()));
			tv_gas_station_value.setText(mOil.getStation_name());

			// The list is cleared and refilled in place, because the adapter holds this same list
			// object.
			mAttachmentPathList.clear();
			Collection<OilAttachment> oilAttachmentList = mOil
					.getOilAttachmentList();
			for (OilAttachment oa : oilAttachmentList) {
				mAttachmentPathList.add(oa.getOil_attachment_path());
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A cancelled picker or camera leaves every field unchanged, since each branch needs
	 * RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The pickers return their choice under "oil_type_name" or "gas_station", and only the
		// label is changed here; saveOil reads the labels back.
		if ((requestCode == OIL_TYPE) && (resultCode == Activity.RESULT_OK)) {
			Bundle b = data.getExtras();
			mOilTypeName = b.getString("oil_type_name");
			tv_fuel_type_value.setText(mOilTypeName);
		} else if ((requestCode == GAS_STATION)
				&& (resultCode == Activity.RESULT_OK)) {
			Bundle b = data.getExtras();
			mGasStation = b.getString("gas_station");
			tv_gas_station_value.setText(mGasStation);
		} else if (resultCode == Activity.RESULT_OK) {
			// The small copy gets a new timestamped name ending in "_small.jpg" in the same folder
			// as the full photo.
			DateFormat df = new DateFormat();
			String tempFileName = df.format("yyyyMMdd_kkmmssSSS",
					Calendar.getInstance(Locale.CHINA)) + "_small.jpg";
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			File dirPath = new File(path + "/vehiclemanager/");
			dirPath.mkdirs();
			final String smallImageFilePath = path + "/vehiclemanager/"
					+ tempFileName;
			// It is given the full photo path saved before launch and the new path; only the new
			// path is added to the list.
			BitmapUtil.getSmallBitmap(mImageFilePath, smallImageFilePath);

			mAttachmentPathList.add(smallImageFilePath);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows one 150×150 thumbnail per path; a tap opens the image viewer and a confirmed long
	 * press removes the path from the shared list.
	 */
	public class HorizontalListViewAdapter extends BaseAdapter {
		private Context mContext;
		private List<String> mPaths;

		private LayoutInflater mInflater;
		/**
		 * Holds the last thumbnail made, and a new one is decoded on every getView call.
		 */
		Bitmap iconBitmap;

		private int selectIndex = -1;

		private class ViewHolder {
			private ImageView iv_photo;
		}

		/**
		 * Keeps the list reference, so removals here also shrink the activity's
		 * mAttachmentPathList.
		 */
		public HorizontalListViewAdapter(Context context, List<String> paths) {
			this.mContext = context;
			mPaths = paths;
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
			final ViewHolder holder;
			final int index = position;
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

			// Each bind decodes the whole file and then crops it, with no caching between calls.
			iconBitmap = getPropThumnail(mPaths.get(position));
			holder.iv_photo.setImageBitmap(iconBitmap);

			// index is fixed when the row is bound, so the listeners act on the position that was
			// shown.
			holder.iv_photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(mContext, ImageViewerActivity.class);
					Bundle b = new Bundle();
					b.putString("image_path", mPaths.get(index));
					i.putExtras(b);
					startActivity(i);
				}

			});

			// Returning true consumes the long press, so no tap is reported after it.
			holder.iv_photo.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					new AlertDialog.Builder(FuelRecordActivity.this)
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
												DialogInterface arg0, int arg1) {
											// The removal applies to the shared path list, so the
											// photo is neither sent nor stored by a later save.
											mPaths.remove(index);
											mAdapter.notifyDataSetChanged();
										}
									})
							.setNegativeButton(
									getResources().getString(
											R.string.string_cancel), null)
							.show();
					return true;
				}

			});

			return convertView;
		}

		/**
		 * 根据图片的路径获取图片的缩略图
		 * 
		 * @param path
		 * @return
		 */
		private Bitmap getPropThumnail(String path) {
			Bitmap b = BitmapFactory.decodeFile(path);
			int w = 150;
			int h = 150;
			// extractThumbnail scales and centre-crops the decoded image to the exact 150 by 150
			// size, so images that are not square lose their edges.
			Bitmap thumBitmap = ThumbnailUtils.extractThumbnail(b, w, h);
			return thumBitmap;
		}

		/**
		 * Stores the index only; getView does not read it.
		 */
		public void setSelectIndex(int i) {
			selectIndex = i;
		}
	}

}
