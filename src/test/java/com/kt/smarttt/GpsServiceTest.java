/*
 * Robolectric tests of GpsService. For each intent the service waits for one location fix,
 * compares it with the bound device's position, and then saves and reports a home state,
 * broadcasts the position or sends a forgot-to-close notice. bindDevice binds one device, fetches
 * its record from the server and stores it as the download does. fix runs onHandleIntent on its
 * own thread, waits until the service has registered a location listener, simulates one fix and
 * waits for the thread to end. Results are read back from DeviceManager, the app's broadcasts and
 * the server's history.
 */
package com.kt.smarttt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.core.AMapLocException;
import com.smart.kt.DeviceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {
	private static final String PHONE = "13800000001";
	private static final double LNG = 116.397128, LAT = 39.916527;
	private static final double M100 = 0.0009; // degrees of latitude: about 100 m

	@Rule
	public StandIn standIn = new StandIn();
	private final Application app = RuntimeEnvironment.getApplication();
	private String id;
	private GpsService service;

	/** A device bound at (LNG, LAT) and stored as the device download stores it. */
	@Before
	public void bindDevice() throws Exception {
		standIn.logIn(PHONE, "secret1");
		id = standIn.bind(PHONE, "home", LNG, LAT);
		JSONArray list = standIn.call(1248, new JSONObject().put("phone_number", PHONE)).getJSONArray("device_info");
		new DeviceManager(app).addDeviceFromJson(list.getJSONObject(0));
		service = Robolectric.buildService(GpsService.class).create().get();
	}

	/** One intent on a worker thread as the IntentService runs it, and one host fix once it listens. */
	static void fix(GpsService service, Intent i, double lng, double lat) throws Exception {
		// onHandleIntent waits for a fix, so it runs on its own thread while this one supplies the
		// fix.
		Thread worker = new Thread(() -> service.onHandleIntent(i));
		worker.start();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// A fix simulated before a listener is registered would reach no one.
		StandIn.waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		shadowOf(lm).simulateLocation(l);
		StandIn.waitFor(() -> !worker.isAlive());
	}

	/** A fix at lat (a test's intents share the service); the service stops listening. */
	private void fixAt(double lat, boolean savePosition) throws Exception {
		fix(service, new Intent(app, GpsService.class).putExtra("save_position", savePosition), LNG, lat);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// After one fix the service has removed its listener again.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	private int homeState() {
		return new DeviceManager(app).getDevice(id).getHomeState(app);
	}

	private Intent broadcast(String action) {
		// Returns the first broadcast with the action, or null if none was sent.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	/** The user's reports that reached the stand-in, newest first, as the history shows them. */
	private JSONArray reports() throws Exception {
		return standIn.call(0x4D6, new JSONObject().put("phone_number", PHONE).put("device_id", id)
				.put("start_time", "0000-00-00 00:00:00")).getJSONArray("history");
	}

	@Test
	public void fixNearTheDeviceSavesHomeReportsItAndHandsOnThePosition() throws Exception {
		// 100 m away counts as home: state 8, reported under the master's phone, and with
		// save_position set the fix is broadcast as get_gps.
		fixAt(LAT + M100, true);
		assertEquals(8, homeState());
		JSONObject report = reports().getJSONObject(0);
		assertEquals(8, report.getInt("status"));
		assertEquals(PHONE, report.getString("phone_number"));
		Intent gps = broadcast("com.kt.smarttt.device.get_gps");
		assertEquals(LAT + M100, gps.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(LNG, gps.getDoubleExtra("longitude", 0), 1e-9);
		assertNull(broadcast("com.kt.smarttt.forgot_close"));
	}

	@Test
	public void leavingWhileTheDeviceIsOpenBroadcastsForgotToClose() throws Exception {
		// Device open (state 1) and the phone 300 m away: state 7, and forgot_close names the
		// device in quotes; without save_position there is no get_gps broadcast.
		standIn.server.command("state " + id + " 1");
		fixAt(LAT + 3 * M100, false);
		assertEquals(7, homeState());
		assertEquals(7, reports().getJSONObject(0).getInt("status"));
		assertEquals("\"门磁" + id.substring(2) + "\"", broadcast("com.kt.smarttt.forgot_close").getStringExtra("name"));
		assertNull(broadcast("com.kt.smarttt.device.get_gps"));
	}

	@Test
	public void undecidedOrUnchangedStateIsNeitherSavedNorReported() throws Exception {
		fixAt(LAT + 2 * M100, false); // 200 m: between 180 and 210 m
		// The state stays 0, its value before any save.
		assertEquals(0, homeState());
		// The fix at distance 0 saves 8 and reports once; the next near fix finds 8 already, so
		// only one report exists.
		fixAt(LAT, false);
		fixAt(LAT + M100, false); // home again: nothing changed
		assertEquals(8, homeState());
		assertEquals(1, reports().length());
	}

	@Test
	public void failedFixOrUnansweredReportEndsTheWait() throws Exception {
		Thread worker = new Thread(() -> service.onHandleIntent(new Intent()));
		worker.start();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		StandIn.waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// onLocationChanged is fed directly with a location whose getAMapException is non-null,
		// and the service still ends and drops its listener.
		service.onLocationChanged(new AMapLocation(new Location(LocationManager.NETWORK_PROVIDER)) {
			@Override
			public AMapLocException getAMapException() {
				return new AMapLocException(12); // no signal
			}
		});
		StandIn.waitFor(() -> !worker.isAlive());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertEquals(0, homeState());

		standIn.server.stop(); // a change to report, and no server to answer
		fixAt(LAT + M100, false);
		// The state is saved even though the report got no answer.
		assertEquals(8, homeState());
	}
}
