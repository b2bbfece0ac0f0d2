/*
 * Base activity that gives subclasses a shared title bar and a one-request-at-a-time channel to a
 * server. setLayout must run before the title and button helpers, because it looks up the
 * navigation views they use. sendRequest wraps a command and its data in a JSON envelope, hands it
 * with mHandler to a SendThread and schedules a 15-second time-out. The handler then gets either
 * RECEIVE_MSG or TIME_OUT, and both stop the thread, remove the progress dialog and mark the
 * channel idle again. Replies are unwrapped in handleResultOfServer and passed to handleResult,
 * which subclasses override.
 */
package com.kt.smarttt;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCommon extends Activity implements View.OnClickListener {
	private final String TAG = "smarttt.ActivityCommon";
	private final String SEND_DATA = "send_data";
	private final String RECEIVE_DATA = "recv_data";
	/**
	 * These keys name the envelope members both in requests and in replies.
	 */
	public final String CMD = "command";
	public final String DATA = "data";
	private final int SEND_MSG = 0;
	private final int RECEIVE_MSG = 1;
	private final int TIME_OUT = 2;
	private final int PROGRESS_TIME_OUT = 15000;
	private final int DIALOG_PROGRESS_ID = 10;
	public TextView mTitle;
	public Button mLeft;
	public Button mRight;
	private String mProgressMsg;
	private WifiInfo mWifiInfo;
	private WifiManager mWifiManager;
	private ConnectivityManager mCM;
	private SendThread mSendThread;
	/**
	 * sendRequest clears this flag and only the handler sets it again, so a request made while
	 * another is pending is dropped without notice.
	 */
	private boolean mIdle = true;
	Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			Bundle b = msg.getData();
            switch (msg.what) {
                case RECEIVE_MSG: {
                	// Cancels the pending time-out so it cannot fire later and interrupt a request
                	// started after this reply.
                	mHandler.removeMessages(TIME_OUT);
                	if (mSendThread != null) {
        				mSendThread.interrupt();
        				mSendThread = null;
        				mIdle = true;
        			}
                	removeDialog(DIALOG_PROGRESS_ID);
                	// The reply text is read from the bundle under RECEIVE_DATA, and a null value
                	// is ignored after the dialog has already been removed.
                	String data = b.getString(RECEIVE_DATA);
                	Log.d(TAG, "receive msg from server:"+data);
                	if (data != null) {
                		handleResultOfServer(data);
                	}
                } break;
                // Arrives PROGRESS_TIME_OUT milliseconds after sending if no reply came first, and
                // the request is then dropped without calling handleResult.
                case TIME_OUT:
                	if (mSendThread != null) {
        				mSendThread.interrupt();
        				mSendThread = null;
        				mIdle = true;
        			}
                	removeDialog(DIALOG_PROGRESS_ID);
                	break;
                default:
                    break;
            }
        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        mWifiInfo = mWifiManager.getConnectionInfo();
        // isNetworkAvailable reads mCM, so subclasses must call super.onCreate before sending
        // anything.
        mCM = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
    public void setFullScreen() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    
    public void setLayout(int layout) {
    	// requestWindowFeature has to come before setContentView, or the platform rejects it.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        // The layout must contain nav_left, nav_title and nav_right, because the listeners and
        // title helpers use these views without null checks.
        mLeft = (Button)findViewById(R.id.nav_left);
        mLeft.setOnClickListener(this);
        mTitle = (TextView)findViewById(R.id.nav_title);
        mRight = (Button)findViewById(R.id.nav_right);
        mRight.setOnClickListener(this);
    }
    
    public void setLeft(int left){
    	mLeft.setBackgroundResource(left);
    }
    
    @Override
    public void setTitle(int titleId) {
    	mTitle.setText(titleId);
    }
    
    public void setTitle(String title) {
    	mTitle.setText(title);
    }
    
    public void setRight(int right){
    	if (right == 0) {
			// INVISIBLE keeps the button's space in the bar, so the title does not shift.
			mRight.setVisibility(View.INVISIBLE);
		} else {
			mRight.setBackgroundResource(right);
		}
    }
    
	@Override
    public void onClick(View v) {
		if (v == mLeft) {
			clickLeft();
		} else if (v == mRight) {
			clickRight();
		}
    }

    /**
     * Closes the screen by default, and subclasses can override it to change the back action.
     */
    public void clickLeft() {
    	this.finish();
    }
    
    public void clickRight() {
    	
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	// Only the progress id builds a dialog, and removeDialog in the handler drops the cached
    	// one so the next showDialog uses the current mProgressMsg.
    	if (id == DIALOG_PROGRESS_ID) {
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
            ((ProgressDialog)dialog).setMessage(mProgressMsg);
            ((ProgressDialog)dialog).setIndeterminate(false);
            ((ProgressDialog)dialog).setCancelable(false);
    	}
    	return dialog;
    }
    
    
    /**
     * Without a network it only shows a toast, while a busy channel makes it do nothing at all. A
     * msgId of 0 sends the request without a progress dialog.
     */
    public void sendRequest(int cmd, JSONObject data, int msgId) {
    	if (!isNetworkAvailable()) {
    		Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
    	}
    	else if (mIdle) {
    		mIdle = false;
    		if (msgId != 0) {
	    		mProgressMsg = this.getResources().getString(msgId);
	    		showDialog(DIALOG_PROGRESS_ID);
    		}
    		// The handler nulls mSendThread after every request, so each request normally gets a
    		// fresh thread.
    		if (mSendThread == null) {
    			mSendThread = new SendThread();
    		}
    		JSONObject json = new JSONObject();
    		try {
				json.put(CMD, cmd);
				json.put(DATA, data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		mSendThread.setMsg(mHandler, json.toString());
    		mSendThread.start();
    		mHandler.sendEmptyMessageDelayed(TIME_OUT, PROGRESS_TIME_OUT);
    	}
    }
    
    /**
     * Expects {"command": n, "data": {...}}. A missing command becomes 0, a missing or non-object
     * data member skips handleResult, and unparsable text is only logged.
     */
    public void handleResultOfServer(String result) {
    	try {
			JSONObject json = new JSONObject(result);
			int cmd = json.optInt(CMD);
			JSONObject data = json.optJSONObject(DATA);
			if (data != null) {
				handleResult(cmd, data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    public void handleResult(int cmd, JSONObject data) {
    	
    }
    
    public boolean isNetworkAvailable() 
    {
        // Reports true only while the active network is in the CONNECTED state, and a null
        // NetworkInfo means no network.
        NetworkInfo networkInfo = mCM.getActiveNetworkInfo();
        if((networkInfo != null) && (networkInfo.getState() == NetworkInfo.State.CONNECTED))
        {
            return true;
        }
        return false;
    }
}
