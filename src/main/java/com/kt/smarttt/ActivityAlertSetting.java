/*
 * Edits one alert window of a device, or creates one when no alert key is given: start and end
 * time, alert method (phone, notification or none), a do-not-disturb-at-home flag and days of the
 * week. onCreate loads the device and alert, and initLayout fills the pickers and checkboxes from
 * them and snapshots the starting times. Saving validates the times and sends an add or change
 * command through sendRequest. Only when handleResult gets a success status does it write the same
 * values to the local device_alert table and the in-memory Device, then finish with result 100.
 * Back and the left nav button ask before discarding edits to an existing alert.
 */
package com.kt.smarttt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.kt.smarttt.view.TimePicker;
import com.smart.kt.Alert;
import com.smart.kt.Common;
import com.smart.kt.DatabaseHelper;
import com.smart.kt.Device;
import com.smart.kt.DeviceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One checked-change listener serves both the alert-method boxes and the seven day boxes.
 */
public class ActivityAlertSetting extends ActivityCommon implements android.widget.CompoundButton.OnCheckedChangeListener {
	private final String TAG = "smarttt.ActivityAlertSetting";
	
	/**
	 * Keys of the JSON body that saveChange sends.
	 */
	private final String PHONE_NUMBER = "phone_number";
	private final String DEV_ID = "device_id";
	private final String ALERT_BEGIN = "alert_begin";
	private final String ALERT_END = "alert_end";
	private final String ALERT_BEGIN_NEW = "alert_begin_new";
	private final String ALERT_END_NEW = "alert_end_new";
	private final String ALERT_TYPE = "alert_type";
	private final String NOT_DISTURB = "not_disturb_at_home";
	private final String ALERT_WEEK = "weeks";
	
	/**
	 * saveChange sends the first two commands, and handleResult only reacts to the third.
	 */
	public final int CMD_ADD_ALERT = 1233;
	public final int CMD_CHANGE_ALERT = 1234;
	public final int CMD_ALERT_RESULT = 1235;
	
	/**
	 * Id of the managed dialog that asks whether to save unsaved edits.
	 */
	private final int DLG_ALERT_CHANGE = 1312;
	
	private TimePicker mStartPicker;
	private TimePicker mEndPicker;
	private CheckBox mDisturbBtn;
	private CheckBox mPhoneBtn;
	private CheckBox mNotifyBtn; 
	private CheckBox mNoAlertBtn;
	private TextView mAlertTime;
	private CheckBox mWeek1;
	private CheckBox mWeek2;
	private CheckBox mWeek3;
	private CheckBox mWeek4;
	private CheckBox mWeek5;
	private CheckBox mWeek6;
	private CheckBox mWeek7;
	
	private Alert mAlert;
	private Device mDevice;
	private DeviceManager mDm;
	
	private Button mSubmit;
	
