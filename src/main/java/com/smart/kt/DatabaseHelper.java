/*
 * SQLite helper for device.db, holding device, alert and member tables that all tie rows to a
 * device by the device_id text column. The schema is built on first open, and any version change
 * drops and rebuilds all three tables, discarding stored rows. Each accessor opens the writable
 * database and wraps its statement in a transaction that is marked successful before it ends.
 * Methods that return a Cursor leave it open for the caller to close.
 */
package com.smart.kt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "device.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which wipes every stored row.
	 */
	private static int DB_VERSION = 2;
	private String TAG = "smarttt.DatabaseHelper";
	
	/**
	 * Table and column names are instance fields, so building ContentValues with them needs a
	 * DatabaseHelper instance.
	 */
	public final String TABLE_DEVICE = "device_table";
	public final String TABLE_ALERT = "device_alert";
	public final String TABLE_MEMBER = "device_member";

    public final String _ID = "_id";
    public final String DEVICE_ID = "device_id";
    public final String DEVICE_NAME = "name";
    public final String DEVICE_STATE = "state";
    public final String DEVICE_BATTERY = "battery";
    public final String DEVICE_CALL = "call";
    public final String DEVICE_MASTER = "master";
    public final String DEVICE_LONGITUDE = "longitude";
    public final String DEVICE_LATITUDE = "latitude";
    public final String DEVICE_TYPE = "type";
    public final String DEVICE_SSID = "ssid";
    public final String DEVICE_HOME_STATE = "home_state";
    public final String DEVICE_ONLINE = "online";
  
    public final String ALERT_START_TIME = "start_time";
    public final String ALERT_END_TIME = "end_time";
    public final String ALERT_TYPE ="type";
    public final String ALERT_AT_HOME = "at_home";
    public final String ALERT_WEEK = "week";

    public final String DEVICE_MEMBER = "member";
    public final String MEMBER_REMARK = "remark";
    	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        createDeviceTable(db);
        createAlertTable(db);
        createMemberTable(db);
	}

    /**
     * Column order matters: home_state is the tenth column, index 9, which getHomeState reads by
     * position (_id 0, device_id 1, ... master 8, home_state 9). Adding or moving a column before
     * it shifts that index.
     */
    private void createDeviceTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_DEVICE + " ( " + _ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DEVICE_ID
                + " VARCHAR[16], " + DEVICE_NAME + " VARCHAR[40], " + DEVICE_STATE
                + " INTEGER, " + DEVICE_BATTERY + " INTEGER, " + DEVICE_CALL
                + " INTEGER, " + DEVICE_LONGITUDE + " FLOAT, " + DEVICE_LATITUDE
                + " FLOAT, " + DEVICE_MASTER + " VARCHAR[20], " + DEVICE_HOME_STATE
                + " INTEGER, " + DEVICE_TYPE + " INTEGER, " + DEVICE_SSID
                + " VARCHAR[32]," + DEVICE_ONLINE + " INTEGER)");
    }

    /**
     * Start and end times are matched in deleteAlert and modifyAlert by exact text equality, so
     * the strings passed there must be in the same format as the ones inserted.
     */
    private void createAlertTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_ALERT + " ( " + _ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DEVICE_ID
                + " VARCHAR[16], " + ALERT_START_TIME
                + " DATETIME DEFAULT CURRENT_TIME, " + ALERT_END_TIME
                + " DATETIME DEFAULT CURRENT_TIME, " + ALERT_TYPE
                + " INTEGER, " + ALERT_AT_HOME + " INTEGER,"
                + ALERT_WEEK + " VARCHAR[8])");
    }

    private void createMemberTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_MEMBER + " ( " + _ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DEVICE_ID
                + " VARCHAR[16], " + DEVICE_MEMBER + " VARCHAR[20], " + MEMBER_REMARK
                + " VARCHAR[20])");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "upgrade from version " + oldVersion + " to version " +
                newVersion);

        // Every table is dropped before any is recreated, so onCreate's CREATE TABLE statements
        // never hit an existing table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALERT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMBER);

        createDeviceTable(db);
        createAlertTable(db);
        createMemberTable(db);
    }
	
    @Override
    public void onOpen(SQLiteDatabase db) {
            Log.v(TAG, "opened database " + DATABASE_NAME);
    }
    
    /**
     * The row id or failure result from insert is dropped, so callers cannot learn whether the row
     * was written.
     */
    public void insert (String table, ContentValues values) {
    	SQLiteDatabase db = this.getWritableDatabase();
     	db.beginTransaction();
     	db.insert(table, null, values);
     	// Without this mark, endTransaction would roll the work back instead of committing it.
     	db.setTransactionSuccessful();
     	db.endTransaction();
    }
    
    /**
     * String.valueOf turns a null id into the text "null", which then matches no row. The caller
     * must close the returned cursor.
     */
    public Cursor query(String table, String device_id) {
    	SQLiteDatabase db = this.getWritableDatabase();
     	db.beginTransaction();
     	Cursor c =db.query(table, null, DEVICE_ID + "=?", new String[]{String.valueOf(device_id)}, null, null, null);
     	db.setTransactionSuccessful();
     	db.endTransaction();
     	return c;
    }
    
    /**
     * The device row and its alerts are removed in one transaction, so both go or neither does;
     * member rows are not touched.
     */
    public void delete(String id) {
    	SQLiteDatabase db = this.getWritableDatabase();
     	db.beginTransaction();
     	db.delete(TABLE_DEVICE, DEVICE_ID + "=?", new String[]{id});
     	db.delete(TABLE_ALERT, DEVICE_ID + "=?", new String[]{id});
     	db.setTransactionSuccessful();
     	db.endTransaction();
    }
    
    /**
     * A row is removed only when device id, start text and end text all match.
     */
    public void deleteAlert(String id, String start, String end) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	String whereClause = DEVICE_ID + "=? and "
			+ ALERT_START_TIME
			+ "=? and " + ALERT_END_TIME + "=?";
     	db.beginTransaction();
     	db.delete(TABLE_ALERT, whereClause, new String[]{id, start, end});
     	db.setTransactionSuccessful();
     	db.endTransaction();
    }
    
    /**
     * values must hold device_id as a String; it is both the WHERE key and a written column, so
     * this update cannot change a device's id. The affected-row count is only logged.
     */
    public void update(String table, ContentValues values) {
	   	SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = DEVICE_ID + "=?";
		String[] whereArgs = {(String)values.get(DEVICE_ID)};
     	db.beginTransaction();
     	int r = db.update(table, values, whereClause, whereArgs);
     	Log.d(TAG, "update result:"+r);
     	db.setTransactionSuccessful();
     	db.endTransaction();    	
    }

    /**
     * Returns the number of member rows changed, 0 when that device has no such number.
     */
    public int updateMember(String id, String number, ContentValues values) {
	   	SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = DEVICE_ID + "=? and " + DEVICE_MEMBER + "=?";
     	db.beginTransaction();
     	int r = db.update(TABLE_MEMBER, values, whereClause, new String[]{id, number});
     	db.setTransactionSuccessful();
     	db.endTransaction();
     	return r;
    }
    
    /**
     * Returns every row of the named table; the caller closes the cursor.
     */
    public Cursor getAllItem(String table) {
    	SQLiteDatabase db = this.getWritableDatabase();
     	db.beginTransaction();
     	Cursor c = db.query(table, null, null, null, null, null, null);
     	db.setTransactionSuccessful();
     	db.endTransaction();
     	return c;
    }
    
    /**
     * Returns 0 when the device has no row; with duplicate ids, only the first row is read.
     */
    public int getHomeState(String id) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	int state = 0;
     	db.beginTransaction();
     	Cursor c =db.query(TABLE_DEVICE, null, DEVICE_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
     	if(c.moveToNext()) {
     		state = c.getInt(9);
     	}
     	c.close();
     	db.setTransactionSuccessful();
     	db.endTransaction();
     	return state;    	
    }
    
    /**
     * Same matching as deleteAlert; how many rows changed is not returned.
     */
    public void modifyAlert(String id, String start, String end, ContentValues alert) {
    	SQLiteDatabase db = this.getWritableDatabase();
       	String whereClause = DEVICE_ID + "=? and "
    			+ ALERT_START_TIME
    			+ "=? and " + ALERT_END_TIME + "=?";
    	db.beginTransaction();
    	db.update(TABLE_ALERT, alert, whereClause, new String[]{id, start, end});
    	db.setTransactionSuccessful();
    	db.endTransaction();
    }
}
