/*
 * Robolectric end-to-end tests of the collection feature. Each test switches between accounts with
 * Stub's user/as and seeds data through direct server calls. It then opens activities from the
 * intents the app itself started and clicks real views. Results are handed back with
 * receiveResult, the way the framework delivers onActivityResult. Assertions check toasts, view
 * visibility and tags, list rows, and the result codes and extras passed between screens (111,
 * 444, 22). Helpers open and settle activities, count data rows around headers, drive the member
 * popup, fake a crop result, and paint a QR bitmap into an NV21 camera frame.
 */
package com.mp.yinhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mp.yinhua.Stub.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ContentResolver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.mp.yinhua.adapter.IndexMyAdapter;
import com.mp.yinhua.adapter.MomentAdapter;
import com.mp.yinhua.fragment.AddCollection;
import com.mp.yinhua.fragment.CollectionList;
import com.mp.yinhua.fragment.CollectionMoment;
import com.mp.yinhua.fragment.CollectionSet;
import com.mp.yinhua.fragment.CreateCollection;
import com.mp.yinhua.fragment.CreateMoment;
import com.mp.yinhua.fragment.InviteOther;
import com.mp.yinhua.fragment.Members;
import com.mp.yinhua.page.IndexFindDetail;
import com.mp.yinhua.page.IndexMy;
import com.mp.yinhua.qrcode.MipcaActivityCapture;
import com.mp.yinhua.utils.CommonUtil;

