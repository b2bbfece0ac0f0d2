/*
 * Application class that stores itself in a static field when created and owns the one
 * LockPatternUtils that the gesture screens share through getInstance.
 */
package com.kt.smarttt;

import android.app.Application;

import com.kt.smarttt.pattern.LockPatternUtils;

public class App extends Application {
	private static App mInstance;
	private LockPatternUtils mLockPatternUtils;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		mLockPatternUtils = new LockPatternUtils(this);
	}

	public static App getInstance() {
		return mInstance;
	}

	public LockPatternUtils getLockPatternUtils() {
		return mLockPatternUtils;
	}
}
