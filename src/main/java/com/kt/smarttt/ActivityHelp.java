/*
 * FAQ screen with eight question rows, each of which shows or hides its own answer text when
 * tapped. initLayout binds the rows and answers and registers the activity as the click listener
 * for every row. onClick matches the tapped view by reference, flips that answer's visibility and
 * then passes the click on to ActivityCommon. Expanding the last answer also scrolls the page to
 * the bottom so the new text can be seen.
 */
package com.kt.smarttt;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ActivityHelp extends ActivityCommon {
	private final String TAG = "smarttt.ActivityUserService";
	LinearLayout mQ1;
	LinearLayout mQ2;
	LinearLayout mQ3;
	LinearLayout mQ4;
	LinearLayout mQ5;
	LinearLayout mQ6;
	LinearLayout mQ7;
	LinearLayout mQ8;
	
	TextView mA1;
	TextView mA2;
	TextView mA3;
	TextView mA4;
	TextView mA5;
	TextView mA6;
	TextView mA7;
	TextView mA8;
	ScrollView mScrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.help);
		setRight(0);
		setTitle(R.string.help);
		
		initLayout();
	}
	
	/**
	 * This runs after setLayout in onCreate, because findViewById only finds views once the layout
	 * is in place.
	 */
	private void initLayout() {
		mQ1 = (LinearLayout)findViewById(R.id.q1_id);
		mQ1.setOnClickListener(this);
		mQ2 = (LinearLayout)findViewById(R.id.q2_id);
		mQ2.setOnClickListener(this);
		mQ3 = (LinearLayout)findViewById(R.id.q3_id);
		mQ3.setOnClickListener(this);
		mQ4 = (LinearLayout)findViewById(R.id.q4_id);
		mQ4.setOnClickListener(this);
		mQ5 = (LinearLayout)findViewById(R.id.q5_id);
		mQ5.setOnClickListener(this);
		mQ6 = (LinearLayout)findViewById(R.id.q6_id);
		mQ6.setOnClickListener(this);
		mQ7 = (LinearLayout)findViewById(R.id.q7_id);
		mQ7.setOnClickListener(this);
		mQ8 = (LinearLayout)findViewById(R.id.q8_id);
		mQ8.setOnClickListener(this);
		
		mA1 = (TextView)findViewById(R.id.a1_id);
		mA2 = (TextView)findViewById(R.id.a2_id);
		mA3 = (TextView)findViewById(R.id.a3_id);
		mA4 = (TextView)findViewById(R.id.a4_id);
		mA5 = (TextView)findViewById(R.id.a5_id);
		mA6 = (TextView)findViewById(R.id.a6_id);
		mA7 = (TextView)findViewById(R.id.a7_id);
		mA8 = (TextView)findViewById(R.id.a8_id);
		mScrollView = (ScrollView)findViewById(R.id.id_scroll);
	}

	@Override
	public void onClick(View v) {
		// Rows are matched by object identity, so any view that is not one of the eight rows falls
		// through to the super call unchanged.
		if (v == mQ1) {
			// isShown is false when the answer or any of its parents is hidden, so a hidden answer
			// becomes VISIBLE and a visible one becomes GONE. GONE frees its space, so the rows
			// below move up.
			int visibility = mA1.isShown() ? View.GONE : View.VISIBLE;
			mA1.setVisibility(visibility);
		} else if (v == mQ2) {
			int visibility = mA2.isShown() ? View.GONE : View.VISIBLE;
			mA2.setVisibility(visibility);
		} else if (v == mQ3) {
			int visibility = mA3.isShown() ? View.GONE : View.VISIBLE;
			mA3.setVisibility(visibility);
		} else if (v == mQ4) {
			int visibility = mA4.isShown() ? View.GONE : View.VISIBLE;
			mA4.setVisibility(visibility);
		} else if (v == mQ5) {
			int visibility = mA5.isShown() ? View.GONE : View.VISIBLE;
			mA5.setVisibility(visibility);
		} else if (v == mQ6) {
			int visibility = mA6.isShown() ? View.GONE : View.VISIBLE;
			mA6.setVisibility(visibility);
		}  else if (v == mQ7) {
			int visibility = mA7.isShown() ? View.GONE : View.VISIBLE;
			mA7.setVisibility(visibility);
		} else if (v == mQ8) {
			int visibility = mA8.isShown() ? View.GONE : View.VISIBLE;
			mA8.setVisibility(visibility);
			
			// Posting the scroll defers it until after the layout pass that gives mA8 its height.
			// Scrolling right away would use the old content height and stop above the new answer.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
		// Every click reaches the base handler, including taps on question rows that were already
		// handled above.
		super.onClick(v);
	}
}
