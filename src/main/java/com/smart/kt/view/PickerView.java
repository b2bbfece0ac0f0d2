/*
 * Holds a list of strings, the selected index and a drag offset, mMoveLen. onDraw places five rows
 * around the view's middle, shifted by that offset. onTouchEvent adds each vertical move to the
 * offset and moves the selection by whole rows once the offset passes half a row, so the offset
 * stays within half a row either way. Lifting the finger snaps the offset to zero and reports the
 * value.
 */
package com.smart.kt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel drawn on a Canvas: the selected value in the middle with two neighbours above and
 * below, going round from the last value to the first. A vertical drag moves the selection one
 * row at a time; releasing it calls the onSelectListener with the new value.
 */
public class PickerView extends View {
	private List<String> mDataList = new ArrayList<String>();
	private int mCurrentSelected;
	private Paint mPaint;
	private float mItemHeight;
	private float mLastY;
	/**
	 * Pixel shift of the drawn rows during a drag, kept between minus and plus half a row by
	 * onTouchEvent.
	 */
	private float mMoveLen;
	private onSelectListener mSelectListener;

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// A 40dp row height until the view is sized; onSizeChanged then uses a fifth of the
		// height, so the five rows fill it.
		mItemHeight = 40 * getResources().getDisplayMetrics().density;
	}

	public void setData(List<String> datas) {
		// The list is kept by reference and the selection goes back to the first entry.
		mDataList = datas;
		mCurrentSelected = 0;
		invalidate();
	}

	public void setSelected(String value) {
		int i = mDataList.indexOf(value);
		// A value not in the list leaves the selection where it was.
		if (i >= 0) {
			mCurrentSelected = i;
			invalidate();
		}
	}

	public String getCurrentValue() {
		// Throws IndexOutOfBoundsException when the list is empty.
		return mDataList.get(mCurrentSelected);
	}

	public void setOnSelectListener(onSelectListener listener) {
		mSelectListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (h > 0) {
			mItemHeight = h / 5f;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int n = mDataList.size();
		if (n == 0) {
			return;
		}
		float center = getHeight() / 2f;
		for (int i = -2; i <= 2; i++) {
			float y = center + i * mItemHeight + mMoveLen;
			// Rows fade and shrink with their distance from the middle.
			float scale = 1 - Math.min(Math.abs(y - center) / (3 * mItemHeight), 1);
			// Example with a row height h: the middle row has scale 1, text 0.7h and alpha 255,
			// and a row one step away has scale 1 - 1/3 = 0.67, text 0.57h and alpha 196.
			mPaint.setTextSize(mItemHeight * (0.3f + 0.4f * scale));
			mPaint.setColor(i == 0 ? Color.rgb(0x33, 0x99, 0xff) : Color.GRAY);
			mPaint.setAlpha((int) (80 + 175 * scale));
			// Wraps in both directions, e.g. with 10 values and entry 0 selected, i = -2 gives (-2
			// % 10 + 10) % 10 = 8.
			String text = mDataList.get(((mCurrentSelected + i) % n + n) % n);
			canvas.drawText(text, getWidth() / 2f,
					y - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int n = mDataList.size();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The drag belongs to the wheel, not to a scrolling parent.
			getParent().requestDisallowInterceptTouchEvent(true);
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			mMoveLen += event.getY() - mLastY;
			mLastY = event.getY();
			// Dragging down brings the value above into the middle, dragging up the one below.
			while (n > 0 && mMoveLen > mItemHeight / 2) {
				// Example with a row height of 80: a drag of 100 down gives 100 > 40, so the
				// selection steps back one and the offset becomes 20.
				mCurrentSelected = (mCurrentSelected - 1 + n) % n;
				mMoveLen -= mItemHeight;
			}
			while (n > 0 && mMoveLen < -mItemHeight / 2) {
				mCurrentSelected = (mCurrentSelected + 1) % n;
				mMoveLen += mItemHeight;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// The offset jumps to zero without animation, and the listener is called on every
			// lift, even when the value did not change.
			mMoveLen = 0;
			invalidate();
			if (mSelectListener != null && n > 0) {
				mSelectListener.onSelect(getCurrentValue());
			}
			break;
		}
		// Every event is taken, so the wheel receives the whole gesture from its first touch down.
		return true;
	}

	public interface onSelectListener {
		public void onSelect(String text);
	}
}
