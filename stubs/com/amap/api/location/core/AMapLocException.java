// Stand-in for the AMap location SDK: the error report a fix carries (0 = no error).
package com.amap.api.location.core;

public class AMapLocException extends Exception {
	private int mErrorCode;

	public AMapLocException(int code) {
		mErrorCode = code;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
