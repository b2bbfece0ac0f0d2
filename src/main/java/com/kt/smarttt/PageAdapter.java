/*
 * Pager adapter whose pages are the fragments of a list it holds by reference, so page count and
 * order always follow that list as it stands when the pager asks.
 */
package com.kt.smarttt;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class PageAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> mFragmentList;

	public PageAdapter(Context c, FragmentManager fm, ArrayList<Fragment> list) {
		super(fm);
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
}
