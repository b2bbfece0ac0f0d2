// Stand-in for the AMap location SDK: hands the requests on to android.location.LocationManager
// ("lbs" is the network provider, setGpsEnable(true) adds the GPS one, a negative interval asks
// for one fix) and gives each platform fix to the listener as an AMapLocation on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationManagerProxy {
	private LocationManager mLocationManager;
	private boolean mGpsEnable;
	private HashMap<AMapLocationListener, ArrayList<LocationListener>> mListeners =
			new HashMap<AMapLocationListener, ArrayList<LocationListener>>();

	private LocationManagerProxy(Context c) {
		mLocationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context c) {
		return new LocationManagerProxy(c);
	}

	public void setGpsEnable(boolean enable) {
		mGpsEnable = enable;
	}

	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		ArrayList<String> providers = new ArrayList<String>();
		// Here "lbs" is served by the platform network provider, so fixes come from that provider
		// only; in the AMap SDK, "lbs" means AMap's own network positioning.
		providers.add("lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider);
		if (mGpsEnable && !providers.contains(LocationManager.GPS_PROVIDER)) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		ArrayList<LocationListener> list = mListeners.get(listener);
		if (list == null) {
			list = new ArrayList<LocationListener>();
			mListeners.put(listener, list);
		}
		for (String p : providers) {
			LocationListener l = new Transport(listener);
			list.add(l);
			if (minTime < 0) {
				mLocationManager.requestSingleUpdate(p, l, Looper.getMainLooper());
			} else {
				mLocationManager.requestLocationUpdates(p, minTime, minDistance, l,
						Looper.getMainLooper());
			}
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		ArrayList<LocationListener> list = mListeners.remove(listener);
		if (list != null) {
			for (LocationListener l : list) {
				mLocationManager.removeUpdates(l);
			}
		}
	}

	public void destroy() {
		for (AMapLocationListener listener : new ArrayList<AMapLocationListener>(mListeners.keySet())) {
			removeUpdates(listener);
		}
	}

	private static class Transport implements LocationListener {
		private AMapLocationListener mListener;

		Transport(AMapLocationListener listener) {
			mListener = listener;
		}

		@Override
		public void onLocationChanged(Location location) {
			mListener.onLocationChanged(new AMapLocation(location));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			mListener.onStatusChanged(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			mListener.onProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			mListener.onProviderDisabled(provider);
		}
	}
}
