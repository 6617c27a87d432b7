/*
 * Keeps the login state in private SharedPreferences and sends each server call as a Volley JSON
 * POST. init must run first, because it fills the static context, preferences and queue that every
 * other method uses. Each public call builds an anonymous Callback and passes it, with its
 * parameter pairs, to post, which adds the stored token and queues the request. deliver parses the
 * answer with Gson into the given Response type and routes it by code, while fail turns Volley
 * errors into local codes. List results pass through list, and local file paths become Base64
 * through attachments and base64 before sending.
 */
package com.fenvoria.vehiclemanager.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.fenvoria.vehiclemanager.R;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.CheckVersionResponse;
import com.fenvoria.vehiclemanager.bean.ContactOrg;
import com.fenvoria.vehiclemanager.bean.GetChargingListResponse;
import com.fenvoria.vehiclemanager.bean.GetContactListResponse;
import com.fenvoria.vehiclemanager.bean.GetIdentityListResponse;
import com.fenvoria.vehiclemanager.bean.GetMileByMonthResponse;
import com.fenvoria.vehiclemanager.bean.GetOilListResponse;
import com.fenvoria.vehiclemanager.bean.GetOilTotalListResponse;
import com.fenvoria.vehiclemanager.bean.GetOrgByNoResponse;
import com.fenvoria.vehiclemanager.bean.GetOrgListResponse;
import com.fenvoria.vehiclemanager.bean.GetOrgMessageListResponse;
import com.fenvoria.vehiclemanager.bean.GetTaskDetailResponse;
import com.fenvoria.vehiclemanager.bean.GetTaskListResponse;
import com.fenvoria.vehiclemanager.bean.GetVehicheMonitorListResponse;
import com.fenvoria.vehiclemanager.bean.GetVehicleListResponse;
import com.fenvoria.vehiclemanager.bean.GetViolationListResponse;
import com.fenvoria.vehiclemanager.bean.IdentityInfo;
import com.fenvoria.vehiclemanager.bean.LoginResponse;
import com.fenvoria.vehiclemanager.bean.MonthMeliInfo;
import com.fenvoria.vehiclemanager.bean.OilListItem;
import com.fenvoria.vehiclemanager.bean.OilTotalListItem;
import com.fenvoria.vehiclemanager.bean.OrgInfo;
import com.fenvoria.vehiclemanager.bean.OrgMessageInfo;
import com.fenvoria.vehiclemanager.bean.OrgSearchInfo;
import com.fenvoria.vehiclemanager.bean.Response;
import com.fenvoria.vehiclemanager.bean.TaskInfo;
import com.fenvoria.vehiclemanager.bean.VehicheMonitor;
import com.fenvoria.vehiclemanager.bean.VehicleInfo;
import com.fenvoria.vehiclemanager.bean.VersionInfo;
import com.fenvoria.vehiclemanager.bean.ViolationInfo;
import com.fenvoria.vehiclemanager.map.Station;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.volley.JsonObjectPostRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 车辆管家 WebService：本地登录信息与服务器接口。
 * 每个接口 POST {服务器地址}/api/<方法名>，请求体为 {"token": 令牌, 各参数}，
 * 应答为 {"code","msg","data"}：200 成功，401 令牌失效，其他为错误。回调在主线程。
 */
public class VehicleManagerWebService {

	/**
	 * Name of the preferences file holding the token, login name, password and user type. init
	 * opens it with MODE_PRIVATE.
	 */
	private static final String PREF_NAME = "vehicle_manager_web_service";

	/**
	 * A single Gson instance is used by every deliver call; Gson instances can be shared across
	 * calls.
	 */
	private static final Gson GSON = new Gson();

	/**
	 * Set only by init, and the same holds for sPreferences and sQueue. They stay null until init
	 * runs, so init must come before any other call here.
	 */
	private static Context sContext;
	private static SharedPreferences sPreferences;
	private static RequestQueue sQueue;
	/**
	 * This is never null: it is "" before init, and init replaces a null device id with "".
	 */
	private static String sImei = "";

