/*
 * Robolectric tests that drive the older account screens against the server that Stub.start brings
 * up: login, two registration flows, the profile page with its avatar, the collection list,
 * notices, settings and feedback. Each test opens an activity with open, acts through click, type
 * and clickInPopup, then checks toasts, shared preferences or the next started intent. It then
 * uses next or follow to assert or enter the screen the app launched. These screens pass state
 * through static fields of MyApplication and Bimp, so the fresh rule resets them before and after
 * every test.
 */
package com.mp.yinhua;

import static com.mp.yinhua.Stub.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.mp.yinhua.service.UpdateService;
import com.mp.yinhua.userinfo.AboutUsActivity;
import com.mp.yinhua.userinfo.FeedBackActivity;
import com.mp.yinhua.userinfo.Login;
import com.mp.yinhua.userinfo.MyPage;
import com.mp.yinhua.userinfo.Notice;
import com.mp.yinhua.userinfo.RegisterStepOne;
import com.mp.yinhua.userinfo.RegisterStepTwo;
import com.mp.yinhua.userinfo.RegisterUserinfo;
import com.mp.yinhua.userinfo.SetFunctionActivity;
import com.mp.yinhua.main.CollectList;
import com.mp.yinhua.main.MomentDetail;
import com.mp.yinhua.main.Moment;
import com.mp.yinhua.uploadimage.Bimp;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;

