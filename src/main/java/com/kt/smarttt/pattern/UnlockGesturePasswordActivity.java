/*
 * Asks for the saved lock pattern and, on a match, opens either the device list or, when started
 * with the change_pattern extra, the pattern-creation screen after clearing the stored lock.
 * Pattern checks and storage go through the App-wide LockPatternUtils, and onResume sends the user
 * to the guide screen when no pattern is stored. Wrong patterns of four or more cells count toward
 * a limit of five, after which attemptLockout disables input for a countdown. A forget-password
 * dialog is the fallback: it compares typed text with the password kept in the user_center
 * preferences.
 */
package com.kt.smarttt.pattern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.kt.smarttt.ActivityDeviceList;
import com.kt.smarttt.App;
import com.kt.smarttt.R;
import com.kt.smarttt.pattern.view.LockPatternView;

import java.util.List;

public class UnlockGesturePasswordActivity extends Activity implements View.OnClickListener {
	/** 显示提示信息的TextView */
	private TextView mHeadTextView;

	/** 忘记密码的TextView */
	private TextView mForgetPwd;

	/** 声明一个手势密码的view */
	private LockPatternView mLockPatternView;
	
	/** 失败的次数 **/
	private int mFailedPatternAttemptsSinceLastTimeout = 0;
	
	/**
	 * This is true when the activity was started with change_pattern; it hides the forget link and
	 * sends a correct pattern to CreateGesturePasswordActivity.
	 */
	private boolean mChangePattern;

	/** 声明一个动画 **/
	private Animation mShakeAnim;

	/** 声明一个提示的toast **/
	private Toast mToast;
	
	/**
	 * The dialog id is passed to showDialog and matched in onCreateDialog.
	 */
	private final int DIALOG_FORGET_PWD = 1122;
	
	/**
	 * The timer is kept so onDestroy can cancel it; it stays null until the first lockout.
	 */
	private CountDownTimer mCountdownTimer = null;
	
