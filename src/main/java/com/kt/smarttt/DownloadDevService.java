/*
 * An IntentService that sends one request to the app server and acts on the reply. Each intent's
 * extras are copied into fields, and downloadDev builds either a share-accept request or a
 * device-list download request. send frames the JSON as a header byte followed by the encoded
 * payload, reads one reply line and passes it to handleResultOfServer on the same worker thread. A
 * device-list reply stores the devices, broadcasts completion and then sends a version query; a
 * newer version starts DownloadVersion. An accepted share that the server confirms leads to a
 * plain device-list download, so requests can nest inside one another's reply handling.
 */
package com.kt.smarttt;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.smart.kt.Common;
import com.smart.kt.DataEncode;
import com.smart.kt.DeviceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadDevService extends IntentService {

    private final String TAG = "smarttt.DownloadDevService";
    /**
     * Each reply command is the request command plus one: 1248 gives 1249, 1270 gives 1271 and
     * 1242 gives 1243. handleResultOfServer dispatches on these values.
     */
    private final int CMD_DOWNLOAD_DEV = 1248;
    private final int CMD_DOWNLOAD_DEV_RESULT = 1249;
    private final int CMD_ACCEPT_SHARE_DEV = 1270;
    private final int CMD_ACCEPT_SHARE_DEV_RESULT = 1271;
    private final int CMD_VERSION = 1242;
    private final int CMD_VERSION_RESULT = 1243;
    private final String VERSION = "version";
    private final String DOWNLOAD = "download";

    /**
     * These fields are set per intent in onHandleIntent and read later by downloadDev and
     * handleResultOfServer, all on the service's single worker thread.
     */
    private boolean mAccept;
    private int mAcceptResult;
    private String mMaster;
    private String mDeviceId;

    public DownloadDevService() {
        super("DownloadDevService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no extras, share_accept defaults to false, which selects the download request.
        // accept_result defaults to -1, which can never pass the status == 1 check in the reply
        // handler.
        mAccept = intent.getBooleanExtra("share_accept", false);
        mAcceptResult = intent.getIntExtra("accept_result", -1);
        mMaster = intent.getStringExtra("master");
        mDeviceId = intent.getStringExtra("device_id");
        downloadDev();
    }
 
    /**
     * Nothing is sent unless a phone_number is stored in the user_center preferences. That stored
     * value only gates the accept request, whose member_number comes from Common.getPhoneNumber
     * instead. A download request looks like {"command":1248,"data":{"phone_number":...}}.
     */
    private void downloadDev() {
        SharedPreferences settings = getSharedPreferences(
                "user_center", Context.MODE_PRIVATE);
        String phone = settings.getString("phone_number", null);
        try {
            if (phone != null) {
                JSONObject data = new JSONObject();
                JSONObject obj = new JSONObject();
                if (mAccept) {
                    data.put("member_number", Common.getPhoneNumber(this));
                    data.put("status", mAcceptResult);
                    data.put("master_number", mMaster);
                    data.put("device_id", mDeviceId);
                    obj.put("command", CMD_ACCEPT_SHARE_DEV);
                } else {
                    data.put("phone_number", phone);
                    obj.put("command", CMD_DOWNLOAD_DEV);
                }
                obj.put("data", data);
                // send blocks until the reply has been handled, so any follow-up request triggered
                // by the reply also runs before this call returns.
                send(obj.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs only after a device-list reply has been processed. Its reply arrives as command 1243
     * and may start DownloadVersion.
     */
    private void queryVersion() {
        try {
            JSONObject obj = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("phone_number", Common.getPhoneNumber(this));
            obj.put("command", CMD_VERSION);
            obj.put("data", data);
            send(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * A new socket is opened for each request, and the exchange is synchronous. Because
     * handleResultOfServer runs before this socket is closed, a nested send opens a second
     * connection while the first is still open.
     */
    private void send(String str) {
        Socket socket = null;
        try {
            try {
                // If encoding throws, str keeps the plain JSON text, and that text is what gets
                // written.
                str = DataEncode.encode(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
            InetAddress address = InetAddress.getByName("appserver.example");
            socket = new Socket(address, 9885);
            OutputStream ops = socket.getOutputStream();
            // The frame has no length field or terminator: one header byte, then the payload bytes
            // copied from offset 1.
            byte[] bytes = str.getBytes();
            byte[] data = new byte[str.length() + 1];
            // frame header byte
            data[0] = (byte) 0xAA;
            System.arraycopy(bytes, 0, data, 1, bytes.length);
            ops.write(data);
            ops.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    socket.getInputStream()));
            // Only the first line of the reply is read, so the server must end it with a newline
            // or close the stream.
            String reply = reader.readLine();
            if (reply != null) {
                try {
                    // Failures in decoding or handling are only printed. The reader and socket are
                    // still closed afterwards.
                    reply = DataEncode.decode(reply);
                    handleResultOfServer(reply);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            reader.close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
            // closing the socket also closes its reader
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void handleResultOfServer(String reply) {
        if (reply == null) {
            Log.d(TAG, "handleResultOfServer result is null! return");
            return;
        }
        try {
            // If URL-decoding fails, the text is parsed as it is.
            reply = URLDecoder.decode(reply, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        Log.d(TAG, "handleResultOfServer: " + reply);
        JSONObject obj;
        try {
            obj = new JSONObject(reply);
            int cmd = obj.optInt("command");
            JSONObject data = obj.optJSONObject("data");
            // A missing device_info array skips the broadcast and the version query.
            if (cmd == CMD_DOWNLOAD_DEV_RESULT && data != null) {
                JSONArray list = data.optJSONArray("device_info");
                if(list != null){
                    DeviceManager dm = new DeviceManager(this);
                    try {
                        for (int i = 0; i < list.length(); i++) {
                            // If a JSONException is thrown partway through the list, the devices
                            // already added stay stored and the completion broadcast is skipped.
                            // The version query below still runs.
                            JSONObject rdata = (JSONObject) list.get(i);
                            dm.addDeviceFromJson(rdata);
                        }
                        Intent intent = new Intent();
                        intent.setAction("com.kt.smarttt.download_dev_complete");
                        sendBroadcast(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    queryVersion();
                }
            } else if (cmd == CMD_ACCEPT_SHARE_DEV_RESULT) {
                // A device-list download follows only when the server reports status 1 and this
                // intent's accept_result was 1. Clearing mAccept first makes downloadDev build
                // command 1248.
                int status = data.optInt("status");
                Log.d(TAG, "status: " + status);
                if(status == 1 && mAcceptResult == 1){
                    mAccept = false;
                    downloadDev();
                }
            } else if (cmd == CMD_VERSION_RESULT) {
                int status = data.optInt("status");
                // A null installed version, for example when the package lookup fails, means no
                // update is started.
                String version = getVersion();
                if(status == 1 && version != null){
                    String newVersion = data.optString(VERSION);
                    Log.d(TAG, "mVersion:" + version + ", newVersion:" + newVersion);
                    // Versions compare part by part as numbers: "1.9" < "1.10". A missing version
                    // field gives "", which never starts a download.
                    if(Common.compareVersion(version, newVersion) < 0){
                        String url = data.optString(DOWNLOAD);
                        String msg = data.optString("message");
                        // DownloadVersion reads the url and msg extras to drive its dialog and
                        // download.
                        Intent i = new Intent(this, DownloadVersion.class);
                        i.putExtra("url", url);
                        i.putExtra("msg", msg);
                        startService(i);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the installed package's versionName, or null when the package lookup throws.
     */
    private String getVersion() {  
        String version = null;
        try {  
            PackageInfo packageInfo =  getPackageManager().getPackageInfo(getPackageName(), 0);  
            version = packageInfo.versionName;  
        } catch (PackageManager.NameNotFoundException e) {  
            e.printStackTrace();  
        }
        return version;
    }   
}
