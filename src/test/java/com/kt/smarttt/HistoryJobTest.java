/*
 * Robolectric tests of ActivityHistory, a paged list of one device's state entries and home-state
 * reports, grouped under date rows. setUp registers a member, binds two devices for the master,
 * shares KT0001 with the member and sends the member's status-1 answer. It then downloads the
 * devices and stores the master's name for the member. open writes the viewer's phone into the
 * user_center preferences and starts the activity for KT0001. row and swipeLeft turn adapter
 * positions into on-screen children, allowing for the header row and the scroll, and move
 * synthesizes the drags used here and by the other list tests.
 */
package com.kt.smarttt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {
	@Rule
	public StandIn standIn = new StandIn();

	private static final String MASTER = "13800000001";
	private static final String MEMBER = "13900000002";
	private ActivityHistory mActivity;
	private ListView mList;

	/** Two devices of the master, KT0001 shared with a member whom the master calls 妈妈. */
	@Before
	public void setUp() throws Exception {
		standIn.register(MEMBER, "secret2");
		standIn.logIn(MASTER, "secret1");
		for (String ssid : new String[] {"home1", "home2"}) {
			standIn.bind(MASTER, ssid, 120.1, 30.2);
		}
		standIn.call(1240, new JSONObject().put("master_number", MASTER).put("member_number", MEMBER)
				.put("device_id", "KT0001"));
		standIn.call(1270, new JSONObject().put("member_number", MEMBER).put("status", 1)
				.put("master_number", MASTER).put("device_id", "KT0001"));
		// The download puts KT0001 into the database so updateMember can name its member.
		DeviceListJobsTest.download(new Intent());
		// The history then shows the member's reports under this name, not under the phone.
		new DeviceManager(RuntimeEnvironment.getApplication()).updateMember("KT0001", MEMBER, "妈妈");
	}

	private void homeState(String phone, int status) throws Exception {
		// Sends one home-state report for KT0001 from the given phone; the tests use 7 and 8.
		standIn.call(1252, new JSONObject().put("phone_number", phone).put("status_list",
				new JSONArray().put(new JSONObject().put("device_id", "KT0001").put("user_status", status))));
	}

	/** 22 entries: 11 device states in one second, then 9 more and two home-state reports in the next. */
	private void makeHistory() throws Exception {
		SimpleDateFormat sec = new SimpleDateFormat("HH:mm:ss");
		for (int i = 0; i < 11; i++) {
			standIn.server.command("state KT0001 " + (i % 2));
		}
		// The busy wait puts the nine later states in a new second. The first page then holds the
		// two reports, the nine later states and nine of the eleven sharing the first second, and
		// the next page must bring exactly the other two.
		String first = sec.format(new Date());
		while (sec.format(new Date()).equals(first)) {
			Thread.sleep(20);
		}
		for (int i = 0; i < 9; i++) {
			standIn.server.command("state KT0001 " + (i % 4));
		}
		homeState(MASTER, 7);
		homeState(MEMBER, 8);
	}

	private void open(String phone) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("user_center", Context.MODE_PRIVATE).edit()
				.putString("phone_number", phone).commit();
		mActivity = Robolectric.buildActivity(ActivityHistory.class,
				new Intent().putExtra("device_id", "KT0001")).setup().get();
		mList = (ListView) mActivity.findViewById(R.id.history_list);
		waitLoaded();
	}

	/** Rows of the history (header and footer not counted). */
	private int rows() {
		return mList.getAdapter().getCount() - 2;
	}

	/** Waits until the activity has removed its progress dialogs (301 loading, 302 deleting): the reply is in. */
	private void waitLoaded() throws Exception {
		StandIn.waitFor(() -> shadowOf(mActivity).getDialogById(301) == null
				&& shadowOf(mActivity).getDialogById(302) == null);
	}

	/** The view of the row at adapter position i, which must be on screen. */
	private View row(int i) {
		// Adapter position i is child i + 1 (the header is 0) minus the first visible position;
		// for example, with first visible 3, position 5 is child 3.
		return mList.getChildAt(i + 1 - mList.getFirstVisiblePosition());
	}

	private static String text(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		// Joins the texts of the descendants depth-first with single spaces; a view that is
		// neither text nor group adds an empty string.
		StringBuilder b = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			b.append(text(((ViewGroup) v).getChildAt(i))).append(" ");
		}
		return b.toString().trim();
	}

	/** A finger put on the list at (x0, y0), moved to (x1, y1) and lifted. */
	static void move(ListView list, float x0, float y0, float x1, float y1) {
		// Ten steps 50 ms apart, the last an UP at the end point; from 0.8 to 0.2 of the width
		// each step moves 0.06 of the width.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, i < 10 ? MotionEvent.ACTION_MOVE
					: MotionEvent.ACTION_UP, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		// Runs what the gesture posted on the main looper, such as scrolls and clicks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Swipes the list's row on screen at i to the left; returns the row's delete button. */
	static View swipeLeft(ListView list, int i) {
		// i is an on-screen child index; the drag goes along the row's vertical middle from 80 %
		// to 20 % of the width.
		float y = list.getChildAt(i).getTop() + list.getChildAt(i).getHeight() / 2f;
		move(list, list.getWidth() * 0.8f, y, list.getWidth() * 0.2f, y);
		return list.getChildAt(i).findViewById(R.id.delete_btn);
	}

	private View swipeLeft(int i) {
		return swipeLeft(mList, i + 1 - mList.getFirstVisiblePosition());
	}

	@Test
	public void masterPagesThroughEntriesUnderTheDateRowAndDeletesAnEntryAndTheDay() throws Exception {
		makeHistory();
		open(MASTER);
		// newest page: one date row, then the 20 newest entries, the home-state reports first
		Calendar now = Calendar.getInstance();
		String[] week = mActivity.getResources().getStringArray(R.array.day_of_week);
		// The date row splits today's date over year_month and day, with the month unpadded.
		assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-"
				+ now.get(Calendar.DAY_OF_MONTH), text(row(0).findViewById(R.id.year_month)) + text(row(0).findViewById(R.id.day)));
		// day_of_week is indexed with Calendar's DAY_OF_WEEK, which starts at 1 for Sunday.
		assertEquals(week[now.get(Calendar.DAY_OF_WEEK)], text(row(0).findViewById(R.id.week)));
		// The two reports are the newest: the member's 8 under the name 妈妈 as 到家, and the master's
		// 7 with 0001 as 离家.
		assertTrue(text(row(1)), text(row(1)).matches("妈妈 到家 \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(text(row(2)), text(row(2)).matches("0001 离家 \\d\\d:\\d\\d:\\d\\d"));
		int[] images = {R.drawable.close, R.drawable.protect_enable, R.drawable.protect_disable, R.drawable.open};
		for (int i = 0; i < 4; i++) { // the last device states: 0 closed, 3 guard on, 2 guard off, 1 open
			ImageView state = (ImageView) row(3 + i).findViewById(R.id.devic_state_img);
			assertEquals(images[i], shadowOf(state.getDrawable()).getCreatedFromResId());
		}

		// swipe an entry left and press delete
		View delete = swipeLeft(2);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		waitLoaded();
		assertEquals(20, rows());
		assertTrue(text(row(2)).matches("\\d\\d:\\d\\d:\\d\\d")); // the next, a device row

		// at the bottom the next page comes: the two oldest entries, under the same date row
		while (mList.getLastVisiblePosition() < mList.getCount() - 1) {
			move(mList, 100, 400, 100, 40);
		}
		waitLoaded();
		assertEquals(22, rows());
		// Every item after the date row has a positive type, so the older page joined the same
		// date row and added no new one.
		for (int i = 1; i < 22; i++) {
			assertTrue(((ActivityHistory.History) mList.getItemAtPosition(i + 1)).type > 0);
		}

		// back at the top the newest page comes again: the deleted entry is gone on the stand-in too
		while (mList.getFirstVisiblePosition() > 0) {
			move(mList, 100, 40, 100, 400);
		}
		waitLoaded();
		// The date row plus the 20 newest remaining entries.
		assertEquals(21, rows());
		assertTrue(text(row(1)).startsWith("妈妈"));
		assertTrue(text(row(2)).matches("\\d\\d:\\d\\d:\\d\\d"));

		synchronized (standIn.server) { // pulled again: a swipe on the loading header row deletes nothing
			move(mList, 100, 40, 100, 400);
			// A horizontal drag at y 5, inside the header row.
			move(mList, mList.getWidth() * 0.8f, 5, mList.getWidth() * 0.2f, 5);
		}
		waitLoaded();
		// the date row deletes the whole day
		swipeLeft(0).performClick();
		waitLoaded();
		assertEquals(0, rows());
		// The reload after clicking content_view is still empty, so the day was deleted on the
		// server as well.
		mActivity.findViewById(R.id.content_view).performClick();
		waitLoaded();
		assertEquals(0, rows());
	}

	@Test
	public void aMemberSeesTheEntriesButHasNoDelete() throws Exception {
		standIn.server.command("state KT0001 1");
		homeState(MEMBER, 7);
		open(MEMBER);
		// The date row, the device state and the member's own report.
		assertEquals(3, rows());
		assertTrue(text(row(1)).contains("离家"));
		// For a member the delete button stays hidden on an entry and on the date row.
		assertEquals(View.GONE, swipeLeft(1).getVisibility());
		assertEquals(View.GONE, swipeLeft(0).getVisibility());
	}

	private void search(Calendar day) throws Exception {
		Calendar now = Calendar.getInstance();
		((Spinner) mActivity.findViewById(R.id.month_spinner)).setSelection(now.get(Calendar.YEAR) * 12
				+ now.get(Calendar.MONTH) - day.get(Calendar.YEAR) * 12 - day.get(Calendar.MONTH));
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) mActivity.findViewById(R.id.date_spinner)).setSelection(day.get(Calendar.DAY_OF_MONTH) - 1);
		shadowOf(Looper.getMainLooper()).idle();
		mActivity.findViewById(R.id.search_with_time).performClick();
		waitLoaded();
	}

	@Test
	public void searchListsTheEntriesFromTheEndOfTheChosenDayBack() throws Exception {
		standIn.server.command("state KT0001 1");
		standIn.server.command("state KT0001 0");
		open(MASTER);
		assertEquals(3, rows());
		View bar = mActivity.findViewById(R.id.select_time_layout);
		assertEquals(View.GONE, bar.getVisibility());
		mActivity.findViewById(R.id.nav_right).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		search(yesterday);
		// Yesterday has no entries, so not even a date row is shown.
		assertEquals(0, rows());
		search(Calendar.getInstance());
		assertEquals(3, rows());
		// Position 1, the first row after the header, is the date row, whose type is 0.
		assertEquals(0, ((ActivityHistory.History) mList.getItemAtPosition(1)).type);
	}
}