	/**
	 * Picker times as they stood after initialisation. A change request and the local update use
	 * them to identify the alert being replaced.
	 */
	private Date mOriginalStart;
	private Date mOriginalEnd;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.alert_setting);
		
		Intent intent = getIntent();
		String id = intent.getStringExtra("device_id");
		String key = intent.getStringExtra("alert_key");
		mDm = new DeviceManager(this);
		// Every caller passes the device id; without an alert key mAlert stays null and the screen
		// opens as a new alert.
		if(id != null){
			mDevice = mDm.getDevice(id);
			mAlert = mDevice.getAlertTime(key);
		}
		
		initLayout();
	}
	
	public void initLayout(){
		setTitle(R.string.alert_type_setting);
		setRight(0);
		mSubmit = (Button)findViewById(R.id.save_alert_type);
		mSubmit.setOnClickListener(this);
		mDisturbBtn = (CheckBox)findViewById(R.id.at_home_switch);
		mDisturbBtn.setOnCheckedChangeListener(this);
		mPhoneBtn = (CheckBox)findViewById(R.id.phone_alert);
		mPhoneBtn.setOnCheckedChangeListener(this);
		mNotifyBtn = (CheckBox)findViewById(R.id.msg_alert);
		mNotifyBtn.setOnCheckedChangeListener(this);
		mNoAlertBtn = (CheckBox)findViewById(R.id.not_alert);
		mNoAlertBtn.setOnCheckedChangeListener(this);
		
		mAlertTime = (TextView)findViewById(R.id.alert_time);
		initTimePicker();
		
		initWeek();
		mAlertTime.setText(getCurrentAlert());
	}
	
	public void initTimePicker(){
		mStartPicker = (TimePicker)findViewById(R.id.time_picker_start);
		mStartPicker.setOnChangeListener(mOnChangeListener);
		mEndPicker = (TimePicker)findViewById(R.id.time_picker_end);
		mEndPicker.setOnChangeListener(mOnChangeListener);
		// A new alert starts at 00:00 to 00:00, which getCurrentAlert shows as all day and
		// checkTimeSetting accepts because the end is midnight.
		if(mAlert == null){
			mEndPicker.setCurrentHour(String.valueOf(0));
			mEndPicker.setCurrentMinute(String.valueOf(0));
			mStartPicker.setCurrentHour(String.valueOf(0));
			mStartPicker.setCurrentMinute(String.valueOf(0));
			mDisturbBtn.setChecked(false);
			mPhoneBtn.setChecked(false);
			mNotifyBtn.setChecked(true);
			mNoAlertBtn.setChecked(false);
		}else{
			mStartPicker.setCurrentHour(String.valueOf(mAlert.getStartTime().getHours()));
			mStartPicker.setCurrentMinute(String.valueOf(mAlert.getStartTime().getMinutes()));
			mEndPicker.setCurrentHour(String.valueOf(mAlert.getEndTime().getHours()));
			mEndPicker.setCurrentMinute(String.valueOf(mAlert.getEndTime().getMinutes()));
			mDisturbBtn.setChecked(mAlert.getNotDisturb() == 1);
			int alarmType = mAlert.getAlarmType();
			Log.d(TAG, "alarm type:" + alarmType);
			// Decodes the same type codes that getAlertType produces.
			mPhoneBtn.setChecked(alarmType == 1 || alarmType == 3);
			mNotifyBtn.setChecked(alarmType == 0 || alarmType == 3);
			mNoAlertBtn.setChecked(alarmType == 2);
		}
		
		// Taken after the pickers are set, so the snapshot holds the alert's times at minute
		// precision in the form convertToDate produces.
		mOriginalStart = convertToDate(mStartPicker);
		mOriginalEnd = convertToDate(mEndPicker);
	}
	
	private void initWeek(){
		mWeek1 = (CheckBox)findViewById(R.id.checkbox_1);
		mWeek1.setOnCheckedChangeListener(this);
		mWeek2 = (CheckBox)findViewById(R.id.checkbox_2);
		mWeek2.setOnCheckedChangeListener(this);
		mWeek3 = (CheckBox)findViewById(R.id.checkbox_3);
		mWeek3.setOnCheckedChangeListener(this);
		mWeek4 = (CheckBox)findViewById(R.id.checkbox_4);
		mWeek4.setOnCheckedChangeListener(this);
		mWeek5 = (CheckBox)findViewById(R.id.checkbox_5);
		mWeek5.setOnCheckedChangeListener(this);
		mWeek6 = (CheckBox)findViewById(R.id.checkbox_6);
		mWeek6.setOnCheckedChangeListener(this);
		mWeek7 = (CheckBox)findViewById(R.id.checkbox_7);
		mWeek7.setOnCheckedChangeListener(this);
		
		// The week string needs at least seven digit characters, otherwise substring or
		// Integer.valueOf throws. Index 0 is day 7 and indexes 1 to 6 are days 1 to 6, so
		// "0100000" checks only mWeek1.
		String week = null;
		if(mAlert != null){
			week = mAlert.getWeek();
		}
		if(week == null || week.length() == 0)
			week = "0000000";
		
		// setChecked calls onCheckedChanged only when the state flips, so only days turning on get
		// their label recoloured here.
		int value = Integer.valueOf(week.substring(1, 2));
		mWeek1.setChecked(value == 1);
		
		value = Integer.valueOf(week.substring(2, 3));
		mWeek2.setChecked(value == 1);
		
		value = Integer.valueOf(week.substring(3, 4));
		mWeek3.setChecked(value == 1);
		
		value = Integer.valueOf(week.substring(4, 5));
		mWeek4.setChecked(value == 1);
		
		value = Integer.valueOf(week.substring(5, 6));
		mWeek5.setChecked(value == 1);
		
		value = Integer.valueOf(week.substring(6, 7));
		mWeek6.setChecked(value == 1);
		
		value = Integer.valueOf(week.substring(0, 1));
		mWeek7.setChecked(value == 1);
	}
	
	/**
	 * The Back key takes the same path as clickLeft: prompt if an existing alert was edited,
	 * otherwise close.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(checkAlertChange()){
				showDialog(DLG_ALERT_CHANGE);
			}else{
				finish();
			}		
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick");
		if(v == mSubmit){
			saveChange();
		}
		super.onClick(v);
	}
	
	@Override
	public void clickLeft() {
		if(checkAlertChange()){
			showDialog(DLG_ALERT_CHANGE);
		}else{
			finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch(id){
		case DLG_ALERT_CHANGE:
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage("您已修改提醒设置，是否保存设置？");
			ad.setPositiveButton(R.string.ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							saveChange();
						}
					}
					);
			ad.setNegativeButton(R.string.cancel, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}
					);
			dlg = ad.create();
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		
		return dlg;
	}
	
	/**
	 * Nothing is sent unless checkTimeSetting passes. A change carries both the new and the
	 * original begin and end, because the original times identify the entry to replace. An add
	 * carries only begin and end. A JSONException is printed and nothing is sent.
	 */
	private void saveChange(){
		if(checkTimeSetting()){
			int cmd = CMD_ADD_ALERT;			
			try {
				JSONObject data = new JSONObject();
				
				if(mAlert != null){
					cmd = CMD_CHANGE_ALERT;					
					data.put(ALERT_BEGIN_NEW, Common.dateToString(convertToDate(mStartPicker)));
					data.put(ALERT_END_NEW, Common.dateToString(convertToDate(mEndPicker)));
					data.put(ALERT_BEGIN, Common.dateToString(mOriginalStart));
					data.put(ALERT_END, Common.dateToString(mOriginalEnd));
				}else{				
					data.put(ALERT_BEGIN, Common.dateToString(convertToDate(mStartPicker)));
					data.put(ALERT_END, Common.dateToString(convertToDate(mEndPicker)));
				}
				
				data.put(PHONE_NUMBER, Common.getPhoneNumber(this));
				data.put(DEV_ID, mDevice.getId());
				data.put(ALERT_TYPE, getAlertType());
				data.put(NOT_DISTURB, getDisturbSetting());
				data.put(ALERT_WEEK, getWeekValue());
				sendRequest(cmd, data, R.string.progress_change_alert); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Always false for a new alert, so leaving a new alert never prompts. Date.equals compares
	 * milliseconds, so the stored times must share the date part that convertToDate gives. Calling
	 * getAlertType here can tick the notify box when no method is chosen.
	 */
	private boolean checkAlertChange(){
		boolean result = false;
		if(mAlert != null){
			if(mAlert.getAlarmType() != getAlertType() 
					|| !mAlert.getStartTime().equals(convertToDate(mStartPicker))
					|| !mAlert.getEndTime().equals(convertToDate(mEndPicker))
					// initWeek shows a null or empty week as no day checked
					|| !getWeekValue().equals(TextUtils.isEmpty(mAlert.getWeek())
							? "0000000" : mAlert.getWeek())
					|| mAlert.getNotDisturb() != getDisturbSetting()){
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * An end of 00:00:00 means midnight at the end of the day, so it skips both ordering checks.
	 * For example, 22:00 to 00:00 goes straight to the conflict check, while 22:00 to 21:00 is
	 * rejected. The edit flag and the alert key are passed to isConflict together with the two
	 * times.
	 */
	private boolean checkTimeSetting(){
		boolean result = true;
		
		if(mDevice.compareTime(convertToDate(mStartPicker), convertToDate(mEndPicker)) > 0 
				&& !"00:00:00".equals(getTimeString(mEndPicker))){
			Toast.makeText(this, R.string.error_alert_smaller, Toast.LENGTH_SHORT).show();
			result = false;
		}else if(mDevice.compareTime(convertToDate(mStartPicker), convertToDate(mEndPicker)) == 0 
				&& !"00:00:00".equals(getTimeString(mEndPicker))){
			Toast.makeText(this, R.string.error_alert_equals, Toast.LENGTH_SHORT).show();
			result = false;
		}else{ 
			boolean isModify = (mAlert == null ? false : true);
			String key = (mAlert == null ? null : mAlert.getKey());
			if(mDevice.isConflict(convertToDate(mStartPicker), convertToDate(mEndPicker), isModify, key)){
				Toast.makeText(this, R.string.time_conflict, Toast.LENGTH_SHORT).show();
				result = false;
			}
		}
		
		return result;
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// The colour only applies to the day labels. Checking "no alert" clears phone and notify,
		// and checking either of those clears "no alert". Unchecking has no side effect, and the
		// at-home box does nothing here.
		int color = isChecked ? R.color.ktblue : R.color.black;
		if(view == mDisturbBtn){
			
		}else if (view == mPhoneBtn){
			if(isChecked == true)
				mNoAlertBtn.setChecked(false);
		}else if(view == mNotifyBtn){
			if(isChecked == true)
				mNoAlertBtn.setChecked(false);
		}else if(view == mNoAlertBtn){
			if(isChecked == true){
				mPhoneBtn.setChecked(false);
				mNotifyBtn.setChecked(false);
			}
		}else if(view == mWeek1){
			TextView text = (TextView)findViewById(R.id.text_1);
			text.setTextColor(getResources().getColor(color));
		}else if(view == mWeek2){
			TextView text = (TextView)findViewById(R.id.text_2);
			text.setTextColor(getResources().getColor(color));
		}else if(view == mWeek3){
			TextView text = (TextView)findViewById(R.id.text_3);
			text.setTextColor(getResources().getColor(color));
		}else if(view == mWeek4){
			TextView text = (TextView)findViewById(R.id.text_4);
			text.setTextColor(getResources().getColor(color));
		}else if(view == mWeek5){
			TextView text = (TextView)findViewById(R.id.text_5);
			text.setTextColor(getResources().getColor(color));
		}else if(view == mWeek6){
			TextView text = (TextView)findViewById(R.id.text_6);
			text.setTextColor(getResources().getColor(color));
		}else if(view == mWeek7){
			TextView text = (TextView)findViewById(R.id.text_7);
			text.setTextColor(getResources().getColor(color));
		}
	}
	
	@Override
	public void handleResult(int cmd, JSONObject data) {
		if(cmd == CMD_ALERT_RESULT){
			int status = data.optInt("status");
			int resId = 0;
			
			switch(status){
			case 3:
				resId = R.string.user_not_exist;
				break;
			case 0:
				resId = R.string.time_out;
				break;
			case 1:
				resId = R.string.success;
				String week = getWeekValue();
				
				// The helper is opened for this write only and closed before the screen finishes.
				DatabaseHelper dbHelper = new DatabaseHelper(this);
				ContentValues alert = new ContentValues();
				alert.put("device_id", mDevice.getId());
				alert.put("start_time", getTimeString(mStartPicker));
				alert.put("end_time", getTimeString(mEndPicker));
				alert.put("type", getAlertType());
				alert.put("at_home", getDisturbSetting());
				alert.put("week", week);
				if(mAlert == null ){
					Log.d(TAG, "add time");
					dbHelper.insert("device_alert", alert);
					
					Alert a = new Alert(convertToDate(mStartPicker), convertToDate(mEndPicker));
					a.setAlarmType(getAlertType());
					a.setNotDisturb(getDisturbSetting());
					a.setWeek(week);
					mDevice.addAlert(a);
				}else{
					mDm.updateAlert(mDevice, 
							Common.dateToString(mOriginalStart), 
							Common.dateToString(mOriginalEnd),
							alert);
					mDevice.modifyAlert(mOriginalStart, 
							mOriginalEnd,
							convertToDate(mStartPicker), 
							convertToDate(mEndPicker),
							getAlertType(),
							getDisturbSetting(),
							week);
				}
				dbHelper.close();
				setResult(100);
				finish();
				break;
			case 2:
				resId = R.string.error_add_alert;
				break;
			}
			
			if (resId != 0) {
				Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Parses "hour:minute:00" from the picker. SimpleDateFormat is lenient by default, so
	 * single-digit parts such as "7:5:00" still parse. The Date falls on the epoch day in the
	 * default time zone, and it is null if parsing fails.
	 */
	private Date convertToDate(TimePicker picker){
		Date d = null;
		String str = picker.getCurrentHour() + ":" + picker.getCurrentMinute() + ":00";
		DateFormat df = new SimpleDateFormat("HH:mm:ss");
		try {
			d = df.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return d;
	}
	
	/**
	 * getCurrentAlert takes the first eight characters of this and compares them with "00:00:00",
	 * so Common.dateToString must start with HH:mm:ss.
	 */
	private String getTimeString(TimePicker picker){
		return Common.dateToString(convertToDate(picker));
	}
	
	/**
	 * Codes: 0 notify only, 1 phone only, 2 no alert, 3 phone and notify. This is the same mapping
	 * initTimePicker decodes.
	 */
	private int getAlertType(){
		int type = 0;
		
		if(this.mNoAlertBtn.isChecked()){
			type = 2;
		}else if(mPhoneBtn.isChecked() && mNotifyBtn.isChecked()){
			type = 3;
		}else if(mPhoneBtn.isChecked()){
			type = 1;
		}else if(mNotifyBtn.isChecked()){
			type = 0;
		}else{
			// When no method is checked, the notify box is ticked as a side effect, which fires
			// onCheckedChanged, and the result is 0.
			mNotifyBtn.setChecked(true);
			type = 0;
		}
		Log.d(TAG, "getAlertType: " + type);
		return type;
	}
	
	private int getDisturbSetting(){
		return this.mDisturbBtn.isChecked() ? 1 : 0;
	}
	
	/**
	 * Refreshes the summary text whenever either picker changes.
	 */
	TimePicker.onChangeListener mOnChangeListener = new TimePicker.onChangeListener() {
        @Override
        public void onSelect() {
        	mAlertTime.setText(getCurrentAlert());
        }
    };
    
    /**
     * For example, 08:30 to 00:00 shows "08:30:00 ~ 24:00:00", and 00:00 to 00:00 shows the
     * all-day string.
     */
    private String getCurrentAlert(){
		String start = getTimeString(mStartPicker).substring(0,8);
		String end = getTimeString(mEndPicker).substring(0,8);
		String text = start + " ~ " + end;
		if("00:00:00 ~ 00:00:00".equals(text)){
			text = getString(R.string.all_day);
		}else if("00:00:00".equals(end)){
			end = "24:00:00";
			text =  start + " ~ " + end;
		}
		return text;
	}

	// Day 7 comes first, followed by days 1 to 6
	private String getWeekValue() {
		// The first term is a String, so each following int is appended as a digit rather than
		// added. With day 7 and day 1 checked the result is "1100000".
		String week = 
			(mWeek7.isChecked() ? "1" : "0") + 
			(mWeek1.isChecked() ? 1 : 0) + 
			(mWeek2.isChecked() ? 1 : 0) +
			(mWeek3.isChecked() ? 1 : 0) +
			(mWeek4.isChecked() ? 1 : 0) +
			(mWeek5.isChecked() ? 1 : 0) +
			(mWeek6.isChecked() ? 1 : 0);
		
		return week;
	}
}
