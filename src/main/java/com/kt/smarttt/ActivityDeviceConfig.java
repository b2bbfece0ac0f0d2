/*
 * Lets the user enter a Wi-Fi SSID and password, pushes them to a device module through
 * SmartLinkManipulator, and then binds or rebinds the device to the phone's account. Once the
 * module reports it is connected, GpsService is started and the get_gps broadcast triggers a bind
 * request carrying the phone number, SSID and coordinates. The answer arrives in handleResult,
 * which either posts success or sets errorMsg and retryCount. The Handler's MSG_TIME_OUT loop
 * resends the request every five seconds until success or the retry limit. The receiver, Handler
 * and handleResult share retryCount, errorMsg and the coordinates.
 */
package com.kt.smarttt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.smartlinklib.ModuleInfo;
import com.example.smartlinklib.SmartLinkManipulator;
import com.smart.kt.Common;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * configure and bind device to user's account
 *
 */
public class ActivityDeviceConfig extends ActivityCommon implements CompoundButton.OnCheckedChangeListener{
	private final String TAG = "smarttt.ActivityDeviceConfig";

	/**
	 * Command codes passed to sendRequest; handleResult accepts only the matching *_RESULT codes.
	 */
	private final int CMD_BIND = 0x04c9;
	private final int CMD_BIND_RESULT = 0x04ca;

	private final int CMD_REBIND = 0x04fd;
	private final int CMD_REBIND_RESULT = 0x04fe;

	/**
	 * Handler message codes: MSG_TIME_OUT drives the retry loop and MSG_GET_DEVICE_ID builds and
	 * sends the bind request.
	 */
	private final int MSG_TIME_OUT = 0x27d8;
	private final int MSG_GET_DEVICE_ID = 101;
	private final int MSG_RCV_DATA = 121;
	private final int MSG_BIND_SUCCESS = 122;
	private final int MSG_GPS_TIME_OUT = 123;

	private final int LOCAL_PORT = 9778;

	private final int DIALOG_BIND_ID = 105;
	private final int DIALOG_SHOW_INIT = 106;
	private final int DIALOG_ERROR = 107;

	/**
	 * Retries come TIME_OUT_TIME apart, so with MAX_RETRY_COUNT 8 the ninth timeout, about 45 s
	 * after Next is pressed, shows the error dialog.
	 */
	private final int TIME_OUT_TIME = 5000;
	private final int TIME_OUT_GPS_TIME = 4000;
	private final int MAX_RETRY_COUNT = 8;

	/**
	 * Auth mode codes returned by getSecurity; it returns 32 when no scan result matches.
	 */
	private byte AuthModeOpen = 0;
	private byte AuthModeShared = 1;
	private byte AuthModeAutoSwitch = 2;
	private byte AuthModeWPA = 3;
	private byte AuthModeWPAPSK = 4;
	private byte AuthModeWPANone = 5;
	private byte AuthModeWPA2 = 6;
	private byte AuthModeWPA2PSK = 7;
	private byte AuthModeWPA1WPA2 = 8;
	private byte AuthModeWPA1PSKWPA2PSK = 9;
	
	private CheckBox mShowPwd;
	private EditText mSsid;
	private EditText mPwd;

	private Button mNext;
	private WifiManager mWifiManager;
	private boolean reConfig;

	/**
	 * A longitude of 0 means no fix yet, and the timeout handler then restarts GPS instead of
	 * resending the request.
	 */
	private double mLongitude = 0, mLatitude = 0;
	private String mDevId, mId;

	/**
	 * Message shown by DIALOG_ERROR; handleResult sets it along with retryCount.
	 */
	private int errorMsg = R.string.time_out;
	private int retryCount;

	SmartLinkManipulator mSmartLinkManipulator;