/** 旧版界面（userinfo.*）：登录、注册、个人主页与头像、提醒、设置、反馈、关于 */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

	/**
	 * Counter behind uniq, photoFile and the feedback text. It is seeded from nanoTime modulo
	 * 10000, so each run starts from a different value and new names and files do not collide with
	 * data an earlier run left on the server.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 10000));

	/**
	 * JUnit runs before() and after() of this rule around every test in the class, as built by
	 * oldStatics.
	 */
	@Rule
	public final ExternalResource fresh = oldStatics();

	// ------------------------------------------------------------ account, profile, notices, settings

	@Test
	public void loginSignsInAndOpensIndexActivity() throws Exception {
		// Fields of who are used below as the correct phone, uid and name that the server and
		// preferences must agree with.
		Who who = loggedOut("登录");

		// An empty submit is rejected locally with a toast, so the toast can be read
		// synchronously.
		Login login = open(Login.class, null);
		click(login, R.id.login_submit);
		assertEquals("手机号和密码不能为空", ShadowToast.getTextOfLatestToast());
		// Five digits fails the phone-format check before any request is made, which is why the
		// latest toast is read at once.
		type(login, R.id.login_phone, "12345");
		type(login, R.id.login_pass, "123456");
		click(login, R.id.login_submit);
		assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
		// A well-formed phone with the wrong password does reach the server, so the test waits for
		// the toast instead of reading it at once.
		type(login, R.id.login_phone, who.phone);
		type(login, R.id.login_pass, "654321");
		click(login, R.id.login_submit);
		waitToast("登录失败");

		type(login, R.id.login_pass, "123456");
		click(login, R.id.login_submit);
		waitToast("登录成功");
		// A successful login stores uid and username in the app preferences; both must match the
		// account the server holds.
		assertEquals(who.uid, prefs().getString("uid", ""));
		assertEquals(who.name, prefs().getString("username", ""));
		assertTrue(login.isFinishing());
		follow(login, IndexActivity.class);
		// Asking the server for the current session returns the same uid, which shows the session
		// was set on the server and not only in preferences.
		assertEquals(who.uid, call("member.php?mod=logging&action=login&appflag=1").getString("uid"));
	}

	@Test
	public void registerOneChecksCodeAndPasswordThenRegisters() throws Exception {
		// This older registration screen is referenced by its full name because it is not
		// imported.
		com.mp.yinhua.userinfo.RegisterOne one = open(com.mp.yinhua.userinfo.RegisterOne.class, null);
		idleTasks();
		String phone = Stub.newPhone();
		type(one, R.id.register_one_phone, phone);
		click(one, R.id.register_one_getcode);
		// Requesting a code immediately turns the button into a countdown that starts at 60s.
		assertEquals("60s", ((TextView) one.findViewById(R.id.register_one_getcode)).getText().toString());
		idleTasks();
		type(one, R.id.register_one_pass, "123456");
		click(one, R.id.register_one_next);
		// A password is already filled in here, so the rejection comes from the missing code.
		assertEquals("验证码有误", ShadowToast.getTextOfLatestToast());
		// sms looks up the code the server issued to this phone for registration.
		type(one, R.id.register_one_code, sms(phone, "register"));
		type(one, R.id.register_one_pass, "123");
		click(one, R.id.register_one_next);
		assertEquals("密码不得小于六位数", ShadowToast.getTextOfLatestToast());
		// Six letters pass, so the password check is on length and does not require digits.
		type(one, R.id.register_one_pass, "abcdef");
		click(one, R.id.register_one_next);

		RegisterUserinfo last = follow(one, RegisterUserinfo.class);
		String name = uniq("注册");
		type(last, R.id.register_three_name, name);
		click(last, R.id.register_three_submit);
		waitToast("注册成功");
		follow(last, IndexActivity.class);
		assertEquals(name, prefs().getString("username", ""));
		// 新账号可用手机号和上一步的密码登录
		JSONObject in = call("member.php?mod=logging&action=login&appflag=1", "username", phone, "password", "abcdef");
		assertEquals(prefs().getString("uid", ""), in.getString("uid"));
	}

	@Test
	public void registerStepsSendCodeAndRegisterWithAvatar() throws Exception {
		RegisterStepOne one = open(RegisterStepOne.class, null);
		// 2001 is too short to be a phone number and is rejected before step two opens.
		type(one, R.id.rso_edit, "2001");
		click(one, R.id.rso_next);
		assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
		String phone = Stub.newPhone();
		type(one, R.id.rso_edit, phone);
		click(one, R.id.rso_next);

		RegisterStepTwo two = follow(one, RegisterStepTwo.class);
		// Step two sends the SMS on its own when it opens, so the test waits for the success toast
		// before entering a code.
		waitToast("短信发送成功");
		click(two, R.id.rst_next);
		assertEquals("验证码有误", ShadowToast.getTextOfLatestToast());
		type(two, R.id.rst_code, sms(phone, "register"));
		click(two, R.id.rst_next);

		RegisterUserinfo last = follow(two, RegisterUserinfo.class);
		// The photo button opens a popup whose album item starts the picker; pickAndCrop then
		// feeds the picked and cropped image back.
		click(last, R.id.register_three_photo);
		Intent pick = clickInPopup(R.id.upload_photo_pop_album);
		pickAndCrop(last, pick);
		String name = uniq("步骤");
		type(last, R.id.register_three_name, name);
		// In this flow the password is set on the final screen, where five characters are refused
		// with the same message as on RegisterOne.
		type(last, R.id.register_three_pass, "12345");
		click(last, R.id.register_three_submit);
		assertEquals("密码不得小于六位数", ShadowToast.getTextOfLatestToast());
		type(last, R.id.register_three_pass, "123456");
		click(last, R.id.register_three_submit);
		waitToast("注册成功");
		follow(last, IndexActivity.class);
		// After registration the avatar must be downloadable as a JPEG from the middle-size image
		// URL of the new uid.
		assertTrue(isJpeg(download(CommonUtil.getImageUrl(prefs().getString("uid", ""), "middle"))));
	}

	@Test
	public void myPageShowsAnotherUsersMomentsAndCollections() throws Exception {
		Who author = user("主页");
		String cname = uniq("记录集");
		String ctid = collection(cname, "介绍", "1");
		String tid = moment(ctid, "主页上的瞬间");
		// Signing in as a second account makes the page a visit to someone else's profile, opened
		// through the otherUid and otherUname extras.
		user("访客");

		MyPage page = open(MyPage.class, new Intent().putExtra("otherUid", author.uid).putExtra("otherUname", author.name));
		idleTasks();
		assertEquals(author.name, text(page, R.id.my_page_title));
		ListView list = (ListView) page.findViewById(R.id.my_page_listview);
		// The header counts the author's moments; with one moment posted it must end with the
		// one-moment suffix.
		assertTrue(text(header(list, R.id.my_page_header_moment), R.id.my_page_header_moment).endsWith("，1个瞬间  "));
		View card = row(list, 0);
		assertEquals("主页上的瞬间", text(card, R.id.my_page_item_message));
		assertEquals("记录集 ：" + cname, text(card, R.id.my_page_item_follow));
		// The like tap is sent in the background, so idleTasks runs before the count on the same
		// card view is read.
		card.findViewById(R.id.my_page_item_like_layout).performClick();
		idleTasks();
		assertEquals("1", text(card, R.id.my_page_item_like_count));
		card.performClick();
		// A card tap opens the moment detail by tid, while tapping its collection label opens that
		// collection by ctid.
		assertEquals(tid, next(page, MomentDetail.class).getStringExtra("tid"));
		card.findViewById(R.id.my_page_item_follow).performClick();
		assertEquals(ctid, next(page, Moment.class).getStringExtra("ctid"));

		// The collections header opens CollectList, titled with the owner's name, whose first row
		// leads to the same ctid.
		header(list, R.id.my_page_header_follow).performClick();
		CollectList collections = follow(page, CollectList.class);
		idleTasks();
		assertEquals(author.name + "的记录集", text(collections, R.id.cl_title));
		ListView cl = (ListView) collections.findViewById(R.id.cl_listview);
		assertEquals(cname, text(row(cl, 0), R.id.index_main_item_title));
		row(cl, 0).performClick();
		assertEquals(ctid, next(collections, Moment.class).getStringExtra("ctid"));
	}

	@Test
	public void collectListLoadsTheNextPageOnce() throws Exception {
		Who owner = user("多集");
		// Eleven collections fill the first page of ten and leave exactly one for the second page.
		for (int i = 1; i <= 11; i++) collection(uniq("集" + i + "-"), "", "1");
		user("看客");
		CollectList collections = open(CollectList.class, new Intent().putExtra("uid", owner.uid).putExtra("username", owner.name));
		idleTasks();
		ListView cl = (ListView) collections.findViewById(R.id.cl_listview);
		assertEquals(10, rows(cl).getCount());
		collections.onLoadMore();   // 滑到最后时列表的回调：加载下一页
		idleTasks();
		// Collecting the ctids in a set shows that load-more appended the eleventh collection once
		// and did not repeat rows from page one.
		java.util.Set<Object> ctids = new java.util.HashSet<Object>();
		for (int i = 0; i < rows(cl).getCount(); i++) ctids.add(((java.util.Map<?, ?>) rows(cl).getItem(i)).get("ctid"));
		assertEquals(11, rows(cl).getCount());
		assertEquals(11, ctids.size());
	}

	@Test
	public void myPageUploadsCroppedAvatar() throws Exception {
		String uid = user("头像").uid;
		// No extras, so the page shows the signed-in user's own profile.
		MyPage page = open(MyPage.class, null);
		idleTasks();
		// The version notice stays hidden because resetStatics sets localVersion to 1.
		assertEquals(View.GONE, page.findViewById(R.id.my_page_version_notice).getVisibility());
		ListView list = (ListView) page.findViewById(R.id.my_page_listview);
		header(list, R.id.my_page_header_photo).performClick();
		Intent pick = clickInPopup(R.id.native_image);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picker result is a file URI to a fresh album photo, which makes the page start the
		// system crop action for a result.
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile())));
		Intent crop = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result hands back a 200 by 200 bitmap in the data extra; the upload then runs
		// on a background task.
		shadowOf(page).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		idleTasks();   // 上传在后台进行
		assertTrue(isJpeg(download(CommonUtil.getImageUrl(uid, "middle"))));

		page.findViewById(R.id.my_page_set).performClick();
		follow(page, SetFunctionActivity.class);
	}

	@Test
	public void myPageMenuAndAMomentCommentedThenDeletedInItsDetail() throws Exception {
		user("我的");
		moment(collection(uniq("我的集"), "", "1"), "要删的瞬间");
		// Built through a controller so the test can later pause and resume the page as if the
		// user came back to it.
		ActivityController<MyPage> c = Robolectric.buildActivity(MyPage.class, new Intent(app(), MyPage.class)).setup();
		idleTasks();
		ListView list = (ListView) c.get().findViewById(R.id.my_page_listview);
		row(list, 0).findViewById(R.id.my_page_item_more).performClick();
		// For the user's own moment the more menu hides the report item.
		assertEquals(View.GONE, popup().getContentView().findViewById(R.id.moment_edit_report).getVisibility());
		popup().getContentView().findViewById(R.id.moment_edit_cancel).performClick();

		row(list, 0).performClick();
		MomentDetail detail = follow(c.get(), MomentDetail.class);
		click(detail, R.id.moment_detail_more);
		popup().getContentView().findViewById(R.id.moment_edit_delete).performClick();
		confirmDialog("确定要删除此瞬间吗？");
		waitToast("删除成功");
		// Sets the comment count a detail screen would leave behind, so the resume below must
		// handle it together with the deletion.
		MyApplication.commentCount = 1;   // 删前在详情里评论过（详情的评论只写回记录集页的卡片，这里直接记下评论数）
		// Pausing and resuming makes the page apply what the detail screen left in the statics;
		// the deleted card must be gone and the comment count must not land on another row.
		c.pause().resume();   // 回到列表：卡片去掉，评论数不再写到别的卡片上
		assertEquals(0, rows(list).getCount());
	}

	@Test
	public void noticeRefreshAndLoadMoreTogetherKeepEachTasksList() throws Exception {
		Who owner = user("并发");
		String tid = moment(collection(uniq("并发集"), "", "1"), "被评论的瞬间");
		Notice notice = open(Notice.class, null);
		idleTasks();
		user("评论者");
		// The comment comes from a second account, after which the session switches back to the
		// owner who receives the notice.
		comment(tid, "", "好看");
		as(owner);
		// 刷新和加载更多一起发起：两个任务的后台部分都做完后才显示结果
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long done = pool.getCompletedTaskCount() + 2;
		notice.onRefresh();
		notice.onLoadMore();
		while (pool.getCompletedTaskCount() < done) sleep(20);
		idleTasks();
		ListView list = (ListView) notice.findViewById(R.id.notice_listview);
		// With both results applied, the list must hold the single new notice once, not twice.
		assertEquals(1, rows(list).getCount());
		assertTrue(text(row(list, 0), R.id.notice_item_name).endsWith(" 评论了你记录的瞬间"));
	}

	@Test
	public void noticeListsNewNoticesAndOpensTheirScreens() throws Exception {
		Who owner = user("提醒");
		String cname = uniq("提醒集");
		String ctid = collection(cname, "", "1");
		String tid = moment(ctid, "被评论的瞬间");
		Who fan = user("粉丝");
		comment(tid, "", "好看");
		call("forum.php?mod=threadlikecp&op=like&tid=" + tid + "&appflag=1");
		join(ctid);
		as(owner);

		Notice notice = open(Notice.class, null);
		idleTasks();
		ListView list = (ListView) notice.findViewById(R.id.notice_listview);
		ListAdapter rows = rows(list);
		// Three notices arrive newest first: the join, then the like, then the comment.
		assertEquals(3, rows.getCount());
		assertEquals(fan.name + " 加入了你的记录集" + cname, text(row(list, 0), R.id.notice_item_name));
		assertEquals(fan.name + " 赞了你记录的瞬间", text(row(list, 1), R.id.notice_item_name));
		assertEquals(fan.name + " 评论了你记录的瞬间", text(row(list, 2), R.id.notice_item_name));
		row(list, 2).performClick();
		Intent detail = next(notice, MomentDetail.class);
		assertEquals(tid, detail.getStringExtra("tid"));
		// Opening the comment notice removes it from the list, leaving two rows.
		assertEquals(2, rows.getCount());
		row(list, 0).performClick();
		assertEquals(ctid, next(notice, Moment.class).getStringExtra("ctid"));
		// The avatar in a notice row opens the actor's profile, identified by the otherUname
		// extra.
		row(list, 0).findViewById(R.id.notice_item_photo).performClick();
		assertEquals(fan.name, next(notice, MyPage.class).getStringExtra("otherUname"));
	}

	@Test
	public void setFunctionClearsImageCacheKeepingLogin() throws Exception {
		String uid = user("缓存").uid;
		File cache = new File(android.os.Environment.getExternalStorageDirectory() + "/yinhua/ImgCach");
		cache.mkdirs();
		// 2048 bytes in the image cache folder under external storage make the shown cache size
		// non-zero.
		Files.write(new File(cache, "a.jpg").toPath(), new byte[2048]);
		SetFunctionActivity set = open(SetFunctionActivity.class, null);
		assertFalse("0B".equals(text(set, R.id.cache)));
		click(set, R.id.set_cache);
		waitToast("清除成功！");
		assertEquals("0B", text(set, R.id.cache));
		assertFalse(new File(cache, "a.jpg").exists());
		// Clearing the cache keeps the login uid and the welcome preference's state value.
		assertEquals(uid, prefs().getString("uid", ""));
		assertEquals("true", app().getSharedPreferences("welcome", Context.MODE_PRIVATE).getString("state", ""));
		click(set, R.id.set_cache);
		// A second clear finds nothing and shows the empty-cache message instead.
		assertEquals("暂无缓存可清理", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setFunctionChecksVersionAndStartsUpdate() throws Exception {
		user("版本");
		SetFunctionActivity set = open(SetFunctionActivity.class, null);
		idleTasks();
		// With localVersion at 1 the new-version badge stays hidden and the version item reports
		// the app as up to date.
		assertEquals(View.GONE, set.findViewById(R.id.version_new).getVisibility());
		click(set, R.id.set_banben);
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

		// 旧的安装版本：服务器上的 version.txt 更新
		MyApplication.localVersion = 0;
		// Reopening the screen reruns the version check, which now sees a version newer than 0.
		set = open(SetFunctionActivity.class, null);
		idleTasks();
		assertEquals(View.VISIBLE, set.findViewById(R.id.version_new).getVisibility());
		click(set, R.id.set_banben);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("软件升级", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's handler is posted to the main looper, so it is idled before the
		// started service is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent update = shadowOf(app()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		assertEquals("com.mp.service.UpdateService", update.getAction());
	}

	@Test
	public void setFunctionSharesTheAppAndOpensAboutAndFeedback() throws Exception {
		user("分享");
		SetFunctionActivity set = open(SetFunctionActivity.class, null);
		click(set, R.id.set_share);
		// The share item yields a chooser intent; the actual send intent sits in its EXTRA_INTENT
		// extra and its text carries the download link.
		Intent chooser = clickInPopup(R.id.share_weixin);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://files.example/down/app"));

		click(set, R.id.set_aboutus);
		AboutUsActivity about = follow(set, AboutUsActivity.class);
		// The about screen shows the app version as 1.0.
		assertEquals("版本: 1.0", text(about, R.id.about_version));
		click(set, R.id.set_feedback);
		follow(set, FeedBackActivity.class);
	}

	@Test
	public void setFunctionLogsOutOnTheServer() throws Exception {
		user("退出");
		SetFunctionActivity set = open(SetFunctionActivity.class, null);
		assertEquals(View.VISIBLE, set.findViewById(R.id.set_my_loginout).getVisibility());
		click(set, R.id.set_my_loginout);
		confirmDialog("确定要退出登录？");
		assertEquals("退出成功！", ShadowToast.getTextOfLatestToast());
		idleTasks();
		assertEquals("", prefs().getString("uid", ""));
		// Logging out clears the uid and empties the cookie file in the app's files directory.
		assertEquals("", new String(Files.readAllBytes(new File(app().getFilesDir(), "cookie.txt").toPath())));
		assertEquals(View.GONE, set.findViewById(R.id.set_my_loginout).getVisibility());
		// The server now reports uid 0 for the session, so the logout reached the server too.
		assertEquals("0", call("member.php?mod=logging&action=login&appflag=1").getString("uid"));
	}

	@Test
	public void feedBackIsSubmitted() throws Exception {
		String uid = user("反馈").uid;
		FeedBackActivity fb = open(FeedBackActivity.class, null);
		click(fb, R.id.feedback_sub);
		assertEquals("请输入反馈内容进行提交！", ShadowToast.getTextOfLatestToast());
		String content = "旧版反馈" + SEQ.incrementAndGet();
		type(fb, R.id.feedback_mes, content);
		type(fb, R.id.feedback_email, "qq123");
		// 服务器连不上：不说提交成功，留在本页，写的内容还在
		JSONParser jp = ReflectionHelpers.getField(fb, "jp");
		ReflectionHelpers.setField(fb, "jp", OldMomentsTest.failingAt("do=feedback"));
		click(fb, R.id.feedback_sub);
		waitToast("网络连接失败，请稍后重试");
		// On a failed submit the screen stays open and the typed feedback is still in its field.
		assertFalse(fb.isFinishing());
		assertEquals(content, text(fb, R.id.feedback_mes));
		ReflectionHelpers.setField(fb, "jp", jp);
		click(fb, R.id.feedback_sub);
		waitToast("提交成功！");
		assertTrue(fb.isFinishing());
		// The server log line proves the second submit reached the server with the right uid and
		// content.
		assertTrue(serverLog().contains("feedback from uid " + uid + ": " + content));
	}

	// ------------------------------------------------------------ helpers

	/** 每个测试：服务器替身在跑，旧版界面留在静态字段里的状态前后都清空 */
	static ExternalResource oldStatics() {
		return new ExternalResource() {
			@Override
			protected void before() {
				// The server is started before the statics are reset, so every test begins with a
				// running server and clean state.
				Stub.start();
				resetStatics();
			}

			@Override
			protected void after() {
				// Resetting again afterwards keeps one test's leftovers out of the next test class
				// as well.
				resetStatics();
			}
		};
	}

	/**
	 * Puts every static the old screens use back to its starting value: -1 or "-1" for positions,
	 * counts and tid, false for flags, and 1 for localVersion. Bimp.clear also empties the shared
	 * image selection.
	 */
	static void resetStatics() {
		MyApplication.clickPosition = -1;
		MyApplication.clickisLiked = "-1";
		MyApplication.clickCount = -1;
		MyApplication.commentCount = -1;
		MyApplication.detailDetele = false;
		MyApplication.myPageRefere = false;
		MyApplication.refereState = false;
		MyApplication.isList = false;
		MyApplication.collectRefere = false;
		MyApplication.collectDelete = false;
		MyApplication.collectPosition = -1;
		MyApplication.mapState = false;
		MyApplication.toMoment = false;
		MyApplication.tid = "-1";
		MyApplication.localVersion = 1;
		Bimp.clear();
	}

	static String uniq(String base) {
		// Appends the next SEQ value and the last five digits of the clock; for example base A
		// with counter 5001 at a time ending in 12345 gives A500112345.
		return base + SEQ.incrementAndGet() + (System.currentTimeMillis() % 100000);
	}

	static <T extends Activity> T open(Class<T> c, Intent intent) {
		// The caller's intent is copied before setClass, so the intent returned by next stays
		// unchanged.
		Intent i = intent == null ? new Intent() : new Intent(intent);
		i.setClass(app(), c);
		// setup runs create, start and resume; only the activity is returned and its controller is
		// dropped.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** 下一个被启动的界面必须是 c，返回它的 Intent */
	static Intent next(Activity from, Class<?> c) {
		// Pops the next intent this activity started, so each started screen can be checked once
		// and in order.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), i);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/** 像应用那样进入下一个界面 */
	static <T extends Activity> T follow(Activity from, Class<T> c) {
		// Opens the target with the same intent the app used, so its extras arrive, then lets
		// background loads finish.
		T t = open(c, next(from, c));
		idleTasks();
		return t;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs handlers the click posted to the main looper before the caller reads toasts or
		// views.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** 旧版的确认对话框问的是 question，点“确定” */
	static void confirmDialog(String question) {
		// The old confirm dialogs use a custom layout with the question in exit_message and the
		// confirm button at my_list_detail_detele_ok.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(question, ((TextView) d.findViewById(R.id.exit_message)).getText().toString());
		d.findViewById(R.id.my_list_detail_detele_ok).performClick();
	}

	/** 点击当前弹出菜单里的一项，返回因此启动的 Intent（没有则为 null） */
	static Intent clickInPopup(int id) {
		PopupWindow pop = popup();
		assertNotNull("no popup", pop);
		pop.getContentView().findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Started activities are read from the application shadow, since a popup item may start
		// them through any context; the result is null when nothing was started.
		return shadowOf(app()).getNextStartedActivity();
	}

	/** 相册里的一张照片 */
	static File photoFile() throws Exception {
		// Each call creates a new numbered file in the cache directory, so repeated picks do not
		// reuse one path.
		return jpeg(new File(app().getCacheDir(), "album" + SEQ.incrementAndGet() + ".jpg"), 64, 48, 0xff3eafe5);
	}

	/** 从相册选图，再交给系统裁剪（CropHelper 的两步） */
	static void pickAndCrop(Activity a, Intent pick) throws Exception {
		assertNotNull(pick);
		// The picker result is a file URI; the screen must answer it by starting the crop action.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile())));
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// Here the crop result carries no extras.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
	}

	static boolean isJpeg(byte[] b) {
		// A JPEG starts with the bytes 0xFF 0xD8; requiring more than two bytes returns false for
		// empty or tiny downloads instead of failing on the index.
		return b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
	}
}
