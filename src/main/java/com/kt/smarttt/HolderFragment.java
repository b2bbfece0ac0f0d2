/*
 * Shows one page of a start guide, using the image resource id kept in the fragment's arguments.
 * The page whose image is start_3 also reveals a finish button. Tapping it records in the
 * "user_center" preferences that the guide has been seen, then sends MSG_FINISH to the handler.
 * The handler comes from the constructor, or from the hosting StartGuide's mHandler when the page
 * is recreated through the empty constructor.
 */
package com.kt.smarttt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HolderFragment extends Fragment {

    private int mResId;
    TextView mStart;
    Handler handler;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a page the framework restores has only its arguments and the new guide's handler
        mResId = getArguments().getInt("res_id");
        if (handler == null) {
            handler = ((StartGuide) getActivity()).mHandler;
        }
    }

    public HolderFragment() {
    }

    /**
     * The id is also stored in the arguments, so a copy rebuilt through the empty constructor
     * reads the same id back in onCreate.
     */
    public HolderFragment(int id, Handler h) {
        mResId = id;
        handler = h;
        Bundle args = new Bundle();
        args.putInt("res_id", id);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.start_guide, container, false);
        // The image is set as the view's background, so it is scaled to the view's bounds.
        v.findViewById(R.id.img).setBackgroundResource(mResId);
        // Only the last guide page shows the button that finishes the guide
        if (R.drawable.start_3 == mResId) {
            mStart = (TextView) v.findViewById(R.id.finish_guide);
            mStart.setVisibility(View.VISIBLE);
            mStart.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The flag is written before the finish message is sent, so it is already
                    // stored when the guide handles MSG_FINISH.
                    saveInfo();
                    handler.sendEmptyMessage(StartGuide.MSG_FINISH);
                }
            });
        }
        return v;
    }
    
    public void saveInfo() {
        SharedPreferences pref = this.getActivity().getSharedPreferences("user_center",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("start_guide", true);
        // commit writes synchronously on the calling thread, here the click handler's.
        editor.commit();
    }
}
