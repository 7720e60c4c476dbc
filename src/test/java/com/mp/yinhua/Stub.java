/*
 * Test helpers that start a separate forum server process on port 80, set up accounts and content
 * over HTTP, and keep Robolectric's main looper in step with real background threads. call() goes
 * through the app's own JSONParser, so requests carry the same session cookies the app uses.
 * signIn, user, as and loggedOut change the current user by changing those cookies and the
 * userinfo preferences. trackTasks sends AsyncTasks to a counted pool that settle and tasksDone
 * read, while waitFor pumps the main looper between polls; imagesIdle and idleTasks wait the same
 * way on the image loader's pools and on untracked AsyncTasks.
 */
package com.mp.yinhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.mp.yinhua.fragment.MomentDetail;
import com.mp.yinhua.page.IndexPageMain;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;

/** 测试辅助：启动 stubs/server 中的论坛服务器替身，等待异步任务完成，经服务器准备测试数据 */
public class Stub {
	/**
	 * Set only when this JVM launched the server; a shutdown hook destroys it.
	 */
	private static Process server;
	/**
	 * The bind address comes from the stub.bind property; it is passed to the server and also used
	 * by listening().
	 */
	private static final String BIND = System.getProperty("stub.bind", "127.0.0.1");

	/** 若 127.0.0.1:80 没有服务器，则启动 stub.ForumServer */
	public static synchronized void start() {
		// Reuses a server that is already listening on the port, so several test classes or JVMs
		// share one server.
		if (listening()) return;
		try {
			// Output is appended to target/stub-server.log, which serverLog() and sms() parse;
			// because it is appended, older lines stay and sms() takes the newest match.
			server = new ProcessBuilder("java", "-cp", System.getProperty("stub.server", "target/stub-server"), "-Dstub.bind=" + BIND, "stub.ForumServer")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new java.io.File("target/stub-server.log"))).start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Polls up to 100 times, 100 ms apart, so about 10 s, before giving up.
		for (int i = 0; i < 100 && !listening(); i++) sleep(100);
		if (!listening()) throw new IllegalStateException("stub server did not start");
	}

	private static boolean listening() {
		try (Socket s = new Socket()) {
			// A 200 ms connect timeout; any failure, refused or timed out, counts as not
			// listening.
			s.connect(new InetSocketAddress(BIND, 80), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 一边运行主线程消息，一边等待条件成立（后台的 AsyncTask 走真实网络） */
	public static void waitFor(BooleanSupplier done) {
		// A fixed 10 s budget for every wait.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Runs posted main-thread work, such as onPostExecute from background threads, before
			// each check; without it, conditions set on the UI thread never change.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			sleep(20);
		}
		// One last idle and check after the deadline, so a condition met during the final sleep
		// still passes.
		shadowOf(Looper.getMainLooper()).idle();
		if (!done.getAsBoolean()) throw new AssertionError("timed out");
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** 服务器替身认出的用户：请求只带这些 cookie（像上传那样拼成 Cookie 头）时，个人资料里的 uid */
	public static String uidFor(List<Cookie> cookies) throws Exception {
		StringBuilder header = new StringBuilder();
		// Builds a header like "a=1;b=2;" from the given cookies only, leaving out the app's own
		// cookie store.
		for (Cookie c : cookies) header.append(c.getName()).append('=').append(c.getValue()).append(';');
		// The profile endpoint answers for whichever user the cookies identify, so its uid shows
		// who the server sees.
		HttpURLConnection con = (HttpURLConnection) new URL(CommonUtil.SERVER_IP + "home.php?mod=space&do=profile&from=space&appflag=1").openConnection();
		con.setRequestProperty("Cookie", header.toString());
		return new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString("uid");
	}

	/**
	 * Seeded from nanoTime so that separate JVMs start their counters at different points.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 100000));

	/** 每次一个新的、未注册的手机号 */
	public static String newPhone() {
		// Always 8 digits: with second 123 and counter 45678, 123*100000+45678 gives
		// "13812345678"; the highest value is 999*100000+99999 = 99999999.
		return String.format("138%08d", (System.currentTimeMillis() / 1000 % 1000) * 100000 + SEQ.incrementAndGet() % 100000);
	}

	/** 准备数据：注册一个新用户并以他登录（会话存进应用的 cookie，uid 存进 userinfo），返回 uid */
	public static String signIn(String name) throws Exception {
		// Makes sure the server is up before the first request.
		start();
		String phone = newPhone();
		// The register form hands out a formhash that the SMS request and the final submit both
		// need.
		String formhash = call("member.php?mod=register&appflag=1").getString("formhash");
		call("misc.php?mod=mobileverify&op=v2&getmobilesubmit=1&submitgetmobile=1&appflag=1", "formhash", formhash, "mobilenumber", phone);
		// The server writes the verification code to its log, and that is where it is read from.
		String code = sms(phone, "register");
		JSONObject data = call("member.php?mod=register&appflag=1", "formhash", formhash, "regsubmit", "yes", "username", name, "password", "123456",
				"password2", "123456", "phone", phone, "smscode", code);
		String uid = data.getString("uid");
		// commit() writes at once, so the app reads the new user as soon as this returns.
		prefs().edit().putString("uid", uid).putString("username", data.getString("username")).putString("phone", phone).commit();
		return uid;
	}

	/** 一个已注册的用户（手机号登录，密码 123456） */
	public static final class Who {
		public final String uid, name, phone;

		Who(String uid, String name, String phone) {
			this.uid = uid;
			this.name = name;
			this.phone = phone;
		}
	}

	/** 注册一个新用户（名字是 prefix 加几位数字）并以他登录 */
	public static Who user(String prefix) throws Exception {
		// substring(6) keeps the last five digits of a fresh number as the name suffix.
		String uid = signIn(prefix + newPhone().substring(6));
		return new Who(uid, prefs().getString("username", ""), prefs().getString("phone", ""));
	}

	/** 换成以 w 登录（登录页 LoginActivity 的调用：会话换成他的，userinfo 跟着换） */
	public static void as(Who w) throws Exception {
		JSONObject f = call("member.php?mod=logging&action=login&appflag=1");
		// Uses the formhash, referer and loginhash from the login form GET just before; logs in by
		// phone with the fixed password.
		JSONObject d = call("member.php?mod=logging&action=login&appflag=1&mobile=0&regandlgn=regandlgn", "formhash", f.getString("formhash"),
				"referer", f.getString("referer"), "loginhash", f.getString("loginhash"), "loginsubmit", "yes", "loginfield", "phone",
				"username", w.phone, "password", "123456");
		// Fails if the server signed in a different user than w.
		assertEquals(w.uid, d.getString("uid"));
		prefs().edit().putString("uid", w.uid).putString("username", w.name).putString("phone", w.phone).commit();
	}

	/** 经服务器注册一个用户（密码 123456），再退出（清掉 userinfo 与 cookie），返回他 */
	public static Who loggedOut(String prefix) throws Exception {
		Who w = user(prefix);
		// Clears every userinfo key, not only the uid, and then empties the app's cookie store.
		prefs().edit().clear().commit();
		((MyApplication) app()).getCookies().clear();
		return w;
	}

	public static SharedPreferences prefs() {
		// The same "userinfo" preferences the app reads.
		return app().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	}

	/** 以当前用户用应用自己的 JSONParser 调服务器（准备数据或读服务器状态）：有字段时 POST，没有时 GET；返回 data */
	public static JSONObject call(String path, String... kv) {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		// Fields are taken as key/value pairs; an odd trailing key has no value and is dropped,
		// since i + 1 < length fails.
		for (int i = 0; i + 1 < kv.length; i += 2) p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		// Any field makes the request a POST; optJSONObject gives null when the response has no
		// data object.
		return new JSONParser(app()).makeHttpRequest(CommonUtil.SERVER_IP + path, kv.length > 0 ? "POST" : "GET", p)
				.optJSONObject("data");
	}

	/** 当前用户创建记录集（perm：1 公开，0 私密），返回 ctid */
	public static String collection(String title, String desc, String perm) throws Exception {
		return call("forum.php?mod=collection&action=edit&op=add&appflag=1", "title", title, "desc", desc, "perm", perm,
				"collectionsubmit", "1", "submitcollection", "1").getString("ctid");
	}

	/** 当前用户加入记录集（应用的加入接口） */
	public static void join(String ctid) throws Exception {
		assertEquals("1", call("forum.php?mod=collection&action=follow&op=follow&ctid=" + ctid + "&appflag=1", "ctid", ctid).getString("result"));
	}

	/** 当前用户发一条公开的瞬间，见下 */
	public static String moment(String ctid, String subject, Object... blocks) throws Exception {
		return moment(false, ctid, subject, blocks);
	}

	/**
	 * 以当前用户像 fragment/CreateMoment 那样发布瞬间：newthread 表单，每张照片 uploadandroid + swfupload，再 newthread 提交。
	 * blocks 依次为内容块：照片（JPEG 的 byte[]）或文字，没有时正文同标题；subject 为 null 时没有标题；ctid 可为空。返回 tid
	 */
	public static String moment(boolean isPrivate, String ctid, String subject, Object... blocks) throws Exception {
		// With no blocks, the subject becomes the only text block.
		if (blocks.length == 0) blocks = new Object[] { subject };
		// The new-thread form supplies the formhash, fid and posttime that the later uploads and
		// the submit send back.
		JSONObject form = call("forum.php?mod=post&action=newthread&fid=37&appflag=1");
		String formhash = form.getString("formhash"), fid = form.getString("fid"), uid = prefs().getString("uid", "");
		List<String> aids = new ArrayList<>(), ext = new ArrayList<>();
		StringBuilder message = new StringBuilder();
		for (Object b : blocks) {
			if (b instanceof byte[]) {
				// Posts the raw JPEG bytes with the app's Cookie header; the trimmed response body
				// is a token for the next step.
				HttpURLConnection con = (HttpURLConnection) new URL(CommonUtil.SERVER_IP + "misc.php?mod=uploadandroid&formhash=" + formhash + "&uid=" + uid)
						.openConnection();
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Cookie", ((MyApplication) app()).getCookies().getCookieHeader());
				try (OutputStream os = con.getOutputStream()) {
					os.write((byte[]) b);
				}
				String token = new String(con.getInputStream().readAllBytes(), "UTF-8").trim();
				// swfupload turns the token into an attachment id; file names go p0.jpg, p1.jpg,
				// and so on in upload order.
				String aid = call("misc.php?mod=swfupload&operation=upload&type=image&inajax=yes&infloat=yes&simple=2&appflag=1&uid=" + uid + "&fid=" + fid,
						"filename", "p" + aids.size() + ".jpg", "width", "500", "filesize", "500", "attachment", token).getString("aid");
				aids.add(aid);
				// Each block adds one entry to messageext in block order; they are later joined
				// with "|||".
				ext.add("image^^^0.333^^^1.588^^^" + aid);
			} else {
				// Text blocks are joined with two spaces into the message body.
				message.append(b).append("  ");
				ext.add("text^^^0.333^^^1.588^^^" + b);
			}
		}
		// With only photos, the message becomes a fixed placeholder and onlyimage is "1".
		boolean text = message.length() > 0;
		return call("forum.php?mod=post&appflag=1&action=newthread&topicsubmit=yes&fromapp=1&fid=" + fid + "&uid=" + uid,
				"formhash", formhash, "posttime", form.getString("posttime"), "newthfid", fid, "fid", fid, "uid", uid,
				"username", prefs().getString("username", ""), "threadprivate", isPrivate ? "1" : "0", "message", text ? message.toString() : "上传图片",
				"onlyimage", text ? "0" : "1", "subject", subject == null ? "上传图片" : subject, "subjectnoempty", subject == null ? "0" : "1",
				"relatedctids_app", ctid, "attachnew_app", String.join(",", aids), "messageext", String.join("|||", ext)).getString("tid");
	}

	/** 以当前用户像 MomentDetail 那样评论：回复表单 GET，再 POST；reppost 是所回复的评论的 pid，直接评论时为空。返回 pid */
	public static String comment(String tid, String reppost, String message) throws Exception {
		// The reply form returns the notice and reply fields, and the submit has to echo them
		// back.
		JSONObject form = call("forum.php?mod=post&action=reply&fid=37&tid=" + tid + "&reppost=" + reppost + "&appflag=1");
		return call("forum.php?mod=post&action=reply&fid=37&tid=" + tid + "&replysubmit=yes&appflag=1", "formhash", form.getString("formhash"),
				"posttime", form.getString("posttime"), "noticeauthor", form.getString("noticeauthor"), "noticetrimstr", form.getString("noticetrimstr"),
				"noticeauthormsg", form.getString("noticeauthormsg"), "reppid", form.getString("reppid"), "reppost", form.getString("reppost"),
				"fid", "37", "tid", tid, "message", message).getString("pid");
	}

	/** 一张 w×h 的 JPEG */
	public static byte[] jpeg(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// A fresh BufferedImage has all pixels zero, so the JPEG is a plain black image of the
			// given size.
			ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** 把一张 w×h、颜色为 color 的图片写进文件 f（.png 结尾时 PNG，否则 JPEG），返回 f */
	public static File jpeg(File f, int w, int h, int color) throws Exception {
		// Creates missing parent directories so that the write below cannot fail for lack of them.
		f.getParentFile().mkdirs();
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The quality value 90 only affects JPEG; PNG output is lossless.
			bm.compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	public static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** 服务器替身的日志：短信验证码、反馈和举报都记在这里 */
	public static String serverLog() throws Exception {
		// Reads the whole log on each call; the log only grows while the server runs.
		return new String(Files.readAllBytes(Paths.get("target/stub-server.log")), StandardCharsets.UTF_8);
	}

	/** 一个没有服务在听的地址（请求连不上，像断网） */
	public static String closedServer() throws Exception {
		// Port 0 takes a free port; the socket closes when the method returns, so nothing listens
		// there.
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://127.0.0.1:" + s.getLocalPort() + "/";
		}
	}

	/** 服务器替身最后发给这个手机号的短信验证码（kind：register 或 password reset；相当于手机收到的短信） */
	public static String sms(String phone, String kind) throws Exception {
		// The phone is put into the regex as it is, which works because it contains only digits.
		Matcher m = Pattern.compile("SMS code for " + phone + " \\(" + kind + "\\): (\\d{4})").matcher(serverLog());
		String code = null;
		while (m.find()) code = m.group(1);
		assertNotNull("no SMS for " + phone, code);
		return code;
	}

	/**
	 * A cached pool starts a thread per task when needed, so tracked tasks never queue behind each
	 * other.
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	/**
	 * Tasks submitted but not yet finished; settle and tasksDone wait for this to reach zero.
	 */
	private static final AtomicInteger RUNNING = new AtomicInteger();

	/** 应用的 AsyncTask 照常在后台线程运行，但记下还有几个没做完（每个测试开始时调用） */
	public static void trackTasks() {
		// Waits for the previous test's image loads first, so they cannot finish during this test.
		imagesIdle();
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			// Counted before the task is handed over, so the count cannot read zero between
			// submission and start.
			RUNNING.incrementAndGet();
			POOL.execute(() -> {
				try {
					r.run();
				} finally {
					// In finally, so a task that throws still lowers the count.
					RUNNING.decrementAndGet();
				}
			});
		});
	}

	/** 等应用的 AsyncTask 全部做完（含 onPostExecute 里再发起的）；要先 trackTasks() */
	public static void settle() {
		// Repeats because onPostExecute, run by idle(), may start new tasks.
		do {
			waitFor(() -> RUNNING.get() == 0);
			shadowOf(Looper.getMainLooper()).idle();
		} while (RUNNING.get() > 0);
	}

	/** 等后台的 AsyncTask 做完，但不运行主线程消息（它们的 onPostExecute 还没执行）；要先 trackTasks() */
	public static void tasksDone() {
		// At most 500 × 20 ms, about 10 s; the main looper is deliberately left alone here.
		for (int i = 0; i < 500 && RUNNING.get() > 0; i++) sleep(20);
		assertEquals(0, RUNNING.get());
	}

	/**
	 * 等 universal-image-loader 手上的图都加载完、显示完。不挂在 View 上的加载（loadImage）按地址认，
	 * 同一地址同时加载两次时先做完的一次会让后一次被取消，比如几个首页都加载的同一张空间背景图
	 */
	public static void imagesIdle() {
		// The engine is null until the loader has been initialised; then there is nothing to wait
		// for.
		Object engine = ReflectionHelpers.getField(ImageLoader.getInstance(), "engine");
		if (engine == null) return;
		// Each pool may still be null if it has never been used.
		waitFor(() -> Stream.of("taskDistributor", "taskExecutor", "taskExecutorForCachedImages")
				.map(f -> (ThreadPoolExecutor) ReflectionHelpers.getField(engine, f))
				.allMatch(p -> p == null || p.getActiveCount() == 0 && p.getQueue().isEmpty()));
		// Runs the display callbacks the loader posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 没有 trackTasks() 时：等到 AsyncTask 的线程池一直空闲、主线程消息都处理完 */
	public static void idleTasks() {
		// Without trackTasks, AsyncTask runs on its own pool, which is polled here.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int[] quiet = {0};
		waitFor(() -> {
			// Needs five idle polls in a row, each about 20 ms apart, so a task queued by a
			// message just processed resets the count.
			quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0;
			return quiet[0] >= 5;
		});
	}

	/**
	 * 打开 IndexTab 并等它的五页加载完。Robolectric 下 LocalActivityManager 要两处帮忙：
	 * SDK 35 启动 Activity 时查询 SDK 沙箱（Robolectric 的 PackageManager 不支持，关掉这个与本应用无关的开关）；
	 * ShadowActivity.getParent() 不看 attach 传入的 parent（在 onCreate 之前把它交给影子）。要先 trackTasks()
	 */
	public static IndexTab openIndexTab() throws Exception {
		imagesIdle();
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		Object off = java.lang.reflect.Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] { flags },
				(o, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : m.getName().equals("hashCode") ? 0 : null);
		ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS", off);
		// A new callback is registered on each call; it copies the real mParent into the shadow
		// before onCreate of each page.
		app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityPreCreated(Activity a, Bundle b) {
				Activity parent = ReflectionHelpers.getField(a, "mParent");
				if (parent != null) shadowOf(a).setParent(parent);
			}
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		IndexTab tab = Robolectric.buildActivity(IndexTab.class).setup().get();
		// Waits for the data loads of every page before checking the background.
		settle();
		ImageView bg = tab.findViewById(R.id.index_image);
		// 背景由 universal-image-loader 在它自己的线程加载：空间背景图 64×32，缩小四倍后模糊
		waitFor(() -> bg.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth() == 16);
		return tab;
	}

	/** 首页的第一个标签 IndexPageMain（Robolectric 的 TabHost 不启动标签里的 Activity，所以像 LocalActivityManager 那样以 IndexPage 为 parent） */
	public static ActivityController<IndexPageMain> feed(IndexPage home) {
		ActivityController<IndexPageMain> c = Robolectric.buildActivity(IndexPageMain.class);
		shadowOf(c.get()).setParent(home);
		return c.setup();
	}

	/** 打开首页 IndexPage 和它的第一个标签，等第一页加载完 */
	public static ActivityController<IndexPageMain> feed() {
		ActivityController<IndexPageMain> c = feed(Robolectric.buildActivity(IndexPage.class).setup().get());
		// The first page counts as loaded once its progress view is GONE.
		waitFor(() -> c.get().findViewById(R.id.index_page_main_pro).getVisibility() == View.GONE);
		return c;
	}

	/** 按应用给的 Intent 打开瞬间详情，等它加载完（或关闭） */
	public static MomentDetail detail(Intent open) {
		// setClass changes the caller's intent in place to point at MomentDetail.
		MomentDetail d = Robolectric.buildActivity(MomentDetail.class, open.setClass(app(), MomentDetail.class)).setup().get();
		// A detail that closes itself, for example when it cannot load, also ends the wait.
		waitFor(() -> d.findViewById(R.id.moment_detail_pro).getVisibility() == View.GONE || d.isFinishing());
		return d;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static PopupWindow popup() {
		return shadowOf(app()).getLatestPopupWindow();
	}

	/** 列表去掉头尾后的数据行 */
	public static ListAdapter rows(ListView list) {
		// Unwraps header/footer wrappers, so position 0 is the first data row.
		return list.getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
	}

	public static View row(ListView list, int i) {
		// Passes a null convertView, so each call builds a new row view.
		return rows(list).getView(i, null, list);
	}

	/** 列表或宫格头部里的某个控件 */
	public static View header(AdapterView<?> list, int id) {
		// Checks every adapter position and returns the first view that contains the id.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list).findViewById(id);
			if (v != null) return v;
		}
		throw new AssertionError("no header view " + id);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** 在搜索框里写好 text，按键盘上的“搜索” */
	public static void search(EditText box, String text) {
		box.setText(text);
		// Sends the search IME action, as pressing the keyboard's search key would.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	public static void waitToast(String text) {
		// Waits up to 10 s for the newest toast to show exactly this text.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** 应用的确认弹框（PopupWindow）问的是 question，点“确定” */
	public static void confirm(String question) {
		View pop = popup().getContentView();
		// Fails unless the popup asks exactly this question, before the confirm button is clicked.
		assertEquals(question, text(pop, R.id.back_content));
		pop.findViewById(R.id.back_ok).performClick();
	}
}
