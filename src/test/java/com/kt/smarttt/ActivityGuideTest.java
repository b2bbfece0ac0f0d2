/*
 * Robolectric tests of the start screen. It shows the version label, starts the notification
 * service and, after a 2 s wait, opens a next screen chosen from the user_center preferences. With
 * no start_guide flag that screen is StartGuide, and with the flag it is ActivityLogin. With a
 * stored password the screen also starts the login service and opens the gesture lock or the
 * device list, depending on pattern_setting. Pressing back during the wait means nothing is
 * opened.
 */
package com.kt.smarttt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.kt.smarttt.pattern.UnlockGesturePasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityGuideTest {

	private Intent launchAndWait() {
		Activity guide = Robolectric.buildActivity(ActivityGuide.class).setup().get();
		TextView version = (TextView) guide.findViewById(R.id.version_id);
		// The label is the current_version string followed directly by 1.0, with no separator.
		assertEquals(guide.getString(R.string.current_version) + "1.0", version.getText().toString());
		Intent service = shadowOf(guide).getNextStartedService();
		assertEquals("com.kt.smarttt.NOTI_SERVICE", service.getAction());
		// Advancing the main looper by 2 s runs the delayed switch, and the started activity is
		// read after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return shadowOf(guide).getNextStartedActivity();
	}

	private Intent launchWithPassword(boolean gesture) {
		RuntimeEnvironment.getApplication().getSharedPreferences("user_center", Context.MODE_PRIVATE).edit()
				.putBoolean("start_guide", true).putString("password", "secret1")
				.putBoolean("pattern_setting", gesture).commit();
		Activity guide = Robolectric.buildActivity(ActivityGuide.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The first started service is discarded, and the login service must be the second one.
		shadowOf(guide).getNextStartedService();
		assertEquals("com.kt.smarttt.LOGIN_SERVICE", shadowOf(guide).getNextStartedService().getAction());
		return shadowOf(guide).getNextStartedActivity();
	}

	@Test
	public void storedPasswordLogsInAgainAndOpensTheLockOrTheDevices() {
		assertEquals(UnlockGesturePasswordActivity.class.getName(),
				launchWithPassword(true).getComponent().getClassName());
		assertEquals(ActivityDeviceList.class.getName(),
				launchWithPassword(false).getComponent().getClassName());
	}

	@Test
	public void backDuringTheLogoOpensNothing() {
		ActivityController<ActivityGuide> c = Robolectric.buildActivity(ActivityGuide.class).setup();
		c.get().onBackPressed();
		// The activity is taken through pause, stop and destroy before the 2 s pass, and still
		// nothing may be started.
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void firstRunOpensTheGuideThenTheLogin() {
		assertEquals(StartGuide.class.getName(), launchAndWait().getComponent().getClassName());

		// Preferences start empty in each Robolectric test, so the first launch has no start_guide
		// flag, and setting the flag switches the target to the login screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_center", Context.MODE_PRIVATE)
				.edit().putBoolean("start_guide", true).commit();
		assertEquals(ActivityLogin.class.getName(), launchAndWait().getComponent().getClassName());
	}
}
