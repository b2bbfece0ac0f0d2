/*
 * Shows the about screen and turns taps on its phone and web text views into intents. The phone
 * view starts a direct call and the web view opens a page for viewing.
 */
package com.kt.smarttt;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ActivityAbout extends ActivityCommon  {
	private final String TAG = "smarttt.ActivityAbout";
	
		private TextView tel;
		private TextView web;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setLayout(R.layout.about_us);
			setRight(0);
			setTitle(R.string.about_us);
			tel = (TextView) findViewById(R.id.tel_id);
			tel.setOnClickListener(this);
			web = (TextView) findViewById(R.id.web_id);
			web.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The base class sees every click first. Only the two views registered in onCreate are
			// matched here, and ACTION_CALL dials without confirmation, which needs the CALL_PHONE
			// permission.
			super.onClick(v);
			if(v == tel){
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4001234567"));
				startActivity(intent);
			}else if(v == web){
				Uri uri = Uri.parse("http://www.smarthome.example");  
				Intent it = new Intent(Intent.ACTION_VIEW, uri);  
				startActivity(it);
			}		
		}
}
