/*
 * Tests the networking, session and image cache that the screens share. Every test starts from
 * Stub.start(), signs in or points at a closed server, and then checks the results through call,
 * JSONParser, JP or ImageLoader. Two tests swap the static CommonUtil.SERVER_IP to the closed
 * server. Each one puts it back in a finally block so later tests reach the live server again.
 */
package com.mp.yinhua;

import static com.mp.yinhua.Stub.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JP;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;

/** 各界面共用的网络、会话与图片缓存 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	/**
	 * Relative path added to CommonUtil.SERVER_IP or to the closed base; its response carries uid,
	 * isself and bio, as the asserts read them.
	 */
	private static final String PROFILE = "home.php?mod=space&do=profile&from=space&appflag=1";
	/**
	 * When profilesubmit is posted with a bio field, this path echoes the saved bio under
	 * data.bio.
	 */
	private static final String EDIT = "home.php?mod=spacecp&ac=profile&op=base&appflag=1";

	@Before
	public void setUp() {
		// Runs before every test, so each test starts from whatever Stub.start() sets up.
		Stub.start();
	}

	@Test
	public void sessionCarriesToLaterRequestsAndUploads() throws Exception {
		// nanoTime % 100000 adds a suffix of up to five digits, so sign-ins in one run get
		// different names; for example a nanoTime ending in 123456 gives "会话23456".
		String uid = Stub.signIn("会话" + System.nanoTime() % 100000);
		JSONObject me = call(PROFILE);
		assertEquals(uid, me.getString("uid"));
		// "1" shows the server read the request as the signed-in user viewing their own profile.
		assertEquals("1", me.getString("isself"));
		// 上传用 MyApplication.getCookies() 拼 Cookie 头（CreateMoment、EditMoment、CollectionSet 的写法）
		assertEquals(uid, uidFor(((MyApplication) app()).getCookies().getCookies()));
	}

	@Test
	public void postSendsItsFieldsFormEncoded() throws Exception {
		Stub.signIn("表单" + System.nanoTime() % 100000);
		// Space, &, =, +, % and quotes all change meaning in a form body unless percent-encoded; a
		// raw & would split off a stray field "b=c+d ...", and a raw + would come back as a space.
		String bio = "春天 a&b=c+d 100% \"引号\"";
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("bio", bio));
		p.add(new BasicNameValuePair("profilesubmit", "true"));
		assertEquals(bio, new JSONParser(app()).makeHttpRequest(CommonUtil.SERVER_IP + EDIT, "POST", p).getJSONObject("data").getString("bio"));
		// A separate GET proves the value was stored, not just echoed in the POST reply.
		assertEquals(bio, call(PROFILE).getString("bio"));
		// JP：只有一个字段的 POST
		assertEquals("秋天 ?x=1&y", new JP(app()).make(CommonUtil.SERVER_IP + EDIT, "bio", "秋天 ?x=1&y").getJSONObject("data").getString("bio"));
		// Reading again shows JP's one-field POST was stored as well.
		assertEquals("秋天 ?x=1&y", call(PROFILE).getString("bio"));
	}

	@Test
	public void failuresGiveNullAndScreensSayNoNetwork() throws Exception {
		String closed = closedServer();
		JSONParser jp = new JSONParser(app());
		// JSONParser returns null when the connection is refused, for GET as well as POST.
		assertNull(jp.makeHttpRequest(closed + PROFILE, "GET", new ArrayList<NameValuePair>()));
		assertNull(jp.makeHttpRequest(closed + EDIT, "POST", new ArrayList<NameValuePair>()));
		// The .example domain is reserved, so the host lookup fails and the result is also null.
		assertNull(jp.makeHttpRequest("http://files.example/apk/version.txt", "GET", new ArrayList<NameValuePair>()));
		// Unlike JSONParser, JP returns an object even when the request fails, so its callers
		// cannot tell failure from a null check.
		assertNotNull(new JP(app()).make(closed + EDIT, "bio", "x"));
		String server = CommonUtil.SERVER_IP;
		// The static is swapped so that the login screen's own requests reach the closed server.
		CommonUtil.SERVER_IP = closed;
		try {
			Robolectric.buildActivity(LoginActivity.class, new Intent(app(), LoginActivity.class)).setup();
			// The request runs in the background, so the test waits for the toast instead of
			// checking it right after setup.
			Stub.waitFor(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			CommonUtil.SERVER_IP = server;
		}
	}

	@Test
	public void imageLoaderServesCachedCopyAfterFirstLoad() throws Exception {
		String uid = Stub.signIn("头像" + System.nanoTime() % 100000);
		String url = CommonUtil.getImageUrl(uid, "big");
		ImageLoader loader = ImageLoader.getInstance();
		ImageView first = new ImageView(app());
		loader.loadImage(url, first, true);
		Stub.waitFor(() -> first.getDrawable() != null);
		// The first load writes the image file under a disk-cache name taken from the md5 of the
		// URL; a non-zero length shows bytes were written.
		assertTrue(loader.getDiskCacheDir(app(), loader.md5(url)).length() > 0);
		// 第二次：内存缓存里直接取，不等后台线程
		ImageView second = new ImageView(app());
		loader.loadImage(url, second, true);
		// There is no wait here: the second load must set the drawable at once, from memory.
		assertNotNull(second.getDrawable());
		// assertSame requires the very same Bitmap object, not a second decode of the cached file.
		assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(), ((BitmapDrawable) second.getDrawable()).getBitmap());
	}
}
