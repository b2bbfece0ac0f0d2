/*
 * Builds the strip items for MyHorizontalScrollView from a list of Member records, rebinding a
 * given view in place when one is passed.
 */
package com.kt.smarttt.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kt.smarttt.R;

import java.util.List;

/**
 * Gives MyHorizontalScrollView one view per member: a person shows the first character of the
 * name in a round face with the name below, and the master also carries a label; the "+" entry
 * (type 1) shows a "+" face with a word.
 */
public class HorizontalScrollViewAdapter {
	private LayoutInflater mInflater;
	/**
	 * Package-visible because MyHorizontalScrollView.refreshViewItem writes new members straight
	 * into this list.
	 */
	List<Member> mDatas;

	public HorizontalScrollViewAdapter(Context context, List<Member> datas) {
		mInflater = LayoutInflater.from(context);
		mDatas = datas;
	}

	public int getCount() {
		return mDatas.size();
	}

	public Object getItem(int position) {
		return mDatas.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A passed view is reused and rebound, which is how refreshViewItem updates an existing
		// item without replacing it.
		if (v == null) {
			v = mInflater.inflate(R.layout.member_strip_item, parent, false);
		}
		Member m = mDatas.get(position);
		TextView face = (TextView) v.findViewById(R.id.member_face);
		TextView name = (TextView) v.findViewById(R.id.member_name);
		View master = v.findViewById(R.id.member_master);
		if (m.type == 1) {
			face.setBackgroundResource(R.drawable.member_strip_add);
			face.setText("+");
			name.setText(R.string.strip_add);
		} else {
			face.setBackgroundResource(R.drawable.member_strip_face);
			// An empty or null name leaves the face blank instead of throwing on substring.
			face.setText(m.name == null || m.name.length() == 0 ? "" : m.name.substring(0, 1));
			name.setText(m.name);
		}
		// The label follows isMaster for any type, including the "+" entry.
		master.setVisibility(m.isMaster ? View.VISIBLE : View.GONE);
		return v;
	}

	public static class Member {
		public boolean isMaster;
		public String number;
		public String name;
		/**
		 * 1 marks the "+" entry; every other value is drawn as a person.
		 */
		public int type;
	}
}
