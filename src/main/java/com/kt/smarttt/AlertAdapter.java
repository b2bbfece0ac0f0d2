/*
 * Adapts a list of Alert items for a list view. Type 0 rows show an alert's time range and its
 * type label, and type 1 rows show an add entry. When an item asks for it, a delete button posts a
 * delete message, carrying the row position, to the Handler given through setHandler.
 */
package com.kt.smarttt;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.smart.kt.Alert;

import java.util.ArrayList;

public class AlertAdapter extends ArrayAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private Handler mHandler;
    private String TAG = "smarttt.AlertAdapter";
    
    public AlertAdapter(Context context, ArrayList<Alert> alerts) {
        super(context, 0, alerts);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }
  
    @Override
    public View getView(int position, View view, ViewGroup parent) {
    	// Copied into a final local so the click listener can capture the position.
    	final int index = position;
    	View v = view;
    	Alert a = (Alert) getItem(position);
        switch(a.mViewType) {
        case 0:
        	// A fresh row is inflated on each call, whatever view is passed in.
        	v = mInflater.inflate(R.layout.alert_item, parent, false);
        	String title = a.getKey();
        	// The key is a range such as 08:00:00 ~ 17:00:00. Its first 11 characters are the
        	// start time and separator, so the end time begins at index 11. An end of 00:00:00 is
        	// shown as 24:00:00, so 18:00:00 ~ 00:00:00 becomes 18:00:00 ~ 24:00:00, while
        	// 00:00:00 ~ 00:00:00 shows the all-day text.
        	if("00:00:00 ~ 00:00:00".equals(title)) {
        		title = mContext.getString(R.string.all_day);
        	} else if(title != null && title.length() > 11) {
        		String end = title.substring(11, title.length());
        		Log.d(TAG, "end time:" + end + ";");
        		Log.d(TAG, "start time:" + title.substring(0, 8) + ";");
        		if("00:00:00".equals(end)) {
        			title = title.substring(0, 11) + "24:00:00";
        			Log.d(TAG, "title: " + title);
        		}
        	}
	        ((TextView)v.findViewById(R.id.time)).setText(title);
	        
	        String[] typeArray = mContext.getResources().getStringArray(R.array.alert_type_array);
	        
	        // The alarm type indexes the string array directly, so it must lie within the array's
	        // length.
	        String s = typeArray[a.getAlarmType()];
	        ((TextView)v.findViewById(R.id.type)).setText(s);
	        break;
        case 1:
        	v = mInflater.inflate(R.layout.alert_add_item, parent, false);
        	break;
        }
        
        if(a.mShowDelete) {
        	Button deleteBtn = (Button)v.findViewById(R.id.delete_btn);
        	deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// If no handler has been set, the tap does nothing.
					if(mHandler != null) {
						Message msg = new Message();
						msg.what = PlaceholderFragment.MSG_DELETE_ALERT;
						msg.arg1 = index;
						mHandler.sendMessage(msg);
					}
				}
            });
        }
        
        return v;
    }
    
    /**
     * The listener reads mHandler when clicked, so this can be set after rows are built; each
     * message's arg1 is the row position.
     */
    public void setHandler(Handler h) {
    	mHandler = h;
    }
}
