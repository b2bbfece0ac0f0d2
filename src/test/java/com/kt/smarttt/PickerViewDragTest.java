/*
 * Sends made-up touch drags to the hour and minute wheels of ActivityAlertSetting's two
 * TimePickers. It checks both the picked values and the alert-time text built from them. Before
 * any drag the text shows the all-day string. Each drag moves one wheel by a whole number of rows.
 */
package com.kt.smarttt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.kt.smarttt.view.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickerViewDragTest {

	// Drags the wheel by rows item heights (a wheel shows five rows); positive rows drag upwards.
	private void drag(View wheel, int rows) {
		float x = wheel.getWidth() / 2f;
		float y = wheel.getHeight() / 2f;
		// One row is a fifth of the wheel height, and a positive count gives a negative dy, which
		// is an upward drag. For example, a 500 px wheel dragged one row moves the finger from 250
		// to 150.
		float dy = -rows * wheel.getHeight() / 5f;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		// The up event lands where the move ended, so the release adds no further distance.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	@Test
	public void draggingTheWheelsChangesThePickersAndTheAlertTime() {
		Activity a = Robolectric.buildActivity(ActivityAlertSetting.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView time = (TextView) a.findViewById(R.id.alert_time);
		TimePicker start = (TimePicker) a.findViewById(R.id.time_picker_start);
		TimePicker end = (TimePicker) a.findViewById(R.id.time_picker_end);
		assertEquals(a.getString(R.string.all_day), time.getText().toString());

		// Dragging the start hour up one row turns 00 into 01, and the end still shows 24:00:00.
		drag(start.findViewById(R.id.hour_pv), 1);
		assertEquals("01", start.getCurrentHour());
		assertEquals("01:00:00 ~ 24:00:00", time.getText().toString());

		// Dragging down from "00" goes round to the last minute.
		drag(end.findViewById(R.id.minute_pv), -1);
		assertEquals("59", end.getCurrentMinute());
		// Once the end's minute has moved, the end hour is written 00 rather than 24.
		assertEquals("01:00:00 ~ 00:59:00", time.getText().toString());
	}
}
