/*
 * Lists the owner (master) and the members who share one device, loaded through DeviceManager
 * using the device_id extra. Each shown name comes from getRemark: first the stored remark, then a
 * matching contact name, then the last four digits of the number. On the owner's phone, a left
 * swipe reveals a row's delete button and a right swipe hides it. Tapping delete sends
 * MSG_DELETE_ITEM with the row index to myHandler, which records mSelectMember and sends
 * CMD_SHARE_CANCEL. A success reply removes that member from storage and from the list, while on a
 * member's phone swipes only refresh the list.
 */
package com.kt.smarttt;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.smart.kt.Common;
import com.smart.kt.Device;
import com.smart.kt.DeviceManager;
import com.smart.kt.view.KtListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMemberList extends ActivityCommon {
	private final String TAG = "smarttt.ActivityMemberList";
	/**
	 * The reply code is the request code plus one.
	 */
	public final int CMD_SHARE_CANCEL = 1259;
	public final int CMD_SHARE_CANCEL_RESULT = 1260;
	private final int MSG_DELETE_ITEM = 151;
	private TextView mMasterName;
	private TextView mMasterNumber;
	private KtListView mMemberList;
	private ArrayList<Member> mItems;
	private MemberAdapter mAdapter;
	/**
	 * Computed once in onCreate; it decides whether swipes can reveal delete buttons.
	 */
	private boolean mIsMaster;
	private Device mDevice;
	private DeviceManager mDm;
	/**
	 * Set when a cancel request is sent and read when its reply arrives, so a second delete sent
	 * before the first reply replaces it.
	 */
	private Member mSelectMember;

	public class Member {
		/**
		 * Per-row flag kept in the model, because rows are rebuilt from the model on every
		 * getView.
		 */
		public boolean mShowDelete;
		public String name;
		public String number;
	}

	public class MemberAdapter extends ArrayAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private Handler mHandler;

		public void setHandler(Handler h) {
			mHandler = h;
		}

		public MemberAdapter(Context context, ArrayList<Member> list) {
			super(context, 0, list);
			mContext = context;
			// Uses the outer activity's getSystemService, not the context passed in.
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int index, View view, ViewGroup parent) {
			Member m = (Member) getItem(index);
			// A new row is inflated on every call and the recycled view is ignored, so a delete
			// button shown on one row never carries over to another.
			View v = mInflater.inflate(R.layout.member_item, parent, false);

			TextView nameView = (TextView) v.findViewById(R.id.member_name);
			nameView.setText(m.name);
			TextView numberView = (TextView) v.findViewById(R.id.member_number);
			numberView.setText(m.number);

			if (m.mShowDelete) {
				ImageView deleteBtn = (ImageView) v
						.findViewById(R.id.delete_btn);
				deleteBtn.setVisibility(View.VISIBLE);
				deleteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (mHandler != null) {

							Message msg = new Message();
							msg.what = MSG_DELETE_ITEM;
							// Carries the row position, which myHandler turns back into a Member.
							msg.arg1 = index;
							mHandler.sendMessage(msg);
						}

					}
				});

				View textContent = v.findViewById(R.id.info_layout);
				// Shifts the text content 30 pixels to the left to make room for the delete
				// button.
				textContent.scrollTo(30, 0);
			}

			return v;
		}
	}

	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DELETE_ITEM:
				int pos = msg.arg1;
				mSelectMember = (Member) mMemberList.getItemAtPosition(pos);
				try {
					JSONObject data = new JSONObject();
					// The request names the device owner's number, the member being removed and
					// the device.
					data.put("phone_number", mDevice.getMaster());
					data.put("client_number", mSelectMember.number);
					data.put("device_id", mDevice.getId());
					sendRequest(CMD_SHARE_CANCEL, data, R.string.progress_cancel_share);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLayout(R.layout.activity_member_list);
		setRight(0);
		setTitle(R.string.member_list);

		String id = getIntent().getStringExtra("device_id");
		mDm = new DeviceManager(this);
		// mDevice has to be set here, because isMaster and getRemark both read it.
		mDevice = mDm.getDevice(id);

		mIsMaster = isMaster();

		mMasterName = (TextView) findViewById(R.id.master_name);
		String name = getRemark(mDevice.getMaster());
		mMasterName.setText(name);
		mMasterNumber = (TextView) findViewById(R.id.master_number);
		mMasterNumber.setText(mDevice.getMaster());

		mMemberList = (KtListView) findViewById(R.id.member_list);
		mItems = new ArrayList<Member>();
		// One Member per stored number, in the order DeviceManager returns them.
		List<String> list = mDevice.getMemberList();
		for (String s : list) {
			Member m = new Member();
			m.number = s;
			m.name = getRemark(s);
			mItems.add(m);
		}
		mAdapter = new MemberAdapter(this, mItems);
		mAdapter.setHandler(myHandler);
		mMemberList.setAdapter(mAdapter);
		mMemberList.setRemoveListener(mRemoveListener);
	}

	KtListView.RemoveListener mRemoveListener = new KtListView.RemoveListener() {

		@Override
		public void removeItem(KtListView.RemoveDirection direction, int index) {
			if (!mIsMaster) {// if this is a member's phone, refresh the list
				mAdapter.notifyDataSetChanged();
			} else {
				Member m = (Member) mAdapter.getItem(index);
				// Left reveals the delete button. Right hides it and refreshes only if it was
				// showing.
				if (direction == KtListView.RemoveDirection.LEFT) {
					m.mShowDelete = true;
					mAdapter.notifyDataSetChanged();
				} else if (direction == KtListView.RemoveDirection.RIGHT) {
					if (m.mShowDelete) {
						m.mShowDelete = false;
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}

	};

	public void handleResult(int cmd, JSONObject data) {
		if (cmd == CMD_SHARE_CANCEL_RESULT) {
			// A missing status reads as 0 and is reported as a timeout.
			int status = data.optInt("status");
			int resId = 0;
			switch (status) {
			case 0:
				resId = R.string.time_out;
				break;
			case 1:
				resId = R.string.success;
				DeviceManager dm = new DeviceManager(this);
				// Storage is updated before the adapter, so the stored list and the shown list
				// agree. The adapter was built on mItems, so remove drops the member from mItems
				// too.
				dm.deleteMember(mDevice.getId(), mSelectMember.number);
				mAdapter.remove(mSelectMember);
				mAdapter.notifyDataSetChanged();
				break;
			case 2:
				resId = R.string.error;
				break;

			default:
				break;
			}
			if (resId != 0) {
				Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void refreshList() {
		mAdapter.clear();
	}

	public String getContactNameByNumber(String number) {
		String name = null;
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER };

		// Exact match on the stored NUMBER value, so "138 0000 1234" in contacts does not match
		// "13800001234". Only the first matching row's name is used.
		Cursor cursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				projection, ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
				new String[] { String.valueOf(number) }, null);
		if (cursor == null) {
			Log.d(TAG, "get People by number: null");
		} else if (cursor.moveToNext()) {
			int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			name = cursor.getString(nameFieldColumnIndex);
		}
		if (cursor != null) {
			cursor.close();
		}
		return name;
	}

	private String getRemark(String number) {
		String remark = " ";
		// A stored remark takes priority over the contact name.
		String name = mDm.getMemberRemark(mDevice.getId(), number);
		if (name != null) {
			remark = name;
		} else {
			name = getContactNameByNumber(number);
			if (name != null) {
				remark = name;
			} else {
				// Falls back to the last four characters, so "13800001234" is shown as "1234".
				remark = number.substring(number.length() - 4);
			}
		}
		return remark;
	}

	private boolean isMaster() {
		boolean ret = false;
		String master = mDevice.getMaster();
		String myNumber = Common.getPhoneNumber(this);
		// If either number is null, the result is false; otherwise the two strings must match
		// exactly.
		if (master != null && myNumber != null) {
			if (master.compareTo(myNumber) == 0) {
				ret = true;
			}
		}
		return ret;
	}
}
