/*
 * Stand-in for the app's backend server (the real one cannot be had): a small in-memory HTTP server
 * (com.sun.net.httpserver + Gson) that does the work of every call of the app's VehicleManagerWebService and
 * of the map screen's charging-station request.
 * - POST {base}/api/<method>, body a JSON object with "token" and the call's fields; the reply is always
 *   HTTP 200 with {"code","msg","data"} (codes 200/400/401/404/500, msg in Chinese).
 * - Users and passwords, tokens (random UUIDs) with a lifetime (system property
 *   vehiclemanager.server.tokenTtlSeconds, default 1800), SMS codes it issues and records instead of sending
 *   (printed to stdout, readable with lastCode), devices, feedback, vehicles and their owners, photos it stores
 *   and serves at GET {base}/files/<uuid>.jpg, licence photos (verified at once: identify_status 4001), fuel
 *   records and their per-month statistics, mileage per day and month, tasks (1001 -> 1002 -> 1003),
 *   organisations (created already approved), memberships, applications and the messages they produce,
 *   read marks and paging, blocked vehicles, the latest app version (vehiclemanager.server.latestVersion,
 *   its APK from the file named by vehiclemanager.server.latestApk).
 * - Violations, vehicle readings, charging stations and invitations an administrator prepared for a phone
 *   number (with a notice that links to a page) come from the data file data.json next to this file
 *   (classpath vmserver/data.json, else stubs/server/vmserver/data.json); distances are computed.
 * Everything is kept in memory and lost on stop. Start alone: main([port]) on 127.0.0.1 (default 7071).
 */
package vmserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class BackendServer {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Gson GSON = new Gson();
	private static final int ANON = 0, OPT = 1, AUTH = 2;

	/** A call: reads the request, changes the state, returns the reply (or throws Fail). */
	private interface Call {
		Reply run(Req q);
	}

	private record Reply(String code, String msg, Object data) {
	}

	/** A reply other than success: code 400/401/404 and its message. */
	private static final class Fail extends RuntimeException {
		final String code;

		Fail(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** The request body and the logged-in user (null if anonymous). */
	private static final class Req {
		final JsonObject body;
		String user;

		Req(JsonObject body) {
			this.body = body;
		}

		/** A field as text, "" when absent or null. */
		String s(String key) {
			JsonElement e = body.get(key);
			if (e == null || e.isJsonNull()) return "";
			return e.isJsonPrimitive() ? e.getAsString() : e.toString();
		}
	}

	private record Session(String login, long expiresAt) {
	}

	// Stored records: the JSON keys are the field names of the app's beans; transient fields stay server-side.
	private static final class Vehicle {
		String vehicle_id, vehicle_name, vehicle_number, vehicle_number_type, identify_status = "1001",
				vehicle_vin_number, vehicle_engine_number;
		List<String> attachment_list = new ArrayList<>();
		transient String owner = "";
		transient List<String> identities = new ArrayList<>(); // licence photo URLs, newest first
	}

	private static final class Oil {
		String vehicle_id, oil_id;
		double oil_avg_number;
		String oil_time;
		double oil_mileage;
		String oil_type_name;
		double oil_price, oil_money, oil_number;
		String station_name, update_time;
		List<String> attachment_list = new ArrayList<>();
	}

	private static final class Mileage {
		String mileage_id, date, vehicle_id, vehicle_no, mileage, location, org_id, login_name;
	}

	private static final class Task {
		String task_id, org_id, task_title, task_content, task_manager, task_helper, task_begin_time,
				task_end_time, task_status, update_time, vehicle_nos;
		List<String> attachment_list = new ArrayList<>();
		transient Set<String> assignees = new LinkedHashSet<>();
	}

	private static final class Org {
		String id, name, showNo, creator;
		Set<String> blocked = new LinkedHashSet<>();
	}

	private static final class Member {
		String orgId, login, status, userType, userName;
	}

	private static final class Msg {
		String org_message_id, org_id, org_message_title, org_message_content, org_message_action,
				is_read = "N", update_time, is_end = "N", url_path = "";
		transient String to, applicant;
		transient long seq;
	}

	private final HttpServer http;
	private final String base;
	private final long ttlMillis = Long.getLong("vehiclemanager.server.tokenTtlSeconds", 1800L) * 1000L;
	private final String latestVersion = System.getProperty("vehiclemanager.server.latestVersion", "");
	private final JsonObject data;
	private final Random random = new Random();
	private final Map<String, Object[]> calls = new HashMap<>(); // method -> {auth class, Call}

	private final Map<String, String> users = new HashMap<>(); // login_name -> password
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>(); // mobile + "/" + purpose -> code
	private final Map<String, String> devices = new HashMap<>(); // device_id -> login_name ("" if none)
	private final List<String> feedback = new ArrayList<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
	private final Map<String, Oil> oils = new LinkedHashMap<>();
	private final List<Mileage> mileages = new ArrayList<>();
	private final Map<String, Task> tasks = new LinkedHashMap<>();
	private final Map<String, Org> orgs = new LinkedHashMap<>();
	private final List<Member> members = new ArrayList<>();
	private final Map<String, Msg> messages = new LinkedHashMap<>();
	private long msgSeq, orgNo = 100000;

	private BackendServer(String host, int port) throws IOException {
		data = loadData();
		http = HttpServer.create(new InetSocketAddress(host, port), 0);
		base = "http://" + host + ":" + http.getAddress().getPort();
		String apk = System.getProperty("vehiclemanager.server.latestApk", "");
		if (!latestVersion.isEmpty() && !apk.isEmpty()) {
			files.put(apkName(), Files.readAllBytes(Paths.get(apk)));
		}
		routes();
		http.createContext("/api/", this::handleApi);
		http.createContext("/files/", this::handleFile);
		http.createContext("/system/chargingStation/getStationList", this::handleStations);
		http.start();
	}

	/** Starts a server on host:port (port 0 = a free port). */
	public static BackendServer start(String host, int port) {
		try {
			return new BackendServer(host, port);
		} catch (IOException e) {
			throw new IllegalStateException("服务器启动失败: " + e.getMessage(), e);
		}
	}

	/** http://host:port, the prefix of every URL the server hands out. */
	public String baseUrl() {
		return base;
	}

	public void stop() {
		http.stop(0);
	}

	/** The last SMS code "sent" to mobile for purpose ("register", "find_password"), or null. */
	public synchronized String lastCode(String mobile, String purpose) {
		return codes.get(mobile + "/" + purpose);
	}

	/** A message from an organisation to a user, of an action no call makes (such as 5001). */
	public synchronized void message(String to, String orgId, String action, String title, String content) {
		message(to, orgs.get(orgId), action, title, content, null);
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7071;
		System.out.println("BackendServer " + start("127.0.0.1", port).baseUrl());
	}

	private static JsonObject loadData() throws IOException {
		InputStream in = BackendServer.class.getResourceAsStream("data.json");
		if (in == null) in = new FileInputStream("stubs/server/vmserver/data.json");
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	// ---------------------------------------------------------------- transport

	private void handleApi(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/api/".length());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		respond(ex, () -> dispatch(name, body));
	}

	/** Runs one call under the server's lock and sends its reply in the envelope (HTTP 200). */
	private void respond(HttpExchange ex, Supplier<Reply> call) throws IOException {
		String out;
		synchronized (this) {
			Reply r;
			try {
				r = call.get();
			} catch (Fail f) {
				r = new Reply(f.code, f.getMessage(), null);
			} catch (RuntimeException e) {
				e.printStackTrace();
				r = new Reply("500", "服务器内部错误", null);
			}
			out = envelope(r);
		}
		send(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
	}

	private Reply dispatch(String name, String body) {
		Object[] call = calls.get(name);
		if (call == null) throw new Fail("404", "接口不存在");
		JsonObject json;
		try {
			JsonElement e = JsonParser.parseString(body.isEmpty() ? "{}" : body);
			if (!e.isJsonObject()) throw new Fail("400", "请求格式错误");
			json = e.getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Fail("400", "请求格式错误");
		}
		Req q = new Req(json);
		String token = q.s("token");
		int auth = (Integer) call[0];
		if (auth == AUTH || auth == OPT && !token.isEmpty()) {
			if (token.isEmpty()) throw new Fail("401", "请先登录");
			Session s = sessions.get(token);
			if (s == null || s.expiresAt < System.currentTimeMillis()) {
				sessions.remove(token);
				throw new Fail("401", "登录已过期，请重新登录");
			}
			q.user = s.login;
		}
		return ((Call) call[1]).run(q);
	}

	private static String envelope(Reply r) {
		JsonObject o = new JsonObject();
		o.addProperty("code", r.code);
		o.addProperty("msg", r.msg);
		o.add("data", r.data == null ? JsonNull.INSTANCE : GSON.toJsonTree(r.data));
		return o.toString();
	}

	private void handleFile(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		byte[] bytes;
		synchronized (this) {
			bytes = files.get(name);
		}
		if (bytes == null) {
			send(ex, 404, "text/plain; charset=utf-8", "文件不存在".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, name.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg", bytes);
		}
	}

	/** GET …/getStationList?user_lat=..&user_lng=.. (map/MainActivity through LoadData). */
	private void handleStations(HttpExchange ex) throws IOException {
		JsonObject q = new JsonObject();
		String query = ex.getRequestURI().getRawQuery();
		for (String kv : query == null ? new String[0] : query.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.addProperty(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		respond(ex, () -> stations(new Req(q)));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	// ---------------------------------------------------------------- helpers

	private void api(String name, int auth, Call call) {
		calls.put(name, new Object[] { auth, call });
	}

	private static Reply ok(String msg) {
		return new Reply("200", msg, null);
	}

	private static Reply ok(String msg, Object data) {
		return new Reply("200", msg, data);
	}

	private static Fail fail(String msg) {
		return new Fail("400", msg);
	}

	private static Fail notFound(String msg) {
		return new Fail("404", msg);
	}

	/** Key/value pairs as a JSON object (for replies that are not stored records). */
	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	/** Comma-joined ids, empties dropped (",id1,id2" gives id1, id2). */
	private static List<String> ids(String csv) {
		return Arrays.stream(csv.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
	}

	private static double number(String s, String what) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			throw fail(what + "格式不正确");
		}
	}

	private static void require(String value, String msg) {
		if (value.trim().isEmpty()) throw fail(msg);
	}

	/** Rounded to two decimals. */
	private static double round2(double d) {
		return Math.round(d * 100) / 100.0;
	}

	/** "#.##": 0.85 gives "0.85", 12.0 gives "12". */
	private static String fmt(double d) {
		return new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(d);
	}

	private Vehicle ownVehicle(Req q, String id) {
		Vehicle v = vehicles.get(id);
		if (v == null || !v.owner.equals(q.user)) throw notFound("车辆不存在");
		return v;
	}

	private Org org(String id) {
		Org o = orgs.get(id);
		if (o == null) throw notFound("组织不存在");
		return o;
	}

	private Member member(String orgId, String login) {
		for (Member m : members) if (m.orgId.equals(orgId) && m.login.equals(login)) return m;
		return null;
	}

	/** The caller's joined (1002) membership of the org, else 400. */
	private Member joined(Req q, Org o) {
		Member m = member(o.id, q.user);
		if (m == null || !m.status.equals("1002")) throw fail("您不是该组织的成员");
		return m;
	}

	private String userName(String orgId, String login) {
		Member m = member(orgId, login);
		return m == null ? login : m.userName;
	}

	/** Decodes a base64 JPEG, keeps it as /files/<uuid>.jpg and returns its absolute URL. */
	private String store(String base64) {
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			throw fail("图片数据错误");
		}
		if (bytes.length == 0) throw fail("图片数据错误");
		String name = UUID.randomUUID() + ".jpg";
		files.put(name, bytes);
		return base + "/files/" + name;
	}

	/** The URLs of the "attachments" object's files, stored; empty if none were sent. */
	private List<String> attachments(Req q) {
		List<String> urls = new ArrayList<>();
		JsonElement a = q.body.get("attachments");
		if (a != null && a.isJsonObject()) {
			for (Map.Entry<String, JsonElement> e : a.getAsJsonObject().entrySet()) urls.add(store(e.getValue().getAsString()));
		}
		return urls;
	}

	private Msg message(String to, Org o, String action, String title, String content, String applicant) {
		Msg m = new Msg();
		m.org_message_id = UUID.randomUUID().toString();
		m.org_id = o.id;
		m.org_message_action = action;
		m.org_message_title = title;
		m.org_message_content = content;
		m.update_time = now();
		m.to = to;
		m.applicant = applicant;
		m.seq = ++msgSeq;
		messages.put(m.org_message_id, m);
		return m;
	}

	/**
	 * What an administrator prepared in the data file for a newly registered number: an invitation to an
	 * organisation (made on first use; membership 1001 and a 2001 message) and a notice with a link.
	 */
	private void invitation(String mobile) {
		JsonObject inv = data.getAsJsonObject("invitations").getAsJsonObject(mobile);
		if (inv == null) return;
		String name = inv.get("org_name").getAsString();
		Org o = orgs.values().stream().filter(x -> x.name.equals(name)).findFirst().orElse(new Org());
		if (o.id == null) {
			o.id = UUID.randomUUID().toString();
			o.name = name;
			o.showNo = String.valueOf(++orgNo);
			o.creator = "";
			orgs.put(o.id, o);
		}
		addMember(o.id, mobile, "1001", "1003", mobile);
		message(mobile, o, "2001", "组织邀请", name + "邀请您加入", null);
		message(mobile, o, "1001", inv.get("notice_title").getAsString(), "点击查看详情", null).url_path =
				inv.get("notice_url").getAsString();
	}

	private String apkName() {
		return "vehiclemanager-" + latestVersion + ".apk";
	}

	/** Dotted versions compared part by part as numbers; text without digits counts as 0. */
	private static int compareVersions(String a, String b) {
		String[] x = a.replaceAll("[^0-9.]", "").split("\\."), y = b.replaceAll("[^0-9.]", "").split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long r = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != r) return Long.compare(p, r);
		}
		return 0;
	}

	// ---------------------------------------------------------------- calls

	private void routes() {
		// account and app
		api("login", ANON, q -> {
			String login = q.s("login_name");
			String pw = users.get(login);
			if (login.isEmpty() || pw == null || !pw.equals(q.s("password"))) throw fail("用户名或密码错误");
			String token = UUID.randomUUID().toString();
			sessions.put(token, new Session(login, System.currentTimeMillis() + ttlMillis));
			return ok("登录成功", obj("access_token", token, "login_name", login));
		});
		api("logout", ANON, q -> {
			sessions.remove(q.s("token"));
			return ok("退出登录成功");
		});
		api("sendRegisterCode", ANON, q -> {
			String mobile = q.s("mobile_number"), purpose = q.s("purpose");
			require(mobile, "请输入手机号");
			if (purpose.equals("register")) {
				if (users.containsKey(mobile)) throw fail("该手机号已注册");
			} else if (purpose.equals("find_password")) {
				if (!users.containsKey(mobile)) throw fail("该手机号尚未注册");
			} else {
				throw fail("验证码用途不正确");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(mobile + "/" + purpose, code);
			System.out.println("短信验证码 " + mobile + " " + purpose + ": " + code);
			return ok("验证码已发送，请注意查收");
		});
		api("register", ANON, q -> {
			String mobile = q.s("mobile_number"), pw = q.s("password");
			require(mobile, "请输入手机号");
			require(pw, "请输入密码");
			if (users.containsKey(mobile)) throw fail("该手机号已注册");
			String code = codes.get(mobile + "/register");
			if (code == null || !code.equals(q.s("validate_code"))) throw fail("验证码错误");
			codes.remove(mobile + "/register");
			users.put(mobile, pw);
			invitation(mobile);
			return ok("注册成功");
		});
		api("findPassword", ANON, q -> {
			String login = q.s("login_id"), pw = q.s("password");
			if (!users.containsKey(login)) throw notFound("该手机号尚未注册");
			require(pw, "请输入密码");
			if (!pw.equals(q.s("confirm_password"))) throw fail("两次输入的密码不一致");
			String code = codes.get(login + "/find_password");
			if (code == null || !code.equals(q.s("validate_code"))) throw fail("验证码错误");
			codes.remove(login + "/find_password");
			users.put(login, pw);
			return ok("密码重置成功");
		});
		api("checkVersion", ANON, q -> {
			if (latestVersion.isEmpty() || compareVersions(latestVersion, q.s("app_version")) <= 0) {
				return ok("当前已是最新版本");
			}
			return ok("发现新版本" + latestVersion,
					obj("version_number", latestVersion, "version_address", base + "/files/" + apkName()));
		});
		api("saveDevice", OPT, q -> {
			devices.put(q.s("device_id"), q.user == null ? "" : q.user);
			return ok("设备信息已保存");
		});
		api("saveFeedback", AUTH, q -> {
			require(q.s("feedback"), "请输入反馈内容");
			feedback.add(q.user + ": " + q.s("feedback"));
			return ok("感谢您的反馈");
		});

		// vehicles, identity, monitoring
		api("getVehicleList", AUTH, q -> ok("获取车辆列表成功",
				vehicles.values().stream().filter(v -> v.owner.equals(q.user)).collect(Collectors.toList())));
		api("saveVehicles", OPT, q -> {
			String id = q.s("vehicle_id"), plate = q.s("vehicle_number").trim(), type = q.s("vehicle_number_type");
			String user = q.user == null ? "" : q.user;
			require(id, "车辆编号不能为空");
			require(plate, "请输入车牌号");
			if (!type.equals("1001") && !type.equals("1002")) throw fail("请选择车辆类型");
			Vehicle v = vehicles.get(id);
			if (v != null && !v.owner.isEmpty() && !v.owner.equals(user)) throw fail("无权修改该车辆");
			String owner = v == null || v.owner.isEmpty() ? user : v.owner;
			for (Vehicle o : vehicles.values()) {
				if (!owner.isEmpty() && o.owner.equals(owner) && !o.vehicle_id.equals(id)
						&& o.vehicle_number.equalsIgnoreCase(plate)) throw fail("该车牌号已添加");
			}
			List<String> urls = attachments(q);
			if (v == null) {
				v = new Vehicle();
				v.vehicle_id = id;
				vehicles.put(id, v);
			}
			v.owner = owner;
			v.vehicle_number = plate;
			v.vehicle_number_type = type;
			v.vehicle_name = q.s("vehicle_name");
			v.vehicle_vin_number = q.s("vehicle_vin_number");
			v.vehicle_engine_number = q.s("vehicle_engine_number");
			if (!urls.isEmpty()) v.attachment_list = urls;
			return ok("车辆保存成功");
		});
		api("deleteVehicle", AUTH, q -> {
			Vehicle v = ownVehicle(q, q.s("vehicle_id"));
			vehicles.remove(v.vehicle_id);
			oils.values().removeIf(o -> o.vehicle_id.equals(v.vehicle_id));
			mileages.removeIf(m -> m.vehicle_id.equals(v.vehicle_id));
			for (Org o : orgs.values()) o.blocked.remove(v.vehicle_id);
			return ok("车辆删除成功");
		});
		api("bindVehicleList", AUTH, q -> {
			List<Vehicle> list = new ArrayList<>();
			for (String id : ids(q.s("vehicle_ids"))) {
				Vehicle v = vehicles.get(id);
				if (v == null) throw notFound("车辆不存在");
				if (!v.owner.isEmpty() && !v.owner.equals(q.user)) throw fail("车辆" + v.vehicle_number + "已被其他用户绑定");
				list.add(v);
			}
			for (Vehicle v : list) v.owner = q.user;
			return ok("车辆绑定成功");
		});
		api("getVehicleIdentity", AUTH, q -> {
			Vehicle v = ownVehicle(q, q.s("vehicle_id"));
			return ok("获取行驶证成功", v.identities.stream().map(u -> obj("attach_url", u)).collect(Collectors.toList()));
		});
		api("saveIdentity", AUTH, q -> {
			Vehicle v = ownVehicle(q, q.s("vehicle_id"));
			require(q.s("image"), "请添加照片");
			v.identities.add(0, store(q.s("image")));
			v.identify_status = "4001"; // verified at once, as an administrator would
			return ok("上传成功，认证已通过");
		});
		api("getCheStatu", AUTH, q -> {
			Vehicle v = ownVehicle(q, q.s("vehicle_id"));
			if (!v.identify_status.equals("4001")) throw fail("车辆尚未认证，无法监测");
			String plate = v.vehicle_number.toUpperCase(Locale.ROOT);
			JsonObject r = data.getAsJsonObject("readings").getAsJsonObject(plate);
			int h = Math.floorMod(plate.hashCode(), 1000);
			String battery = r != null ? r.get("batteryVoltage").getAsString() : String.valueOf(h % 101);
			String charge = r != null ? r.get("stateCharge").getAsString() : String.valueOf(h % 2);
			String total = r != null ? r.get("totalMileage").getAsString() : String.valueOf(5000 + h * 37);
			String range = r != null ? r.get("enduranceMileage").getAsString() : fmt(Double.parseDouble(battery) * 2);
			String reported = mileages.stream().filter(m -> m.vehicle_id.equals(v.vehicle_id))
					.max(Comparator.comparing((Mileage m) -> m.date)).map(m -> m.mileage).orElse(null);
			return ok("获取车辆状态成功", List.of(obj("vehicle_no", v.vehicle_number, "batteryVoltage", battery,
					"enduranceMileage", range, "totalMileage", reported != null ? reported : total,
					"updateTime", now(), "stateCharge", charge)));
		});

		// violations and fuel
		api("getViolationList", AUTH, q -> {
			List<Object> list = new ArrayList<>();
			JsonObject byPlate = data.getAsJsonObject("violations");
			for (String id : ids(q.s("vehicle_ids"))) {
				Vehicle v = vehicles.get(id);
				JsonElement vs = v == null || !v.owner.equals(q.user) ? null
						: byPlate.get(v.vehicle_number.toUpperCase(Locale.ROOT));
				list.add(obj("vehicle_id", id, "violation_list", vs == null ? new JsonArray() : vs));
			}
			return ok("获取违章信息成功", list);
		});
		api("getOilList", AUTH, q -> {
			Vehicle v = ownVehicle(q, q.s("vehicle_id"));
			List<Oil> list = oilsOf(v.vehicle_id);
			for (Oil o : list) {
				// Litres per 100 km since the previous fill-up with a lower odometer reading.
				double prev = list.stream().mapToDouble(p -> p.oil_mileage).filter(m -> m > 0 && m < o.oil_mileage).max().orElse(-1);
				o.oil_avg_number = prev < 0 ? 0 : round2(o.oil_number * 100 / (o.oil_mileage - prev));
			}
			list.sort(Comparator.comparing((Oil o) -> o.oil_time).thenComparing(o -> o.update_time).reversed());
			return ok("获取加油记录成功", list);
		});
		api("getOilTotalList", AUTH, q -> {
			List<Object> list = new ArrayList<>();
			for (String id : ids(q.s("vehicle_ids"))) {
				Vehicle v = vehicles.get(id);
				List<Oil> recs = v == null || !v.owner.equals(q.user) ? List.of() : oilsOf(id);
				List<Oil> withKm = recs.stream().filter(o -> o.oil_mileage > 0)
						.sorted(Comparator.comparingDouble(o -> o.oil_mileage)).collect(Collectors.toList());
				double span = withKm.size() < 2 ? 0 : withKm.get(withKm.size() - 1).oil_mileage - withKm.get(0).oil_mileage;
				double litres = withKm.stream().skip(1).mapToDouble(o -> o.oil_number).sum();
				Map<String, Double> months = new TreeMap<>();
				for (Oil o : recs) months.merge(o.oil_time.substring(0, 7), o.oil_number, Double::sum);
				list.add(obj("vehicle_id", id, "oil_avg_number", span > 0 ? round2(litres * 100 / span) : 0.0,
						"mileage_sum_number", round2(span), "oil_month_list", months.entrySet().stream()
								.map(e -> obj("oil_month", e.getKey(), "oil_month_number", round2(e.getValue())))
								.collect(Collectors.toList())));
			}
			return ok("获取油耗统计成功", list);
		});
		api("saveOil", AUTH, q -> {
			Vehicle v = ownVehicle(q, q.s("vehicle_id"));
			String id = q.s("oil_id"), time = q.s("oil_time");
			require(id, "加油记录编号不能为空");
			try {
				LocalDate.parse(time);
			} catch (DateTimeParseException e) {
				throw fail("加油日期格式不正确");
			}
			double km = q.s("oil_mileage").isEmpty() ? 0 : number(q.s("oil_mileage"), "里程");
			double price = number(q.s("oil_price"), "单价"), money = number(q.s("oil_money"), "金额");
			double litres = number(q.s("oil_number"), "加油量");
			Oil old = oils.get(id);
			if (old != null && vehicles.containsKey(old.vehicle_id) && !vehicles.get(old.vehicle_id).owner.equals(q.user)) {
				throw fail("无权修改该加油记录");
			}
			List<String> urls = attachments(q);
			Oil o = old != null ? old : new Oil();
			o.oil_id = id;
			o.vehicle_id = v.vehicle_id;
			o.oil_time = time;
			o.oil_mileage = km;
			o.oil_type_name = q.s("oil_type_name");
			o.oil_price = price;
			o.oil_money = money;
			o.oil_number = litres;
			o.station_name = q.s("station_name");
			o.update_time = now();
			o.attachment_list = urls;
			oils.put(id, o);
			return ok("加油记录保存成功");
		});
		api("deleteOil", AUTH, q -> {
			Vehicle v = ownVehicle(q, q.s("vehicle_id"));
			Oil o = oils.get(q.s("oil_id"));
			if (o == null || !o.vehicle_id.equals(v.vehicle_id)) throw notFound("加油记录不存在");
			oils.remove(o.oil_id);
			return ok("加油记录删除成功");
		});

		// mileage
		api("saveMileage", AUTH, q -> {
			Vehicle v = ownVehicle(q, q.s("vehicle_id"));
			require(q.s("mileage"), "请输入总里程");
			double km = number(q.s("mileage"), "里程");
			String today = LocalDate.now().toString();
			Mileage m = mileages.stream().filter(x -> x.vehicle_id.equals(v.vehicle_id) && x.date.equals(today))
					.findFirst().orElse(null);
			if (m == null) {
				m = new Mileage();
				m.mileage_id = UUID.randomUUID().toString();
				m.date = today;
				m.vehicle_id = v.vehicle_id;
				mileages.add(m);
			}
			m.vehicle_no = v.vehicle_number;
			m.mileage = fmt(km);
			m.location = q.s("location");
			m.org_id = q.s("org_id");
			m.login_name = q.user;
			return ok("里程上报成功");
		});
		api("getMileByMonth", AUTH, q -> {
			List<String> wanted = ids(q.s("vehicle_ids"));
			String month = q.s("month");
			Map<String, List<Mileage>> byMonth = new TreeMap<>();
			mileages.stream().filter(m -> wanted.contains(m.vehicle_id) && m.date.contains(month))
					.sorted(Comparator.comparing((Mileage m) -> m.date))
					.forEach(m -> byMonth.computeIfAbsent(m.date.substring(0, 7), k -> new ArrayList<>()).add(m));
			return ok("获取里程成功", byMonth.entrySet().stream()
					.map(e -> obj("month", e.getKey(), "mil_month_list", e.getValue())).collect(Collectors.toList()));
		});

		// tasks
		api("getTaskList", AUTH, q -> {
			String since = q.s("last_update_time");
			return ok("获取任务列表成功", tasks.values().stream()
					.filter(t -> t.assignees.contains(q.user) && t.update_time.compareTo(since) >= 0)
					.sorted(Comparator.comparing((Task t) -> t.update_time).reversed()).collect(Collectors.toList()));
		});
		api("getTaskDetail", AUTH, q -> ok("获取任务详情成功", task(q)));
		api("confirmTask", AUTH, q -> {
			Task t = task(q);
			String op = q.s("operation_type");
			if (op.equals("1001") && t.task_status.equals("1001")) {
				t.task_status = "1002";
			} else if (op.equals("1002") && t.task_status.equals("1002")) {
				t.task_status = "1003";
			} else {
				throw fail("任务当前状态不能进行该操作");
			}
			t.update_time = now();
			return ok(op.equals("1001") ? "已接受任务" : "任务已完成");
		});
		api("getTaskNums", AUTH, q -> ok("获取新任务数成功", String.valueOf(tasks.values().stream()
				.filter(t -> t.assignees.contains(q.user) && t.task_status.equals("1001")).count())));
		api("saveTask", AUTH, q -> {
			Org o = org(q.s("org_id"));
			Member me = member(o.id, q.user);
			if (me == null || !me.status.equals("1002") || me.userType.equals("1003")) {
				throw fail("只有组织的创建者或管理员可以创建任务");
			}
			require(q.s("task_title"), "请输入任务标题");
			List<String> managers = ids(q.s("task_manager")), helpers = ids(q.s("task_helper"));
			if (managers.isEmpty()) throw fail("请选择负责人");
			for (String u : managers) if (!isJoined(o, u)) throw fail("所选负责人不是本组织成员");
			for (String u : helpers) if (!isJoined(o, u)) throw fail("所选协助人不是本组织成员");
			List<String> plates = new ArrayList<>();
			for (String id : ids(q.s("vehicle_ids"))) {
				Vehicle v = vehicles.get(id);
				if (v == null) throw notFound("车辆不存在");
				plates.add(v.vehicle_number);
			}
			String begin = q.s("task_begin_time"), end = q.s("task_end_time");
			if (!begin.isEmpty() && !end.isEmpty() && end.compareTo(begin) < 0) throw fail("结束时间不能早于开始时间");
			Task t = new Task();
			t.task_id = UUID.randomUUID().toString();
			t.org_id = o.id;
			t.task_title = q.s("task_title");
			t.task_content = q.s("task_content");
			t.task_manager = managers.stream().map(u -> userName(o.id, u)).collect(Collectors.joining(","));
			t.task_helper = helpers.stream().map(u -> userName(o.id, u)).collect(Collectors.joining(","));
			t.vehicle_nos = String.join(",", plates);
			t.task_begin_time = begin;
			t.task_end_time = end;
			t.task_status = "1001";
			t.update_time = now();
			t.assignees.addAll(managers);
			t.assignees.addAll(helpers);
			tasks.put(t.task_id, t);
			return ok("任务创建成功");
		});

		// organisations and contacts
		api("getOrgList", AUTH, q -> ok("获取组织信息成功", members.stream().filter(m -> m.login.equals(q.user))
				.map(m -> obj("org_id", m.orgId, "org_name", orgs.get(m.orgId).name, "status", m.status,
						"user_type", m.userType, "vehicle_list",
						m.status.equals("1002") ? orgVehicles(orgs.get(m.orgId)) : List.of()))
				.collect(Collectors.toList())));
		api("getOrgByNo", AUTH, q -> {
			String no = q.s("org_show_no").trim();
			require(no, "请输入组织编号");
			return ok("查询组织成功", orgs.values().stream().filter(o -> o.showNo.startsWith(no))
					.map(o -> obj("org_id", o.id, "org_name", o.name, "org_show_no", o.showNo))
					.collect(Collectors.toList()));
		});
		api("applyToCreateOrg", AUTH, q -> {
			String name = q.s("org_name").trim();
			require(name, "请输入组织名称");
			noMembership(q);
			if (orgs.values().stream().anyMatch(o -> o.name.equals(name))) throw fail("该组织名称已存在");
			Org o = new Org();
			o.id = UUID.randomUUID().toString();
			o.name = name;
			o.showNo = String.valueOf(++orgNo);
			o.creator = q.user;
			orgs.put(o.id, o);
			addMember(o.id, q.user, "1002", "1001", q.user); // approved at once, as an administrator would
			message(q.user, o, "1001", "组织审核通过", "您创建的" + name + "已通过审核，组织编号：" + o.showNo, null);
			return ok("组织创建成功，组织编号：" + o.showNo);
		});
		api("applyToJoinOrg", AUTH, q -> {
			Org o = org(q.s("org_id"));
			String name = q.s("user_name").trim();
			require(name, "请输入您的真实姓名");
			noMembership(q);
			addMember(o.id, q.user, "1003", "1003", name);
			message(o.creator, o, "3001", "加入申请", name + "（" + q.user + "）申请加入" + o.name, q.user);
			return ok("申请已提交，请等待审核");
		});
		api("cancelApplyOrg", AUTH, q -> {
			Member m = member(q.s("org_id"), q.user);
			if (m == null || !m.status.equals("1003")) throw notFound("没有待审核的申请");
			members.remove(m);
			messages.values().removeIf(x -> x.org_message_action.equals("3001") && q.user.equals(x.applicant)
					&& x.org_id.equals(m.orgId) && x.is_read.equals("N"));
			return ok("已取消申请");
		});
		api("orgOut", AUTH, q -> {
			Org o = org(q.s("org_id"));
			Member m = member(o.id, q.user);
			if (m == null) throw notFound("您不是该组织的成员");
			if (o.creator.equals(q.user)) throw fail("创建者不能退出组织，请解散组织");
			members.remove(m);
			return ok("已退出组织");
		});
		api("orgDelete", AUTH, q -> {
			Org o = org(q.s("org_id"));
			if (!o.creator.equals(q.user)) throw fail("只有创建者可以解散组织");
			orgs.remove(o.id);
			members.removeIf(m -> m.orgId.equals(o.id));
			return ok("组织已解散");
		});
		api("closeOrgVehicle", AUTH, q -> {
			Org o = org(q.s("org_id"));
			Member me = joined(q, o);
			Vehicle v = vehicles.get(q.s("vehicle_id"));
			if (v == null) throw notFound("车辆不存在");
			if (!v.owner.equals(q.user) && me.userType.equals("1003")) throw fail("无权操作该车辆");
			String op = q.s("operation_type");
			if (op.equals("1001")) o.blocked.add(v.vehicle_id);
			else if (op.equals("1002")) o.blocked.remove(v.vehicle_id);
			else throw fail("操作类型不正确");
			return ok(op.equals("1001") ? "车辆已禁行" : "车辆已解禁");
		});
		api("getContactList", AUTH, q -> contacts(q, false));
		api("getLeaderList", AUTH, q -> contacts(q, true));

		// organisation messages
		api("getOrgMessageList", AUTH, q -> {
			Set<String> actions = new LinkedHashSet<>(ids(q.s("org_message_action")));
			List<Msg> all = messages.values().stream()
					.filter(m -> m.to.equals(q.user) && (actions.isEmpty() || actions.contains(m.org_message_action)))
					.sorted(Comparator.comparingLong((Msg m) -> m.seq).reversed()).collect(Collectors.toList());
			int from = 0;
			String last = q.s("last_message_id");
			if (!last.isEmpty()) {
				Msg l = messages.get(last);
				if (l == null || !all.contains(l)) throw notFound("消息不存在");
				from = all.indexOf(l) + 1;
			}
			int n;
			try {
				n = Integer.parseInt(q.s("request_message_number").trim());
			} catch (NumberFormatException e) {
				n = 10;
			}
			List<Msg> page = all.subList(from, Math.min(all.size(), from + Math.max(n, 1)));
			for (Msg m : page) m.is_end = all.indexOf(m) == all.size() - 1 ? "Y" : "N";
			return ok("获取消息成功", page);
		});
		api("handleOrgMessage", AUTH, q -> {
			Msg m = messages.get(q.s("org_message_id"));
			if (m == null || !m.to.equals(q.user)) throw notFound("消息不存在");
			String handle = q.s("org_message_handle"), reply;
			Org o = orgs.get(m.org_id);
			if (handle.isEmpty()) {
				reply = "消息已读";
			} else if (handle.equals("200101") || handle.equals("200102")) {
				Member me = o == null ? null : member(o.id, q.user);
				if (!m.org_message_action.equals("2001")) throw fail("该消息不是邀请");
				if (me == null || !me.status.equals("1001")) throw fail("邀请已失效");
				if (handle.equals("200101")) me.status = "1002";
				else members.remove(me);
				reply = handle.equals("200101") ? "已加入" + o.name : "已拒绝邀请";
			} else if (handle.equals("300101") || handle.equals("300102")) {
				if (!m.org_message_action.equals("3001")) throw fail("该消息不是加入申请");
				Member a = o == null ? null : member(o.id, m.applicant);
				if (a == null || !a.status.equals("1003")) throw fail("该申请已处理或已撤销");
				Member me = member(o.id, q.user);
				if (me == null || !me.status.equals("1002") || me.userType.equals("1003")) throw fail("无权处理该申请");
				if (handle.equals("300101")) {
					a.status = "1002";
					message(a.login, o, "1001", "申请已通过", "您已成功加入" + o.name, null);
				} else {
					members.remove(a);
					message(a.login, o, "1001", "申请未通过", "您加入" + o.name + "的申请未通过", null);
				}
				reply = handle.equals("300101") ? "已同意申请" : "已拒绝申请";
			} else {
				throw fail("未知的操作");
			}
			m.is_read = "Y";
			return ok(reply);
		});
		api("getNewMsgNums", AUTH, q -> ok("获取新消息数成功", obj("com_msg_num", unread(q, "2001", "3001"),
				"msg_num", unread(q, "1001", "5001"))));

		// charging stations
		api("getChargingStation", ANON, this::stations);
	}

	private List<Oil> oilsOf(String vehicleId) {
		return oils.values().stream().filter(o -> o.vehicle_id.equals(vehicleId)).collect(Collectors.toList());
	}

	/** A task of the caller's (assigned to them), else 404. */
	private Task task(Req q) {
		Task t = tasks.get(q.s("task_id"));
		if (t == null || !t.assignees.contains(q.user)) throw notFound("任务不存在");
		return t;
	}

	private boolean isJoined(Org o, String login) {
		Member m = member(o.id, login);
		return m != null && m.status.equals("1002");
	}

	private void noMembership(Req q) {
		if (members.stream().anyMatch(m -> m.login.equals(q.user))) throw fail("您已加入或申请了其他组织");
	}

	private void addMember(String orgId, String login, String status, String userType, String userName) {
		Member m = new Member();
		m.orgId = orgId;
		m.login = login;
		m.status = status;
		m.userType = userType;
		m.userName = userName;
		members.add(m);
	}

	/** Vehicles of the org's joined members, less the blocked ones. */
	private List<String> orgVehicles(Org o) {
		return vehicles.values().stream().filter(v -> isJoined(o, v.owner) && !o.blocked.contains(v.vehicle_id))
				.map(v -> v.vehicle_id).collect(Collectors.toList());
	}

	/** Joined members (leaders only: user_type 1001/1002) as ContactOrg rows; user_id = login_name. */
	private Reply contacts(Req q, boolean leaders) {
		Org o = org(q.s("org_id"));
		joined(q, o);
		return ok("获取联系人成功", members.stream()
				.filter(m -> m.orgId.equals(o.id) && m.status.equals("1002") && (!leaders || !m.userType.equals("1003")))
				.map(m -> obj("user_id", m.login, "user_name", m.userName, "login_id", m.login, "type", 0))
				.collect(Collectors.toList()));
	}

	private String unread(Req q, String... actions) {
		List<String> a = List.of(actions);
		return String.valueOf(messages.values().stream()
				.filter(m -> m.to.equals(q.user) && m.is_read.equals("N") && a.contains(m.org_message_action)).count());
	}

	/** The data file's stations, nearest first, with the great-circle distance in km ("#.##"). */
	private Reply stations(Req q) {
		double lat = number(q.s("user_lat"), "纬度"), lng = number(q.s("user_lng"), "经度");
		List<Map<String, Object>> list = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray("stations")) {
			JsonObject s = e.getAsJsonObject();
			double sLat = s.get("station_lat").getAsDouble(), sLng = s.get("station_lng").getAsDouble();
			int columns = s.get("column_count").getAsInt(), occupied = s.get("occupy_number").getAsInt();
			int soon = s.get("upcoming_release").getAsInt();
			double dLat = Math.toRadians(sLat - lat), dLng = Math.toRadians(sLng - lng);
			double a = Math.pow(Math.sin(dLat / 2), 2)
					+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(sLat)) * Math.pow(Math.sin(dLng / 2), 2);
			double km = 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
			list.add(obj("station_id", s.get("station_id").getAsString(), "station_name", s.get("station_name").getAsString(),
					"station_status", columns > occupied ? 1001 : soon > 0 ? 1003 : 1002, "occupy_number", occupied,
					"column_count", columns, "idle_number", columns - occupied, "upcoming_release", soon,
					"station_lat", sLat, "station_lng", sLng, "station_distance", fmt(km), "km", km,
					"station_discount", s.get("station_discount").getAsString(), "occur_time", now()));
		}
		list.sort(Comparator.comparingDouble(m -> (Double) m.get("km")));
		list.forEach(m -> m.remove("km"));
		return ok("获取充电站成功", list);
	}
}