	/**
	 * Registered only between onResume and onPause, so a GPS broadcast sent while the activity is
	 * paused is lost and only the timeout loop recovers.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				if(state == WifiManager.WIFI_STATE_ENABLED) {
					mNext.setEnabled(true);
				} else if(state == WifiManager.WIFI_STATE_DISABLED) {
					mNext.setEnabled(false);
				}
			} else if("com.kt.smarttt.device.get_gps".equals(action)) {
				Log.d(TAG, "receive gps broadcast");
				mLongitude = intent.getDoubleExtra("longitude", 0);
				mLatitude = intent.getDoubleExtra("latitude", 0);
				// A fix sends the bind request at once and cancels the pending GPS timeout, so
				// MSG_GPS_TIME_OUT cannot send a second request with zero coordinates.
				myHandler.sendEmptyMessage(MSG_GET_DEVICE_ID);
				myHandler.removeMessages(MSG_GPS_TIME_OUT);
			}
		};
	};

	Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				switch(msg.what) {
				case MSG_GET_DEVICE_ID:
					JSONObject data = new JSONObject();
					data.put("phone_number", Common.getPhoneNumber(ActivityDeviceConfig.this));
					data.put("ssid", mSsid.getText().toString());
					data.put("longitude", mLongitude);
					data.put("latitude", mLatitude);
					// A rebind also sends device_id, taken from the launching intent's "id" extra.
					int cmd = CMD_BIND;
					if(reConfig) {
						cmd = CMD_REBIND;
						data.put("device_id", mId);
					}
					// The reply comes back asynchronously through handleResult.
					sendRequest(cmd, data, 0);
					break;
				case MSG_BIND_SUCCESS:
					Log.d(TAG, "msg bind success'");
					updateDialog(0);
					removeDialog(DIALOG_BIND_ID);
					// Removing the pending timeout ends the retry loop, so no error dialog follows
					// a success.
					myHandler.removeMessages(MSG_TIME_OUT);
					mSmartLinkManipulator.StopConnection();
					Intent i = new Intent();
					i.setAction("com.kt.smarttt.DOWNLOAD_DEV_SERVICE");
					i.setPackage(getPackageName());
					startService(i);
					showDialog(DIALOG_SHOW_INIT);
					break;
				case MSG_TIME_OUT:
					// Example: Next posts the first timeout at 5 s, which makes retryCount 1; the
					// ninth, at 45 s, makes it 9, which exceeds 8 and ends the attempt.
					retryCount += 1;
					// For status 2 or 3 handleResult sets retryCount to MAX_RETRY_COUNT, so the
					// next timeout raises it to 9 and shows the error at once.
					if(retryCount > MAX_RETRY_COUNT) {
						Log.d(TAG, "MSG_TIME_OUT, stop thread");
						mSmartLinkManipulator.StopConnection();
						removeDialog(DIALOG_BIND_ID);
						showDialog(DIALOG_ERROR);
						return;
					}
					if(mLongitude == 0) {
						startGps();
					} else {
						myHandler.sendEmptyMessage(MSG_GET_DEVICE_ID);
					}
					// Each timeout re-arms itself, so the loop stops only here on the limit, on
					// success, or in onDestroy.
					sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT_TIME);
					// A retryCount of 1 shows stage 2, and 2 or more shows stage 3.
					updateDialog(retryCount);
					break;
				case MSG_GPS_TIME_OUT:
					Log.d(TAG, "gps time out");
					// For the first two retries a GPS timeout does nothing and the next
					// MSG_TIME_OUT asks again; from the third on, the request goes out with zero
					// coordinates.
					if(retryCount > 2) {
						mLongitude = 0;
						mLatitude = 0;
						myHandler.sendEmptyMessage(MSG_GET_DEVICE_ID);
					}
					break;
				case MSG_RCV_DATA:
					AlertDialog ad = new AlertDialog.Builder(ActivityDeviceConfig.this)
				.setTitle(R.string.app_name)
				.setMessage("\u6536\u5230\u6570\u636e\uff1a "+mDevId)
				.setPositiveButton("\u77e5\u9053\u4e86", null)
				.create();
					ad.show();
						break;
					}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLayout(R.layout.device_config);
		setTitle(R.string.add_device_title);
		setRight(0);
		mSsid = (EditText)findViewById(R.id.wifi_ssid);
		mPwd= (EditText)findViewById(R.id.wifi_pwd);
		mNext= (Button)findViewById(R.id.next_btn);
		mNext.setOnClickListener(this);
		mShowPwd = (CheckBox)findViewById(R.id.show_pwd);
		mShowPwd.setOnCheckedChangeListener(this);

		mWifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		// Fills in the current network's SSID and the password stored for it, and puts the cursor
		// at the end of the password.
		if(mWifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			String name = removeDoubleQuotes(wifiInfo.getSSID());
			mSsid.setText(name);
			mPwd.setText(getPwdInfo(name));
			int pos = mPwd.getSelectionEnd();
			mPwd.setSelection(pos);
		} else {
			Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_SHORT).show();
		}

		mSmartLinkManipulator = SmartLinkManipulator.getInstence();
		Intent intent = getIntent();
		// The "reconfig" extra switches the request to CMD_REBIND.
		reConfig = intent.getBooleanExtra("reconfig", false);
		mId = intent.getStringExtra("id") ;
	}

	@Override
	public void onResume(){
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction("com.kt.smarttt.device.state");
		filter.addAction("com.kt.smarttt.device.get_gps");	
		// Only senders holding Common.BROADCAST_PERMISSION can reach the receiver.
		registerReceiver(mReceiver, filter, Common.BROADCAST_PERMISSION, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onDestroy() {
		// Stops provisioning and drops pending timeouts so that no queued message runs after the
		// activity is gone.
		mSmartLinkManipulator.StopConnection();
		myHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		if(view == mShowPwd) {
			int pos = mPwd.getSelectionEnd();
			// Changing the input type moves the cursor, so the saved position is put back.
			mPwd.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
			if(pos > 0) {
				mPwd.setSelection(pos);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v == mNext) {
			String ssid = mSsid.getText().toString();
			if(ssid == null) {
				return;
			}
			String pwd = mPwd.getText().toString();
			// Stored before provisioning starts, so the password is filled in next time even if
			// binding fails.
			savePwdInfo(ssid, pwd);
			byte mode = getSecurity(ssid);
			Log.d(TAG, "Smart connection ssid = "+ssid+" auth mode= "+mode);
			// Exceptions from setConnection are only printed, and Startconnection still runs.
			try {
				mSmartLinkManipulator.setConnection(ssid, pwd, this);
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			// Resets the counter and any pending timer, so pressing Next again starts a fresh loop
			// instead of a second one.
			retryCount = 0;
			mSmartLinkManipulator.Startconnection(mCallback);
			showDialog(DIALOG_BIND_ID);
			myHandler.removeMessages(MSG_TIME_OUT);
			myHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT_TIME);
		}
	}

	@Override
	public void clickLeft() {
		// The left button goes back to ActivityAddDevice and finishes this activity.
		Intent intent = new Intent();
		intent.setClass(ActivityDeviceConfig.this, ActivityAddDevice.class);
		this.finish();
		startActivity(intent);	
	}

	/**
	 * Asks GpsService for a position; the receiver waits for a get_gps broadcast, and restarting
	 * replaces any pending GPS timeout.
	 */
	private void startGps() {
		Log.d(TAG, "start gps");
		Intent i = new Intent(ActivityDeviceConfig.this, GpsService.class);
		i.putExtra("save_position", true);
		startService(i);
		myHandler.removeMessages(MSG_GPS_TIME_OUT);
		myHandler.sendEmptyMessageDelayed(MSG_GPS_TIME_OUT, TIME_OUT_GPS_TIME);
	}

