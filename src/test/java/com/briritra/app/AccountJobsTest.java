/*
 * Robolectric tests that walk the account screens as a user would: registration with an SMS code,
 * login, password reset and logout. Each step types into fields, clicks a view and builds the
 * screen that click started. Then it checks dialog and toast texts, values read through
 * getSharedate, and what the server holds, read back through PengyouHttpOperate or the server's
 * record of sent SMS codes. Background work on a screen is awaited with waitFor before asserting.
 * The SMS is simulated by an SMS_RECEIVED broadcast from which the register and reset screens take
 * the code.
 */
package com.briritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.briritra.app.activity.ForgetPasswordActivity;
import com.briritra.app.activity.ForgetPasswordThreeActivity;
import com.briritra.app.activity.IndexMainActivity;
import com.briritra.app.activity.LoginActivity;
import com.briritra.app.activity.QuanMainActivity;
import com.briritra.app.activity.QuanboGroupList;
import com.briritra.app.activity.UserInfomationActivity;
import com.briritra.app.activity.infoguid.UserInfoGuidStepOneActivity;
import com.briritra.app.activity.register.RegisterOneActivity;
import com.briritra.app.activity.register.RegisterThreeActivity;
import com.briritra.app.activity.register.RegisterTwoActivity;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.MD5;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.service.GetNewNotificationService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Register, log in, forgotten password and log out, from the launcher against the stand-in. */
public class AccountJobsTest extends BriritraTestBase {

	/**
	 * The number that every test registers, logs in or resets with.
	 */
	private static final String MOBILE = "13800138000";

	@Test
	public void registerFromTheLauncher() throws Exception {
		IndexMainActivity index = Robolectric.buildActivity(IndexMainActivity.class).setup().get();
		RegisterOneActivity one = click(index, R.id.register, RegisterOneActivity.class);
		type(one, R.id.mobile, MOBILE);
		RegisterTwoActivity two = click(one, R.id.gostep2, RegisterTwoActivity.class);
		assertEquals("短信验证码已发送至:" + MOBILE, text(two, R.id.verifyTip));
		// Feeds the server's latest code back as an incoming message; the next assertion shows the
		// screen copied it into verifyCode.
		receiveSms(server.lastSmsCode(MOBILE));
		assertEquals(server.lastSmsCode(MOBILE), text(two, R.id.verifyCode));
		RegisterThreeActivity three = click(two, R.id.nextStep, RegisterThreeActivity.class);
		type(three, R.id.userPasswordInput, "secret");
		type(three, R.id.userPasswordConfirmInput, "secret");
		UserInfoGuidStepOneActivity guide = click(three, R.id.nextStep, UserInfoGuidStepOneActivity.class);
		// Read right after step three, which already stored the new account's id and session.
		String userId = app.getSharedate("userID");
		assertFalse(app.getSharedate("sessionId").isEmpty());
		// The gender is chosen by dispatching a raw ACTION_DOWN touch event, not by performClick.
		guide.findViewById(R.id.female).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		type(guide, R.id.userName, "小红");
		click(guide, R.id.submit, QuanMainActivity.class);
		assertEquals("小红", app.getSharedate("nickname"));
		// The notification service is started only after the guide's background work, so its start
		// is polled for.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(GetNewNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Checks the saved profile on the server, independently of the app's own cache.
		JSONObject me = new PengyouHttpOperate(app).getUserInformation(userId, null).getJSONObject("userinfo");
		assertEquals("小红 female " + MOBILE, me.getString("nickname") + " " + me.getString("gender") + " " + me.getString("mobile"));
	}

