/*
 * Robolectric tests of the alert time screen and the alert list on the device page. setUp creates
 * two alerts on the server and downloads them, times() sets both time pickers by dragging their
 * wheels, and saved() waits for the screen to finish with result 100 and a success toast. The
 * tests add and change alerts and compare the server's alert_list, the device page rows and the
 * stored Alert. They also check that invalid or overlapping times are refused with a toast, and
 * that leaving with unsaved changes asks whether to save.
 */
package com.kt.smarttt;

import static com.kt.smarttt.DeviceDetailJobTest.A;
import static com.kt.smarttt.DeviceDetailJobTest.ok;
import static com.kt.smarttt.DeviceDetailJobTest.text;
import static com.kt.smarttt.DeviceListJobsTest.download;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.*;

import com.smart.kt.DeviceManager;
import com.smart.kt.view.PickerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AlertSettingJobTest {
	@Rule
	public StandIn standIn = new StandIn();
	Context ctx = RuntimeEnvironment.getApplication();
	String id;

	/** A's device with the alerts 08:00-09:00 and 20:00-21:00 (notify, Mon-Fri), downloaded to A's phone. */
	@Before
	public void setUp() throws Exception {
		standIn.logIn(A, "secret1");
		id = standIn.bind(A, "home", 0, 0);
		// Each string gives a begin and an end: for "20:00:00 21", substring(0, 8) is 20:00:00,
		// and substring(9) plus :00:00 is 21:00:00. The 20:00 alert is sent first, so it comes
		// first in the server's list.
		for (String t : new String[] { "20:00:00 21", "08:00:00 09" }) {
			standIn.call(1233, new JSONObject().put("phone_number", A).put("device_id", id).put("alert_begin",
					t.substring(0, 8)).put("alert_end", t.substring(9) + ":00:00").put("weeks", "0111110"));
		}
		download(new Intent());
	}

	<T extends Activity> T open(Class<T> c, Intent i) {
		// setClass makes any intent, including one captured from another activity, target the
		// wanted class, and device_id is always added.
		return Robolectric.buildActivity(c, i.setClass(ctx, c).putExtra("device_id", id)).setup().get();
	}

	/** Drags each wheel up until it shows the wanted value, as a finger would. */
	static void times(ActivityAlertSetting a, String... hhmm) {
		int[] wheels = { R.id.hour_pv, R.id.minute_pv };
		// k runs over start hour, start minute, end hour and end minute: k < 2 picks the start
		// picker and k % 2 picks the wheel, so k = 3 is the end picker's minute wheel.
		for (int k = 0; k < 4; k++) {
			PickerView v = (PickerView) a.findViewById(k < 2 ? R.id.time_picker_start : R.id.time_picker_end)
					.findViewById(wheels[k % 2]);
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			float y = 0;
			// Each move lowers y by another 2, dragging upward, until the wheel's current value
			// equals the wanted text.
			while (!hhmm[k].equals(v.getCurrentValue())) {
				v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, y -= 2, 0));
			}
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, y, 0));
		}
	}

	JSONArray onServer() throws Exception {
		return standIn.call(1248, new JSONObject().put("phone_number", A)).getJSONArray("device_info")
				.getJSONObject(0).getJSONArray("alert_list");
	}

	void saved(ActivityAlertSetting a) throws Exception {
		StandIn.waitFor(a::isFinishing);
		assertEquals(100, shadowOf(a).getResultCode());
		assertEquals(ctx.getString(R.string.success), ShadowToast.getTextOfLatestToast());
	}

	static String row(ListView l, int i, int field) {
		return text(l.getAdapter().getView(i, null, l), field);
	}

	@Test
	public void addAnAlertThenTheDevicePageListsItInOrder() throws Exception {
		ActivityAlertSetting a = open(ActivityAlertSetting.class, new Intent()); // as the device page's "+"
		times(a, "12", "00", "13", "30");
		assertEquals("12:00:00 ~ 13:30:00", text(a, R.id.alert_time));
		for (int box : new int[] { R.id.checkbox_1, R.id.checkbox_7, R.id.phone_alert, R.id.at_home_switch }) {
			a.findViewById(box).performClick();
		}
		assertEquals(ctx.getResources().getColor(R.color.ktblue), ((TextView) a.findViewById(R.id.text_1)).getCurrentTextColor());
		a.findViewById(R.id.save_alert_type).performClick();
		saved(a);
		// Server entry 2 is the new alert, after the two from setUp. Boxes 1 and 7, the phone
		// alert and the at-home switch must give weeks 1100000, alert_type 3 and
		// not_disturb_at_home 1.
		assertEquals("{\"alert_begin\":\"12:00:00\",\"alert_end\":\"13:30:00\",\"alert_type\":3,"
				+ "\"not_disturb_at_home\":1,\"weeks\":\"1100000\"}", onServer().getJSONObject(2).toString());

		ListView l = (ListView) open(ActivityDeviceDetail.class, new Intent()).findViewById(R.id.alert_time_list);
		// The device page sorts its rows by start time (08:00, 12:00, 20:00), so the new alert is
		// row 1.
		assertEquals("12:00:00 ~ 13:30:00", row(l, 1, R.id.time));
		assertEquals("电话和通知提醒", row(l, 1, R.id.type));
		DeviceManager.mDeviceMap.clear();
		com.smart.kt.Alert stored = new DeviceManager(ctx).getDevice(id).getAlertTime("12:00:00 ~ 13:30:00");
		assertEquals("1100000", stored.getWeek());
		assertEquals(1, stored.getNotDisturb());
	}

	@Test
	public void changeAnAlertFromTheDevicePageAndItIsListedInOrder() throws Exception {
		ActivityDeviceDetail d = open(ActivityDeviceDetail.class, new Intent());
		ListView l = (ListView) d.findViewById(R.id.alert_time_list);
		// Row 0 is the 08:00 alert; clicking it starts the alert screen for a result, and that
		// intent opens the screen here.
		l.performItemClick(null, 0, 0);
		Intent i = shadowOf(d).getNextStartedActivityForResult().intent;
		ActivityAlertSetting a = open(ActivityAlertSetting.class, i);
		assertEquals("08:00:00 ~ 09:00:00", text(a, R.id.alert_time));
		assertTrue(((CheckBox) a.findViewById(R.id.checkbox_5)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.checkbox_6)).isChecked());
		times(a, "22", "00", "00", "00");
		// An end of 00:00 is shown as 24:00:00, while the stored key checked below keeps 00:00:00.
		assertEquals("22:00:00 ~ 24:00:00", text(a, R.id.alert_time));
		a.findViewById(R.id.save_alert_type).performClick();
		saved(a);
		// There are still two alerts on the server: the edit replaced the 08:00 one, and the new
		// one follows 20:00.
		assertEquals(2, onServer().length());
		assertEquals("22:00:00", onServer().getJSONObject(1).getString("alert_begin"));

		shadowOf(d).receiveResult(i, 100, null);
		assertEquals("20:00:00 ~ 21:00:00", row(l, 0, R.id.time));
		assertEquals("22:00:00 ~ 24:00:00", row(l, 1, R.id.time));
		DeviceManager.mDeviceMap.clear();
		assertNull(new DeviceManager(ctx).getDevice(id).getAlertTime("08:00:00 ~ 09:00:00"));
		assertEquals("0111110", new DeviceManager(ctx).getDevice(id).getAlertTime("22:00:00 ~ 00:00:00").getWeek());
	}

	@Test
	public void badTimesAreRefusedBeforeSending() throws Exception {
		standIn.call(1233, new JSONObject().put("phone_number", A).put("device_id", id).put("alert_begin", "23:30:00")
				.put("alert_end", "00:00:00").put("weeks", "1111111")); // to midnight
		download(new Intent());
		ActivityAlertSetting a = open(ActivityAlertSetting.class, new Intent());
		// With 23:30-00:00 added, the new alert screen's label shows the all_day string before any
		// wheel is moved.
		assertEquals(ctx.getString(R.string.all_day), text(a, R.id.alert_time));
		// Existing alerts are 08:00-09:00, 20:00-21:00 and 23:30-00:00. An end before the start
		// and an end equal to the start each have their own message. 00:00-00:00 is expected to
		// conflict rather than count as equal, and 19:00-00:00 overlaps both evening alerts.
		Object[][] cases = { { "10", "30", "09", "30", R.string.error_alert_smaller },
				{ "10", "30", "10", "30", R.string.error_alert_equals }, { "08", "30", "10", "00", R.string.time_conflict },
				{ "07", "30", "20", "30", R.string.time_conflict }, { "00", "00", "00", "00", R.string.time_conflict },
				{ "23", "40", "23", "50", R.string.time_conflict }, { "19", "00", "00", "00", R.string.time_conflict } };
		for (Object[] c : cases) {
			times(a, (String) c[0], (String) c[1], (String) c[2], (String) c[3]);
			a.findViewById(R.id.save_alert_type).performClick();
			assertEquals(ctx.getString((Integer) c[4]), ShadowToast.getTextOfLatestToast());
		}
		assertFalse(a.isFinishing());
		assertEquals(3, onServer().length());
	}

	static void back(ActivityAlertSetting a) {
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backWithChangesAsksToSave() throws Exception {
		Intent i = new Intent().putExtra("alert_key", "20:00:00 ~ 21:00:00");
		ActivityAlertSetting a = open(ActivityAlertSetting.class, i);
		back(a); // unchanged: just leaves
		assertTrue(a.isFinishing());
		for (String week : new String[] { null, "" }) { // none stored: shown as no day, unchanged too
			// Setting the week to null and then to empty on the record from getDevice must still
			// let the screen close without a dialog.
			new DeviceManager(ctx).getDevice(id).getAlertTime("08:00:00 ~ 09:00:00").setWeek(week);
			ActivityAlertSetting b = open(ActivityAlertSetting.class, new Intent().putExtra("alert_key", "08:00:00 ~ 09:00:00"));
			b.findViewById(R.id.nav_left).performClick();
			assertTrue(b.isFinishing());
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		for (boolean save : new boolean[] { false, true }) {
			a = open(ActivityAlertSetting.class, i);
			// Unchecking via not_alert clears the message box, which counts as a change, so both
			// ways of leaving must keep the screen open and ask the save question.
			a.findViewById(R.id.not_alert).performClick();
			assertFalse(((CheckBox) a.findViewById(R.id.msg_alert)).isChecked());
			if (save) {
				a.findViewById(R.id.nav_left).performClick();
			} else {
				back(a);
			}
			assertFalse(a.isFinishing());
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("您已修改提醒设置，是否保存设置？", shadowOf(dlg).getMessage());
			if (save) {
				ok(dlg);
				saved(a);
			} else {
				dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				StandIn.waitFor(a::isFinishing);
			}
			// Declining leaves the 20:00 alert first on the server with type 0. Saving puts the
			// edited alert second with type 2, and the local copy also has type 2.
			assertEquals(save ? 2 : 0, onServer().getJSONObject(save ? 1 : 0).getInt("alert_type"));
		}
		assertEquals(2, new DeviceManager(ctx).getDevice(id).getAlertTime("20:00:00 ~ 21:00:00").getAlarmType());
	}
}
