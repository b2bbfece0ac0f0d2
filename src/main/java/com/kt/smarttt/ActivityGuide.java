/*
 * Shows a splash screen with the app version for two seconds, starts the notification service,
 * then opens the next screen based on the user_center preferences. A delayed MSG_STOP_SHOW_LOGO
 * message on myHandler does the routing: a first run goes to StartGuide, a stored password starts
 * the login service and opens gesture unlock or the device list, and otherwise the login screen
 * opens.
 */
package com.kt.smarttt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.kt.smarttt.pattern.UnlockGesturePasswordActivity;

public class ActivityGuide extends ActivityCommon {
	private final String TAG = "smarttt.ActivityGuide";
	private final int MSG_STOP_SHOW_LOGO = 101;
	/**
	 * Splash duration in milliseconds, so 2000 keeps the logo up for two seconds.
	 */
	private int SHOW_TIME = 2000;
	TextView mVersion;
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        
        // The delay starts here, before the view is set up, so the setup below runs while the logo
        // is showing.
        myHandler.sendEmptyMessageDelayed(MSG_STOP_SHOW_LOGO, SHOW_TIME);
        
        String v = getString(R.string.current_version);
        mVersion = (TextView)findViewById(R.id.version_id);
        mVersion.setText(v+getVersion());
        
        Intent i = new Intent();
		i.setAction("com.kt.smarttt.NOTI_SERVICE");
		// Setting the package limits the implicit action to a service inside this app.
		i.setPackage(getPackageName());
		startService(i);
	}
	
	@Override
	protected void onDestroy() {
		// leaving during the logo opens no next screen
		myHandler.removeMessages(MSG_STOP_SHOW_LOGO);
		super.onDestroy();
	}

	/**
	 * Finishes the splash, so pressing Back on the next screen leaves the app instead of returning
	 * here.
	 */
	private void openActivity(Class c) {
		Intent intent = new Intent(this, c);
		startActivity(intent);
		finish();
	}
	
	
	private void startLoginThread() {
		Intent i = new Intent();
		i.setAction("com.kt.smarttt.LOGIN_SERVICE");
		i.setPackage(getPackageName());
		startService(i);		
	}

	/**
	 * A stored password that is null or empty counts as logged out.
	 */
	private boolean isLogin() {
		boolean result = false;
		SharedPreferences pref = getSharedPreferences("user_center", MODE_PRIVATE);
		String pwd = pref.getString("password", null);
		if (pwd != null && pwd.length() > 0) {
			Log.d(TAG, "pwd is set");
			result = true;
		}
		return result;
	}
	
	private boolean isGuideShown() {
		SharedPreferences pref = getSharedPreferences("user_center", MODE_PRIVATE);
		// A fresh install has no start_guide key and reads false, so the first launch always shows
		// StartGuide.
		return pref.getBoolean("start_guide", false);
	}
	
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch ( msg.what) {
			case MSG_STOP_SHOW_LOGO:
				if (!isGuideShown()) {
					openActivity(StartGuide.class);
				} else if (isLogin()) {
					// The login service starts before either screen opens, so it runs whichever
					// one the user sees.
					startLoginThread();					
					SharedPreferences pref = getSharedPreferences("user_center", MODE_PRIVATE);
					// The default is true, so gesture unlock is used unless pattern_setting was
					// explicitly stored as false.
					boolean gesture = pref.getBoolean("pattern_setting", true);
					if (gesture) {
					    openActivity(UnlockGesturePasswordActivity.class);
					} else {
					    openActivity(ActivityDeviceList.class);	
					}
				} else {
					openActivity(ActivityLogin.class);	
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * get current version
	 */
	private String getVersion() {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
