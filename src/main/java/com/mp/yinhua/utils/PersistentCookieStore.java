/*
 * A cookie store backed by SharedPreferences, with one JSON entry per cookie and an in-memory map
 * for lookups. Each change commits the preferences and rewrites cookie.txt with the name=value
 * header string, which keeps the file and the preferences in step with the map. The constructor
 * reloads saved cookies and drops expired ones, so a login survives process restarts.
 */
package com.mp.yinhua.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 保存在SharedPreferences中的Cookie（重启后登录状态仍在），
 * 同时写入 cookie.txt 供旧界面上传时使用
 */
public class PersistentCookieStore implements CookieStore {

	private static final String PREFS = "CookiePrefsFile";
	private static final String COOKIE_FILE = "cookie.txt";

	private final Context context;
	private final SharedPreferences prefs;
	/**
	 * Keyed by name@domain, so a new cookie with the same name and domain replaces the old one
	 * whatever its path.
	 */
	private final Map<String, Cookie> cookies = new ConcurrentHashMap<String, Cookie>();

	public PersistentCookieStore(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// 读取已保存的Cookie
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			try {
				// Entries that are not valid cookie JSON are skipped; a missing or zero expiry
				// loads as a session cookie.
				JSONObject o = new JSONObject(String.valueOf(e.getValue()));
				BasicClientCookie c = new BasicClientCookie(o.getString("name"), o.getString("value"));
				c.setDomain(o.optString("domain", null));
				c.setPath(o.optString("path", "/"));
				c.setSecure(o.optBoolean("secure"));
				long exp = o.optLong("expiry", 0);
				if (exp > 0) c.setExpiryDate(new Date(exp));
				cookies.put(e.getKey(), c);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		clearExpired(new Date());
		// The file is written even when nothing expired, so it matches the loaded cookies.
		writeFile();
	}

	private static String key(Cookie c) {
		return c.getName() + "@" + c.getDomain();
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		if (cookie == null) return;
		String k = key(cookie);
		SharedPreferences.Editor edit = prefs.edit();
		// An already expired cookie deletes any stored cookie with the same key; this is how a
		// server's delete instruction takes effect.
		if (cookie.isExpired(new Date())) {
			cookies.remove(k);
			edit.remove(k);
		} else {
			cookies.put(k, cookie);
			try {
				JSONObject o = new JSONObject();
				o.put("name", cookie.getName());
				o.put("value", cookie.getValue() == null ? "" : cookie.getValue());
				if (cookie.getDomain() != null) o.put("domain", cookie.getDomain());
				o.put("path", cookie.getPath() == null ? "/" : cookie.getPath());
				o.put("secure", cookie.isSecure());
				if (cookie.getExpiryDate() != null) o.put("expiry", cookie.getExpiryDate().getTime());
				edit.putString(k, o.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// commit writes synchronously, so the change is on disk before the method returns.
		edit.commit();
		writeFile();
	}

	@Override
	public List<Cookie> getCookies() {
		// Returns a copy, so callers can iterate over it while cookies change.
		return new ArrayList<Cookie>(cookies.values());
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean cleared = false;
		SharedPreferences.Editor edit = prefs.edit();
		// ConcurrentHashMap allows removing entries during this iteration.
		for (Map.Entry<String, Cookie> e : cookies.entrySet()) {
			if (e.getValue().isExpired(date)) {
				cookies.remove(e.getKey());
				edit.remove(e.getKey());
				cleared = true;
			}
		}
		if (cleared) {
			edit.commit();
			writeFile();
		}
		return cleared;
	}

	@Override
	public synchronized void clear() {
		cookies.clear();
		prefs.edit().clear().commit();
		writeFile();
	}

	/** cookie.txt 内容：name=value;name2=value2; */
	public String getCookieHeader() {
		StringBuilder sb = new StringBuilder();
		Date now = new Date();
		for (Cookie c : cookies.values()) {
			// Expired and nameless cookies are left out. The output looks like sid=abc;uid=5; with
			// a trailing semicolon and no matching on domain or path.
			if (c.isExpired(now) || c.getName() == null || c.getName().length() == 0) continue;
			sb.append(c.getName()).append('=').append(c.getValue() == null ? "" : c.getValue()).append(';');
		}
		return sb.toString();
	}

	private void writeFile() {
		try (FileOutputStream fos = context.openFileOutput(COOKIE_FILE, Context.MODE_PRIVATE)) {
			fos.write(getCookieHeader().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
