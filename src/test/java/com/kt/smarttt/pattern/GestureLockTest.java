/*
 * Robolectric tests that drive the gesture-lock screens end to end by faking finger strokes over a
 * LockPatternView's 3×3 grid of dots. createPattern runs the creation screen: a short stroke is
 * refused, then the same pattern is drawn twice, after which ActivityDeviceList must be started.
 * Unlock screens built later are expected to see that saved pattern. nextActivity takes the next
 * intent from the activity's shadow queue, so each call sees only activities started since the
 * previous call.
 */
package com.kt.smarttt.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.kt.smarttt.ActivityDeviceList;
import com.kt.smarttt.R;
import com.kt.smarttt.pattern.view.LockPatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

	/**
	 * Down the left column (0, 3, 6), then along the bottom row (7, 8): five dots.
	 */
	private static final int[] L_SHAPE = {0, 3, 6, 7, 8};
	/**
	 * Four dots that differ from L_SHAPE; the unlock test expects each stroke of it to count as a
	 * wrong try.
	 */
	private static final int[] TOP_ROW = {0, 1, 2, 5};

	/** Drags a finger over the given dots (row * 3 + column) as a user would. */
	private static boolean draw(LockPatternView view, int... dots) {
		// Every event of one stroke shares this down time; event times step by 1 ms per dot.
		long t = SystemClock.uptimeMillis();
		// Cell size is a third of the padded content area, and each dot is aimed at its cell's
		// centre. For a 300 px wide view with no padding, w = 100, so dot 5 (column 2, row 1)
		// lands at x = 250, y = 150.
		float w = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
		float h = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
		// Only the DOWN and MOVE results are ANDed in, so a single refused event makes the result
		// false; the UP result is ignored.
		boolean handled = true;
		for (int i = 0; i < dots.length; i++) {
			float x = view.getPaddingLeft() + (dots[i] % 3 + 0.5f) * w;
			float y = view.getPaddingTop() + (dots[i] / 3 + 0.5f) * h;
			MotionEvent e = MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0);
			handled &= view.dispatchTouchEvent(e);
			// The UP at the last dot ends the stroke, so the view treats the pattern as finished.
			if (i == dots.length - 1) {
				view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		return handled;
	}

	private static String nextActivity(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private void createPattern(int... dots) {
		Activity create = Robolectric.buildActivity(CreateGesturePasswordActivity.class).setup().get();
		LockPatternView view = (LockPatternView) create.findViewById(R.id.gesturepwd_create_lockview);
		TextView head = (TextView) create.findViewById(R.id.gesturepwd_create_text);
		// Three dots must be refused as too short before any valid pattern is drawn.
		draw(view, 0, 1, 2);
		assertEquals(create.getString(R.string.gesture_too_short), head.getText().toString());
		draw(view, dots);
		assertEquals(create.getString(R.string.gesture_confirm), head.getText().toString());
		// Drawing the same dots a second time is what confirms and saves the pattern.
		draw(view, dots);
		assertEquals(ActivityDeviceList.class.getName(), nextActivity(create));
		assertTrue(create.isFinishing());
	}

	private UnlockGesturePasswordActivity unlock() {
		return Robolectric.buildActivity(UnlockGesturePasswordActivity.class).setup().get();
	}

	@Test
	public void noPatternLeadsToGuideThenCreateThenUnlock() {
		// Nothing is saved yet, so the unlock screen is expected to send the user to the guide.
		Activity first = unlock();
		assertEquals(GuideGesturePasswordActivity.class.getName(), nextActivity(first));
		Activity guide = Robolectric.buildActivity(GuideGesturePasswordActivity.class).setup().get();
		guide.findViewById(R.id.gesture_guide_start).performClick();
		assertEquals(CreateGesturePasswordActivity.class.getName(), nextActivity(guide));

		createPattern(L_SHAPE);

		Activity unlock = unlock();
		// With a pattern saved, the unlock screen must stay open and not redirect.
		assertEquals(null, nextActivity(unlock));
		draw((LockPatternView) unlock.findViewById(R.id.gesturepwd_unlock_lockview), L_SHAPE);
		assertEquals(ActivityDeviceList.class.getName(), nextActivity(unlock));
		assertTrue(unlock.isFinishing());
	}

	@Test
	public void wrongPatternsCountDownThenLockTheView() {
		// The pattern is saved again here because the expected state does not carry over from the
		// other test.
		createPattern(L_SHAPE);
		Activity unlock = unlock();
		LockPatternView view = (LockPatternView) unlock.findViewById(R.id.gesturepwd_unlock_lockview);
		TextView head = (TextView) unlock.findViewById(R.id.gesturepwd_unlock_text);

		// The first wrong try is expected to leave 4 tries, so 5 are allowed in total.
		draw(view, TOP_ROW);
		assertEquals("图形解锁错误，您还可以尝试4次", head.getText().toString());
		for (int i = 0; i < 4; i++) {
			draw(view, TOP_ROW);
		}
		assertEquals("图形解锁错误，您还可以尝试0次", head.getText().toString());
		// Advancing the main looper's clock by 2 s runs the delayed work that is expected to
		// disable the view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(view.isEnabled());
		// After the lock, even the correct pattern must be refused and must not start any
		// activity.
		assertFalse(draw(view, L_SHAPE));
		assertEquals(null, nextActivity(unlock));
	}
}
