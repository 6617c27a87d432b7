package com.fenvoria.vehiclemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.internal.telephony.ISms;
import com.android.volley.RequestQueue;

import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import vmserver.BackendServer;

/**
 * Test helpers: the replacement server in-process (the app's base URL pointed at it), users on it,
 * direct calls to its API for fixtures and checks, waiting for replies on the main looper, and the
 * phone's media scan and address book.
 */
public final class AppTestSupport {

	private static BackendServer server;
	private static long phones = System.nanoTime() % 10000000L;

	private AppTestSupport() {
	}

	public static synchronized BackendServer server() {
		if (server == null) {
			server = BackendServer.start("127.0.0.1", 0);
		}
		System.setProperty("vehiclemanager.baseUrl", server.baseUrl());
		return server;
	}

	/** A phone number no other test has used. */
	public static synchronized String newPhone() {
		return String.format("139%08d", ++phones % 100000000L);
	}

	/** Registers a new user on the server; returns the phone (the login name). Password "123456". */
	public static String newUser() {
		String phone = newPhone();
		api("sendRegisterCode", "mobile_number", phone, "purpose", "register");
		api("register", "mobile_number", phone, "password", "123456",
				"validate_code", server().lastCode(phone, "register"));
		return phone;
	}

	/** A new user, logged in through the app's web-service client (token, name and password stored). */
	public static String loggedInUser() {
		String phone = newUser();
		logIn(phone);
		return phone;
	}

	/** Logs the app's web-service client in as phone (password 123456). */
	public static void logIn(String phone) {
		JsonObject token = api("login", "login_name", phone, "password", "123456").getAsJsonObject("data");
		VehicleManagerWebService.saveToken(token.get("access_token").getAsString());
		VehicleManagerWebService.saveLoginName(phone);
		VehicleManagerWebService.savePassword("123456");
	}

	/** POSTs to /api/method with the stored token; fails unless the server answers code 200. */
	public static JsonObject api(String method, String... fields) {
		JsonObject reply = call(method, fields);
		assertEquals(method + ": " + reply.get("msg"), "200", reply.get("code").getAsString());
		return reply;
	}

	/** POSTs to /api/method with the stored token and returns the reply, whatever its code. */
	public static JsonObject call(String method, String... fields) {
		JsonObject body = new JsonObject();
		body.addProperty("token", VehicleManagerWebService.getToken());
		for (int i = 0; i < fields.length; i += 2) {
			body.addProperty(fields[i], fields[i + 1]);
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/api/" + method).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until cond holds (replies arrive from Volley's threads); fails after 10 s. */
	public static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Drops the requests still under way, so that no reply reaches the next test's screens. */
	public static void cancelRequests() {
		((RequestQueue) field(VehicleManagerWebService.class, null, "sQueue")).cancelAll(r -> true);
	}

	/** A private field's value (of o, or static with o null) that the code keeps to itself. */
	public static Object field(Class<?> c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The media store's scan, which Android calls for a camera intent with a file Uri (targetSdk 22):
	 * answers with the file's own Uri, so the camera writes to that file.
	 */
	public static class MediaScan extends Provider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
	}

	/** The phone's address book: two numbers with their names. */
	public static class Contacts extends Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { "李雷", "13800000001" });
			c.addRow(new Object[] { "韩梅梅", "13800000002" });
			return c;
		}
	}

	/** The phone's SMS service, which Robolectric lacks and SmsManager.divideMessage asks for its subscription. */
	public static void smsService() {
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
	}

	/** A content provider that holds nothing. */
	public abstract static class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
