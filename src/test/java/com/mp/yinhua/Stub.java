package com.mp.yinhua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** 测试辅助：启动 stubs/server 中的论坛服务器替身，等待异步任务完成 */
public class Stub {
	private static Process server;

	/** 若 127.0.0.1:80 没有服务器，则启动 stub.ForumServer */
	public static synchronized void start() {
		if (listening()) return;
		try {
			server = new ProcessBuilder("java", "-cp", System.getProperty("stub.server", "target/stub-server"), "stub.ForumServer")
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
			s.connect(new InetSocketAddress("127.0.0.1", 80), 200);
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
}
