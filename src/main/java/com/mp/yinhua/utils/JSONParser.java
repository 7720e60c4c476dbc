/*
 * Sends form requests with HttpURLConnection and parses the reply as a JSON object, keeping the
 * login session in the application's PersistentCookieStore. makeHttpRequest encodes the parameters
 * into the query string or a POST body. request adds the stored cookies, follows up to six
 * redirect steps by hand while saving every Set-Cookie header, and returns the body as UTF-8 text.
 * Any failure, HTTP error or unparsable body gives null instead of an exception.
 */
package com.mp.yinhua.utils;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 访问服务器接口，返回JSON；Cookie保存在应用的PersistentCookieStore中以保持登录
 */
public class JSONParser {

	private Context context;

	public JSONParser(Context context) {
		this.context = context;
	}

	/**
	 * @param url    地址
	 * @param method "GET" 或 "POST"
	 * @param params 表单参数（POST时以UTF-8表单编码提交）
	 * @return 解析后的JSON，失败返回null
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			boolean post = "POST".equalsIgnoreCase(method);
			String body = encode(params);
			if (!post && body.length() > 0) {
				// GET parameters join an existing query with & or start one with ?, so /a.php?m=1
				// plus x=2 becomes /a.php?m=1&x=2.
				url = url + (url.contains("?") ? "&" : "?") + body;
			}
			String result = request(url, post ? body : null);
			return result == null ? null : parse(result);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	private PersistentCookieStore store() {
		// If the shared store cannot be obtained, requests simply go out without cookies.
		try {
			return MyApplication.cookies(context);
		} catch (Throwable e) {
			return null;
		}
	}

	private static String encode(List<NameValuePair> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params == null) return "";
		for (NameValuePair p : params) {
			// Pairs with no name are skipped and a null value becomes empty, so the name "a b"
			// with a null value encodes as a+b=.
			if (p == null || p.getName() == null) continue;
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private String request(String url, String postBody) throws Exception {
		PersistentCookieStore store = store();
		// Each pass is one hop; six redirects in a row end with null.
		for (int i = 0; i < 6; i++) {
			URL u = new URL(ascii(url));
			HttpURLConnection con = (HttpURLConnection) u.openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			// Redirects are handled in the loop so that cookies set on each hop are stored and
			// sent on the next one.
			con.setInstanceFollowRedirects(false);
			con.setUseCaches(false);
			con.setRequestProperty("Accept-Charset", "UTF-8");
			if (store != null) {
				String cookie = store.getCookieHeader();
				if (cookie.length() > 0) con.setRequestProperty("Cookie", cookie);
			}
			if (postBody != null) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				byte[] data = postBody.getBytes("UTF-8");
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// Fixed-length mode sends the known body size as Content-Length instead of
				// buffering or chunking the body.
				con.setFixedLengthStreamingMode(data.length);
				OutputStream os = con.getOutputStream();
				os.write(data);
				os.close();
			} else {
				con.setRequestMethod("GET");
			}
			int code = con.getResponseCode();
			// Cookies are saved before the status checks, so those set by redirects and error
			// replies are kept too.
			saveCookies(con, u, store);
			if (code >= 300 && code < 400 && con.getHeaderField("Location") != null) {
				// 手动跟随跳转，保证跳转前设置的Cookie也被保存
				url = new URL(u, con.getHeaderField("Location")).toString();
				// The follow-up request after a redirect is always a plain GET.
				postBody = null;
				con.disconnect();
				continue;
			}
			if (code >= 400) {
				con.disconnect();
				return null;
			}
			InputStream is = con.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			con.disconnect();
			return bos.toString("UTF-8");
		}
		return null;
	}

	/** 地址中直接拼接的中文、空格等按 UTF-8 转义（旧界面把搜索词原样拼在地址里） */
	private static String ascii(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i += Character.charCount(url.codePointAt(i))) {
			int c = url.codePointAt(i);
			// Printable ASCII other than space passes through unchanged, including % and reserved
			// characters. Everything else is UTF-8 percent-encoded, with URLEncoder's + for a
			// space replaced by %20, so é becomes %C3%A9.
			if (c > ' ' && c < 0x7f) sb.append((char) c);
			else sb.append(URLEncoder.encode(new String(Character.toChars(c)), "UTF-8").replace("+", "%20"));
		}
		return sb.toString();
	}

	private static void saveCookies(HttpURLConnection con, URL u, PersistentCookieStore store) {
		if (store == null) return;
		for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet()) {
			if (h.getKey() == null || !h.getKey().equalsIgnoreCase("Set-Cookie")) continue;
			for (String value : h.getValue()) {
				try {
					for (HttpCookie hc : HttpCookie.parse(value)) {
						BasicClientCookie c = new BasicClientCookie(hc.getName(), hc.getValue());
						// Domain and path default to the request host and / when the header leaves
						// them out.
						c.setDomain(hc.getDomain() != null ? hc.getDomain() : u.getHost());
						c.setPath(hc.getPath() != null ? hc.getPath() : "/");
						c.setSecure(hc.getSecure());
						// HttpCookie reports -1 when no Max-Age was given, so that case stays a
						// session cookie. Zero, any other negative value or the value deleted get
						// an expiry date in 1970, which makes addCookie drop the cookie.
						if (hc.getMaxAge() == 0 || (hc.getMaxAge() < 0 && hc.getMaxAge() != -1) || "deleted".equals(hc.getValue())) {
							c.setExpiryDate(new Date(0));
						} else if (hc.getMaxAge() > 0) {
							// Max-Age 3600 expires one hour from now; the long multiply keeps
							// large values from overflowing an int.
							c.setExpiryDate(new Date(System.currentTimeMillis() + hc.getMaxAge() * 1000L));
						}
						store.addCookie(c);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static JSONObject parse(String s) {
		s = s.trim();
		// A leading byte-order mark is dropped, because JSONObject does not accept it.
		if (s.startsWith("\uFEFF")) s = s.substring(1);
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			// The fallback keeps the text from the first { to the last }, so a reply wrapped like
			// cb({...}) or preceded by notices still parses.
			int a = s.indexOf('{'), b = s.lastIndexOf('}');
			if (a >= 0 && b > a) {
				try {
					return new JSONObject(s.substring(a, b + 1));
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			return null;
		}
	}
}
