/*
 * Opens each listed screen and checks which drawable its left and right nav buttons show, by
 * reading the resource id each button's background was created from. Each row of the table gives
 * the activity class, then the expected left and right drawable ids, with 0 meaning no picture.
 * Every screen gets the same intent with a device_id extra, so screens that read one can set up.
 */
package com.kt.smarttt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The nav buttons' words are their pictures' own, so a screen that swaps or hides a picture shows the right one. */
@RunWith(RobolectricTestRunner.class)
public class NavButtonsTest {
	/** The picture a nav button shows, or 0 for none. */
	private static int picture(Activity a, int id) {
		Button b = (Button) a.findViewById(id);
		// The text must be empty, because a nav button shows only its background picture.
		assertEquals("", b.getText().toString());
		// A missing background and a button that is not visible both give 0, so the table uses one
		// value for either case.
		return b.getBackground() == null || b.getVisibility() != View.VISIBLE ? 0
				: shadowOf(b.getBackground()).getCreatedFromResId();
	}

	@Test
	public void eachScreenShowsItsOwnNavPictures() {
		Object[][] screens = { { ActivityDeviceList.class, R.drawable.nav_menu_selector, R.drawable.nav_add },
				{ ActivityHistory.class, R.drawable.nav_left_selector, R.drawable.search_selector },
				{ ActivityUserCenter.class, R.drawable.nav_left_selector, 0 }, { ActivityLogin.class, 0, 0 },
				{ ActivityAbout.class, R.drawable.nav_left_selector, 0 } };
		for (Object[] s : screens) {
			// The cast holds because every first column is an Activity class. setup() creates,
			// starts and resumes the screen before its buttons are read.
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) s[0],
					new Intent().putExtra("device_id", "KT0001")).setup().get();
			assertEquals(s[0] + " left", s[1], picture(a, R.id.nav_left));
			assertEquals(s[0] + " right", s[2], picture(a, R.id.nav_right));
		}
	}
}
