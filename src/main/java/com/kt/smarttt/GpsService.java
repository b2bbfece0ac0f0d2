/*
 * An IntentService that takes one location fix and updates each stored device's home state from
 * the user's distance to it. onHandleIntent starts the request and then polls getGps on the worker
 * thread. onLocationChanged computes distances, classifies each device as near (8) or away (7),
 * and stores changes through DeviceManager. If any change is reported over the network, it waits
 * for the server reply on the main-thread handler. Devices the reply flags are broadcast by name,
 * and with save_position the raw coordinates are broadcast too. getGps is the only signal that
 * ends the wait, and each path below clears it once.
 */
package com.kt.smarttt;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.smart.kt.Common;
import com.smart.kt.Device;
import com.smart.kt.DeviceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsService extends IntentService implements AMapLocationListener {

    private final String TAG = "smarttt.GpsService";
    /**
     * The server's reply to this command is expected as 1253, CMD_HOME_STATE + 1, in
     * handleResultOfServer.
     */
    private final int CMD_HOME_STATE = 1252;

    private LocationManagerProxy mLocationManagerProxy;
    private final float PI = 3.1415927f;
    /**
     * This is the WGS-84 equatorial radius in metres, so getDistance returns metres.
     */
    private final double EARTH_RADIUS = 6378137.0;

    /**
     * Set on the worker thread and cleared from callbacks on other threads; volatile makes the
     * polling loop see the change.
     */
    private volatile boolean getGps;

    DeviceManager mDm;
    private ConnectivityManager mCM;
    private boolean isNetworkConnect;
    private final float RAD = PI / 180;
    /**
     * True only when at least one changed state has been queued for the server. It decides whether
     * the worker keeps waiting for a reply after the fix.
     */
    boolean stateChanged;
    private boolean mConfigDevice;
    int gpsResult = -1;

    public GpsService() {
        super("GpsService");
    }

    @Override
    public void onCreate() {
        // get ConnectivityService
        mCM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mDm = new DeviceManager(this);
        mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        super.onCreate();
    }

    /**
     * getGps is cleared in onLocationChanged when nothing changed or the fix failed. Otherwise it
     * is cleared once the server replies, or when no reply comes.
     */
    protected void onHandleIntent(Intent intent) {
        // Both flags are reset per intent, because the same service instance can handle several
        // intents in a row.
        stateChanged = false;
        getGps = true;
        mConfigDevice = intent.getBooleanExtra("save_position", false);
        startRequestLocation();
        while (getGps) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void startRequestLocation() {
        Log.d(TAG, "start request location()");
        // stopLocation destroys the proxy and sets it to null, so the next intent gets a fresh
        // instance here.
        if (mLocationManagerProxy == null) {
            mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        }
        mLocationManagerProxy.setGpsEnable(true);
        mLocationManagerProxy.requestLocationData("lbs", -1, 15,
                this);
    }

    private void stopLocation() {
        Log.d(TAG, "stop location");
        if (mLocationManagerProxy != null) {
            mLocationManagerProxy.removeUpdates(this);
            mLocationManagerProxy.destroy();
        }
        mLocationManagerProxy = null;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A fix with a nonzero error code ends the wait: the single request brings no other callback.
        if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
            float accuracy = amapLocation.getAccuracy();
            Log.d(TAG, "accuracy: " + accuracy);
            Double geoLat = amapLocation.getLatitude();
            Double geoLng = amapLocation.getLongitude();
            Log.d(TAG, "gpsResult, latitude: " + geoLat + ", longitude: " + geoLng);
            // handlePosition may start a network send on another thread. If it does, stateChanged
            // is true and getGps stays set until the reply handler clears it.
            handlePosition(geoLng, geoLat);
            if (mConfigDevice) {
                Intent intent = new Intent();
                intent.setAction("com.kt.smarttt.device.get_gps");
                intent.putExtra("longitude", geoLng);
                intent.putExtra("latitude", geoLat);
                sendBroadcast(intent);
            }
            stopLocation();
            if (!stateChanged) {
                getGps = false;
            }
        } else {
            stopLocation();
            getGps = false;
        }
    }

    /**
     * Haversine distance in metres. For example, two points 0.001° of latitude apart on the same
     * longitude give 0.001 × π/180 ≈ 1.745e-5 rad × 6378137 ≈ 111.3 m.
     */
    private float getDistance(Double lng1, Double lat1, Double lng2, Double lat2) {
        Double radLat1 = lat1 * RAD;
        Double radLat2 = lat2 * RAD;
        Double latDifference = radLat1 - radLat2;
        Double lngDifference = (lng1 - lng2) * RAD;
        double distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(latDifference / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(lngDifference / 2), 2)));
        distance = distance * EARTH_RADIUS;
        // Math.round returns a long, so the division by 10000 is integer division and truncates to
        // whole metres: 111.32 gives 1113200 / 10000 = 111.
        distance = Math.round(distance * 10000) / 10000;
        return (float) distance;
    }

    private boolean isNetworkAvailable() {
        NetworkInfo networkInfo = mCM.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    private void handlePosition(Double longitude, Double latitude) {
        isNetworkConnect = isNetworkAvailable();
        float distance;
        Device device;
        int currentState;
        // Every stored device is checked against the same fix, and changed states are collected
        // into one request.
        ArrayList<String> list = mDm.getDeviceIdList();
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            device = mDm.getDevice(list.get(i));
            final int state = device.getHomeState(this);
            try {
                distance = getDistance(longitude, latitude,
                        device.getLongitude(), device.getLatitude());
                // Devices more than 10,000 km away are skipped and keep their state.
                if (distance > 10000000)
                    continue;
                currentState = getCurrentHomeState(distance, device.getLongitude());
                Log.d(TAG, "distance: " + distance + ", currentState: "
                        + currentState + "device state:" + state);
                // A result of 0 means the distance fell in the gap between thresholds, and the
                // stored state is left alone. A change is saved locally even offline, but it is
                // reported, and stateChanged is set, only when the network is connected. Offline,
                // therefore, the service ends right after the fix.
                if (currentState != 0 && currentState != state) {
                    if (isNetworkConnect) {
                        stateChanged = true;
                        JSONObject status = new JSONObject();
                        status.put("device_id", device.getId());
                        status.put("user_status", currentState);
                        array.put(status);
                    }
                    mDm.updateHomeState(this, device.getId(),
                            currentState);
                }
            } catch (final JSONException ex) {
                Log.e(TAG, "Could not serialize settings");
            }
        }
        if (stateChanged) {
            try {
                json.put("command", CMD_HOME_STATE);
                data.put("phone_number", Common.getPhoneNumber(this));
                data.put("status_list", array);
                json.put("data", data);
                sendHomeStateChange(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The handler below takes the reply from message what 1 as a string under recv_data. A null
     * string ends the wait with no further action.
     */
    private void sendHomeStateChange(String msg) {
        SendThread send = new SendThread();
        send.setMsg(mHandler, msg);
        send.start();
    }

    private final String RECEIVE_DATA = "recv_data";
    private final int RECEIVE_MSG = 1;
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RECEIVE_MSG:
                    String recvData = msg.getData().getString(RECEIVE_DATA);
                    Log.d(TAG, "msg server:" + recvData);
                    if (recvData != null) {
                        handleResultOfServer(recvData);
                    } else {
                        getGps = false;
                    }
                    break;
            }
        }
    };

    public void handleResultOfServer(String reply) {
        JSONObject obj;
        try {
            obj = new JSONObject(reply);
            int cmd = obj.optInt("command");
            JSONObject data = obj.optJSONObject("data");
            // The reply is acted on only when data is present, the command is 1253 and status is
            // 1. Any other reply still reaches the getGps reset at the end.
            if (data != null && cmd == (CMD_HOME_STATE + 1)) {
                int status = data.optInt("status");
                if (status == 1) {
                    JSONArray list = data.optJSONArray("status_list");
                    if(list != null){
                        String nameList = "";
                        DeviceManager dm = new DeviceManager(this);
                        try {
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject rdata = (JSONObject) list.get(i);
                                int deviceStatus = rdata.optInt("device_status");
                                // Names of devices with device_status 1 are joined in quotes with
                                // no separator. For example, two such devices give "Lamp""Fan" in
                                // the name extra.
                                if(deviceStatus == 1){
                                    String deviceId = rdata.optString("device_id");
                                    Device d = dm.getDevice(deviceId);
                                    nameList += "\"" + d.getName() + "\"";
                                }
                            }
                            if(nameList.length() > 0){
                                Intent intent = new Intent();
                                intent.setAction("com.kt.smarttt.forgot_close");
                                intent.putExtra("name", nameList);
                                sendBroadcast(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else
                    Log.e(TAG, "send gps fail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs whatever the reply contains, including unparsable text, so the worker loop always
        // ends once a reply string arrives.
        getGps = false;
    }

    // 8: near the device (at home), 7: away from it, 0: undecided
    private int getCurrentHomeState(float distance, double longitude) {
        // Online, the threshold is 180 m, or 430 m when the longitude's decimal string is longer
        // than 13 characters. For a 10-character "116.397128", under 180 gives 8, over 210 gives
        // 7, and 180 to 210 gives 0. Offline, under 900 gives 8, over 1300 gives 7, and anything
        // between gives 0.
        int currentState = 0;
        if (isNetworkConnect) {
            int dis = 180;
            String str = String.valueOf(longitude);
            if (str.length() > 13) {
                dis = 430;
            }
            if (distance < dis) {
                currentState = 8;
            } else
                if (distance > dis + 30) {
                    currentState = 7;
            }
        } else {
            if (distance > 1300) {
                currentState = 7;
            } else
                if (distance < 900) {
                currentState = 8;
            }
        }
        return currentState;
    }

    @Override
    public void onLocationChanged(Location arg0) {
        Log.d(TAG, "onLocationChanged");
    }

    @Override
    public void onProviderDisabled(String arg0) {
        Log.d(TAG, "onProviderDisabled()");
    }

    @Override
    public void onProviderEnabled(String arg0) {
        Log.d(TAG, "onProviderEnabled()");
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        Log.d(TAG, "onStatusChanged()");
    }

}
