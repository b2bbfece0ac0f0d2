/*
 * Keeps one gesture pattern under a single preferences key and compares drawn patterns against it;
 * App creates the one instance the gesture screens use.
 */
package com.kt.smarttt.pattern;

import android.content.Context;
import android.content.SharedPreferences;

import com.kt.smarttt.pattern.view.LockPatternView;

import java.util.List;

/**
 * 保存和校验手势密码。图案以点的序号(行*3+列)组成的字符串存放在应用自己的SharedPreferences里。
 */
public class LockPatternUtils {
	private static final String PREFS = "gesture_lock";
	private static final String KEY_PATTERN = "pattern";

	private SharedPreferences mPrefs;

	public LockPatternUtils(Context context) {
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String patternToString(List<LockPatternView.Cell> pattern) {
		StringBuilder sb = new StringBuilder();
		for (LockPatternView.Cell cell : pattern) {
			// Each cell becomes one digit from 0 to 8, e.g. row 1, column 2 gives 5, so the
			// diagonal (0,0),(1,1),(2,2) is stored as "048"; order is part of the value.
			sb.append(cell.row * 3 + cell.column);
		}
		return sb.toString();
	}

	public boolean savedPatternExists() {
		return mPrefs.getString(KEY_PATTERN, null) != null;
	}

	public boolean checkPattern(List<LockPatternView.Cell> pattern) {
		String saved = mPrefs.getString(KEY_PATTERN, null);
		// With nothing saved every pattern fails, including an empty one.
		return saved != null && saved.equals(patternToString(pattern));
	}

	public void saveLockPattern(List<LockPatternView.Cell> pattern) {
		// commit writes before returning, so savedPatternExists is true as soon as the call ends.
		mPrefs.edit().putString(KEY_PATTERN, patternToString(pattern)).commit();
	}

	public void clearLock() {
		mPrefs.edit().remove(KEY_PATTERN).commit();
	}
}
