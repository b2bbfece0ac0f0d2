/*
 * initDatas builds one child view per adapter item into a single LinearLayout and wires each to
 * report its fixed position. refreshViewItem later swaps one member in the adapter's list and
 * rebinds that existing view. initDatas must run first, since refreshViewItem uses the adapter and
 * row it sets.
 */
package com.kt.smarttt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal strip holding one view per adapter item in a row. A tap on an item calls the
 * OnItemClickListener with the view and its position.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {
	private LinearLayout mContainer;
	private HorizontalScrollViewAdapter mAdapter;
	private OnItemClickListener mListener;

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	public void initDatas(HorizontalScrollViewAdapter adapter) {
		mAdapter = adapter;
		// The row is the strip's only child: taken from the layout if it has one, else made here.
		if (getChildCount() == 0) {
			addView(new LinearLayout(getContext()));
		}
		mContainer = (LinearLayout) getChildAt(0);
		// Emptied first, so calling initDatas again rebuilds the row instead of appending to it.
		mContainer.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each click handler keeps the position it was built with; the listener is read at
			// click time, so it may be set before or after initDatas.
			final int position = i;
			View v = adapter.getView(i, null, mContainer);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mListener != null) {
						mListener.onClick(view, position);
					}
				}
			});
			mContainer.addView(v);
		}
	}

	public void refreshViewItem(int position, HorizontalScrollViewAdapter.Member m) {
		// The position must exist in both the list and the row; the same list object is the
		// adapter's, so later getView calls see the new member.
		mAdapter.mDatas.set(position, m);
		mAdapter.getView(position, mContainer.getChildAt(position), mContainer);
	}

	public interface OnItemClickListener {
		public void onClick(View view, int position);
	}
}
