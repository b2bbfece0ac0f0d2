/*
 * A JUnit rule around AppServer. Before each test it clears DeviceManager's static device map and
 * starts the server, and after the test it stops the server. Requests go through the app's own
 * SendThread, run on the test thread, so call has the reply as soon as run() returns. register
 * asks for an SMS code and registers with it, logIn also stores the credentials, and bind makes a
 * device join a Wi-Fi before binding it.
 */
package com.kt.smarttt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.smart.kt.DeviceManager;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/** Test rule: runs the server stand-in for one test and talks to it through the app's SendThread. */
public class StandIn extends ExternalResource {
	public AppServer server;

	@Override
	protected void before() throws Throwable {
		DeviceManager.mDeviceMap.clear(); // static: kept from test to test
		server = AppServer.start();
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** One request as the app sends it; returns the reply's data. */
	public JSONObject call(int cmd, JSONObject data) throws Exception {
		SendThread t = new SendThread();
		t.setMsg(null, new JSONObject().put("command", cmd).put("data", data).toString());
		// run() rather than start(): the request runs on this thread, so mResult is filled when
		// the call returns.
		t.run();
		// mResult is the whole reply, and only its data object is returned, so a reply without
		// data throws JSONException.
		return new JSONObject(t.mResult).getJSONObject("data");
	}

	/** A device joins the Wi-Fi and the phone binds it there (the stand-in stores 0 for no position); returns its id. */
	public String bind(String phone, String ssid, double longitude, double latitude) throws Exception {
		server.command("join " + ssid);
		// 0x4C9 binds the device, and the reply's data carries the id the server gave it.
		return call(0x4C9, new JSONObject().put("phone_number", phone).put("ssid", ssid)
				.put("longitude", longitude).put("latitude", latitude)).getString("device_id");
	}

	public void register(String phone, String password) throws Exception {
		// 1247 asks for the SMS code, and 1218 registers with the code read back from the server;
		// user_mac is sent as a single space.
		call(1247, new JSONObject().put("phone_number", phone));
		call(1218, new JSONObject().put("phone_number", phone).put("password", password)
				.put("identify_code", server.smsCode(phone)).put("user_mac", " "));
	}

	/** Registers the number and stores it as ActivityLogin does after a successful log-in. */
	public void logIn(String phone, String password) throws Exception {
		register(phone, password);
		RuntimeEnvironment.getApplication().getSharedPreferences("user_center", Context.MODE_PRIVATE).edit()
				.putString("phone_number", phone).putString("password", password).commit();
	}

	/** Runs the main looper until the condition holds (network replies arrive from other threads). */
	public static void waitFor(Condition c) throws Exception {
		// Polls every 20 ms for up to 15 s, idling the main looper each turn so posted callbacks
		// run before the check. An exception from the condition ends the wait at once.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 15 s");
			}
			Thread.sleep(20);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}
}
