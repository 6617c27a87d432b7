/*
 * Runs VehicleManagerWebService calls against the server from AppTestSupport.server() and records
 * each listener callback as one line in got. reply() waits for the next line and removes it,
 * pairing each call with its callback in order. Registration is chained inside sendRegisterCode's
 * onSuccess, because it needs the code the server sent, which it reads back with lastCode. The
 * timeout test points the base URL at a socket that never answers, then calls server() again.
 */
package com.fenvoria.vehiclemanager.webservice;

import static com.fenvoria.vehiclemanager.AppTestSupport.api;
import static com.fenvoria.vehiclemanager.AppTestSupport.newPhone;
import static com.fenvoria.vehiclemanager.AppTestSupport.server;
import static com.fenvoria.vehiclemanager.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.VehicleInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The client's rules through VehicleManagerWebService against the replacement server: code 200 to
 * onSuccess, 401 to onTokenExpired, other codes to onError with the server's message, a timeout to onError
 * with 408; login stores the credentials and logout clears them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceRulesTest {

	/** The callbacks received, one line each. */
	private final List<String> got = new ArrayList<String>();

	@Before
	public void setUp() {
		// Each test starts with server() so that its requests have a server to reach.
		server();
	}

	@Test
	public void successLoginStoresCredentialsAndLogoutClearsThem() {
		// A fresh number, so registration succeeds; in the error test a fresh number was never
		// registered, which gives the 400 reply.
		String phone = newPhone();
		VehicleManagerWebService.sendRegisterCode(phone, "register", new SendRegisterCodeListener() {
			public void onSuccess(String code, String msg) {
				// lastCode returns the code the server issued to this phone for the "register"
				// purpose.
				VehicleManagerWebService.register(phone, "123456", server().lastCode(phone, "register"),
						new RegisterListener() {
							public void onSuccess(String code, String msg) {
								got.add(code + " " + msg);
							}

							public void onError(String code, String msg) {
								got.add(code + " " + msg);
							}
						});
			}

			public void onError(String code, String msg) {
				got.add(code + " " + msg);
			}
		});
		// The chained callbacks leave one line, the register result.
		assertEquals("200 注册成功", reply());
		VehicleManagerWebService.login(phone, "123456", login());
		assertEquals("200 登录成功", reply());
		assertFalse(VehicleManagerWebService.getToken().isEmpty());
		assertEquals(phone, VehicleManagerWebService.getLoginName());
		assertEquals("123456", VehicleManagerWebService.getPassword());
		// Adds a vehicle on the server without going through the client, so the vehicle list has a
		// known plate.
		api("saveVehicles", "vehicle_id", UUID.randomUUID().toString(), "vehicle_number_type", "1002",
				"vehicle_number", "京B12345");
		assertEquals("200 [京B12345]", vehicles());

		VehicleManagerWebService.logout(new LogoutListener() {
			public void onSuccess(String code, String msg) {
				// Only the code is recorded here, so the expected reply is a bare "200".
				got.add(code);
			}

			public void onError(String code, String msg) {
				got.add(code + " " + msg);
			}
		});
		assertEquals("200", reply());
		assertEquals("", VehicleManagerWebService.getToken());
		assertEquals("", VehicleManagerWebService.getLoginName());
		assertEquals("", VehicleManagerWebService.getPassword());
	}

	@Test
	public void expiredTokenReachesOnTokenExpired() {
		VehicleManagerWebService.saveToken("expired");
		// A token the server rejects ends in onTokenExpired, not in onError.
		assertEquals("expired", vehicles());
	}

	@Test
	public void serverErrorReachesOnErrorWithItsMessage() {
		VehicleManagerWebService.login(newPhone(), "123456", login());
		assertEquals("400 用户名或密码错误", reply());
		// A failed login stores no token.
		assertEquals("", VehicleManagerWebService.getToken());
	}

	@Test
	public void timeoutReachesOnErrorWith408() throws Exception {
		// The socket is never accepted: the connection waits in the backlog and gets no reply, so
		// the request runs out of time.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// This property points the client at the silent socket.
			System.setProperty("vehiclemanager.baseUrl", "http://127.0.0.1:" + silent.getLocalPort());
			assertEquals(HttpStatus.REQUEST_TIMEOUT, vehicles().split(" ")[0]);
		} finally {
			// server() runs again afterwards for the tests that follow.
			server();
		}
	}

	/** getVehicleList's reply: "200 [plates]", "expired", or "code msg". */
	private String vehicles() {
		VehicleManagerWebService.getVehicleList(new GetVehicleListListener() {
			public void onTokenExpired() {
				got.add("expired");
			}

			public void onSuccess(String code, String msg, List<VehicleInfo> data) {
				List<String> plates = new ArrayList<String>();
				for (VehicleInfo v : data) {
					plates.add(v.getVehicle_number());
				}
				// The plates list prints as "[plate, ...]", which gives replies such as "200
				// [京B12345]".
				got.add(code + " " + plates);
			}

			public void onError(String code, String msg) {
				got.add(code + " " + msg);
			}
		});
		return reply();
	}

	private LoginListener login() {
		return new LoginListener() {
			public void onSuccess(String code, String msg, AccessToken data) {
				got.add(code + " " + msg);
			}

			public void onError(String code, String msg) {
				got.add(code + " " + msg);
			}
		};
	}

	/** Waits for the next callback and returns it. */
	private String reply() {
		// Blocks until a callback has added a line.
		waitUntil(() -> !got.isEmpty());
		// Removing the line means the next reply() waits for the next callback.
		return got.remove(0);
	}
}
