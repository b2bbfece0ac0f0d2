/*
 * Shares one device with another user. The device id comes from the launching intent's device_id
 * extra. Submitting an 11-character member number sends it together with the owner's number from
 * Common.getPhoneNumber and that device id. The reply in handleResult shows a result message and
 * closes the screen only on status 1.
 */
package com.kt.smarttt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.smart.kt.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityShareDevice extends ActivityCommon {

	private final int CMD_SHARE = 1240;
	private final int CMD_SHARE_RESULT = 1241;

	private EditText mNumber;
	private Button mSubmit;
	
	private String mDeviceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLayout(R.layout.activity_share_dev);
		setRight(0);
		setTitle(R.string.device_share);

		mNumber = (EditText) findViewById(R.id.user_name);
		mSubmit = (Button) findViewById(R.id.ok);
		mSubmit.setOnClickListener(this);
		Intent intent = getIntent();
		mDeviceId = intent.getStringExtra("device_id");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mSubmit) {
			if (verifyInfo()) {
				try {
					JSONObject data = new JSONObject();
					// The owner is always the number Common reports, never anything typed on this
					// screen.
					data.put("master_number", Common.getPhoneNumber(this));
					data.put("member_number",
							mNumber.getText().toString());
					data.put("device_id", mDeviceId);
					sendRequest(CMD_SHARE, data,
							R.string.progress_share_dev);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void handleResult(int cmd, final JSONObject data) {
		if (cmd == CMD_SHARE_RESULT) {
			// Status 0 means timeout, 1 submitted, 2 general error, 3 member not found and 4
			// already shared; any other value shows nothing.
			int state = data.optInt("status");
			int resId = 0;
			switch (state) {
			case 0:
				resId = R.string.time_out;
				break;
			case 1:
				resId = R.string.share_dev_submit;
				finish();
				break;
			case 2:
				resId = R.string.error;
				break;
			case 3:
				resId = R.string.user_not_exist;
				break;
			case 4:
				resId = R.string.error_user_already_share;
				break;
			default:
				break;
			}
			if (resId != 0) {
				Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Only the length is checked, so any 11 characters, spaces included, pass.
	 */
	public boolean verifyInfo() {
		boolean result = false;
		if (mNumber.getText().toString().length() == 11) {
			result = true;
		} else {
			Toast.makeText(this, R.string.phone_len_error, Toast.LENGTH_SHORT)
					.show();
		}
		return result;

	}
}