	/**
	 * The first scan result whose SSID matches decides the mode. Example: capabilities
	 * "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" set both PSK flags, giving AuthModeWPA1PSKWPA2PSK (9).
	 * "WPA2-PSK" does not contain "WPA-PSK", so the two flags are independent.
	 */
	private byte getSecurity(String ssid) {
		byte authmode = 32; // Invalid type
		if(mWifiManager.isWifiEnabled()) {
			List<ScanResult> list = mWifiManager.getScanResults();
			for(int i = 0; i < list.size(); i += 1) {
				ScanResult sr = list.get(i);
				// The match is exact, which is why onCreate strips the quotes that WifiInfo puts
				// around the SSID.
				if(ssid.compareTo(sr.SSID) == 0) {
					if(!sr.capabilities.contains("WEP")) {
						authmode = AuthModeOpen;
					}
					boolean b_WPA = sr.capabilities.contains("WPA-PSK");
					boolean b_WPA2 = sr.capabilities.contains("WPA2-PSK");
					boolean b_WPA_EAP = sr.capabilities.contains("WPA-EAP");
					boolean b_WPA2_EAP = sr.capabilities.contains("WPA2-EAP");
					if(b_WPA && b_WPA2) {
						authmode = AuthModeWPA1PSKWPA2PSK;
					} else if(b_WPA && !b_WPA2) {
						authmode = AuthModeWPAPSK;
					} else if(!b_WPA && b_WPA2) {
						authmode = AuthModeWPA2PSK;
					} else if(b_WPA_EAP && b_WPA2_EAP) {
						authmode = AuthModeWPA1WPA2;
					} else if(b_WPA_EAP && !b_WPA2_EAP) {
						authmode = AuthModeWPA;
					} else if(!b_WPA_EAP && b_WPA2_EAP) {
						authmode = AuthModeWPA2;
					}
					break;
				}
			}
		}
		return authmode;
	}

