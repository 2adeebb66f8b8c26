/*
 * Runs the sign-in screens under Robolectric against the StubServer rule: sign-up by SMS code,
 * code login, the agreement page, WeChat login through the visitor dialog, and the phone, number
 * and MD5 helpers. Each flow starts at LoginActivity, taps a view, checks which screen the started
 * Intent names and then builds that screen from the same Intent. Server calls finish
 * asynchronously, so checks on toasts, finishing and the stored session poll with
 * StubServer.waitFor rather than asserting at once. The sharesdk.account system property holds the
 * WeChat account a test signs in with, and it is cleared after every test.
 */
package com.sytenia.ishare.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.EditText;

import com.sytenia.ishare.Global;
import com.sytenia.ishare.R;
import com.sytenia.ishare.SPManager;
import com.sytenia.ishare.StubServer;
import com.sytenia.ishare.main.MainActivity;
import com.sytenia.ishare.main.VisitorLoginDialogFragment;
import com.sytenia.ishare.utils.CheckInfoValidity;
import com.sytenia.ishare.utils.MD5;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Rule
	public StubServer server = new StubServer();

	@After
	public void signOut() {
		// Without this, a later test would still find the previous account, and the no-account
		// case, which expects the WeChat failure toast, would sign in instead.
		System.clearProperty("sharesdk.account");
	}

	/** Opens LoginActivity, taps the view and starts the screen it opens. */
	private static <T extends Activity> T openFromLogin(int viewId, Class<T> screen) {
		// setup() runs the activity up to resumed, so its click listeners are in place before the
		// tap.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(viewId).performClick();
		// The started Intent is only recorded, not launched, so the test builds the target
		// activity itself from that same Intent.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Opens LoginActivity and signs in from its WeChat dialog. */
	private static LoginActivity wechatLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_wechat_btn).performClick();
		// Draining the main looper lets the fragment transaction that shows the dialog run;
		// otherwise findFragmentByTag would return null.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) login.getFragmentManager().findFragmentByTag(VisitorLoginDialogFragment.TAG);
		dialog.getDialog().findViewById(R.id.visitor_login_wechat_btn).performClick();
		return login;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void fillAndAskForCode(RegisterActivity register, String phone, String password) {
		type(register, R.id.register_phone_et, phone);
		type(register, R.id.register_pw_et, password);
		register.findViewById(R.id.register_get_confirm_btn).performClick();
	}

	private static void waitForToast(String text) throws InterruptedException {
		// The toast appears only after the server reply, so a direct assertEquals could run before
		// it is shown.
		StubServer.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** MainActivity in a new task, so back does not return to the login screens. */
	private static void assertOpensMainAlone(Intent next) {
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// This compares the flags exactly, so any extra flag on the Intent fails the check as well
		// as a missing one.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
	}

	@Test
	public void signUpWithTheCodeFromTheServerOpensMainAsTheNewUser() throws Exception {
		RegisterActivity register = openFromLogin(R.id.login_register_btn, RegisterActivity.class);
		fillAndAskForCode(register, "13900000009", "secret1");
		// This picks a code that cannot match: if the server's code is "000000" it types "111111",
		// otherwise "000000", so the first submit always meets the wrong-code toast.
		type(register, R.id.register_validate_code_et, "000000".equals(server.smsCode("13900000009")) ? "111111" : "000000");
		register.findViewById(R.id.register_btn).performClick();
		waitForToast("验证码错误");

		type(register, R.id.register_validate_code_et, server.smsCode("13900000009"));
		register.findViewById(R.id.register_btn).performClick();
		// The app finishes the register screen only after a successful reply, so this wait marks
		// the point where the session must be stored.
		StubServer.waitFor(register::isFinishing);
		// The new account is expected to get id 4, both in the Global field and in SPManager's
		// saved copy.
		assertEquals("4", Global.userId);
		assertEquals("4", SPManager.getInstance().getUserId());
		assertNotNull(SPManager.getInstance().getUserKey());
		assertEquals("13900000009", SPManager.getInstance().getUserPhone());
		assertOpensMainAlone(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void badPhoneIsRefusedWithoutRequest() throws Exception {
		RegisterActivity register = openFromLogin(R.id.login_register_btn, RegisterActivity.class);
		// A 7-digit phone fails the local check, so asking for a code shows "please enter a
		// correct phone number" and sends nothing.
		fillAndAskForCode(register, "1234567", "secret1");
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		register.findViewById(R.id.register_btn).performClick();
		assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());
		type(register, R.id.register_phone_et, "13900000009");
		// Five characters is one short of the six-character minimum in the toast that follows.
		type(register, R.id.register_pw_et, "12345");
		register.findViewById(R.id.register_btn).performClick();
		assertEquals("密码要求6位及以上", ShadowToast.getTextOfLatestToast());
		// Requests are asynchronous, so the short pause gives any stray request time to reach the
		// server log before the test checks that the log is empty.
		Thread.sleep(300);
		assertTrue(server.log.toString(), server.log.isEmpty());
	}

	@Test
	public void takenPhoneGetsTheServersMessage() throws Exception {
		RegisterActivity register = openFromLogin(R.id.login_register_btn, RegisterActivity.class);
		fillAndAskForCode(register, "13800000001", "secret1");
		type(register, R.id.register_validate_code_et, server.smsCode("13800000001"));
		register.findViewById(R.id.register_btn).performClick();
		// For a phone the stub already has, the server's own message ("already registered") is
		// shown and the screen stays open.
		waitForToast("该手机号已注册");
		assertFalse(register.isFinishing());
	}

	@Test
	public void codeLoginSignsInTheSeededUser() throws Exception {
		VerificationCodeLoginActivity login = openFromLogin(R.id.login_code_btn, VerificationCodeLoginActivity.class);
		type(login, R.id.register_phone_et, "13800000001");
		login.findViewById(R.id.register_get_confirm_btn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Once a code is requested, the button text changes to one starting with "重新获取" ("get
		// again"), which shows the countdown has started.
		assertTrue(((android.widget.Button) login.findViewById(R.id.register_get_confirm_btn)).getText().toString().startsWith("重新获取"));
		type(login, R.id.register_validate_code_et, server.smsCode("13800000001"));
		login.findViewById(R.id.register_btn).performClick();
		StubServer.waitFor(login::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// 13800000001 belongs to the seeded user with id 1.
		assertEquals("1", SPManager.getInstance().getUserId());
		assertOpensMainAlone(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void agreementOpensFromLogin() {
		AgreementActivity agreement = openFromLogin(R.id.login_agreement_tv, AgreementActivity.class);
		assertTrue(((android.widget.TextView) agreement.findViewById(R.id.agreement_tv)).getText().toString().startsWith("特别提示"));
	}

	@Test
	public void wechatLoginWritesTheNewUsersSession() throws Exception {
		System.setProperty("sharesdk.account", "{\"openid\":\"wx-new\",\"unionid\":\"un-new\",\"nickname\":\"Dee\",\"headimgurl\":\"http://img.example/dee.png\",\"sex\":1}");
		LoginActivity login = wechatLogin();
		VisitorLoginDialogFragment dialog = (VisitorLoginDialogFragment) login.getFragmentManager().findFragmentByTag(VisitorLoginDialogFragment.TAG);
		// The new WeChat user's profile is sent with Update_User_C before the dialog closes and
		// the login screen finishes. The three waits follow that order.
		StubServer.waitFor(() -> server.log.stream().anyMatch(line -> line.contains("Update_User_C")));
		StubServer.waitFor(() -> !dialog.dialog.isShowing());
		StubServer.waitFor(login::isFinishing);
		assertEquals("4", SPManager.getInstance().getUserId());
		assertNotNull(SPManager.getInstance().getUserKey());
		assertEquals("http://img.example/dee.png", SPManager.getInstance().getUserAvatar());
		// This reads the stored profile back from the server: sex 1 maps to gender "男", and the
		// phone stays empty for a WeChat-only account.
		assertEquals("{\"status\": 0, \"data\": {\"uid\": 4, \"nickname\": \"Dee\", \"avatar\": \"http://img.example/dee.png\", \"gender\": \"男\", \"phone\": \"\", \"check_credit\": 0}}",
				server.post("/user/Get_User_C", "4", SPManager.getInstance().getUserKey(), ""));
	}

	@Test
	public void wechatLoginOfAKnownAccountContinuesAtTheirFeed() throws Exception {
		System.setProperty("sharesdk.account", "{\"openid\":\"wx-bob\",\"unionid\":\"un-bob\",\"nickname\":\"Bob\",\"sex\":1}");
		LoginActivity login = wechatLogin();
		StubServer.waitFor(login::isFinishing);
		// Signing in as a known account also stores that account's collected cards locally, and
		// card 1 is among them.
		assertTrue(SPManager.getInstance().isCardCollected(1));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertOpensMainAlone(next);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// MainActivity is built from the same Intent, and its own-activity feed must load the
		// known account's dynamics, which include "Blue Cinema".
		StubServer.waitFor(() -> StubServer.screenText(main.findViewById(R.id.order_my_activity_container_layout)).contains("Blue Cinema"));
	}

	@Test
	public void wechatLoginWithoutAccountToastsAndStaysVisitor() throws Exception {
		wechatLogin();
		waitForToast("微信登录失败");
		// With no account property set, the WeChat sign-in fails and no user id is saved.
		assertNull(SPManager.getInstance().getUserId());
	}

	@Test
	public void phoneAndPasswordRules() {
		CheckInfoValidity check = CheckInfoValidity.getInstance();
		// A valid phone has 11 digits and starts with 1: the second case fails on its first digit
		// and the third has only 10 digits.
		assertTrue(check.phonePatternMatch("13800000001"));
		assertFalse(check.phonePatternMatch("23800000001"));
		assertFalse(check.phonePatternMatch("1380000000"));
		assertTrue(check.isIntegerOrFloat("12.5"));
		// A trailing dot and a minus sign are both rejected, so only unsigned numbers with digits
		// after any dot pass.
		assertFalse(check.isIntegerOrFloat("12."));
		assertFalse(check.isIntegerOrFloat("-3"));
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5.md5("123456"));
	}
}
