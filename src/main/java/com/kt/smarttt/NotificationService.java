/*
 * Keeps a UDP link to a push server for as long as the service runs. A self-rescheduling handler
 * sends a heartbeat every 55 s and tries every 60 s to start GpsService. Outgoing text (heartbeats
 * and home-state broadcasts) goes through SendThread, whose first run creates the socket and
 * starts the single receive thread. The receive thread accepts only packets from the resolved
 * server address, decodes them and dispatches on their "command" field. Local device data is
 * updated on that thread, while toasts and system-alert dialogs are posted as Messages to
 * myHandler so they run on the main thread.
 */
package com.kt.smarttt;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.smart.kt.Common;
import com.smart.kt.DataEncode;
import com.smart.kt.Device;
import com.smart.kt.DeviceManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
	private ConnectivityManager mCM;
	private String mHeartMsg;
	private DatagramSocket mSocket;
	/**
	 * mMessage is replaced by a new packet on every receive pass but always wraps the shared
	 * buffer below.
	 */
	private DatagramPacket mHTDataPacket, mMessage;
	private byte[] data;
	private String TAG = "smarttt.NotificationService";

	/**
	 * Codes matched against the "command" field of incoming JSON; only the codes in
	 * handleMessage's switch are acted on, and CMD_HEART_BEAT is the one written into outgoing
	 * heartbeats.
	 */
	private final int CMD_ACCOUNT_ABNORMAL = 1250;
	private final int CMD_POSITION = 1251;
	private final int CMD_HOME_STATE = 1252;
	private final int CMD_HEART_BEAT = 1246;
	private final int CMD_ALERT_MSG = 1244;
	private final int CMD_SHARE_RESULT = 1241;
	private final int CMD_MSG_FROM_SERVER = 1245;
	private final int CMD_MASTER_CANCEL_SHARE = 1263;
	private final int CMD_MASTER_SHARE_DEV = 1269;
	private final int CMD_MEMBER_DEL_DEV = 1274;
	private final int CMD_MASTER_DEL_DEV = 1275;
	private final int CMD_FORGET_CLOSE = 1279;
	private final int CMD_LOW_BATTERY = 1276;

	private final int SRC_PORT = 8999;
	/**
	 * Every outgoing packet targets this server port; the socket itself is created without a port,
	 * so it binds any free local port.
	 */
	private final int DEST_PORT = 9882;
	private final int PACKET_SIZE = 48;
	/**
	 * what-codes for myHandler; they must stay distinct, since removeMessages on one code would
	 * otherwise cancel another chain.
	 */
	private final int MSG_SEND = 10008;
	private final int MSG_RECV = 10009;
	private final int MSG_GET_LOCATION = 20010;
	private final int MSG_SHARE_DEV = 10011;
	private final int MSG_ACCOUNT_ABNORMAL = 1012;
	private final int MSG_FORGET_CLOSE = 1013;
	private final int MSG_FROM_SERVER = 1014;
	private final int MSG_LOW_BATTERY = 1015;
	private final int MSG_DEV_DISABLE = 1016;

	/**
	 * 55 s between heartbeats and 60 s between GpsService start attempts.
	 */
	private final long HT_DELAY_TIME = 55000;
	private final long GPS_DELAY_TIME = 60000;
	private final int LEAVE_HOME = 7;
	private final int RETURN_HOME = 8;
	/**
	 * Shared by every receive; only packet.getLength() bytes are read, so leftovers from an
	 * earlier, longer packet are ignored.
	 */
	private byte[] buffer = new byte[10240];
	/**
	 * Stays null until the server host resolves; a null address blocks sending and starting
	 * GpsService, and the receive filter compares senders against it.
	 */
	private InetAddress address = null;
	private String mPhoneNumber;
	private String mRecvMsg;
	private AlertDialog mForgetDlg;
	private AlertDialog mServMsgDlg;
	private AlertDialog mDisableDevDlg;

	NotificationManager mNManager;
	Notification mNotification;
	/**
	 * Written by a SendThread in initSocket and by the main thread in onDestroy, read by the
	 * receive thread; volatile makes the false value visible so the receive loop ends.
	 */
	private static volatile boolean isRun = false;
	private final int NOTIFICATION_ID = 1;
	private PendingIntent pIntent;
	private AlertDialog mLowBatteryDlg;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");

		mCM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		mPhoneNumber = null;

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kt.smarttt.home.state");
		filter.addAction("com.kt.smarttt.start_heart_beat");
		filter.addAction("com.kt.smarttt.forgot_close");
		// Only senders holding Common.BROADCAST_PERMISSION reach mReceiver; it is unregistered in
		// onDestroy.
		registerReceiver(mReceiver, filter, Common.BROADCAST_PERMISSION, null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");
		setPhoneNumber();

		// onStartCommand can run many times; clearing pending messages first keeps exactly one
		// heartbeat chain and one GPS chain instead of adding another per start. The heartbeat
		// goes out at once, the GPS check after 60 s.
		myHandler.removeMessages(MSG_GET_LOCATION);
		myHandler.removeMessages(MSG_SEND);
		myHandler.sendEmptyMessageDelayed(MSG_GET_LOCATION, GPS_DELAY_TIME);
		myHandler.sendEmptyMessage(MSG_SEND);

		// showNotification uses both of these fields, so they must be set before any notification
		// is shown.
		mNManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotification = new Notification();
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		// START_STICKY lets the system recreate the service after it is killed; the intent may
		// then be null, which this method never reads.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		unregisterReceiver(mReceiver);
		// Pending chains are stopped first so no new SendThread starts during teardown, then isRun
		// is cleared so the receive loop exits.
		myHandler.removeCallbacksAndMessages(null);
		isRun = false;
		if (mReceiveThread != null) {
			mReceiveThread.interrupt();
			mReceiveThread = null;
		}
		// receive blocks without timeout (soTimeout 0), and interrupt does not wake a blocked
		// DatagramSocket, so closing the socket is what makes receive throw and lets the loop see
		// isRun false.
		if (mSocket != null)
			mSocket.close();
		super.onDestroy();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.kt.smarttt.home.state".equals(action)) {
				String msg = intent.getStringExtra("msg");
				Log.d(TAG, "send gps message: " + msg);
				// A null "msg" reaches SendThread, which still creates the socket if needed but
				// sends nothing.
				new SendThread(msg).start();
			} else if ("com.kt.smarttt.start_heart_beat".equals(action)) {
				// Removing first makes the restarted chain replace the running one rather than add
				// a second.
				myHandler.removeMessages(MSG_SEND);
				myHandler.sendEmptyMessage(MSG_SEND);
			} else if ("com.kt.smarttt.forgot_close".equals(action)) {
				String name = intent.getStringExtra("name");
				showForgetCloseDlg(name);
				String m = getString(R.string.forget_close_dev);
				showNotification(m);
			}
		}
	};

	/**
	 * Builds {"command":CMD_HEART_BEAT,"data":{"phone_number":...}}; with a null number,
	 * org.json's put removes the key, leaving data empty, and sendHB then skips sending.
	 */
	private void setPhoneNumber() {
		JSONObject json = new JSONObject();
		JSONObject d = new JSONObject();
		mPhoneNumber = Common.getPhoneNumber(NotificationService.this);
		try {
			json.put("command", CMD_HEART_BEAT);
			d.put("phone_number", mPhoneNumber);
			json.put("data", d);
		} catch (JSONException e) {
			Log.e(TAG, "Could not serialize settings");
		}
		mHeartMsg = json.toString();
	}

	/**
	 * Runs only from SendThread, under the service lock, while mSocket is null. data holds the
	 * marker byte 0xAA at index 0 followed by the heartbeat bytes from index 1.
	 */
	public void initSocket() {
		byte[] buf = mHeartMsg.getBytes();
		data = new byte[mHeartMsg.length() + 1];
		data[0] = (byte) 0xAA;
		System.arraycopy(buf, 0, data, 1, buf.length);
		try {
			mSocket = new DatagramSocket();
			mSocket.setSoTimeout(0);
			// On UnknownHostException address stays null; isNetworkAvailable retries the lookup
			// later.
			address = InetAddress.getByName("push.example");
			Log.d(TAG, "address:" + address);
			mHTDataPacket = new DatagramPacket(data, data.length, address, DEST_PORT);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			address = null;
			e.printStackTrace();
		}
		// The receive thread waits in one-second steps for this flag, so it starts reading only
		// after the socket fields are assigned.
		isRun = true;
		mReceiveThread.start();
	}

	/**
	 * Bound to the looper of the thread that creates the service, the main thread, so the toasts
	 * and dialogs below are shown from there.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Each MSG_SEND sends one heartbeat and queues the next 55 s later; the chain runs
			// until removeMessages or onDestroy.
			case MSG_SEND:
				sendHB();
				sendEmptyMessageDelayed(MSG_SEND, HT_DELAY_TIME);
				break;
			case MSG_RECV:
				Toast.makeText(NotificationService.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_GET_LOCATION:
				// address is tested before isNetworkAvailable, so a lookup inside that call cannot
				// help this tick; the rescheduling below runs whether or not GpsService starts.
				if (mPhoneNumber != null && address != null
						&& isNetworkAvailable()) {
					Intent i = new Intent(NotificationService.this,
							GpsService.class);
					startService(i);
				}
				sendEmptyMessageDelayed(MSG_GET_LOCATION, GPS_DELAY_TIME);
				break;
			case MSG_SHARE_DEV:
				showRequestDialog(msg);
				break;
			case MSG_ACCOUNT_ABNORMAL:
				Intent intent = new Intent();
				// Other components receive the logout broadcast before the toast tells the user.
				intent.setAction("com.kt.smarttt.logout");
				sendBroadcast(intent);
				Log.d(TAG, "device is login on another device");
				Toast.makeText(NotificationService.this,
						R.string.error_accout_in_other_dev, Toast.LENGTH_LONG)
						.show();
				break;
			case MSG_FORGET_CLOSE:
				String name = msg.getData().getString("name");
				// The name is null when the device is not in the local store; no dialog is shown
				// then, although handleMessage has already posted the notification.
				if (name != null) {
					showForgetCloseDlg(name);
				}
				break;
			case MSG_FROM_SERVER:
				String str = msg.getData().getString("message");
				showServerMsgDlg(str);
				break;
			case MSG_LOW_BATTERY:
				Bundle bundle = msg.getData();
				String id = bundle.getString("device_id");
				int battery = bundle.getInt("battery");
				showLowBatteryDlg(id, battery);
				break;
			case MSG_DEV_DISABLE:
				String disName = msg.getData().getString("name");
				if (disName != null) {
					showDevDisableDlg(disName);
				}
				break;
			}
		}
	};

	Thread mReceiveThread = new Thread(new Runnable() {
		@Override
		public void run() {
			// wait up to ten seconds for the socket to be set up
			for (int i = 0; i < 10 && !isRun; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			while (isRun) {
				Log.d(TAG, "receive message");
				try {
					// A fresh packet resets the length to the full buffer; a reused packet would
					// keep the shorter length of the previous datagram.
					mMessage = new DatagramPacket(buffer, buffer.length);
					mSocket.receive(mMessage);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// After a failed receive, a fresh packet has no sender address, so this check
				// skips it; only datagrams from the resolved server are handled.
				if (mMessage.getAddress() != null
						&& mMessage.getAddress().equals(address))
					handleMessage(mMessage);

			}
		}
	});

	/**
	 * Runs on the receive thread. If DataEncode.decode throws, mRecvMsg keeps the undecoded text
	 * and parsing is tried on that; a parse failure ends in the JSONException catch.
	 */
	public void handleMessage(DatagramPacket packet) {
		try {
			mRecvMsg = new String(packet.getData(), 0, packet.getLength(),
					"UTF-8");
			mRecvMsg = DataEncode.decode(mRecvMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.w(TAG, "receive server message: " + mRecvMsg);

		try {
			JSONObject obj = new JSONObject(mRecvMsg);
			// A missing command yields 0, which matches no case.
			int cmd = obj.optInt("command");
			// every handled command carries a "data" object
			if (obj.optJSONObject("data") == null)
				return;
			switch (cmd) {
			case CMD_ACCOUNT_ABNORMAL:
				myHandler.sendEmptyMessage(MSG_ACCOUNT_ABNORMAL);
				break;

			case CMD_HOME_STATE:
				break;

			case CMD_ALERT_MSG:
				JSONObject data = obj.optJSONObject("data");
				String deviceId = data.optString("device_id");
				int deviceState = data.optInt("device_state");
				String time = data.optString("date_time");
				int onlineState = data.optInt("online");

				// State 1 may give an alert notification; state 2 gives a shutdown notification
				// plus a dialog when the device is known locally. Other states only update the
				// store and broadcast.
				if (deviceState == 1) {
					setNotification(deviceId, 1);
				} else if (deviceState == 2) {
					setNotification(deviceId, 2);

					DeviceManager d = new DeviceManager(this);
					Device device = d.getDevice(deviceId);
					if (device != null) {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("name", device.getName());
						msg.setData(b);
						msg.what = MSG_DEV_DISABLE;
						myHandler.sendMessage(msg);
					}
				}

				// For every state the store is updated and a broadcast carries the id, state, time
				// and online flag so open screens can refresh.
				DeviceManager dm = new DeviceManager(this);
				dm.updateDeviceState(deviceId, deviceState);
				dm.updateOnlineState(deviceId, onlineState);

				Intent i = new Intent();
				i.setAction("com.kt.smarttt.device_state_change");
				i.putExtra("dev_id", deviceId);
				i.putExtra("dev_state", deviceState);
				i.putExtra("time", time);
				i.putExtra("online", onlineState);
				this.sendBroadcast(i);
				break;
			case CMD_SHARE_RESULT:
				// Status 0 shows time out, 1 adds the member locally and broadcasts member_change,
				// 2 shows an error, 5 shows rejection; e.g. status 1 with device_id "d1" adds the
				// member to "d1", then toasts share_success. Other statuses return with no toast.
				int state = obj.optJSONObject("data").optInt("status");
				int resId = 0;
				switch (state) {
				case 0:
					resId = R.string.time_out;
					break;
				case 1:
					resId = R.string.share_success;
					JSONObject json = obj.optJSONObject("data");
					DeviceManager dm1 = new DeviceManager(this);
					dm1.addMember(json.optString("device_id"),
							json.optString("member_number"));

					Intent i1 = new Intent();
					i1.setAction("com.kt.smarttt.member_change");
					this.sendBroadcast(i1);
					break;
				case 2:
					resId = R.string.error;
					break;
				case 5:
					resId = R.string.share_reject;
					break;
				default:
					return; // no text for any other status
				}
				// The text is resolved here and carried as obj; the MSG_RECV case only displays
				// it.
				myHandler.sendMessage(myHandler.obtainMessage(MSG_RECV, getString(resId)));
				break;
			case CMD_MSG_FROM_SERVER:
				JSONObject da = obj.optJSONObject("data");
				String message = da.optString("message");
				Bundle bundle = new Bundle();
				bundle.putString("message", message);
				Message msg = new Message();
				msg.what = MSG_FROM_SERVER;
				msg.setData(bundle);
				myHandler.sendMessage(msg);
				break;
			case CMD_MASTER_CANCEL_SHARE:
				JSONObject json = obj.optJSONObject("data");
				String id = json.optString("device_id");
				if (id != null) {
					DeviceManager dm2 = new DeviceManager(this);
					// The broadcast afterwards tells screens listing devices to reload.
					dm2.deleteDevice(id);

					Intent intent = new Intent();
					intent.setAction("com.kt.smarttt.DEVICE_CHANGE");
					sendBroadcast(intent);
				}
				break;
			case CMD_MASTER_SHARE_DEV:
				Message ms = new Message();
				Bundle b = new Bundle();
				JSONObject j = obj.optJSONObject("data");
				b.putString("master_number", j.optString("master_number"));
				b.putString("device_id", j.optString("device_id"));
				ms.setData(b);
				ms.what = MSG_SHARE_DEV;
				// The share request is handed to the main thread, where the dialog's answer goes
				// out through sendShareDevResult.
				myHandler.sendMessage(ms);
				break;

			case CMD_MEMBER_DEL_DEV:
				JSONObject jo = obj.optJSONObject("data");
				String member = jo.optString("member_number");
				String devId = jo.optString("device_id");
				Log.d(TAG, "member delete the device: " + devId);

				DeviceManager dm2 = new DeviceManager(this);
				// Only the store is changed here; no broadcast follows, unlike the cancel-share
				// case.
				dm2.deleteMember(devId, member);
				break;
			case CMD_MASTER_DEL_DEV:
				JSONObject jobj = obj.optJSONObject("data");
				String device_id = jobj.optString("device_id");
				Log.d(TAG, "master delete the device: " + device_id);

				if (device_id != null) {
					DeviceManager dm3 = new DeviceManager(this);
					dm3.deleteDevice(device_id);
				}
				break;
			case CMD_FORGET_CLOSE:
				JSONObject dat = obj.optJSONObject("data");
				int st = dat.optInt("device_state");
				// Only device_state 1 produces the dialog and the notification; the notification
				// is posted directly from the receive thread.
				if (st == 1) {
					String forget_id = dat.optString("device_id");

					DeviceManager deviceManager = new DeviceManager(
							NotificationService.this);
					Device dev = deviceManager.getDevice(forget_id);
					String name = dev != null ? dev.getName() : null;
					Message forgetMsg = new Message();
					Bundle b1 = new Bundle();
					b1.putString("name", name);
					forgetMsg.what = MSG_FORGET_CLOSE;
					forgetMsg.setData(b1);
					myHandler.sendMessage(forgetMsg);

					String m = getString(R.string.forget_close_dev);
					showNotification(m);
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One thread per outgoing message. The lock on the service keeps two threads from both seeing
	 * a null socket and creating two sockets.
	 */
	class SendThread extends Thread {
		String mMsg;

		public SendThread(String msg) {
			mMsg = msg;
		}

		@Override
		public void run() {
			synchronized (NotificationService.this) {
				if (mSocket == null) {
					initSocket();
				}
			}

			// isNetworkAvailable runs before the address test and may resolve the host, so a
			// lookup that succeeds there benefits this same send.
			if (mSocket != null && isNetworkAvailable() && address != null
					&& mMsg != null) {
				try {
					mMsg = DataEncode.encode(mMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				byte[] buf = mMsg.getBytes();
				byte[] d = new byte[mMsg.length() + 1];
				// Same layout as the heartbeat: marker 0xAA at index 0, encoded text from index 1.
				d[0] = (byte) 0xAA;
				System.arraycopy(buf, 0, d, 1, buf.length);

				DatagramPacket packet = new DatagramPacket(d, d.length,
						address, DEST_PORT);
				try {
					mSocket.send(packet);
				} catch (IOException e) {
					e.printStackTrace();
				}
				super.run();
			}
		}
	}

	/**
	 * True only when the active network is CONNECTED. Its side effect is a blocking host lookup
	 * when address is null; the handler calls it only after address is set, so that lookup happens
	 * on a SendThread.
	 */
	public boolean isNetworkAvailable() {
		NetworkInfo info = mCM.getActiveNetworkInfo();
		if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
			if (address == null) {
				try {
					address = InetAddress.getByName("push.example");
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				mHTDataPacket = new DatagramPacket(data, data.length, address,
						DEST_PORT);
			}
			return true;
		}
		return false;
	}

	private void sendHB() {
		SharedPreferences sp = getSharedPreferences("user_center",
				Context.MODE_PRIVATE);
		// No stored password means no heartbeat at all for this tick; the chain still reschedules.
		String pwd = sp.getString("password", null);
		if (pwd == null)
			return;
		// Rebuilt on every tick so a changed phone number reaches the next heartbeat.
		setPhoneNumber();
		if (mPhoneNumber != null) {
			Log.d(TAG, "send heart messge:" + mHeartMsg);
			new SendThread(mHeartMsg).start();
		}
	}

	private void sendShareDevResult(int accept, String master, String id) {
		Intent i = new Intent();
		// The answer goes to another service in this package, with accept_result 1 for accept and
		// 0 for reject.
		i.setAction("com.kt.smarttt.DOWNLOAD_DEV_SERVICE");
		i.setPackage(getPackageName());
		i.putExtra("share_accept", true);
		i.putExtra("accept_result", accept);
		i.putExtra("master", master);
		i.putExtra("device_id", id);
		startService(i);
	}

	private void showRequestDialog(Message msg) {
		Bundle b = msg.getData();
		final String master = b.getString("master_number");
		final String id = b.getString("device_id");

		String str = getString(R.string.share_dev_request, master);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(str)
				.setPositiveButton(getString(R.string.accept),
						new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == DialogInterface.BUTTON_POSITIVE)
									sendShareDevResult(1, master, id);
							}
						})
				.setNegativeButton(getString(R.string.reject),
						new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == DialogInterface.BUTTON_NEGATIVE)
									sendShareDevResult(0, master, id);
							}
						}).create();

		// A Service has no activity window, so the dialog is raised as a system alert window to
		// appear over other apps.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	private void showForgetCloseDlg(String name) {
		String str = getString(R.string.forget_close, name);
		// The previous dialog is dismissed before a new one is built, so at most one dialog of
		// each kind is visible; the field keeps the reference for that.
		if (mForgetDlg != null) {
			mForgetDlg.dismiss();
		}
		mForgetDlg = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name).setMessage(str)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.i_know), null).create();
		mForgetDlg.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		mForgetDlg.show();
	}

	private void showLowBatteryDlg(String id, int battery) {
		if (mLowBatteryDlg != null)
			mLowBatteryDlg.dismiss();

		DeviceManager dm = new DeviceManager(this);
		String name = dm.getDevice(id).getName();
		// Returning here leaves no low-battery dialog, since the previous one was already
		// dismissed above.
		if (name == null)
			return;

		// Device name and percentage are placed in fixed text; e.g. battery 15 appears as "15%".
		String msg = "示例门磁提醒您，您的设备\"" + name + "\"当前电量为" + battery
				+ "%，请您及时为设备充电。谢谢！";
		mLowBatteryDlg = new AlertDialog.Builder(this)
				.setTitle("低电量提醒")
				.setMessage(msg)
				.setPositiveButton(getString(R.string.i_know), null).create();
		mLowBatteryDlg.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
		mLowBatteryDlg.show();
	}

	private void showServerMsgDlg(String msg) {
		if (mServMsgDlg != null)
			mServMsgDlg.dismiss();
		mServMsgDlg = new AlertDialog.Builder(this)
				.setTitle("示例门磁")
				.setMessage(msg)
				.setPositiveButton(getString(R.string.i_know), null).create();
		mServMsgDlg.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
		mServMsgDlg.show();
	}

	private void showDevDisableDlg(String name) {
		if (mDisableDevDlg != null)
			mDisableDevDlg.dismiss();
		String str = "您的设备\"" + name + "\"已关机，请您查看！";
		mDisableDevDlg = new AlertDialog.Builder(this).setTitle("示例门磁")
				.setMessage(str)
				.setPositiveButton(getString(R.string.i_know), null).create();
		mDisableDevDlg.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
		mDisableDevDlg.show();
	}

	private void setNotification(String id, int state) {
		DeviceManager dm = new DeviceManager(this);
		Device d = dm.getDevice(id);

		// State 1 notifies only for a locally known device with its alert flag set; state 2
		// notifies whether or not the device is known.
		if (state == 1 && d != null && d.isAlert()) {
			String msg = getString(R.string.alert_dev_open);
			showNotification(msg);

		} else if (state == 2) {
			String msg = "您的设备已关机，请您查看！";
			showNotification(msg);
		}
	}

	private void showNotification(String msg) {
		mNotification.tickerText = msg;
		Intent intent = new Intent(this, ActivityDeviceList.class);
		// A single NOTIFICATION_ID means each new notification replaces the last; tapping it opens
		// ActivityDeviceList.
		pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		setNotiDefault();
		mNotification.setLatestEventInfo(this, msg, "点击查看", pIntent);
		mNManager.notify(NOTIFICATION_ID, mNotification);
	}

	private void setNotiDefault() {
		SharedPreferences p = getSharedPreferences("user_center", MODE_PRIVATE);
		boolean ring = p.getBoolean("alert_ring", false);
		boolean vibrate = p.getBoolean("alert_vibrate", false);
		// defaults is assigned afresh each time so changed settings apply; e.g. ring on and
		// vibrate off gives DEFAULT_SOUND only, and both off give lights only.
		if (ring && vibrate) {
			mNotification.defaults = Notification.DEFAULT_SOUND;
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;
		} else if (ring) {
			mNotification.defaults = Notification.DEFAULT_SOUND;
		} else if (vibrate) {
			mNotification.defaults = Notification.DEFAULT_VIBRATE;
		} else {
			mNotification.defaults = Notification.DEFAULT_LIGHTS;
		}
	}
}
