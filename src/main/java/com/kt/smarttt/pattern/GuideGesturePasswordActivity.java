/*
 * Intro screen with one start button: pressing it opens CreateGesturePasswordActivity and finishes
 * this screen, so Back from the setup does not come back here.
 */
package com.kt.smarttt.pattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.kt.smarttt.R;

/**
 * 还没有手势密码时显示：说明手势密码并引导去设置。
 */
public class GuideGesturePasswordActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_guide);
		findViewById(R.id.gesture_guide_start).setOnClickListener(this);
	}

	public void onClick(View v) {
		startActivity(new Intent(this, CreateGesturePasswordActivity.class));
		finish();
	}
}
