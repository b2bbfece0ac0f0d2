/*
 * Opens StartGuide, moves to the last of its three pages and presses the finish button. That press
 * must set start_guide in user_center, start ActivityLogin and finish the activity. The second
 * half recreates the activity while it is on the last page. It then presses the finish button of
 * the page fragment that the FragmentManager restored, found by the tag a FragmentPagerAdapter
 * gives its pages.
 */
package com.kt.smarttt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartGuideTest {

	@Test
	public void lastPageButtonSavesTheGuideAndOpensTheLogin() {
		StartGuide guide = Robolectric.buildActivity(StartGuide.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.device_pager);
		assertEquals(3, pager.getAdapter().getCount());

		// false turns off the scroll animation, so one idle settles the page.
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, guide.findViewById(R.id.img_3).getVisibility());
		Fragment last = guide.mAdapter.getItem(2);
		View finish = last.getView().findViewById(R.id.finish_guide);
		assertEquals(View.VISIBLE, finish.getVisibility());
		// Still false before the click: reaching the last page alone saves nothing.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("user_center",
				Context.MODE_PRIVATE).getBoolean("start_guide", false));

		finish.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("user_center",
				Context.MODE_PRIVATE).getBoolean("start_guide", false));
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// turned on the last page: the pages are restored and the last one still ends the guide
		ActivityController<StartGuide> c = Robolectric.buildActivity(StartGuide.class).setup();
		((ViewPager) c.get().findViewById(R.id.device_pager)).setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		// After recreate the pages come back from saved state. The finish button is looked up on
		// the restored fragment by the tag "android:switcher:" plus the pager id plus the
		// position.
		guide = c.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		guide.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.device_pager + ":2")
				.getView().findViewById(R.id.finish_guide).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(guide.isFinishing());
	}
}
