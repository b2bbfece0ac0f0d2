/*
 * One reminder period: start and end times, alarm type, a do-not-disturb value and a week string
 * with one digit per weekday, plus public view fields for a list row. The int constructor makes an
 * entry with no times, which getKey cannot format.
 */
package com.smart.kt;

import java.util.Date;

public class Alert {
	private Date mStartTime;
	private Date mEndTime;

	public int mViewType;
	public boolean mShowDelete;
	
	private int mAlarmType;
	private int mNotDisturb;
	private String mWeek;
	
	public Alert(Date start, Date end) {
		mStartTime = start;
		mEndTime = end;
		mViewType = 0;
	}
	
	public Alert(int viewType) {
		mViewType = viewType;
		mShowDelete = false;
	}
	
	public void setAlarmType(int type) {
		mAlarmType = type;
	}
	
	public int getAlarmType() {
		return mAlarmType;
	}

	public void setNotDisturb(int v) {
		mNotDisturb = v;
	}
	
	public void setWeek(String week) {
		mWeek = week;
	}
	
	public String getWeek() {
		return mWeek;
	}
	
	/**
	 * Reads the digit at index, e.g. week "0111110" and index 1 give 1; an empty week gives 0.
	 * setWeek must have run first, and a non-digit or short string throws.
	 */
	public int getWeekByIndex(int index) {
		int r = 0;
		if(mWeek.length() > 0) {
			String s = mWeek.substring(index, index + 1);
			r = Integer.valueOf(s);
		}
		return r;
	}
	public int getNotDisturb() {
		return mNotDisturb;
	}
	
	public Date getStartTime() {
		return mStartTime;
	}
	
	public Date getEndTime() {
		return mEndTime;
	}
	
	/**
	 * The key, e.g. "08:00:00 ~ 10:00:00", is the map key in Device and the sort key in
	 * ListComparator.
	 */
	public String getKey() {
		return Common.dateToString(mStartTime)+" ~ "+Common.dateToString(mEndTime);
	}

	public void showDelete(boolean show) {
		mShowDelete = show;
	}
}
