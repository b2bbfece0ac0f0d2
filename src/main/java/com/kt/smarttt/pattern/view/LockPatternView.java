/*
 * A 3x3 dot grid that turns a finger drag into an ordered list of cells. onTouchEvent maps each
 * touch point to a dot with detectCell, and addCell appends each dot once, marks it in
 * mPatternDrawLookup and tells the listener. Lifting the finger reports the finished pattern as a
 * copy. The view keeps the pattern until the next touch down or until clearPattern is called.
 * onDraw paints the connecting lines and the dots from the same state, in blue or, after
 * setDisplayMode(Wrong), in red. The view measures itself square, and every position comes from
 * one third of the padded width or height.
 */
package com.kt.smarttt.pattern.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 手势密码视图：按下并拖动手指把圆点连成图案。
 */
public class LockPatternView extends View {

	/** 九个点中的一个 */
	public static class Cell {
		/**
		 * The nine cells exist once, so patterns can be compared by identity; Cell.of with a row
		 * or column outside 0..2 throws ArrayIndexOutOfBoundsException.
		 */
		private static final Cell[][] sCells = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					sCells[i][j] = new Cell(i, j);
				}
			}
		}

		public final int row;
		public final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public static Cell of(int row, int column) {
			return sCells[row][column];
		}
	}

	/** 图案的显示方式 */
	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private OnPatternListener mOnPatternListener;
	/**
	 * Cells in the order they were touched, at most nine because addCell refuses repeats.
	 */
	private ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
	/**
	 * Marks cells already in mPattern, for the repeat check in addCell and for highlighting dots
	 * in onDraw.
	 */
	private boolean[][] mPatternDrawLookup = new boolean[3][3];
	private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
	private boolean mPatternInProgress = false;
	private boolean mTactileFeedbackEnabled = false;
	/**
	 * Last touch point, the free end of the line drawn from the last cell while the finger is
	 * still down.
	 */
	private float mInProgressX = -1;
	private float mInProgressY = -1;

	private Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private static final int COLOR_NORMAL = 0xFFBBBBBB;
	private static final int COLOR_CORRECT = 0xFF33B5E5;
	private static final int COLOR_WRONG = 0xFFFF4444;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		mOnPatternListener = onPatternListener;
	}

	public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
		mTactileFeedbackEnabled = tactileFeedbackEnabled;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		mPatternDisplayMode = displayMode;
		invalidate();
	}

	public void clearPattern() {
		mPattern.clear();
		// Also puts the display mode back to Correct, so a red pattern turns blue again when
		// cleared.
		mPatternDrawLookup = new boolean[3][3];
		mPatternDisplayMode = DisplayMode.Correct;
		mPatternInProgress = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// An axis with no limit takes the other axis's size, e.g. an exact width of 600 and an
		// unlimited height give 600x600; otherwise the smaller side wins.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = height;
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = width;
		}
		int size = Math.min(width, height);
		setMeasuredDimension(size, size);
	}

	private float cellWidth() {
		// One third of the area inside the padding, e.g. width 300 with 15 padding on each side
		// gives 90.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		return getPaddingLeft() + (column + 0.5f) * cellWidth();
	}

	private float centerY(int row) {
		return getPaddingTop() + (row + 0.5f) * cellHeight();
	}

	/** 返回手指所在的点，不在任何点上时返回null */
	private Cell detectCell(float x, float y) {
		// The hit circle is a third of the smaller cell side, e.g. 30 for 90-pixel cells, the same
		// as the drawn ring, so touches in the gaps between dots select nothing.
		float radius = Math.min(cellWidth(), cellHeight()) / 3f;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				float dx = x - centerX(j);
				float dy = y - centerY(i);
				if (dx * dx + dy * dy <= radius * radius) {
					return Cell.of(i, j);
				}
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		// A dot already used is skipped, and dots passed over between two touched dots are never
		// filled in, so the pattern holds only the dots actually hit.
		if (mPatternDrawLookup[cell.row][cell.column]) {
			return;
		}
		if (mPattern.isEmpty()) {
			// The first cell starts a drawing, which turns on the trailing line in onDraw and lets
			// the listener cancel pending clears.
			mPatternInProgress = true;
			if (mOnPatternListener != null) {
				mOnPatternListener.onPatternStart();
			}
		}
		mPatternDrawLookup[cell.row][cell.column] = true;
		mPattern.add(cell);
		if (mTactileFeedbackEnabled) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
					HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
							| HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}
		if (mOnPatternListener != null) {
			// The listener gets a copy, so keeping it or changing it does not touch the view's
			// state.
			mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			// A disabled view returns false and takes none of the gesture.
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		Cell cell;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Every touch down starts a new pattern; a press that misses all dots is reported as a
			// clear.
			clearPattern();
			cell = detectCell(x, y);
			if (cell != null) {
				addCell(cell);
			} else if (mOnPatternListener != null) {
				mOnPatternListener.onPatternCleared();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			cell = detectCell(x, y);
			if (cell != null) {
				addCell(cell);
			}
			break;
		case MotionEvent.ACTION_UP:
			// The finished pattern stays drawn until the next touch; a drag that hit no dot
			// reports nothing.
			mPatternInProgress = false;
			if (!mPattern.isEmpty() && mOnPatternListener != null) {
				mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			clearPattern();
			if (mOnPatternListener != null) {
				mOnPatternListener.onPatternCleared();
			}
			break;
		default:
			// Other actions are taken without updating the touch point or redrawing.
			return true;
		}
		mInProgressX = x;
		mInProgressY = y;
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(cellWidth(), cellHeight());
		int color = mPatternDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

		mPathPaint.setColor(color);
		// Line and ring widths scale with the cell, e.g. a 90-pixel cell gives a 7.5 line and a 3
		// ring.
		mPathPaint.setStrokeWidth(size / 12f);
		for (int i = 1; i < mPattern.size(); i++) {
			Cell a = mPattern.get(i - 1);
			Cell b = mPattern.get(i);
			canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), mPathPaint);
		}
		// The line from the last cell to the finger is drawn only while the drag is in progress.
		if (mPatternInProgress && !mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			canvas.drawLine(centerX(last.column), centerY(last.row), mInProgressX, mInProgressY, mPathPaint);
		}

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				boolean selected = mPatternDrawLookup[i][j];
				mDotPaint.setStyle(Paint.Style.STROKE);
				mDotPaint.setStrokeWidth(size / 30f);
				mDotPaint.setColor(selected ? color : COLOR_NORMAL);
				// Each dot is a ring of radius size/3 with a filled centre of size/8 when selected
				// and size/16 otherwise.
				canvas.drawCircle(centerX(j), centerY(i), size / 3f, mDotPaint);
				mDotPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(centerX(j), centerY(i), selected ? size / 8f : size / 16f, mDotPaint);
			}
		}
	}
}
