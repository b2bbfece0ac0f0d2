/*
 * Shows the alert and security settings. The ring, vibrate and gesture-pattern switches are loaded
 * from the user_center preferences and each toggle is written straight back, so there is no
 * separate save step. Two rows open the change-password screen and the pattern screen, the latter
 * with change_pattern set to true.
 */
package com.kt.smarttt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.kt.smarttt.pattern.UnlockGesturePasswordActivity;

public class ActivitySettings extends ActivityCommon implements
		CompoundButton.OnCheckedChangeListener {

	private final String TAG = "smarttt.ActivitySettings";

	private final String ALERT_RING = "alert_ring";
	private final String ALERT_VIBRATE = "alert_vibrate";
	private final String PATTERN = "pattern_setting";

	private CheckBox mRing;
	private CheckBox mVibrate;
	private View mChangePwd;
	private View mChangePattern;
	private CheckBox mPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLayout(R.layout.settings);
		setRight(0);
		setTitle(R.string.settings);

		mRing = (CheckBox) findViewById(R.id.ring_switch);
		// Ring and vibrate default to off when never saved, through getInfo. Each state is set
		// before its listener is attached, so loading the saved values does not write them back.
		mRing.setChecked( getInfo(ALERT_RING) );
		mRing.setOnCheckedChangeListener(this);
		mVibrate = (CheckBox) findViewById(R.id.vibrate_switch);
		mVibrate.setChecked( getInfo(ALERT_VIBRATE) );
		mVibrate.setOnCheckedChangeListener(this);

		mChangePwd = findViewById(R.id.change_pwd);
		mChangePwd.setOnClickListener(this);
		mChangePattern = findViewById(R.id.change_pattern);
		mChangePattern.setOnClickListener(this);

		mPattern = (CheckBox) findViewById(R.id.gesture_switch);
		SharedPreferences p = getSharedPreferences("user_center", Context.MODE_PRIVATE);
		// The gesture switch defaults to on, unlike the alert switches, so it is read directly
		// rather than through getInfo.
		mPattern.setChecked(p.getBoolean(PATTERN, true));
		mPattern.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v == mChangePwd) {
			Intent intent = new Intent(this, ActivityChangePwd.class);
			startActivity(intent);
		} else if(v == mChangePattern) {
			Intent intent = new Intent(this, UnlockGesturePasswordActivity.class);
			intent.putExtra("change_pattern", true);
			startActivity(intent);
		}
		super.onClick(v);
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// Every toggle is committed at once under the key for that switch, in the same preferences
		// file the account screens use.
		if (v == mRing) {
			saveInfo(ALERT_RING, isChecked);
		} else if (v == mVibrate) {
			saveInfo(ALERT_VIBRATE, isChecked);
		} else if (v == mPattern) {
			saveInfo(PATTERN, isChecked);
		}
	}
	
	private void saveInfo(String key, boolean b) {
		SharedPreferences sp = getSharedPreferences("user_center",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, b);
		// commit writes synchronously on the UI thread for each toggle.
		editor.commit();
	}
	
	private boolean getInfo(String key) {
		SharedPreferences p = getSharedPreferences("user_center", Context.MODE_PRIVATE);
		return p.getBoolean(key, false);
	}
}
