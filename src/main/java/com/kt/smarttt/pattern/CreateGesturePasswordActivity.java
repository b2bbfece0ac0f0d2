/*
 * Runs the two-step gesture setup: LockPatternView reports each finished drawing to
 * mChooseNewLockPatternListener, which keeps a first pattern of at least four cells, clears the
 * view and asks for it again. A matching second drawing is saved through App's shared
 * LockPatternUtils. Then the device list opens, unless the caller asked only to change the
 * pattern, and the screen finishes. A short or mismatched drawing shows a red message and Wrong
 * mode, and mClearPatternRunnable wipes the view two seconds later unless the user starts drawing
 * first.
 */
package com.kt.smarttt.pattern;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.kt.smarttt.ActivityDeviceList;
import com.kt.smarttt.App;
import com.kt.smarttt.R;
import com.kt.smarttt.pattern.view.LockPatternView;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置手势密码：绘制至少四个点，再绘制一次确认后保存。
 */
public class CreateGesturePasswordActivity extends Activity {
	private TextView mHeadTextView;
	private LockPatternView mLockPatternView;

	/** 第一次绘制的图案，等待确认 */
	private List<LockPatternView.Cell> mFirstPattern = null;

	/**
	 * True when opened with the "change_pattern" extra; then a save only finishes and returns to
	 * the caller instead of opening the device list.
	 */
	private boolean mChangePattern;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_create);
		mHeadTextView = (TextView) findViewById(R.id.gesturepwd_create_text);
		mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
		mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);
		mChangePattern = getIntent().getBooleanExtra("change_pattern", false);
	}

	private void showError(int resId) {
		mHeadTextView.setText(resId);
		mHeadTextView.setTextColor(Color.RED);
		mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
	}

	protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

		public void onPatternStart() {
			// A pending clear from showError is cancelled, so a pattern the user has started
			// drawing is not wiped two seconds after an error.
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		}

		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			if (mFirstPattern == null) {
				if (pattern.size() < 4) {
					showError(R.string.gesture_too_short);
					return;
				}
				// Kept as its own list so later changes to the reported list cannot alter the
				// pattern awaiting confirmation.
				mFirstPattern = new ArrayList<LockPatternView.Cell>(pattern);
				mHeadTextView.setText(R.string.gesture_confirm);
				mHeadTextView.setTextColor(Color.WHITE);
				mLockPatternView.clearPattern();
			} else if (mFirstPattern.equals(pattern)) {
				App.getInstance().getLockPatternUtils().saveLockPattern(pattern);
				Toast.makeText(CreateGesturePasswordActivity.this, R.string.gesture_saved,
						Toast.LENGTH_SHORT).show();
				if (!mChangePattern) {
					startActivity(new Intent(CreateGesturePasswordActivity.this, ActivityDeviceList.class));
				}
				finish();
			} else {
				// A mismatch drops the first pattern too, so the user starts over from the first
				// drawing rather than retrying the confirmation.
				mFirstPattern = null;
				showError(R.string.gesture_mismatch);
			}
		}
	};

	Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};
}
