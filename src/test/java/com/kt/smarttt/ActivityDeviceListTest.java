/*
 * Robolectric tests of the device list screen. Creating it starts the download service, and a
 * completion broadcast makes it build one ViewPager page per stored device, with the navigation
 * title following the current page. Devices are written through DeviceManager before the
 * broadcast, so the static mDeviceMap is emptied before each test. A second test checks that a
 * stored device is still shown after 20 s when the download never completes, and that only a
 * logout broadcast sent by this application finishes the screen.
 */
package com.kt.smarttt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.smart.kt.DeviceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ActivityDeviceListTest {

	@Before
	public void clearDevices() {
		// mDeviceMap is static, so devices stored by one test would otherwise still be present in
		// the next.
		DeviceManager.mDeviceMap.clear();
	}

	/** A device as the 1249 reply carries it, stored the way DownloadDevService stores it. */
	private void storeDevice(String id, String name) throws Exception {
		new DeviceManager(RuntimeEnvironment.getApplication()).addDeviceFromJson(new JSONObject()
				.put("device_id", id).put("nick_name", name).put("battery", 80)
				.put("master_user", "13800000001").put("charge_service_time", 0)
				.put("longitude", 116.397128).put("latitude", 39.916527).put("device_state", 0)
				.put("type", 0).put("ssid", "home").put("online", 1)
				.put("alert_list", new JSONArray()).put("member_list", new JSONArray()));
	}

	@Test
	public void twoStoredDevicesShowTwoPagesTitledWithTheirNames() throws Exception {
		ActivityDeviceList list = Robolectric.buildActivity(ActivityDeviceList.class).setup().get();
		// Setup alone must start the download service and leave the adapter empty, since nothing
		// is stored yet.
		assertEquals("com.kt.smarttt.DOWNLOAD_DEV_SERVICE",
				shadowOf(list).getNextStartedService().getAction());
		assertEquals(0, list.mAdapter.getCount());

		storeDevice("100001", "前门");
		storeDevice("100002", "卧室窗");
		// Idling the main looper delivers the completion broadcast, after which the pager must
		// hold exactly the two records stored above.
		list.sendBroadcast(new Intent("com.kt.smarttt.download_dev_complete"));
		shadowOf(Looper.getMainLooper()).idle();

		ViewPager pager = (ViewPager) list.findViewById(R.id.device_pager);
		assertEquals(2, pager.getAdapter().getCount());
		// Titles go into a set because the test fixes which names the pages carry, not their
		// order, and each fragment's own title must match the adapter's.
		HashSet<String> titles = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			PlaceholderFragment page = (PlaceholderFragment) list.mAdapter.getItem(i);
			assertNotNull(page.getView());
			assertEquals(page.getTitle(), list.mAdapter.getPageTitle(i));
			titles.add(list.mAdapter.getPageTitle(i).toString());
		}
		HashSet<String> names = new HashSet<String>();
		names.add("前门");
		names.add("卧室窗");
		assertEquals(names, titles);

		// a later download refills the list with new pages, and those are the ones shown
		list.sendBroadcast(new Intent("com.kt.smarttt.download_dev_complete"));
		shadowOf(Looper.getMainLooper()).idle();
		// The same two records are reloaded, so the count stays two, and each new page must again
		// have a created view.
		assertEquals(2, pager.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			assertNotNull(list.mAdapter.getItem(i).getView());
		}

		TextView title = (TextView) list.findViewById(R.id.nav_title);
		// The navigation title shows page 0's title at first, and page 1's after an unanimated
		// switch and an idle.
		assertEquals(list.mAdapter.getPageTitle(0), title.getText().toString());
		pager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list.mAdapter.getPageTitle(1), title.getText().toString());
	}

	@Test
	public void logoutFromAnotherAppIsIgnoredAndAPauseKeepsTheFallback() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("user_center", 0).edit().putString("password", "secret1").commit();
		storeDevice("100001", "前门");
		ActivityController<ActivityDeviceList> c = Robolectric.buildActivity(ActivityDeviceList.class).setup();
		c.pause().resume(); // the download never ends: the device stored here is shown after 20 s
		// No download result ever arrives, so only the 20 s wait brings in the stored device, even
		// across the pause and resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(1, c.get().mAdapter.getCount());

		PackageInfo other = new PackageInfo();
		other.packageName = "org.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		// The installed package's context makes the logout broadcast come from org.other rather
		// than this application, and it must leave both the screen and the stored password
		// untouched.
		app.createPackageContext("org.other", 0).sendBroadcast(new Intent("com.kt.smarttt.logout"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(c.get().isFinishing());
		assertEquals("secret1", app.getSharedPreferences("user_center", 0).getString("password", null));
		app.sendBroadcast(new Intent("com.kt.smarttt.logout")); // the app's own
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
	}
}
