/*
 * Shows the account menu. Its rows open settings, the shop page in a browser, feedback, about and
 * help, while update and logout go to the server through sendRequest and are answered in
 * handleResult. The installed version name is read once in initLayout and kept in mVersion for
 * comparing with the server's version. A successful logout wipes the saved password, the lock
 * pattern and the locally stored devices, broadcasts a logout action and opens the login screen.
 * The left navigation button replaces this screen with the device list.
 */
package com.kt.smarttt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.smart.kt.Common;
import com.smart.kt.DeviceManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUserCenter extends ActivityCommon {

	public final String TAG = "smarttt.ActivityUserCenter";
	public final String VERSION = "version";
	public final String DOWNLOAD = "download";

	private final int CMD_LOGOUT = 1266;
	private final int CMD_LOGOUT_RESULT = 1267;

	private final int CMD_VERSION = 1242;
	private final int CMD_VERSION_RESULT = 1243;

	private final int DIALOG_UPDATE = 1300;

	private View mDevSetting;
	private View mShop;
	private View mUpdate;
	private View mFeedback;
	private View mAbout;

	private View mHelp;

	private Button mLogout;

	private String mUrl;
	private String mVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setLayout(R.layout.activity_user_center);

		initLayout();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void initLayout() {
		setLeft(R.drawable.nav_left_selector);
		setRight(0);
		setTitle(R.string.user_center);

		mDevSetting = findViewById(R.id.setting_layout);
		mDevSetting.setOnClickListener(this);

		mShop = findViewById(R.id.device_shop_layout);
		mShop.setOnClickListener(this);

		mUpdate = findViewById(R.id.update_layout);
		mUpdate.setOnClickListener(this);

		mFeedback = findViewById(R.id.feedback_layout);
		mFeedback.setOnClickListener(this);

		mAbout = findViewById(R.id.about_us_layout);
		mAbout.setOnClickListener(this);

		mHelp = findViewById(R.id.help_layout);
		mHelp.setOnClickListener(this);

		mLogout = (Button) findViewById(R.id.logout_btn);
		mLogout.setOnClickListener(this);

		// This may be null if the package lookup fails, and the version check then skips the
		// comparison.
		mVersion = getVersion();
		Log.d(TAG, "Current version: " + mVersion);
		TextView version = (TextView) findViewById(R.id.version_text);
		version.setText(mVersion);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mDevSetting) {
			Intent intent = new Intent(this, ActivitySettings.class);
			startActivity(intent);
		} else if (v == mShop) {
			Uri uri = Uri.parse("http://www.shop.example");
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			
			// 防止页面崩溃，判断是否有能够打开含有http的页面的应用，如果没有则提示用户手动下载浏览器应用。
			if (i.resolveActivity(getPackageManager()) != null) {
				startActivity(i);
			} else {
				Toast.makeText(this, R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
			}
			
		} else if (v == mUpdate) {
			try {
				JSONObject data = new JSONObject();
				// The version request carries only the user's phone number; the server reply
				// decides whether a download is offered.
				data.put("phone_number", Common.getPhoneNumber(this));
				sendRequest(CMD_VERSION, data, R.string.progress_check_version);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (v == mFeedback) {
			Intent intent = new Intent(this, ActivityFeedback.class);
			startActivity(intent);
		} else if (v == mAbout) {
			Intent intent = new Intent(this, ActivityAbout.class);
			startActivity(intent);
		} else if (v == mLogout) {
			try {
				JSONObject data = new JSONObject();
				data.put("phone_number", Common.getPhoneNumber(this));
				// Nothing local is cleared until the server replies with status 1.
				sendRequest(CMD_LOGOUT, data, R.string.progress_logout);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (v == mHelp) {
			Intent intent = new Intent(this, ActivityHelp.class);
			startActivity(intent);
		}
	}

	@Override
	public void clickLeft() {
		Intent intent = new Intent();
		intent.setClass(this, ActivityDeviceList.class);
		startActivity(intent);
		finish();

	}

	/**
	 * Removes only the saved password; other user_center keys, such as the phone number, are kept.
	 */
	private void clearPwd() {
		SharedPreferences sp = getSharedPreferences("user_center",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("password");
		editor.commit();
	}

	@Override
	public void handleResult(int cmd, final JSONObject data) {
		// optInt gives 0 when status is missing, which the logout branch reports as a timeout.
		int status = data.optInt("status");
		if (cmd == CMD_LOGOUT_RESULT) {
			int resId = 0;
			switch (status) {
			case 0:
				resId = R.string.time_out;
				break;
			case 1:
				resId = R.string.success;
				// Credentials and the lock pattern are cleared and the login screen started first.
				// After that, devices are deleted, the logout broadcast goes out to any component
				// listening for that action, and this screen finishes.
				clearPwd();
				App.getInstance().getLockPatternUtils().clearLock();
				Intent intent = new Intent(this, ActivityLogin.class);
				startActivity(intent);
				
				DeviceManager dm = new DeviceManager(this);
				// The id list is taken once, before any deletion, and each id in it is deleted.
				ArrayList<String> list = dm.getDeviceIdList();
				for(String id : list) {
					dm.deleteDevice(id);
				}
				Intent i = new Intent();
				i.setAction("com.kt.smarttt.logout");
				sendBroadcast(i);
				finish();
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
			if (resId != 0) {
				Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
			}
		} else if (cmd == CMD_VERSION_RESULT) {
			if (status == 1) {
				// do-while(false) lets break skip the comparison when the installed version is
				// unknown.
				do {
					if (mVersion == null) {
						break;
					}
					String newVersion = data.optString(VERSION);
					Log.d(TAG, "mVersion:" + mVersion + ", newVersion:"
							+ newVersion);
					// A result of 0 or more shows the no-update toast; only a negative result
					// starts the download service.
					if (Common.compareVersion(mVersion, newVersion) >= 0) {
						Toast.makeText(this, R.string.no_new_version,
								Toast.LENGTH_SHORT).show();
					} else {
						// The download url is kept in mUrl, which showConfirmDlg also reads, and
						// the service gets the server message as well.
						mUrl = data.optString(DOWNLOAD);
						String msg = data.optString("message");
						Log.d(TAG, "msg:" + msg);
						Intent i = new Intent(this, DownloadVersion.class);
		    			i.putExtra("url", mUrl);
		    			i.putExtra("msg", msg);
		    			startService(i);
					}
				} while (false);
			}
		}
	}

	/**
	 * Not cancelable, so the user must pick OK or cancel. OK starts the download with the stored
	 * mUrl only, without a message.
	 */
	private void showConfirmDlg() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
				R.string.download_dialog_title).setMessage(
				R.string.download_dialog_msg).setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent i = new Intent(ActivityUserCenter.this,
								DownloadVersion.class);
						i.putExtra("url", mUrl);
						startService(i);
					}
				}).setNegativeButton(R.string.cancel, null).setCancelable(false)
				.create();
		// A system alert window can appear over other apps; on Android this window type needs the
		// overlay permission.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT); 
        dialog.show();
	}

	/**
	 * Returns the manifest versionName, or null if this package cannot be found.
	 */
	private String getVersion() {
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return pi.versionName;
	}

}
