/*
 * Lets the user change the account password, with the stored phone number filled into the user
 * name field. A click on the submit button runs verifyInfo and, if it passes, sends the phone
 * number, old password and new password through sendRequest inherited from ActivityCommon. The
 * server's reply comes back through handleResult, which shows a toast for the status and, on
 * success, stores the new password in preferences and closes the screen.
 */
package com.kt.smarttt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.smart.kt.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChangePwd extends ActivityCommon {
	private final String TAG = "smarttt.ActivityUserCenter";
	private EditText mOldPwd;
	private EditText mNewPwd;
	private EditText mNewPwdAgain;
	private EditText mUserName;
	private Button mSubmit;
	private final String NEW_PWD = "new_password";
	private final int CMD_CHANGE_PWD = 0x4c6;
	private final int CMD_CHANGE_PWD_RESULT = 0x4c8;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setLayout(R.layout.change_pwd);
        
        // Passing 0 hides the right navigation button, because setRight treats 0 as no button.
        setRight(0);
        setTitle(R.string.change_pwd);
        mUserName = (EditText)findViewById(R.id.user_name);
        mUserName.setText(Common.getPhoneNumber(this));
        mOldPwd = (EditText)findViewById(R.id.old_pwd);
        
        mNewPwd = (EditText)findViewById(R.id.new_pwd);
        
        mNewPwdAgain = (EditText)findViewById(R.id.new_pwd_again);
        
        mSubmit = (Button)findViewById(R.id.ok);
        
        mSubmit.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Validation and sending happen only for the submit button, but super.onClick still runs
		// for every click so the left navigation button keeps closing the screen.
		if ((v == mSubmit)&&verifyInfo()) {
			try {
				JSONObject info = new JSONObject();
				info.put("phone_number", mUserName.getText().toString());
				info.put("password", mOldPwd.getText().toString());
				info.put(NEW_PWD, mNewPwd.getText().toString());
				// This object becomes the "data" member of the envelope built in sendRequest, and
				// the string resource is the progress dialog text.
				sendRequest(CMD_CHANGE_PWD, info, R.string.progress_change_pwd);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
		super.onClick(v);
	}
	
	/**
	 * Returns true only when all three password fields are longer than five characters and both
	 * new entries match, e.g. "abcde" (length 5) fails while "abcdef" passes. The length toast
	 * takes precedence over the mismatch toast, so only one is shown.
	 */
	public boolean verifyInfo() {
		boolean flag = false;
		if ((5 >= mOldPwd.getText().toString().length())
				||(5 >= mNewPwd.getText().toString().length())
				||(5 >= mNewPwdAgain.getText().toString().length()) ) {
			Toast.makeText(ActivityChangePwd.this, R.string.pwd_len_error, Toast.LENGTH_SHORT).show();
    	}
    	else {
    		flag = true;
    		// compareTo is exact and case-sensitive, so "Secret1" and "secret1" count as
    		// different.
    		if (mNewPwd.getText().toString().compareTo(mNewPwdAgain.getText().toString()) != 0) {
    			flag = false;
    			Toast.makeText(ActivityChangePwd.this, R.string.error_new_pwd_not_compare, Toast.LENGTH_SHORT).show();
    		}
    		else {
    			flag = true;
    		}
    	}
		return flag;
	}
	
	@Override
	public void handleResult(int cmd, JSONObject data) {
		switch (cmd) {
		case CMD_CHANGE_PWD_RESULT:
			// optInt yields 0 when "status" is missing or not numeric, so such a reply is shown as
			// a time-out.
			int status = data.optInt("status");
			int msgId = 0;
			switch (status) {
			case 0: msgId = R.string.time_out; break;
			case 1: 
				// Only status 1 stores the new password and closes the screen, and statuses 0 and
				// 2 leave the form open for another try.
				msgId = R.string.success; saveNewPwd();
				finish();
				break;
			case 2: msgId = R.string.error_change_pwd; break;
			default: break;
			}
			Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show(); 
			break;
		default: break;
		}
	}
	
	/**
	 * Overwrites any earlier value under "password" in the private "user_center" preferences, and
	 * commit writes synchronously.
	 */
	public void saveNewPwd() {
		SharedPreferences sp = getSharedPreferences("user_center", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("password", mNewPwd.getText().toString());
        editor.commit();
	}
    
}
