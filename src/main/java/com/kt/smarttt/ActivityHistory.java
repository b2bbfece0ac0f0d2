/*
 * Shows one device's event history as a list with a date row ahead of each day's entries, loaded
 * page by page from the server. requestHistory sends CMD_HISTORY with a start time and arms a
 * timeout, and handleResult appends the returned entries through addItem; addItem skips duplicates
 * and inserts date rows by comparing against mLastDate. Scrolling to either end of the list, or
 * tapping the content view, posts MSG_DOWNLOAD_MORE, and whether the header indicator is visible
 * decides between reloading and appending. For the device master, swiping a row reveals a delete
 * button; it posts MSG_DELETE_ITEM, which requests deletion of one entry or a whole day, and
 * handleResult removes the rows once the server confirms. The month and day spinners pick a day,
 * and searching reloads history up to the end of that day.
 */
package com.kt.smarttt;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.smart.kt.Common;
import com.smart.kt.DatabaseHelper;
import com.smart.kt.Device;
import com.smart.kt.DeviceManager;
import com.smart.kt.view.KtListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHistory extends ActivityCommon implements AbsListView.OnScrollListener,
						AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener{
	private final String TAG = "smarttt.ActivityHistory";
	
	/**
	 * JSON keys shared by the requests and by the parsing of their results.
	 */
	private final String START_TIME = "start_time";
	private final String HISTORY = "history";
	private final String DATE_TIME = "date_time";

	private final int CMD_HISTORY = 0x4d6;
	private final int CMD_HISTORY_RESULT = 0x4d7;
	private final int CMD_DELETE_HISTORY = 0x4f8;
	private final int CMD_DELETE_HISTORY_RESULT = 0x4f9;
	private final int CMD_DELETE_DAY = 0x506;
	private final int CMD_DELETE_DAY_RESULT = 0x507;

	/**
	 * Message codes handled by myHandler; MSG_DELETE_ITEM is also sent by the adapter's delete
	 * buttons.
	 */
	private final int MSG_DELETE_ITEM = 123;
	private final int MSG_DOWNLOAD_TIME_OUT = 124;
	private final int MSG_DELETE_TIME_OUT = 125;
	private final int MSG_DOWNLOAD_MORE = 126;

	/**
	 * Dialog ids built by onCreateDialog and dropped with removeDialog, so each showing gets a new
	 * dialog.
	 */
	private final int DIALOG_DOWNLOAD = 301;
	private final int DIALOG_DELETE = 302;

	/**
	 * Timeout in milliseconds, ten seconds, after which a pending progress dialog is removed even
	 * if no result has arrived.
	 */
	private final int TIME_OUT_TIME = 10000;

	/// Data members
	private HistoryAdapter mAdapter;
	/**
	 * Backing list of the adapter; the code changes it only through mAdapter's add, remove and
	 * clear.
	 */
	private ArrayList<History> mItems;
	private KtListView mListView;
	private Spinner mMonthSpinner;
	private Spinner mDaySpinner;
	private View mSearchLayout;
	private Button mSearch;
	/**
	 * Footer and header loading indicators; whether the header is shown also tells handleResult
	 * and MSG_DOWNLOAD_MORE to reload from the start instead of appending.
	 */
	private View moreView;
	private View headerMoreView;
	private View mContentView;

	private SimpleDateFormat mDateFormat;
	/**
	 * Day part, as yyyy-MM-dd, of the most recent date row; a new entry whose day differs from it,
	 * or null, gets a new date row first.
	 */
	private String mLastDate;
	private DatabaseHelper mDBHelper;
	private String mDeviceId;
	/**
	 * Only the master may reveal delete buttons by swiping.
	 */
	private boolean mIsMaster;
	/**
	 * Rows queued for removal when the pending single-entry delete succeeds; this can include a
	 * date row that would be left empty.
	 */
	private ArrayList<History> mDeleteArray;
	/**
	 * Day of the pending whole-day delete, compared against every row when the result comes back.
	 */
	private Calendar mDeleteDay;

	/**
	 * Scroll positions written by onScroll and read by onScrollStateChanged to decide whether an
	 * end of the list was reached.
	 */
	private int firstViewItem;
	private int lastItem;

	/**
	 * Maps a phone number to the member remark from DeviceManager; contact names and the digit
	 * fallback are not cached.
	 */
	private HashMap<String, String> mNameCache = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLayout(R.layout.activity_history);

		setTitle(R.string.history_text);
		setRight(R.drawable.search_selector);

		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Intent intent = getIntent();
		mDeviceId = intent.getStringExtra("device_id");

		mSearchLayout = findViewById(R.id.select_time_layout);

		mMonthSpinner = (Spinner) findViewById(R.id.month_spinner);
		mDaySpinner = (Spinner) findViewById(R.id.date_spinner);
		initMonthSpinner();

		mSearch = (Button) findViewById(R.id.search_with_time);
		mSearch.setOnClickListener(this);

		mContentView = findViewById(R.id.content_view);
		mContentView.setOnClickListener(this);

		mListView = (KtListView) findViewById(R.id.history_list);
		// Header and footer inflate the same loading layout; they differ only in where they sit
		// and in what their visibility triggers.
		moreView = getLayoutInflater().inflate(R.layout.load, null);
		headerMoreView = getLayoutInflater().inflate(R.layout.load, null);


		mItems = new ArrayList<History>();
		mAdapter = new HistoryAdapter(this, mItems);
		mAdapter.setHandler(myHandler);
		// The header and footer are added before setAdapter, which ListView requires on older
		// Android versions; they take list positions 0 and count + 1.
		mListView.addHeaderView(headerMoreView);
		mListView.addFooterView(moreView);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setRemoveListener(mRemoveListener);
		mListView.setOnItemClickListener(this);


		// Read after mDeviceId is set, because isMaster looks up this device.
		mIsMaster = isMaster();

		/// Get history.
		requestHistory("0000-00-00 00:00:00");

		mDeleteArray = new ArrayList<History>();
	}

	/**
	 * Does nothing, not even showing the dialog, when the network is unavailable. Otherwise it
	 * shows the download dialog and arms the timeout that handleResult cancels when
	 * CMD_HISTORY_RESULT arrives.
	 */
	public void requestHistory(String date) {
		if(isNetworkAvailable()) {
			showDialog(DIALOG_DOWNLOAD);
			myHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_TIME_OUT, TIME_OUT_TIME);
			try {
				JSONObject obj = new JSONObject();
				obj.put("phone_number", Common.getPhoneNumber(this));
				obj.put("device_id", mDeviceId);
				obj.put(START_TIME, date);
				sendRequest(CMD_HISTORY, obj, 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void handleResult(int cmd, JSONObject data) {
		int state = data.optInt("status");
		if(cmd == CMD_HISTORY_RESULT) {
			myHandler.removeMessages(MSG_DOWNLOAD_TIME_OUT);
			if(1 == state) {
				JSONArray list = data.optJSONArray(HISTORY);
				// A visible header means the user asked for a fresh load, so the old rows go, and
				// mLastDate is set to an empty string so the first new entry differs from it and
				// gets a date row.
				if(headerMoreView.isShown()) {
					mAdapter.clear();
					mLastDate = "";
					mAdapter.notifyDataSetChanged();
				}
				try {
					for(int i = 0; i < list.length(); i++) {
						JSONObject item = (JSONObject)list.get(i);
						addItem(item);
					}
					mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			removeDialog(DIALOG_DOWNLOAD);
			headerMoreView.setVisibility(View.INVISIBLE);
			moreView.setVisibility(View.INVISIBLE);
		} else if(cmd == CMD_DELETE_HISTORY_RESULT) {
			if(state == 1) {
				// Removes the queued entry and any date row the handler queued with it, then
				// resetLastDate lets the next appended page continue the last remaining day.
				for(int i = 0; i < mDeleteArray.size(); i++) {
					mAdapter.remove(mDeleteArray.get(i));
				}
				mAdapter.notifyDataSetChanged();
			}
			removeDialog(DIALOG_DELETE);
			myHandler.removeMessages(MSG_DELETE_TIME_OUT);
			mDeleteArray.clear();
			resetLastDate();
		} else if(cmd == CMD_DELETE_DAY_RESULT) {
			if(state == 1) {
				// Removes every row whose day equals the deleted day, including its date row; i is
				// decremented because removal shifts the following rows down one index.
				for(int i = 0; i < mAdapter.getCount(); i++) {
					History history  =(History) mAdapter.getItem(i);
					String delete = getDay(mDeleteDay);
					String current = getDay(history.time);
					if(current.equals(delete)) {
						mAdapter.remove(history);
						i--;
					}
				}
				mAdapter.notifyDataSetChanged();
			}
			removeDialog(DIALOG_DELETE);
			myHandler.removeMessages(MSG_DELETE_TIME_OUT);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Both dialogs are non-cancelable spinners, so only a result or the timeout dismisses
		// them; an unknown id yields null.
		ProgressDialog dialog;
		switch(id) {
		case DIALOG_DOWNLOAD:
			dialog = new ProgressDialog(this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			String msg = getString(R.string.progress_download_history);
			dialog.setMessage(msg);
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			return dialog;
		case DIALOG_DELETE:
			dialog = new ProgressDialog(this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			String s = getString(R.string.progress_delete_history);
			dialog.setMessage(s);
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			return dialog;
		}
		return null;
	}

	private void deleteItem() {
	}

	private String getNowTime() {	// current local time
		return mDateFormat.format(new Date());
	}

	/**
	 * Maps a server status to a row type: negative gives 0 (date), 0 to 6 give 1 (device), 7 and
	 * above give 2 (user); for example status 8 gives 2 and shows as at home.
	 */
	private int getItemType(int state) {
		int t = 0;
		if(state < 0) {
			t = 0;	// date
		} else if(state < 7) {
			t = 1;	// device,
		} else {
			t = 2;	// user
		}
		return t;
	}

	/**
	 * Entries whose date_time fails to parse are printed and dropped. The date row is added before
	 * the entry so it appears above the first entry of each day.
	 */
	private void addItem(JSONObject o) {
		String dateTime = o.optString(DATE_TIME);
		int status = o.optInt("status");
		String number = o.optString("phone_number");
		long historyId = o.optLong("history_id");
		long frameCount = o.optLong("frame_counts");
		try {
			History h = new History(mDateFormat.parse(dateTime),
					getItemType(status), status, number, historyId, frameCount);
			if(shouldAddItem(h)) {
				if(getItemType(status) == 2) {
					h.userName = getRemark(number);
				}
				addDateItem(dateTime);
				mAdapter.add(h);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear scan treating an entry as a duplicate when frame count, state and millisecond time
	 * all match, so an entry already listed, such as one at the time a page starts from, is not
	 * shown twice.
	 */
	private boolean shouldAddItem(History h) {
		boolean result = true;
		for(int i = 0; i < mAdapter.getCount(); i++) {
			History history  =(History) mAdapter.getItem(i);
			if(history.frameCount == h.frameCount &&
				history.state == h.state &&
				history.time.getTimeInMillis() == h.time.getTimeInMillis()) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Tries the cache, then the member remark stored for this device, then the phone contacts, and
	 * finally the last four digits; for example "12345678" with no remark or contact becomes
	 * "5678".
	 */
	private String getRemark(String number) {
		String name = mNameCache.get(number);
		if(name == null) {
			DeviceManager dm = new DeviceManager(this);
			name = dm.getMemberRemark(mDeviceId, number);
			if(name == null) {
				name = getContactNameByNumber(number);
			} else {
				mNameCache.put(number, name);
			}
			
			if(name == null) {
				name = number.substring(number.length() - 4);
			}
		}
		return name;
	}

	/**
	 * Matches Phone.NUMBER exactly, so a contact stored with different formatting is not found;
	 * only the first matching row is read and the cursor is always closed.
	 */
	public String getContactNameByNumber(String number) {
		String name = null;
		String[] projection = new String[] {
				Phone.DISPLAY_NAME,
				Phone.NUMBER
		};
		Cursor cursor=this.getContentResolver().query(
				Phone.CONTENT_URI, projection, Phone.NUMBER + " = ?",
				new String[] { String.valueOf(number) }, null);
		if(cursor == null) {
			Log.d(TAG, "get People by number: null");
		} else {
			if(cursor.moveToNext()) {
				int nameFieldColumnIndex = 
					cursor.getColumnIndex(Phone.DISPLAY_NAME);
				name = cursor.getString(nameFieldColumnIndex);
			}
			cursor.close();
		}
		return name;
	}

	/**
	 * t is in the yyyy-MM-dd HH:mm:ss format, so the part before the space is the day. The date
	 * row carries the full time of the first entry of its day, which HistoryAdapter uses for
	 * weekday and date.
	 */
	private void addDateItem(String t) {
		String str[] = t.split(" ");
		if(str.length > 0) {
			String day = str[0];
			if(mLastDate == null || 
					(day != null && day.compareTo(mLastDate) != 0)) {
				mLastDate = day;
				History h;
				try {
					h = new History(mDateFormat.parse(t), 0, 0, null, 0, 0);
					mAdapter.add(h);
					mAdapter.notifyDataSetChanged();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * After deletions, points mLastDate at the day of the last remaining row, or null for an empty
	 * list, so the next page adds a date row only when its day is new.
	 */
	private void resetLastDate() {
		if(mAdapter.getCount() == 0) {
			mLastDate = null;
		} else {
			History h = (History) mAdapter.getItem(mAdapter.getCount() - 1);
			mLastDate = getDay(h.time);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		Log.d(TAG, "onScroll,firstVisibleItem:" + firstVisibleItem +
				"visibleItemCount" + visibleItemCount);
		firstViewItem = firstVisibleItem;
		// Subtracting 2 turns the last visible list position into an adapter index and skips the
		// header. Example: with 10 items the footer sits at position 11; first 5 and visible 7
		// give last position 11 and lastItem 10, which equals the count, so the bottom was
		// reached.
		lastItem = firstVisibleItem + visibleItemCount - 2;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(isNetworkAvailable()) {
			Log.d(TAG, "onScrollStateChanged,firstViewItem:" + firstViewItem +
					"lastItem" + lastItem);
			// Acts only when scrolling stops: the header in view means reload from the start, and
			// the footer in view means fetch more after the last row.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if(firstViewItem == 0) {
					headerMoreView.setVisibility(View.VISIBLE);
					myHandler.sendEmptyMessage(MSG_DOWNLOAD_MORE);
				} else if(lastItem == mAdapter.getCount()) {
					moreView.setVisibility(View.VISIBLE);
					myHandler.sendEmptyMessage(MSG_DOWNLOAD_MORE);
				}
			}
		}
	}

	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_DELETE_ITEM:
				{
					// arg1 is the adapter position captured by getView for the tapped delete
					// button.
					int index = msg.arg1;
					History h = (History) mAdapter.getItem(msg.arg1);
					JSONObject data = new JSONObject();
					JSONArray a = new JSONArray();
					showDialog(DIALOG_DELETE);
					myHandler.sendEmptyMessageDelayed(MSG_DELETE_TIME_OUT, TIME_OUT_TIME);
					mDeleteArray.add(h);
					try {
						// A date row deletes its whole day by yyyy-MM-dd string, and the result
						// handler removes rows by matching mDeleteDay; other rows are deleted by
						// id as a one-element array.
						if(h.type == 0) {
							mDeleteDay = h.time;
							data.put("device_id", mDeviceId);
							data.put(DATE_TIME, getDay(h.time));
							sendRequest(CMD_DELETE_DAY, data, 0);
						} else if(h.type > 0) {
							a.put(h.historyId);
							data.put("device_id", mDeviceId);
							data.put("history_id", a);
							sendRequest(CMD_DELETE_HISTORY, data, 0);
							// If both neighbours are date rows, or a date row and the end of the list,
							// the deleted entry was the only one that day, so its date row is queued
							// for removal too.
							if(index < mAdapter.getCount() - 1) {
								// index - 1 exists for entry rows because addItem always puts a
								// date row before a day's first entry.
								History last = (History)mAdapter.getItem(index - 1);
								History next = (History)mAdapter.getItem(index + 1);
								if(last.type == 0 && next.type == 0) {
									mDeleteArray.add(last);
								}
							} else if(((History)mAdapter.getItem(index - 1)).type == 0) {
								mDeleteArray.add((History)mAdapter.getItem(index - 1));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case MSG_DOWNLOAD_TIME_OUT:
				headerMoreView.setVisibility(View.INVISIBLE);
				moreView.setVisibility(View.INVISIBLE);
				removeDialog(DIALOG_DOWNLOAD);
				break;
			case MSG_DELETE_TIME_OUT:
				removeDialog(DIALOG_DELETE);
				break;
			case MSG_DOWNLOAD_MORE:
				// Starts from the current time, uses the last row's time when rows exist, and when
				// the header is visible uses the same fixed start string as onCreate.
				String time = getNowTime();
				int count = mAdapter.getCount();
				if(count > 0) {
					History h = (History)mAdapter.getItem(count - 1);
					time = mDateFormat.format(h.getTime());
				}
				if(headerMoreView.isShown()) {
					time = "0000-00-00 00:00:00";
				}
				requestHistory(time);
				break;
			}
		}
	};

	KtListView.RemoveListener mRemoveListener = new KtListView.RemoveListener() {
		@Override
		public void removeItem(KtListView.RemoveDirection direction, int position) {
			// Adapter index is one less than the list position because the header view occupies
			// position 0; i of -1 is the header and i equal to the item count is the footer, both
			// ignored.
			int i = position - 1;
			// Non-masters only get a refresh, so a swipe never reveals the delete button.
			if(!mIsMaster) {
				mAdapter.notifyDataSetChanged();
			} else {
				if(i >= 0 && i != mAdapter.getCount()) {
					History h = (History)mAdapter.getItem(i);
					if(direction == KtListView.RemoveDirection.LEFT) {
						h.showDelete(true);
						mAdapter.notifyDataSetChanged();
					} else if(direction == KtListView.RemoveDirection.RIGHT) {
						h.showDelete(false);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * One list row: type 0 is a date row, 1 a device event, 2 a user event; mShowDelete decides
	 * whether getView exposes the delete button.
	 */
	public class History {
		public Calendar time = Calendar.getInstance();
		public int type;
		public int state;
		public String userNumber;
		public String userName;
		public String deviceId;
		public long historyId;
		public boolean mShowDelete;
		public long frameCount;

		public History(Date date, int type, int state, String userNumber,
				long historyId, long frameCount) {
			// The date is copied into this row's own Calendar instance.
			time.setTime(date);
			this.type = type;
			this.state = state;
			this.userNumber = userNumber;
			this.historyId = historyId;
			mShowDelete = false;
			this.frameCount = frameCount;
		}

		public void showDelete(boolean show) {
			mShowDelete = show;
		}

		public String getDay() {
			String str = null;
			Date day = time.getTime();
			if(day != null) {
				String s[] = day.toString().split(" ");
				if(s.length > 0) {
					str = s[0];
				}
			}
			return str;
		}

		public Date getTime() {
			return time.getTime();
		}
	}

	/**
	 * Orders rows by ascending time through Calendar.compareTo.
	 */
	public class HistorySorter implements Comparator<History> { 
		@Override 
		public int compare(History object1, History object2) {
			return object1.time.compareTo(object2.time); 
		}
	}

	public class HistoryAdapter extends ArrayAdapter {

		public HistoryAdapter(Context context, ArrayList<History> historys) {
			super(context, 0, historys);
			mContext = context;
			mInflater = (LayoutInflater)getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		private Context mContext;
		private LayoutInflater mInflater;
		private Handler mHandler;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// Every call inflates a new view and ignores convertView, because the three row types
			// use different layouts.
			final int index = position;
			History h = (History) this.getItem(position);
			View v = convertView;
			int state = h.state;
			switch(h.type) {
			case 0:	/// Date
				v = mInflater.inflate(R.layout.history_date_item, parent, false);
				int week = h.time.get(Calendar.DAY_OF_WEEK);
				((TextView)v.findViewById(R.id.week)).setText(getDayOfWeek(week));
				((TextView)v.findViewById(R.id.year_month)).setText(
						h.time.get(Calendar.YEAR) + "-" +
						(h.time.get(Calendar.MONTH) 
								+ 1) + "-");
				String day = String.valueOf(h.time.get(Calendar.DAY_OF_MONTH));
				((TextView)v.findViewById(R.id.day)).setText(day);
				break;
			case 1: /// Device
				v = mInflater.inflate(R.layout.history_device_item, parent, false);
				int stateId = 0;
				int backgroundId = R.drawable.history_dev_bg;
				// Device states 0 to 3 choose the icon and background; any other state keeps the
				// default background and no icon.
				switch(state) {
				case 0:
					stateId = R.drawable.close;
					backgroundId = R.drawable.history_dev_bg;
					break;
				case 1:
					stateId = R.drawable.open;
					backgroundId = R.drawable.history_dev_bg_open;
					break;
				case 2:
					stateId = R.drawable.protect_disable;
					backgroundId = R.drawable.history_dev_bg_disable;
					break;
				case 3:
					stateId = R.drawable.protect_enable;
					backgroundId = R.drawable.h_enable;
					break;
				}
				((ImageView)v.findViewById(R.id.devic_state_img)).setImageResource(stateId);
				v.findViewById(R.id.time_layout).setBackgroundResource(backgroundId);
				((TextView)v.findViewById(R.id.device_time)).setText(
						getTime(h.time));
				break;
			case 2:	/// User
				v = mInflater.inflate(R.layout.history_user_item, parent, false);
				((TextView)v.findViewById(R.id.user_name)).setText(h.userName);
				int id = R.string.leave_home;
				if(state == 8) {
					id = R.string.at_home;
				}
				((TextView)v.findViewById(R.id.user_status)).setText(id);
				((TextView)v.findViewById(R.id.user_time)).setText(
						getTime(h.time));
				break;
			}
			if(h.mShowDelete) {
				// Scrolls the row content left by 30 pixels, or 80 for a date row, to expose the
				// delete button; the listener sends the captured index as arg1.
				int len = 30;
				if(h.type == 0) len = 80;
				ImageView v1 = (ImageView) v.findViewById(R.id.delete_btn);
				v1.setVisibility(View.VISIBLE);
				v1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(mHandler != null) {
							Message msg = new Message();
							msg.what = MSG_DELETE_ITEM;
							msg.arg1 = index;
							mHandler.sendMessage(msg);
						}
					}
				});
				v.findViewById(R.id.info_layout).scrollTo(len, 0);
			}
			return v;
		}

		public void setHandler(Handler h) {
			mHandler = h;
		}

		/**
		 * Builds HH:mm:ss with each part padded to two digits.
		 */
		private String getTime(Calendar d) {
			return	getTimeString(d.get(Calendar.HOUR_OF_DAY)) + ":" +
					getTimeString(d.get(Calendar.MINUTE)) + ":" +
					getTimeString(d.get(Calendar.SECOND));
		}

		private String getDayOfWeek(int index) {
			// Indexes the day_of_week array directly by Calendar.DAY_OF_WEEK.
			String list[] = getResources().getStringArray(R.array.day_of_week);
			return list[index];
		}
	}

	@Override
	public void clickRight() {
		// Toggles the search panel between shown and gone.
		boolean isShown = mSearchLayout.isShown(); 
		Log.d(TAG, "isShown:" + isShown);
		int i = isShown ? View.GONE : View.VISIBLE;
		mSearchLayout.setVisibility(i);
	}

	/**
	 * Lists the current month and the five before it as yyyy.MM, wrapping the year at January; for
	 * month 2 of year Y it gives Y.02, Y.01, then Y-1.12 to Y-1.09. Setting the selection fires
	 * onItemSelected, which fills the day spinner.
	 */
	public void initMonthSpinner() {
		String month[] = new String[6];
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH) + 1;
		for(int i = 0; i < 6; i++) {
			String s = String.valueOf(m);
			if(s.length() == 1) {
				s = "0" + s;
			}
			month[i] = y + "." + s;
			if(m == 1) {
				y--;
				m = 12;
			} else {
				m--;
			}
		}
		ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>
		(this, android.R.layout.simple_spinner_item,
				month);
		monthAdapter.setDropDownViewResource
		(android.R.layout.simple_spinner_dropdown_item);
		mMonthSpinner.setAdapter(monthAdapter);
		mMonthSpinner.setOnItemSelectedListener(this);
		mMonthSpinner.setSelection(0);
	}

	// value: number of days in the month
	// d: day to select, starting at 1
	private void initDaySpinner(int value, int d) {
		String day[] = new String[value];

		// Day strings run from "01" to the count, padded to two digits.
		for(int i = 1; i <= value; i++) {
			day[i - 1] = String.valueOf(i);
			if(day[i - 1].length() == 1) {
				day[i - 1] = "0" + day[i - 1];
			}
		}

		ArrayAdapter<String> dAdapter = new ArrayAdapter<String> 
		(this, android.R.layout.simple_spinner_item, day);
		dAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		mDaySpinner.setAdapter(dAdapter);
		mDaySpinner.setSelection(d - 1);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		if(parent == mMonthSpinner) {
			String s = (String) mMonthSpinner.getSelectedItem();
			// Parses year and month from the yyyy.MM text; getActualMaximum gives the month's
			// length, such as 29 for a leap-year February. Today is preselected only for the
			// current month, otherwise day 1.
			int y = Integer.valueOf(s.substring(0, 4));
			int m = Integer.valueOf(s.substring(5, 7));
			Calendar c = Calendar.getInstance();
			int nowY = c.get(Calendar.YEAR);
			int nowM = c.get(Calendar.MONTH) + 1;
			int nowD = c.get(Calendar.DAY_OF_MONTH);
			c.set(Calendar.YEAR, y);
			c.set(Calendar.MONTH, m - 1);
			c.set(Calendar.DAY_OF_MONTH, 1);
			int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			Log.d(TAG, "onItemSelected, y: " + y + ", m: " + m + ", nowY: " + nowY +
					", nowM: " + nowM);
			int day = 1;
			if(nowY == y && nowM == m) {
				day = nowD;
			}
			initDaySpinner(max, day);
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Tapping any row hides the search panel.
		mSearchLayout.setVisibility(View.GONE);
	}


	@Override
	public void onClick(View v) {
		if(v == mSearch) {
			// Builds yyyy-MM-dd 23:59:59 for the chosen day; the spinner strings are already two
			// digits, so the padding checks do not change them. The list is cleared and mLastDate
			// set to null so the first result gets a date row.
			String s = (String) mMonthSpinner.getSelectedItem();
			String y = s.substring(0, 4);
			String m = s.substring(5, 7);
			String d = (String) mDaySpinner.getSelectedItem();
			if(m.length() == 1) {
				m = "0" + m;
			}
			if(d.length() == 1) {
				d = "0" + d;
			}
			requestHistory(y + "-" + m + "-" + d + " 23:59:59");
			mLastDate = null;

			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		} else if(v == mContentView) {
			Log.d(TAG, "LinearLayout onCLick");
			if(isNetworkAvailable()) {
				headerMoreView.setVisibility(View.VISIBLE);
				myHandler.sendEmptyMessage(MSG_DOWNLOAD_MORE);
			} else {
				// Offline taps on the content view return early and skip super.onClick.
				return;
			}
		}
		super.onClick(v);
	}

	/**
	 * True only when the device is known, both numbers are non-null, and the master number equals
	 * this phone's number.
	 */
	private boolean isMaster() {
		boolean rc = false;
		DeviceManager dm = new DeviceManager(this);
		Device d = dm.getDevice(mDeviceId);
		if(d != null) {
			String master = d.getMaster();
			String number = Common.getPhoneNumber(this);
			if((master != null) && (number != null) &&
					(master.compareTo(number) == 0)) {
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Formats a day as zero-padded yyyy-MM-dd, the same form as the day part of date_time, so
	 * delete matching and mLastDate can compare strings.
	 */
	private String getDay(Calendar d) {
		return getTimeString(d.get(Calendar.YEAR)) + "-" +
		getTimeString(d.get(Calendar.MONTH) + 1)+ "-" +
		getTimeString(d.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Prefixes a single-digit value with 0, for example 7 becomes "07".
	 */
	private String getTimeString(int i) {
		String s = String.valueOf(i);
		if(s != null && s.length() == 1) {
			s = "0" + s;
		}
		return s;
	}
}
