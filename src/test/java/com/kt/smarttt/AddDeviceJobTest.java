/*
 * Robolectric tests that drive adding a device from end to end. The add screen opens the config
 * screen, the typed Wi-Fi password starts the link, and GpsServiceTest.fix reports a position. The
 * bind answer from the server reached through standIn then either starts a download that brings
 * the device into the list, or shows an error dialog whose confirmation closes the screen. setUp
 * logs in and binds one device on the home network, and the error and rebind tests rely on it.
 */
package com.kt.smarttt;

import static com.kt.smarttt.DeviceDetailJobTest.text;
import static com.kt.smarttt.DeviceListJobsTest.download;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.smart.kt.Device;
import com.smart.kt.DeviceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.Collections;

/** Adding or reconfiguring a device (smart link stand-in, GPS fix, bind) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobTest {
	static final String PHONE = "13800000001";
	/**
	 * The same coordinates serve for the first bind and for every fix, so a bound device's
	 * longitude can be compared with LNG.
	 */
	static final double LNG = 116.404, LAT = 39.915;
	@Rule public StandIn standIn = new StandIn();
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Id of the device bound in setUp; the rebind test reconfigures it.
	 */
	String a;

	@Before
	public void oneDevice() throws Exception {
		standIn.logIn(PHONE, "secret1");
		a = standIn.bind(PHONE, "home", LNG, LAT);
		download(new Intent());
	}

	/** The phone is on this Wi-Fi. */
	private void onWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
		wifi.setConnectionInfo(info);
		wifi.setScanResults(Collections.emptyList()); // none yet, as on a phone (not null)
	}

	/** ActivityAddDevice's "next" opens the config screen with the extras it was given. */
	private ActivityDeviceConfig config(Intent addDevice) {
		ActivityAddDevice add = Robolectric.buildActivity(ActivityAddDevice.class, addDevice).setup().get();
		// Tapping next must finish the add screen, and the intent it started, with its extras,
		// then builds the config screen.
		add.findViewById(R.id.nav_right_text).performClick();
		assertTrue(add.isFinishing());
		return Robolectric.buildActivity(ActivityDeviceConfig.class, shadowOf(add).getNextStartedActivity()).setup().get();
	}

	/** Types the password, starts the smart link and lets GpsService take a fix the host reports. */
	private void connect(ActivityDeviceConfig c, String pwd) throws Exception {
		((EditText) c.findViewById(R.id.wifi_pwd)).setText(pwd);
		c.findViewById(R.id.next_btn).performClick();
		// The service start is awaited by polling, and its intent must ask for the position to be
		// saved.
		StandIn.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent gps = shadowOf(app).getNextStartedService();
		assertTrue(gps.getBooleanExtra("save_position", false));
		// GpsService broadcasts device.get_gps, the screen binds
		GpsServiceTest.fix(Robolectric.buildService(GpsService.class, gps).create().get(), gps, LNG, LAT);
	}

	/** After a bind answer, the download the screen starts brings the devices in. */
	private void bound(ActivityDeviceConfig c) throws Exception {
		StandIn.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals("com.kt.smarttt.DOWNLOAD_DEV_SERVICE", download.getAction());
		// While the download runs, the latest dialog must show the init_dev_state message.
		assertEquals(c.getString(R.string.init_dev_state), message());
		download(download);
	}

	private static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private void errorShown(ActivityDeviceConfig c, int message) throws Exception {
		String text = c.getString(message);
		StandIn.waitFor(() -> { // the screen's 5 s check after the answer
			// Each poll advances the main looper by one second, so the delayed check eventually
			// runs and its dialog can be matched by text.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && text.equals(message());
		});
		// Confirming the error dialog must close the config screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.isFinishing());
	}

	@Test
	public void newDeviceOnTheWifiIsBoundAtTheFixAndAppearsInTheList() throws Exception {
		standIn.server.command("join office");
		ActivityDeviceList list = Robolectric.buildActivity(ActivityDeviceList.class).setup().get();
		download(shadowOf(list).getNextStartedService());
		// The list starts with only the device bound in setUp.
		StandIn.waitFor(() -> list.mAdapter.getCount() == 1);
		onWifi("office");
		list.mRight.performClick();
		ActivityDeviceConfig c = config(shadowOf(list).getNextStartedActivity());
		// The config screen fills the SSID from the current Wi-Fi connection and leaves the
		// password empty for a network not used before.
		assertEquals("office", text(c, R.id.wifi_ssid));
		assertEquals("", text(c, R.id.wifi_pwd));
		connect(c, "wifipass1");
		bound(c);
		StandIn.waitFor(() -> list.mAdapter.getCount() == 2);
		// The second device's record carries the logged-in phone as master, the SSID from the
		// config screen and the fix longitude.
		Device added = new DeviceManager(app).getDevice("KT0002");
		assertEquals(PHONE, added.getMaster());
		assertEquals("office", added.getSsid());
		assertEquals(LNG, added.getLongitude(), 1e-6);
	}

	@Test
	public void unknownOrBoundDeviceShowsTheErrorAndThePasswordIsKeptPerSsid() throws Exception {
		onWifi("cafe");
		Intent add = new Intent(app, ActivityAddDevice.class);
		ActivityDeviceConfig c = config(add);
		connect(c, "cafepass1");
		errorShown(c, R.string.error_dev_not_recognized);

		// Reopening with the same intent shows the password typed for cafe even though that
		// attempt failed.
		c = config(add);
		assertEquals("cafepass1", text(c, R.id.wifi_pwd));
		((EditText) c.findViewById(R.id.wifi_ssid)).setText("home");
		// With the SSID field changed to home, the same flow must end in the already-bound error.
		connect(c, "homepass1");
		errorShown(c, R.string.error_dev_already_bind);
		onWifi("home");
		// Back on the home network the config screen recalls homepass1, so passwords are kept per
		// SSID, and the failed attempts added no device.
		assertEquals("homepass1", text(config(add), R.id.wifi_pwd));
		assertEquals(1, new DeviceManager(app).getDeviceCount());
	}

	@Test
	public void rebindFromTheDetailScreenKeepsTheDeviceId() throws Exception {
		onWifi("home2");
		// The reconfig and id extras are carried through both screens, so the bind updates device
		// a instead of adding another one.
		ActivityDeviceConfig c = config(new Intent(app, ActivityAddDevice.class).putExtra("reconfig", true).putExtra("id", a));
		connect(c, "home2pass");
		bound(c);
		assertEquals(1, new DeviceManager(app).getDeviceCount());
		assertEquals("home2", new DeviceManager(app).getDevice(a).getSsid());
	}
}
