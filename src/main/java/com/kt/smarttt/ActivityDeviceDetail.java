/*
 * Shows and edits one device's details: name, battery, SSID, mounting type, call count, alert
 * times and the members who share it. onCreate loads the device through DeviceManager, decides
 * whether the current phone is the device's master, and builds the views; non-masters get a
 * read-only view. Name changes, type changes and unbind/delete go out through the inherited
 * sendRequest, and handleResult applies each outcome to the device, the local store and the views.
 * The member strip is rebuilt by InitMemberTask on every resume and on each member-change
 * broadcast.
 */
package com.kt.smarttt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.kt.smarttt.view.HorizontalScrollViewAdapter;
import com.kt.smarttt.view.MyHorizontalScrollView;
import com.smart.kt.Alert;
import com.smart.kt.Common;
import com.smart.kt.Device;
import com.smart.kt.DeviceManager;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDeviceDetail extends ActivityCommon implements AdapterView.OnItemClickListener {
	private String TAG = "smarttt.DeviceDetail";
	private String NICK_NAME = "nick_name";
	/**
	 * Ids for the managed dialogs opened with showDialog and built in onCreateDialog.
	 */
	private final int DIALOG_DEV_NAME_ID = 0x440;
	private final int DIALOG_MEMBER_NAME = 0x441;
	private final int DIALOG_CONFIRM_DELETE = 0x442;
	/**
	 * Request codes passed to sendRequest; handleResult only checks the matching *_RESULT codes,
	 * each one above its request code.
	 */
	private final int CMD_CHANGE_NICK_NAME = 0x4CD;
	private final int CMD_CHANGE_DEV_RESULT = 0x4CE;
	private final int CMD_CHANGE_TYPE = 0x4CF;
	private final int CMD_CHANGE_TYPE_RESULT = 0x4D0;
	private final int CMD_UNBIND = 0x4E9;
	private final int CMD_UNBIND_RESULT = 0x4EA;
	private final int CMD_DELETE = 0x4F0;
	private final int CMD_DELETE_RESULT = 0x4F1;
	private final int MSG_ADD_MEMBER_DONE=0x141;

	/**
	 * Loaded once in onCreate from the "device_id" extra; every other method reads it and assumes
	 * it is non-null.
	 */
	private Device mDevice;
	private DeviceManager mDm;
	private TextView mName;
	/**
	 * Holds the requested name until a CMD_CHANGE_DEV_RESULT with status 1 applies it.
	 */
	private String mNewName;
	private ImageView mEditName;
	private RadioGroup mGroup;
	private TextView mBattery;
	/**
	 * Index in this array is the device type number, so type 2 checks R.id.radio_drawer; getType
	 * does the reverse lookup.
	 */
	private int[] mTypeIdList = { R.id.radio_door, R.id.radio_window,R.id.radio_drawer, R.id.radio_other }; // door window // drawers
	/**
	 * mSelectedType and mNewTypeId hold the pending type request; mLastTypeId is the button of the
	 * last type the server accepted, used to roll back a refusal.
	 */
	private int mSelectedType;
	private int mNewTypeId;
	private int mLastTypeId;
	/**
	 * Set once in onCreate; decides editing rights, the unbind/delete choice and whether the "+"
	 * member tile appears.
	 */
	private boolean mIsMaster;
	private TextView mPhoneCount;
	private TextView mSsid;
	private ImageView mResetSsid;
	private ListView mAlertList;
	private AlertAdapter mAdapter;
	/**
	 * Backs mAdapter, so it is cleared and refilled in place rather than replaced.
	 */
	private ArrayList<Alert> mAlertTitleList;

	private View mAlertTitleView;
	private ImageView mAlertImg;
	private View mAlertView;
	private View mMemberTitle;
	private ImageView mMemberArrow;
	private Button mUnbind;
	private MyHorizontalScrollView mHorizontalScrollView;
	private HorizontalScrollViewAdapter mHListAdapter;

	/**
	 * Set when a member tile is tapped and read by the member-name dialog's OK button, because
	 * that dialog is reused across taps.
	 */
	private int mSelectedPosition;
	private String mSelectedNumber;
	
	/**
	 * Rebuilds the member strip when another screen reports a member change; only registered
	 * between onResume and onPause.
	 */
	BroadcastReceiver mReceiver=new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "receive broadcast, action: " + action);
			if ("com.kt.smarttt.member_change".equals(action)) {
				InitMemberTask task = new InitMemberTask();
				task.execute();
			}
		}
	};
	
	/**
	 * Runs on the main thread and binds the freshly built member adapter to the scroll view once
	 * InitMemberTask finishes.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADD_MEMBER_DONE:
				mHorizontalScrollView.initDatas(mHListAdapter);
				break;

			default:
				break;
			}
		};
	};

	 
	/**
	 * Order matters: mDm must exist before getDevice, mDevice before isMaster, and mIsMaster
	 * before initLayout, which reads it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.device_detail);
		String id = getIntent().getStringExtra("device_id");
		mDm = new DeviceManager(this);
		mDevice = mDm.getDevice(id);
		mIsMaster = isMaster();
		initLayout();
	}

	/**
	 * The member strip is rebuilt on every resume, so edits made in other screens show on return;
	 * the permission argument limits which senders can reach mReceiver.
	 */
	protected void onResume() {
		super.onResume();
		InitMemberTask task = new InitMemberTask();
		task.execute();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kt.smarttt.member_change");
		registerReceiver(mReceiver, filter, Common.BROADCAST_PERMISSION, null);
	}
	
	/**
	 * Unregisters what onResume registered; the two must stay paired, as unregistering a receiver
	 * that is not registered throws IllegalArgumentException.
	 */
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Builds the member list off the UI thread, since getRemark may query contacts, then posts
	 * MSG_ADD_MEMBER_DONE so the view is bound on the main thread.
	 */
	class InitMemberTask extends AsyncTask<String, Void, Integer> {

		protected Integer doInBackground(String... params) {
			initHList();
			return 0;
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mHandler.sendEmptyMessage(MSG_ADD_MEMBER_DONE);
		};
	}

	/**
	 * Builds the tile list in a fixed order, master first, then non-null member numbers, then a
	 * "+" tile (type 1) for the master only, and installs a new adapter and click listener.
	 */
	private void initHList() {
		ArrayList<HorizontalScrollViewAdapter.Member> members = new ArrayList<HorizontalScrollViewAdapter.Member>();

		// add master number
		HorizontalScrollViewAdapter.Member master = new HorizontalScrollViewAdapter.Member();
		master.isMaster = true;
		master.number = mDevice.getMaster();
		master.name=getRemark(master.number);
		master.type=0;
		members.add(master);

		// add other numbers
		for (String num : mDevice.getMemberList()) {
			HorizontalScrollViewAdapter.Member m = new HorizontalScrollViewAdapter.Member();
			m.number = num;
			// Null entries in the member list are skipped, so tile positions can differ from
			// member-list indexes.
			if (num != null) {
				m.name=getRemark(m.number);
				m.isMaster=false;
				m.type=0;
				members.add(m);
			}
		}
		// add "+"
		if(mIsMaster){
			HorizontalScrollViewAdapter.Member add = new HorizontalScrollViewAdapter.Member();
			add.type=1;
			members.add(add);
		}

		mHorizontalScrollView = (MyHorizontalScrollView) findViewById(R.id.id_horizontalScrollView);
		mHListAdapter = new HorizontalScrollViewAdapter(this, members);
		// Tapping a person tile opens the rename dialog for that member; tapping the "+" tile
		// opens the share screen unless the member limit is reached.
		mHorizontalScrollView.setOnItemClickListener(new MyHorizontalScrollView.OnItemClickListener() {
			public void onClick(View view, int position) {
				HorizontalScrollViewAdapter.Member m = (HorizontalScrollViewAdapter.Member) mHListAdapter.getItem(position);

				if(m.type !=1){
					Bundle b = new Bundle();
					b.putInt("position", position);
					b.putString("number", m.number);
					b.putString("name", m.name);

					Log.d(TAG, "onItemClick " + position + ", name "+m.name +", number:" +m.number);

					// records the selected item position
					mSelectedPosition = position;
					mSelectedNumber = m.number;

					showDialog(DIALOG_MEMBER_NAME, b);

				}else if(m.type==1){
					// With 4 or more members already the share screen is refused; with 3 it still
					// opens.
					if(mDevice.getMemberList().size() > 3){
						Toast.makeText(ActivityDeviceDetail.this, R.string.error_member_max, Toast.LENGTH_SHORT).show();
					}else{
						Intent intent = new Intent(ActivityDeviceDetail.this, ActivityShareDevice.class);
						intent.putExtra("device_id", mDevice.getId());
						startActivity(intent);
					}
				}

			}
		});
	}
	
	/**
	 * Fires both for a user tap and for programmatic checks, which is why initLayout attaches it
	 * only after the initial check and handleResult detaches it while rolling back.
	 */
	RadioGroup.OnCheckedChangeListener mListener=new RadioGroup.OnCheckedChangeListener() {

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// A check by the user sends a CMD_CHANGE_TYPE request.
			mNewTypeId = group.getCheckedRadioButtonId();
			mSelectedType = getType(mNewTypeId);
			try {
				JSONObject data = new JSONObject();
				data.put("device_id", mDevice.getId());
				data.put("type", mSelectedType);
				sendRequest(CMD_CHANGE_TYPE, data, R.string.progress_change_type);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Fills every view from mDevice and wires the click handlers; for non-masters it disables the
	 * type buttons and hides the SSID reset and name edit icons.
	 */
	public void initLayout() {

		setTitle(R.string.device_detail_text);
		setRight(0);
		Resources res = getResources();

		mName = (TextView) findViewById(R.id.nick_name_text);
		mName.setText(mDevice.getName());
		mEditName = (ImageView) findViewById(R.id.edit_name_img);
		mEditName.setOnClickListener(this);

		mBattery = (TextView) findViewById(R.id.battery_title);
		String bt = res.getString(R.string.remain_battery_text, mDevice.getBattery());
		mBattery.setText(bt);

		mSsid = (TextView) findViewById(R.id.ssid_text);
		mSsid.setText(mDevice.getSsid());
		mResetSsid = (ImageView) findViewById(R.id.ssid_img);
		mResetSsid.setOnClickListener(this);

		mGroup = (RadioGroup) findViewById(R.id.position_group);
		// Checks the stored type before the listener is attached, so the initial selection sends
		// no request.
		mLastTypeId = mTypeIdList[mDevice.getType()];
		mGroup.check(mLastTypeId);
		mGroup.setOnCheckedChangeListener(mListener);

		// Non-masters can see the type but not change it: the buttons are unclickable and use
		// member-style drawables.
		if (!mIsMaster) {
			RadioButton window = (RadioButton) findViewById(R.id.radio_window);
			window.setClickable(false);
			window.setBackgroundResource(R.drawable.radio_member_window_selector);
			RadioButton door = (RadioButton) findViewById(R.id.radio_door);
			door.setClickable(false);
			door.setBackgroundResource(R.drawable.radio_member_door_selector);
			RadioButton drawer = (RadioButton) findViewById(R.id.radio_drawer);
			drawer.setClickable(false);
			drawer.setBackgroundResource(R.drawable.radio_member_drawer_selector);
			RadioButton other = (RadioButton) findViewById(R.id.radio_other);
			other.setClickable(false);
			other.setBackgroundResource(R.drawable.radio_member_other_selector);
		}

		mPhoneCount = (TextView) findViewById(R.id.cell);
		String pt = res.getString(R.string.phone_call_text, mDevice.getPhoneCount());
		mPhoneCount.setText(pt);

		// alert time
		mAlertTitleView = findViewById(R.id.alert_layout);
		mAlertTitleView.setOnClickListener(this);
		mAlertImg = (ImageView) findViewById(R.id.alert_time_img);
		mAlertImg.setOnClickListener(this);
		mAlertView = findViewById(R.id.alert_time_detail_layout);

		mAlertList = (ListView) findViewById(R.id.alert_time_list);
		mAlertTitleList = new ArrayList<Alert>();
		mAlertTitleList.addAll(mDevice.getAllAlert());
		// The same sort is applied in setAlertList so the order stays stable after edits.
		Collections.sort(mAlertTitleList, new Common.ListComparator());
		mAdapter = new AlertAdapter(this, mAlertTitleList);
		mAlertList.setAdapter(mAdapter);
		mAlertList.setOnItemClickListener(this);

		// member
		mMemberTitle= findViewById(R.id.member_title_layout);
		mMemberTitle.setOnClickListener(this);
		mMemberArrow = (ImageView) findViewById(R.id.member_arrow_img);
		mMemberArrow.setOnClickListener(this);

		mUnbind = (Button) findViewById(R.id.btn_unbind);
		// Non-masters get a "delete" label instead of "unbind"; deleteDevice picks the matching
		// command from mIsMaster.
		if(!mIsMaster){
			mUnbind.setText(R.string.delete_text);
			mResetSsid.setVisibility(View.GONE);
			mEditName.setVisibility(View.GONE);
		}
		mUnbind.setOnClickListener(this);
	}
	
	/**
	 * Dispatches by view identity; the alert title and its arrow share one toggle, as do the
	 * member title and its arrow.
	 */
	public void onClick(View v) {
		super.onClick(v);
		if(v==mAlertTitleView || v==mAlertImg){
			if (mAlertView.isShown()) {
				mAlertImg.setImageResource(R.drawable.arrow_right);
				mAlertView.setVisibility(View.GONE);
			} else {
				// The list height is fixed before showing, so the list is laid out at full height
				// rather than scrolling inside the outer layout.
				setListViewHeightBasedOnChildren(mAlertList);
				mAlertImg.setImageResource(R.drawable.arrow_down);
				mAlertView.setVisibility(View.VISIBLE);
			}
		}else if(v==mEditName){
			showDialog(DIALOG_DEV_NAME_ID);
		}else if(v == mMemberArrow || v==mMemberTitle){
			Intent intent = new Intent();
			intent.setClass(ActivityDeviceDetail.this, ActivityMemberList.class);
			intent.putExtra("device_id", mDevice.getId());
			startActivity(intent);
		}else if(v==mUnbind){
			showDialog(DIALOG_CONFIRM_DELETE);
		}else if(v==mResetSsid){
			Intent intent = new Intent();
			intent.setClass(ActivityDeviceDetail.this, ActivityAddDevice.class);
			intent.putExtra("reconfig", true);
			intent.putExtra("id", mDevice.getId());
			startActivity(intent);
			// Finishes because ActivityAddDevice reconfigures the device and this screen's data
			// would be stale.
			finish();
		}
	}
	
	/**
	 * Masters unbind with their own number; members delete by sending the master's number plus
	 * their own as member_number.
	 */
	private void deleteDevice(){
		try {
			JSONObject data = new JSONObject();
			data.put("device_id", mDevice.getId());
			int cmd;
			int resId;
			if(mIsMaster){
				cmd=CMD_UNBIND;
				resId=R.string.progress_unbind_device;
				data.put("phone_number", Common.getPhoneNumber(this));
			}else{
				cmd=CMD_DELETE;
				resId=R.string.progress_delete_device;
				data.put("phone_number", mDevice.getMaster());
				data.put("member_number", Common.getPhoneNumber(this));
			}
			sendRequest(cmd, data, resId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The left title button simply closes the screen.
	 */
	public void clickLeft() {
		finish();
	}

	/**
	 * True only when both numbers are non-null and equal as strings; a phone whose number cannot
	 * be read is treated as a member.
	 */
	private boolean isMaster(){
		String master= mDevice.getMaster();
		String number = Common.getPhoneNumber(this);
		if(master!=null && number!=null && master.compareTo(number)==0){
			return true;
		}
		return false;
	}

	/**
	 * Opens the setting screen for the tapped alert with request code 0; onActivityResult reloads
	 * the list when it returns result 100.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (position < mAlertList.getCount()) {
			Alert a = (Alert) mAlertList.getItemAtPosition(position);
			Intent intent = new Intent();
			intent.setClass(ActivityDeviceDetail.this, ActivityAlertSetting.class);
			intent.putExtra("device_id", mDevice.getId());
			intent.putExtra("alert_key", a.getKey());
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Any other result code leaves the alert list untouched.
	 */
	public void onActivityResult(int request, int result, Intent data) {
		if (result ==100) {
			setAlertList();
		}
	}

	public void setAlertList() {
		mAlertTitleList.clear();
		mAlertTitleList.addAll(mDevice.getAllAlert());
		Collections.sort(mAlertTitleList, new Common.ListComparator());
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Uses a fixed 60dp per row instead of measuring children, then sizes both the list and the
	 * enclosing mAlertView.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		Log.d(TAG, "set list view height");
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		int itemH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				60, getResources().getDisplayMetrics());

		for (int i = 0; i < listAdapter.getCount(); i++) {
			totalHeight += itemH;
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: 3 alerts at density 2.0 give 3 × 120px = 360px, plus 2 dividers of 1px, so
		// 362px.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);

		// Replaces the layout params with LinearLayout.LayoutParams of the same width and the
		// list's new height.
		LinearLayout layout = (LinearLayout) mAlertView;
		ViewGroup.LayoutParams p = layout.getLayoutParams();
		layout.setLayoutParams(new LinearLayout.LayoutParams(p.width, params.height));
	}


	/**
	 * Managed dialogs are created once per id and then reused, so per-show data for the member
	 * dialog is set in onPrepareDialog and the cancel buttons restore the old text.
	 */
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		switch (id) {
		case DIALOG_DEV_NAME_ID:
			final EditText forChangeName = new EditText(this);
			forChangeName.setSingleLine();
			forChangeName.setText(mName.getText());
			forChangeName.setSelection(mName.getText().length());
			// Names are capped at 10 characters while typing; changeNickName still checks the
			// characters.
			forChangeName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.change_dev_name);
			dialog.setView(forChangeName);
			dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					changeNickName(forChangeName.getText().toString());
				}
			});
			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					forChangeName.setText(mName.getText());
				}
			});
			return dialog.create();
		case DIALOG_MEMBER_NAME:
			final String name = bundle.getString("name");
			final String number = bundle.getString("number");
			LayoutInflater factory = LayoutInflater.from(this);
			View v = factory.inflate(R.layout.dialog_view, null);
			final EditText e = (EditText)v.findViewById(R.id.name_id);
			e.setText(name);
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(number);
			builder.setView(v);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Uses mSelectedNumber and mSelectedPosition instead of the captured name and
					// number, which belong to whichever tap first created this reused dialog.
					mDm.updateMember(mDevice.getId(), mSelectedNumber, e.getText().toString());
					HorizontalScrollViewAdapter.Member m = (HorizontalScrollViewAdapter.Member) mHListAdapter.getItem(mSelectedPosition);
					m.name=e.getText().toString();
					Log.d(TAG, "m.name:" +m.name);
					// Only the edited tile is refreshed; the strip is not rebuilt.
					mHorizontalScrollView.refreshViewItem(mSelectedPosition, m);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							e.setText(name);
						}
					});

			return builder.create();
		// One confirmation for both roles: the message depends on mIsMaster and OK calls
		// deleteDevice.
		case DIALOG_CONFIRM_DELETE:
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			String msg;
			msg= mIsMaster? "确定要解绑设备吗？": "确定要删除设备吗？";
			dlg.setMessage(msg);
			dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteDevice();
				}
			});
			dlg.setNegativeButton(R.string.cancel, null);
			return dlg.create();
		}

		return super.onCreateDialog(id, bundle);
	}
	
	/**
	 * Runs before every showing of a managed dialog, so the reused member dialog gets the tapped
	 * member's name and number here.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog, Bundle bundle){
		if (id == DIALOG_MEMBER_NAME) {
			String number = bundle.getString("number");
			String name = bundle.getString("name");
			
			AlertDialog d=(AlertDialog) dialog;
			EditText e = (EditText)d.findViewById(R.id.name_id);
			e.setText(name);
			d.setTitle(number);
			Log.d(TAG, "onPrepareDialog,name: " +name +" number: "+number);
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * The name is rejected locally if isNameLegal fails; otherwise it is kept in mNewName until
	 * the server replies.
	 */
	public void changeNickName(String name) {
		Log.d(TAG, "change nick name:" + name);
			if (!isNameLegal(name)) {
				Toast.makeText(this, "您输入的名字含有非法字符，请重新输入", Toast.LENGTH_LONG).show();
			} else {
				mNewName = name;
				try {
					JSONObject data = new JSONObject();
					data.put("device_id", mDevice.getId());
					data.put(NICK_NAME, name);
					sendRequest(CMD_CHANGE_NICK_NAME, data, R.string.progress_change_nick_name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	}

	/**
	 * Reads "status", which is 0 when absent, and acts by result command; unknown commands are
	 * ignored.
	 */
	public void handleResult(int cmd, JSONObject data) {
		int status = data.optInt("status");
		if (cmd == CMD_CHANGE_DEV_RESULT) {
			int resId = 0;
			switch (status) {
			// Status 0 is shown as a timeout; status 1 updates the device object, the label and
			// the stored name, then broadcasts the change so other screens refresh.
			case 0:
				resId=R.string.time_out;
				break;
			case 1:
				resId=R.string.success;
				mDevice.setName(mNewName);
				mName.setText(mNewName);
				mDm.changeName(mDevice.getId(), mNewName);
				// 发送名字修改成功广播
				Intent intent=new Intent();
				intent.setAction("com.kt.smarttt.dev_name_change");
				sendBroadcast(intent);
				break;
			// Status 2 shows the failure text; any other status shows no toast.
			case 2:
				resId=R.string.dev_nick_name_fail;
			default:
				break;
			}
			if (resId != 0) {
				Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
			}
		} else if (cmd == CMD_UNBIND_RESULT || cmd == CMD_DELETE_RESULT) {
			// On success the device is removed locally, a device-change broadcast is sent and the
			// screen closes, as the device no longer exists for this phone.
			if (status == 1) {
				mDm.deleteDevice(mDevice.getId());
				Intent intent = new Intent();
				intent.setAction("com.kt.smarttt.DEVICE_CHANGE");
				sendBroadcast(intent);
				finish();
			} else {
				Toast.makeText(this, R.string.error_unbind, Toast.LENGTH_SHORT).show();
			}
		} else if (cmd == CMD_CHANGE_TYPE_RESULT) {
			int resId = 0;
			if (status == 0 || status == 2) {
				resId = R.string.error_change_type;
				// Restores the previously accepted type button without sending it again.
				mGroup.setOnCheckedChangeListener(null);
				mGroup.check(mLastTypeId);
				mGroup.setOnCheckedChangeListener(mListener);
			} else if (status == 1) {
				// The accepted button becomes the new rollback target before the stored type is
				// updated.
				mLastTypeId = mNewTypeId;
				resId = R.string.success;
				mDm.updateDeviceType(mDevice.getId(), mSelectedType);
			}
			if (resId != 0) {
				Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Linear search for typeId in mTypeIdList: R.id.radio_drawer gives 2, and an id not in the
	 * list gives mTypeIdList.length, which is 4.
	 */
	private int getType(int typeId) {
		int type = 0;

		while (type < mTypeIdList.length) {
			if (typeId == mTypeIdList[type]) {
				break;
			}
			type++;
		}

		return type;
	}

	/**
	 * Looks up an exact match on the phone NUMBER column and returns the first row's display name,
	 * or null when there is no match or the cursor is null.
	 */
	public String getContactNameByNumber(String number) {
		String name = null;
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		// 通过电话号码, 查询联系人的记录
		Cursor cursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
				ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[] { String.valueOf(number) },
				null);
		if (cursor == null) {
			Log.d(TAG, "get People by number: null");
		} else {
			if (cursor.moveToNext()) {
				int nameFieldColumnIndex = cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				name = cursor.getString(nameFieldColumnIndex);
			}
			cursor.close();
		}
		return name;
	}
	
	/**
	 * Accepts only non-empty strings of ASCII letters, digits and CJK unified ideographs; spaces
	 * or punctuation fail.
	 */
	private boolean isLetterDigitOrChinese(String str) {
		String regex = "^[a-z0-9A-Z\u4e00-\u9fa5]+$";
		return str.matches(regex);
	}
	
	/**
	 * After the character check, rejects names containing any of the listed SQL words as lowercase
	 * substrings: "myselect" fails, "Door1" passes.
	 */
	private boolean isNameLegal(String str) {
		if (isLetterDigitOrChinese(str)) {
			String[] forbiddenWords = { "insert", "select", "update", "drop", "delete"};
			for (int i = 0; i < forbiddenWords.length; i++) {
				if (str.indexOf(forbiddenWords[i]) != -1) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Picks a label in order: the member remark stored by DeviceManager, then the contact name,
	 * then the last four digits, so "0123456789" becomes "6789".
	 */
	private String getRemark(String number){
		String name=mDm.getMemberRemark(mDevice.getId(), number);
		if(name ==null){
			name=getContactNameByNumber(number);
		}
		if(name==null){
			name=number.substring(number.length()-4);
		}
		return name;
	}

}
