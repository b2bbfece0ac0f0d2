/*
 * Robolectric tests of the account screens and LoginService, run against the server that the
 * standIn rule provides. Helpers type into fields, press buttons and wait for the resulting toast,
 * read SMS codes from standIn.server and check what the screens saved in the "user_center"
 * preferences. The countdown tests move the main looper clock by hand. The re-login tests run the
 * service's work on a separate thread, and later replace the server with a socket the test answers
 * itself.
 */
package com.kt.smarttt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.kt.smarttt.pattern.UnlockGesturePasswordActivity;
import com.smart.kt.DataEncode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Eleven digits; the length-check test uses ten to get phone_len_error.
	 */
	private static final String PHONE = "13800000001";

	@Rule
	public StandIn standIn = new StandIn();

	static SharedPreferences prefs() {
		// The preferences where the screens store number, password, user id and the alert_ring
		// setting.
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_center", Context.MODE_PRIVATE);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Presses the view and lets the screen's answer (a toast) arrive; returns the toast text. */
	private static String press(Activity a, int id) throws Exception {
		// The count is read before the click, so an older toast still showing cannot end the wait.
		int shown = ShadowToast.shownToastCount();
		a.findViewById(id).performClick();
		StandIn.waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(Activity a, int res) {
		return a.getString(res);
	}

	private ActivityLogin logIn(String phone, String pwd) throws Exception {
		// setup runs the activity through create, start and resume so its views and handlers exist
		// before typing.
		ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		type(a, R.id.phone_number, phone);
		type(a, R.id.pwd, pwd);
		press(a, R.id.login);
		return a;
	}

	/** Presses the SMS button and waits until the stand-in has printed a new code. */
	private String requestSms(Activity a, int button) throws Exception {
		String old = standIn.server.smsCode(PHONE);
		a.findViewById(button).performClick();
		// The wait needs a new code, not merely a code, since one from an earlier request may
		// still be stored for this number.
		StandIn.waitFor(() -> standIn.server.smsCode(PHONE) != null && !standIn.server.smsCode(PHONE).equals(old));
		return standIn.server.smsCode(PHONE);
	}

	@Test
	public void logInSavesTheUserStartsTheHeartbeatAndOpensTheLock() throws Exception {
		standIn.register(PHONE, "secret1");
		ActivityLogin a = logIn(PHONE, "secret1");
		assertEquals(text(a, R.string.success), ShadowToast.getTextOfLatestToast());
		assertEquals(PHONE, prefs().getString("phone_number", null));
		assertEquals("secret1", prefs().getString("password", null));
		assertFalse(prefs().getString("user_id", "").isEmpty());
		assertTrue(prefs().getBoolean("alert_ring", false));
		// The first broadcast the app sent after login must be the heartbeat start.
		assertEquals("com.kt.smarttt.start_heart_beat",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertEquals(UnlockGesturePasswordActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void logInRefusesShortFieldsUnsentAndWrongPasswordOrNumberFromTheServer() throws Exception {
		ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		type(a, R.id.phone_number, "1380000000");
		type(a, R.id.pwd, "secret1");
		// A local check fails here and its toast appears at once, so the test clicks without
		// waiting.
		a.findViewById(R.id.login).performClick();
		assertEquals(text(a, R.string.phone_len_error), ShadowToast.getTextOfLatestToast());
		type(a, R.id.phone_number, PHONE);
		type(a, R.id.pwd, "12345");
		a.findViewById(R.id.login).performClick();
		assertEquals(text(a, R.string.pwd_len_error), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog()); // no progress: nothing sent

		// Before standIn.register the number is unknown to the server, which answers with
		// user_not_exist.
		assertEquals(text(a, R.string.user_not_exist), logInText(PHONE, "secret1"));
		standIn.register(PHONE, "secret1");
		assertEquals(text(a, R.string.pwd_error), logInText(PHONE, "secret2"));
		// A refused login leaves no password saved.
		assertNull(prefs().getString("password", null));
		// A status with no message must be handled without throwing; the test passes as long as
		// this returns.
		a.handleResultOfServer("{\"command\":1221,\"data\":{\"status\":4}}"); // no message for it
	}

	private String logInText(String phone, String pwd) throws Exception {
		logIn(phone, pwd);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void registerWithTheSmsCodeSavesTheNumberAndCloses() throws Exception {
		ActivityController<ActivityRegister> c = Robolectric.buildActivity(ActivityRegister.class).setup();
		ActivityRegister a = c.get();
		TextView sms = (TextView) a.findViewById(R.id.sms_btn);
		type(a, R.id.user_name, PHONE);
		type(a, R.id.pwd, "secret1");
		String code = requestSms(a, R.id.sms_btn);
		assertFalse(sms.isEnabled());
		// One second of looper time runs one countdown tick, e.g. the label shows 59.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(text(a, R.string.get_sms_code) + "(59)", sms.getText().toString());
		// Pausing and resuming must not restart or stop the countdown.
		c.pause().resume(); // left and back: the count goes on
		// 65 seconds covers the remaining 59 ticks plus the step that enables the button again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65)); // 59 .. 0, then enabled
		assertTrue(sms.isEnabled());
		assertEquals(text(a, R.string.get_sms_code), sms.getText().toString());

		type(a, R.id.sms_code, code);
		assertEquals(text(a, R.string.success), press(a, R.id.ok));
		assertEquals(PHONE, prefs().getString("phone_number", null));
		assertFalse(prefs().getString("user_id", "").isEmpty());
		assertTrue(a.isFinishing());
		// The registered password now works for a normal login.
		assertEquals(text(a, R.string.success), logInText(PHONE, "secret1"));
	}

	@Test
	public void registerRefusesAWrongCodeAndAKnownNumberAndShowsTheTerms() throws Exception {
		ActivityRegister a = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		type(a, R.id.user_name, PHONE);
		type(a, R.id.pwd, "secret1");
		requestSms(a, R.id.sms_btn);
		type(a, R.id.sms_code, "123abc");
		assertEquals(text(a, R.string.sms_error), press(a, R.id.ok));

		standIn.register(PHONE, "secret1");
		assertEquals(text(a, R.string.user_already_register), press(a, R.id.sms_btn)); // verify: 1262 status 1
		assertEquals(text(a, R.string.user_already_register), press(a, R.id.ok)); // register: status 3
		assertFalse(a.isFinishing());

		a.findViewById(R.id.service).performClick();
		Intent terms = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityUserService.class.getName(), terms.getComponent().getClassName());
		// The terms screen is built from the exact intent the register screen started.
		Activity t = Robolectric.buildActivity(ActivityUserService.class, terms).setup().get();
		assertEquals(t.getString(R.string.user_service), ((TextView) t.findViewById(R.id.nav_title)).getText().toString());
		assertEquals(t.getString(R.string.user_service_text), ((TextView) t.findViewById(R.id.service_text)).getText().toString());
	}

	@Test
	public void resetPasswordWithTheSmsCodeReplacesTheOldOne() throws Exception {
		standIn.register(PHONE, "secret1");
		ActivityController<ActivityGetPwd> c = Robolectric.buildActivity(ActivityGetPwd.class).setup();
		ActivityGetPwd a = c.get();
		TextView sms = (TextView) a.findViewById(R.id.get_sms_btn);
		type(a, R.id.user_name, PHONE);
		type(a, R.id.pwd, "newpwd1");
		String code = requestSms(a, R.id.get_sms_btn);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(sms.isEnabled());
		assertEquals(text(a, R.string.get_sms_code) + "(59)", sms.getText().toString());
		c.pause().resume(); // left to read the code and back: the count goes on
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One more second after resume gives 58, so the count kept running across the pause.
		assertEquals(text(a, R.string.get_sms_code) + "(58)", sms.getText().toString());
		// An unhandled status must be ignored quietly.
		a.handleResultOfServer("{\"command\":1224,\"data\":{\"status\":3}}"); // no message for it

		type(a, R.id.sms_code, "123abc");
		assertEquals(text(a, R.string.sms_error), press(a, R.id.ok));
		type(a, R.id.sms_code, code);
		assertEquals(text(a, R.string.success), press(a, R.id.ok));
		assertTrue(a.isFinishing());
		assertEquals(text(a, R.string.success), logInText(PHONE, "newpwd1"));
		// After the reset the old password is refused.
		assertEquals(text(a, R.string.pwd_error), logInText(PHONE, "secret1"));
	}

	@Test
	public void changePasswordSavesTheNewOneWhichThenLogsIn() throws Exception {
		standIn.logIn(PHONE, "secret1");
		ActivityChangePwd a = Robolectric.buildActivity(ActivityChangePwd.class).setup().get();
		// With a user logged in through standIn, the screen fills the user name from the saved
		// number.
		assertEquals(PHONE, ((EditText) a.findViewById(R.id.user_name)).getText().toString());
		type(a, R.id.old_pwd, "secret1");
		type(a, R.id.new_pwd, "newpwd1");
		type(a, R.id.new_pwd_again, "newpwd1");
		assertEquals(text(a, R.string.success), press(a, R.id.ok));
		assertEquals("newpwd1", prefs().getString("password", null));
		assertTrue(a.isFinishing());
		assertEquals(text(a, R.string.success), logInText(PHONE, "newpwd1"));
		assertEquals(text(a, R.string.pwd_error), logInText(PHONE, "secret1"));
	}

	@Test
	public void changePasswordRefusesShortOrUnequalNewAndAWrongOld() throws Exception {
		standIn.logIn(PHONE, "secret1");
		ActivityChangePwd a = Robolectric.buildActivity(ActivityChangePwd.class).setup().get();
		type(a, R.id.old_pwd, "secret1");
		type(a, R.id.new_pwd, "new1");
		type(a, R.id.new_pwd_again, "new1");
		a.findViewById(R.id.ok).performClick();
		// A four-character new password is refused locally.
		assertEquals(text(a, R.string.pwd_len_error), ShadowToast.getTextOfLatestToast());
		type(a, R.id.new_pwd, "newpwd1");
		type(a, R.id.new_pwd_again, "newpwd2");
		a.findViewById(R.id.ok).performClick();
		assertEquals(text(a, R.string.error_new_pwd_not_compare), ShadowToast.getTextOfLatestToast());
		// Both errors came from local checks, since no progress dialog was opened.
		assertNull(ShadowDialog.getLatestDialog()); // nothing sent

		type(a, R.id.old_pwd, "secret9");
		type(a, R.id.new_pwd_again, "newpwd1");
		assertEquals(text(a, R.string.error_change_pwd), press(a, R.id.ok));
		// A refused old password leaves the saved password unchanged and the screen open.
		assertEquals("secret1", prefs().getString("password", null));
		assertFalse(a.isFinishing());
	}

	/** Runs LoginService's work on its own thread, as IntentService does. */
	private Thread startLoginService() {
		final LoginService s = Robolectric.buildService(LoginService.class,
				new Intent("com.kt.smarttt.LOGIN_SERVICE")).create().get();
		// onHandleIntent is called directly on its own thread, so its blocking wait for the server
		// does not stall the test.
		Thread t = new Thread(() -> s.onHandleIntent(null));
		t.setDaemon(true); // a refused login waits for the dialog's button, which ends the process
		t.start();
		return t;
	}

	@Test
	public void reLoginWithAnAcceptedPasswordEndsTheWait() throws Exception {
		standIn.logIn(PHONE, "secret1");
		Thread t = startLoginService();
		// The thread ending is what shows that the accepted answer released the wait.
		StandIn.waitFor(() -> !t.isAlive());
		assertEquals("secret1", prefs().getString("password", null));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		standIn.server.stop(); // no answer at all: the wait ends too
		Thread again = startLoginService();
		StandIn.waitFor(() -> !again.isAlive());
		assertEquals("secret1", prefs().getString("password", null));

		// With standIn.server stopped, the test takes the same port itself, so the service's next
		// connection arrives here.
		try (ServerSocket other = new ServerSocket(9885, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread third = startLoginService();
			Socket s = other.accept(); // an answer to another command: the wait ends too
			// Framed like the service expects: DataEncode text followed by a newline.
			s.getOutputStream().write((DataEncode.encode("{\"command\":1249,\"data\":{}}") + "\n").getBytes());
			StandIn.waitFor(() -> !third.isAlive());
			s.close();
			Thread fourth = startLoginService();
			Socket silent = other.accept(); // no answer within 15 s: the wait ends too
			// Each poll moves the main looper clock a second, so the 15-second timeout can pass in
			// test time.
			StandIn.waitFor(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return !fourth.isAlive();
			});
			silent.close();
		}
		// None of these cases touched the saved password.
		assertEquals("secret1", prefs().getString("password", null));
	}

	@Test
	public void reLoginWithARefusedPasswordClearsItAndShowsTheDialog() throws Exception {
		standIn.logIn(PHONE, "secret1");
		prefs().edit().putString("password", "oldpwd1").commit(); // changed on another phone
		Thread t = startLoginService();
		// The dialog is shown from the worker's run, so the test polls until it appears.
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_agin),
				shadowOf(d).getMessage().toString());
		assertTrue(d.isShowing());
		// A refused password is removed before the user confirms the dialog.
		assertNull(prefs().getString("password", null));
		// The worker stays blocked while the dialog is up.
		assertTrue(t.isAlive());
	}
}
