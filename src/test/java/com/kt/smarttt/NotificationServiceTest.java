/*
 * Drives NotificationService against the AppServer that the StandIn rule starts. Each test binds
 * and shares devices through direct requests and fills the local database with download. It then
 * starts the service and waits until a heartbeat reaches the server, which shows when a pushed
 * message lands on exactly one phone. Server commands such as state and msg then push to this
 * phone. The tests check the broadcasts, notifications, dialogs, toasts and database rows the
 * service produces. logIn runs before each test, so PHONE has stored credentials and OTHER exists;
 * stop destroys any started service so its timers do not outlive the test.
 */
package com.kt.smarttt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;

import com.smart.kt.DataEncode;
import com.smart.kt.DatabaseHelper;
import com.smart.kt.DeviceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	/**
	 * PHONE is the phone in use. OTHER is a second registered account that acts as master or
	 * member in shares.
	 */
	private static final String PHONE = "13800000001", OTHER = "13800000002";

	@Rule
	public StandIn standIn = new StandIn();
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<NotificationService> service;

	@Before
	public void logIn() throws Exception {
		standIn.logIn(PHONE, "secret1");
		standIn.register(OTHER, "secret2");
	}

	@After
	public void stop() {
		// Null when a test never started the service, or after the first test destroys it itself
		// and sets it to null.
		if (service != null) {
			service.destroy();
		}
	}

	/**
	 * pairs alternates key and value, so an odd length throws at pairs[i + 1]. For example,
	 * call(1248, "phone_number", PHONE) sends the data {"phone_number": PHONE}.
	 */
	private JSONObject call(int cmd, Object... pairs) throws Exception {
		JSONObject d = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			d.put((String) pairs[i], pairs[i + 1]);
		}
		return standIn.call(cmd, d);
	}

	/** Shares the master's device with the member, who accepts. */
	private void share(String master, String member, String id) throws Exception {
		// 1240 asks for the share, and 1270 with status 1 is the member's accepting answer. Both
		// go straight to the server, not through the service.
		call(1240, "master_number", master, "member_number", member, "device_id", id);
		call(1270, "member_number", member, "status", 1, "master_number", master, "device_id", id);
	}

	private void download() throws Exception {
		// Fetches PHONE's device list from the server and adds each entry to DeviceManager, so the
		// service has local devices to update.
		JSONArray list = call(1248, "phone_number", PHONE).getJSONArray("device_info");
		for (int i = 0; i < list.length(); i++) {
			new DeviceManager(app).addDeviceFromJson(list.getJSONObject(i));
		}
	}

	/** True once a heartbeat has reached the stand-in: it can push (a message) to the phone. */
	private boolean reached() {
		// Only a phone whose heartbeat the server has seen gets the push. The reply prefix
		// "message pushed to 1 " therefore proves this service is connected, and the same push is
		// what the first test later expects to see as a dialog.
		return standIn.server.command("msg 明天维护").startsWith("message pushed to 1 ");
	}

	private void start() throws Exception {
		// create() then startCommand() runs the service's start path. The wait then polls for up
		// to 15 s until the first heartbeat arrives.
		service = Robolectric.buildService(NotificationService.class, new Intent("com.kt.smarttt.NOTI_SERVICE"))
				.create().startCommand(0, 1);
		StandIn.waitFor(this::reached);
	}

	/** The device reports a state; the stand-in pushes it to this phone (the only one with a heartbeat). */
	private Intent state(String id, int state) throws Exception {
		// "pushed to 1 of" means exactly one of the device's users received the state, and the
		// only connected phone is this one.
		String r = standIn.server.command("state " + id + " " + state);
		assertTrue(r, r.contains("pushed to 1 of"));
		return waitForBroadcast("com.kt.smarttt.device_state_change");
	}

	private Intent waitForBroadcast(String action) throws Exception {
		final Intent[] found = new Intent[1];
		StandIn.waitFor(() -> {
			// The last match is kept, so when the action was broadcast several times the newest
			// intent is returned.
			for (Intent i : shadowOf(app).getBroadcastIntents()) {
				found[0] = action.equals(i.getAction()) ? i : found[0];
			}
			return found[0] != null;
		});
		// Cleared so that the next wait cannot match a broadcast left over from an earlier step.
		shadowOf(app).clearBroadcastIntents();
		return found[0];
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	private Notification notification() {
		// Every notification checked in these tests is read under id 1, so each new post replaces
		// the one before.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private List<String> rows(String table, String id, int col) {
		DatabaseHelper db = new DatabaseHelper(app);
		// The caller picks the column: column 2 of device_member is compared with member numbers,
		// while device_table rows are only counted.
		Cursor c = db.query(table, id);
		List<String> l = new ArrayList<>();
		while (c.moveToNext()) {
			l.add(c.getString(col));
		}
		c.close();
		db.close();
		return l;
	}

	@Test
	public void heartbeatOnceLoggedInThenMessagesShowAndLocationIsAskedEveryMinute() throws Exception {
		// With no stored password the service must start no heartbeat, which the first assertFalse
		// checks.
		app.getSharedPreferences("user_center", Context.MODE_PRIVATE).edit().remove("password").commit();
		service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(reached()); // no password: no heartbeat
		app.getSharedPreferences("user_center", Context.MODE_PRIVATE).edit().putString("password", "secret1").commit();
		PackageInfo other = new PackageInfo();
		other.packageName = "org.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		// A broadcast sent from another package's context must not start the heartbeat. The
		// one-second sleep gives a wrongly started one time to reach the server.
		app.createPackageContext("org.other", 0).sendBroadcast(new Intent("com.kt.smarttt.start_heart_beat"));
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000);
		assertFalse(reached()); // another app's broadcast starts no heartbeat
		// The same action sent from the app's own context does start the heartbeat, and the pushed
		// text must then appear in a dialog.
		app.sendBroadcast(new Intent("com.kt.smarttt.start_heart_beat")); // as the log-in does
		StandIn.waitFor(() -> reached() && "明天维护".equals(message()));
		// Advancing the main looper clock by a minute must start GpsService.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(GpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		service.destroy(); // no more location requests
		service = null;
		// After destroy, two more minutes of looper time start no service, so the repeating
		// location request ends with the service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deviceStateBroadcastsAndNotifiesOnlyInAlertTimeWithTheSettingsSound() throws Exception {
		// All three devices are bound at the same Wi-Fi and position. Command 1233 then gives
		// alert times to midnight and alerting only, so quiet has none.
		String alerting = standIn.bind(PHONE, "home", 116.4, 39.9), quiet = standIn.bind(PHONE, "office", 116.4, 39.9);
		String midnight = standIn.bind(PHONE, "shop", 116.4, 39.9);
		call(1233, "phone_number", PHONE, "device_id", midnight, "alert_begin", "00:00:01", "alert_end", "00:00:00",
				"alert_type", 0, "not_disturb_at_home", 0, "weeks", "1111111"); // till midnight, every day
		call(1233, "phone_number", PHONE, "device_id", alerting, "alert_begin", "00:00:00", "alert_end", "00:00:00",
				"alert_type", 0, "not_disturb_at_home", 0, "weeks", "1111111"); // all day, every day
		download();
		// Ring is off and vibrate is on, so the first notifications carry only DEFAULT_VIBRATE.
		app.getSharedPreferences("user_center", Context.MODE_PRIVATE).edit()
				.putBoolean("alert_ring", false).putBoolean("alert_vibrate", true).commit();
		start();

		// quiet has no alert time, so its state is broadcast and stored, but no notification is
		// posted.
		Intent change = state(quiet, 1);
		assertEquals(quiet, change.getStringExtra("dev_id"));
		assertEquals(1, change.getIntExtra("dev_state", -1));
		assertEquals(1, change.getIntExtra("online", -1));
		assertTrue(change.hasExtra("time"));
		assertEquals(1, new DeviceManager(app).getDevice(quiet).getState());
		assertNull(notification());

		state(alerting, 1);
		assertEquals(app.getString(R.string.alert_dev_open), notification().tickerText.toString());
		assertEquals(Notification.DEFAULT_VIBRATE, notification().defaults);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		state(midnight, 1);
		assertEquals(app.getString(R.string.alert_dev_open), notification().tickerText.toString());

		app.getSharedPreferences("user_center", Context.MODE_PRIVATE).edit().putBoolean("alert_ring", true).commit();
		// With alert_ring now true, the defaults gain DEFAULT_SOUND. The dialog names the device
		// by its id without the first two characters.
		state(quiet, 2); // switched off: notified whatever the alert time, and a dialog
		assertEquals("您的设备已关机，请您查看！", notification().tickerText.toString());
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification().defaults);
		StandIn.waitFor(() -> message().contains("门磁" + quiet.substring(2)));
	}

	@Test
	public void shareRequestDialogAnswersThroughDownloadDevService() throws Exception {
		String id = standIn.bind(OTHER, "home", 116.4, 39.9);
		start();
		// Sends the share request twice, answering positive and then negative. Each round must
		// wait for a dialog different from the one shown before.
		for (int answer : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(1, call(1240, "master_number", OTHER, "member_number", PHONE, "device_id", id).getInt("status"));
			StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			assertEquals(app.getString(R.string.share_dev_request, OTHER), message());
			ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = shadowOf(app).getNextStartedService();
			assertEquals("com.kt.smarttt.DOWNLOAD_DEV_SERVICE", i.getAction());
			assertTrue(i.getBooleanExtra("share_accept", false));
			// Accepting maps to accept_result 1 and refusing to 0. Both answers go to the download
			// service, not straight to the server.
			assertEquals(answer == AlertDialog.BUTTON_POSITIVE ? 1 : 0, i.getIntExtra("accept_result", -1));
			assertEquals(OTHER, i.getStringExtra("master"));
			assertEquals(id, i.getStringExtra("device_id"));
		}
	}

	@Test
	public void shareResultAndMemberPushesChangeTheDatabase() throws Exception {
		String mine = standIn.bind(PHONE, "home", 116.4, 39.9);
		String cancelled = standIn.bind(OTHER, "office", 116.4, 39.9), unbound = standIn.bind(OTHER, "shop", 116.4, 39.9);
		// PHONE becomes a member of two of OTHER's devices, and download stores them locally
		// alongside mine.
		share(OTHER, PHONE, cancelled);
		share(OTHER, PHONE, unbound);
		download();
		start();

		// Here PHONE is the master of mine, so the accept result is pushed to this phone, which
		// must add OTHER to mine's members and show the success toast.
		share(PHONE, OTHER, mine); // the stand-in pushes the result to this phone, the master
		waitForBroadcast("com.kt.smarttt.member_change");
		assertTrue(rows("device_member", mine, 2).contains(OTHER));
		StandIn.waitFor(() -> app.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
		// A 1241 push with status 3 is encoded as the server would send it and handed straight to
		// handleMessage.
		byte[] b = DataEncode.encode("{\"command\":1241,\"data\":{\"status\":3}}").getBytes();
		service.get().handleMessage(new DatagramPacket(b, b.length)); // another status: no text, and no crash

		// 0x4F0 removes OTHER from mine's members, and the push must delete that local member row.
		call(0x4F0, "device_id", mine, "phone_number", PHONE, "member_number", OTHER); // the member left
		StandIn.waitFor(() -> !rows("device_member", mine, 2).contains(OTHER));

		// 1259 is sent by OTHER, the master, to cancel PHONE's share of cancelled. The push must
		// broadcast DEVICE_CHANGE and delete the local device row.
		call(1259, "phone_number", OTHER, "client_number", PHONE, "device_id", cancelled);
		waitForBroadcast("com.kt.smarttt.DEVICE_CHANGE");
		assertTrue(rows("device_table", cancelled, 1).isEmpty());

		// 0x4E9 unbinds unbound for its master. This phone must drop that device while keeping
		// mine.
		call(0x4E9, "device_id", unbound, "phone_number", OTHER);
		StandIn.waitFor(() -> rows("device_table", unbound, 1).isEmpty());
		assertFalse(rows("device_table", mine, 1).isEmpty());
	}

	@Test
	public void forgotToCloseShowsTheDeviceAndLoginElsewhereLogsOut() throws Exception {
		String id = standIn.bind(PHONE, "home", 116.4, 39.9);
		share(PHONE, OTHER, id);
		download();
		start();
		state(id, 1);
		// The status report comes from OTHER, a member. The master's phone must show the
		// forget-close dialog and the notification together.
		call(1252, "phone_number", OTHER, "status_list", new JSONArray().put(new JSONObject()
				.put("device_id", id).put("user_status", 7))); // the member left with the door open
		String text = app.getString(R.string.forget_close, "门磁" + id.substring(2));
		StandIn.waitFor(() -> text.equals(message()) && notification() != null);
		assertEquals(app.getString(R.string.forget_close_dev), notification().tickerText.toString());

		// Two log-ins of PHONE with different user_mac values: the second counts as another phone,
		// so this service must broadcast logout and show the toast.
		call(1220, "phone_number", PHONE, "password", "secret1", "user_mac", "aa:aa");
		call(1220, "phone_number", PHONE, "password", "secret1", "user_mac", "bb:bb"); // another phone
		waitForBroadcast("com.kt.smarttt.logout");
		StandIn.waitFor(() -> app.getString(R.string.error_accout_in_other_dev).equals(ShadowToast.getTextOfLatestToast()));
	}
}