/** 记录集：创建、查看、设置、邀请码与扫码加入、成员、我的记录集 */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

	@Before
	public void setUp() {
		// The network-failure test calls trackTasks() again in its finally block, after replacing
		// the AsyncTask executor, so that test leaves the same setup behind.
		trackTasks();
	}

	/** 在"我的"页创建记录集（空标题提示、私密开关），返回后列表里有它 */
	@Test
	public void createFromMyPageShowsItInMyList() throws Exception {
		user("建");
		IndexMy my = open(IndexMy.class, null);
		ListView list = my.findViewById(R.id.index_my_listview);
		// Adapter position 0 is the header that holds the create button. Data rows start at
		// position 1, which is why the new collection is read back from row 1.
		list.getAdapter().getView(0, null, list).findViewById(R.id.index_my_header_create_collection).performClick();
		IntentForResult create = shadowOf(my).getNextStartedActivityForResult();
		// 111 is the request code used for creation. The same value comes back as
		// CreateCollection's result code, and it is handed to the My page below.
		assertEquals(111, create.requestCode);
		CreateCollection cc = open(CreateCollection.class, create.intent);
		// With the title still empty, the submit is rejected with a toast; the real title is set
		// afterwards.
		cc.findViewById(R.id.create_collection_submit).performClick();
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		String title = "周末" + SEQ.incrementAndGet();
		((EditText) cc.findViewById(R.id.create_collection_edit)).setText(title);
		// The switch starts public, and this one click makes the collection private. That is what
		// blocks the invite-code join at the end of the test.
		cc.findViewById(R.id.create_collection_power).performClick();// 公开 → 私密
		cc.findViewById(R.id.create_collection_submit).performClick();
		settle();
		assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
		assertTrue(cc.isFinishing());
		assertEquals(111, shadowOf(cc).getResultCode());
		shadowOf(my).receiveResult(create.intent, 111, shadowOf(cc).getResultIntent());
		settle();
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(title, text(row, R.id.index_find_gridview_item1_name));
		// A brand-new collection has no moments and one member, its creator.
		assertEquals("0个瞬间·1个成员", text(row, R.id.index_find_gridview_item1_count));
		// Each row holds two collection cells. With only one collection, the second cell is
		// INVISIBLE.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.index_my_item_layout2).getVisibility());
		// 私密：别人用邀请码也加入不了
		String code = call("misc.php?mod=collection_invitecode&op=getinvitecode&ctid=" + ctidOf(my, 0) + "&appflag=1").getString("invitecode");
		user("访");
		AddCollection add = open(AddCollection.class, null);
		enter(add, code);
		assertEquals("当前记录集权限为“私有”，不可加入", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	/** 记录集页按身份显示按钮（创建者：设置+发布；其他人：加入），加入后成为成员 */
	@Test
	public void collectionPageShowsButtonsByRoleAndJoins() throws Exception {
		user("主");
		String name = "猫" + SEQ.incrementAndGet();
		String ctid = collection(name, "", "1");
		moment(ctid, "第一条");
		moment(ctid, "第二条");
		IndexFindDetail d = detail(ctid);
		assertEquals(name, text(d, R.id.index_find_detail_title));
		ListView list = d.findViewById(R.id.index_find_detail_listview);
		// Two moments give two data rows once the header and footer are left out.
		assertEquals(2, dataRows(list));
		// As creator, the settings (more) and post (bottom) buttons show, and the join button is
		// GONE.
		assertEquals(View.VISIBLE, d.findViewById(R.id.index_find_detail_more).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.index_find_detail_bottom).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.index_find_detail_add).getVisibility());
		d.findViewById(R.id.index_find_detail_bottom).performClick();
		// The post button starts CreateMoment for a result, passing the collection's ctid and name
		// as extras.
		IntentForResult post = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(CreateMoment.class.getName(), post.intent.getComponent().getClassName());
		assertEquals(ctid, post.intent.getStringExtra("ctid"));
		assertEquals(name, post.intent.getStringExtra("name"));

		user("客");
		// For a user who is not a member, the same page shows the join button instead of settings.
		d = detail(ctid);
		assertEquals(2, dataRows((ListView) d.findViewById(R.id.index_find_detail_listview)));
		assertEquals(View.VISIBLE, d.findViewById(R.id.index_find_detail_add).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.index_find_detail_more).getVisibility());
		d.findViewById(R.id.index_find_detail_add).performClick();
		settle();
		// Joining swaps the buttons in place, without reopening the page.
		assertEquals(View.GONE, d.findViewById(R.id.index_find_detail_add).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.index_find_detail_more).getVisibility());
		// 服务器记下了：再打开时是成员
		d = detail(ctid);
		assertEquals(View.GONE, d.findViewById(R.id.index_find_detail_add).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.index_find_detail_bottom).getVisibility());
	}

	/** 记录集页的瞬间分页：先显示一页（10 条），滑到底加载下一页，最后一页之后不再加载 */
	@Test
	public void collectionMomentsArePaged() throws Exception {
		user("页");
		String ctid = collection("十二条" + SEQ.incrementAndGet(), "", "1");
		for (int i = 1; i <= 12; i++) moment(ctid, "第" + i + "条");
		IndexFindDetail d = detail(ctid);
		ListView list = d.findViewById(R.id.index_find_detail_listview);
		// Twelve moments exist, but the first page shows only ten.
		assertEquals(10, dataRows(list));
		// The ListView itself is the scroll listener. Calling onScroll with first item 0 and
		// visible count equal to the total count reports the last item on screen, which asks for
		// the next page.
		AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) list;// 列表滑到最后一项
		scroll.onScroll(list, 0, list.getCount(), list.getCount());
		settle();
		assertEquals(12, dataRows(list));
		// Moments come newest first. Page one shows items 12 down to 3, and page two adds 2 and 1,
		// so data row 11 (after the headers) is the first moment posted.
		assertEquals("第1条", ((java.util.Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount() + 11)).get("subject"));
		// Scrolling to the bottom again, after the last page, leaves the count at 12.
		scroll.onScroll(list, 0, list.getCount(), list.getCount());
		settle();
		assertEquals(12, dataRows(list));
	}

	/** 设置里的邀请好友显示邀请码和二维码，别人扫这个二维码加入，然后打开记录集 */
	@Test
	public void inviteCodeShownAsQrIsScannedToJoin() throws Exception {
		user("邀");
		String name = "旅行" + SEQ.incrementAndGet();
		String ctid = collection(name, "", "1");
		CollectionSet set = settings(ctid);
		set.findViewById(R.id.collection_set_invite).performClick();
		InviteOther invite = open(InviteOther.class, shadowOf(set).getNextStartedActivity());
		String shown = text(invite, R.id.invite_other_text);
		// The code follows a fixed label prefix and is six characters long.
		assertTrue(shown, shown.startsWith("邀请码 ："));
		String code = shown.substring("邀请码 ：".length());
		assertEquals(6, code.length());
		invite.findViewById(R.id.invite_other_copy).performClick();
		assertEquals("邀请码已复制", ShadowToast.getTextOfLatestToast());
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
		// The QR image is read from the ImageView's bitmap before switching users, so it can be
		// fed into the scanner below.
		Bitmap qr = ((BitmapDrawable) ((ImageView) invite.findViewById(R.id.invite_other_image)).getDrawable()).getBitmap();

		user("扫");
		AddCollection add = open(AddCollection.class, null);
		add.findViewById(R.id.add_collection_erweima).performClick();
		IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
		// The scan button starts the capture screen for a result with request code 1.
		assertEquals(1, scan.requestCode);
		MipcaActivityCapture capture = open(MipcaActivityCapture.class, scan.intent);
		// The capture activity's private camera field is read by reflection to get the preview
		// size. The synthetic frame is built at exactly that size.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame is delivered as a camera preview callback. Stub.waitFor then polls until the
		// capture activity finishes, instead of calling settle().
		shadowOf(camera).invokePreviewCallback(frame(qr, size.width, size.height));
		Stub.waitFor(capture::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		shadowOf(add).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		// Passing the capture result back fills the code into the edit box and shows a prompt to
		// press join.
		assertEquals(code, ((EditText) add.findViewById(R.id.add_collection_edit)).getText().toString());
		assertEquals("扫描成功，点击按钮加入", ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.add_collection_add).performClick();
		settle();
		assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
		// A successful join opens the collection page for that ctid.
		Intent opened = shadowOf(add).getNextStartedActivity();
		assertEquals(ctid, opened.getStringExtra("ctid"));
		IndexFindDetail d = open(IndexFindDetail.class, opened);
		assertEquals(name, text(d, R.id.index_find_detail_title));
		assertEquals(View.GONE, d.findViewById(R.id.index_find_detail_add).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.index_find_detail_more).getVisibility());
	}

	/** 规则：空邀请码、错误邀请码、创建者本人、重复加入 */
	@Test
	public void inviteCodeJoinFollowsTheServerRules() throws Exception {
		user("规");
		String ctid = collection("规则" + SEQ.incrementAndGet(), "", "1");
		String code = call("misc.php?mod=collection_invitecode&op=getinvitecode&ctid=" + ctid + "&appflag=1").getString("invitecode");
		AddCollection add = open(AddCollection.class, null);
		// An empty code is rejected with a toast.
		add.findViewById(R.id.add_collection_add).performClick();
		assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast());
		// A wrong code is rejected, and nothing is opened.
		enter(add, "0000");
		assertEquals("邀请码错误，请重新输入或扫描", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(add).getNextStartedActivity());
		enter(add, code);
		// The creator's own code is refused, but the collection page is still opened for them.
		assertEquals("记录集创建者本人不可加入", ShadowToast.getTextOfLatestToast());
		assertEquals(ctid, shadowOf(add).getNextStartedActivity().getStringExtra("ctid"));

		user("再");
		// The lowercased code is accepted, so the code is matched regardless of case.
		enter(add, code.toLowerCase());
		assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
		shadowOf(add).getNextStartedActivity();
		enter(add, code);
		// A repeat join is refused but still opens the page, which then shows the user as a
		// member.
		assertEquals("已加入，不可重复加入", ShadowToast.getTextOfLatestToast());
		IndexFindDetail d = open(IndexFindDetail.class, shadowOf(add).getNextStartedActivity());
		assertEquals(View.GONE, d.findViewById(R.id.index_find_detail_add).getVisibility());
	}

	/** 查邀请码或加入时没有回应（网络断了）：提示网络连接失败，等待框关掉，不打开记录集 */
	@Test
	public void inviteCodeJoinWithoutAnAnswerSaysNoNetwork() throws Exception {
		user("断");
		String ctid = collection("断网" + SEQ.incrementAndGet(), "", "1");
		String code = call("misc.php?mod=collection_invitecode&op=getinvitecode&ctid=" + ctid + "&appflag=1").getString("invitecode");
		user("连");
		AddCollection add = open(AddCollection.class, null);
		// The real address is saved so the finally block can restore it even when an assertion
		// fails.
		String server = CommonUtil.SERVER_IP, off = closedServer();
		try {
			CommonUtil.SERVER_IP = off;// 查邀请码没有回应
			enter(add, code);
			assertEquals("网络连接失败，请稍后重试", ShadowToast.getTextOfLatestToast());
			// The waiting dialog must be dismissed after the failure.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			CommonUtil.SERVER_IP = server;// 邀请码查到了，加入的请求没有回应
			// Counts AsyncTasks as they are submitted. The first one (the code lookup) runs
			// against the real server. The address is switched off just before the second one (the
			// join) is queued, so only the join fails.
			AtomicInteger started = new AtomicInteger();
			ShadowPausedAsyncTask.overrideExecutor(r -> {
				if (started.incrementAndGet() == 2) CommonUtil.SERVER_IP = off;
				// Tasks still run on the real thread pool, so the toast is awaited with waitToast
				// rather than checked after settle().
				AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
			});
			// Clearing toasts ensures the awaited toast is the new one, not the one left by the
			// first failure.
			ShadowToast.reset();
			add.findViewById(R.id.add_collection_add).performClick();
			waitToast("网络连接失败，请稍后重试");
			// Exactly two tasks ran: the lookup, then the join.
			assertEquals(2, started.get());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertNull(shadowOf(add).getNextStartedActivity());
		} finally {
			CommonUtil.SERVER_IP = server;
			trackTasks();
		}
	}

	/** 创建者在设置里改开关、名称、介绍和封面，完成后记录集页和"我的"列表跟着更新，服务器记下了 */
	@Test
	public void founderSettingsSaveSwitchNameDescriptionAndBanner() throws Exception {
		Who owner = user("设");
		String ctid = collection("花园" + SEQ.incrementAndGet(), "旧介绍", "1");
		// A second member makes the count read "2人". That member's view is checked at the end, and
		// as(owner) switches back before the settings are opened.
		Who member = user("员");
		join(ctid);
		as(owner);
		Route r = new Route();
		CollectionSet set = r.set;
		assertEquals("旧介绍", text(set, R.id.collection_set_desc));
		assertEquals(owner.name, text(set, R.id.collection_set_creater));
		assertEquals("2人", text(set, R.id.collection_set_name_count_text));
		assertEquals("删除记录集", text(set, R.id.collection_set_delete_text));
		// The tag on the post switch image holds its state, "1" on and "0" off. It is read again
		// after the settings are reopened.
		assertEquals("1", set.findViewById(R.id.collection_set_post_image_top).getTag());
		set.findViewById(R.id.collection_set_other_post).performClick();// 成员可发布：开 → 关
		settle();
		// 封面：相册选图 → 系统裁剪 → 裁好的图
		set.findViewById(R.id.collection_set_picture).performClick();
		// The album choice sits in a PopupWindow, which is reached through the application
		// shadow's latest popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.upload_photo_pop_album).performClick();
		IntentForResult pick = shadowOf(set).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/1" + SEQ.incrementAndGet());
		// The picked URI is forwarded to the system crop action. The crop result is a registered
		// fake URI whose stream is a real 100×100 JPEG.
		shadowOf(set).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = shadowOf(set).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picked, crop.intent.getData());
		shadowOf(set).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(cropped(100, 100)));
		EditText name = set.findViewById(R.id.collection_set_name);
		name.setText("");
		set.findViewById(R.id.collection_set_submit).performClick();
		// A blank name is rejected before saving, even with a new banner pending.
		assertEquals("请输入标题后点击完成", ShadowToast.getTextOfLatestToast());
		name.setText("新花园");
		((EditText) set.findViewById(R.id.collection_set_desc)).setText("新介绍");
		set.findViewById(R.id.collection_set_submit).performClick();
		settle();
		assertTrue(set.isFinishing());
		Intent saved = shadowOf(set).getResultIntent();
		// Result 444 with delete "0", update "1" and the new title tells the collection page what
		// changed.
		assertEquals(444, shadowOf(set).getResultCode());
		assertEquals("0", saved.getStringExtra("delete"));
		assertEquals("1", saved.getStringExtra("update"));
		assertEquals("新花园", saved.getStringExtra("title"));
		// 记录集页重新加载并把新名字交给"我的"页
		r.toDetail();
		settle();
		assertEquals("新花园", text(r.d, R.id.index_find_detail_title));
		assertEquals(444, shadowOf(r.d).getResultCode());
		r.toMy();
		assertEquals("新花园", text(r.list.getAdapter().getView(1, null, r.list), R.id.index_find_gridview_item1_name));
		// 再打开设置：服务器保存了开关和介绍；"我的"列表用上传的封面
		set = open(CollectionSet.class, r.setting.intent);
		assertEquals("新介绍", text(set, R.id.collection_set_desc));
		assertEquals("0", set.findViewById(R.id.collection_set_post_image_top).getTag());
		IndexMy again = open(IndexMy.class, null);
		ListView mine = again.findViewById(R.id.index_my_listview);
		String banner = ((java.util.Map<?, ?>) mine.getAdapter().getItem(1)).get("banner").toString();
		// The saved banner is a server URL under the collection attachment folder, ending in .jpg,
		// which shows the cropped image was uploaded.
		assertTrue(banner, banner.startsWith(CommonUtil.SERVER_IP + "data/attachment/collection/") && banner.endsWith(".jpg"));
		// 成员那边：不能再发布
		as(member);
		IndexFindDetail d = detail(ctid);
		assertEquals(View.VISIBLE, d.findViewById(R.id.index_find_detail_more).getVisibility());
		// After the switch was turned off, the member still sees settings but no post button.
		assertEquals(View.GONE, d.findViewById(R.id.index_find_detail_bottom).getVisibility());
	}

	/** 创建者删除记录集，记录集页和"我的"列表都去掉它，再打开提示已被删除 */
	@Test
	public void founderDeletesTheCollection() throws Exception {
		user("删");
		String ctid = collection("要删的" + SEQ.incrementAndGet(), "", "1");
		Route r = new Route();
		r.set.findViewById(R.id.collection_set_delete).performClick();
		// Both delete and quit go through a confirmation dialog, identified by its message.
		confirm("确定删除？");
		settle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertTrue(r.set.isFinishing());
		assertEquals("1", shadowOf(r.set).getResultIntent().getStringExtra("delete"));
		r.backWithoutIt();
		IndexFindDetail d = detail(ctid);
		// Reopening a deleted collection shows a toast and finishes at once. This holds for the
		// collection page and for the moment grid alike.
		assertEquals("该记录集已被删除", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isFinishing());
		CollectionMoment cm = open(CollectionMoment.class, new Intent(RuntimeEnvironment.getApplication(), CollectionMoment.class).putExtra("ctid", ctid));
		assertEquals("该记录集已被删除", ShadowToast.getTextOfLatestToast());
		assertTrue(cm.isFinishing());
	}

	/** 封面没有传上去时不算保存成功 */
	@Test
	public void bannerThatIsNotUploadedIsNotSaved() throws Exception {
		user("坏");
		String ctid = collection("封面" + SEQ.incrementAndGet(), "", "1");
		CollectionSet set = settings(ctid);
		// cropOf walks the album popup up to the crop request. Answering it with a cropped URI
		// marks the banner as changed, as shown by the bg view's tag "1".
		shadowOf(set).receiveResult(cropOf(set), Activity.RESULT_OK, new Intent().setData(cropped(100, 100)));
		assertEquals("1", set.findViewById(R.id.collection_set_bg).getTag());
		new File(Environment.getDataDirectory() + CommonUtil.UPDATA_PHOTO, "bg.jpg").delete();// 要上传的封面文件不在了
		set.findViewById(R.id.collection_set_submit).performClick();
		settle();
		// A banner that fails to upload keeps the page open with a failure toast, even though the
		// name and description are valid.
		assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
		assertFalse(set.isFinishing());
	}

	/** 成员的设置只有提醒开关、邀请（和成员列表）；改不了创建者的设置；退出后不再是成员 */
	@Test
	public void memberSeesOwnSettingsOnlyAndQuits() throws Exception {
		user("退");
		String ctid = collection("读书" + SEQ.incrementAndGet(), "", "1");
		// Still as the owner, pershowmember is set to 0 through a direct settings request, before
		// the member joins.
		call("forum.php?mod=collection&action=edit&op=setting&ctid=" + ctid + "&item=pershowmember&settingvalue=0&appflag=1", "settingsubmit", "1");
		user("员");
		join(ctid);
		Route r = new Route();
		CollectionSet set = r.set;
		assertEquals("退出记录集", text(set, R.id.collection_set_delete_text));
		// These five owner-only rows are GONE for a member; only the invite row stays visible.
		for (int id : new int[] { R.id.collection_set_invite_other, R.id.collection_set_other_post, R.id.collection_set_name_list,
				R.id.collection_set_invite_power, R.id.collection_set_name_count })
			assertEquals(View.GONE, set.findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, set.findViewById(R.id.collection_set_invite).getVisibility());
		set.findViewById(R.id.collection_set_notice).performClick();// 自己的提醒：开 → 关
		settle();
		// 成员直接发创建者的设置请求：服务器不理
		call("forum.php?mod=collection&action=edit&op=setting&ctid=" + ctid + "&item=perm&settingvalue=0&appflag=1", "settingsubmit", "1");
		// Reopening from the same intent reloads the server state. The member's own notice is off,
		// while the invite-power switch is still "1", so the member's direct request changed
		// nothing.
		set = r.set = open(CollectionSet.class, r.setting.intent);
		assertEquals("0", set.findViewById(R.id.collection_set_notice_image_top).getTag());
		assertEquals("1", set.findViewById(R.id.collection_set_invite_power_top).getTag());
		set.findViewById(R.id.collection_set_delete).performClick();
		confirm("确定退出？");
		settle();
		assertEquals("已退出", ShadowToast.getTextOfLatestToast());
		assertEquals(444, shadowOf(set).getResultCode());
		// Quitting returns 444 with update "2". An owner's save returns update "1", and a delete
		// returns delete "1".
		assertEquals("2", shadowOf(set).getResultIntent().getStringExtra("update"));
		r.backWithoutIt();
		IndexFindDetail d = detail(ctid);
		assertEquals(View.VISIBLE, d.findViewById(R.id.index_find_detail_add).getVisibility());
		// The member's My page now lists no collections.
		assertEquals(0, dataRows((ListView) open(IndexMy.class, null).findViewById(R.id.index_my_listview)));
	}

	/** 创建者在成员列表里设、取消管理员，移出成员；别人长按没有管理菜单 */
	@Test
	public void founderManagesMembers() throws Exception {
		Who owner = user("群");
		String ctid = collection("合唱" + SEQ.incrementAndGet(), "", "1");
		Who first = user("甲");
		join(ctid);
		Who second = user("乙");
		join(ctid);
		as(owner);
		CollectionSet set = settings(ctid);
		assertEquals("3人", text(set, R.id.collection_set_name_count_text));
		set.findViewById(R.id.collection_set_name_count).performClick();
		IntentForResult open = shadowOf(set).getNextStartedActivityForResult();
		// 22 is the members screen's request code, and it is also what that screen returns on
		// back.
		assertEquals(22, open.requestCode);
		Members members = open(Members.class, open.intent);
		// Each row reads name, a space, then the role: "创建者" for the creator and blank for a plain
		// member.
		assertEquals(owner.name + " 创建者|" + first.name + " |" + second.name + " ", memberRows(members));
		memberRow(members, 1).performClick();
		// Tapping a member opens that member's My page, with their uid as an extra.
		Intent page = shadowOf(members).getNextStartedActivity();
		assertEquals(IndexMy.class.getName(), page.getComponent().getClassName());
		assertEquals(first.uid, page.getStringExtra("uid"));
		assertFalse(longClick(memberRow(members, 0)));// 创建者本人不能被管理
		manage(members, 1, "设为管理员");
		// Reopening from the same intent proves the server recorded the admin role.
		assertEquals(owner.name + " 创建者|" + first.name + " 管理者|" + second.name + " ", memberRows(open(Members.class, open.intent)));
		manage(members, 1, "取消管理员");
		manage(members, 2, "移出记录集");
		// Removing a member updates the open list in place.
		assertEquals(owner.name + " 创建者|" + first.name + " ", memberRows(members));
		members.findViewById(R.id.members_back).performClick();
		assertEquals(22, shadowOf(members).getResultCode());
		assertEquals(owner.name + " 创建者|" + first.name + " ", memberRows(open(Members.class, open.intent)));
		as(first);
		Members seen = open(Members.class, open.intent);
		// A non-founder's long press is not handled, so no management menu appears.
		assertFalse(longClick(memberRow(seen, 1)));
	}

	/** 移出成员后按系统返回键，调用者也收到 22 */
	@Test
	@Config(shadows = ResultAtFinish.class)
	public void removingAMemberThenSystemBackTellsTheCaller() throws Exception {
		Who owner = user("群");
		String ctid = collection("返回" + SEQ.incrementAndGet(), "", "1");
		user("甲");
		join(ctid);
		as(owner);
		Members members = open(Members.class, new Intent(RuntimeEnvironment.getApplication(), Members.class).putExtra("ctid", ctid));
		manage(members, 1, "移出记录集");
		// A sentinel value, so the assertion proves that finish() ran and captured 22.
		ResultAtFinish.code = -1;
		// The system back path, not the back button view, must also set 22 before finishing.
		members.onBackPressed();
		assertEquals(22, ResultAtFinish.code);
	}

	/** 像系统那样，在 finish() 的那一刻把结果码交给调用者 */
	@Implements(Activity.class)
	public static class ResultAtFinish extends ShadowActivity {
		/**
		 * Static, so the test can read it after the activity is gone. It is overwritten by every
		 * shadowed activity that finishes, so it holds the code of the last one.
		 */
		static int code;

		/**
		 * Reads the result code first, then lets Robolectric's own finish run.
		 */
		@Implementation
		protected void finish() {
			code = getResultCode();
			super.finish();
		}
	}

	/** IndexTab 里的记录集列表：空状态、头部新建（经 IndexTab 转回结果）、点一行打开记录集瞬间宫格 */
	@Test
	public void collectionListInIndexTabCreatesAndOpensCollections() throws Exception {
		user("列");
		IndexTab tab = openIndexTab();
		// The tab's LocalActivityManager is read by reflection. Page "D" in it is the embedded
		// collection list.
		LocalActivityManager pages = ReflectionHelpers.getField(tab, "manager");
		CollectionList cl = (CollectionList) pages.getActivity("D");
		ListView list = cl.findViewById(R.id.collection_list_listview);
		assertEquals(View.VISIBLE, cl.findViewById(R.id.collection_list_nodata).getVisibility());
		// The create button sits in the last header view, at position headerCount - 1.
		list.getAdapter().getView(list.getHeaderViewsCount() - 1, null, list).findViewById(R.id.collection_list_header_create).performClick();
		// The request is recorded on the IndexTab, not on the list page, so the result is
		// delivered back to the tab as well.
		IntentForResult create = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(111, create.requestCode);
		CreateCollection cc = open(CreateCollection.class, create.intent);
		String name = "山" + SEQ.incrementAndGet();
		((EditText) cc.findViewById(R.id.create_collection_edit)).setText(name);
		cc.findViewById(R.id.create_collection_submit).performClick();
		settle();
		shadowOf(tab).receiveResult(create.intent, shadowOf(cc).getResultCode(), shadowOf(cc).getResultIntent());
		settle();
		assertEquals(View.GONE, cl.findViewById(R.id.collection_list_nodata).getVisibility());
		assertEquals(1, dataRows(list));
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals(name, text(row, R.id.collection_list_item_name));
		assertEquals("0个瞬间·1个成员", text(row, R.id.collection_list_item_message));
		// The ctid is read from the row's data map, so a moment can be added on the server before
		// the row is opened.
		String ctid = ((java.util.Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount())).get("ctid").toString();
		moment(ctid, "山顶");
		row.performClick();
		IntentForResult moments = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(111, moments.requestCode);
		CollectionMoment cm = open(CollectionMoment.class, moments.intent);
		assertEquals(name, text(cm, R.id.collection_moment_title));
		GridView grid = cm.findViewById(R.id.collection_moment_gridview);
		View header = grid.getAdapter().getView(0, null, grid);
		assertEquals("1个瞬间·1个成员", text(header, R.id.collection_moment_header_text));
		MomentAdapter tiles = (MomentAdapter) ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
		assertEquals(2, tiles.getCount());// 加号格子（创建者）+ 一条瞬间
		// The plus tile is the item whose "index" value is "0".
		assertEquals("0", ((java.util.Map<?, ?>) tiles.getItem(0)).get("index"));
		assertEquals("山顶", ((java.util.Map<?, ?>) tiles.getItem(1)).get("subject"));
		cm.findViewById(R.id.collection_moment_set).performClick();
		assertEquals(CollectionSet.class.getName(), shadowOf(cm).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The list's add button moves the tab's ViewPager to page 4.
		cl.findViewById(R.id.collection_list_add).performClick();
		assertEquals(4, ((ViewPager) tab.findViewById(R.id.index_viewpager)).getCurrentItem());
	}

	/** 记录集瞬间宫格滑到底加载下一页；这一页没取到时，下次滑到底再取同一页 */
	@Test
	public void collectionMomentGridAsksAFailedPageAgain() throws Exception {
		user("格");
		String ctid = collection("十二格" + SEQ.incrementAndGet(), "", "1");
		for (int i = 1; i <= 12; i++) moment(ctid, "第" + i + "格");
		CollectionMoment cm = open(CollectionMoment.class, new Intent(RuntimeEnvironment.getApplication(), CollectionMoment.class).putExtra("ctid", ctid));
		GridView grid = cm.findViewById(R.id.collection_moment_gridview);
		MomentAdapter tiles = (MomentAdapter) ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
		assertEquals(11, tiles.getCount());// 加号格子 + 第一页十条
		String server = CommonUtil.SERVER_IP;
		// Only the next-page request sees the closed server. The address is restored in finally,
		// before any assertion runs.
		CommonUtil.SERVER_IP = closedServer();
		try {
			toBottom(cm, grid);
		} finally {
			CommonUtil.SERVER_IP = server;
		}
		assertEquals("网络连接失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		// The failed page is not counted as loaded. The next scroll asks for it again, giving 11 +
		// 2 = 13 tiles.
		assertEquals(11, tiles.getCount());
		toBottom(cm, grid);
		assertEquals(13, tiles.getCount());
		// The last tile, at index 12, is the oldest moment.
		assertEquals("第1格", ((java.util.Map<?, ?>) tiles.getItem(12)).get("subject"));
	}

	// ---------------------------------------------------------------- helpers

	/** 宫格滑到最后一项并停住，等加载完 */
	private static void toBottom(CollectionMoment cm, GridView grid) {
		// The activity is its own listener. It gets the bottom position first and then the stop,
		// in the order a real fling delivers them.
		cm.onScroll(grid, 0, grid.getCount(), grid.getCount());
		cm.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
	}

	/** 设置页：点封面，从相册选一张，返回系统裁剪的请求 */
	private static Intent cropOf(CollectionSet set) {
		set.findViewById(R.id.collection_set_picture).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.upload_photo_pop_album).performClick();
		Intent pick = shadowOf(set).getNextStartedActivityForResult().intent;
		shadowOf(set).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1" + SEQ.incrementAndGet())));
		// Returns the crop request without answering it, so the caller decides what the crop
		// yields.
		return shadowOf(set).getNextStartedActivityForResult().intent;
	}

	/**
	 * Seeded from nanoTime modulo 10000 so that titles and URIs differ between runs. Within a run,
	 * each incrementAndGet gives a new number; for example, seed 4321 makes the first suffix 4322.
	 */
	static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 10000));

	/** "我的"页 → 点第一个记录集 → 记录集页 → 设置页：一路上的界面与请求（都要结果 444） */
	private static final class Route {
		/**
		 * Field initializers run before the constructor body, so the My page is already open and
		 * settled when the constructor walks on to the detail.
		 */
		final IndexMy my = open(IndexMy.class, null);
		final ListView list = my.findViewById(R.id.index_my_listview);
		final IntentForResult view, setting;
		final IndexFindDetail d;
		/**
		 * Not final: tests reopen the settings and store the new instance here, so toDetail reads
		 * the latest result.
		 */
		CollectionSet set;

		Route() {
			// Exactly one collection is expected. Its first cell, in row 1 after the header, is
			// clicked, then the detail and settings screens are followed, each started for result
			// 444.
			assertEquals(1, dataRows(list));
			list.getAdapter().getView(1, null, list).findViewById(R.id.index_my_item_layout1).performClick();
			view = shadowOf(my).getNextStartedActivityForResult();
			assertEquals(444, view.requestCode);
			d = open(IndexFindDetail.class, view.intent);
			d.findViewById(R.id.index_find_detail_more).performClick();
			setting = shadowOf(d).getNextStartedActivityForResult();
			assertEquals(444, setting.requestCode);
			set = open(CollectionSet.class, setting.intent);
		}

		/** 设置页的结果交给记录集页 */
		void toDetail() {
			// Uses whatever result code and intent the current settings instance has set.
			shadowOf(d).receiveResult(setting.intent, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
		}

		/** 记录集页的结果交给"我的"页 */
		void toMy() {
			shadowOf(my).receiveResult(view.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		}

		/** 设置页删除或退出了记录集：结果一路交回，记录集页也关掉，"我的"列表里没有它了 */
		void backWithoutIt() {
			toDetail();
			assertTrue(d.isFinishing());
			toMy();
			// Checks the wrapped adapter's mList directly, because the header wrapper's count
			// still includes its header.
			assertEquals(0, ((IndexMyAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).mList.size());
		}
	}

	/** 从记录集页的设置按钮打开设置页 */
	private static CollectionSet settings(String ctid) {
		IndexFindDetail d = detail(ctid);
		d.findViewById(R.id.index_find_detail_more).performClick();
		return open(CollectionSet.class, shadowOf(d).getNextStartedActivityForResult().intent);
	}

	/** 系统裁剪返回的图：content:// 地址，内容是一张 w×h 的 JPEG，媒体库里查得到它的文件 */
	private static Uri cropped(int w, int h) throws Exception {
		// The image is 100×100 all-black RGB, written with ImageIO to a temp file.
		File f = File.createTempFile("crop", ".jpg");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
		Uri uri = Uri.parse("content://crop.example/images/" + SEQ.incrementAndGet());
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// The URI serves the JPEG bytes as a stream, and a MediaStore DATA query on it returns the
		// temp file path. Code resolving the URI either way reaches the same image.
		shadowOf(cr).registerInputStream(uri, new FileInputStream(f));
		RoboCursor c = new RoboCursor();
		c.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		c.setResults(new Object[][] { { f.getPath() } });
		shadowOf(cr).setCursor(uri, c);
		return uri;
	}

	private static View memberRow(Members m, int i) {
		ListView list = m.findViewById(R.id.members_listview);
		// Goes through the wrapped adapter, so index 0 is the first member, not a header.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
	}

	/** 长按（列表行的长按监听；返回它是否处理了） */
	private static boolean longClick(View row) {
		// Calls the registered listener directly and returns its answer. False means the row shows
		// no management menu.
		return shadowOf(row).getOnLongClickListener().onLongClick(row);
	}

	/** 成员列表："名字 身份|名字 身份…" */
	private static String memberRows(Members m) {
		ListView list = m.findViewById(R.id.members_listview);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dataRows(list); i++) {
			View row = memberRow(m, i);
			// Rows are joined with "|", and each row is its name, a space, then its role text.
			sb.append(sb.length() > 0 ? "|" : "").append(text(row, R.id.members_item_name)).append(' ').append(text(row, R.id.members_item_position));
		}
		return sb.toString();
	}

	/** 长按一个成员，在弹出的管理菜单里点某一项 */
	private static void manage(Members m, int i, String item) {
		assertTrue(longClick(memberRow(m, i)));
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The popup entry whose text matches the item is clicked. An item found in neither entry
		// fails the test.
		for (int id : new int[] { R.id.members_list_pop_set, R.id.members_list_pop_out })
			if (text(pop, id).equals(item)) {
				pop.findViewById(id).performClick();
				settle();
				return;
			}
		throw new AssertionError("no " + item + " in the popup");
	}

	/** 在加入记录集页输入邀请码并点加入，等结果 */
	private static void enter(AddCollection add, String code) {
		// Clears earlier started intents, so the next started activity is one started by this
		// join.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		((EditText) add.findViewById(R.id.add_collection_edit)).setText(code);
		add.findViewById(R.id.add_collection_add).performClick();
		settle();
	}

	/** 打开记录集页并等它加载完 */
	static IndexFindDetail detail(String ctid) {
		return open(IndexFindDetail.class, new Intent(RuntimeEnvironment.getApplication(), IndexFindDetail.class).putExtra("ctid", ctid));
	}

	private static String ctidOf(IndexMy my, int i) {
		ListView list = my.findViewById(R.id.index_my_listview);
		// Item 1 is the first row after the header; for i = 0 that is the only collection created.
		return ((java.util.Map<?, ?>) list.getAdapter().getItem(1 + i / 2)).get("ctid").toString();
	}

	/** 按应用给的 Intent 打开一个界面，等它的后台任务做完 */
	static <T extends Activity> T open(Class<T> c, Intent intent) {
		// A given intent must target the requested class, so the test fails early if the app
		// started a different screen. A null intent lets Robolectric build a default one.
		if (intent != null) assertEquals(c.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(c, intent).setup().get();
		settle();
		return a;
	}

	/** 列表里的数据行数（不算下拉头和尾部） */
	static int dataRows(ListView list) {
		// A null adapter counts as zero. Otherwise headers and footers are subtracted; for
		// example, 14 items with one header and one footer give 12.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** 相机预览帧（NV21）：亮度平面里居中画着这张二维码图 */
	private static byte[] frame(Bitmap qr, int w, int h) {
		// NV21 holds a full Y plane followed by a half-size VU plane, w*h*3/2 bytes in all.
		// Everything starts at 0xff (a white background), and only the Y plane is drawn into
		// below.
		byte[] nv21 = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 0xff);
		// The square side is capped by the bitmap width and the smaller frame side. For example, a
		// 300-pixel QR in a 640×480 frame gives s = 300 at offset (170, 90).
		int s = Math.min(qr.getWidth(), Math.min(w, h));
		int ox = (w - s) / 2, oy = (h - s) / 2;
		for (int y = 0; y < s; y++)
			for (int x = 0; x < s; x++)
				nv21[(oy + y) * w + ox + x] = (byte) ((qr.getPixel(x * qr.getWidth() / s, y * qr.getHeight() / s) & 0xff) < 128 ? 0 : 0xff);
		return nv21;
	}
}
