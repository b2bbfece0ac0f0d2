/*
 * Covers the user-centre screens: navigation from ActivityUserCenter, the update check against a
 * release published on the server, and logout. It also covers the settings switches and the
 * preferences other screens read, feedback loading and sending, and the about and help pages.
 * Server-backed tests log in PHONE through the StandIn rule and wait on toasts or started
 * services, because replies arrive on other threads. next comes from DeviceListJobsTest and prefs
 * from AccountJobsTest.
 */
package com.kt.smarttt;

import static com.kt.smarttt.AccountJobsTest.prefs;
import static com.kt.smarttt.DeviceListJobsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kt.smarttt.pattern.UnlockGesturePasswordActivity;
import com.kt.smarttt.pattern.view.LockPatternView.Cell;
import com.smart.kt.DeviceManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserCenterJobsTest {
	private static final String PHONE = "13800000016";

	@Rule
	public StandIn standIn = new StandIn();

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void userCenterOpensItsScreensAndTheShop() {
		Activity a = Robolectric.buildActivity(ActivityUserCenter.class).setup().get();
		assertEquals("1.0", ((TextView) a.findViewById(R.id.version_text)).getText().toString());
		int[] ids = { R.id.setting_layout, R.id.feedback_layout, R.id.about_us_layout, R.id.help_layout };
		Class<?>[] screens = { ActivitySettings.class, ActivityFeedback.class, ActivityAbout.class, ActivityHelp.class };
		for (int i = 0; i < ids.length; i++) {
			click(a, ids[i]);
			assertEquals(screens[i].getName(), next(a));
		}

		// With no activity that can view an http link, the click starts nothing and shows an error
		// toast instead.
		click(a, R.id.device_shop_layout); // no browser installed
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(a.getString(R.string.error_browser_not_found), ShadowToast.getTextOfLatestToast());

		// Registers an activity with a VIEW filter for the http scheme and the DEFAULT category,
		// which implicit intents need to resolve. The same click then starts it.
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(new ComponentName("web.example", "Browser"));
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addDataScheme("http");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(new ComponentName("web.example", "Browser"), f);
		click(a, R.id.device_shop_layout);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.shop.example", view.getDataString());
	}

	@Test
	public void updateCheckStartsTheDownloadOnlyForANewerVersion() throws Exception {
		standIn.logIn(PHONE, "secret1");
		Context app = RuntimeEnvironment.getApplication();
		// The installed version is set to 1.9. The first check finds no release, so it shows
		// no_new_version and starts no service.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
		Activity a = Robolectric.buildActivity(ActivityUserCenter.class).setup().get();
		click(a, R.id.update_layout); // the stand-in has no release yet
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(a.getString(R.string.no_new_version), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedService());

		// Release 9.9 is newer, so the check starts DownloadVersion with the release's url and
		// notes as extras.
		standIn.server.command("release 9.9 http://app.example/a.apk 新功能；修复");
		click(a, R.id.update_layout);
		Intent[] started = new Intent[1];
		StandIn.waitFor(() -> (started[0] = shadowOf(a).getNextStartedService()) != null);
		assertEquals(DownloadVersion.class.getName(), started[0].getComponent().getClassName());
		assertEquals("http://app.example/a.apk", started[0].getStringExtra("url"));
		assertEquals("新功能；修复", started[0].getStringExtra("msg"));
		// As strings "1.10" sorts before "1.9", so this passes only if the check compares the
		// numeric parts and finds 10 greater than 9.
		standIn.server.command("release 1.10 http://app.example/b.apk"); // numerically newer than 1.9
		click(a, R.id.update_layout);
		StandIn.waitFor(() -> (started[0] = shadowOf(a).getNextStartedService()) != null);
		assertEquals("http://app.example/b.apk", started[0].getStringExtra("url"));
	}

	@Test
	public void logoutClearsPasswordLockAndDevices() throws Exception {
		standIn.logIn(PHONE, "secret1");
		standIn.bind(PHONE, "home", 1.0, 2.0);
		DeviceManager dm = new DeviceManager(RuntimeEnvironment.getApplication());
		// 1248 returns PHONE's devices, and adding the first one gives logout a device to clear.
		dm.addDeviceFromJson(standIn.call(1248, new JSONObject().put("phone_number", PHONE))
				.getJSONArray("device_info").getJSONObject(0));
		// A saved gesture pattern, so that logout's clearing of it can be seen.
		App.getInstance().getLockPatternUtils().saveLockPattern(List.of(Cell.of(0, 0), Cell.of(1, 1)));
		List<Intent> got = new ArrayList<>();
		// Counts logout broadcasts, and exactly one must arrive.
		RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, new IntentFilter("com.kt.smarttt.logout"));

		Activity a = Robolectric.buildActivity(ActivityUserCenter.class).setup().get();
		click(a, R.id.logout_btn);
		StandIn.waitFor(a::isFinishing);
		assertEquals(ActivityLogin.class.getName(), next(a));
		// Logout removes the password but keeps the stored phone number.
		assertNull(prefs().getString("password", null));
		assertEquals(PHONE, prefs().getString("phone_number", null));
		assertFalse(App.getInstance().getLockPatternUtils().savedPatternExists());
		assertTrue(dm.getDeviceIdList().isEmpty());
		assertEquals(1, got.size());
		assertEquals(a.getString(R.string.success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsSwitchesAreSavedAndRead() {
		Activity s = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		CheckBox ring = (CheckBox) s.findViewById(R.id.ring_switch);
		CheckBox vibrate = (CheckBox) s.findViewById(R.id.vibrate_switch);
		CheckBox gesture = (CheckBox) s.findViewById(R.id.gesture_switch);
		// The defaults are ring off and gesture on; vibrate's default is not checked.
		assertFalse(ring.isChecked());
		assertTrue(gesture.isChecked());
		ring.performClick();
		vibrate.performClick();
		gesture.performClick();
		// the names NotificationService and ActivityGuide read
		assertTrue(prefs().getBoolean("alert_ring", false));
		assertTrue(prefs().getBoolean("alert_vibrate", false));
		assertFalse(prefs().getBoolean("pattern_setting", true));
		Activity again = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.ring_switch)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.gesture_switch)).isChecked());

		// With the guide already seen, a password stored and the gesture lock just switched off,
		// ActivityGuide must open ActivityDeviceList after two seconds of looper time.
		prefs().edit().putBoolean("start_guide", true).putString("password", "secret1").commit();
		Activity guide = Robolectric.buildActivity(ActivityGuide.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ActivityDeviceList.class.getName(), next(guide));

		click(s, R.id.change_pwd);
		assertEquals(ActivityChangePwd.class.getName(), next(s));
		click(s, R.id.change_pattern);
		Intent change = shadowOf(s).getNextStartedActivity();
		assertEquals(UnlockGesturePasswordActivity.class.getName(), change.getComponent().getClassName());
		assertTrue(change.getBooleanExtra("change_pattern", false));
	}

	/**
	 * Builds each row with getView instead of reading ListView children, so rows are read even
	 * when they are not laid out.
	 */
	private static List<String> shown(ListView list) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			l.add(((TextView) v.findViewById(R.id.content)).getText().toString());
		}
		return l;
	}

	@Test
	public void feedbackLoadsSortedAndSends() throws Exception {
		standIn.logIn(PHONE, "secret1");
		// 0x502 sends PHONE's feedback, and the reply command adds the server's answer. The load
		// must show both, oldest first.
		standIn.call(0x502, new JSONObject().put("phone_number", PHONE).put("conversation", "门磁不响"));
		standIn.server.command("reply " + PHONE + " 请检查电池");
		Activity f = Robolectric.buildActivity(ActivityFeedback.class).setup().get();
		ListView list = (ListView) f.findViewById(R.id.msg_list);
		StandIn.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(List.of("门磁不响", "请检查电池"), shown(list));
		((ActivityFeedback) f).handleResultOfServer("{\"command\":1285,\"data\":{\"feedback_list\":["
				+ "{\"conversation\":\"晚\",\"user_mark\":0,\"date_time\":\"2000-01-02 00:00:00\"},"
				+ "{\"conversation\":\"早\",\"user_mark\":1,\"date_time\":\"2000-01-01 00:00:00\"}]}}");
		assertEquals(List.of("早", "晚", "门磁不响", "请检查电池"), shown(list)); // a reply out of order is sorted in

		click(f, R.id.send); // empty text
		assertEquals("信息内容不能为空，请重新输入", ShadowToast.getTextOfLatestToast());
		((ActivityFeedback) f).handleResultOfServer("{\"command\":1283,\"data\":{\"status\":2}}"); // no message for it

		((EditText) f.findViewById(R.id.msg)).setText("好了");
		// Ten seconds of looper time pass. The load's time-out would fire now if its reply had not
		// already ended it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// While the test holds the server object's lock the send gets no reply, so after six more
		// seconds dialog 10 must be showing. The reply arrives once the lock is released.
		synchronized (standIn.server) { // no reply yet: the load's time-out, due now, was ended by its reply
			click(f, R.id.send);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			assertTrue(shadowOf(f).getDialogById(10).isShowing());
		}
		// Five rows: the four already shown plus the sent text, which is added last; the input box
		// is then cleared.
		StandIn.waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("好了", shown(list).get(4));
		assertEquals("", ((EditText) f.findViewById(R.id.msg)).getText().toString());
		assertEquals(f.getString(R.string.success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutCallsAndBrowsesHelpFoldsAnswers() {
		Activity about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		click(about, R.id.tel_id);
		Intent call = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The phone link uses ACTION_CALL with a tel: URI.
		assertEquals("tel:4001234567", call.getDataString());
		click(about, R.id.web_id);
		assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());

		Activity help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		int[] q = { R.id.q1_id, R.id.q2_id, R.id.q3_id, R.id.q4_id, R.id.q5_id, R.id.q6_id, R.id.q7_id, R.id.q8_id };
		int[] ans = { R.id.a1_id, R.id.a2_id, R.id.a3_id, R.id.a4_id, R.id.a5_id, R.id.a6_id, R.id.a7_id, R.id.a8_id };
		// Each of the eight questions toggles its own answer: hidden at first, shown after one
		// click, hidden again after a second click.
		for (int i = 0; i < q.length; i++) {
			View answer = help.findViewById(ans[i]);
			assertEquals(View.GONE, answer.getVisibility());
			click(help, q[i]);
			assertEquals(View.VISIBLE, answer.getVisibility());
			click(help, q[i]);
			assertEquals(View.GONE, answer.getVisibility());
		}
	}
}
