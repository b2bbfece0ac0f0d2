/*
 * Robolectric tests of the device detail page for a device bound by A, shared with B and C and
 * given two alerts. open() builds the page and waits until the member strip is filled, and
 * onServer() asks the server for a phone's devices. toastAfter() runs an action and waits for a
 * given toast. The tests check the shown fields and member remarks, refused and accepted renames,
 * and a type change that is saved, then undone when the server refuses. They also check that
 * deleting as a member or unbinding as master removes the device locally and on the server.
 */
package com.kt.smarttt;

import static com.kt.smarttt.DeviceListJobsTest.download;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.smart.kt.DeviceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailJobTest {
	static final String A = "13800000001", B = "13800000002", C = "13800000003";
	@Rule
	public StandIn standIn = new StandIn();
	Context ctx = RuntimeEnvironment.getApplication();
	String id;
	ActivityDeviceDetail a;

	/** A binds a device, shares it with B and C (both accept), sets two alerts; A's phone downloads. */
	@Before
	public void setUp() throws Exception {
		standIn.logIn(A, "secret1");
		id = standIn.bind(A, "home", 0, 0);
		// After this command the page's cell line is expected to show 7 remaining phone alerts.
		standIn.server.command("calls KT0001 7");
		for (String m : new String[] { B, C }) {
			standIn.register(m, "secret2");
			standIn.call(1240, new JSONObject().put("master_number", A).put("member_number", m).put("device_id", id));
			standIn.call(1270, new JSONObject().put("member_number", m).put("status", 1).put("master_number", A)
					.put("device_id", id));
		}
		for (String t : new String[] { "20", "08" }) {
			standIn.call(1233, new JSONObject().put("phone_number", A).put("device_id", id).put("alert_begin", t + ":00:00")
					.put("alert_end", t + ":30:00").put("alert_type", 1).put("weeks", "0111110"));
		}
		download(new Intent());
	}

	/** Opens the detail page (a) and waits for its member strip; returns the strip's row. */
	ViewGroup open() throws Exception {
		a = Robolectric.buildActivity(ActivityDeviceDetail.class,
				new Intent(ctx, ActivityDeviceDetail.class).putExtra("device_id", id)).setup().get();
		ViewGroup strip = (ViewGroup) a.findViewById(R.id.id_horizontalScrollView);
		// The strip fills after setup, so the wait needs both its row and at least one member view
		// inside that row.
		StandIn.waitFor(() -> strip.getChildCount() > 0 && ((ViewGroup) strip.getChildAt(0)).getChildCount() > 0);
		return (ViewGroup) strip.getChildAt(0);
	}

	static String text(Object o, int id) {
		// Works on an activity through its decor view, or on any view such as a list row built by
		// getView.
		View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted to the main looper before the caller checks the
		// outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	JSONArray onServer(String phone) throws Exception {
		return standIn.call(1248, new JSONObject().put("phone_number", phone)).getJSONArray("device_info");
	}

	void toastAfter(Runnable r, int resId) throws Exception {
		// Resetting first keeps an earlier toast with the same text from ending the wait.
		ShadowToast.reset();
		r.run();
		StandIn.waitFor(() -> ctx.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void showsTheDeviceAndItsPeopleAndStoresARemark() throws Exception {
		ViewGroup row = open();
		assertEquals("门磁0001", text(a, R.id.nick_name_text));
		assertEquals("剩余电量：100%", text(a, R.id.battery_title));
		assertEquals("home", text(a, R.id.ssid_text));
		assertEquals(R.id.radio_door, ((RadioGroup) a.findViewById(R.id.position_group)).getCheckedRadioButtonId());
		assertEquals("剩余电话提醒：7次", text(a, R.id.cell));
		a.findViewById(R.id.alert_layout).performClick();
		ListView l = (ListView) a.findViewById(R.id.alert_time_list);
		assertEquals(2, l.getCount());
		// Rows are ordered by start time, although the 20:00 alert was created first.
		assertEquals("08:00:00 ~ 08:30:00", text(l.getAdapter().getView(0, null, l), R.id.time));
		assertEquals("20:00:00 ~ 20:30:00", text(l.getAdapter().getView(1, null, l), R.id.time));
		assertEquals("电话提醒", text(l.getAdapter().getView(1, null, l), R.id.type));

		// Four cells: A, marked as master, at 0, C at 2, and at 3 a cell that opens the share
		// screen.
		assertEquals(4, row.getChildCount());
		assertEquals("0001", text(row.getChildAt(0), R.id.member_name));
		assertTrue(row.getChildAt(0).findViewById(R.id.member_master).isShown());
		assertEquals("0003", text(row.getChildAt(2), R.id.member_name));
		row.getChildAt(3).performClick();
		assertEquals(ActivityShareDevice.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		row.getChildAt(2).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText e = (EditText) d.findViewById(R.id.name_id);
		assertEquals("0003", e.getText().toString());
		// The remark is kept for C only, and the strip shows it at once.
		e.setText("小王");
		ok(d);
		assertEquals("小王", new DeviceManager(ctx).getMemberRemark(id, C));
		assertNull(new DeviceManager(ctx).getMemberRemark(id, B));
		assertEquals("小王", text(row.getChildAt(2), R.id.member_name));
		download(new Intent()); // the remark outlives the next download
		assertEquals("小王", text(open().getChildAt(2), R.id.member_name));
	}

	@Test
	public void renameRefusesAnIllegalNameBeforeSending() throws Exception {
		open();
		// The first two names must be refused with a toast, while the rename dialog stays the
		// latest dialog and the server name is unchanged; only the third is sent.
		for (String name : new String[] { "a b", "drop1", "客厅门" }) {
			a.findViewById(R.id.edit_name_img).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(d).getView()).setText(name);
			if (name.equals("客厅门")) {
				toastAfter(() -> ok(d), R.string.success);
			} else { // refused: no progress dialog, nothing sent
				ok(d);
				assertEquals("您输入的名字含有非法字符，请重新输入", ShadowToast.getTextOfLatestToast());
				assertSame(d, ShadowDialog.getLatestDialog());
				assertEquals("门磁0001", onServer(A).getJSONObject(0).getString("nick_name"));
			}
		}
		assertEquals("客厅门", text(a, R.id.nick_name_text));
		assertEquals("客厅门", onServer(A).getJSONObject(0).getString("nick_name"));
		DeviceManager.mDeviceMap.clear();
		assertEquals("客厅门", new DeviceManager(ctx).getDevice(id).getName());
	}

	@Test
	public void typeChangeIsSavedAndRolledBackOnFailure() throws Exception {
		open();
		// A successful change sets the server type to 1 and updates the stored device.
		toastAfter(() -> a.findViewById(R.id.radio_window).performClick(), R.string.success);
		assertEquals(1, onServer(A).getJSONObject(0).getInt("type"));
		DeviceManager.mDeviceMap.clear();
		assertEquals(1, new DeviceManager(ctx).getDevice(id).getType());

		standIn.call(0x4E9, new JSONObject().put("device_id", id).put("phone_number", A)); // now the server refuses
		toastAfter(() -> a.findViewById(R.id.radio_drawer).performClick(), R.string.error_change_type);
		// After the refused drawer change, the radio group returns to window.
		assertEquals(R.id.radio_window, ((RadioGroup) a.findViewById(R.id.position_group)).getCheckedRadioButtonId());
		for (int i = 0; i < 20; i++) { // the rollback sends nothing: no second request and toast
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(1, new DeviceManager(ctx).getDevice(id).getType());
	}

	@Test
	public void memberDeleteAndMasterUnbindRemoveTheDeviceHereAndOnTheServer() throws Exception {
		for (String me : new String[] { B, A }) {
			// Switching the stored phone_number makes the page act first for B, a member, and then
			// for A, the master.
			ctx.getSharedPreferences("user_center", Context.MODE_PRIVATE).edit().putString("phone_number", me).commit();
			download(new Intent());
			assertEquals(3, open().getChildCount()); // B sees A, B, C; then A sees A, C, "+"
			// For a member the rename icon is hidden and the button says delete; for the master
			// the icon is visible and the button says unbind.
			assertEquals(me == B ? View.GONE : View.VISIBLE, a.findViewById(R.id.edit_name_img).getVisibility());
			assertEquals(ctx.getString(me == B ? R.string.delete_text : R.string.unbind), text(a, R.id.btn_unbind));
			a.findViewById(R.id.btn_unbind).performClick();
			ok(ShadowAlertDialog.getLatestAlertDialog());
			StandIn.waitFor(a::isFinishing);
			assertTrue(new DeviceManager(ctx).getDeviceIdList().isEmpty());
			assertEquals(0, onServer(me).length());
		}
		// After A unbinds, C, who was never the current user, also has no device on the server.
		assertEquals(0, onServer(C).length());
	}
}
