/*
 * Turns message text into single-line Base64 of its UTF-8 bytes and back; decode throws on text
 * that is not valid Base64.
 */
package com.smart.kt;

import android.util.Base64;

/**
 * The wire form of every message: the UTF-8 bytes in Base64 on one line, so the encoded text is
 * plain ASCII.
 */
public class DataEncode {

	public static String encode(String data) throws Exception {
		return Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	public static String decode(String data) throws Exception {
		return new String(Base64.decode(data, Base64.NO_WRAP), "UTF-8");
	}
}
