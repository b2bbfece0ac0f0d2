// Stand-in for the AMap location SDK: a platform fix, with the SDK's error report (code 0, a good fix).
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {
	private AMapLocException mException;

	public AMapLocation(Location l) {
		super(l);
		mException = new AMapLocException(0);
	}

	public AMapLocException getAMapException() {
		return mException;
	}
}
