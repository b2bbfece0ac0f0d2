/*
 * Shows the user's devices as pages of a ViewPager, one PlaceholderFragment per device id from
 * DeviceManager, with a row of up to ten indicator dots and a title naming the current device.
 * onCreate builds the screen, starts the download service, registers a receiver for the app's
 * broadcasts and arms a timeout. A download-complete or device-change broadcast rebuilds the
 * pages. If neither comes in time, the timeout loads devices from the local database instead. The
 * receiver and mHandler share mFragmentList, mCurrentIndex and mTimeOutPaused, and
 * onPause/onResume cancel and re-arm a pending timeout.
 */
package com.kt.smarttt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.smart.kt.Common;
import com.smart.kt.Device;
import com.smart.kt.DeviceManager;

import java.util.ArrayList;

public class ActivityDeviceList extends ActionBarActivity implements View.OnClickListener {
	protected static final String TAG = "smarttt.ActivityDeviceList";
	/**
	 * Dialog ids go through showDialog/removeDialog; the MSG codes are what mHandler dispatches
	 * on; TIME_OUT_TIME is in milliseconds, so the fallback fires after 20 seconds.
	 */
	private final int DIALOG_DOWNLOAD = 300;
	private final int DIALOG_LOW_BATTERY = 301;
	private final int MSG_TIME_OUT = 311; 
	private final int MSG_LOW_BATTERY = 312; 
	private final int TIME_OUT_TIME = 20000;
	/**
	 * True only while a timeout that onPause cancelled still has to be re-posted; cleared whenever
	 * a download result arrives so onResume does not re-arm it.
	 */
	private boolean mTimeOutPaused;
	SectionsPagerAdapter mAdapter;
	ViewPager mViewPager;
	Button mLeft, mRight;
	TextView mTitle;
	int mCurrentIndex;
	ArrayList<Fragment> mFragmentList;
	private ConnectivityManager mCM;
	DeviceManager mDm;
	/**
	 * Ten indicator dots, where dot i belongs to page i; pages past the tenth have no dot.
	 */
	int mIconList[] = {R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4, R.id.img_5, R.id.img_6,
			R.id.img_7, R.id.img_8, R.id.img_9, R.id.img_10,};

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "receive broadcast, action: "+ action);
			// The device set changed, so pages are rebuilt from DeviceManager, and the progress
			// dialog and any pending or paused timeout are dropped.
			if ("com.kt.smarttt.DEVICE_CHANGE".equals(action)){
				removeDialog(DIALOG_DOWNLOAD);
				setFragment();
				mAdapter.notifyDataSetChanged();
				mHandler.removeMessages(MSG_TIME_OUT);
				mTimeOutPaused = false;
			} else if ("com.kt.smarttt.device_state_change".equals(action)) {
				String id = intent.getStringExtra("dev_id");	
				// Only the page being shown reacts; a state change for any other device id is
				// ignored.
				if (mFragmentList.size() > 0) {
					 PlaceholderFragment f = (PlaceholderFragment)
							mAdapter.getItem(mCurrentIndex);
					f.getDeviceId();
					if ((id != null) && id.equals(f.getDeviceId())) {
						int state = intent.getIntExtra("dev_state", -1);
						int onlineState = intent.getIntExtra("online", -1);
						Log.d(TAG, "onlineState: "+onlineState);
						// Any online value other than 1, including the default -1 when the extra
						// is missing, shows the device as offline with its state.
						if (onlineState != 1){
							f.offline(state);
						}else if (onlineState == 1){
							f.updateImg(state);
						}
					}
				}
			} else if ("com.kt.smarttt.download_dev_complete".equals(action)) {
				// With no devices at all the add-device screen opens instead of pages being built;
				// either way the dialog and timeout are cleared.
				if (mDm.getDeviceCount() == 0){
					Intent i = new Intent(ActivityDeviceList.this, ActivityAddDevice.class);
					startActivity(i);
				}else{
					setFragment();
					mAdapter.notifyDataSetChanged();
				}
				removeDialog(DIALOG_DOWNLOAD);
				mHandler.removeMessages(MSG_TIME_OUT);
				mTimeOutPaused = false;
			}else if ("com.kt.smarttt.dev_name_change".equals(action)) {
				PlaceholderFragment f = (PlaceholderFragment)
						mAdapter.getItem(mCurrentIndex);
				Device device = mDm.getDevice(f.getDeviceId());
				String name = device.getName();
				mTitle.setText(name);	
				f.setDeviceName(name);
			} else if ("com.kt.smarttt.logout".equals(action)) {
				// Logout removes only the stored password from the "user_center" preferences,
				// clears the lock pattern, and closes this screen.
				SharedPreferences sharedPreferences = getSharedPreferences(
						"user_center", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.remove("password");
				editor.commit();
				App.getInstance().getLockPatternUtils().clearLock();
				finish();
			} else if ("com.kt.smarttt.lowBT".equals(action)) {
				// The device name and battery level (0 if the extra is absent) travel to mHandler
				// in a Bundle, which shows the low-battery dialog.
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("name",
						intent.getStringExtra("name"));
				b.putInt("battery",
						intent.getIntExtra("battery", 0));
				msg.setData(b);
				msg.what = MSG_LOW_BATTERY;
				mHandler.sendMessage(msg);
			}
		}
	};
	
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TIME_OUT:
				// No download result arrived within TIME_OUT_TIME, so the spinner is closed and
				// the pages come from the local database.
				removeDialog(DIALOG_DOWNLOAD);
				mDm.loadAllDeviceFromDb();
				setFragment();
				mAdapter.notifyDataSetChanged();
				break;
			case MSG_LOW_BATTERY:
				Bundle b = msg.getData();
				// Removing first forces onCreateDialog to run again with the new Bundle; a dialog
				// kept by showDialog would otherwise show the previous device name and level.
				removeDialog(DIALOG_LOW_BATTERY);
				showDialog(DIALOG_LOW_BATTERY, b);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.activity_device_list);
		requestDeviceInfo();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kt.smarttt.DEVICE_CHANGE");
		filter.addAction("com.kt.smarttt.device_state_change");
		filter.addAction("com.kt.smarttt.dev_name_change");
		filter.addAction("com.kt.smarttt.download_dev_complete");
		filter.addAction("com.kt.smarttt.logout");
		filter.addAction("com.kt.smarttt.lowBT");
		// Only senders holding Common.BROADCAST_PERMISSION can reach the receiver.
		registerReceiver(mReceiver, filter, Common.BROADCAST_PERMISSION, null);
		// fall back to the local database if the download takes too long
		mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT_TIME);
	}

	/**
	 * mDm and mCM are created before initPage, because initPage checks the network through mCM and
	 * may load devices through mDm.
	 */
	public void setLayout(int id) {
		setContentView(id);
		final ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setCustomView(R.layout.navigation_view);
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}
		mLeft = (Button) findViewById(R.id.nav_left);
		mLeft.setOnClickListener(this);
		mLeft.setBackgroundResource(R.drawable.nav_menu_selector);
		mRight = (Button) findViewById(R.id.nav_right);
		mRight.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.nav_title);
		mDm = new DeviceManager(ActivityDeviceList.this);
		mCM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		initPage();
	}

	/**
	 * requestWindowFeature only works before setContentView, so this has to run ahead of
	 * setLayout.
	 */
	public void setFullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int index) {
			Log.d(TAG, "onPageSelected: " + index);
			mCurrentIndex = index;
			mTitle.setText(mAdapter.getPageTitle(index));
			// With fewer than two pages no dots are shown. An index of 10 or more has no dot, and
			// mIconList[10] would be out of range.
			if (mFragmentList.size() < 2) {
				return;
			}
			if (index >= 10) {
				return;
			}
			for (int id:mIconList){
				findViewById(id).setBackgroundResource(R.drawable.point);
			}
			findViewById(mIconList[index]).setBackgroundResource
					(R.drawable.point_enable);

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	/**
	 * When online, the pages start empty behind a non-cancelable spinner and wait for a broadcast
	 * or the timeout. When offline, they are built at once from the database and a toast says
	 * there is no network.
	 */
	private void initPage() {
		if (isNetworkAvailable()) {
			showDialog(DIALOG_DOWNLOAD);
			mFragmentList = new ArrayList<Fragment>();
		} else {
			mDm.loadAllDeviceFromDb();
			setFragment();
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
		}
		// The adapter is given the same list object that setFragment later refills, so changes
		// appear after notifyDataSetChanged.
		mAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), mFragmentList);
		mViewPager = (ViewPager) findViewById(R.id.device_pager);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		mCurrentIndex = 0;
	}

	/**
	 * The existing list is cleared and refilled rather than replaced, because the adapter holds
	 * that instance. The title becomes the name of the device at mCurrentIndex, and stays empty if
	 * the new list is shorter than that index.
	 */
	public void setFragment() {
		int i = 0;
		if (mFragmentList == null) {
			mFragmentList = new ArrayList<Fragment>();
		} else {
			mTitle.setText(null);
			mFragmentList.clear();
		}
		for (String id : mDm.getDeviceIdList()) {
			Device d = mDm.getDevice(id);
			Fragment f = 
					PlaceholderFragment.newInstance(id);
			if (i == mCurrentIndex){
				mTitle.setText(d.getName());
				Log.d(TAG, "mCurrentIndex: "+mCurrentIndex+", name: " + d.getName());
			}
			mFragmentList.add(f);
			i++;
		}
		setStepIcon(mFragmentList.size());
	}
	/**
	 * Every dot is hidden and reset first. Dots appear only for 2 to 10 pages; for example, size 3
	 * shows img_1 to img_3 and highlights the dot at mCurrentIndex.
	 */
	private void setStepIcon(int size){
		for (int id : mIconList){
			findViewById(id).setVisibility(View.GONE);
			findViewById(id).setBackgroundResource(R.drawable.point);
		}
		if (size < 2 || size > 10){
			return;
		}
		for (int i = 0; i < size; i++){
			findViewById(mIconList[i]).setVisibility(View.VISIBLE);
		}
		findViewById(mIconList[mCurrentIndex]).setBackgroundResource(R.drawable.point_enable);
	}
	private void requestDeviceInfo() {
		Intent i = new Intent();
		i.setAction("com.kt.smarttt.DOWNLOAD_DEV_SERVICE");
		// Setting the package keeps the service intent inside this app.
		i.setPackage(getPackageName());
		startService(i);
	}
	
	/**
	 * True only when there is an active network and its state is CONNECTED.
	 */
	public boolean isNetworkAvailable() {
		NetworkInfo ni = mCM.getActiveNetworkInfo();
		return ((ni != null) && (ni.getState() == NetworkInfo.State.CONNECTED));
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle b) {
		Dialog dlg = null;
		switch (id) {
		case DIALOG_DOWNLOAD:
			ProgressDialog dialog = new ProgressDialog(this);
			dlg = dialog;
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			String msg = getString(R.string.progress_download_dev);
			dialog.setMessage(msg);
			// The spinner cannot be cancelled by the user, so it stays until the receiver or the
			// timeout calls removeDialog.
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			break;
		case DIALOG_LOW_BATTERY:
			// The Bundle is only read for the low-battery dialog; it comes from the
			// MSG_LOW_BATTERY message.
			String name = b.getString("name");
			int battery = b.getInt("battery");
			String msgText = getString(R.string.low_battery_text, name, battery);
			dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(msgText)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.i_know), null).create();
			break;
		default:
			break;
		}
		return dlg;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Records whether a timeout was still pending before removing it, so onResume knows
		// whether to post it again.
		mTimeOutPaused = mHandler.hasMessages(MSG_TIME_OUT);
		mHandler.removeMessages(MSG_TIME_OUT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the fallback stopped by onPause starts again while the download is still awaited
		if (mTimeOutPaused) {
			mTimeOutPaused = false;
			mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT_TIME);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The left button opens the user center and the right one opens the add-device screen.
		if (v == mLeft) {
			Intent intent = new Intent(this, ActivityUserCenter.class);
			startActivity(intent);
		} else if (v == mRight) {
			Intent intent = new Intent(this, ActivityAddDevice.class);
			startActivity(intent);
		}
	}

}
