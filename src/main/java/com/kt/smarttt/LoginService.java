/*
 * Runs one login request on the IntentService worker thread. The login command is built as JSON
 * from the "user_center" preferences and handed to SendThread together with mHandler. The worker
 * then polls the volatile wait flag every 2 s until something clears it. mHandler receives either
 * the server reply or a 15 s time-out, both as RECEIVE_MSG, stops the send thread and parses the
 * reply. A status of 2 or 3 clears the stored password and shows a system alert whose button ends
 * the wait and the process. Any other outcome simply ends the wait.
 */
package com.kt.smarttt;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService extends IntentService {
    private final String TAG = "smarttt.LoginService";

    private AlertDialog mLoginErrorDlg;
    private final int DIALOG_PWD_ERROR = 1742;
    /**
     * Nulled after each reply or time-out, so the next intent builds a new thread; a Java Thread
     * can be started only once.
     */
    private SendThread mSendThread;
    private final String RECEIVE_DATA = "recv_data";
    public final String CMD = "command";
    public final String DATA = "data";
    private final int RECEIVE_MSG = 1;
    private final int MSG_SHOW_DIALOG = 5;
    
    public LoginService() {
        super("LoginService");
    }

    /**
     * Bound to the looper of the thread that creates the service, so replies are handled there and
     * not on the worker thread that is polling.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
            case RECEIVE_MSG:
                removeMessages(RECEIVE_MSG); // the reply or the time-out: whichever comes first ends the other
                if (mSendThread != null) {
                    mSendThread.interrupt();
                    mSendThread = null;
                }
                // A time-out message carries an empty bundle, so result is null and the wait just
                // ends.
                String result = bundle.getString(RECEIVE_DATA);
                Log.d(TAG, "receive msg from server:" + result);
                if (result != null) {
                    handleResultOfServer(result);
                } else {
                    wait = false;
                }
                break;
            case MSG_SHOW_DIALOG:
                clearPwd();
                showLoginDlg();
                break;
            }
        }

    };

    /**
     * Set by the worker thread and cleared from the handler or the dialog; volatile so the polling
     * loop sees the change.
     */
    private volatile boolean wait = false;
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        wait = true;
        if (mSendThread == null) {
            mSendThread = new SendThread();
        }
        requestLogin();
        // Keep the service alive until the server's login result arrives
        while (wait) {
            try {
                // The flag is checked at most every 2 s, so the worker may finish up to 2 s after
                // the wait ends.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
        }
        Log.d(TAG, "login thread stop");
    }
    
    private void requestLogin() {
        SharedPreferences p = getSharedPreferences("user_center",
                Context.MODE_PRIVATE);
        String number = p.getString("phone_number", null);
        String mac = p.getString("user_mac", "");
        String pwd = p.getString("password", null);
        try {
            JSONObject obj = new JSONObject();
            JSONObject data = new JSONObject();
            // A null number or password removes the key instead of storing it, so those fields are
            // left out of the request.
            data.put("phone_number", number);
            data.put("password", pwd);
            data.put("user_mac", mac);
            obj.put(CMD, ActivityLogin.CMD_LOGIN);
            obj.put(DATA, data);
            mSendThread.setMsg(mHandler, obj.toString());
            Log.d(TAG, "send msg: command " + obj.optInt(CMD));
            mSendThread.start();
            // no reply within 15 s ends the wait as a missing reply does
            mHandler.sendEmptyMessageDelayed(RECEIVE_MSG, 15000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void showLoginDlg() {
        if (mLoginErrorDlg != null) {
            mLoginErrorDlg.dismiss();
        }
        mLoginErrorDlg = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.login_agin)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.i_know),new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        wait = false;
                        System.exit(0);
                    }

                }).create();
        // TYPE_SYSTEM_ALERT lets a service without an activity window show the dialog; it requires
        // the system-alert-window permission.
        mLoginErrorDlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mLoginErrorDlg.show();
    }

    private void handleResultOfServer(String result) {

        try {
            JSONObject obj = new JSONObject(result);
            // For example, a reply carrying CMD_LOGIN_RESULT with data {"status":2} shows the
            // dialog and leaves wait true. Status 1, a missing data object, or text that is not
            // JSON falls through to wait = false.
            int cmd = obj.optInt(CMD);
            JSONObject data = obj.optJSONObject(DATA);
            if (data != null) {
                switch (cmd) {
                case ActivityLogin.CMD_LOGIN_RESULT:
                    int status = data.optInt("status");
                    // Statuses 2 and 3 make the user log in again; any other ends the wait
                    if (status == 2 || status == 3) {
                        // wait stays true, so the worker keeps polling until the user taps the
                        // dialog button.
                        mHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        wait = false;
    }
    /**
     * Removes only the password, so the next login request is sent without one.
     */
    private void clearPwd() {
        SharedPreferences pref = getSharedPreferences("user_center",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.remove("password");
        editor.commit();
    }
}
