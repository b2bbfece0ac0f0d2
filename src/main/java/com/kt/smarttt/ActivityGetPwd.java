/*
 * Resets a forgotten password. The user enters an 11-digit phone number, requests an SMS code,
 * then submits the number, the new password and the code. Requesting a code disables the SMS
 * button and starts a countdown from 60 in mHandler. onPause stops that countdown, and onResume
 * restarts it while the button is still disabled. timeCount, TIME_TICK and CMD_GET_SMS_CODE are
 * not declared here, and the reset outcome comes back to handleResult as CMD_CHANGE_PWD_RESULT.
 */
package com.kt.smarttt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGetPwd extends ActivityRegister{
	private final String TAG = "smarttt.ActivityGetPwd";
	public final int CMD_RESET_PWD = 0x4C7;
	public final int CMD_CHANGE_PWD_RESULT = 0x4C8;
	private EditText mUserName;
	private EditText mPwd;
	private EditText mSmsCode;
	private Button mSubmit;
	private TextView mSms;
	private final int MSG_UPDATE_TIME = 0x3FE;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_pwd);
		mLeft = (Button) findViewById(R.id.nav_left);
		mLeft.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.nav_title);
		mRight = (Button) findViewById(R.id.nav_right);
		mRight.setOnClickListener(this);
		setRight(0);
		setTitle(R.string.get_pwd);
		mUserName = (EditText) findViewById(R.id.user_name);
		mPwd = (EditText) findViewById(R.id.pwd);
		mSmsCode = (EditText) findViewById(R.id.sms_code);
		mSubmit = (Button) findViewById(R.id.ok);
		mSubmit.setOnClickListener(this);
		mSms = (TextView) findViewById(R.id.get_sms_btn);
		mSms.setOnClickListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeMessages(MSG_UPDATE_TIME);
	}

	@Override
	public void onResume() {
		super.onResume();
		// a countdown stopped by onPause goes on
		if (!mSms.isEnabled()) {
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, TIME_TICK);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mSubmit) {
			// Nothing is sent unless verifyInfo passes, and it shows its own toast when it fails.
			if (verifyInfo()) {
				try {
					JSONObject data = new JSONObject();
					data.put("phone_number",
							mUserName.getText().toString());
					data.put("password", mPwd.getText()
							.toString());
					data.put("identify_code", mSmsCode
							.getText().toString());
					sendRequest(CMD_RESET_PWD, data,
							R.string.progress_change_pwd);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if (v == mSms){
			String number = mUserName.getText().toString();
			// The length is checked before spaces are stripped, so a number containing spaces
			// passes only if its total length, spaces included, is 11.
			if (number != null && number.length() != 11){
				Toast.makeText(this, R.string.phone_len_error, Toast.LENGTH_SHORT).show();
				return;
			}
			mSms.setEnabled(false);
			// Starting at 60, the first tick after TIME_TICK shows (59).
			timeCount = 60;
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, TIME_TICK);
			number = number.replace(" ", "");
			try {
				JSONObject data = new JSONObject();
				data.put("phone_number", number);
				sendRequest(CMD_GET_SMS_CODE, data, 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		super.onClick(v);
	}

	// counts down the SMS resend button once per second
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_TIME:
				// Each tick lowers the count, updates the label and posts the next tick. The tick
				// after the one that shows (0) re-enables the button and restores its plain label.
				if (timeCount > 0){
					timeCount--;
					String text = getString(R.string.get_sms_code) + "(" + timeCount + ")";
					mSms.setText(text);
					mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, TIME_TICK);
				}else if (timeCount == 0){
					mSms.setEnabled(true);
					mSms.setText(R.string.get_sms_code);
				}
				break;
			default:
				break;
			}
			
		}
	};
	
	@Override
	public void handleResult(int cmd, JSONObject data) {
		if (cmd == CMD_CHANGE_PWD_RESULT) {
			// Status 1 shows success and closes the screen, and status 2 means the SMS code was
			// rejected. A missing status reads as 0 and is shown as a timeout.
			int status = data.optInt("status");
			int resId = 0;
			switch (status) {
			case 0:
				resId = R.string.time_out;
				break;
			case 1:
				resId = R.string.success;
				finish();
				break;
			case 2:
				resId = R.string.sms_error;
				break;

			default:
				break;
			}
			if (resId != 0) {
				Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean verifyInfo() {
		if (mUserName.getText().toString().length() == 11) {
			if (5 < mPwd.getText().toString().length() ) {
				if (5 < mSmsCode.getText().toString().length()) {
					return true;
				}else{
					Toast.makeText(this, R.string.error_sms_len,
							Toast.LENGTH_SHORT).show();
					return false;
				}
			} else {
				Toast.makeText(this, R.string.pwd_len_error, Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		} else {
			Toast.makeText(this, R.string.phone_len_error, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
	}
}
