/*
 * Runs the sign-up screen, where the user enters an 11-character phone number, a password and an
 * SMS code, and the screen talks to the server through sendRequest and handleResult. Tapping the
 * SMS button first asks the server whether the number is already registered. Only a status 0 reply
 * calls requestSms, which starts a 60-tick countdown on mHandler and asks for the code. Submitting
 * sends all fields plus the Wi-Fi MAC address. A status 1 reply stores the user id and number in
 * the user_center preferences and closes the screen, and onPause and onResume stop and resume the
 * countdown.
 */
package com.kt.smarttt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegister extends ActivityCommon implements
		CompoundButton.OnCheckedChangeListener {

	private final String TAG = "smarttt.ActivityRegister";
	private final String USER_INFO_FILE = "user_center";

	public final String CMD = "command";
	public final String SMS_CODE = "identify_code";
	private final String USER_ID = "user_id";
	private final String USER_MAC = "user_mac";

	/**
	 * Request ids go out through sendRequest, and replies are told apart in handleResult by the
	 * *_RESULT ids.
	 */
	private final int CMD_REGISTER = 1218;
	private final int CMD_REGISTER_RESULT = 1219;

	public final int CMD_GET_SMS_CODE = 1247;
	private final int CMD_SMS_CODE_RESULT = 1268;

	private final int CMD_VERIFY_RESULT = 1262;

	private final int MSG_TIME_UPDATE = 1019;
	public final int MSG_TIME_OUT = 1020;
	public final int TIME_TICK = 1000;

	/**
	 * Ticks left before the SMS button is re-enabled; requestSms sets it to 60 and only mHandler
	 * lowers it.
	 */
	public int timeCount;

	private EditText mUserName;
	private EditText mPwd;
	private EditText mSmsCode;

	private CheckBox mAgreeServiceBox;
	private TextView mUserService;

	private Button mSubmit;
	private TextView mSmsBtn;

	private WifiManager mWifiManager;
	private WifiInfo mWifiInfo;

	// Counts down the SMS button once per tick and re-enables it at zero
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TIME_UPDATE:
				// Each tick lowers the count, shows it in the label and schedules the next tick.
				// Starting from 60, the label runs 59 down to 0, and the tick after the one that
				// reaches 0 re-enables the button, so the wait is 61 ticks of one second.
				if (timeCount > 0) {
					timeCount--;
					String text = getString(R.string.get_sms_code) + "("
							+ timeCount + ")";
					mSmsBtn.setText(text);
					mHandler.sendEmptyMessageDelayed(MSG_TIME_UPDATE, TIME_TICK);
					break;
				}
				if (timeCount == 0) {
					mSmsBtn.setEnabled(true);
					mSmsBtn.setText(R.string.get_sms_code);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLayout(R.layout.register);
		setRight(0);
		setTitle(R.string.register);

		mUserName = (EditText) findViewById(R.id.user_name);
		mPwd = (EditText) findViewById(R.id.pwd);
		mSmsCode = (EditText) findViewById(R.id.sms_code);
		mSmsBtn = (TextView) findViewById(R.id.sms_btn);
		mSmsBtn.setOnClickListener(this);
		mSubmit = (Button) findViewById(R.id.ok);
		mSubmit.setOnClickListener(this);
		mAgreeServiceBox = (CheckBox) findViewById(R.id.agree_service_box);
		mAgreeServiceBox.setOnCheckedChangeListener(this);
		// The box is checked after its listener is attached, so onCheckedChanged updates the
		// submit button if the state changes.
		mAgreeServiceBox.setChecked(true);
		mUserService = (TextView )(findViewById(R.id.service));
		mUserService.setOnClickListener(this);
		
		// The connection info is read once here, and getMac uses this snapshot instead of querying
		// again.
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiInfo = mWifiManager.getConnectionInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending ticks are dropped so the countdown does not run while paused; timeCount keeps
		// its value for onResume.
		mHandler.removeMessages(MSG_TIME_UPDATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// a countdown stopped by onPause goes on
		if (!mSmsBtn.isEnabled()) {
			mHandler.sendEmptyMessageDelayed(MSG_TIME_UPDATE, TIME_TICK);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mSubmit) {
			// The register payload carries the phone number exactly as typed, without the space
			// stripping the SMS requests do.
			if (verifyInfo()) {
				try {
					JSONObject data = new JSONObject();
					data.put("phone_number", mUserName.getText().toString());
					data.put("password", mPwd.getText().toString());
					data.put(SMS_CODE, mSmsCode.getText().toString());
					// getMac never returns null, so this field is always a string, empty when
					// Wi-Fi is off.
					data.put(USER_MAC, getMac());
					sendRequest(CMD_REGISTER, data, R.string.progress_register);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (v == mSmsBtn) {
			// No code is requested here; the code request only follows a verify reply saying the
			// number is free.
			verifyUser();
		} else if (v == mUserService) {
			Intent intent = new Intent(this, ActivityUserService.class);
			startActivity(intent);
		}
		super.onClick(v);
	}
	
	/**
	 * Called from handleResult once the number is confirmed unregistered. The button is disabled
	 * and the countdown started before sending, so repeated taps cannot fire more requests while
	 * it runs.
	 */
	private void requestSms() {
		String number = mUserName.getText().toString();
		// The length check counts spaces, which are stripped only afterwards, so a number typed
		// with spaces must still be 11 characters including them.
		if(number != null && number.length() != 11) {
			Toast.makeText(this, R.string.phone_len_error, Toast.LENGTH_SHORT)
					.show();
		} else {
			mSmsBtn.setEnabled(false);
			timeCount = 60;
			mHandler.sendEmptyMessageDelayed(MSG_TIME_UPDATE, TIME_TICK);
			number = number.replace(" ", "");
			try {
				JSONObject data = new JSONObject();
				data.put("phone_number", number);
				sendRequest(CMD_GET_SMS_CODE, data, 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void verifyUser() {
		String number = mUserName.getText().toString();
		if (number != null && number.length() != 11) {
			Toast.makeText(this, R.string.phone_len_error, Toast.LENGTH_SHORT)
					.show();
		} else {
			number = number.replace(" ", "");
			try {
				JSONObject data = new JSONObject();
				data.put("phone_number", number);
				// Asks whether the number is already registered; the reply comes back to
				// handleResult as CMD_VERIFY_RESULT.
				sendRequest(1261, data,
						R.string.progress_verify_user);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		if (view == mAgreeServiceBox) {
			// Submit can be used only while the service terms box is checked.
			mSubmit.setEnabled(isChecked);
		}
	}

	/**
	 * Checks the phone number (exactly 11 characters), then the password, then the SMS code (each
	 * at least 6, since 5 < length). Only the first failure is shown; for example, a 5-character
	 * password fails even when the code is fine.
	 */
	public boolean verifyInfo() {
		boolean result = false;
		if (mUserName.getText().toString().length() == 11) {
			if (5 < mPwd.getText().toString().length()) {
				if (5 < mSmsCode.getText().toString().length()) {
					result = true;
				} else {
					Toast.makeText(this, R.string.error_sms_len,
							Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(this, R.string.pwd_len_error, Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			Toast.makeText(this, R.string.phone_len_error, Toast.LENGTH_SHORT)
					.show();
		}
		return result;
	}

	@Override
	public void handleResult(int cmd, final JSONObject data) {
		if (cmd == CMD_REGISTER_RESULT) {
			// Status 0 means timeout, 1 success, 2 a bad SMS code and 3 already registered; any
			// other value shows nothing. On success the toast is made after finish() and still
			// appears, because toasts are not tied to the activity window.
			int status = data.optInt("status");
			int resId = 0;
			switch (status) {
			case 0:
				resId = R.string.time_out;
				break;
			case 1:
				resId = R.string.success;
				saveUserInfo(data.optString(USER_ID));
				finish();
				break;
			case 2:
				resId = R.string.sms_error;
				break;
			case 3:
				resId = R.string.user_already_register;
				break;
			default:
				break;
			}
			if (resId != 0) {
				Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
			}
		} else if (cmd == CMD_SMS_CODE_RESULT) {
			int state = data.optInt("status");
			// Only status 2 (too many code requests) is reported; other statuses are silent.
			if (2 == state) {
				Toast.makeText(this, R.string.error_sms_too_much,
						Toast.LENGTH_SHORT).show();
			}
		} else if (cmd == CMD_VERIFY_RESULT) {
			int status = data.optInt("status");
			// Status 0 means the number is free, so the code request follows; status 1 means the
			// number is taken.
			if (status == 0) {
				requestSms();
			} else if (status == 1) {
				Toast.makeText(this, R.string.user_already_register,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Stores the id from the register reply and the phone number as typed; commit writes
	 * synchronously before the screen finishes.
	 */
	public void saveUserInfo(String id) {
		SharedPreferences sp = getSharedPreferences(USER_INFO_FILE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(USER_ID, id);
		editor.putString("phone_number", mUserName.getText().toString());
		editor.commit();
	}

	public String getMac() {
		String mac = null;
		// Returns an empty string instead of null when Wi-Fi is off or no address is reported.
		if (mWifiManager.isWifiEnabled()) {
			// 获取当前wifi名称
			mWifiInfo.getSSID();
			// 获取当前无线路由的mac地址
			mWifiInfo.getBSSID();
			// 获取本机的MAC地址
			mac = mWifiInfo.getMacAddress();
		}
		if(mac == null) {
			mac = "";
		}
		return mac;
	}

}
