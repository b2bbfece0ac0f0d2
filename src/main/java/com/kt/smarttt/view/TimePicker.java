/*
 * A compound widget made of an hour wheel and a minute wheel, both filled with zero-padded
 * two-digit strings and started at "00". Any pick on either wheel goes through one shared select
 * listener to the single change listener, which then reads the new time through the getters.
 * setOnChangeListener has to be called before the user can pick a value, because the forwarding
 * listener calls it with no null check.
 */
package com.kt.smarttt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.kt.smarttt.R;
import com.smart.kt.view.PickerView;

import java.util.ArrayList;
import java.util.List;

public class TimePicker extends LinearLayout {
	PickerView mHour;
	PickerView mMinute;
	onChangeListener mOnChangeListener;

	/**
	 * Both wheels share this listener and the picked text is dropped, so the change listener
	 * cannot tell which wheel moved or what it moved to.
	 */
	PickerView.onSelectListener mOnSelectListener = new PickerView.onSelectListener() {
		@Override
		public void onSelect(final String text) {
			mOnChangeListener.onSelect();
		}
	};
	public TimePicker(Context context) {
		this(context,null);
	}
	
	public TimePicker(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	
	public TimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching the inflated layout to this view, with true, is what lets the findViewById
		// calls below find the two wheels.
		inflater.inflate(R.layout.time_picker, this, true);
		mHour = (PickerView) findViewById(R.id.hour_pv);
		mHour.setOnSelectListener(mOnSelectListener);
		mMinute = (PickerView) findViewById(R.id.minute_pv);
		mMinute.setOnSelectListener(mOnSelectListener);
		
		// Both lists hold zero-padded two-digit strings: minutes "00".."59", hours "00".."23".
		List<String> minutes = new ArrayList<String>();
		List<String> hours = new ArrayList<String>();
        int i;
        for (i = 0; i < 60; i++) {
            minutes.add(i < 10 ? "0" + i : "" + i);
        }
        for(i = 0; i < 24; i++) {
        	hours.add(i < 10 ? "0" + i : "" + i);
        }
        mMinute.setData(minutes);
        mHour.setData(hours);
        
        setCurrentHour("00");
        setCurrentMinute("00");
	}
	
	/**
	 * Pads a single character to match the list entries, so "7" becomes "07"; null and longer
	 * values pass through unchanged.
	 */
	public void setCurrentHour(String value) {
		if(value != null && value.length() == 1) {
			value = "0" + value;
		}
		mHour.setSelected(value);
	}
	
	public void setCurrentMinute(String value) {
		if(value != null && value.length() == 1) {
			value = "0" + value;
		}
		mMinute.setSelected(value);
	}
	
	public String getCurrentHour() {
		return mHour.getCurrentValue();
	}
	
	public String getCurrentMinute() {
		return mMinute.getCurrentValue();
	}
	
	public void setOnChangeListener(onChangeListener listener) {
		mOnChangeListener = listener;
	}

	public interface onChangeListener {
		public void onSelect();
	}
}