	/**
	 * 一次请求的回调：成功、失败、令牌失效（未覆盖时当作失败）
	 */
	private static abstract class Callback<T> {
		/**
		 * data is already typed as the T of the Response type given to post. Calls parsed with the
		 * raw Response class use Object and ignore it.
		 */
		public abstract void onSuccess(String code, String msg, T data);

		public abstract void onError(String code, String msg);

		/**
		 * By default a 401 is passed on to onError with code "401". login, logout, register,
		 * sendRegisterCode, findPassword and checkVersion keep this default, so their listeners
		 * see an expired token as an ordinary error.
		 */
		public void onTokenExpired(String code, String msg) {
			onError(code, msg);
		}
	}

	/**
	 * 服务器地址，可用系统属性 vehiclemanager.baseUrl 指定
	 */
	public static String getBaseUrl() {
		// The property is read on every call, so setting it before a request changes where that
		// request goes. Relative image paths in getNetBitmap also use this address.
		return System.getProperty("vehiclemanager.baseUrl", "http://vehicle-service.example:7071");
	}

	/**
	 * 初始化：本地存储、请求队列、设备号
	 */
	public static void init(Context ctx) {
		// The application context is kept so that the static field does not hold on to an Activity
		// passed in as ctx.
		sContext = ctx.getApplicationContext();
		sPreferences = sContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// newRequestQueue creates and starts the queue, and every request from this class goes
		// into it. Calling init again replaces it.
		sQueue = Volley.newRequestQueue(sContext);
		String imei = Util.getImei(sContext);
		sImei = imei == null ? "" : imei;
	}

	public static String getToken() {
		// Returns "" when nothing was saved or after logout. post sends this value in every
		// request body, so requests made before login carry an empty token.
		return sPreferences.getString("token", "");
	}

	public static void saveToken(String token) {
		// commit writes the value to storage before it returns, on the calling thread.
		sPreferences.edit().putString("token", token).commit();
	}

	public static String getLoginName() {
		return sPreferences.getString("login_name", "");
	}

	public static void saveLoginName(String loginName) {
		sPreferences.edit().putString("login_name", loginName).commit();
	}

	public static String getPassword() {
		return sPreferences.getString("password", "");
	}

	public static void savePassword(String password) {
		// The password is kept as given, next to the login name, and logout overwrites both with
		// "".
		sPreferences.edit().putString("password", password).commit();
	}

	public static String getUser_type() {
		// No method here ever stores anything but "": login and logout both reset it.
		return sPreferences.getString("user_type", "");
	}

	public static void saveUser_type(String userType) {
		sPreferences.edit().putString("user_type", userType).commit();
	}

	public static String getImei() {
		return sImei;
	}

