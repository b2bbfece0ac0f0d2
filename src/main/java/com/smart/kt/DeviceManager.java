/*
 * Keeps an in-memory cache of Device objects in a static map keyed by device id, and mirrors each
 * device into database tables for the device, its alerts and its members through DatabaseHelper.
 * addDeviceFromJson builds a device from a JSON object, clears the old entry, writes rows, then
 * caches it, while loadAllDeviceFromDb rebuilds the cache from the tables. Each database method
 * opens a new helper into mDbHelper and closes it before returning, so calls on one instance share
 * that field. Battery, state, online and phone-count updates change only the cached Device; name,
 * type, member and alert changes also write the tables.
 */
package com.smart.kt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager {
	private String TAG = "smarttt."+DeviceManager.class.getSimpleName();
	/**
	 * Static, so every DeviceManager instance reads and writes the same cache, which holds one
	 * Device per id; most updaters change the stored object in place and put it back under the
	 * same key.
	 */
	public static final HashMap<String, Device> mDeviceMap = new HashMap<String, Device>();
	private Context mContext;
	private DatabaseHelper mDbHelper;
	
	public DeviceManager(Context ctx) {
		mContext =ctx;
	}
	
	/**
	 * Replaces mDbHelper on every call without closing the earlier helper, so each caller pairs it
	 * with close() before returning.
	 */
	private void openDbHelper() {
		mDbHelper = new DatabaseHelper(mContext);
	}
	
	private void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}
	
	/**
	 * Writes one device row, its alert rows and its member rows; the master is also written as a
	 * member row so it can carry a remark like any member.
	 */
	private void addDeviceToDb(Device device) {
		openDbHelper();
		
		ContentValues dev = new ContentValues();
		
		dev.put("device_id", device.getId());
		dev.put("name", device.getName());
		dev.put("battery", device.getBattery());
		dev.put("master", device.getMaster());
		dev.put("call", device.getPhoneCount());
		dev.put("longitude", device.getLongitude());
		dev.put("latitude", device.getLatitude());
		dev.put("state", device.getState());
		dev.put("home_state", device.getHomeState(mContext));
		dev.put("ssid", device.getSsid());
		dev.put("type", device.getType());
		dev.put("online", device.getOnlineState());
		
		mDbHelper.insert("device_table", dev);
		
		ArrayList<Alert> alist = device.getAllAlert();
		//当没有闹钟时，默认一个闹钟
		if (alist.size() ==0) {
			ContentValues alert = new ContentValues();
			alert.put("device_id", device.getId());
			alert.put("start_time", "00:00:00");
			alert.put("end_time", "00:00:00");
			alert.put("type", 0);
			alert.put("at_home", 0);
			alert.put("week", "0000000");
			
			mDbHelper.insert("device_alert", alert);
		}
		else {
			for (int j =0; j<alist.size(); j++) {
				Alert a = alist.get(j);
				ContentValues alert = new ContentValues();
				alert.put("device_id", device.getId());
				alert.put("start_time", Common.dateToString(a.getStartTime()));
				alert.put("end_time", Common.dateToString(a.getEndTime()));
				alert.put("type", a.getAlarmType());
				alert.put("at_home", a.getNotDisturb());
				alert.put("week", a.getWeek());
				
				mDbHelper.insert("device_alert", alert);
			}
		}
		
		ArrayList<String> mlist = device.getMemberList();
		for (int j =0; j<mlist.size(); j++) {
			ContentValues member = new ContentValues();
			member.put("device_id", device.getId());
			member.put("member", mlist.get(j));
			
			// Update first and insert only when the update does not report exactly one changed
			// row, so a number already stored for this device keeps its row and remark instead of
			// gaining a duplicate.
			int r = mDbHelper.updateMember(device.getId(), mlist.get(j), member);
			if (r != 1)
				mDbHelper.insert("device_member", member);
		}
		
		ContentValues m = new ContentValues();
		m.put("device_id", device.getId());
		m.put("member", device.getMaster());
		
		int r = mDbHelper.updateMember(device.getId(), device.getMaster(), m);
		if (r != 1)
			mDbHelper.insert("device_member", m);
		
		close();
	}
	
	//data base
	private Device getDeviceFromDb(String id) {
		// Builds a new Device from the three tables; if no device row matches, the Device keeps
		// its default fields and still gets any alert and member rows found for the id.
		openDbHelper();
		Device d = new Device();
		
		Cursor cursor = mDbHelper.query("device_table", id);
		Cursor alertC = mDbHelper.query("device_alert", id);
		Cursor memC = mDbHelper.query("device_member", id);
		try {
			if (cursor.moveToNext()) {
				
				// Columns are read by position: index 0 is skipped and index 9 is not read, so a
				// change to the table's column order must be mirrored here and in loadAllDevice.
				d.setId(cursor.getString(1));
				d.setName(cursor.getString(2));
				d.setState(cursor.getInt(3));
				d.setBattery(cursor.getInt(4));
				d.setPhoneCount(cursor.getInt(5));
				d.setPosition(cursor.getDouble(6), cursor.getDouble(7));
				d.setMaster(cursor.getString(8));
				d.setType(cursor.getInt(10));
				d.setSsid(cursor.getString(11));
				d.setOnlineState(cursor.getInt(12));
			}
			//alert
			while (alertC.moveToNext()) {
				
				Alert a = new Alert(Common.stringToDate(alertC.getString(2)), Common.stringToDate(alertC.getString(3)));
				a.setAlarmType(alertC.getInt(4));
				a.setNotDisturb(alertC.getInt(5));
				a.setWeek(alertC.getString(6));
				d.addAlert(a);
			}
			
			//member
			ArrayList<String> list = new ArrayList<String>();
			// Member numbers come from column 2; the master's number is among them because
			// addDeviceToDb stores it as a member row.
			while (memC.moveToNext()) {
				list.add(memC.getString(2));
			}
			list.remove(d.getMaster()); // the master's own row keeps only its remark
			d.setMemberList(list);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if(alertC != null) {
				alertC.close();
			}
			if(memC != null) {
				memC.close();
			}
		}
		close();
		return d;
	}
	
	/**
	 * Returns null when no row exists for the id; only the first matching row is used.
	 */
	private String getDeviceNameFromDb(String id) {
		openDbHelper();
		String name = null;
		Cursor cursor = mDbHelper.query("device_table", id);
		try {
			if (cursor.moveToNext()) {
				name = cursor.getString(2);
				Log.d(TAG, "getDeviceName: "+name);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		close();
		return name;
	}
	
	private ArrayList<String> getDeviceIdListFromDb() {
		openDbHelper();
		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor = mDbHelper.getAllItem("device_table");
		try {
			while (cursor.moveToNext()) {
				list.add(cursor.getString(1));
			}
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		close();
		return list;
	}
	
	/**
	 * Returns the id of the first row getAllItem yields, or null when the table is empty.
	 */
	private String getDeviceId() {
		String id = null;
		openDbHelper();
		Cursor cursor = mDbHelper.getAllItem("device_table");
		try {
			if (cursor.moveToNext()) {
				id = cursor.getString(1);
			}
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		close();
		
		return id;
	}
	
	public void deleteDevice(String id) {
		
		openDbHelper();
		
		// Only the helper's delete runs against the database; the cache entry is removed
		// afterwards, even if the id was never cached.
		mDbHelper.delete(id);
		
		close();
		
		mDeviceMap.remove(id);
	}
	
	public void changeName(String id, String name) {
		openDbHelper();
		ContentValues dev = new ContentValues();
		dev.put("device_id", id);
		dev.put("name", name);
		// The id travels inside the values for the helper's update; the cached name changes only
		// when the device is already in the map.
		mDbHelper.update("device_table", dev);
		
		close();
		
		Device d = mDeviceMap.get(id);
		if (d!= null) {
			d.setName(name);
			mDeviceMap.put(id, d);
		}
	}
	
	/**
	 * A number already in the cached list returns early with no database write, but when the
	 * device is not cached the row is inserted without any duplicate check.
	 */
	public void addMember(String id, String number) {
		Device d = mDeviceMap.get(id);
		if (d != null) {
			if (d.getMemberList().contains(number)) {
				return;
			}
			d.addMember(number);
			mDeviceMap.put(id, d);
		}
		
		openDbHelper();
		
		ContentValues member = new ContentValues();
		member.put("device_id", id);
		member.put("member", number);
		mDbHelper.insert("device_member", member);
		
		close();
		
	}
	
	public void updateMember(String id, String number, String name) {
		openDbHelper();
		
		ContentValues member = new ContentValues();
		member.put("device_id", id);
		member.put("member", number);
		member.put("remark", name);
		Log.d(TAG, "updateMember,number:"+number+", name:"+name);
		// The update's row count is ignored here, so a number with no member row gets no remark
		// and no new row.
		mDbHelper.updateMember(id, number, member);
		
		close();
	}
	
	public void deleteMember(String id, String number) {
		openDbHelper();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// The delete runs inside a transaction on the writable database and is marked successful
		// before endTransaction, so the removal commits.
		db.beginTransaction();
		
		String selection = "device_id=? and member" + "=?";
		String[] selectionArgs = {id, number};
		db.delete("device_member", selection, selectionArgs);
		db.setTransactionSuccessful();
		db.endTransaction();
		
		close();
		
		Device d = mDeviceMap.get(id);
		if (d != null) {
			d.deleteMember(number);
			mDeviceMap.put(id, d);
		}
	}
	
	/**
	 * Scans the device's member rows and returns column 3 of the first row whose column 2 equals
	 * number. Returns null when nothing matches.
	 */
	public String  getMemberRemark(String id, String number) {
		String remark = null;
		openDbHelper();
		Cursor cursor = mDbHelper.query("device_member", id);
		try {
			while (cursor.moveToNext()) {
				if (number.compareTo(cursor.getString(2))==0) {
					remark=cursor.getString(3);
					break;
				}
			}
		} finally {
			if (cursor!= null) {
				cursor.close();
			}
		}
		close();
		
		return remark;
		
	}
	
	/**
	 * Changes only the cached Device; a restart or loadAllDeviceFromDb restores the value stored
	 * in the table.
	 */
	public void updateDeviceState(String id, int state) {
		Device d = mDeviceMap.get(id);
		if (d != null) {
			d.setState(state);
			mDeviceMap.put(id, d);
		}
	}
	
	public void updateOnlineState(String id, int state) {
		Device d = mDeviceMap.get(id);
		
		if (d != null) {
			d.setOnlineState(state);
			mDeviceMap.put(id, d);
		}
	}
	
	public void updateDeviceType(String id, int type) {
		
		openDbHelper();
		
		ContentValues dev = new ContentValues();
		dev.put("device_id", id);
		dev.put("type", type);
		mDbHelper.update("device_table", dev);
		
		close();
		
		Device d = mDeviceMap.get(id);
		if (d!= null) {
			d.setType(type);
			mDeviceMap.put(id, d);
		}
		
	}

	/**
	 * Home state is set through the Device with a Context, and the cached object is stored back
	 * when one exists for the id.
	 */
	public void updateHomeState(Context c, String id, int state) {
		Device d = mDeviceMap.get(id);
		if (d != null) {
			d.setHomeState(c, state);
			mDeviceMap.put(id, d);
		} else {
			Device dev = new Device();
			dev.setId(id);
			dev.setHomeState(c, state);
		}
	}

	public void updateBattery(String id, int battery) {
		Device d = mDeviceMap.get(id);
		
		if (d != null) {
			d.setBattery(battery);
			mDeviceMap.put(id, d);
		}
	}
	
	public void updatePhoneCount(String id, int value) {
		Device d = mDeviceMap.get(id);
		
		if (d != null) {
			d.setPhoneCount(value);
			mDeviceMap.put(id, d);
		}
	}
	
	/**
	 * start and end pick which alert row the helper modifies; the cache entry is replaced by the
	 * passed Device only when the id is already cached.
	 */
	public void updateAlert(Device device, String start, String end, ContentValues alert) {
		openDbHelper();
		mDbHelper.modifyAlert(device.getId(), start, end, alert);
		close();	
				
		Device d = mDeviceMap.get(device.getId());
		if (d != null) {
			mDeviceMap.put(device.getId(), device);
		}
	}
	
	/**
	 * The database row is matched by the alert's start and end strings, while the cached copy is
	 * removed by the alert's key.
	 */
	public void deleteAlert(String id, Alert a) {
		openDbHelper();
		Device d = mDeviceMap.get(id);
		mDbHelper.deleteAlert(id, Common.dateToString(a.getStartTime()), Common.dateToString(a.getEndTime()));
		close();
		if (d != null) {
			d.deleteAlert(a.getKey());
			mDeviceMap.put(id, d);
		}
	}
	
	
	//map
	// 将device数据装入map
	private void addDeviceToMap(Device dev) {
		String id = dev.getId();
		
		ArrayList<Alert> alist = dev.getAllAlert();
		//当没有闹钟时，默认一个闹钟
		if (alist.size() ==0) {
			// Same default values as the row addDeviceToDb inserts, so the cached device and the
			// table both hold one alert when the source had none.
			Alert alert = new Alert(Common.stringToDate("00:00:00"), Common.stringToDate("00:00:00"));
			alert.setAlarmType(0);
			alert.setNotDisturb(0);
			alert.setWeek("0000000");
			dev.addAlert(alert);
		}
		
		mDeviceMap.put(id, dev);
	}

	public Device getDeviceFromMap(String id) {
		return mDeviceMap.get(id);
	}

	public void loadAllDeviceFromDb() {
		openDbHelper();
		
		Cursor cursor = mDbHelper.getAllItem("device_table");
		try {
			loadAllDevice(cursor);
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		close();
	}
	
	/**
	 * Expects mDbHelper to be open; loadAllDeviceFromDb opens it and closes it only after every
	 * device row has been read.
	 */
	private void loadAllDevice(Cursor c) {
		while (c.moveToNext()) {
			Device d = new Device();
			String id = c.getString(1);
			
			d.setId(id);
			d.setName(c.getString(2));
			d.setState(c.getInt(3));
			d.setBattery(c.getInt(4));
			d.setPhoneCount(c.getInt(5));
			d.setPosition(c.getDouble(6), c.getDouble(7));
			d.setMaster(c.getString(8));
			d.setType(c.getInt(10));
			d.setSsid(c.getString(11));
			d.setOnlineState(c.getInt(12));
			//alert
			Cursor alertC = mDbHelper.query("device_alert", id);
			try {
				while (alertC.moveToNext()) {
					Alert a = new Alert(Common.stringToDate(alertC.getString(2)), Common.stringToDate(alertC.getString(3)));
					a.setAlarmType(alertC.getInt(4));
					a.setNotDisturb(alertC.getInt(5));
					a.setWeek(alertC.getString(6));
					d.addAlert(a);
				}
			} finally {
				if (alertC!= null) {
					alertC.close();
				}
			}
			//member
			
			Cursor memC = mDbHelper.query("device_member", id);
			try {
				ArrayList<String> list = new ArrayList<String>();
				while (memC.moveToNext()) {
					list.add(memC.getString(2));
				}
				// Takes out the master's row so the member list holds only non-master numbers; for
				// members ["a","m"] with master "m" the list becomes ["a"].
				list.remove(d.getMaster());
				d.setMemberList(list);
			} finally {
				if(memC !=null) {
					memC.close();
				}
			}
			
			addDeviceToMap(d);
		}
	}

	/**
	 * Missing keys fall back to the JSON library defaults: optString gives an empty string, optInt
	 * gives 0 and optDouble gives NaN.
	 */
	public void addDeviceFromJson(JSONObject o) {
		Device d = new Device();
		
		String id = o.optString("device_id");
		// Clears the old cache entry and runs the helper's delete for this id before the fresh
		// rows are inserted, so a device received again is replaced rather than added twice.
		deleteDevice(id);
		d.setId(id);
		d.setName(o.optString("nick_name"));
		d.setBattery(o.optInt("battery"));
		d.setMaster(o.optString("master_user"));
		d.setPhoneCount(o.optInt("charge_service_time"));
		d.setPosition(o.optDouble("longitude"), o.optDouble("latitude"));
		d.setState(o.optInt("device_state"));
		d.setType(o.optInt("type"));
		d.setSsid(o.optString("ssid"));
		d.setOnlineState(o.optInt("online"));
		
		JSONArray alertList = o.optJSONArray("alert_list");
		// A member of alert_list that cannot be read is printed and skipped, and the remaining
		// alerts are still added.
		for (int j =0;j<alertList.length();j++) {
			try {
				JSONObject a = (JSONObject)alertList.get(j);
				Alert alert = new Alert(Common.stringToDate(a.optString("alert_begin")), Common.stringToDate(a.optString("alert_end")));
				alert.setAlarmType(a.optInt("alert_type"));
				alert.setNotDisturb(a.optInt("not_disturb_at_home"));
				alert.setWeek(a.optString("weeks"));
				d.addAlert(alert);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		JSONArray memberList = o.optJSONArray("member_list");
		ArrayList<String> l = new ArrayList<String>();
		for (int k=0;k<memberList.length();k++) {
			try {
				// Each member_list entry is cast to String; a JSONException for one index is
				// printed and the loop moves on.
				l.add((String)memberList.get(k));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		d.setMemberList(l);
		// Written to the database before the map, and addDeviceToDb runs while the device has no
		// default alert, so an empty alert list is filled in separately by each step.
		addDeviceToDb(d);
		addDeviceToMap(d);
	}
	
	/**
	 * Checks the cache first and falls back to a database read; the device read from the database
	 * is not put into the map.
	 */
	public Device getDevice(String id) {
		Device d = null;
		if (mDeviceMap.get(id) != null) {
			d =mDeviceMap.get(id);
		} else {
			d = getDeviceFromDb(id);
		}
		return d;
	}
	
	public int getDeviceCount() {
		
		return mDeviceMap.size();
	}

	/**
	 * Uses the database only when the cache is empty; otherwise the ids come from the map keys in
	 * HashMap order.
	 */
	public ArrayList<String> getDeviceIdList() {
		ArrayList<String> l = null;
		
		if (mDeviceMap == null || mDeviceMap.size() == 0) {
			l = getDeviceIdListFromDb();
		} else {
			l = new ArrayList<String>();
			Set<Map.Entry<String, Device>> entries = mDeviceMap.entrySet();
			Iterator<Map.Entry<String, Device>> iterator = entries.iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, Device> obj = iterator.next();
				l.add(obj.getKey());
			}
		}
		
		return l;
	}
	
}
