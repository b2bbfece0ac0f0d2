/*
 * Tests device sharing between several phones that all run inside one app. The phone in use is
 * whichever number is stored in user_center, so a test switches phones by rewriting it and starts
 * one NotificationService per phone. setUp registers MOM and LI, logs in MASTER, binds two devices
 * and downloads them; the tests then address them as KT0001 and KT0002. The tests drive
 * ActivityShareDevice and ActivityMemberList and answer push dialogs. They check toasts,
 * broadcasts, the device_member table and DeviceManager's cached devices.
 */
package com.kt.smarttt;

import static com.kt.smarttt.DeviceListJobsTest.download;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.smart.kt.DatabaseHelper;
import com.smart.kt.DeviceManager;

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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
	@Rule
	public StandIn standIn = new StandIn();

	private static final String MASTER = "13800000001", MOM = "13900000002", LI = "13700000003";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every push service started is kept here so that tearDown can destroy it and no heartbeat
	 * runs on after the test.
	 */
	private final List<ServiceController<NotificationService>> pushServices = new ArrayList<>();

	/** The master's phone has bound two devices; the two others are registered. */
	@Before
	public void setUp() throws Exception {
		standIn.register(MOM, "secret2");
		standIn.register(LI, "secret3");
		standIn.logIn(MASTER, "secret1");
		for (String ssid : new String[] {"home1", "home2"}) {
			standIn.bind(MASTER, ssid, 120.1, 30.2);
		}
		// Fills the local database with MASTER's devices through DeviceListJobsTest's download
		// helper.
		download(new Intent());
	}

	@After
	public void tearDown() {
		for (ServiceController<NotificationService> s : pushServices) {
			s.destroy();
		}
	}

	/** The phone in use: the stored number of user_center, as the log-in stores it. */
	private void phone(String number) {
		app.getSharedPreferences("user_center", Context.MODE_PRIVATE).edit().putString("phone_number", number).commit();
	}

	/** Starts the push service of the phone in use and waits until the stand-in reaches it. */
	private void pushService() throws Exception {
		pushServices.add(Robolectric.buildService(NotificationService.class).create().startCommand(0, 1));
		// Each started service adds one connected phone, so the n-th service counts as reached
		// when a message goes to n phones. For example, after the second start the reply must
		// begin "message pushed to 2".
		StandIn.waitFor(() -> standIn.server.command("msg 欢迎").startsWith("message pushed to " + pushServices.size()));
	}

	/**
	 * Shares and accepts KT0001 straight through the server, with MASTER as master, so a member is
	 * set up without any dialog.
	 */
	private void share(String member) throws Exception {
		standIn.call(1240, new JSONObject().put("master_number", MASTER).put("member_number", member)
				.put("device_id", "KT0001"));
		standIn.call(1270, new JSONObject().put("member_number", member).put("status", 1)
				.put("master_number", MASTER).put("device_id", "KT0001"));
	}

	private String toastAfterSharingWith(ActivityShareDevice a, String number) throws Exception {
		// Reset so that the wait below sees only the toast from this click, not one from an
		// earlier try.
		ShadowToast.reset();
		((EditText) a.findViewById(R.id.user_name)).setText(number);
		a.findViewById(R.id.ok).performClick();
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private ActivityShareDevice openShare() {
		return Robolectric.buildActivity(ActivityShareDevice.class, new Intent().putExtra("device_id", "KT0001"))
				.setup().get();
	}

	@Test
	public void shareRoundTheMemberAcceptsAndTheMasterGetsTheMember() throws Exception {
		// One service starts while MOM's number is stored and one while MASTER's is stored, so
		// both phones are reached. MASTER is stored last because MASTER is the one who shares.
		phone(MOM);
		pushService();
		phone(MASTER);
		pushService();

		ActivityShareDevice a = openShare();
		assertEquals(app.getString(R.string.share_dev_submit), toastAfterSharingWith(a, MOM));
		assertTrue(a.isFinishing());

		// the member's phone: push 1269 -> dialog; accepting answers through DownloadDevService (1270)
		String request = app.getString(R.string.share_dev_request, MASTER);
		StandIn.waitFor(() -> request.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive answer starts a service. Its intent is handed to download while MOM is
		// stored, so the answer goes out as MOM.
		Intent answer = shadowOf(app).getNextStartedService();
		phone(MOM);
		download(answer);

		// the master's phone: push 1241 -> toast, the member is added and the screens are told
		StandIn.waitFor(() -> app.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.kt.smarttt.member_change".equals(i.getAction())));
		assertEquals(MOM, new DeviceManager(app).getDevice("KT0001").getMemberList().get(0));
	}

	@Test
	public void shareChecksTheNumberThenShowsTheStandInsAnswer() throws Exception {
		share(MOM);
		ActivityShareDevice a = openShare();
		// Ten digits fail the length check locally. The next three toasts are the server's answers
		// for an unknown number, a number already shared, and a sender who is not the master, and
		// none of them finishes the screen.
		assertEquals(app.getString(R.string.phone_len_error), toastAfterSharingWith(a, "1390000000"));
		assertEquals(app.getString(R.string.user_not_exist), toastAfterSharingWith(a, "13600000009"));
		assertEquals(app.getString(R.string.error_user_already_share), toastAfterSharingWith(a, MOM));
		phone(MOM); // only the master may share
		assertEquals(app.getString(R.string.error), toastAfterSharingWith(a, LI));
		assertFalse(a.isFinishing());
	}

	/** The phone book: 小李 is LI. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static, so the cursors from every query made in the JVM collect here for the closed
		 * check.
		 */
		static List<Cursor> made = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			made.add(c);
			if (LI.equals(args[0])) {
				c.addRow(new Object[] {"小李", LI});
			}
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private ActivityMemberList openMembers() throws Exception {
		// MOM and LI become members of KT0001. MOM's local row then gets a remark, so MOM's row
		// shows the remark and LI's row shows the phone-book name.
		share(MOM);
		share(LI);
		download(new Intent());
		new DeviceManager(app).updateMember("KT0001", MOM, "妈妈"); // as the remark dialog of the detail screen
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		return Robolectric.buildActivity(ActivityMemberList.class, new Intent().putExtra("device_id", "KT0001"))
				.setup().get();
	}

	private static String row(ListView list, int i) {
		View v = list.getChildAt(i);
		return ((TextView) v.findViewById(R.id.member_name)).getText() + " "
				+ ((TextView) v.findViewById(R.id.member_number)).getText();
	}

	@Test
	public void membersShowTheirRemarksAndTheMasterCancelsAShare() throws Exception {
		// LI's phone gets a push service, and LI also becomes a member of KT0002. Cancelling LI on
		// KT0001 must then drop only that device from LI's phone.
		phone(LI);
		pushService();
		phone(MASTER);
		standIn.call(1240, new JSONObject().put("master_number", MASTER).put("member_number", LI).put("device_id", "KT0002"));
		standIn.call(1270, new JSONObject().put("member_number", LI).put("status", 1).put("master_number", MASTER)
				.put("device_id", "KT0002"));
		ActivityMemberList a = openMembers();
		assertEquals("0001", ((TextView) a.findViewById(R.id.master_name)).getText().toString());
		assertEquals(MASTER, ((TextView) a.findViewById(R.id.master_number)).getText().toString());
		ListView list = (ListView) a.findViewById(R.id.member_list);
		assertEquals("妈妈 " + MOM, row(list, 0));
		assertEquals("小李 " + LI, row(list, 1));
		assertTrue(Contacts.made.stream().allMatch(Cursor::isClosed));

		// HistoryJobTest.swipeLeft swipes the given row and returns its delete button.
		View delete = HistoryJobTest.swipeLeft(list, 1);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		StandIn.waitFor(() -> list.getCount() == 1);
		assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		assertEquals("妈妈 " + MOM, row(list, 0));
		Cursor rows = new DatabaseHelper(app).query("device_member", "KT0001");
		assertEquals(2, rows.getCount()); // the master and MOM
		rows.close();
		// LI's phone: push 1263 -> the device is dropped there
		StandIn.waitFor(() -> new DeviceManager(app).getDeviceFromMap("KT0001") == null);
		// LI stays a member of KT0002, and each device reads back only its own members
		DeviceManager.mDeviceMap.clear();
		new DeviceManager(app).loadAllDeviceFromDb();
		assertEquals("[" + LI + "]", new DeviceManager(app).getDeviceFromMap("KT0002").getMemberList().toString());
	}

	@Test
	public void aRefusedCancelKeepsTheRowAndAMemberCannotSwipe() throws Exception {
		ActivityMemberList a = openMembers();
		ListView list = (ListView) a.findViewById(R.id.member_list);
		// The server has already removed LI, so the delete is refused: an error toast appears and
		// both rows stay.
		standIn.call(0x4F0, new JSONObject().put("device_id", "KT0001").put("phone_number", MASTER)
				.put("member_number", LI)); // LI has left meanwhile
		HistoryJobTest.swipeLeft(list, 1).performClick();
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getCount());

		// With MOM stored as the phone in use, the viewer is a member rather than the master, and
		// the swiped row's delete button stays GONE.
		phone(MOM);
		a = Robolectric.buildActivity(ActivityMemberList.class, new Intent().putExtra("device_id", "KT0001"))
				.setup().get();
		list = (ListView) a.findViewById(R.id.member_list);
		assertEquals(View.GONE, HistoryJobTest.swipeLeft(list, 0).getVisibility());
	}
}