	/**
	 * Each callback posts to myHandler so it runs on the main thread; only onConnectOk acts,
	 * starting GPS and so the bind path.
	 */
	SmartLinkManipulator.ConnectCallBack mCallback=new SmartLinkManipulator.ConnectCallBack() {

		@Override
		public void onConnectTimeOut() {
			myHandler.post(new Runnable() {

				public void run() {

				}
			});
		}

		@Override
		public void onConnect(ModuleInfo mi) {
			myHandler.post(new Runnable() {

				public void run() {

				}
			});
		}

		@Override
		public void onConnectOk() {
			myHandler.post(new Runnable() {

				public void run() {
					startGps();
				}
			});
		}
	};

	/**
	 * Passwords are kept in the private "devconfig" preferences, with the SSID as key; commit
	 * writes synchronously.
	 */
	private void savePwdInfo(String ssid, String pwd) {
		SharedPreferences.Editor editor = getSharedPreferences("devconfig", MODE_PRIVATE).edit();
		editor.putString(ssid, pwd);
		editor.commit();
	}

	private String getPwdInfo(String ssid) {
		// Returns "" for an SSID that has no stored password.
		return getSharedPreferences("devconfig", MODE_PRIVATE).getString(ssid, "");
	}

	@Override
	public void handleResult(int cmd, JSONObject data) {
		// A reply without a status gives 0 through optInt and is treated as a timeout, so retries
		// go on.
		if(cmd == CMD_BIND_RESULT || cmd == CMD_REBIND_RESULT) {
			int ret = data.optInt("status");
			errorMsg = R.string.time_out;
			switch(ret) {
			case 0:
				errorMsg = R.string.time_out;
				break;
			case 1:
				myHandler.sendEmptyMessage(MSG_BIND_SUCCESS);
				errorMsg = R.string.success;
				break;
			case 2:
				errorMsg = R.string.error_dev_already_bind;
				// Forcing the counter to the limit makes the next timeout end the loop with this
				// message.
				retryCount = MAX_RETRY_COUNT;
				break;
			case 3:
				errorMsg = R.string.error_dev_not_recognized;
				retryCount = MAX_RETRY_COUNT;
				break;
			}
		}
	}

	ImageView mProgressImg;
	TextView mProgressText;
	Dialog mDialog;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch(id) {
		case DIALOG_BIND_ID:
			View view = LayoutInflater.from(this).inflate(R.layout.progress_view, null);
			mProgressImg = (ImageView) view.findViewById(R.id.progress_img);
			mProgressText = (TextView) view.findViewById(R.id.progress_text);
			mDialog = new Dialog(this, R.style.progress_dialog);
			mDialog.setContentView(view);
			// Not cancelable, so only success, the retry limit or leaving the activity ends the
			// progress dialog.
			mDialog.setCancelable(false);
			d = mDialog;
			break;
		case DIALOG_SHOW_INIT:
			d = new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.init_dev_state)
			.setPositiveButton(getString(R.string.i_know), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
			break;
		case DIALOG_ERROR:
			d = new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(errorMsg)
			.setPositiveButton(getString(R.string.i_know), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}) 
			.create();
			break;
		}
		return d;
	}

	/**
	 * Level 0 is the final success stage; nothing happens before the first bind dialog has set
	 * mDialog.
	 */
	private void updateDialog(int level) {
		if(mDialog != null) {
			if(level == 1) {
				mProgressImg.setBackgroundResource(R.drawable.progress_2);
				mProgressText.setText(R.string.progress_config_2);
			} else if(level >= 2) {
				mProgressImg.setBackgroundResource(R.drawable.progress_3);
				mProgressText.setText(R.string.progress_config_3);
			} else if(level == 0) {
				mProgressImg.setBackgroundResource(R.drawable.progress_4);
				mProgressText.setText(R.string.progress_config_4);
			}
		}
	}
	
	/**
	 * Strips one pair of surrounding quotes, so "\"Home\"" becomes Home; a lone quote character is
	 * left as it is.
	 */
	String removeDoubleQuotes(String string) {
		int length = string.length();
		if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
			return string.substring(1, length - 1);
		}
		return string;
	}
}