	@Test
	public void registerScreensRefuseMistakes() throws Exception {
		RegisterOneActivity one = Robolectric.buildActivity(RegisterOneActivity.class).setup().get();
		one.findViewById(R.id.gostep2).performClick();
		assertEquals("请输入手机号码", dialogMessage());
		type(one, R.id.mobile, MOBILE);
		RegisterTwoActivity two = click(one, R.id.gostep2, RegisterTwoActivity.class);
		String sent = server.lastSmsCode(MOBILE);
		// Picks a code that surely differs from the sent one: if the server sent "0000", "1111" is
		// typed, otherwise "0000".
		type(two, R.id.verifyCode, sent.equals("0000") ? "1111" : "0000");
		two.findViewById(R.id.nextStep).performClick();
		assertEquals("验证码错误，请重新输入", dialogMessage());
		// The first resend comes too soon after the initial send, so no new dialog opens.
		two.findViewById(R.id.reSendVerifyButton).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ReflectionHelpers.setField(two, "time", System.currentTimeMillis() - 31000); // 31 s later (the screen reads the real clock)
		two.findViewById(R.id.reSendVerifyButton).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Waits for the progress dialog to close and the countdown text to appear.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && text(two, R.id.reSendVerifyText).endsWith("秒后重试"));
		receiveSms(server.lastSmsCode(MOBILE));
		RegisterThreeActivity three = click(two, R.id.nextStep, RegisterThreeActivity.class);
		// "abc" is refused for length. The later pair "abcd"/"abce" passes that check and is
		// refused only as a mismatch.
		type(three, R.id.userPasswordInput, "abc");
		type(three, R.id.userPasswordConfirmInput, "abc");
		three.findViewById(R.id.nextStep).performClick();
		assertEquals("密码长度不够。", ShadowToast.getTextOfLatestToast());
		type(three, R.id.userPasswordConfirmInput, "abcd");
		type(three, R.id.userPasswordInput, "abce");
		three.findViewById(R.id.nextStep).performClick();
		assertEquals("两次密码输入不一致。", ShadowToast.getTextOfLatestToast());
		// None of the refusals opened a screen.
		assertNull(shadowOf(three).getNextStartedActivity());
	}

	@Test
	public void logInFromTheLauncher() throws Exception {
		// The account exists on the server but the device is logged out, so login starts from
		// nothing.
		registerElsewhere();
		LoginActivity login = click(Robolectric.buildActivity(IndexMainActivity.class).setup().get(), R.id.login, LoginActivity.class);
		logIn(login, "secret", QuanboGroupList.class);
		assertEquals("小明 " + MOBILE, app.getSharedate("nickname") + " " + app.getSharedate("mobile"));
		// The stored password equals MD5.enCode of what was typed, not the typed text.
		assertEquals("the password is kept hashed", MD5.enCode("secret"), app.getSharedate("password"));
		assertTrue(new PengyouHttpOperate(app).getUserInformation(app.getSharedate("userID"), null).getBoolean("status"));
	}

	@Test
	public void loginScreenRefusesMistakesAndLeadsOn() throws Exception {
		registerElsewhere();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.loginButton).performClick();
		assertEquals("请输入手机号否则无法登陆。", ShadowToast.getTextOfLatestToast());
		type(login, R.id.userMobileInput, MOBILE);
		login.findViewById(R.id.loginButton).performClick();
		assertEquals("请输入密码否则无法登陆。", ShadowToast.getTextOfLatestToast());
		type(login, R.id.userPasswordInput, "wrong");
		login.findViewById(R.id.loginButton).performClick();
		assertEquals("密码错误，请重新输入", dialogMessage());
		// A refused login stores no user id.
		assertNull(app.getSharedate("userID"));
		click(login, R.id.forgetPasswordBtn, ForgetPasswordActivity.class);
		// Back leads to IndexMainActivity and finishes the login screen.
		click(login, R.id.back, IndexMainActivity.class);
		assertTrue(login.isFinishing());
	}

	@Test
	public void forgottenPasswordIsReset() throws Exception {
		registerElsewhere();
		LoginActivity login = click(Robolectric.buildActivity(IndexMainActivity.class).setup().get(), R.id.login, LoginActivity.class);
		ForgetPasswordActivity forget = click(login, R.id.forgetPasswordBtn, ForgetPasswordActivity.class);
		type(forget, R.id.addmobile, MOBILE);
		forget.findViewById(R.id.resendCodeBtn).performClick();
		waitFor(() -> text(forget, R.id.mobileState).equals("短信验证码已发送至:" + MOBILE));
		String code = server.lastSmsCode(MOBILE);
		// The same wrong-code choice as in registration, so the first attempt is sure to fail.
		type(forget, R.id.verifyCodeText, code.equals("0000") ? "1111" : "0000");
		forget.findViewById(R.id.forgetTwoStep).performClick();
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		receiveSms(code);
		assertEquals(code, text(forget, R.id.verifyCodeText));
		ForgetPasswordThreeActivity three = click(forget, R.id.forgetTwoStep, ForgetPasswordThreeActivity.class);
		type(three, R.id.newPasswordInput, "newpass");
		type(three, R.id.newPasswordInput2, "newpas");
		three.findViewById(R.id.nextStep).performClick();
		assertEquals("两次密码输入不一致。", ShadowToast.getTextOfLatestToast());
		type(three, R.id.newPasswordInput2, "newpass");
		login = click(three, R.id.nextStep, LoginActivity.class);
		// With no target screen only the click is made, so the caller can read the refusal dialog
		// next.
		logIn(login, "secret", null);
		assertEquals("密码错误，请重新输入", dialogMessage());
		logIn(login, "newpass", QuanboGroupList.class);
	}

	@Test
	public void forgottenPasswordOfAnUnknownMobileIsRefused() throws Exception {
		ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		type(forget, R.id.addmobile, MOBILE);
		forget.findViewById(R.id.resendCodeBtn).performClick();
		assertEquals("该手机号码尚未注册", dialogMessage());
		assertEquals("", text(forget, R.id.mobileState));
	}

	@Test
	public void logOutFromSettings() throws Exception {
		// login returns the new user's id, used below to look up its cache row.
		String userId = login(MOBILE, "secret", "小明");
		QuanboGroupList home = next(Robolectric.buildActivity(IndexMainActivity.class).setup().get(), QuanboGroupList.class);
		UserInfomationActivity settings = click(home, R.id.setting, UserInfomationActivity.class);
		waitFor(() -> text(settings, R.id.userNameText).equals("小明"));
		assertEquals(MOBILE, text(settings, R.id.userPhoneText));
		IndexMainActivity index = click(settings, R.id.exitLoginBtn, IndexMainActivity.class);
		assertTrue(settings.isFinishing());
		// Logout writes "0" as the user id and removes the session.
		assertEquals("0", app.getSharedate("userID"));
		assertNull(app.getSharedate("sessionId"));
		DataBaseAdapter dba = new DataBaseAdapter(app);
		dba.open();
		// The cached profile row for that user must be gone.
		Cursor cached = dba.getCacheValueByKey(Integer.valueOf(userId), "userInfo");
		assertEquals(0, cached.getCount());
		cached.close();
		dba.close();
		assertFalse(index.isFinishing());
		assertEquals("登录 注册", text(index, R.id.login) + " " + text(index, R.id.register));
	}

	/** An account made through the app's calls, on a device that is not logged in. */
	private void registerElsewhere() throws Exception {
		register(MOBILE, "secret", "小明");
		// Clearing the "briritra" preferences logs the device out while the server keeps the
		// account.
		app.getSharedPreferences("briritra", 0).edit().clear().commit();
	}

	/**
	 * With then null it only clicks. Otherwise it waits for the next screen and checks that a
	 * session was stored.
	 */
	private void logIn(LoginActivity login, String password, Class<? extends Activity> then) throws Exception {
		type(login, R.id.userMobileInput, MOBILE);
		type(login, R.id.userPasswordInput, password);
		if (then == null)
			login.findViewById(R.id.loginButton).performClick();
		else {
			click(login, R.id.loginButton, then);
			assertFalse(app.getSharedate("sessionId", "").isEmpty());
		}
	}

	/** Clicks the view and builds the screen that the click (at once or after its background work) opens. */
	private <T extends Activity> T click(Activity from, int id, Class<T> opened) throws Exception {
		from.findViewById(id).performClick();
		return next(from, opened);
	}

	/** The message of the dialog that the screen shows once its background work is done; closes it. */
	private String dialogMessage() throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Progress dialogs are skipped, so the message read is the result, not the loading
			// indicator.
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissing makes a later call wait for a new dialog instead of matching this one, which
		// would still be showing.
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The device's part: the SMS that carries the code arrives as an SMS_RECEIVED broadcast with a 3gpp PDU (UCS-2 text). */
	private void receiveSms(String code) {
		// The eight fixed characters plus a four-digit code give 12 UTF-16 units, so the body is
		// 24 bytes.
		byte[] body = ("您的圈加验证码是" + code).getBytes(StandardCharsets.UTF_16BE);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The header's last byte is the body's length in bytes.
		byte[] head = { 0, 4, 8, (byte) 0x81, 0x01, (byte) 0x96, 0, 0, 0, 8, 0x52, 0x11, 0x01, 0x21, 0x43, 0x65, 0, (byte) body.length };
		pdu.write(head, 0, head.length);
		pdu.write(body, 0, body.length);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu.toByteArray() })
				.putExtra("format", "3gpp"));
		// Runs the receivers queued on the main looper before the caller asserts on the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
