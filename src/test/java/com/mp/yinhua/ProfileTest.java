/*
 * Robolectric tests for the notice list, a user's own and other users' pages, a person's moments
 * list, and the profile and avatar editor. Each test first builds state through the statically
 * imported helpers such as user, as, moment, collection and call. It then opens an activity, calls
 * settle before reading views, and drives clicks, long presses and activity results by hand.
 * CommonUtil.SERVER_IP is a static shared by every test, so any test that points it at
 * closedServer() puts the saved value back in a finally block. Otherwise later tests would fail to
 * connect.
 */
package com.mp.yinhua;

import static com.mp.yinhua.SettingsTest.follow;
import static com.mp.yinhua.Stub.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.mp.yinhua.fragment.CreateCollection;
import com.mp.yinhua.fragment.CreateMoment;
import com.mp.yinhua.fragment.MomentDetail;
import com.mp.yinhua.fragment.My;
import com.mp.yinhua.fragment.MyNotice;
import com.mp.yinhua.fragment.Other;
import com.mp.yinhua.fragment.OtherDetail;
import com.mp.yinhua.fragment.Set;
import com.mp.yinhua.page.IndexFindDetail;
import com.mp.yinhua.page.IndexMy;
import com.mp.yinhua.page.MyMoment;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.ImagePagerActivity;
import com.mp.yinhua.utils.MyApplication;

