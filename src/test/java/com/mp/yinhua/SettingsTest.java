/*
 * Robolectric tests for the settings page and the index screens, run against the forum server that
 * Stub.start launches. signIn registers and signs in a fresh user before each test and sends the
 * app's AsyncTasks through Stub.trackTasks, so settle() can wait for them. Each test then opens an
 * activity, clicks its views and checks toasts, popups, started intents or server state. The
 * version tests publish a newer version with offerVersion and put the old one back in finally,
 * because the server keeps the published version for every later test.
 */
package com.mp.yinhua;

import static com.mp.yinhua.Stub.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.WrapperListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.mp.yinhua.adapter.MomentAdapter;
import com.mp.yinhua.fragment.AddCollection;
import com.mp.yinhua.fragment.CollectionList;
import com.mp.yinhua.fragment.CreateMoment;
import com.mp.yinhua.fragment.FeedBack;
import com.mp.yinhua.fragment.MomentDetail;
import com.mp.yinhua.fragment.MomentList;
import com.mp.yinhua.fragment.My;
import com.mp.yinhua.fragment.Set;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.service.UpdateService;
import com.mp.yinhua.userinfo.AboutUsActivity;
import com.mp.yinhua.utils.CommonUtil;

/** 设置（分享、反馈、关于、清理缓存、检查更新与下载；退出登录见 AccountTest）与启动时的更新检查、三个翻页主界面 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The Robolectric application, fetched again before each test; popup, started-activity and
	 * started-service checks read its shadow.
	 */
	private Application app;
	/**
	 * uid of the user signed in for this test; it is put into the feedback text and the avatar
	 * URL.
	 */
	private String uid;

	@Before
	public void signIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Must run before any activity opens, or the tasks that activity starts are not counted
		// and settle() returns too early.
		trackTasks();
		// A fresh phone number gives a unique name suffix: "13800012345".substring(5) is "012345",
		// so the name becomes "set012345".
		uid = Stub.signIn("set" + Stub.newPhone().substring(5));
	}

	@Test
	public void shareAppHandsTheDownloadLinkToTheSystemShare() {
		Set set = open(Set.class);
		set.findViewById(R.id.set_share).performClick();
		// The share button shows a PopupWindow rather than a new activity, so the newest popup on
		// the application is read.
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.share_weixin).performClick();
		// The chooser wraps the actual share intent in EXTRA_INTENT, which is unwrapped next to
		// read the text.
		Intent chooser = shadowOf(set).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("到“印画”记录美好瞬间") && text.contains("http://download.example/app/"));
	}

	@Test
	public void feedbackNeedsContentAndReachesTheServer() throws Exception {
		Set set = open(Set.class);
		set.findViewById(R.id.set_feedback).performClick();
		// follow asserts that the click started FeedBack and builds that activity from the same
		// intent.
		FeedBack fb = follow(set, FeedBack.class);
		fb.findViewById(R.id.feed_back_submit).performClick();
		// An empty message must be rejected on the device with this toast, before anything is
		// sent.
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		// The uid makes the message unique, so the log check below cannot match a line left by an
		// earlier test; the log file is only ever appended to.
		String words = "希望能按时间筛选 " + uid;
		((EditText) fb.findViewById(R.id.feed_back_message)).setText(words);
		((EditText) fb.findViewById(R.id.feed_back_conect)).setText("qq 12345");
		fb.findViewById(R.id.feed_back_submit).performClick();
		// The submit goes over real HTTP; waitFor pumps the main looper until the activity
		// finishes itself after success.
		Stub.waitFor(fb::isFinishing);
		assertEquals("感谢您提出的宝贵意见，我们会努力做到更好！", ShadowToast.getTextOfLatestToast());
		// 服务器替身把收到的反馈记在日志里
		assertTrue(serverLog().contains("feedback from uid " + uid + ": " + words));
	}

	@Test
	public void aboutShowsTheVersionName() {
		Set set = open(Set.class);
		set.findViewById(R.id.set_aboutus).performClick();
		AboutUsActivity about = follow(set, AboutUsActivity.class);
		// The about page builds this label from the app's version name, which is the baseline that
		// the version tests compare against.
		assertEquals("版本: 1.0", text(about, R.id.about_version));
	}

	@Test
	public void clearCacheEmptiesMemoryAndDiskCaches() throws Exception {
		Set set = open(Set.class);
		// 先让头像进入图片缓存（内存与磁盘）
		ImageLoader loader = ImageLoader.getInstance();
		// The "big" avatar URL of the signed-in user is the image used to fill both caches.
		String url = CommonUtil.getImageUrl(uid, "big");
		ImageView probe = new ImageView(set);
		loader.loadImage(url, probe, true);
		// The disk cache names the file after the md5 of the URL, so the same file can be checked
		// after clearing.
		File disk = loader.getDiskCacheDir(set, loader.md5(url));
		// Both caches must hold the image first; otherwise the absence checks below would pass
		// even if clearing did nothing.
		Stub.waitFor(() -> loader.mLruCache.get(url) != null && disk.exists());
		set.findViewById(R.id.set_cache).performClick();
		// Clearing runs in the background, and only this toast shows that it has finished.
		Stub.waitFor(() -> "清理成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ImageLoader.getInstance().mLruCache.get(url));
		assertFalse(disk.exists());
	}

	@Test
	public void equalVersionIsTheLatest() {
		Set set = open(Set.class);
		// Opening Set starts a version check; settle lets it finish, so version_new shows the
		// server's answer.
		settle();
		assertEquals(View.GONE, set.findViewById(R.id.version_new).getVisibility());
		set.findViewById(R.id.set_banben).performClick();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newerVersionIsOfferedAndDownloadedCompletely() throws Exception {
		// "2" is published as newer than the app's 1.0; the previous value is kept so finally can
		// restore it.
		String before = offerVersion("2");
		try {
			Set set = open(Set.class);
			settle();
			assertEquals(View.VISIBLE, set.findViewById(R.id.version_new).getVisibility());
			set.findViewById(R.id.set_banben).performClick();
			// acceptUpdate checks the popup text, clicks the update button and returns the intent
			// of the service that was started.
			Intent update = acceptUpdate();
			assertEquals("com.mp.yinhua.service.UpdateService", update.getAction());
			assertEquals(app.getString(R.string.app_name), update.getStringExtra("app_name"));

			// apkFile is static, so it is reset to make the wait below succeed only on this
			// download.
			UpdateService.apkFile = null;
			// The service is driven by hand: create, then onStartCommand with flags 0 and startId
			// 1.
			Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
			Stub.waitFor(() -> UpdateService.apkFile != null);
			// The APK is fetched straight from the server so the saved file can be compared byte
			// for byte.
			byte[] served = download(CommonUtil.SERVER_IP + "apk/yinhua.apk");
			assertArrayEquals(served, Files.readAllBytes(UpdateService.apkFile.toPath()));
			// 通知栏：下载完成，进度满
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// The download notification is expected to be the first one posted.
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			// The RemoteViews are inflated into a throwaway FrameLayout so that their text can be
			// read.
			View content = n.contentView.apply(app, new FrameLayout(app));
			assertEquals("下载完成", text(content, R.id.notificationPercent));
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// 安装界面拿到的是本应用给出的 content:// 地址（file:// 地址不能交给别的应用），从中读到的就是安装包
			assertEquals("content", install.getData().getScheme());
			assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			// Reading through the content resolver proves the granted URI resolves to the
			// downloaded file.
			try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
				assertArrayEquals(served, in.readAllBytes());
			}
		} finally {
			// Restoring the old version keeps later tests, which expect equal versions, from
			// seeing an update offer.
			offerVersion(before);
		}
	}

	@Test
	public void indexPageOffersTheUpdateOnStartOnlyWhenNewer() throws Exception {
		open(IndexPage.class);
		settle();
		// No popup has been shown in this test yet, so null means the start-up check found no
		// newer version.
		assertNull(shadowOf(app).getLatestPopupWindow());
		String before = offerVersion("2");
		try {
			// A second IndexPage opened after publishing must show the update popup.
			open(IndexPage.class);
			settle();
			Intent update = acceptUpdate();
			assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		} finally {
			offerVersion(before);
		}
	}

	@Test
	public void indexTabOpensOnMyMomentsAndRelaysResultsToItsPages() throws Exception {
		moment("", "第一条瞬间");
		// The second moment is the newest, so it is the first real tile after the plus tile; its
		// tid is kept to check the detail intent.
		String tid = moment("", "第二条瞬间");
		IndexTab tab = openIndexTab();
		// The tab's private LocalActivityManager holds its five pages under ids A to E.
		LocalActivityManager pages = ReflectionHelpers.getField(tab, "manager");
		assertTrue(pages.getActivity("A") instanceof Set && pages.getActivity("B") instanceof My
				&& pages.getActivity("D") instanceof CollectionList && pages.getActivity("E") instanceof AddCollection);
		// Page index 2 holds the moment list, which is where the tab opens.
		assertEquals(2, ((ViewPager) tab.findViewById(R.id.index_viewpager)).getCurrentItem());
		MomentList moments = (MomentList) pages.getActivity("C");
		GridView grid = moments.findViewById(R.id.moment_list_gridview);
		MomentAdapter tiles = tiles(grid);
		assertEquals(3, tiles.getCount());// 加号格子 + 两条瞬间（最新的在前）
		// 加号格子与瞬间都由 IndexTab 打开；详情删掉瞬间后 IndexTab 把结果转给 MomentList
		tiles.getView(0, null, grid).findViewById(R.id.moment_list_item_one).performClick();
		// The plus tile is clicked, but the activity is started for a result by IndexTab, not by
		// MomentList.
		assertEquals(CreateMoment.class.getName(), shadowOf(tab).getNextStartedActivityForResult().intent.getComponent().getClassName());
		tiles.getView(1, null, grid).findViewById(R.id.moment_list_item_two).performClick();
		Intent detail = shadowOf(tab).getNextStartedActivityForResult().intent;
		assertEquals(MomentDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(tid, detail.getStringExtra("tid"));
		// Request code 222 with delete=1 stands for detail reporting a deletion; IndexTab passes
		// it on, and the grid drops from 3 tiles to 2.
		shadowOf(tab).receiveResult(detail, 222, new Intent().putExtra("delete", "1"));
		assertEquals(2, tiles.getCount());
	}

	@Test
	public void indexActivityOpensOnMyMomentsWithDataLoaded() throws Exception {
		moment("", "第一条瞬间");
		// One public collection is created so the collection page has exactly one row.
		collection("旅行", "", "1");
		IndexActivity index = open(IndexActivity.class);
		settle();
		ViewPager pager = index.findViewById(R.id.index_viewpager);
		assertEquals(2, pager.getCurrentItem());
		GridView grid = pager.findViewById(R.id.moment_list_gridview);
		assertEquals(2, tiles(grid).getCount());// 加号格子 + 一条瞬间
		ListView collections = pager.findViewById(R.id.collection_list_listview);
		// The list adapter is wrapped, for example by header views, so the wrapped adapter is
		// counted.
		assertEquals(1, ((WrapperListAdapter) collections.getAdapter()).getWrappedAdapter().getCount());
		// signIn stored the registered username in userinfo, and the "my" page shows it.
		assertEquals(prefs().getString("username", ""), text(pager, R.id.my_name));
		ImageView bg = index.findViewById(R.id.index_image);// 空间背景图 64×32，原样大小模糊
		Stub.waitFor(() -> bg.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth() == 64);
	}

	@Test
	public void indexActivityLoadsTheNextPageOfMyMomentsWithoutAnotherPlusTile() throws Exception {
		// Eleven moments is one more than the first page holds, so a second page is needed.
		for (int i = 0; i < 11; i++) moment("", "瞬间" + i);
		IndexActivity index = open(IndexActivity.class);
		settle();
		GridView grid = index.findViewById(R.id.moment_list_gridview);
		assertEquals(11, tiles(grid).getCount());// 加号格子 + 第一页十条
		// 滑到底：加载第二页
		index.onScroll(grid, 0, grid.getCount(), grid.getCount());
		index.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
		// The one remaining moment is appended with no second plus tile: 11 + 1 = 12.
		assertEquals(12, tiles(grid).getCount());
		assertEquals("1", tiles(grid).mList.get(11).get("index"));
	}

	@Test
	public void indexTabPagesResumePauseAndFinishWithIt() throws Exception {
		// Called first for its side effects, which install the sandbox-flag override and the
		// parent callback needed by the controller built next.
		openIndexTab();
		ActivityController<IndexTab> c = Robolectric.buildActivity(IndexTab.class).setup();
		settle();
		// Image loads from both tabs must end, so none is cancelled or lands in the middle of the
		// lifecycle checks.
		imagesIdle();
		LocalActivityManager pages = ReflectionHelpers.getField(c.get(), "manager");
		Activity[] each = { pages.getActivity("A"), pages.getActivity("B"), pages.getActivity("C"), pages.getActivity("D"), pages.getActivity("E") };
		Activity shown = each[4];// 单一模式：最后启动的一页跟着恢复、暂停
		// mResumed is the private Activity field that tracks whether the page is resumed.
		assertTrue((Boolean) ReflectionHelpers.getField(shown, "mResumed"));
		c.pause();
		assertFalse((Boolean) ReflectionHelpers.getField(shown, "mResumed"));
		c.resume();
		assertTrue((Boolean) ReflectionHelpers.getField(shown, "mResumed"));
		// Destroying the host must destroy all five pages, not only the shown one.
		c.pause().stop().destroy();
		for (Activity page : each) {
			assertTrue(page.getClass().getSimpleName(), page.isDestroyed());
		}
	}

	@Test
	public void indexMainActivityOpensOnTheSettingsPage() {
		IndexMainActivity main = open(IndexMainActivity.class);
		ViewPager pager = main.findViewById(R.id.index_viewpager);
		// This activity opens on page 0, the settings page, unlike IndexActivity and IndexTab.
		assertEquals(0, pager.getCurrentItem());
		View back = pager.findViewById(R.id.set_function_back);
		assertNotNull(back);
		back.performClick();// 只有“返回”接上了：翻到第二页（我的资料）
		assertEquals(1, pager.getCurrentItem());
	}

	// ---------------------------------------------------------------- helpers

	private <T extends Activity> T open(Class<T> c) {
		// setup() runs create, start and resume and makes the activity visible.
		return Robolectric.buildActivity(c).setup().get();
	}

	/**
	 * Fails unless the last started activity is c, then builds c from the started intent so its
	 * extras carry over.
	 */
	static <T extends Activity> T follow(Activity from, Class<T> c) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(c, next).setup().get();
	}

	static MomentAdapter tiles(GridView grid) {
		// The grid adapter is wrapped, for example for headers, and the wrapped adapter is the
		// MomentAdapter.
		return (MomentAdapter) ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
	}

	/** 更新提示框：检查文字，点“更新”，返回启动的服务 */
	private Intent acceptUpdate() {
		// The confirm button of the update popup must read as the update action before it is
		// clicked.
		assertEquals("更新", text(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.back_ok));
		confirm("发现新版本,建议(在连接wifi的情况下)立即更新使用.");
		assertEquals("已转至后台下载", ShadowToast.getTextOfLatestToast());
		// The update service is started on the application, so its shadow holds the intent.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		return service;
	}

	/** 服务器发布新版本，返回原先提供的版本 */
	private static String offerVersion(String v) throws Exception {
		String url = "api/appversion/android.php?appflag=1";
		// A GET with no fields reads the version the server currently offers.
		String before = call(url).getString("version");
		// The POST with op=publish changes it, and the server must echo back the new value.
		assertEquals(v, call(url + "&op=publish", "version", v).getString("version"));
		return before;
	}

	private static byte[] download(String url) throws Exception {
		// Reads the whole response into memory; an APK-sized body fits easily.
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			in.transferTo(bo);
			return bo.toByteArray();
		}
	}
}
