/*
 * Shows a feedback conversation between the user and the server and lets the user send new
 * messages. onCreate asks for the history with CMD_GET_FEEDBACK, keyed by phone number and the
 * current time, and the send button posts CMD_SEND_FEEDBACK. handleResult reacts to the codes one
 * above those request codes. History entries are appended, sorted by their time strings and shown
 * through MsgAdapter, and a successful send adds the typed text locally as a client message.
 */
package com.kt.smarttt;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.smart.kt.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedback extends ActivityCommon{
	private final String TAG = "smarttt.ActivityFeedback";
	private ListView mList;
	private ArrayList<Msg> mItems;
	private MsgAdapter mAdapter;
	private EditText mMsg;
	private Button mSend;
	private final int CMD_SEND_FEEDBACK = 0x502;
	private final int CMD_SEND_FEEDBACK_RESULT = 0x503;
	private final int CMD_GET_FEEDBACK = 0x504;
	private final int CMD_GET_FEEDBACK_RESULT = 0x505;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.feedback);
		setRight(0);
		setTitle(R.string.feedback);
		mSend = (Button) findViewById(R.id.send);
		mSend.setOnClickListener(this);
		mMsg = (EditText) findViewById(R.id.msg);
		mList = (ListView) findViewById(R.id.msg_list);
		mItems = new ArrayList<Msg>();
		mAdapter = new MsgAdapter(this, mItems);
		mList.setAdapter(mAdapter);
		getFeedback();
	}
	
	private void getFeedback(){
		try {
			JSONObject data = new JSONObject();
			data.put("phone_number", Common.getPhoneNumber(this));
			data.put("date_time", getNowTime());
			sendRequest(CMD_GET_FEEDBACK, data, R.string.progress_get_feedback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private String getNowTime(){
		// Zero-padded, largest-unit-first format, so for times in this form string order matches
		// time order, which MsgSorter relies on.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}
	@Override
	public void onClick(View v) {
		if (v == mSend){
			String msg = mMsg.getText().toString();
			// Empty input shows a toast and returns before super.onClick; any other click reaches
			// super.onClick.
			if (msg == null || msg.length() == 0){
				Toast.makeText(ActivityFeedback.this, "信息内容不能为空，请重新输入", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject data = new JSONObject();
				data.put("phone_number", Common.getPhoneNumber(this));
				data.put("conversation", msg);
				sendRequest(CMD_SEND_FEEDBACK, data, R.string.progress_send_feedback);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		super.onClick(v);
	}

	@Override
	public void handleResult(int cmd, JSONObject data) {
		// optInt yields 0 when status is missing, which is treated the same as case 0.
		int state = data.optInt("status");
		if (cmd == CMD_SEND_FEEDBACK_RESULT){
			int resId = 0;
			switch (state) {
			case 0:
				resId = R.string.time_out;
				break;
			case 1:
				resId  = R.string.success;
				Msg m = new Msg();
				// The text is read back from the input field, which is cleared only here, so after
				// a failed send the text stays for another try.
				m.message = mMsg.getText().toString(); 
				m.type = 1;
				m.time = getNowTime();
				mItems.add(m);
				mMsg.setText("");
				InputMethodManager imm = (InputMethodManager)getSystemService(
						  Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mMsg.getWindowToken(), 0);  
				mAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
			if (resId != 0) {
				Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
			}
		} else if (cmd == CMD_GET_FEEDBACK_RESULT){
			// Entries are appended to the items already present, not substituted for them, before
			// the whole list is sorted.
			JSONArray list = data.optJSONArray("feedback_list");
			if (list != null){
				try {
					for (int i = 0; i < list.length(); i++) {
						addItem((JSONObject)list.get(i));
					}
					Collections.sort(mItems, new MsgSorter());
					mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}


	
	private void addItem(JSONObject item){
		Msg m = new Msg();
		m.message = item.optString("conversation");
		m.type = item.optInt("user_mark");
		m.time = item.optString("date_time");
		Log.d(TAG, "time: "+m.time);
		mItems.add(m);
	}

	class Msg {
		String message;
		int type;
		String time;
	}

	/**
	 * Inflates a new view on every call instead of reusing the one passed in, since server and
	 * client rows use different layouts; for a type other than 0 or 1 the passed view is returned
	 * as it is.
	 */
	class MsgAdapter extends ArrayAdapter {
		private Context mContext;
		LayoutInflater mInflater;

		public MsgAdapter(Context context, ArrayList<Msg> items) {
			super(context, 0, items);
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Msg m = (Msg) getItem(position);
			// type 0 comes from the server, type 1 from this client
			if ((m.type == 0)){
				view = mInflater.inflate(R.layout.feedback_server_item, parent, false);
				TextView tv = (TextView) view.findViewById(R.id.content);
				tv.setText(m.message);
			}else if ((m.type == 1)){
				view = mInflater.inflate(R.layout.feedback_client_item, parent, false);
				TextView tv = (TextView) view.findViewById(R.id.content);
				tv.setText(m.message);
			}
			return view;
		}
	}
	/**
	 * Orders messages by comparing their time strings character by character.
	 */
	public class MsgSorter implements Comparator<Msg>{  
		   public int compare(Msg object1, Msg object2){
			   if (object1 != null) {
				   if (object1.time == null) {
					   
				   }
			   }
			   if (object2 != null) {
				   if (object2.time == null) {
					   
				   }
			   }
			   int result =  object1.time.compareTo(object2.time);
			   Log.d(TAG, "result: "+result);
			   return result;
		    }  
	}
}
