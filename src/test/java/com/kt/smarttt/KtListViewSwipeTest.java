/*
 * Robolectric test of KtListView's swipe-to-reveal delete button as used by ActivityMemberList.
 * setUp writes the master's phone into the user_center preferences and stores device D1, owned by
 * that phone and with two members, straight into DeviceManager, so the activity lists two rows
 * without any server. swipe reuses HistoryJobTest.move for a horizontal drag across one row.
 */
package com.kt.smarttt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.smart.kt.DeviceManager;
import com.smart.kt.view.KtListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KtListViewSwipeTest {
	private static final String MASTER = "13800000000";

	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("user_center", Context.MODE_PRIVATE).edit()
				.putString("phone_number", MASTER).commit();
		// The static map would otherwise keep devices from earlier tests run in the same JVM.
		DeviceManager.mDeviceMap.clear();
		JSONObject d = new JSONObject();
		d.put("device_id", "D1");
		d.put("nick_name", "door");
		d.put("master_user", MASTER);
		d.put("alert_list", new JSONArray());
		d.put("member_list", new JSONArray().put("13800001111").put("13800002222"));
		new DeviceManager(app).addDeviceFromJson(d);
	}

	private void swipe(KtListView list, int row, boolean left) {
		View v = list.getChildAt(row);
		float y = v.getTop() + v.getHeight() / 2f;
		// Left drags from 80 % to 20 % of the width, right from 20 % to 80 %, along the row's
		// middle.
		HistoryJobTest.move(list, list.getWidth() * (left ? 0.8f : 0.2f), y, list.getWidth() * (left ? 0.2f : 0.8f), y);
	}

	private int deleteButton(KtListView list, int row) {
		return list.getChildAt(row).findViewById(R.id.delete_btn).getVisibility();
	}

	@Test
	public void masterSwipesAMemberRowLeftToShowItsDeleteButtonAndRightToHideIt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMemberList.class);
		intent.putExtra("device_id", "D1");
		Activity a = Robolectric.buildActivity(ActivityMemberList.class, intent).setup().get();
		// Lets the list lay out its rows before its children are read.
		shadowOf(Looper.getMainLooper()).idle();
		KtListView list = (KtListView) a.findViewById(R.id.member_list);
		assertEquals(2, list.getChildCount());

		swipe(list, 1, true);
		assertEquals(View.VISIBLE, deleteButton(list, 1));
		// Only the swiped row reveals its button.
		assertEquals(View.GONE, deleteButton(list, 0));

		swipe(list, 1, false);
		assertEquals(View.GONE, deleteButton(list, 1));
	}
}
