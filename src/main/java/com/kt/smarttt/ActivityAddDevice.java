/*
 * First step of adding or reconfiguring a device. It shows the add-device layout and replaces the
 * nav bar's right button with a Next text. On Next it forwards the reconfig flag and device id it
 * was started with to ActivityDeviceConfig, then finishes so Back skips this screen.
 */
package com.kt.smarttt;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

public class ActivityAddDevice extends ActivityCommon {
	private final String TAG = "smarttt.ActivityAddDevice";
	
	private final int MENU_ADD = Menu.FIRST + 100;
	
	TextView mNext;
	private boolean reConfig;
	private String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setLayout(R.layout.add_device);
		setTitle(R.string.add_device_title);
		mRight.setVisibility(View.GONE);
		mNext = (TextView)findViewById(R.id.nav_right_text);
		mNext.setVisibility(View.VISIBLE);
		mNext.setOnClickListener(this);
		
		Intent intent = getIntent();
		// Missing extras become false and null, and they are passed on unchanged.
		reConfig = intent.getBooleanExtra("reconfig", false);
		id = intent.getStringExtra("id");
	}
	
	@Override
	public void onClick(View v){
		if(v == mNext){
			Intent intent = new Intent();
			intent.setClass(this, ActivityDeviceConfig.class);
			intent.putExtra("reconfig", reConfig);
			intent.putExtra("id", id);
			startActivity(intent);
			finish();
		}
		
		super.onClick(v);
	}
}
