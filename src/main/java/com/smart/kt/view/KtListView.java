/*
 * Watches every touch before the ListView does. A touch down records the row under the finger. The
 * first move, or the lift, that goes past the touch slop and is wider than it is tall becomes a
 * swipe, and the ListView gets a cancel. Later moves of a swipe are swallowed. On lift the
 * RemoveListener gets the direction and the recorded row.
 */
package com.smart.kt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView that reports a horizontal swipe over a row to its RemoveListener, with the swipe's
 * direction and the row's list position (header views count). Taps and vertical scrolls are left
 * to the ListView, so the OnItemClickListener still gets taps.
 */
public class KtListView extends ListView {
	private RemoveListener mRemoveListener;
	private int mOffset;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	/**
	 * Row under the touch-down point, or INVALID_POSITION when it landed outside any row.
	 */
	private int mPosition;
	private boolean mSwiping;

	public KtListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	/**
	 * Where the list sits on screen (PlaceholderFragment passes 3.5 slide-button heights). Rows
	 * are looked up from the touch's y within the list, which already follows the list wherever it
	 * is laid out, so the offset is kept but not added to it.
	 */
	public void setOffset(int offset) {
		mOffset = offset;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mPosition = pointToPosition((int) mDownX, (int) mDownY);
			mSwiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mSwiping && isHorizontal(ev)) {
				// Once a swipe starts, it stays one for the rest of the gesture, even if the
				// finger later moves vertically.
				startSwipe(ev);
			}
			if (mSwiping) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			// A quick flick can pass the slop with no move event past it, so the check runs again
			// on the lift.
			if (!mSwiping && isHorizontal(ev)) {
				startSwipe(ev);
			}
			if (mSwiping) {
				mSwiping = false;
				// A swipe that began outside any row is swallowed without a report.
				if (mRemoveListener != null && mPosition != INVALID_POSITION) {
					// The direction compares the lift x with the down x, e.g. down at 300 and up
					// at 100 gives LEFT; the two cannot be equal, since a swipe needs more than
					// the slop of horizontal travel.
					mRemoveListener.removeItem(ev.getX() < mDownX ? RemoveDirection.LEFT
							: RemoveDirection.RIGHT, mPosition);
				}
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isHorizontal(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		// Horizontal means past the slop and wider than tall, e.g. with a slop of 16, dx 40 and dy
		// 30 counts, and dx 40 and dy 50 does not.
		return dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
	}

	// The list and its rows get a cancel, so the swipe neither scrolls nor clicks.
	private void startSwipe(MotionEvent ev) {
		mSwiping = true;
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		// Sent through super so this class's own switch does not handle the cancel; the copy is
		// recycled once dispatched.
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	public interface RemoveListener {
		public void removeItem(RemoveDirection direction, int position);
	}

	public enum RemoveDirection {
		LEFT, RIGHT
	}
}
