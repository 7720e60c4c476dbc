package com.mp.yinhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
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
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.mp.yinhua.utils.PersistentCookieStore;

/** 账号：短信验证码注册、登录、找回密码、退出登录（J2–J4、J27） */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private Context app;

	@Before
	public void setUp() {
		Stub.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void registerWithSmsCodeSignsIn() throws Exception {
		String phone = Stub.newPhone();
		ActivityController<RegisterTwo> c = Robolectric.buildActivity(RegisterTwo.class, toRegisterTwo(phone)).setup();
		Activity two = c.get();
		assertEquals("验证码已发送至 " + phone, text(two, R.id.register_two_phone));
		type(two, R.id.register_two_code, sms(phone, "register"));
		click(two, R.id.register_two_next);
		Intent index = submitUserinfo(next(RegisterUserinfo.class), "注册" + phone.substring(7));
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		String uid = prefs().getString("uid", "");
		assertFalse(uid.isEmpty());
		assertEquals(phone, prefs().getString("phone", ""));
		// 已登录：首页留下，会话带到之后的请求；注册的各步在回到前台时关闭自己
		Activity home = build(index);
		assertFalse(home.isFinishing());
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(uid, profile().getString("uid"));
		assertEquals("1", profile().getString("isself"));
		c.pause().resume();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void registerRefusesBadAndTakenNumbers() throws Exception {
		String taken = loggedOutUser("已注册");
		Activity one = build(click(build(new Intent(app, Welcome.class)), R.id.welcome_register, RegisterOne.class));
		click(one, R.id.register_one_next);
		assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
		type(one, R.id.register_one_phone, "12012345678");
		click(one, R.id.register_one_next);
		assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
		type(one, R.id.register_one_phone, taken);
		click(one, R.id.register_one_next);
		waitToast("该手机号码已经注册过");
		assertNull(shadowOf(one).getNextStartedActivity());
	}

	@Test
	public void registerRefusesWrongCodeAndAcceptsResentOne() throws Exception {
		String phone = Stub.newPhone();
		Activity two = build(toRegisterTwo(phone));
		String first = sms(phone, "register");
		type(two, R.id.register_two_code, first.charAt(0) == '9' ? "0" + first.substring(1) : (char) (first.charAt(0) + 1) + first.substring(1));
		click(two, R.id.register_two_next);
		assertEquals("验证码有误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(two).getNextStartedActivity());
		// 60 秒内不能重发
		TextView again = (TextView) two.findViewById(R.id.register_two_again);
		assertFalse(again.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(again.isEnabled());
		again.performClick();
		waitToast("短信发送成功");
		String fresh = sms(phone, "register");
		if (!fresh.equals(first)) {
			type(two, R.id.register_two_code, first);
			click(two, R.id.register_two_next);
			assertEquals("验证码有误", ShadowToast.getTextOfLatestToast());
		}
		type(two, R.id.register_two_code, fresh);
		click(two, R.id.register_two_next);
		submitUserinfo(next(RegisterUserinfo.class), "重发" + phone.substring(7));
		assertEquals(phone, prefs().getString("phone", ""));
	}

	@Test
	public void signInOpensIndexPageAndKeepsSession() throws Exception {
		String phone = loggedOutUser("登录");
		Activity login = toLogin();
		type(login, R.id.login_name, phone);
		type(login, R.id.login_pass, "123456");
		click(login, R.id.login_submit);
		Intent index = next(IndexPage.class);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		String uid = prefs().getString("uid", "");
		assertFalse(uid.isEmpty());
		assertEquals(phone, prefs().getString("phone", ""));
		assertTrue(prefs().getString("username", "").startsWith("登录"));
		Activity home = build(index);
		assertFalse(home.isFinishing());
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(uid, profile().getString("uid"));
	}

	@Test
	public void signInRefusesEmptyFieldsAndWrongPassword() throws Exception {
		String phone = loggedOutUser("密码错");
		Activity login = toLogin();
		click(login, R.id.login_submit);
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_name, phone);
		click(login, R.id.login_submit);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_pass, "1234567");
		click(login, R.id.login_submit);
		waitToast("用户名或密码不正确");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", prefs().getString("uid", ""));
		assertEquals("0", profile().getString("uid"));
	}

	@Test
	public void sessionSurvivesRestart() throws Exception {
		String uid = Stub.signIn("重启" + System.nanoTime() % 100000);
		// 重新启动的进程从 SharedPreferences 重建 cookie，像上传那样拼出 Cookie 头
		StringBuilder header = new StringBuilder();
		for (Cookie c : new PersistentCookieStore(app).getCookies()) header.append(c.getName()).append('=').append(c.getValue()).append(';');
		assertEquals(uid, Stub.get(CommonUtil.SERVER_IP + "home.php?mod=space&do=profile&from=space&appflag=1", header.toString())
				.getJSONObject("data").getString("uid"));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = build(launch);
		assertFalse(home.isFinishing());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void resetPasswordThenSignInWithNewOne() throws Exception {
		String phone = loggedOutUser("忘记");
		Activity login = toLogin();
		Activity loss = build(click(login, R.id.login_losspass, LossPass.class));
		type(loss, R.id.losspass_phone, phone);
		click(loss, R.id.losspass_getcode);
		waitToast("短信发送成功");
		type(loss, R.id.losspass_code, sms(phone, "password reset"));
		type(loss, R.id.losspass_newpass, "654321");
		type(loss, R.id.losspass_newpass2, "654321");
		click(loss, R.id.losspass_submit);
		Stub.waitFor(loss::isFinishing);
		assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_name, phone);
		type(login, R.id.login_pass, "123456");
		click(login, R.id.login_submit);
		waitToast("用户名或密码不正确");
		type(login, R.id.login_pass, "654321");
		click(login, R.id.login_submit);
		next(IndexPage.class);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetPasswordChecksInputBeforeSending() throws Exception {
		Activity loss = build(new Intent(app, LossPass.class));
		click(loss, R.id.losspass_getcode);
		assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
		type(loss, R.id.losspass_newpass, "12345");
		type(loss, R.id.losspass_newpass2, "12345");
		click(loss, R.id.losspass_submit);
		assertEquals("密码不得小于6位", ShadowToast.getTextOfLatestToast());
		type(loss, R.id.losspass_newpass, "654321");
		type(loss, R.id.losspass_newpass2, "654322");
		click(loss, R.id.losspass_submit);
		assertEquals("两次密码不相同", ShadowToast.getTextOfLatestToast());
		type(loss, R.id.losspass_newpass2, "654321");
		type(loss, R.id.losspass_code, "123");
		click(loss, R.id.losspass_submit);
		assertEquals("请输入4位验证码", ShadowToast.getTextOfLatestToast());
		type(loss, R.id.losspass_code, "1234");
		type(loss, R.id.losspass_phone, "1381234567");
		click(loss, R.id.losspass_submit);
		assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(loss.isFinishing());
	}

	@Test
	public void resetPasswordShowsEachServerRefusal() throws Exception {
		String phone = loggedOutUser("重置");
		String stranger = Stub.newPhone();
		Activity loss = build(new Intent(app, LossPass.class));
		type(loss, R.id.losspass_phone, stranger);
		click(loss, R.id.losspass_getcode);
		waitToast("该手机号码尚未注册过");
		type(loss, R.id.losspass_newpass, "654321");
		type(loss, R.id.losspass_newpass2, "654321");
		type(loss, R.id.losspass_code, "1234");
		submit(loss, "该手机号码尚未注册");
		type(loss, R.id.losspass_phone, phone);
		submit(loss, "验证码已过期");
		click(loss, R.id.losspass_getcode);
		waitToast("短信发送成功");
		String code = sms(phone, "password reset");
		type(loss, R.id.losspass_code, code.equals("1234") ? "4321" : "1234");
		submit(loss, "验证码错误");
		type(loss, R.id.losspass_code, code);
		type(loss, R.id.losspass_newpass, "abc<def");
		type(loss, R.id.losspass_newpass2, "abc<def");
		submit(loss, "密码中含有不合法字符");
		assertFalse(loss.isFinishing());
	}

	@Test
	public void logOutFromSetReturnsToWelcome() throws Exception {
		Stub.signIn("退出" + System.nanoTime() % 100000);
		ActivityController<IndexPage> index = Robolectric.buildActivity(IndexPage.class, new Intent(app, IndexPage.class)).setup();
		// 首页的"我"标签（LocalActivityManager 在 Robolectric 下不创建标签页的 Activity，按标签的 Intent 打开）
		Activity my = build(new Intent(index.get(), IndexMy.class));
		Activity set = build(click(my, R.id.index_my_set, Set.class));
		set.findViewById(R.id.set_my_loginout).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals("确要退出登录吗？", ((TextView) pop.getContentView().findViewById(R.id.back_content)).getText().toString());
		pop.getContentView().findViewById(R.id.back_ok).performClick();
		assertTrue(set.isFinishing());
		assertTrue(prefs().getAll().isEmpty());
		assertTrue(((MyApplication) app).getCookies().getCookies().isEmpty());
		assertEquals("0", profile().getString("uid"));
		index.pause().resume();
		assertTrue(index.get().isFinishing());
		assertEquals(Welcome.class.getName(), shadowOf(index.get()).getNextStartedActivity().getComponent().getClassName());
	}

	// ---------------------------------------------------------------- helpers

	/** Welcome → 注册 → RegisterOne 输入手机号 → 短信发送成功 → RegisterTwo 的 Intent */
	private Intent toRegisterTwo(String phone) {
		Activity one = build(click(build(new Intent(app, Welcome.class)), R.id.welcome_register, RegisterOne.class));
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

	/** Welcome → 登录 → LoginActivity */
	private Activity toLogin() {
		return build(click(build(new Intent(app, Welcome.class)), R.id.welcome_login, LoginActivity.class));
	}

	/** 经服务器注册一个用户（密码 123456），再退出，返回手机号 */
	private String loggedOutUser(String name) throws Exception {
		Stub.signIn(name + System.nanoTime() % 100000);
		String phone = prefs().getString("phone", "");
		prefs().edit().clear().commit();
		((MyApplication) app).getCookies().clear();
		return phone;
	}

	/** 服务器替身把短信验证码打印在它的日志里（相当于手机收到的短信） */
	private static String sms(String phone, String kind) throws Exception {
		Matcher m = Pattern.compile("SMS code for " + phone + " \\(" + kind + "\\): (\\d{4})")
				.matcher(new String(Files.readAllBytes(Paths.get("target/stub-server.log")), StandardCharsets.UTF_8));
		String code = null;
		while (m.find()) code = m.group(1);
		assertNotNull("no SMS for " + phone, code);
		return code;
	}

	private JSONObject profile() throws Exception {
		return new JSONParser(app).makeHttpRequest(CommonUtil.SERVER_IP + "home.php?mod=space&do=profile&from=space&appflag=1", "GET",
				new ArrayList<NameValuePair>()).getJSONObject("data");
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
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

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static Intent click(Activity a, int id, Class<?> opens) {
		click(a, id);
		return next(opens);
	}

	private void submit(Activity loss, String toast) {
		click(loss, R.id.losspass_submit);
		waitToast(toast);
	}

	/** 等待下一个被启动的界面，并检查它是哪个 */
	private static Intent next(Class<?> cls) {
		Stub.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static void waitToast(String text) {
		Stub.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