/** 通知、我的/他人的主页、某人的瞬间、编辑资料与头像 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Set before every test; used to build intents, as the cache directory for test images, for
	 * its cookie store and to find the latest popup window.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		trackTasks();
	}

	/**
	 * User B does six different things that concern user A, so A should see exactly one notice of
	 * each type.
	 */
	@Test
	public void noticesShowTheTextOfEachTypeAndOpenWhatTheyAreAbout() throws Exception {
		// 乙对甲做六件事，甲收到六种提醒
		Who a = user("甲");
		String tid = moment("", "甲的瞬间");
		String myComment = comment(tid, "", "我先说两句");
		String ctA = collection("甲的记录集", "", "1");
		Who b = user("乙");
		String ctB = collection("乙的记录集", "", "1");
		// B joins A's collection here, which gives A the collectnewfollow notice, and B's next
		// moment posted in it gives collectnewthread.
		join(ctA);
		String tidB = moment(ctA, "乙的瞬间");
		comment(tid, "", "拍得好");
		comment(tid, myComment, "同意");
		call("forum.php?mod=threadlikecp&op=like&tid=" + tid + "&formhash=x&appflag=1");
		// A must first follow B's collection, because B's managefollowers call with targetlevel 1
		// can only promote an existing follower to admin.
		as(a);
		join(ctB);
		as(b);
		call("forum.php?mod=collection&action=view&op=managefollowers&ctid=" + ctB + "&manageuser=true&appflag=1",
				"targetlevel", "1", "muids_app", a.uid);
		// Switched back to A, because the notice list shows notices for the current user.
		as(a);

		MyNotice notice = open(MyNotice.class);
		settle();
		ListView list = notice.findViewById(R.id.my_notice_listview);
		Adapter rows = rows(list);
		// Checking the count matters because byType is keyed by type, so two rows of one type
		// would silently overwrite each other in the map.
		assertEquals(6, rows.getCount());
		Map<String, View> byType = new HashMap<>();
		for (int i = 0; i < rows.getCount(); i++)
			byType.put(((Map<?, ?>) rows.getItem(i)).get("type").toString(), rows.getView(i, null, list));
		assertEquals(b.name + " 评论了你记录的瞬间", text(byType.get("post"), R.id.my_notice_item_message));
		assertEquals(b.name + " 回复了你在 甲的瞬间 的回复", text(byType.get("postreply"), R.id.my_notice_item_message));
		assertEquals(b.name + " 喜欢了你记录的瞬间", text(byType.get("threadlike"), R.id.my_notice_item_message));
		assertEquals(b.name + " 加入了你的记录集 甲的记录集", text(byType.get("collectnewfollow"), R.id.my_notice_item_message));
		assertEquals(b.name + " 把您设置为记录集 乙的记录集 的管理员", text(byType.get("collectsetadmin"), R.id.my_notice_item_message));
		assertEquals(b.name + " 在记录集 甲的记录集 记录了新的瞬间", text(byType.get("collectnewthread"), R.id.my_notice_item_message));

		// 点一条：打开它说的瞬间 / 人 / 记录集，并去掉"新"的小点
		View like = byType.get("threadlike");
		// The new-marker is checked before and after the tap, because opening a notice should also
		// mark it read.
		assertEquals(View.VISIBLE, like.findViewById(R.id.my_notice_item_new).getVisibility());
		Intent open = tap(notice, like);
		assertEquals(MomentDetail.class.getName(), open.getComponent().getClassName());
		assertEquals(tid, open.getStringExtra("tid"));
		assertEquals("threadlike", open.getStringExtra("noticetype"));
		assertEquals(View.GONE, like.findViewById(R.id.my_notice_item_new).getVisibility());
		assertEquals(tidB, tap(notice, byType.get("collectnewthread")).getStringExtra("tid"));
		assertEquals(tid, tap(notice, byType.get("postreply")).getStringExtra("tid"));
		open = tap(notice, byType.get("collectnewfollow"));
		assertEquals(IndexMy.class.getName(), open.getComponent().getClassName());
		assertEquals(b.uid, open.getStringExtra("uid"));
		open = tap(notice, byType.get("collectsetadmin"));
		assertEquals(IndexFindDetail.class.getName(), open.getComponent().getClassName());
		assertEquals(ctB, open.getStringExtra("ctid"));
		// Tapping the avatar inside a row opens the sender's page rather than the moment the
		// notice is about.
		byType.get("post").findViewById(R.id.my_notice_item_photo).performClick();
		open = shadowOf(notice).getNextStartedActivity();
		assertEquals(IndexMy.class.getName(), open.getComponent().getClassName());
		assertEquals(b.uid, open.getStringExtra("uid"));
	}

	@Test
	public void longPressDeletesANoticeOnTheServer() throws Exception {
		Who a = user("甲");
		// likedByAnother leaves B as the current user, so this comment also comes from B, and A
		// ends up with two notices: a like and a newer comment.
		comment(likedByAnother(), "", "拍得好");
		as(a);
		MyNotice notice = open(MyNotice.class);
		settle();
		ListView list = notice.findViewById(R.id.my_notice_listview);
		assertEquals(2, rows(list).getCount());
		// Subtracting the first visible position from the header count gives the child index of
		// the first data row, which is the newest notice, the comment.
		list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).performLongClick();// 最新的：评论
		confirm("确定删除此条提醒？");
		// The count drops at once, before the server call settles, so the row is removed locally.
		assertEquals(1, rows(list).getCount());
		settle();
		// Reopening the screen reloads from the server, which proves the deletion reached the
		// server and not just the adapter.
		notice = open(MyNotice.class);
		settle();
		list = notice.findViewById(R.id.my_notice_listview);
		assertEquals(1, rows(list).getCount());
		assertEquals("threadlike", ((Map<?, ?>) rows(list).getItem(0)).get("type"));
	}

	/** 提醒页的请求没有回应：不停在加载中，之后还能下拉刷新 */
	@Test
	public void noticesStopLoadingWhenTheServerDoesNotAnswer() throws Exception {
		Who a = user("甲");
		likedByAnother();
		as(a);
		// The real address is saved so the finally block can restore it even if an assertion
		// fails.
		String server = CommonUtil.SERVER_IP;
		try {
			CommonUtil.SERVER_IP = closedServer();
			MyNotice lost = open(MyNotice.class);
			settle();
			// The progress view must be hidden after a failed request, or the screen would look as
			// if it were loading forever.
			assertEquals(View.GONE, lost.findViewById(R.id.my_notice_pro).getVisibility());
			CommonUtil.SERVER_IP = server;
			MyNotice notice = open(MyNotice.class);
			settle();
			ListView list = notice.findViewById(R.id.my_notice_listview);
			assertEquals(1, rows(list).getCount());
			// A pull-down against the closed server must not leave the list stuck mid-refresh, or
			// the next pull-down would be ignored.
			CommonUtil.SERVER_IP = closedServer();
			pullDown(list);
			settle();
			CommonUtil.SERVER_IP = server;
			Adapter before = rows(list);
			pullDown(list);
			settle();
			// An adapter with a new identity shows that the second pull-down really reloaded the
			// list.
			assertTrue(rows(list) != before);   // 又刷新了一次
			assertEquals(1, rows(list).getCount());
		} finally {
			CommonUtil.SERVER_IP = server;
		}
	}

	@Test
	public void aLongPressOnANoticeOnlyAsksToDeleteIt() throws Exception {
		Who a = user("甲");
		likedByAnother();
		as(a);
		MyNotice notice = open(MyNotice.class);
		settle();
		ListView list = notice.findViewById(R.id.my_notice_listview);
		View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		// performLongClick returns true only when the listener consumes the event, so lifting the
		// finger does not also count as a tap.
		assertTrue(row.performLongClick());   // 长按已处理：松手时不再当作点击去打开这条提醒
		assertEquals("确定删除此条提醒？", ((android.widget.TextView) popup().getContentView().findViewById(R.id.back_content)).getText().toString());
	}

	@Test
	public void unreadBadgeShowsUntilTheNoticesAreRead() throws Exception {
		Who a = user("甲");
		likedByAnother();
		as(a);
		IndexPage index = open(IndexPage.class);
		settle();
		View badge = index.findViewById(R.id.index_page_notice_new);
		assertEquals(View.VISIBLE, badge.getVisibility());
		IndexActivity old = open(IndexActivity.class);
		settle();
		assertEquals(View.VISIBLE, old.findViewById(R.id.my_notice_new).getVisibility());
		// The tab host keeps its pages in a private field named manager, and pages "B" and "C" are
		// looked up by those keys.
		LocalActivityManager pages = ReflectionHelpers.getField(openIndexTab(), "manager");
		assertEquals(View.VISIBLE, pages.getActivity("B").findViewById(R.id.my_notice_new).getVisibility());
		assertEquals(View.VISIBLE, pages.getActivity("C").findViewById(R.id.moment_list_new).getVisibility());
		// 点"提醒"标签：小红点消失，标签页读取提醒（Robolectric 的 TabHost 不启动标签页，按它的 Intent 打开）
		index.findViewById(R.id.index_page_notice).performClick();
		assertEquals(View.GONE, badge.getVisibility());
		// The tab click alone does not load the notices here, so MyNotice is built from the same
		// intent to fetch and mark the notices read.
		Robolectric.buildActivity(MyNotice.class, new Intent(index, MyNotice.class)).setup();
		settle();
		// 已读：再开各个首页都没有小红点
		index = open(IndexPage.class);
		settle();
		assertEquals(View.GONE, index.findViewById(R.id.index_page_notice_new).getVisibility());
		old = open(IndexActivity.class);
		settle();
		assertEquals(View.GONE, old.findViewById(R.id.my_notice_new).getVisibility());
		pages = ReflectionHelpers.getField(openIndexTab(), "manager");
		assertEquals(View.GONE, pages.getActivity("B").findViewById(R.id.my_notice_new).getVisibility());
		assertEquals(View.GONE, pages.getActivity("C").findViewById(R.id.moment_list_new).getVisibility());
	}

	@Test
	public void myPageShowsMyProfileCollectionsAndMyOwnControls() throws Exception {
		Who a = user("甲");
		moment("", "第一条");
		moment("", "第二条");
		collection("旅行", "", "1");
		IndexMy my = open(IndexMy.class);
		settle();
		assertEquals(a.name, text(my.findViewById(R.id.index_my_listview), R.id.index_my_header_name));
		String message = text(my.findViewById(R.id.index_my_listview), R.id.index_my_header_message);
		// The header reads as a yyyy-MM-dd date, four spaces, then the moment count, for example
		// "2024-01-05    2个瞬间" for two moments.
		assertTrue(message, message.matches("\\d{4}-\\d{2}-\\d{2}    2个瞬间"));
		ListView list = my.findViewById(R.id.index_my_listview);
		assertEquals("旅行", text(rows(list).getView(0, null, list), R.id.index_find_gridview_item1_name));
		// 自己的页面：设置、创建记录集、改头像
		assertEquals(View.VISIBLE, my.findViewById(R.id.index_my_set).getVisibility());
		assertEquals(View.VISIBLE, my.findViewById(R.id.index_my_header_create_collection).getVisibility());
		my.findViewById(R.id.index_my_set).performClick();
		assertEquals(Set.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
		my.findViewById(R.id.index_my_header_create_collection).performClick();
		Intent create = shadowOf(my).getNextStartedActivityForResult().intent;
		assertEquals(CreateCollection.class.getName(), create.getComponent().getClassName());
		// The second collection is made on the server before result 111 comes back, so the reload
		// it triggers should find two.
		collection("美食", "", "1");
		shadowOf(my).receiveResult(create, 111, new Intent());
		settle();
		assertEquals(2, collections(list));
		// 记录集在它的页面里被改名后，这一格跟着改
		rows(list).getView(0, null, list).findViewById(R.id.index_my_item_layout1).performClick();
		Intent coll = shadowOf(my).getNextStartedActivityForResult().intent;
		assertEquals(IndexFindDetail.class.getName(), coll.getComponent().getClassName());
		// Result 444 with update "1" and a title renames the cell from the extras alone, which is
		// why the check runs with no settle.
		shadowOf(my).receiveResult(coll, 444, new Intent().putExtra("delete", "0").putExtra("update", "1").putExtra("title", "远方"));
		assertEquals("远方", text(rows(list).getView(0, null, list), R.id.index_find_gridview_item1_name));
		my.findViewById(R.id.index_my_header_photo).performClick();
		assertEquals(MyInfoEdit.class.getName(), shadowOf(my).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// 瞬间数 → 我的瞬间
		my.findViewById(R.id.index_my_header_message).performClick();
		MyMoment moments = follow(my, MyMoment.class);
		settle();
		// The title depends on whose moments are shown: "我的瞬间" for yourself, and the name plus
		// "的瞬间" for others, as the other-user test shows.
		assertEquals("我的瞬间", text(moments, R.id.index_page_main_title));
		assertEquals(2, rows(moments.findViewById(R.id.index_page_main_listview)).getCount());
		moments.findViewById(R.id.index_page_main_create).performClick();
		assertEquals(CreateMoment.class.getName(), shadowOf(moments).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void myPageLoadsMoreCollectionsAtTheBottom() throws Exception {
		user("多");
		// Twelve collections against a first page of ten, so exactly two are left for the
		// load-more step.
		for (int i = 0; i < 12; i++) collection("集" + i, "", "1");
		IndexMy my = open(IndexMy.class);
		settle();
		ListView list = my.findViewById(R.id.index_my_listview);
		assertEquals(10, collections(list));
		// Reports that every item is visible, so the list counts as scrolled to the bottom.
		my.onScroll(list, 0, list.getCount(), list.getCount());
		// The switch to idle is what starts loading the next page, so both calls are needed.
		my.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
		assertEquals(12, collections(list));
	}

	@Test
	public void myMomentsWithoutTheServerStopLoading() throws Exception {
		user("断");
		String server = CommonUtil.SERVER_IP;
		// Pointing the server at a closed address makes the request fail with a connection error.
		CommonUtil.SERVER_IP = closedServer();
		try {
			MyMoment moments = open(MyMoment.class);
			settle();
			assertEquals("网络连接失败，请稍后重试", ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, moments.findViewById(R.id.index_page_main_pro).getVisibility());
		} finally {
			CommonUtil.SERVER_IP = server;
		}
	}

	@Test
	public void anotherUsersPageShowsNoEditControls() throws Exception {
		Who b = user("乙");
		moment("", "乙的瞬间");
		collection("乙的公开集", "", "1");
		// The last argument "0" marks this collection private, so A, who is not its owner, should
		// not see it.
		collection("乙的私密集", "", "0");
		user("甲");
		// Passing another user's uid and name makes the page read-only, with no settings, edit or
		// create buttons.
		IndexMy page = open(IndexMy.class, new Intent(app, IndexMy.class).putExtra("uid", b.uid).putExtra("username", b.name));
		settle();
		ListView list = page.findViewById(R.id.index_my_listview);
		assertEquals(b.name, text(list, R.id.index_my_header_name));
		assertTrue(text(list, R.id.index_my_header_message).endsWith("    1个瞬间"));
		assertEquals(1, collections(list));// 只看得到公开的
		assertEquals(View.GONE, page.findViewById(R.id.index_my_set).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.index_my_header_set).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.index_my_header_create_collection).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.index_my_back).getVisibility());
		// 头像只能看大图
		page.findViewById(R.id.index_my_header_photo).performClick();
		Intent photo = shadowOf(page).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), photo.getComponent().getClassName());
		// The viewer gets a single-element array holding the big-size avatar URL for that uid.
		assertArrayEquals(new String[] { CommonUtil.getImageUrl(b.uid, "big") }, photo.getStringArrayExtra(ImagePagerActivity.EXTRA_IMAGE_URLS));
		page.findViewById(R.id.index_my_header_message).performClick();
		MyMoment moments = follow(page, MyMoment.class);
		settle();
		assertEquals(b.name + "的瞬间", text(moments, R.id.index_page_main_title));
		assertEquals(1, rows(moments.findViewById(R.id.index_page_main_listview)).getCount());
	}

	@Test
	public void otherAndOtherDetailShowTheUsersIntro() throws Exception {
		Who b = user("乙");
		// Posts B's bio through the profile form while B is the current user.
		call("home.php?mod=spacecp&ac=profile&op=base&appflag=1", "bio", "爱好摄影", "profilesubmit", "true");
		user("甲");
		Other other = open(Other.class, new Intent(app, Other.class).putExtra("uid", b.uid).putExtra("username", b.name));
		settle();
		assertEquals(b.name, text(other, R.id.other_name));
		assertEquals("爱好摄影", text(other, R.id.other_info_text));
		other.findViewById(R.id.other_info).performClick();
		OtherDetail detail = follow(other, OtherDetail.class);
		settle();
		assertEquals(b.name, text(detail, R.id.other_detail_name));
		assertEquals("爱好摄影", text(detail, R.id.other_detail_info));
		other.findViewById(R.id.other_photo).performClick();
		assertEquals(ImagePagerActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editMyNameAndIntroFromEachCaller() throws Exception {
		Who b = user("乙");
		Who a = user("甲");
		// IndexTab 的"我"页：名字、服务器上的简介；提醒入口
		IndexTab tab = openIndexTab();
		LocalActivityManager pages = ReflectionHelpers.getField(tab, "manager");
		My my = (My) pages.getActivity("B");
		assertEquals(a.name, text(my, R.id.my_name));
		my.findViewById(R.id.my_notice).performClick();
		assertEquals(MyNotice.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
		// 改资料经由 IndexTab 打开，结果 333 由它转给"我"页
		my.findViewById(R.id.my_info).performClick();
		// The editor is started for a result by the tab host, not by the My page, so the tab host
		// must hand result 333 on to the page.
		Intent request = shadowOf(tab).getNextStartedActivityForResult().intent;
		MyInfoEdit edit = openFor(tab, request, MyInfoEdit.class);
		assertEquals(a.name, ((EditText) edit.findViewById(R.id.my_info_edit_name)).getText().toString());
		// A name of only spaces is refused on the client with a toast and no server call.
		type(edit, R.id.my_info_edit_name, "  ");
		edit.findViewById(R.id.my_info_edit_save).performClick();
		assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
		// Another user's name is refused by the server, and the editor stays open so the user can
		// fix it.
		type(edit, R.id.my_info_edit_name, b.name);
		edit.findViewById(R.id.my_info_edit_save).performClick();
		settle();
		assertEquals("该用户名已被注册", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		String newName = a.name + "新";
		type(edit, R.id.my_info_edit_name, newName);
		type(edit, R.id.my_info_edit_info, "喜欢拍照");
		edit.findViewById(R.id.my_info_edit_save).performClick();
		settle();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		// The result code depends on the caller: 333 when started from IndexTab, and 111 from
		// IndexActivity, as checked further down.
		assertEquals(333, shadowOf(edit).getResultCode());
		shadowOf(tab).receiveResult(request, 333, shadowOf(edit).getResultIntent());
		assertEquals("喜欢拍照", text(my, R.id.my_info_text));
		// The saved name is also written to preferences under "username".
		assertEquals(newName, prefs().getString("username", ""));

		// 旧首页 IndexActivity 要结果码 111；再打开时资料来自服务器
		IndexActivity old = open(IndexActivity.class);
		settle();
		assertEquals("喜欢拍照", text(old, R.id.my_info_text));
		old.findViewById(R.id.my_info).performClick();
		request = shadowOf(old).getNextStartedActivityForResult().intent;
		// openFor sets IndexActivity as the caller, which is how the editor knows to answer with
		// 111.
		edit = openFor(old, request, MyInfoEdit.class);
		assertEquals(newName, ((EditText) edit.findViewById(R.id.my_info_edit_name)).getText().toString());
		assertEquals("喜欢拍照", ((EditText) edit.findViewById(R.id.my_info_edit_info)).getText().toString());
		type(edit, R.id.my_info_edit_info, "更喜欢旅行");
		edit.findViewById(R.id.my_info_edit_save).performClick();
		settle();
		assertEquals(111, shadowOf(edit).getResultCode());
		shadowOf(old).receiveResult(request, 111, shadowOf(edit).getResultIntent());
		assertEquals("更喜欢旅行", text(old, R.id.my_info_text));
	}

	@Test
	public void newAvatarAppearsAtTheSameAvatarUrl() throws Exception {
		Who a = user("甲");
		String url = CommonUtil.getImageUrl(a.uid, "big");
		IndexMy my = open(IndexMy.class);
		settle();
		ImageView header = my.findViewById(R.id.index_my_listview).findViewById(R.id.index_my_header_photo);
		// The default avatar is 64 pixels wide, and waitFor polls until the header image has
		// loaded.
		Stub.waitFor(() -> width(header) == 64);// 默认头像
		header.performClick();
		Intent request = shadowOf(my).getNextStartedActivityForResult().intent;
		MyInfoEdit edit = openFor(my, request, MyInfoEdit.class);
		changeAvatar(edit, 40);
		assertEquals("头像上传成功", ShadowToast.getTextOfLatestToast());
		// The avatar URL is the same before and after, so only the served bytes change, from 64 to
		// 40 pixels wide.
		assertEquals(40, servedWidth(url));// 同一个地址现在给出新头像
		edit.findViewById(R.id.my_info_edit_back).performClick();
		// Going back after a successful upload still returns 333, which tells the caller to reload
		// the header.
		assertEquals(333, shadowOf(edit).getResultCode());
		shadowOf(my).receiveResult(request, 333, shadowOf(edit).getResultIntent());
		settle();
		Stub.waitFor(() -> width(header) == 40);
	}

	@Test
	public void avatarUploadRefusedByTheServerIsReportedAsFailed() throws Exception {
		Who a = user("甲");
		MyInfoEdit edit = open(MyInfoEdit.class);
		settle();
		((MyApplication) app).getCookies().clear();// 登录已失效
		changeAvatar(edit, 40);
		assertEquals("头像上传失败", ShadowToast.getTextOfLatestToast());
		assertEquals(64, servedWidth(CommonUtil.getImageUrl(a.uid, "big")));// 还是默认头像
		edit.findViewById(R.id.my_info_edit_back).performClick();
		// No change was saved, so back returns RESULT_CANCELED and the caller does nothing.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
	}

	// ---------------------------------------------------------------- helpers

	/** 当前用户发一条瞬间，再换一个新用户“乙”赞它；返回 tid */
	private static String likedByAnother() throws Exception {
		// The moment is posted as whoever is current. Afterwards B stays current, so callers
		// switch back with as(a).
		String tid = moment("", "甲的瞬间");
		user("乙");
		call("forum.php?mod=threadlikecp&op=like&tid=" + tid + "&formhash=x&appflag=1");
		return tid;
	}

	/** 改资料页：点头像 → 相册选一张 → 系统裁剪成 size×size → 上传 */
	private void changeAvatar(MyInfoEdit edit, int size) throws Exception {
		// Opens the photo popup, then taps the album choice in the latest popup window.
		edit.findViewById(R.id.my_info_edit_photo).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.upload_photo_pop_album).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picked = new File(app.getCacheDir(), "picked.jpg");
		// A 300×200 image, which the crop step below is meant to turn into a square.
		jpeg(picked, 300, 200, 0xff3eafe5);
		// A file: URI stands in for the picked gallery item.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop intent names the file it expects the cropper to write through EXTRA_OUTPUT.
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(out.getPath()), size, size, 0xff3eafe5);// 系统裁剪写出的结果
		// The data is null because the cropped image is read from the output file and not from the
		// result intent.
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
		settle();
	}

	/** 头像地址上现在给出的图片宽度 */
	private static int servedWidth(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// BitmapFactory.decodeStream returns null when the bytes are not an image, so getWidth
			// would then throw NullPointerException.
			return BitmapFactory.decodeStream(in).getWidth();
		}
	}

	/** 回到列表顶部，手指往下拉再松开（下拉刷新） */
	private static void pullDown(ListView list) {
		list.setSelection(0);
		// Gives the list a real 480×800 size so that touch coordinates land inside it.
		list.layout(0, 0, 480, 800);
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Nine moves from y=10 to y=810 in steps of 100 drag the finger 800 pixels, the full
		// height of the list.
		for (int y = 10; y <= 810; y += 100) list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 10, y, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 810, 0));
	}

	private <T extends Activity> T open(Class<T> c) {
		return open(c, new Intent(app, c));
	}

	private <T extends Activity> T open(Class<T> c, Intent intent) {
		// setup moves the activity through create, start and resume, so its views exist and it is
		// visible.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** 打开 from 为结果启动的界面（它知道是谁调用的），等它加载完 */
	private <T extends Activity> T openFor(Activity from, Intent request, Class<T> c) {
		assertEquals(c.getName(), request.getComponent().getClassName());
		ActivityController<T> next = Robolectric.buildActivity(c, request);
		// The caller is set before setup so that getCallingActivity already returns it during
		// onCreate.
		shadowOf(next.get()).setCallingActivity(from.getComponentName());
		next.setup();
		settle();
		return next.get();
	}

	/** 触摸一行通知，返回它打开的界面 */
	private static Intent tap(Activity notice, View row) {
		row.performClick();
		// getNextStartedActivity removes the intent it returns, so consecutive taps each get their
		// own, or null if the tap started nothing.
		return shadowOf(notice).getNextStartedActivity();
	}

	private static Adapter rows(ListView list) {
		// The cast holds only while the ListView wraps its adapter, for example because of a
		// header view.
		return ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** IndexMy 列表里记录集的个数（每行两个） */
	private static int collections(ListView list) {
		// Counts the collections themselves, not list rows, since each row holds two cells.
		return ((com.mp.yinhua.adapter.IndexMyAdapter) rows(list)).mList.size();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static int width(ImageView v) {
		// Returns -1 while the view shows nothing or a drawable that is not a bitmap, so waitFor
		// simply keeps polling.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
	}
}