	/**
	 * The handler is created while the activity is constructed, so the lockout runnable posted to
	 * it runs on that thread's looper.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * 显示一个Toast的方法
	 * 
	 * @param message
	 */
	private void showToast(CharSequence message) {

		// A single toast is reused, so a new message replaces the text on screen instead of
		// queuing another toast.
		if (null == mToast) {
			mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(message);
		}
		mToast.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_password_unlock);
		mLockPatternView = (LockPatternView) this.findViewById(R.id.gesturepwd_unlock_lockview);
		mLockPatternView.setOnPatternListener(mUnlockPatternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);
		mHeadTextView = (TextView) findViewById(R.id.gesturepwd_unlock_text);
		mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);

		mForgetPwd = (TextView) findViewById(R.id.pwd_forget);
		mForgetPwd.setOnClickListener(this);
		
		// The default is false when the extra is missing, which is the normal unlock flow.
		mChangePattern = getIntent().getBooleanExtra("change_pattern", false);
		if(mChangePattern) {
			mForgetPwd.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This check runs on every resume, not only on creation, so returning here after the
		// pattern has been cleared also redirects.
		if (!App.getInstance().getLockPatternUtils().savedPatternExists()) {
			startActivity(new Intent(this, GuideGesturePasswordActivity.class));
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancelling stops further ticks from updating views after the activity is gone.
		if (mCountdownTimer != null) {
			mCountdownTimer.cancel();
		}
	}

	protected LockPatternView.OnPatternListener mUnlockPatternListener = new LockPatternView.OnPatternListener() {

		public void onPatternStart() {
			// Removing the pending clear stops a clear scheduled after an earlier wrong attempt
			// from wiping the stroke now being drawn.
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
			patternInProgress();
		}

		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			if (pattern != null) {
				if (App.getInstance().getLockPatternUtils().checkPattern(pattern)) {
					mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
					if (mChangePattern) {
						// The stored pattern is cleared before the creation screen opens, and
						// change_pattern is passed on.
						App.getInstance().getLockPatternUtils().clearLock();
						Intent intent = new Intent(UnlockGesturePasswordActivity.this, CreateGesturePasswordActivity.class);
						intent.putExtra("change_pattern", true);
						UnlockGesturePasswordActivity.this.startActivity(intent);
					} else {
						Intent intent = new Intent();
						intent.setClass(UnlockGesturePasswordActivity.this, ActivityDeviceList.class);
						UnlockGesturePasswordActivity.this.startActivity(intent);
					}

			        // Both success paths finish this activity, so Back does not return to the lock
			        // screen.
			        finish();
				} else {
					mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					// Patterns shorter than four cells only show a toast and do not count toward
					// the limit.
					if (pattern.size() >= 4) {
						mFailedPatternAttemptsSinceLastTimeout++;
						// For example, after the third counted failure retry is 2; after the fifth
						// it is 0, and the message still shows. The retry >= 0 check keeps a
						// negative count from being shown.
						int retry = 5 - mFailedPatternAttemptsSinceLastTimeout;
						if (retry >= 0) {
							mHeadTextView.setText("图形解锁错误，您还可以尝试" + retry + "次");
							mHeadTextView.setTextColor(Color.RED);
							mHeadTextView.startAnimation(mShakeAnim);
						}
					} else {
						showToast("图形解锁至少需要连接四个点！");
					}
					
					// At five counted failures, the lockout starts after 2 seconds; otherwise the
					// wrong pattern is cleared after 2 seconds.
					if (mFailedPatternAttemptsSinceLastTimeout >= 5) {
						mHandler.postDelayed(attemptLockout,2000L);
					} else {
						mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
					}
				}
			}

		}

		public void onPatternCellAdded(java.util.List<LockPatternView.Cell> pattern) {
		}

		private void patternInProgress() {
		}
	};
	
	Runnable attemptLockout = new Runnable() {
		@Override
		public void run() {
			mLockPatternView.clearPattern();
			mLockPatternView.setEnabled(false);
			// The extra millisecond and the minus 1 in onTick set the shown count. The first tick
			// sees about 30001 ms, which shows 29. A tick near 1001 ms gives 0, so the else branch
			// restores the prompt and white text just before onFinish re-enables input.
			mCountdownTimer = new CountDownTimer(30000L + 1, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					int secondsRemaining = (int) (millisUntilFinished / 1000) - 1;
					if (secondsRemaining > 0) {
						mHeadTextView.setText("请您在" + secondsRemaining + "秒后再次尝试解锁");
					} else {
						mHeadTextView.setText("请输入图形解锁密码");
						mHeadTextView.setTextColor(Color.WHITE);
					}
				}

				@Override
				public void onFinish() {
					mLockPatternView.setEnabled(true);
					// The failure count resets only when the lockout ends, giving the next round
					// five attempts.
					mFailedPatternAttemptsSinceLastTimeout = 0;
				}
			}.start();
		}
	};

	Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	public void onClick(View v) {
		// Only the forget link is registered with this listener.
		if (v == mForgetPwd) { 
			showDialog(DIALOG_FORGET_PWD);
		} 
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids return null.
		Dialog dialog = null;
		
		switch(id) {
		case DIALOG_FORGET_PWD:
			final EditText edit = new EditText(this);
			edit.setSingleLine();
			// The password variation masks the typed characters.
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			
			AlertDialog.Builder  builder = new AlertDialog.Builder (this);
			builder.setTitle(R.string.login_pwd);
			builder.setView(edit);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	 			@Override
	 			public void onClick(DialogInterface dialog, int whichButton) {
                    // 隐藏软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// The soft keyboard is hidden before the dialog's result starts another
					// activity or shows a toast.
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					
					String pwd = edit.getText().toString();
    				// A correct text password goes straight to the device list, skipping the
    				// pattern, even in change mode.
    				if(verifyPwd(pwd)) {
    					Intent intent = new Intent();
    					intent.setClass(UnlockGesturePasswordActivity.this, ActivityDeviceList.class);
    					startActivity(intent);
    					finish();
    				} else {
    					Toast pwdError = Toast.makeText(UnlockGesturePasswordActivity.this, R.string.pwd_error, Toast.LENGTH_SHORT);
    					pwdError.show();
    				}
	 			}
	 		});
			// A null listener means Cancel only dismisses the dialog.
			builder.setNegativeButton(R.string.cancel, null);
			
			dialog = builder.create();
			break;
		default:
			break;
		}
		
		return dialog;
	}
	
	private boolean verifyPwd(String newPwd) {
		SharedPreferences sharedata = getSharedPreferences( "user_center", Context.MODE_PRIVATE);
        String pwd = sharedata.getString("password", null);
        
        // A match must be exact (compareTo returns 0), and a missing or empty stored password
        // rejects every input, including an empty one.
        if( pwd != null && pwd.length() > 0 && pwd.compareTo( newPwd ) == 0 ) {
        	return true;
        }
        
        return false;
    }
}
