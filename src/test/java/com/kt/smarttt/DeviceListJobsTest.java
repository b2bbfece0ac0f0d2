/*
 * Robolectric tests that drive ActivityDeviceList, DownloadDevService and the share answer against
 * the StandIn rule's server. Every test starts from twoDevices, which logs in, binds two devices
 * with different state and battery, and gives the first one two alerts. openList starts the
 * activity, runs the download service that the activity started by calling download on that
 * intent, and waits until both device pages are resumed. Commands typed with
 * standIn.server.command change what the next 3 s poll or the next download sees.
 * DeviceManager.mDeviceMap is cleared before some reads, so those values cannot come from the
 * static map.
 */
package com.kt.smarttt;

import static com.kt.smarttt.DeviceDetailJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.smart.kt.Device;
import com.smart.kt.DeviceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The device list and the device download against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListJobsTest {
	/**
	 * The master account: every device and alert set up here belongs to it, and getMaster is
	 * checked against it.
	 */
	static final String PHONE = "13800000001";
	@Rule public StandIn standIn = new StandIn();
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Device ids returned by bind in twoDevices; they also give the default device names, 门磁
	 * followed by the id from index 2 on.
	 */
	String a, b;

	@Before
	public void twoDevices() throws Exception {
		standIn.logIn(PHONE, "secret1");
		a = standIn.bind(PHONE, "home", 116.397128, 39.916527);
		b = standIn.bind(PHONE, "office", 116.397128, 39.916527);
		// State 1 for a and 0 for b give the open and closed texts the first test expects, and b's
		// battery of 15 raises the first low-battery dialog.
		standIn.server.command("state " + a + " 1");
		standIn.server.command("state " + b + " 0");
		standIn.server.command("battery " + b + " 15");
		// The two alerts for a are added 22:00 first, so the alert list showing 08:00 on top
		// proves the page orders them and does not keep insertion order.
		for (String[] t : new String[][] {{"22:00:00", "23:00:00"}, {"08:00:00", "09:00:00"}}) {
			standIn.call(1233, new JSONObject().put("phone_number", PHONE).put("device_id", a)
					.put("alert_begin", t[0]).put("alert_end", t[1]).put("alert_type", 1)
					.put("not_disturb_at_home", 0).put("weeks", "1111111"));
		}
	}

	/** Runs the download service on the given intent, as its worker thread would. */
	static void download(Intent started) {
		// create() only builds the service, and calling onHandleIntent directly runs the whole
		// download on the test thread, so it has finished when this returns.
		Robolectric.buildService(DownloadDevService.class, started).create().get().onHandleIntent(started);
	}

	private ActivityDeviceList openList() throws Exception {
		ActivityDeviceList list = Robolectric.buildActivity(ActivityDeviceList.class).setup().get();
		// Robolectric records started services but does not run them, so the intent the activity
		// started is taken and run here.
		download(shadowOf(list).getNextStartedService());
		// The tests read the pages' views, so the wait covers each fragment being resumed as well
		// as the adapter holding both pages.
		StandIn.waitFor(() -> list.mAdapter.getCount() == 2 && page(list, a).isResumed()
				&& page(list, b).isResumed());
		return list;
	}

	static PlaceholderFragment page(ActivityDeviceList list, String id) {
		// Looks the fragment up by device id, not by position; get() throws if no page holds the
		// id.
		return (PlaceholderFragment) list.mFragmentList.stream()
				.filter(f -> id.equals(((PlaceholderFragment) f).getDeviceId())).findFirst().get();
	}

	/** The next 3 s poll brings the state typed on the stand-in to the page. */
	private void poll(ActivityDeviceList list, String id, String state) throws Exception {
		// idleFor moves the paused main looper's clock 3 s ahead so the delayed poll runs; waitFor
		// then allows for the reply to land later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		StandIn.waitFor(() -> state.equals(text(page(list, id).getView(), R.id.dev_state_text)));
	}

	@Test
	public void pagesShowTheDownloadedDevicesAndFollowTheirStates() throws Exception {
		ActivityDeviceList list = openList();
		View pa = page(list, a).getView(), pb = page(list, b).getView();
		// The title follows the current page: item 0's title at start, item 1's after
		// setCurrentItem(1).
		assertEquals(((PlaceholderFragment) list.mAdapter.getItem(0)).getTitle(), list.mTitle.getText().toString());
		assertEquals(View.VISIBLE, list.findViewById(R.id.img_2).getVisibility());
		list.mViewPager.setCurrentItem(1);
		assertEquals(((PlaceholderFragment) list.mAdapter.getItem(1)).getTitle(), list.mTitle.getText().toString());
		assertEquals("门已打开", text(pa, R.id.dev_state_text));
		assertEquals("门已关闭", text(pb, R.id.dev_state_text));
		// Only b, whose battery was set to 15, shows a battery view; no battery level was ever set
		// for a.
		assertEquals(View.GONE, pa.findViewById(R.id.battery).getVisibility());
		assertEquals(View.VISIBLE, pb.findViewById(R.id.battery).getVisibility());

		// The expected text is built from the same resource with b's name and level, so only the
		// arguments are under test.
		String lowText = list.getString(R.string.low_battery_text, "门磁0002", 15);
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& lowText.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Dismissing this dialog makes the next low-battery dialog the latest one, so the wait
		// below cannot match the old one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		standIn.server.command("battery " + a + " 7"); // another device: its own name and level
		String lowA = list.getString(R.string.low_battery_text, "门磁" + a.substring(2), 7);
		// Level 7 on a reaches the app only through the next 3 s poll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		StandIn.waitFor(() -> lowA.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog low = ShadowAlertDialog.getLatestAlertDialog();
		low.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		standIn.server.command("state " + b + " 2");
		poll(list, b, "设备已关机");
		standIn.server.command("online " + a + " 0");
		poll(list, a, "设备离线");
		assertFalse(low.isShowing()); // still low, but shown once

		DeviceManager.mDeviceMap.clear(); // the database holds what was downloaded
		Device d = new DeviceManager(app).getDevice(a);
		// Both alerts from setup and the master were stored by the download.
		assertEquals(2, d.getAllAlert().size());
		assertEquals(PHONE, d.getMaster());
	}

	@Test
	public void swipedAlertIsDeletedOnTheServerAndInTheDatabase() throws Exception {
		ActivityDeviceList list = openList();
		View pa = page(list, a).getView();
		ListView alerts = (ListView) pa.findViewById(R.id.alert_list);
		assertEquals("08:00:00 ~ 09:00:00", text(alerts.getChildAt(0), R.id.time));
		assertEquals("22:00:00 ~ 23:00:00", text(alerts.getChildAt(1), R.id.time));
		// swipeLeft drags across on-screen child 1, the 22:00 alert, and returns that row's delete
		// button.
		View delete = HistoryJobTest.swipeLeft(alerts, 1);
		synchronized (standIn.server) { // pressed again before the reply
			for (int i = 0; i < 2; i++) {
				delete.performClick();
				// Runs what the click posted on the main looper before the second press.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// The list drops to one alert although delete was pressed twice.
		StandIn.waitFor(() -> alerts.getCount() == 1);
		assertEquals("08:00:00 ~ 09:00:00", text(alerts.getChildAt(0), R.id.time));
		DeviceManager.mDeviceMap.clear();
		assertEquals(1, new DeviceManager(app).getDevice(a).getAllAlert().size());
		download(new Intent()); // the stand-in's list has lost it too
		assertEquals("[08:00:00 ~ 09:00:00]", new DeviceManager(app).getDevice(a).getAlertList().toString());

		// peekNextStartedActivity leaves the intent in place, so next can still consume it below.
		pa.findViewById(R.id.alert_add_layout).performClick();
		assertEquals(a, shadowOf(list).peekNextStartedActivity().getStringExtra("device_id"));
		assertEquals(ActivityAlertSetting.class.getName(), next(list));
		// mLeft and mRight are the title bar buttons, each starting its own activity.
		list.mLeft.performClick();
		assertEquals(ActivityUserCenter.class.getName(), next(list));
		list.mRight.performClick();
		assertEquals(ActivityAddDevice.class.getName(), next(list));

		DeviceManager.mDeviceMap.clear(); // the page outlives its cached device
		// Deleting must still work with the map cleared, and it removes the last alert.
		HistoryJobTest.swipeLeft(alerts, 0).performClick();
		StandIn.waitFor(() -> alerts.getCount() == 0);
	}

	static String next(Activity a) {
		// getNextStartedActivity consumes the intent, so each call returns the activity started
		// after the one before; it throws if none was started.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void downloadStoresDevicesBroadcastsAndStartsANewerVersionOnly() throws Exception {
		// Version 9.9 counts as newer, so the download starts DownloadVersion with the url and the
		// remaining text, kept verbatim with its full-width semicolon.
		standIn.server.command("release 9.9 http://app.example/a.apk 修复；提速");
		download(new Intent());
		assertEquals(2, new DeviceManager(app).getDeviceCount());
		// Index 0 is the first broadcast sent in this test, the download's completion.
		assertEquals("com.kt.smarttt.download_dev_complete", shadowOf(app).getBroadcastIntents().get(0).getAction());
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(DownloadVersion.class.getName(), update.getComponent().getClassName());
		assertEquals("http://app.example/a.apk", update.getStringExtra("url"));
		assertEquals("修复；提速", update.getStringExtra("msg"));

		// 1.0 is not newer, so no update service is started.
		standIn.server.command("release 1.0 http://app.example/a.apk");
		download(new Intent());
		assertNull(shadowOf(app).getNextStartedService());
		// With the installed version at 1.9, 1.10 must win by comparing part by part (10 against
		// 9), not as the decimal 1.1 against 1.9.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
		standIn.server.command("release 1.10 http://app.example/a.apk"); // numerically newer
		download(new Intent());
		assertEquals(DownloadVersion.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** The answer NotificationService hands to the service after a share request. */
	private Intent answer(int accept) {
		return new Intent().putExtra("share_accept", true)
				.putExtra("accept_result", accept).putExtra("master", PHONE).putExtra("device_id", a);
	}

	@Test
	public void shareAnswerReachesTheServerAndAnAcceptDownloadsTheDevice() throws Exception {
		String member = "13900000002";
		// The member logs in, so the share answer and the download run as the member while the
		// device stays the master's.
		standIn.logIn(member, "secret2");
		JSONObject share = new JSONObject().put("master_number", PHONE).put("member_number", member).put("device_id", a);
		standIn.call(1240, share);
		// Answer 0 declines: nothing is stored for the member.
		download(answer(0));
		assertEquals(0, new DeviceManager(app).getDeviceCount());
		assertEquals(1, standIn.call(1240, share).getInt("status")); // asked again: not a member

		download(answer(1));
		assertEquals(1, new DeviceManager(app).getDeviceCount());
		assertEquals(PHONE, new DeviceManager(app).getDevice(a).getMaster());
		assertEquals(4, standIn.call(1240, share).getInt("status")); // now a member
	}
}
