/*
 * In-memory model of one device: identity, status values, position, member numbers and a map of
 * Alert periods keyed by their "start ~ end" text. addAlert and isConflict keep new periods from
 * overlapping stored ones, treating an end of 00:00:00 as midnight at the close of the day.
 * isAlert checks the current weekday and time against those periods and the call count. Home state
 * lives in the preference file under the device id rather than in a field, so setId must run
 * before setHomeState or getHomeState.
 */
package com.smart.kt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Device {
	private String TAG = "smarttt.Device";

	/* 设备ID */
	private String mId;
	/* 设备名称 */
	private String mName;
	/* 设备当前状态 */
	private int mState;
	/* 设备类型 */
	private int mType;
	/* 设备所在网络SSID */
	private String mSsid;
	private int mOnline;
	/* 设备电池余量 */
	private int mBattery;
	/* 设备通话次数 */
	private int mPhoneCount;
	/* 设备当前所在位置-经度 */
	private Double mLongitude;
	/* 设备当前所在位置-纬度 */
	private Double mLatitude;
	/* 设备成员 */
	private ArrayList<String> mMemberlist = new ArrayList<String>();
	/* 设备主人 */
	private String mMaster;
	
	/**
	 * Keyed by Alert.getKey(), so two alerts with the same start and end occupy one slot.
	 */
	private HashMap<String, Alert> mAlertMap = new HashMap<String, Alert>();
	
	public void setId(String id) {
		mId = id;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public void setBattery(int percent) {
		mBattery = percent;
	}
	
	public void setPhoneCount(int count) {
		mPhoneCount = count;
	}
	
	public void setMaster(String number) {
		mMaster = number;
	}
	
	/**
	 * Copies the entries, so later changes to the passed list do not reach this device.
	 */
	public void setMemberList(ArrayList<String> list) {
		if(mMemberlist.size() > 0) {
			mMemberlist.clear();
		}
		mMemberlist.addAll(list);
	}
	
	public void addMember(String number) {
		mMemberlist.add(number);
	}
	
	/**
	 * Removes only the first matching number if it appears more than once.
	 */
	public void deleteMember(String number) {
		mMemberlist.remove(number);
	}
	
	public void setPosition(Double longitude, Double latitude) {
		mLongitude = longitude;
		mLatitude = latitude;
	}
	
	public void setState(int state) {
		mState = state;
	}

	public void setHomeState(Context c, int state) {
		saveInfo(c, state);
	}
	
	public void setType(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public void setSsid(String ssid) {
		mSsid = ssid;
	}
	
	public String getSsid() {
		return mSsid;
	}
	
	public void setOnlineState(int value) {
		mOnline = value;
	}
	
	public int getOnlineState() {
		return mOnline;
	}
	
	/**
	 * A conflicting alert is not stored and nothing reports it; call isConflict first to learn the
	 * outcome.
	 */
	public void addAlert(Alert a) {
		if(!isConflict(a.getStartTime(), a.getEndTime(), false, null)) {
			String key = a.getKey();
			mAlertMap.put(key, a);
		}
	}
	
	public void deleteAlert(String key) {
		mAlertMap.remove(key);
	}
	
	/**
	 * Replaces the old period with a newly built Alert without any conflict check, so overlaps are
	 * possible here. It returns false only when start or end is null.
	 */
	public boolean modifyAlert(Date start, Date end, Date newStart,
			Date newEnd, int type, int notDisturb, String week) {
		boolean result = false;
		if (start != null && end != null) {
			String key = Common.dateToString(start) + " ~ "
					+ Common.dateToString(end);
			if (mAlertMap.get(key) != null) {
				mAlertMap.remove(key);
			}
			key = Common.dateToString(newStart) + " ~ "
					+ Common.dateToString(newEnd);
			Alert alert = new Alert(newStart, newEnd);
			alert.setAlarmType(type);
			alert.setNotDisturb(notDisturb);
			alert.setWeek(week);

			mAlertMap.put(key, alert);
			result = true;
		}
		return result;
	}

	/**
	 * In modify mode the alert under oldKey is skipped, and a new all-day period (00:00 to 00:00)
	 * conflicts with any other alert. Otherwise any stored all-day alert, or a new all-day period,
	 * conflicts. Past that, overlap checks use strict bounds: with 08:00–10:00 stored, 09:00–11:00
	 * conflicts, but 10:00–12:00 does not, since touching ends are allowed.
	 */
	public boolean isConflict(Date start, Date end, boolean modify, String oldKey) {
		boolean result = false;
		// e.g. 22:00 to 00:00 moves its end to the next day's midnight so it compares after 22:00.
		end = endOfDay(start, end);
		if(mAlertMap.size() == 0) {
			result = false;
		} else {
			Iterator<Map.Entry<String, Alert>> it = mAlertMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Alert> obj = it.next();
				Alert alert = obj.getValue();
				if(modify) {
					Log.d(TAG, "alert.getKey(): " + alert.getKey() + "oldKey: " + oldKey);
					// Skipping the alert being edited lets a period be changed without clashing
					// with its own old times.
					if(alert.getKey().equals(oldKey)) {
						continue;
					} else if("00:00:00".equals(Common.dateToString(start)) &&
							"00:00:00".equals(Common.dateToString(end))) {
						result = true;
						break;
					}
				} else {
					if("00:00:00 ~ 00:00:00".equals(alert.getKey()) ||
						"00:00:00".equals(Common.dateToString(start)) &&
						"00:00:00".equals(Common.dateToString(end))) {
						result = true;
						break;
					}
				}

				// The stored end gets the same midnight adjustment as the new one before the four
				// overlap tests below.
				Date s = alert.getStartTime();
				Date e = endOfDay(s, alert.getEndTime());
				/* 与已设置提醒时间冲突:
				 * 1. 输入的开始时间在已设置提醒时间段之中;
				 * 2. 输入的结束时间在已设置提醒时间段之中;
				 * 3. 已设置时间在当前设置时间之中;
				 * 4. 两个时间段完全一致.  */
				if(compareTime(start, s) > 0 && compareTime(e, start) > 0 ||
					compareTime(end, s) > 0 && compareTime(e, end) > 0 ||
					compareTime(e, start) > 0 && compareTime(end, e) > 0 ||
					compareTime(s, start) == 0 && compareTime(e, end) == 0
					) {
						result = true;
				}
			}
		}
		Log.d(TAG, "no conflict result: " + result);
		return result;
	}

	/** An end of 00:00:00 after a later start is midnight at the end of the day. */
	private Date endOfDay(Date start, Date end) {
		// Adds 24 hours, so an end at 00:00 after a later start lands on the following day.
		if(compareTime(start, end) > 0 && "00:00:00".equals(Common.dateToString(end))) {
			return new Date(end.getTime() + 24 * 60 * 60 * 1000);
		}
		return end;
	}

	/**
	 * A null on either side gives 0, which the callers treat as equal times.
	 */
	public int compareTime(Date obj1, Date obj2) {
		int result = 0;
		if(obj1 != null && obj2 != null) {
			result = obj1.compareTo(obj2);
			Log.d(TAG, "time1: " + obj1.getTime() + "time2: " + obj2.getTime()
			+ "result: " + result);
		}
		return result;
	}
	
	/**
	 * Any difference at all in either coordinate counts as out, with no margin; setPosition must
	 * have run first, because a null stored value cannot be unboxed.
	 */
	public boolean isOut(float longitude, float latitude) {
		boolean result = false;
		if (Math.abs(mLongitude - longitude) > 0
				|| Math.abs(mLatitude - latitude) > 0) {
			result = true;
		}
		
		return result;
	}

	public void notDisturb(int value) {
	}
	
	/* Get method */
	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public int getBattery() {
		return mBattery;
	}

	public int getState() {
		return mState;
	}

	public int getPhoneCount() {
		return mPhoneCount;
	}

	public Double getLongitude() {
		return mLongitude;
	}

	public Double getLatitude() {
		return mLatitude;
	}

	/**
	 * Returns the live list, so changes the caller makes also change this device.
	 */
	public ArrayList<String> getMemberList() {
		return mMemberlist;
	}

	public String getMaster() {
		return mMaster;
	}

	public int getHomeState(Context c) {
		return getInfo(c);
	}
	
	/**
	 * Returns 0 when no alert has exactly this start and end.
	 */
	public int getAlarmType(Date start, Date end) {
		Alert alert = getAlertTime(start, end);
		return alert != null ? alert.getAlarmType() : 0;
	}
	
	public Alert getAlertTime(Date start, Date end) {
		Alert a = null;
		if (start != null && end != null) {
			String key = Common.dateToString(start) + " ~ "
					+ Common.dateToString(end);
			a = mAlertMap.get(key);
		}
		return a;
	}
	
	public Alert getAlertTime(String key) {
		return mAlertMap.get(key);
	}

	/**
	 * Keys come in HashMap order, which is unsorted; Common.ListComparator can order the Alerts.
	 */
	public ArrayList<String> getAlertList() {
		ArrayList<String> data = new ArrayList<String>();
		Iterator<Map.Entry<String, Alert>> it = mAlertMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Alert> obj = it.next();
			data.add(obj.getKey());
			Log.d(TAG, "get alert: " + obj.getKey());
		}
		return data;
	}

	public ArrayList<Alert> getAllAlert() {
		ArrayList<Alert> data = new ArrayList<Alert>();
		Iterator<Map.Entry<String, Alert>> it = mAlertMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Alert> obj = it.next();
			data.add(obj.getValue());
		}
		return data;
	}
	
	/* 检查当前时间(按星期和时段)是否处于需要提醒的时间段. */
	public boolean isAlert() {
		boolean r = false;
		ArrayList<Alert> list = this.getAllAlert();
		Date now = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(now);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so week-1 reads the week string
		// with Sunday at index 0.
		int week = c.get(Calendar.DAY_OF_WEEK);
		String d = Common.dateToString(now);
		Iterator<Alert> itr = list.iterator();
		while(itr.hasNext()) {
			Alert a = itr.next();
			String start = Common.dateToString(a.getStartTime());
			String end = Common.dateToString(a.getEndTime());
			/* 全天时段 */
			if ("00:00:00".equals(start)
						&& "00:00:00".equals(end) && a.getWeekByIndex(week-1) == 1) {
					// An all-day period on a flagged weekday alerts whatever its alarm type.
					r = true;
					continue;
				}
			// Zero-padded clock strings compare correctly as text; an end of 00:00:00 is the end of
			// the day. Bounds are exclusive, so exactly at start or end does not alert. Types 0 and 3
			// always alert, type 1 only while mPhoneCount is 0, and any other type never does.
			if (d.compareTo(start) > 0 && (d.compareTo(end) < 0 || "00:00:00".equals(end))
					&& a.getWeekByIndex(week-1) == 1) {
				if(a.getAlarmType() == 0 || a.getAlarmType() == 3) {
					r = true;
				} else if(a.getAlarmType() == 1 && mPhoneCount == 0) {
					r = true;
				}
			}
		}

		return r;
	}
	
	private void saveInfo(Context c, int value) {
		SharedPreferences.Editor editor = c.getSharedPreferences(Common.USER_INFO_FILE,
				Context.MODE_PRIVATE).edit();
		// The device id itself is the preference key, so each device keeps its own home-state
		// value.
		editor.putInt(mId, value);
		editor.commit();
	}
	
	private int getInfo(Context c) {
		SharedPreferences p = c.getSharedPreferences(Common.USER_INFO_FILE,
				Context.MODE_PRIVATE);
		// Returns 0 when no value has been saved for this device.
		return p.getInt(mId, 0);
	}
}
