/*
 * Robolectric tests that drive the account screens by typing and tapping: SMS-code registration,
 * sign-in, password reset, session persistence and log-out, each set up with Stub.start(). Replies
 * from the server are awaited with waitToast and next, while local input checks are asserted at
 * once with clickSays. Success is confirmed through saved preferences, the uid returned by the
 * profile call and whether the index page stays open. Phone numbers and SMS codes come from Stub
 * helpers.
 */
package com.mp.yinhua;

import static com.mp.yinhua.Stub.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.mp.yinhua.fragment.Set;
import com.mp.yinhua.page.IndexMy;
import com.mp.yinhua.userinfo.RegisterUserinfo;
import com.mp.yinhua.utils.MyApplication;
import com.mp.yinhua.utils.PersistentCookieStore;

/** 账号：短信验证码注册、登录、找回密码、退出登录 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		Stub.start();
	}

	@Test
	public void registerWithSmsCodeSignsIn() throws Exception {
		String phone = Stub.newPhone();
		// setup() runs create, start and resume, so the screen is live before any typing.
		ActivityController<RegisterTwo> c = Robolectric.buildActivity(RegisterTwo.class, toRegisterTwo(phone)).setup();
		Activity two = c.get();
		assertEquals("验证码已发送至 " + phone, text(two, R.id.register_two_phone));
		type(two, R.id.register_two_code, sms(phone, "register"));
		click(two, R.id.register_two_next);
		// The nickname uses the phone number from index 7 on, which keeps names distinct between
		// accounts.
		Intent index = submitUserinfo(next(RegisterUserinfo.class), "注册" + phone.substring(7));
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// 已登录：首页留下，会话带到之后的请求；注册的各步在回到前台时关闭自己
		signedIn(phone, index);
		assertEquals("1", profile().getString("isself"));
		// Pausing and resuming the registration step checks that it closes itself once the user is
		// signed in.
		c.pause().resume();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void registerRefusesBadAndTakenNumbers() throws Exception {
		String taken = loggedOut("已注册").phone;
		Activity one = build(click(build(new Intent(app(), Welcome.class)), R.id.welcome_register, RegisterOne.class));
		clickSays(one, R.id.register_one_next, "手机号码不正确");
		// A number of the right length but with an invalid prefix is also refused locally.
		type(one, R.id.register_one_phone, "12012345678");
		clickSays(one, R.id.register_one_next, "手机号码不正确");
		type(one, R.id.register_one_phone, taken);
		click(one, R.id.register_one_next);
		waitToast("该手机号码已经注册过");
		// No next screen starts when the server refuses the number.
		assertNull(shadowOf(one).getNextStartedActivity());
	}

	@Test
	public void registerRefusesWrongCodeAndAcceptsResentOne() throws Exception {
		String phone = Stub.newPhone();
		Activity two = build(toRegisterTwo(phone));
		String first = sms(phone, "register");
		// An empty code is refused on this step before any request is sent.
		clickSays(two, R.id.register_two_next, "验证码有误");
		assertNull(shadowOf(two).getNextStartedActivity());
		// 验证码不发回应用，由服务器在注册时核对：输错的码在第三步提交时被拒
		refusedAtSubmit(two, first.charAt(0) == '9' ? "0" + first.substring(1) : (char) (first.charAt(0) + 1) + first.substring(1));
		// 60 秒内不能重发
		TextView again = (TextView) two.findViewById(R.id.register_two_again);
		assertFalse(again.isEnabled());
		// Advances the main looper past the 60-second resend countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(again.isEnabled());
		again.performClick();
		waitToast("短信发送成功");
		String fresh = sms(phone, "register");
		// If the resent code happens to equal the first one, the stale-code check is skipped,
		// since that code is valid.
		if (!fresh.equals(first)) refusedAtSubmit(two, first);
		type(two, R.id.register_two_code, fresh);
		click(two, R.id.register_two_next);
		submitUserinfo(next(RegisterUserinfo.class), "重发" + phone.substring(7));
		assertEquals(phone, prefs().getString("phone", ""));
	}

	@Test
	public void signInOpensIndexPageAndKeepsSession() throws Exception {
		String phone = loggedOut("登录").phone;
		Activity login = toLogin();
		type(login, R.id.login_name, phone);
		type(login, R.id.login_pass, "123456");
		click(login, R.id.login_submit);
		Intent index = next(IndexPage.class);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		assertTrue(prefs().getString("username", "").startsWith("登录"));
		signedIn(phone, index);
	}

	@Test
	public void signInRefusesEmptyFieldsAndWrongPassword() throws Exception {
		String phone = loggedOut("密码错").phone;
		Activity login = toLogin();
		clickSays(login, R.id.login_submit, "请输入手机号");
		type(login, R.id.login_name, phone);
		clickSays(login, R.id.login_submit, "请输入密码");
		type(login, R.id.login_pass, "1234567");
		click(login, R.id.login_submit);
		waitToast("用户名或密码不正确");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", prefs().getString("uid", ""));
		// A failed sign-in saves no uid, and the profile call still reports uid 0.
		assertEquals("0", profile().getString("uid"));
	}

	@Test
	public void sessionSurvivesRestart() throws Exception {
		// nanoTime modulo 100000 gives a short suffix that keeps the name distinct.
		String uid = Stub.signIn("重启" + System.nanoTime() % 100000);
		// 重新启动的进程从 SharedPreferences 重建 cookie，像上传那样拼出 Cookie 头
		assertEquals(uid, uidFor(new PersistentCookieStore(app()).getCookies()));
		// Launching the app's main intent must stay on the home page when the session is rebuilt
		// from storage.
		homeStays(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	@Test
	public void resetPasswordThenSignInWithNewOne() throws Exception {
		String phone = loggedOut("忘记").phone;
		Activity login = toLogin();
		Activity loss = build(click(login, R.id.login_losspass, LossPass.class));
		type(loss, R.id.losspass_phone, phone);
		click(loss, R.id.losspass_getcode);
		waitToast("短信发送成功");
		type(loss, R.id.losspass_code, sms(phone, "password reset"));
		type(loss, R.id.losspass_newpass, "654321");
		type(loss, R.id.losspass_newpass2, "654321");
		click(loss, R.id.losspass_submit);
		// Waits for the reset screen to close, which marks a successful change.
		Stub.waitFor(loss::isFinishing);
		assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_name, phone);
		type(login, R.id.login_pass, "123456");
		click(login, R.id.login_submit);
		// The old password must now be refused.
		waitToast("用户名或密码不正确");
		type(login, R.id.login_pass, "654321");
		click(login, R.id.login_submit);
		next(IndexPage.class);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetPasswordChecksInputBeforeSending() throws Exception {
		Activity loss = build(new Intent(app(), LossPass.class));
		clickSays(loss, R.id.losspass_getcode, "手机号码不正确");
		// Local checks come one at a time: a short password, mismatched passwords, a 3-digit code,
		// then a 10-digit phone, each with its own immediate toast.
		type(loss, R.id.losspass_newpass, "12345");
		type(loss, R.id.losspass_newpass2, "12345");
		clickSays(loss, R.id.losspass_submit, "密码不得小于6位");
		type(loss, R.id.losspass_newpass, "654321");
		type(loss, R.id.losspass_newpass2, "654322");
		clickSays(loss, R.id.losspass_submit, "两次密码不相同");
		type(loss, R.id.losspass_newpass2, "654321");
		type(loss, R.id.losspass_code, "123");
		clickSays(loss, R.id.losspass_submit, "请输入4位验证码");
		type(loss, R.id.losspass_code, "1234");
		type(loss, R.id.losspass_phone, "1381234567");
		clickSays(loss, R.id.losspass_submit, "手机号码不正确");
		assertFalse(loss.isFinishing());
	}

	@Test
	public void resetPasswordShowsEachServerRefusal() throws Exception {
		String phone = loggedOut("重置").phone;
		String stranger = Stub.newPhone();
		Activity loss = build(new Intent(app(), LossPass.class));
		type(loss, R.id.losspass_phone, stranger);
		click(loss, R.id.losspass_getcode);
		waitToast("该手机号码尚未注册过");
		type(loss, R.id.losspass_newpass, "654321");
		type(loss, R.id.losspass_newpass2, "654321");
		type(loss, R.id.losspass_code, "1234");
		// With an unregistered number the server refuses the reset; with a real number but no code
		// sent yet, it reports an expired code.
		submit(loss, "该手机号码尚未注册");
		type(loss, R.id.losspass_phone, phone);
		submit(loss, "验证码已过期");
		click(loss, R.id.losspass_getcode);
		waitToast("短信发送成功");
		String code = sms(phone, "password reset");
		// A code that is surely wrong: 4321 if the real one is 1234, otherwise 1234.
		type(loss, R.id.losspass_code, code.equals("1234") ? "4321" : "1234");
		submit(loss, "验证码错误");
		type(loss, R.id.losspass_code, code);
		type(loss, R.id.losspass_newpass, "abc<def");
		type(loss, R.id.losspass_newpass2, "abc<def");
		// A password containing < passes the local checks and is refused by the server.
		submit(loss, "密码中含有不合法字符");
		assertFalse(loss.isFinishing());
	}

	@Test
	public void logOutFromSetReturnsToWelcome() throws Exception {
		Stub.signIn("退出" + System.nanoTime() % 100000);
		ActivityController<IndexPage> index = Robolectric.buildActivity(IndexPage.class, new Intent(app(), IndexPage.class)).setup();
		// 首页的"我"标签（LocalActivityManager 在 Robolectric 下不创建标签页的 Activity，按标签的 Intent 打开）
		Activity my = build(new Intent(index.get(), IndexMy.class));
		Activity set = build(click(my, R.id.index_my_set, Set.class));
		set.findViewById(R.id.set_my_loginout).performClick();
		confirm("确要退出登录吗？");
		assertTrue(set.isFinishing());
		// Log-out wipes all saved preferences and every cookie, and the server then reports uid 0.
		assertTrue(prefs().getAll().isEmpty());
		assertTrue(((MyApplication) app()).getCookies().getCookies().isEmpty());
		assertEquals("0", profile().getString("uid"));
		// On returning to the foreground, the index page closes and opens Welcome.
		index.pause().resume();
		assertTrue(index.get().isFinishing());
		assertEquals(Welcome.class.getName(), shadowOf(index.get()).getNextStartedActivity().getComponent().getClassName());
	}

	// ---------------------------------------------------------------- helpers

	/** Welcome → 注册 → RegisterOne 输入手机号 → 短信发送成功 → RegisterTwo 的 Intent */
	private Intent toRegisterTwo(String phone) {
		Activity one = build(click(build(new Intent(app(), Welcome.class)), R.id.welcome_register, RegisterOne.class));
		type(one, R.id.register_one_phone, phone);
		click(one, R.id.register_one_next);
		Intent two = next(RegisterTwo.class);
		assertEquals("短信发送成功", ShadowToast.getTextOfLatestToast());
		return two;
	}

	/** RegisterUserinfo 填昵称和密码后提交，返回打开首页的 Intent */
	private Intent submitUserinfo(Intent intent, String name) {
		Activity three = build(intent);
		type(three, R.id.register_three_name, name);
		type(three, R.id.register_three_pass, "123456");
		click(three, R.id.register_three_submit);
		Intent index = next(IndexPage.class);
		assertTrue(three.isFinishing());
		return index;
	}

	/** 第二步填这个验证码进入第三步，提交注册时服务器答“验证码错误”，第三步留下 */
	private void refusedAtSubmit(Activity two, String code) {
		// Callers pass a code made by raising the first digit, with 9 wrapping to 0: 3817 becomes
		// 4817 and 9123 becomes 0123.
		type(two, R.id.register_two_code, code);
		click(two, R.id.register_two_next);
		Activity three = build(next(RegisterUserinfo.class));
		type(three, R.id.register_three_name, "错码" + code);
		type(three, R.id.register_three_pass, "123456");
		click(three, R.id.register_three_submit);
		waitToast("验证码错误");
		assertFalse(three.isFinishing());
	}

	/** Welcome → 登录 → LoginActivity */
	private Activity toLogin() {
		return build(click(build(new Intent(app(), Welcome.class)), R.id.welcome_login, LoginActivity.class));
	}

	/** 已以这个手机号登录：userinfo 里有 uid，首页留下，会话带到之后的请求 */
	private static void signedIn(String phone, Intent index) throws Exception {
		// An empty uid means not signed in; the saved phone must also match.
		String uid = prefs().getString("uid", "");
		assertFalse(uid.isEmpty());
		assertEquals(phone, prefs().getString("phone", ""));
		homeStays(index);
		assertEquals(uid, profile().getString("uid"));
	}

	/** 首页打开后留下，没有转去别的界面（已登录） */
	private static void homeStays(Intent index) {
		Activity home = build(index);
		assertFalse(home.isFinishing());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	private static JSONObject profile() {
		// The uid in this reply is 0 when not signed in, and the user's id once the session cookie
		// is sent.
		return call("home.php?mod=space&do=profile&from=space&appflag=1");
	}

	private static Activity build(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static Intent click(Activity a, int id, Class<?> opens) {
		click(a, id);
		// Clicks, then returns the started intent, failing if it is not for the given class.
		return next(opens);
	}

	/** 点一下，应用当即提示 toast */
	private static void clickSays(Activity a, int id, String toast) {
		click(a, id);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private void submit(Activity loss, String toast) {
		click(loss, R.id.losspass_submit);
		// Server answers come back later, so the toast is awaited instead of read at once.
		waitToast(toast);
	}

	/** 等待下一个被启动的界面，并检查它是哪个 */
	private static Intent next(Class<?> cls) {
		// peek leaves the queue unchanged while waiting; getNextStartedActivity then removes the
		// intent, so the next call sees the following start.
		Stub.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}
}
