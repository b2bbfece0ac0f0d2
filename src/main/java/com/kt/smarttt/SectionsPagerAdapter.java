/*
 * Feeds a ViewPager from a fragment list shared with the activity, one fragment per device, and
 * titles each page with that device's name looked up by the fragment's "id" argument.
 */
package com.kt.smarttt;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.smart.kt.DeviceManager;

import java.util.ArrayList;

/**
 * One page per device. The list is the activity's own, refilled in place by setFragment, so
 * every page is dropped on notifyDataSetChanged and built again from the new fragments.
 */
public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
	private Context mContext;
	private ArrayList<Fragment> mFragmentList;

	public SectionsPagerAdapter(Context c, FragmentManager fm, ArrayList<Fragment> list) {
		super(fm);
		mContext = c;
		mFragmentList = list;
	}

	@Override
	public Fragment getItem(int index) {
		return mFragmentList.get(index);
	}

	@Override
	public int getCount() {
		return mFragmentList.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int index) {
		// The name is looked up on every call through a new DeviceManager, so a renamed device
		// shows its new name; a fragment created without arguments makes getArguments() null and
		// this line throws.
		String id = getItem(index).getArguments().getString("id");
		return new DeviceManager(mContext).getDevice(id).getName();
	}
}
