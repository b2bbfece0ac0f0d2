/*
 * Shows a three-page swipeable intro of full-screen images with a row of step dots, then moves on
 * to the login screen. setLayout builds three HolderFragment pages, each given an image and the
 * shared mHandler, and hands them to a PageAdapter on the ViewPager. It also registers a page
 * listener that lights the dot for the selected page. mHandler opens ActivityLogin and finishes
 * this activity when it receives MSG_FINISH; the fragments are the only holders of that handler
 * shown here.
 */
package com.kt.smarttt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class  StartGuide extends ActionBarActivity {
	protected static final String TAG = "smarttt.ActivityDeviceList";

	ViewPager mViewPager;
	PageAdapter mAdapter;
	ArrayList<Fragment> mFragmentList;
	
	static final int MSG_FINISH = 331;
	/**
	 * The dot order matches the page order, so page index i lights mIconList[i]; a fourth page
	 * would index past this array.
	 */
	int[] mIconList = {R.id.img_1, R.id.img_2, R.id.img_3};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.activity_start_guide);
		
	}

	public void setLayout(int layout_id) {
		setContentView(layout_id);
		ActionBar bar = getSupportActionBar();
		bar.hide();
		// This must run after setContentView, because it looks the dot views up in the inflated
		// layout.
		setStepIcon();
		
		// create fragments
		mFragmentList = new ArrayList<Fragment>();
		
		// mHandler is a field initialised during construction, so it already exists when it is
		// passed to the fragments here.
		HolderFragment h1 = new HolderFragment(R.drawable.start_1, mHandler);
		mFragmentList.add(h1);
		HolderFragment h2 = new HolderFragment(R.drawable.start_2, mHandler);
		mFragmentList.add(h2);
		HolderFragment h3 = new HolderFragment(R.drawable.start_3, mHandler);
		mFragmentList.add(h3);
		
		// update viewer and adapter
		mAdapter = new PageAdapter(this, getSupportFragmentManager(), mFragmentList);
		mViewPager = (ViewPager)findViewById(R.id.device_pager);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
	}
	
	/**
	 * Any message code other than MSG_FINISH is ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FINISH:
        		Intent intent = new Intent(StartGuide.this, ActivityLogin.class);
        		startActivity(intent);
				finish();
				break;
			default:
				break;
			}
		}
	};

	private void setStepIcon() {
		for(int id:mIconList) {
			View imageview = findViewById(id);
			imageview.setVisibility(View.VISIBLE);
		}
		// The first dot starts highlighted because the pager opens on page 0.
		ImageView imageview = (ImageView)findViewById(mIconList[0]);
		imageview.setBackgroundResource(R.drawable.point_enable);
	}

	ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int index) {

		}

		@Override
		public void onPageScrolled(int index, float arg1, int arg2) {
	
		}

		public void onPageSelected(int index) {
			Log.d(TAG, "onPageSelected: " + index);
			// All dots are reset before one is lit; for example, selecting index 2 greys img_1 and
			// img_2 and then lights img_3.
			for(int id:mIconList) {
				View imageview = findViewById(id);
				imageview.setBackgroundResource(R.drawable.point);
			}
			ImageView imageview = (ImageView)findViewById(mIconList[index]);
			imageview.setBackgroundResource(R.drawable.point_enable);
		}
	};

}
