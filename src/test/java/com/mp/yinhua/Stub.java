package com.mp.yinhua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;

import android.content.Context;

/** 测试辅助：启动 stubs/server 中的论坛服务器替身，等待异步任务完成 */
public class Stub {
	private static Process server;
	private static final String BIND = System.getProperty("stub.bind", "127.0.0.1");

	/** 若 127.0.0.1:80 没有服务器，则启动 stub.ForumServer */
	public static synchronized void start() {
		if (listening()) return;
		try {
			server = new ProcessBuilder("java", "-cp", System.getProperty("stub.server", "target/stub-server"), "-Dstub.bind=" + BIND, "stub.ForumServer")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new java.io.File("target/stub-server.log"))).start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		for (int i = 0; i < 100 && !listening(); i++) sleep(100);
		if (!listening()) throw new IllegalStateException("stub server did not start");
	}

	private static boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(BIND, 80), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 一边运行主线程消息，一边等待条件成立（后台的 AsyncTask 走真实网络） */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			sleep(20);
		}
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

	/** 直接向服务器替身发 GET（仅用于准备测试数据） */
	public static JSONObject get(String url, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		StringBuilder sb = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
			for (String l; (l = r.readLine()) != null;) sb.append(l);
		}
		return new JSONObject(sb.toString());
	}

	private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 100000));

	/** 每次一个新的、未注册的手机号 */
	public static String newPhone() {
		return String.format("138%08d", (System.currentTimeMillis() / 1000 % 1000) * 100000 + SEQ.incrementAndGet() % 100000);
	}

	/** 准备数据：注册一个新用户并以他登录（会话存进应用的 cookie，uid 存进 userinfo），返回 uid */
	public static String signIn(String name) throws Exception {
		start();
		Context app = RuntimeEnvironment.getApplication();
		JSONParser jp = new JSONParser(app);
		String phone = newPhone();
		String formhash = jp.makeHttpRequest(CommonUtil.SERVER_IP + "member.php?mod=register&appflag=1", "GET", new ArrayList<NameValuePair>()).getJSONObject("data").getString("formhash");
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("formhash", formhash));
		p.add(new BasicNameValuePair("mobilenumber", phone));
		String code = jp.makeHttpRequest(CommonUtil.SERVER_IP + "misc.php?mod=mobileverify&op=v2&getmobilesubmit=1&submitgetmobile=1&appflag=1", "POST", p).getJSONObject("data").getString("smscode");
		p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("formhash", formhash));
		p.add(new BasicNameValuePair("regsubmit", "yes"));
		p.add(new BasicNameValuePair("username", name));
		p.add(new BasicNameValuePair("password", "123456"));
		p.add(new BasicNameValuePair("password2", "123456"));
		p.add(new BasicNameValuePair("phone", phone));
		p.add(new BasicNameValuePair("smscode", code));
		JSONObject data = jp.makeHttpRequest(CommonUtil.SERVER_IP + "member.php?mod=register&appflag=1", "POST", p).getJSONObject("data");
		String uid = data.getString("uid");
		app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("uid", uid)
				.putString("username", data.getString("username")).putString("phone", phone).commit();
		return uid;
	}
}
