// Stand-in for the smart-link Wi-Fi configuration library: takes the SSID and password (no module
// is here to send them to), and the device module answers on a background thread as one that
// joined (onConnect, then onConnectOk), unless StopConnection came first.
package com.example.smartlinklib;

import android.content.Context;

import java.net.SocketException;
import java.net.UnknownHostException;

public class SmartLinkManipulator {
	private static SmartLinkManipulator sInstance;
	private volatile boolean mRunning;

	public interface ConnectCallBack {
		void onConnectTimeOut();
		void onConnect(ModuleInfo mi);
		void onConnectOk();
	}

	public static synchronized SmartLinkManipulator getInstence() {
		if (sInstance == null) {
			sInstance = new SmartLinkManipulator();
		}
		return sInstance;
	}

	public void setConnection(String ssid, String password, Context c)
			throws SocketException, UnknownHostException {
	}

	public void Startconnection(final ConnectCallBack callback) {
		mRunning = true;
		new Thread() {
			@Override
			public void run() {
				if (mRunning) {
					callback.onConnect(new ModuleInfo());
				}
				if (mRunning) {
					mRunning = false;
					callback.onConnectOk();
				}
			}
		}.start();
	}

	public void StopConnection() {
		mRunning = false;
	}
}
