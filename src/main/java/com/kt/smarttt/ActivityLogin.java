/*
 * Login screen that checks the phone number and password, then sends them with the Wi-Fi MAC
 * address as a CMD_LOGIN request and handles the CMD_LOGIN_RESULT reply. A successful reply saves
 * the credentials to the user_center preferences, broadcasts a heartbeat start, opens gesture
 * unlock and closes this screen. Any other status shows a toast. onResume fills in the last saved
 * phone number, and the register and forgotten-password links open their screens on top of this
 * one.
 */
package com.kt.smarttt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.kt.smarttt.pattern.UnlockGesturePasswordActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends ActivityCommon {
	private final String TAG = "smarttt.ActivityLogin";
	/**
	 * The reply code is the request code plus one, and handleResult matches on that number.
	 */
	static final int CMD_LOGIN = 1220;
	static final int CMD_LOGIN_RESULT = 1221;

	private EditText mPhoneNumber;
	private EditText mPwd;
	private TextView mGetPwd;
	
	private WifiManager mWifiManager;
	private WifiInfo mWifiInfo;
	private String mUserMac;
	private String mUserId;

	private final String USER_ID = "user_id";
	private final String NEW_PWD = "new_password";
	private final String USER_MAC = "user_mac";

	private Button mLoginBtn;
	private Button mRegisterBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.login);
		setLeft(0);
		setRight(0);
		setTitle(R.string.login);

    	mLoginBtn = (Button) findViewById(R.id.login);
		mLoginBtn.setOnClickListener(this);
		mRegisterBtn = (Button) findViewById(R.id.register);
		mRegisterBtn.setOnClickListener(this);

		mPhoneNumber = (EditText) findViewById(R.id.phone_number);
		mPwd = (EditText) findViewById(R.id.pwd);
		mGetPwd = (TextView) findViewById(R.id.get_pwd);
		mGetPwd.setOnClickListener(this);
		
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The connection info is captured once here, and getMac reads it right away.
		mWifiInfo = mWifiManager.getConnectionInfo();
		getMac();
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences pref = getSharedPreferences("user_center", MODE_PRIVATE);
		String number = pref.getString("phone_number", null);
		if (number != null) {
			mPhoneNumber.setText(number);
    		// Places the cursor after the filled-in number so typing continues at the end.
    		mPhoneNumber.setSelection(number.length());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mLoginBtn) {
			// Both checks always run, so a short number and a short password can each show their
			// own toast.
			if (checkUserInfo()) {
				JSONObject data;
				try {
					data = new JSONObject();
					data.put("phone_number", mPhoneNumber.getText().toString());
					data.put("password", mPwd.getText().toString());
					// A null MAC is sent as a single space, so the user_mac key is always present
					// in the request.
					data.put(USER_MAC, mUserMac == null ? " " : mUserMac);
					this.sendRequest(CMD_LOGIN, data, R.string.progress_login);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (v == mRegisterBtn) {
			openActivity(ActivityRegister.class);
		} else if ( v == mGetPwd ){
			openActivity(ActivityGetPwd.class);
		}
	}

	/**
	 * Unlike the splash screen's version, this does not call finish, so Back returns to the login
	 * screen.
	 */
	private void openActivity(Class c) {
		Intent intent = new Intent(this, c);
		startActivity(intent);
	}

	public boolean checkUserInfo() {
		boolean result = true;
		int number_len = mPhoneNumber.getText().toString().length();
		// Only the length is checked, and it must be exactly 11 characters: "1380000123" (10
		// characters) is rejected, and non-digits are not caught here.
		if (number_len != 11) {
			result = false;
			Toast.makeText(this, R.string.phone_len_error, Toast.LENGTH_SHORT)
					.show();
		}
		int pwd_len = mPwd.getText().toString().length();
		// Six characters is the minimum; there is no upper limit.
		if (pwd_len < 6) {
			result = false;
			Toast.makeText(this, R.string.pwd_len_error, Toast.LENGTH_SHORT)
					.show();
		}
		return result;
	}

	/**
	 * ActivityGuide.isLogin reads the saved password, so a successful login skips this screen on
	 * the next launch. alert_ring is reset to true on every login.
	 */
	public void saveUserInfo() {
		SharedPreferences.Editor pref = this.getSharedPreferences("user_center",
				MODE_PRIVATE).edit();
		pref.putString("phone_number", mPhoneNumber.getText().toString());
		pref.putString("password", mPwd.getText().toString());
		pref.putString(USER_ID, mUserId);
		pref.putString(USER_MAC, mUserMac);
		pref.putBoolean("alert_ring", true);
		pref.commit();
	}

	@Override
	public void handleResult(int cmd, JSONObject data) {
		if (cmd == CMD_LOGIN_RESULT) {
			// optInt returns 0 when status is missing or not a number, so such a reply is reported
			// as a timeout.
			int status = data.optInt("status");
			int resId = 0;
			switch (status) {
			case 0:
				resId = R.string.time_out;
				break;
			case 1:
				resId = R.string.success;
				// mUserId must be set before saveUserInfo, which writes it under user_id.
				mUserId = data.optString(USER_ID);
				Intent i = new Intent();
				i.setAction("com.kt.smarttt.start_heart_beat");
				this.sendBroadcast(i);
				saveUserInfo();
				this.openActivity(UnlockGesturePasswordActivity.class);
				this.finish();
				break;
			case 2:
				resId = R.string.pwd_error;
				break;
			case 3:
				resId = R.string.user_not_exist;
				break;
			default:
				break;
			}
			// resId stays 0 only for unknown statuses, which show no toast.
			if (resId != 0) {
				Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void getMac() {
		// All three values come only when Wi-Fi is enabled; otherwise mUserMac stays null and the
		// login request sends a space instead.
		if (mWifiManager.isWifiEnabled()) {
			String ssid = mWifiInfo.getSSID();
			String apMac = mWifiInfo.getBSSID();
			mUserMac = mWifiInfo.getMacAddress();
			Log.d(TAG, "ssid: " + ssid + ", ap mac: " + apMac + ", user mac: "
					+ mUserMac);
		}
	}
}
