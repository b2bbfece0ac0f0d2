/*
 * Shared constants for the broadcast action, the permission and the preference file with its keys,
 * plus static helpers. The helpers read login state, phone number and stored coordinates from that
 * private preference file, convert times of day to and from "HH:mm:ss", compare dotted version
 * strings and order Alerts by key. Each preference read reopens the file by name, so values
 * written elsewhere under these keys are seen directly.
 */
package com.smart.kt;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class Common {
	public final static String ALERT_KEY = "alert_key";
	public final static String DEVICE_STATE_CHANGE = "com.kt.smarttt.DEVICE_CHANGE";
	public final static String BROADCAST_PERMISSION = "com.kt.smarttt.permission.BROADCAST";
	
	public final static String WEB_SITE = "server.example";
	public final static String USER_INFO_FILE = "user_center";
	
	/* 存储属性key */
	public final static String PHONE_NUMBER = "phone_number";
	public final static String PWD = "password";
	public final static String SMS_CODE = "identify_code";
	public final static String DEVICE_ID = "device_id";
	public final static String STATUS = "status";
	public final static String LONGITUDE = "longitude";
	public final static String LATITUDE = "latitude";

	public String encrypt(String data) {
		return " ";		
	}
	
	public String decrypt(String data) {
		return " ";
	}

	/**
	 * A user counts as logged in when a non-empty password is stored; a missing key yields null
	 * and so false.
	 */
	public static boolean isLogin(Context context) {
		SharedPreferences info = context.getSharedPreferences(Common.USER_INFO_FILE,
				Context.MODE_PRIVATE);
		String password = info.getString(Common.PWD, null);
		
		return (password != null && password.length() > 0);
	}
	
	public static String getPhoneNumber(Context context) {
		SharedPreferences info = context.getSharedPreferences(Common.USER_INFO_FILE,
				Context.MODE_PRIVATE);
		return info.getString(Common.PHONE_NUMBER, null);
	}
	
	/**
	 * Only the time of day survives, in the default time zone, so two Dates on different days but
	 * at the same time give the same string.
	 */
	public static String dateToString(Date date) {
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss"); 
		return sdf.format(date); 
	}
	
	/**
	 * Returns null when the text does not parse; a parsed result has only time fields set, so it
	 * falls on 1 January 1970 in the default time zone.
	 */
	public static Date stringToDate(String str) {
		Date d = null;
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss");
		try {
		d =sdf.parse(str);
		} catch (ParseException e) {
			 e.printStackTrace();
		}
		return d;
	}
	
	public static float getLongitude(Context context) {
		SharedPreferences info = context.getSharedPreferences(Common.USER_INFO_FILE,
				Context.MODE_PRIVATE);
		// Returns 0 when no longitude has been stored.
		return info.getFloat(Common.LONGITUDE, 0);
	}

	public static float getLatitude(Context context) {
		SharedPreferences info = context.getSharedPreferences(Common.USER_INFO_FILE,
				Context.MODE_PRIVATE);
		return info.getFloat(Common.LATITUDE, 0);
	}

	/**
	 * Compares dot-separated versions part by part as numbers, so "1.10" is newer than "1.9". A
	 * missing part, or one that starts with no digit, counts as 0; e.g. "" is older than "1.0".
	 */
	public static int compareVersion(String v1, String v2) {
		// The dot is escaped because split takes a regular expression.
		String[] a = v1.split("\\."), b = v2.split("\\.");
		// Runs to the length of the longer version, and versionPart pads the shorter one with 0,
		// so "1.0" equals "1" and "1.10" vs "1.9" returns 1 at the second part.
		for (int i = 0; i < a.length || i < b.length; i++) {
			long x = versionPart(a, i), y = versionPart(b, i);
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static long versionPart(String[] parts, int i) {
		// Keeps at most 18 leading digits so parseLong cannot overflow; "3rc1" gives 3 and "rc"
		// gives 0.
		String digits = i < parts.length ? parts[i].replaceFirst("^(\\d{0,18}).*$", "$1") : "";
		return digits.length() == 0 ? 0 : Long.parseLong(digits);
	}

	/**
	 * Null sorts first; otherwise both must be Alerts. Because the keys are zero-padded "HH:mm:ss
	 * ~ HH:mm:ss" strings, text order is start time, then end time.
	 */
	public static class ListComparator implements Comparator{
     public int compare(Object obj1, Object obj2) {
	      int i = 0;
	      if (obj1 == null) {
	    	  i = -1;
	      } else if (obj2 == null) {
	    	  i = 1;
	      } else {
	    	  Alert a = (Alert) obj1;
	    	  Alert b = (Alert) obj2;
	    	  i = a.getKey().compareTo(b.getKey());
	      }
	      return i;
      }
	}
}
