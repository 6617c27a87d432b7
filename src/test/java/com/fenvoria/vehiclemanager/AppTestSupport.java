package com.fenvoria.vehiclemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import vmserver.BackendServer;

/**
 * Test helpers: the replacement server in-process (the app's base URL pointed at it), users on it,
 * direct calls to its API for fixtures and checks, and waiting for replies on the main looper.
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
		JsonObject token = api("login", "login_name", phone, "password", "123456").getAsJsonObject("data");
		VehicleManagerWebService.saveToken(token.get("access_token").getAsString());
		VehicleManagerWebService.saveLoginName(phone);
		VehicleManagerWebService.savePassword("123456");
		return phone;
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
}