	/**
	 * 下载图片；相对地址前加服务器地址
	 */
	public static void getNetBitmap(String url, final GetNetBitmapListener listener) {
		// Any url starting with "http", which includes "https", is used unchanged. Any other url
		// is appended directly to the base address, so a relative path needs its leading slash. A
		// maximum width and height of 0 make Volley decode the image at full size.
		sQueue.add(new ImageRequest(url.startsWith("http") ? url : getBaseUrl() + url, new Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				listener.onSuccess(response);
			}
		}, 0, 0, Bitmap.Config.ARGB_8888, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The VolleyError is dropped, so the listener only learns that the download
				// failed.
				listener.onError();
			}
		}));
	}

	/**
	 * 登录，成功后保存令牌、账号和密码
	 */
	public static void login(final String login_name, final String password, final LoginListener listener) {
		// login needs no prior token, but post still sends the stored one, which may be "".
		post("login", LoginResponse.class, new Callback<AccessToken>() {
			@Override
			public void onSuccess(String code, String msg, AccessToken data) {
				// These values are stored only on code 200 and before the listener runs, so the
				// listener can already send requests that carry the new token. The user type is
				// cleared rather than taken from the answer.
				saveToken(data.getAccess_token());
				saveLoginName(login_name);
				savePassword(password);
				saveUser_type("");
				listener.onSuccess(code, msg, data);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
		}, "login_name", login_name, "password", password);
	}

	/**
	 * 注销，成功后清除本地登录信息
	 */
	public static void logout(final LogoutListener listener) {
		// Local login data is cleared only on success. On any error, including a 401 that falls
		// through to onError, the token and password stay stored.
		post("logout", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				saveToken("");
				saveLoginName("");
				savePassword("");
				saveUser_type("");
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
		});
	}

	public static void register(String mobile_number, String password, String validate_code,
			final RegisterListener listener) {
		// The answer carries no data; the listener gets only the code and message.
		post("register", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
		}, "mobile_number", mobile_number, "password", password, "validate_code", validate_code);
	}

	public static void sendRegisterCode(String mobile_number, String purpose,
			final SendRegisterCodeListener listener) {
		post("sendRegisterCode", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
		}, "mobile_number", mobile_number, "purpose", purpose);
	}

	public static void findPassword(String login_id, String password, String confirm_password, String validate_code,
			final FindPasswordListener listener) {
		// password and confirm_password are both sent as given, and nothing here compares them.
		post("findPassword", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
		}, "login_id", login_id, "password", password, "confirm_password", confirm_password, "validate_code",
				validate_code);
	}

	/**
	 * 检查新版本；已是最新版本时 data 为 null
	 */
	public static void checkVersion(String app_version, final CheckVersionListener listener) {
		post("checkVersion", CheckVersionResponse.class, new Callback<VersionInfo>() {
			@Override
			public void onSuccess(String code, String msg, VersionInfo data) {
				listener.onSuccess(code, msg, data);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
		}, "app_version", app_version);
	}

	/**
	 * 上传设备信息（设备号即推送别名）
	 */
	public static void saveDevice(final SaveDeviceListener listener) {
		// This call takes no arguments. The device id, the fixed type "android" and the app
		// version from Util.GetVersion are filled in here, and GetVersion receives sContext, which
		// init must have set.
		post("saveDevice", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "device_id", getImei(), "device_type", "android", "app_version", Util.GetVersion(sContext));
	}

	public static void saveFeedback(String feedback, final SaveFeedbackListener listener) {
		// The same listener type is also used by saveMileage, since both answers carry only code
		// and message.
		post("saveFeedback", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "feedback", feedback);
	}

	public static void getVehicleList(final GetVehicleListListener listener) {
		// list turns a missing or null data array into an empty list, so the listener can iterate
		// over the result without a null check.
		post("getVehicleList", GetVehicleListResponse.class, new Callback<List<VehicleInfo>>() {
			@Override
			public void onSuccess(String code, String msg, List<VehicleInfo> data) {
				listener.onSuccess(code, msg, list(data));
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		});
	}

	/**
	 * 新增或修改车辆；attachment_key_list 的值为本地图片路径
	 */
	public static void saveVehicles(String vehicle_id, String vehicle_number_type, String vehicle_name,
			String vehicle_number, String vehicle_vin_number, String vehicle_engine_number,
			HashMap<String, String> attachment_key_list, final SaveVehicleListener listener) {
		// attachments(...) runs while the arguments are built, before post, so every image file is
		// read and encoded on the calling thread. The "attachments" key also selects the 20 s
		// timeout in post.
		post("saveVehicles", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "vehicle_id", vehicle_id, "vehicle_number_type", vehicle_number_type, "vehicle_name", vehicle_name,
				"vehicle_number", vehicle_number, "vehicle_vin_number", vehicle_vin_number,
				"vehicle_engine_number", vehicle_engine_number, "attachments",
				attachments(attachment_key_list));
	}

	public static void deleteVehicle(String vehicle_id, final DeleteVehicleListener listener) {
		// The answer has no data; success and error pass on only the code and message.
		post("deleteVehicle", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "vehicle_id", vehicle_id);
	}

	public static void bindVehicleList(String vehicle_ids, final BindVehicleListListener listener) {
		post("bindVehicleList", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "vehicle_ids", vehicle_ids);
	}

	public static void getVehicleIdentity(String vehicle_id, final GetIdentityListListener listener) {
		// The data array is parsed as IdentityInfo items; it arrives empty rather than null if the
		// server sends none.
		post("getVehicleIdentity", GetIdentityListResponse.class, new Callback<List<IdentityInfo>>() {
			@Override
			public void onSuccess(String code, String msg, List<IdentityInfo> data) {
				listener.onSuccess(code, msg, list(data));
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "vehicle_id", vehicle_id);
	}

	/**
	 * 上传行驶证照片（本地路径）
	 */
	public static void saveIdentity(String vehicle_id, String image_file_path,
			final SaveVehicleListener listener) {
		// The image goes under the key "image", which post treats as an upload. An unreadable path
		// sends "" instead of stopping the request.
		post("saveIdentity", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "vehicle_id", vehicle_id, "image", base64(image_file_path));
	}

	public static void getCheStatu(String vehicle_id, final GetVehicheMonitorListener listener) {
		post("getCheStatu", GetVehicheMonitorListResponse.class, new Callback<List<VehicheMonitor>>() {
			@Override
			public void onSuccess(String code, String msg, List<VehicheMonitor> data) {
				listener.onSuccess(code, msg, list(data));
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "vehicle_id", vehicle_id);
	}

	/**
	 * vehicle_ids is a single string, sent unchanged in the body.
	 */
	public static void getViolationList(String vehicle_ids, final GetViolationListListener listener) {
		post("getViolationList", GetViolationListResponse.class, new Callback<List<ViolationInfo>>() {
			@Override
			public void onSuccess(String code, String msg, List<ViolationInfo> data) {
				listener.onSuccess(code, msg, list(data));
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "vehicle_ids", vehicle_ids);
	}

	/**
	 * last_update_time and vehicle_id are sent unchanged; a null becomes "" in post.
	 */
	public static void getOilList(String last_update_time, String vehicle_id,
			final GetOilListListener listener) {
		post("getOilList", GetOilListResponse.class, new Callback<List<OilListItem>>() {
			@Override
			public void onSuccess(String code, String msg, List<OilListItem> data) {
				listener.onSuccess(code, msg, list(data));
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "last_update_time", last_update_time, "vehicle_id", vehicle_id);
	}

	public static void getOilTotalList(String vehicle_ids, final GetOilTotalListListener listener) {
		post("getOilTotalList", GetOilTotalListResponse.class, new Callback<List<OilTotalListItem>>() {
			@Override
			public void onSuccess(String code, String msg, List<OilTotalListItem> data) {
				listener.onSuccess(code, msg, list(data));
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "vehicle_ids", vehicle_ids);
	}

	/**
	 * 新增或修改加油记录；attachment_key_list 的值为本地图片路径
	 */
	public static void saveOil(String vehicle_id, String oil_id, String oil_time, String oil_mileage,
			String oil_type_name, String oil_price, String oil_money, String oil_number, String station_name,
			HashMap<String, String> attachment_key_list, final SaveOilListener listener) {
		// This follows the same upload path as saveVehicles: the map values are replaced by the
		// Base64 of each file before the request is queued.
		post("saveOil", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "vehicle_id", vehicle_id, "oil_id", oil_id, "oil_time", oil_time, "oil_mileage", oil_mileage,
				"oil_type_name", oil_type_name, "oil_price", oil_price, "oil_money", oil_money, "oil_number",
				oil_number, "station_name", station_name, "attachments", attachments(attachment_key_list));
	}

	public static void deleteOil(String vehicle_id, String oil_id, final DeleteOilListener listener) {
		post("deleteOil", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "vehicle_id", vehicle_id, "oil_id", oil_id);
	}

	/**
	 * This reuses SaveFeedbackListener, whose callbacks carry only code and message.
	 */
	public static void saveMileage(String org_id, String vehicle_id, String mileage, String location,
			final SaveFeedbackListener listener) {
		post("saveMileage", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "org_id", org_id, "vehicle_id", vehicle_id, "mileage", mileage, "location", location);
	}

	public static void getMileByMonth(String org_id, String vehicle_ids, String month,
			final GetMileByMonth listener) {
		// month is sent exactly as given, and the MonthMeliInfo list arrives empty if data is
		// missing.
		post("getMileByMonth", GetMileByMonthResponse.class, new Callback<List<MonthMeliInfo>>() {
			@Override
			public void onSuccess(String code, String msg, List<MonthMeliInfo> data) {
				listener.onSuccess(code, msg, list(data));
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "org_id", org_id, "vehicle_ids", vehicle_ids, "month", month);
	}

	public static void getTaskList(String last_update_time, final GetTaskListListener listener) {
		post("getTaskList", GetTaskListResponse.class, new Callback<List<TaskInfo>>() {
			@Override
			public void onSuccess(String code, String msg, List<TaskInfo> data) {
				listener.onSuccess(code, msg, list(data));
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "last_update_time", last_update_time);
	}

	public static void getTaskDetail(String task_id, final GetTaskDetailListener listener) {
		// The result is a single object, so unlike the list calls, data may reach the listener as
		// null.
		post("getTaskDetail", GetTaskDetailResponse.class, new Callback<TaskInfo>() {
			@Override
			public void onSuccess(String code, String msg, TaskInfo data) {
				listener.onSuccess(code, msg, data);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "task_id", task_id);
	}

	public static void confirmTask(String task_id, String operation_type,
			final ConfirmTaskListener listener) {
		// operation_type is passed through unchanged; the answer carries no data.
		post("confirmTask", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "task_id", task_id, "operation_type", operation_type);
	}

	/**
	 * 新任务数
	 */
	public static void getTaskNums(final GetNewTaskNumsListener listener) {
		// A class literal cannot express Response<String>, so an anonymous TypeToken subclass
		// captures the full generic type for Gson. data is handed on as the raw string, or null if
		// it is absent.
		post("getTaskNums", new TypeToken<Response<String>>() {}.getType(), new Callback<String>() {
			@Override
			public void onSuccess(String code, String msg, String data) {
				listener.onSuccess(code, msg, data);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		});
	}

	/**
	 * 创建任务；task_manager、task_helper 为逗号分隔的用户ID，vehicle_ids 为逗号分隔的车辆ID
	 */
	public static void saveTask(String org_id, String task_title, String task_content, String task_manager,
			String task_helper, String vehicle_ids, String task_begin_time, String task_end_time,
			final ConfirmTaskListener listener) {
		// This reuses ConfirmTaskListener. All eight fields go into one flat JSON object beside
		// the token.
		post("saveTask", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "org_id", org_id, "task_title", task_title, "task_content", task_content, "task_manager",
				task_manager, "task_helper", task_helper, "vehicle_ids", vehicle_ids, "task_begin_time",
				task_begin_time, "task_end_time", task_end_time);
	}

	/**
	 * 消息中心的两个新消息数：com_msg_num 为未读的组织邀请（2001）和加入申请（3001）数，显示在“系统消息”一行；
	 * msg_num 为未读的通知（1001、5001）数，显示在“通知”一行
	 */
	public static void getNewMsgNums(final GetNewMsgNumsListener listener) {
		// A TypeToken is used here for a map answer. A key missing from data reaches the listener
		// as null.
		post("getNewMsgNums", new TypeToken<Response<Map<String, String>>>() {}.getType(),
				new Callback<Map<String, String>>() {
			@Override
			public void onSuccess(String code, String msg, Map<String, String> data) {
				listener.onSuccess(code, msg, data.get("com_msg_num"), data.get("msg_num"));
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		});
	}

	public static void getOrgList(final GetOrgListListener listener) {
		post("getOrgList", GetOrgListResponse.class, new Callback<List<OrgInfo>>() {
			@Override
			public void onSuccess(String code, String msg, List<OrgInfo> data) {
				listener.onSuccess(code, msg, list(data));
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		});
	}

	public static void getOrgByNo(String org_show_no, final GetOrgByNoListener listener) {
		// The search returns a list, so it can give several matches or none; no match gives an
		// empty list.
		post("getOrgByNo", GetOrgByNoResponse.class, new Callback<List<OrgSearchInfo>>() {
			@Override
			public void onSuccess(String code, String msg, List<OrgSearchInfo> data) {
				listener.onSuccess(code, msg, list(data));
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "org_show_no", org_show_no);
	}

	public static void applyToCreateOrg(String org_name, final ApplyToCreateOrgListener listener) {
		post("applyToCreateOrg", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "org_name", org_name);
	}

	public static void applyToJoinOrg(String org_id, String user_name,
			final ApplyToJoinOrgListener listener) {
		post("applyToJoinOrg", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "org_id", org_id, "user_name", user_name);
	}

	public static void cancelApplyOrg(String org_id, final CancelApplyOrgListener listener) {
		// Only org_id is sent; success returns no data.
		post("cancelApplyOrg", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "org_id", org_id);
	}

	public static void orgOut(String org_id, final OrgOutListener listener) {
		post("orgOut", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "org_id", org_id);
	}

	public static void orgDelete(String org_id, final OrgOutListener listener) {
		// This shares OrgOutListener and the single org_id field with orgOut; only the method name
		// in the URL differs.
		post("orgDelete", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "org_id", org_id);
	}

	public static void closeOrgVehicle(String org_id, String vehicle_id, String operation_type,
			final CloseOrgVehicleListener listener) {
		// All three values, including operation_type, are sent as strings, unchanged.
		post("closeOrgVehicle", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "org_id", org_id, "vehicle_id", vehicle_id, "operation_type", operation_type);
	}

	public static void getContactList(String org_id, final GetContactListener listener) {
		post("getContactList", GetContactListResponse.class, new Callback<List<ContactOrg>>() {
			@Override
			public void onSuccess(String code, String msg, List<ContactOrg> data) {
				listener.onSuccess(code, msg, list(data));
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "org_id", org_id);
	}

	public static void getLeaderList(String org_id, final GetContactListener listener) {
		// Same response type and listener as getContactList; only the path differs.
		post("getLeaderList", GetContactListResponse.class, new Callback<List<ContactOrg>>() {
			@Override
			public void onSuccess(String code, String msg, List<ContactOrg> data) {
				listener.onSuccess(code, msg, list(data));
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "org_id", org_id);
	}

	public static void getOrgMessageList(String last_message_id, String request_message_number,
			String org_message_action, final GetOrgMessageListListener listener) {
		// All three values are sent as strings, unchanged, and the answer is parsed as an
		// OrgMessageInfo list.
		post("getOrgMessageList", GetOrgMessageListResponse.class, new Callback<List<OrgMessageInfo>>() {
			@Override
			public void onSuccess(String code, String msg, List<OrgMessageInfo> data) {
				listener.onSuccess(code, msg, list(data));
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "last_message_id", last_message_id, "request_message_number", request_message_number,
				"org_message_action", org_message_action);
	}

	public static void handleOrgMessage(String org_id, String org_message_id, String org_message_handle,
			String org_message_type, final HandleOrgMessageListener listener) {
		post("handleOrgMessage", Response.class, new Callback<Object>() {
			@Override
			public void onSuccess(String code, String msg, Object data) {
				listener.onSuccess(code, msg);
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "org_id", org_id, "org_message_id", org_message_id, "org_message_handle", org_message_handle,
				"org_message_type", org_message_type);
	}

	public static void getChargingStation(String user_lat, String user_lng,
			final GetChargingListListener listener) {
		// The coordinates travel as strings, exactly as the caller formatted them.
		post("getChargingStation", GetChargingListResponse.class, new Callback<List<Station>>() {
			@Override
			public void onSuccess(String code, String msg, List<Station> data) {
				listener.onSuccess(code, msg, list(data));
			}
			@Override
			public void onError(String code, String msg) {
				listener.onError(code, msg);
			}
			@Override
			public void onTokenExpired(String code, String msg) {
				listener.onTokenExpired();
			}
		}, "user_lat", user_lat, "user_lng", user_lng);
	}

	/**
	 * 发送请求：fields 为成对的参数名和值（null 发送为 ""）。带图片的请求超时 20 秒，所有请求不重试。
	 */
	private static <T> void post(String method, final Type type, final Callback<T> callback, Object... fields) {
		// The token is put first, so a field named "token" in fields would replace it; none of the
		// calls here pass one.
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("token", getToken());
		// fields must have an even length, with names at even positions, because the loop reads
		// fields[i + 1] and casts fields[i] to String. For example, ("task_id", "7") gives the
		// body {"token": stored token, "task_id": "7"}.
		for (int i = 0; i < fields.length; i += 2) {
			// A null value becomes "", so the key is still sent. A nested map such as attachments
			// is written as a nested JSON object by JSONObject(Map).
			body.put((String) fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
		}
		// The URL is the base address followed by "/api/" and the method name, for example
		// ".../api/getOilList".
		JsonObjectPostRequest request = new JsonObjectPostRequest(getBaseUrl() + "/api/" + method,
				new JSONObject(body), new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						deliver(json, type, callback);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						fail(error, callback);
					}
				});
		// Uploads are recognised by key: saveVehicles and saveOil send "attachments", and
		// saveIdentity sends "image".
		boolean upload = body.containsKey("attachments") || body.containsKey("image");
		// Uploads get a 20000 ms timeout and all other requests get Volley's default. With 0
		// retries, a timed-out request reaches fail once and is not resent. A backoff multiplier
		// of 1 keeps the timeout unchanged.
		request.setRetryPolicy(new DefaultRetryPolicy(upload ? 20000 : DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 1f));
		sQueue.add(request);
	}

	/**
	 * 按 code 分发应答
	 */
	private static <T> void deliver(JSONObject json, Type type, Callback<T> callback) {
		Response<T> response;
		try {
			// type decides what Gson builds: a Response subclass for most calls, or a TypeToken
			// type for the generic ones. The JSONObject is turned back into text for Gson.
			response = GSON.fromJson(json.toString(), type);
		} catch (JsonParseException e) {
			// A malformed answer is handled the same way as an answer without a code.
			response = null;
		}
		// A missing code gives the local code "-2" with the data_exception string.
		if (response == null || response.getCode() == null) {
			callback.onError("-2", sContext.getString(R.string.data_exception));
			return;
		}
		String code = response.getCode();
		// This guarantees that callbacks never receive a null msg.
		String msg = response.getMsg() == null ? "" : response.getMsg();
		// Codes are compared as strings: "200" is success, "401" is an expired token, and anything
		// else is an error passed on with the server's own code and message.
		if (code.equals("200")) {
			callback.onSuccess(code, msg, response.getData());
		} else if (code.equals("401")) {
			callback.onTokenExpired(code, msg);
		} else {
			callback.onError(code, msg);
		}
	}

	/**
	 * 网络错误：超时 408，无连接 -1，其他（应答无法解析）-2
	 */
	private static void fail(VolleyError error, Callback<?> callback) {
		// A timeout reports HttpStatus.REQUEST_TIMEOUT as the code, with the request_timeout
		// string.
		if (error instanceof TimeoutError) {
			callback.onError(HttpStatus.REQUEST_TIMEOUT, sContext.getString(R.string.request_timeout));
		} else if (error instanceof NetworkError) {
			// This branch also catches Volley's NoConnectionError, a subclass of NetworkError, and
			// reports "-1".
			callback.onError("-1", sContext.getString(R.string.network_unavailable));
		} else {
			// Any other VolleyError, such as a server error status or a ParseError, reports "-2".
			callback.onError("-2", sContext.getString(R.string.data_exception));
		}
	}

	/**
	 * 列表为 null 时给空列表
	 */
	private static <E> List<E> list(List<E> data) {
		// The list given is returned as it is, not copied.
		return data == null ? new ArrayList<E>() : data;
	}

	/**
	 * 附件：键不变，值为本地文件的 Base64
	 */
	private static Map<String, String> attachments(HashMap<String, String> attachment_key_list) {
		Map<String, String> files = new HashMap<String, String>();
		// Each value is a file path and each key is kept. For example, {"photo": path} becomes
		// {"photo": Base64 of that file}, or {"photo": ""} if the file cannot be read.
		for (Map.Entry<String, String> e : attachment_key_list.entrySet()) {
			files.put(e.getKey(), base64(e.getValue()));
		}
		return files;
	}

	/**
	 * 读取本地文件转为 Base64，读不到时为 ""
	 */
	private static String base64(String path) {
		try {
			FileInputStream in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The file is read 8192 bytes at a time until read returns -1, so the whole file is
			// held in memory before encoding.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			// NO_WRAP leaves out line breaks, so the result fits in one JSON string value.
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			// Any IOException, including a missing file, gives "", so the request is still sent.
			return "";
		}
	}
}
