/*
 * Shows the user service page: it sets the user_service layout and title, with setRight(0) on the
 * shared screen frame.
 */
package com.kt.smarttt;

import android.os.Bundle;

public class ActivityUserService extends ActivityCommon {
	private final String TAG = "smarttt.ActivityUserService";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.user_service);
		setRight(0);
		setTitle(R.string.user_service);
	}
}
