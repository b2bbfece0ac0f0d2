/*
 * Shows one device's status, battery level and list of alerts, and lets the user open its detail,
 * history, sharing and alert-setting screens. While the fragment is resumed, mFHandler sends a
 * state query every 3 seconds, and each server reply is parsed in handleResultOfServer, which
 * updates the device image, text, battery, local store and the alert list. The alert list sits in
 * a panel whose top margin slides between mUpEdge and mBottomEdge. Those edges are computed once
 * the layout has been measured, and the panel is moved by dragging or by ScrollTask. A delete
 * request sent to the server removes an alert from the local store only after the server confirms
 * it.
 */
package com.kt.smarttt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.smart.kt.Alert;
import com.smart.kt.Common;
import com.smart.kt.Common.ListComparator;
import com.smart.kt.Device;
import com.smart.kt.DeviceManager;
import com.smart.kt.view.KtListView;
import com.smart.kt.view.KtListView.RemoveDirection;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceholderFragment extends Fragment implements OnClickListener,
		OnItemClickListener {
	private static final String ARG_SECTION_NUMBER = "section_number";
	private static final String TAG = "smarttt.PlaceholderFragment";

	/**
	 * Bundle key under which a RECEIVE_MSG message carries the server reply text.
	 */
	private final String RECEIVE_DATA = "recv_data";

	/**
	 * Command codes sent to the server, each paired with the code its reply carries;
	 * handleResultOfServer matches on the reply codes.
	 */
	private final int CMD_QUERY_STATE = 1236;
	private final int CMD_QUERY_STATE_RESULT = 1237;

	private final int CMD_DELETE = 1280;
	private final int CMD_DELETE_RESULT = 1281;

	private final int MSG_UP = 1100;
	private final int MSG_DOWN = 1101;
	static final int MSG_DELETE_ALERT = 1010;

	/**
	 * Message codes handled by mFHandler; MSG_QUERY_STATE reschedules itself every
	 * QUERY_DELAY_TIME milliseconds.
	 */
	private final int RECEIVE_MSG = 1;
	private final int TIME_OUT = 2;
	private final int MSG_QUERY_STATE = 1011;
	private final int QUERY_DELAY_TIME = 3 * 1000;

	private final int DIALOG_PROGRESS_ID = 0x0E;
	public Device mDevice;
	public String mId;

	public String mTitle;
	private Button mDetail;
	private Button mHistory;
	private ImageView mBattery;
	private RelativeLayout mDeviceView;
	private TextView mState;

	private Button mSlideBtn;
	int mSlideBtnHeight;

	private View mAlertView;
	float yDown;
	float yUp;
	private int mUpEdge;
	private int mBottomEdge;
	private int mInfoLayoutHeight;
	private boolean mIsDown;
	View mAddAlertItem;

	boolean isScrolling;

	private DeviceManager mDm;
	ViewGroup.MarginLayoutParams mAlertLayoutParams;

	Alert mSelectedAlert;

	/**
	 * A left swipe on a row reveals that alert's delete control and a right swipe hides it again;
	 * other directions change nothing.
	 */
	KtListView.RemoveListener mRemoveListener = new KtListView.RemoveListener() {
		@Override
		public void removeItem(RemoveDirection direction, int position) {
			Log.d(TAG, "RemoveDirection: " + direction + ", position: "
					+ position);

			Alert alert = (Alert) mAdapter.getItem(position);
			if (direction == RemoveDirection.LEFT) {
				alert.showDelete(true);
				mAdapter.notifyDataSetChanged();
			} else if (direction == RemoveDirection.RIGHT) {
				alert.showDelete(false);
				mAdapter.notifyDataSetChanged();
			}
		}

	};

	/**
	 * Returns a new instance of this fragment for the given device id.
	 */
	public static final Fragment newInstance(String id) {
		// The id is stored in the arguments so onCreateView can load the device from
		// DeviceManager.
		PlaceholderFragment fragment = new PlaceholderFragment();
		Bundle args = new Bundle();
		args.putString("id", id);
		fragment.setArguments(args);
		return fragment;
	}

	public PlaceholderFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = getActivity().getSharedPreferences(
				"user_center", Context.MODE_PRIVATE);
		// get the user's mac addr saved in preferences, fall back to the wifi one
		mUserMac = sp.getString("user_mac", null);
		// When the preference holds no address, getMac is used; it also yields an empty string
		// when Wi-Fi is off.
		if (mUserMac == null) {
			mUserMac = getMac();
		}
		mDm = new DeviceManager(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.device_info, container,
				false);
		String id = getArguments().getString("id");

		DeviceManager dm = new DeviceManager(getActivity());
		mDevice = dm.getDevice(id);

		mTitle = mDevice.getName();
		mId = mDevice.getId();

		mBattery = (ImageView) rootView.findViewById(R.id.battery);
		mDeviceView = (RelativeLayout) rootView.findViewById(R.id.img_device);
		mState = (TextView) rootView.findViewById(R.id.dev_state_text);
		mDetail = (Button) rootView.findViewById(R.id.dev_detail_id);
		mDetail.setOnClickListener(this);
		mHistory = (Button) rootView.findViewById(R.id.dev_history_id);
		mHistory.setOnClickListener(this);
		mShare = (Button) rootView.findViewById(R.id.share_dev);
		mShare.setOnClickListener(this);

		mAlertView = rootView.findViewById(R.id.alert_layout);
		mSlideBtn = (Button) rootView.findViewById(R.id.slide_btn);
		mSlideBtn.setOnClickListener(this);
		// Touches are ignored while a ScrollTask is running. On ACTION_UP the panel toggles:
		// lowered becomes raised and raised becomes lowered.
		mSlideBtn.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isScrolling) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						moveAlertView((int) event.getY());
						break;
					case MotionEvent.ACTION_DOWN:
						yDown = event.getRawY();
						break;
					case MotionEvent.ACTION_UP:
						yUp = event.getRawY();
						Log.d(TAG, "OnTouch " + " mIsDown: " + mIsDown);

						if (mIsDown) {// scroll to up
							scrollToUp();
						} else { // scroll to bottom
							scrollToBottom();
						}
						break;
					default:
						break;
					}
				}
				// Returning true consumes every event, so touches never reach the button's click
				// handling and the toggle happens here instead.
				return true;
			}
		});

		mAlertList = (KtListView) rootView.findViewById(R.id.alert_list);
		mAlertTitleList = new ArrayList<Alert>();
		mAlertTitleList.addAll(mDevice.getAllAlert());

		// Alerts are sorted with ListComparator here and again on every refresh in setAlertList,
		// so the adapter sees the same order each time.
		Collections.sort(mAlertTitleList, new ListComparator());
		mAdapter = new AlertAdapter(getActivity(), mAlertTitleList);
		mAdapter.setHandler(mFHandler);
		mAlertList.setAdapter(mAdapter);
		mAlertList.setRemoveListener(mRemoveListener);
		mAlertList.setOnItemClickListener(this);
		mAddAlertItem = rootView.findViewById(R.id.alert_add_layout);
		mAddAlertItem.setOnClickListener(this);

		final View fView = rootView.findViewById(R.id.dev_info_layout);

		ViewTreeObserver vto = fView.getViewTreeObserver();
		// Heights are zero until the first layout pass, so the edges are computed here. The
		// listener removes itself so this runs once; with an 80-pixel button, the list offset is
		// 280.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				fView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				mInfoLayoutHeight = fView.getHeight();
				mSlideBtnHeight = mSlideBtn.getHeight();
				Log.w(TAG, "onCreateView mInfoLayoutHeight: " + mInfoLayoutHeight + ", btnHeight: " + mSlideBtnHeight);

				setAlertViewPosition();
				
				mAlertList.setOffset((int) (3.5 * mSlideBtnHeight));
			}
		});

		return rootView;
	}

	private KtListView mAlertList;
	ArrayList<Alert> mAlertTitleList;

	@Override
	public void onResume() {
		super.onResume();

		setAlertList();

		// The device is reloaded so state and battery written by other screens or earlier replies
		// are shown.
		mDevice = mDm.getDevice(mDevice.getId());

		Log.d(TAG, "online state: " + mDevice.getOnlineState());
		if (mDevice.getOnlineState() != 1) {
			offline(mDevice.getState());
		} else if (mDevice.getOnlineState() == 1) {
			updateImg(mDevice.getState());
		}

		int battery = mDevice.getBattery();
		// Battery below 10 shows the 10 icon, 10 to 19 shows the 20 icon, and 20 or more hides the
		// indicator.
		if (battery < 10) {
			mBattery.setVisibility(View.VISIBLE);
			mBattery.setBackgroundResource(R.drawable.battery_10);
		} else if (battery < 20) {
			mBattery.setVisibility(View.VISIBLE);
			mBattery.setBackgroundResource(R.drawable.battery_20);
		} else {
			mBattery.setVisibility(View.GONE);
		}

		// Starts the polling loop that onPause stops. Clearing mLowBatteryRemind allows one
		// low-battery broadcast per resume.
		mFHandler.sendEmptyMessage(MSG_QUERY_STATE);
		mLowBatteryRemind = false;
	}

	/**
	 * Rebuilds the shared list in place, so the adapter keeps the same list object. The panel is
	 * reset to its lowered position on every refresh.
	 */
	public void setAlertList() {
		mDevice = mDm.getDevice(mDevice.getId());
		mAlertTitleList.clear();
		mAlertTitleList.addAll(mDevice.getAllAlert());
		Collections.sort(mAlertTitleList, new ListComparator());
		setAlertViewPosition();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		mLowBatteryRemind = false;
		mFHandler.removeMessages(MSG_QUERY_STATE);
	}

	private Button mShare;
	AlertAdapter mAdapter;

	@Override
	public void onClick(View v) {
		if (v == mDetail) {
			openActivity(ActivityDeviceDetail.class);
		} else if (v == mHistory) {
			openActivity(ActivityHistory.class);
		} else if (v == mShare) {
			if (!isMaster()) {
				Toast.makeText(getActivity(), R.string.error_member_share,
						Toast.LENGTH_SHORT).show();
			} else if (mDevice.getMemberList().size() > 3) {
				Toast.makeText(getActivity(), R.string.error_member_max,
						Toast.LENGTH_SHORT).show();
			} else {
				openActivity(ActivityShareDevice.class);
			}
		} else if (v == mSlideBtn) {
			if (mIsDown) {
				scrollToUp();
			} else {
				scrollToBottom();
			}
		} else if (v == mAddAlertItem) {
			openActivity(ActivityAlertSetting.class);
		}
	}

	/**
	 * Each opened screen gets the device id under "device_id". Results come back through
	 * onActivityResult.
	 */
	private void openActivity(Class activityClass) {
		Intent intent = new Intent(getActivity(), activityClass);
		intent.putExtra("device_id", mDevice.getId());
		startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult: " + resultCode);
		// A result code of 100 means alerts may have changed, so the list is reloaded. Other codes
		// are ignored.
		if (resultCode == 100) {
			setAlertList();
		}
	}

	public void setDeviceName(String name) {
		mDevice.setName(name);
	}

	public String getDeviceId() {
		return mDevice.getId();
	}

	public String getTitle() {
		return mDevice.getName();
	}

	/**
	 * The request carries the phone number, device id and saved MAC under "data" and the command
	 * code under "command". It runs on its own SendThread, given mFHandler to reply through.
	 */
	private void queryState() {
		// send command
		JSONObject obj = new JSONObject();
		final JSONObject data = new JSONObject();

		try {
			data.put("phone_number",
					Common.getPhoneNumber(getActivity()));
			data.put("device_id", mDevice.getId());
			data.put("phone_mac", mUserMac);
			obj.put("command", CMD_QUERY_STATE);
			obj.put("data", data);

			SendThread thread = new SendThread();
			thread.setMsg(mFHandler, obj.toString());

			thread.start();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String mUserMac;

	public String getMac() {
		WifiManager wifiManager = (WifiManager) getActivity()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiManager.isWifiEnabled()) {
			mUserMac = wifiInfo.getMacAddress();
		}
		// mUserMac is overwritten only when Wi-Fi is on. A null address becomes an empty string.
		return mUserMac == null ? "" : mUserMac;
	}

	private boolean mLowBatteryRemind;

	public void handleResultOfServer(String result) {
		// Replies that arrive after onPause are dropped, so no view or toast is touched while the
		// fragment is not resumed.
		if (!isResumed()) {
			return;
		}
		JSONObject obj;
		try {
			obj = new JSONObject(result);
			int cmd = obj.optInt("command");
			JSONObject data = obj.optJSONObject("data");
			if (data != null) {
				if (cmd == CMD_DELETE_RESULT) {
					int status = data.optInt("status");
					int resId = 0;
					// Status 2 reports a failure, 1 deletes the remembered alert locally and
					// refreshes, 0 reports a timeout. Any other status shows nothing.
					switch (status) {
					case 2:
						resId = R.string.error_alert_delete;
						break;
					case 1:
						resId = R.string.success;
						// delete alert from local db
						if (mSelectedAlert != null) {
							mDm.deleteAlert(mDevice.getId(), mSelectedAlert);
							mSelectedAlert = null;
						}
						setAlertList();
						break;
					case 0:
						resId = R.string.time_out;
						break;
					default:
						break;
					}
					if (resId != 0) {
						Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT)
								.show();
					}
				} else if (cmd == CMD_QUERY_STATE_RESULT) {
					int status = data.optInt("status");
					// Only status 1 is applied. Battery and phone alert count are stored both on
					// the device object and through DeviceManager.
					if (status == 1) {
						int state = data.optInt("device_state");
						int battery = data.optInt("battery");
						int phoneAlertTimes = data
								.optInt("phone_alert_times");

						mDevice.setBattery(battery);
						mDevice.setPhoneCount(phoneAlertTimes);
						mDm.updateBattery(mDevice.getId(), battery);
						mDm.updatePhoneCount(mDevice.getId(), phoneAlertTimes);

						// The low-battery broadcast fires once per resume. With a battery of 15,
						// the first reply sends it and later replies skip it until onResume or
						// onPause clears the flag.
						if (battery < 20 && !mLowBatteryRemind) {
							Intent intent = new Intent();
							intent.setAction("com.kt.smarttt.lowBT");
							intent.putExtra("name", mDevice.getName());
							intent.putExtra("battery", battery);
							getActivity().sendBroadcast(intent);
							mLowBatteryRemind = true;
						}
						Log.d(TAG, "query dev state: " + state);

						int onlineState = data.optInt("online");
						// Any online value other than 1, including a missing key read as 0, is
						// handled as offline.
						if (onlineState != 1) {
							offline(state);
						} else if (onlineState == 1) {
							updateImg(state);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void updateImg(int state) {
		if (!isResumed()) {
			return;
		}
		int resId = R.drawable.device_close;

		String[] stateArray = getResources().getStringArray(
				R.array.dev_state_array);
		// States 3, 4 and other values not listed keep the closed image, and the text is not
		// changed for them.
		switch (state) {
		case 0:
			resId = R.drawable.device_close;
			break;
		case 1:
			resId = R.drawable.device_open;
			break;
		case 2:
		case 5:
			resId = R.drawable.device_disable;
			break;
		default:
			break;
		}
		if (mDeviceView != null) {
			mDeviceView.setBackgroundResource(resId);
		}
		// States 0 and 1 prefix the state text with the position name from getPosition; state 2
		// shows its text alone.
		if (state < 2) {
			mState.setText(getPosition(mDevice.getType()) + stateArray[state]);
		} else if (state == 2) {
			mState.setText(stateArray[state]);
		} else if (state == 5) {
			mState.setText("出厂状态");
		}
		mDevice.setState(state);
	}

	private String getPosition(int type) {
		String result = "设备";
		String[] array = getResources().getStringArray(R.array.position_array);
		// Only types 0 to 3 index the position array; any other type keeps the default text.
		if (type >= 0 && type <= 3) {
			result = array[type];
		}
		return result;
	}

	public void offline(int state) {
		// State 2 is shown the same way online or offline; any other state shows the disabled
		// image and marks the device offline.
		if (state == 2) {
			updateImg(state);
		} else {

			Log.d(TAG, "offline()");
			mDeviceView.setBackgroundResource(R.drawable.device_disable);
			mState.setText("设备离线");
			mDevice.setOnlineState(0);
		}
	}

	/**
	 * Runs on the thread that created the fragment. ScrollTask posts MSG_UP and MSG_DOWN here so
	 * the icon changes off the background thread.
	 */
	Handler mFHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_UP:
				mSlideBtn.setBackgroundResource(R.drawable.icon_up);
				break;
			case MSG_DOWN:
				mSlideBtn.setBackgroundResource(R.drawable.icon_down);
				break;
			// Clears any pending send thread before parsing, so a later delete builds a new
			// SendThread.
			case RECEIVE_MSG:
				if (mSendThread != null) {
					mSendThread.interrupt();
					mSendThread = null;
				}
				String result = msg.getData().getString(RECEIVE_DATA);
				Log.d(TAG, "receive msg from server:" + result);
				if (result != null) {
					handleResultOfServer(result);
				}

				break;
			case MSG_DELETE_ALERT:
				JSONObject obj = new JSONObject();
				JSONObject data = new JSONObject();
				Log.d(TAG, "position: " + msg.arg1);

				// arg1 is the adapter position. The alert is kept in mSelectedAlert so a
				// successful delete reply can remove it from the local store.
				mSelectedAlert = (Alert) mAdapter.getItem(msg.arg1);
				try {
					data.put("phone_number",
							Common.getPhoneNumber(getActivity()));
					data.put("device_id", mDevice.getId());
					data.put("alert_begin",
							Common.dateToString(mSelectedAlert.getStartTime()));
					data.put("alert_end",
							Common.dateToString(mSelectedAlert.getEndTime()));

					obj.put("command", CMD_DELETE);
					obj.put("data", data);
					// A thread starts once: a delete sent before the last one's reply needs a new one.
					if (mSendThread == null || mSendThread.getState() != Thread.State.NEW) {
						mSendThread = new SendThread();
					}
					mSendThread.setMsg(mFHandler, obj.toString());
					mSendThread.start();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case MSG_QUERY_STATE:

				queryState();

				// Re-posting itself makes a query every 3 seconds until onPause removes pending
				// MSG_QUERY_STATE messages.
				sendEmptyMessageDelayed(MSG_QUERY_STATE, QUERY_DELAY_TIME);

				break;
			case TIME_OUT:

				if (mSendThread != null) {
					mSendThread.interrupt();
					mSendThread = null;
				}

				break;
			}
		}

	};

	/**
	 * Clamps y so the new top margin (topMargin + y - 15) stays between mUpEdge and mBottomEdge.
	 * With topMargin 640 and mUpEdge 360, y cannot go below -265, which gives a top margin of 360.
	 */
	void moveAlertView(int y) {
		if (y < mUpEdge + 15 - mAlertLayoutParams.topMargin) {
			y = mUpEdge + 15 - mAlertLayoutParams.topMargin;
		}
		if (y > mBottomEdge + 15 - mAlertLayoutParams.topMargin) {
			y = mBottomEdge + 15 - mAlertLayoutParams.topMargin;
		}
		// The bottom margin shrinks as the top margin grows, which keeps the panel's lower edge in
		// place while it moves.
		mAlertLayoutParams.setMargins(mAlertLayoutParams.leftMargin,
				mAlertLayoutParams.topMargin + y - 15,
				mAlertLayoutParams.rightMargin, mAlertLayoutParams.bottomMargin
						- y - 15);
		mAlertView.setLayoutParams(mAlertLayoutParams);
	}

	/**
	 * The panel's top margin moves between mUpEdge and mBottomEdge, both measured up from the
	 * bottom of the info layout in slide-button heights. With mInfoLayoutHeight 1000 and a button
	 * 80 high, both edges are 640 when there are no alerts, so the panel cannot move. With alerts,
	 * mUpEdge is 360 and mBottomEdge is 640.
	 */
	private void setAlertViewPosition() {
		// If this runs before the first layout pass, both heights are 0, so both edges are 0 until
		// onGlobalLayout calls it again.
		int count = mDevice.getAlertList().size();
		switch (count) {
		case 0:
			mUpEdge = (int) (mInfoLayoutHeight - mSlideBtnHeight * 4.5);
			mBottomEdge = (int) (mInfoLayoutHeight - mSlideBtnHeight * 4.5);
			break;
		default:
			mUpEdge = (int) (mInfoLayoutHeight - mSlideBtnHeight * 8);
			mBottomEdge = (int) (mInfoLayoutHeight - mSlideBtnHeight * 4.5);
			break;
		}

		mAlertLayoutParams = (ViewGroup.MarginLayoutParams) mAlertView
				.getLayoutParams();
		// The panel always restarts lowered, with an up icon, matching mIsDown true.
		mAlertLayoutParams.topMargin = mBottomEdge;
		mAlertView.setLayoutParams(mAlertLayoutParams);

		mIsDown = true;
		mSlideBtn.setBackgroundResource(R.drawable.icon_up);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 刚好在不点击"加号"时弹出编辑界面
		if (position < mAlertList.getCount()) {

			Alert alert = (Alert) mAlertList.getItemAtPosition(position);
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityAlertSetting.class);
			intent.putExtra("device_id", mDevice.getId());
			intent.putExtra("alert_key", alert.getKey());
			startActivityForResult(intent, 0);
		}
	}

	private SendThread mSendThread;

	/**
	 * A positive step moves the top margin down toward mBottomEdge. mIsDown is set at once, so a
	 * tap during the scroll is not toggled, because isScrolling blocks touches.
	 */
	public void scrollToBottom() {
		isScrolling = true;

		ScrollTask task = new ScrollTask();
		task.execute(10);
		mIsDown = true;
	}

	public void scrollToUp() {
		isScrolling = true;

		ScrollTask task = new ScrollTask();
		task.execute(-10);
		mIsDown = false;
	}

	/**
	 * The loop steps the margin by the given speed every 20 ms and publishes each position until
	 * it passes an edge. From 360 to 640 with step 10, it publishes 370 through 640 in 28 steps,
	 * about 560 ms, then clamps 650 to 640.
	 */
	class ScrollTask extends AsyncTask<Integer, Integer, Integer> {
		int bottom;

		@Override
		protected Integer doInBackground(Integer... speed) {
			int topMargin = mAlertLayoutParams.topMargin;
			bottom = mAlertLayoutParams.bottomMargin;

			while (true) {
				topMargin = topMargin + speed[0];
				bottom = bottom + speed[0];

				if (topMargin > mBottomEdge) {
					topMargin = mBottomEdge;
					break;
				} else if (topMargin < mUpEdge) {
					topMargin = mUpEdge;
					break;
				} else {
					publishProgress(topMargin);
					sleep(20);
				}
			}
			// A negative speed leaves the panel raised, so the icon points down; otherwise the
			// panel is lowered and the icon points up.
			if (speed[0] < 0) {
				mFHandler.sendEmptyMessage(MSG_DOWN);
			} else {
				mFHandler.sendEmptyMessage(MSG_UP);
			}
			return topMargin;
		}

		@Override
		protected void onProgressUpdate(Integer... margin) {
			mAlertLayoutParams.topMargin = margin[0];
			mAlertLayoutParams.setMargins(mAlertLayoutParams.leftMargin,
					mAlertLayoutParams.topMargin,
					mAlertLayoutParams.rightMargin, bottom);
			mAlertView.setLayoutParams(mAlertLayoutParams);
		}

		@Override
		protected void onPostExecute(Integer margin) {
			// The final clamped margin is applied on the UI thread. Clearing isScrolling
			// re-enables touch handling.
			mAlertLayoutParams.topMargin = margin;
			mAlertLayoutParams.setMargins(mAlertLayoutParams.leftMargin,
					mAlertLayoutParams.topMargin,
					mAlertLayoutParams.rightMargin, bottom);
			mAlertView.setLayoutParams(mAlertLayoutParams);

			isScrolling = false;
		}

	}

	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private boolean isMaster() {
		String master = mDevice.getMaster();
		String number = Common.getPhoneNumber(getActivity());
		// The master is only the phone whose number equals the stored master string; if either
		// value is null, the phone is not the master.
		return master != null && number != null && master.compareTo(number) == 0;
	}
}
