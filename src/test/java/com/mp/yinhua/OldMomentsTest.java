/*
 * Robolectric tests that drive the older collection screens against a test server and check both
 * what the views show and what the server then reports. Each test first builds its data with
 * server calls made as one or more users, then opens the activities under test, clicks through
 * them and runs pending background work with idleTasks before reading any view that a request
 * fills in. Results are checked twice where it matters: once in the widgets and once through a
 * fresh call(...) to the server. The screens share static fields (MomentAdapter.mList, Bimp.drr,
 * MomentDetail.moment_detail_content, MyApplication.clickisLiked), so tests read and set them
 * directly and call resetStatics before reopening a screen in the same test. The helpers at the
 * end wrap the repeated steps: opening a collection page, reaching a moment detail, member and
 * report menus, preparing a photo for LocalService, and a parser whose requests fail only for
 * chosen URLs.
 */
package com.mp.yinhua;

import static com.mp.yinhua.OldScreensTest.*;
import static com.mp.yinhua.Stub.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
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

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mp.yinhua.fragment.EditMoment;
import com.mp.yinhua.main.Edit;
import com.mp.yinhua.main.IndexMain;
import com.mp.yinhua.main.Moment;
import com.mp.yinhua.main.MomentAdapter;
import com.mp.yinhua.main.MomentDetail;
import com.mp.yinhua.main.PersonList;
import com.mp.yinhua.main.Search;
import com.mp.yinhua.main.Write;
import com.mp.yinhua.main.WriteList;
import com.mp.yinhua.qrcode.MipcaActivityCapture;
import com.mp.yinhua.uploadimage.Bimp;
import com.mp.yinhua.uploadimage.FileUtils;
import com.mp.yinhua.userinfo.MyPage;
import com.mp.yinhua.utils.ImagePagerActivity;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;

/** 旧版界面（main.*、Create、QrCode、LocalService）：记录集、瞬间、发布、创建、加入、发现与搜索 */
@RunWith(RobolectricTestRunner.class)
public class OldMomentsTest {

	/**
	 * The rule built by oldStatics wraps every test in this class; a test that needs a clean slate
	 * partway through also calls resetStatics itself.
	 */
	@Rule
	public final ExternalResource fresh = oldStatics();

	@Test
	public void momentShowsHeaderCardsAndInviteCode() throws Exception {
		// The test treats each user(...) call as switching the acting account, so the server calls
		// that follow are made as that user until the next user(...) or as(...).
		Who founder = user("创建者");
		String cname = uniq("卡片集");
		String ctid = collection(cname, "一段介绍", "1");
		String tid = moment(ctid, "卡片上的瞬间");
		// The invite code is read from the server here so it can be compared later with both the
		// printed code and the decoded QR image on the founder's side panel.
		String code = call("misc.php?mod=collection_invitecode&op=getinvitecode&ctid=" + ctid + "&appflag=1").getString("invitecode");
		user("成员");
		join(ctid);
		call("forum.php?mod=threadlikecp&op=like&tid=" + tid + "&appflag=1");
		comment(tid, "", "第一条评论");
		// Switching back to the founder makes the page show the owner's view: no join button, but
		// the write and manage controls.
		as(founder);

		Moment moment = momentPage(ctid).get();
		ListView list = (ListView) moment.findViewById(R.id.moment_listview);
		assertEquals(cname, text(header(list, R.id.moment_header_title), R.id.moment_header_title));
		// Worked count: one moment was posted and the founder plus the one member who joined make
		// two members, giving "1个瞬间 · 2个成员".
		assertEquals("1个瞬间 · 2个成员", text(header(list, R.id.moment_header_count), R.id.moment_header_count));
		assertEquals("一段介绍", text(header(list, R.id.moment_header_message), R.id.moment_header_message));
		assertEquals(View.GONE, moment.findViewById(R.id.moment_add).getVisibility());
		assertEquals(View.VISIBLE, moment.findViewById(R.id.moment_write).getVisibility());
		assertEquals(View.VISIBLE, moment.findViewById(R.id.moment_right_controll).getVisibility());

		View card = row(list, 0);
		assertEquals("卡片上的瞬间", text(card, R.id.moment_item_message));
		// The member's like is the only one so far, so the card shows 1 and a single liker avatar.
		assertEquals("1", text(card, R.id.moment_item_like_count));
		assertEquals(1, ((LinearLayout) card.findViewById(R.id.moment_item_likes_user)).getChildCount());
		assertEquals("查看全部的1条评论", text(card, R.id.moment_item_replies_count));
		assertEquals("第一条评论", text(((LinearLayout) card.findViewById(R.id.moment_item_replies_user)).getChildAt(0), R.id.replies_item_text));
		// The founder's click adds a second like; idleTasks lets the background request finish
		// before the count is read, which then reads 2.
		card.findViewById(R.id.moment_item_like_layout).performClick();
		idleTasks();
		assertEquals("2", text(card, R.id.moment_item_like_count));
		// The server's isliked for the founder confirms the request really reached it, not only
		// that the card's counter changed.
		assertEquals("1", call("forum.php?mod=viewthread&tid=" + tid + "&appflag=1").getString("isliked"));
		card.performClick();
		Intent detail = next(moment, MomentDetail.class);
		assertEquals(tid, detail.getStringExtra("tid"));
		// The founder opened the card, so the detail intent carries permiteditthread "1".
		assertEquals("1", detail.getStringExtra("permiteditthread"));

		assertEquals("邀请码 ：" + code, text(moment, R.id.moment_right_code));
		// Decoding the bitmap back proves the QR image encodes the same invite code as the text
		// label.
		assertEquals(code, decodeQr((ImageView) moment.findViewById(R.id.moment_right_codeimage)));
		click(moment, R.id.moment_right_request);
		// The intent returned by the share button carries the real share intent under
		// EXTRA_INTENT, as a chooser does, and its text must include the invite code.
		Intent share = clickInPopup(R.id.share_weixin);
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(code));
	}

	@Test
	public void personListSetsAndRevokesAdminAndRemovesMember() throws Exception {
		// Rows are expected in joining order: the founder at 0, 乙 at 1, 丙 at 2.
		Who founder = user("管理");
		String ctid = collection(uniq("成员集"), "", "1");
		String b = user("乙").name;
		join(ctid);
		user("丙");
		join(ctid);
		as(founder);

		Moment moment = momentPage(ctid).get();
		click(moment, R.id.moment_right_person);
		PersonList people = follow(moment, PersonList.class);
		ListView list = (ListView) people.findViewById(R.id.person_list_listview);
		assertEquals(3, rows(list).getCount());
		assertEquals("创建者", text(row(list, 0), R.id.person_item_position));
		assertEquals(b, text(row(list, 1), R.id.person_item_name));
		// Making 乙 an admin from the menu; reopen then reads the member list from the server, so
		// "管理者" there shows the change was saved, not only shown.
		memberMenu(list, 1, "设为管理员");
		assertEquals("管理者", text(row(reopen(ctid), 1), R.id.person_item_position));

		// The same, still-open list must now offer "取消管理员" for 乙, so the first list updated its
		// row locally after setting the admin.
		memberMenu(list, 1, "取消管理员");
		longPress(row(list, 2));
		// Long-pressing 丙 and choosing the remove entry takes 丙 out of the collection.
		popup().getContentView().findViewById(R.id.person_list_pop_out).performClick();
		idleTasks();
		ListView again = reopen(ctid);
		// After the removal only the founder and 乙 remain, so the reopened list has two rows.
		assertEquals(2, rows(again).getCount());
		assertEquals(b, text(row(again, 1), R.id.person_item_name));
		// An empty position for 乙 shows the revoke also reached the server.
		assertEquals("", text(row(again, 1), R.id.person_item_position));
		row(again, 1).performClick();
		// Tapping a member opens that member's page, keyed by user name rather than uid.
		assertEquals(b, next(people, MyPage.class).getStringExtra("otherUname"));
	}

	@Test
	public void momentJoinsAndQuitsTheCollection() throws Exception {
		user("主人");
		String ctid = collection(uniq("加入集"), "", "1");
		user("路人");
		// Opened by a user who has not joined: the join button shows and the write button is
		// hidden.
		Moment moment = momentPage(ctid).get();
		assertEquals(View.VISIBLE, moment.findViewById(R.id.moment_add).getVisibility());
		assertEquals(View.GONE, moment.findViewById(R.id.moment_write).getVisibility());
		click(moment, R.id.moment_add);
		// waitToast is used here because joining is a server request and the toast only appears
		// once it returns.
		waitToast("已加入");
		assertEquals(View.GONE, moment.findViewById(R.id.moment_add).getVisibility());
		// isfollowed "1" confirms the join is stored on the server for this user.
		assertEquals("1", call("forum.php?mod=collection&action=view&ctid=" + ctid + "&appflag=1").getString("isfollowed"));
		click(moment, R.id.moment_more);
		// The more button opens the right-hand panel, and for a member it offers the quit control.
		assertEquals(View.VISIBLE, moment.findViewById(R.id.moment_right_layout).getVisibility());
		assertEquals(View.VISIBLE, moment.findViewById(R.id.moment_right_do_back).getVisibility());
		click(moment, R.id.moment_right_do_back);
		waitToast("已退出");
		assertEquals(View.VISIBLE, moment.findViewById(R.id.moment_add).getVisibility());
		// After quitting, the join button is back and the server reports isfollowed "0".
		assertEquals("0", call("forum.php?mod=collection&action=view&ctid=" + ctid + "&appflag=1").getString("isfollowed"));
	}

	@Test
	public void editSavesCollectionWithNewBannerThenDeletesIt() throws Exception {
		user("编辑者");
		String ctid = collection(uniq("旧名"), "旧介绍", "1");
		ActivityController<Moment> mc = momentPage(ctid);
		Moment moment = mc.get();
		click(moment, R.id.moment_right_controll);
		Edit edit = follow(moment, Edit.class);
		// The edit screen reuses the create layout: create_name holds the screen heading and the
		// old introduction is prefilled.
		assertEquals("编辑记录集", text(edit, R.id.create_name));
		assertEquals("旧介绍", text(edit, R.id.create_content));
		type(edit, R.id.create_title, "");
		click(edit, R.id.create_submit);
		// An empty title is rejected before any request, so the toast can be read at once without
		// waiting.
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		String name = uniq("新名");
		type(edit, R.id.create_title, name);
		click(edit, R.id.create_image);
		// pickAndCrop takes the intent started by the popup's local-image entry and feeds back a
		// picked and cropped image, giving the edit a new banner.
		pickAndCrop(edit, clickInPopup(R.id.native_image));
		click(edit, R.id.create_submit);
		waitToast("保存成功");
		// A successful save closes the edit screen.
		assertTrue(edit.isFinishing());
		// Pausing and resuming the collection page makes it reload, and idleTasks lets that load
		// finish before the header is read.
		mc.pause().resume();
		idleTasks();
		ListView list = (ListView) moment.findViewById(R.id.moment_listview);
		assertEquals(name, text(header(list, R.id.moment_header_title), R.id.moment_header_title));
		// A banner path under data/attachment/collection/ shows the new cover was uploaded and
		// stored on the server.
		assertTrue(call("forum.php?mod=collection&action=view&ctid=" + ctid + "&appflag=1").getString("banner").startsWith("data/attachment/collection/"));

		// A fresh edit screen is opened by ctid alone to reach the delete button.
		edit = open(Edit.class, new Intent().putExtra("ctid", ctid));
		idleTasks();
		click(edit, R.id.create_detele);
		confirmDialog("确定要删除此记录集吗？");
		waitToast("删除成功");
		mc.pause().resume();
		// Once the collection is deleted, the paused page closes itself when resumed.
		assertTrue(moment.isFinishing());
		// Statics are cleared so the next page load cannot draw on anything cached from the
		// deleted collection.
		resetStatics();
		Moment gone = open(Moment.class, new Intent().putExtra("ctid", ctid));
		// Opening a deleted collection shows the deleted-content toast and closes the page.
		waitToast("此内容已被删除");
		assertTrue(gone.isFinishing());
	}

	@Test
	public void momentDetailShowsImagesLikersAndLikes() throws Exception {
		Who author = user("作者");
		String ctid = collection(uniq("详情集"), "", "1");
		// The moment is posted with one 64 by 48 JPEG, so the detail should show exactly one
		// image.
		String tid = moment(ctid, "带图的瞬间", "带图的瞬间", jpeg(64, 48));
		String likerUid = user("点赞").uid;
		call("forum.php?mod=threadlikecp&op=like&tid=" + tid + "&appflag=1");
		as(author);

		MomentDetail detail = openDetail(ctid);
		assertEquals(author.name, text(detail, R.id.moment_detail_username));
		assertEquals("带图的瞬间", text(detail, R.id.mdh_item_message));
		// No comments were posted, so the comment count is 0.
		assertEquals("0", text(detail, R.id.mdh_item_comment_count));
		LinearLayout images = (LinearLayout) detail.findViewById(R.id.mdh_item_image_linlayout);
		assertEquals(1, images.getChildCount());
		// Tapping the image opens the full-screen image pager.
		images.getChildAt(0).findViewById(R.id.mdh_image_view).performClick();
		next(detail, ImagePagerActivity.class);
		LinearLayout likers = (LinearLayout) detail.findViewById(R.id.mdh_likes_user);
		assertEquals(1, likers.getChildCount());
		// The liker avatar links to that user's page by uid.
		likers.getChildAt(0).findViewById(R.id.likes_userimage).performClick();
		assertEquals(likerUid, next(detail, MyPage.class).getStringExtra("otherUid"));

		assertEquals("1", text(detail, R.id.mdh_item_like_count));
		click(detail, R.id.mdh_item_like_layout);
		idleTasks();
		// The author's like raises the count from 1 to 2 and adds a second avatar.
		assertEquals("2", text(detail, R.id.mdh_item_like_count));
		assertEquals(2, likers.getChildCount());
		assertTrue(MomentAdapter.mList.get(0).get("likesArray").toString().contains("\"username\":\"" + author.name + "\""));   // 回写卡片
		// The shared clickisLiked flag records the like so other screens can read the new state.
		assertEquals("1", MyApplication.clickisLiked);
		click(detail, R.id.mdh_item_like_layout);
		idleTasks();
		// A second click takes the like back: the count returns to 1 and the server reports
		// isliked "0" for the author.
		assertEquals("1", text(detail, R.id.mdh_item_like_count));
		assertEquals("0", call("forum.php?mod=viewthread&tid=" + tid + "&appflag=1").getString("isliked"));
	}

	@Test
	public void momentDetailOpenedFromANoticeLikes() throws Exception {
		user("作者");
		String tid = moment(collection(uniq("提醒集"), "", "1"), "从提醒打开");
		user("读者");
		MomentAdapter.mList = new ArrayList<>();   // 不是从记录集的瞬间卡片打开：没有可回写的卡片
		// The noticeid and noticetype extras open the detail the way a notice does, so there is no
		// card at index 0 to update.
		MomentDetail detail = open(MomentDetail.class, new Intent().putExtra("tid", tid).putExtra("noticeid", "1").putExtra("noticetype", "post"));
		idleTasks();
		click(detail, R.id.mdh_item_like_layout);
		idleTasks();
		assertEquals("1", text(detail, R.id.mdh_item_like_count));
		assertEquals("1", call("forum.php?mod=viewthread&tid=" + tid + "&appflag=1").getString("isliked"));
		// The comment box is a static field of MomentDetail, so tests fill it through the class
		// rather than through the activity.
		MomentDetail.moment_detail_content.setText("从提醒来评论");
		click(detail, R.id.moment_detail_post);
		waitToast("评论成功");
		// Draining the remaining tasks means any failure in work started by the comment shows up
		// in this test.
		idleTasks();
	}

	@Test
	public void momentDetailCommentsRepliesDeletesOwnAndReportsOthers() throws Exception {
		Who author = user("楼主");
		String ctid = collection(uniq("评论集"), "", "1");
		String tid = moment(ctid, "等评论");
		String guest = user("客人").name;
		comment(tid, "", "客人的话");
		as(author);

		MomentDetail detail = openDetail(ctid);
		ListView list = (ListView) detail.findViewById(R.id.moment_detail_listview);
		assertEquals(guest, text(row(list, 0), R.id.mdi_name));
		click(detail, R.id.moment_detail_post);
		// An empty comment is refused before any request, so the toast is read at once.
		assertEquals("请填写评论内容", ShadowToast.getTextOfLatestToast());
		MomentDetail.moment_detail_content.setText("楼主的评论");
		click(detail, R.id.moment_detail_post);
		waitToast("评论成功");
		idleTasks();
		// Worked count: the guest's comment plus the author's give 2 rows and a comment count of
		// "2".
		assertEquals(2, rows(list).getCount());
		assertEquals("2", text(detail, R.id.mdh_item_comment_count));

		row(list, 0).performClick();
		// Tapping the guest's row turns the next post into a reply, shown in the box's hint.
		assertEquals("回复" + guest + "说：", MomentDetail.moment_detail_content.getHint().toString());
		MomentDetail.moment_detail_content.setText("回复客人");
		click(detail, R.id.moment_detail_post);
		waitToast("评论成功");
		idleTasks();
		// The reply is appended as the third row and is labelled "author 回复 guest".
		assertEquals(author.name + " 回复 " + guest, text(row(list, 2), R.id.mdi_name));

		row(list, 1).findViewById(R.id.mdi_more).performClick();
		// The author's own comment offers delete and hides report.
		assertEquals(View.GONE, popup().getContentView().findViewById(R.id.moment_edit_report).getVisibility());
		popup().getContentView().findViewById(R.id.moment_edit_delete).performClick();
		confirmDialog("确定要删除此评论吗？");
		waitToast("删除成功");
		// Worked count: three comments were posted and one deleted, so 2 rows remain and the count
		// stays "2".
		assertEquals(2, rows(list).getCount());
		assertEquals("2", text(detail, R.id.mdh_item_comment_count));
		// The server's details array also holds the moment's own post, so one is subtracted before
		// comparing with 2.
		assertEquals(2, call("forum.php?mod=viewthread&tid=" + tid + "&appflag=1").getJSONArray("details").length() - 1);

		// The guest's comment id is taken from the adapter's item map so the server log line can
		// be matched exactly.
		String pid = ((java.util.Map<?, ?>) rows(list).getItem(0)).get("pid").toString();
		row(list, 0).findViewById(R.id.mdi_more).performClick();
		// Another user's comment hides delete and offers report.
		assertEquals(View.GONE, popup().getContentView().findViewById(R.id.moment_edit_delete).getVisibility());
		report(R.id.report_feibang);
		// The server log names the reporting uid, the comment's pid and the chosen reason.
		assertTrue(serverLog().contains("report from uid " + author.uid + ": post " + pid + " 诽谤"));
	}

	@Test
	public void momentDetailMenuReportsEditsAndDeletesTheMoment() throws Exception {
		Who author = user("原作");
		String ctid = collection(uniq("菜单集"), "", "1");
		String tid = moment(ctid, "要删的瞬间");
		String readerUid = user("读者").uid;
		join(ctid);

		MomentDetail detail = openDetail(ctid);
		click(detail, R.id.moment_detail_more);
		View menu = popup().getContentView();
		// A member who is not the author sees neither edit nor delete in the menu.
		assertEquals(View.GONE, menu.findViewById(R.id.moment_edit_edit).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.moment_edit_delete).getVisibility());
		report(R.id.report_diaoyu);
		// A report on the moment itself logs the moment's tid as the post.
		assertTrue(serverLog().contains("report from uid " + readerUid + ": post " + tid + " 钓鱼"));

		as(author);
		// Clearing statics before reopening as the author keeps state from the reader's session
		// out of the author's screens.
		resetStatics();
		ActivityController<Moment> mc = momentPage(ctid);
		ListView cards = (ListView) mc.get().findViewById(R.id.moment_listview);
		row(cards, 0).performClick();
		detail = follow(mc.get(), MomentDetail.class);
		click(detail, R.id.moment_detail_more);
		// For the author, report is hidden while edit and delete are offered.
		assertEquals(View.GONE, popup().getContentView().findViewById(R.id.moment_edit_report).getVisibility());
		popup().getContentView().findViewById(R.id.moment_edit_edit).performClick();
		// Editing hands the moment's tid to the edit screen.
		assertEquals(tid, next(detail, EditMoment.class).getStringExtra("tid"));
		MomentDetail.moment_detail_content.setText("删前评论");   // 评论过又删掉：回到列表不再写评论数
		click(detail, R.id.moment_detail_post);
		waitToast("评论成功");
		click(detail, R.id.moment_detail_more);
		popup().getContentView().findViewById(R.id.moment_edit_delete).performClick();
		confirmDialog("确定要删除此瞬间吗？");
		waitToast("删除成功");
		// Deleting the moment closes the detail screen.
		assertTrue(detail.isFinishing());
		mc.pause().resume();
		// On resume the collection page drops the deleted card, leaving no rows.
		assertEquals(0, rows(cards).getCount());
		// 删掉的瞬间（例如从提醒打开）
		MomentDetail gone = open(MomentDetail.class, new Intent().putExtra("tid", tid).putExtra("noticeid", "1").putExtra("noticetype", "post"));
		// Opening the deleted moment from a notice shows the deleted-content toast and closes the
		// screen.
		waitToast("此内容已被删除");
		assertTrue(gone.isFinishing());
	}

	@Test
	public void writePostsWithPhotoAndCollectionsThroughLocalService() throws Exception {
		user("发布者");
		String first = uniq("第一集"), second = uniq("第二集");
		String ctid1 = collection(first, "", "1");
		String ctid2 = collection(second, "", "1");
		ActivityController<Moment> mc = momentPage(ctid1);
		Moment moment = mc.get();
		click(moment, R.id.moment_write);
		Write write = follow(moment, Write.class);
		// Write starts with the collection it was opened from already chosen.
		assertEquals(first, text(write, R.id.write_collection_name));
		click(write, R.id.write_send);
		// Sending with no text and no image is refused at once.
		assertEquals("请输入文字或选择图片", ShadowToast.getTextOfLatestToast());

		click(write, R.id.write_collection);
		Intent toList = shadowOf(write).getNextStartedActivityForResult().intent;
		// The collection picker is started for a result; the test opens it by hand with the same
		// intent.
		WriteList pickList = open(WriteList.class, toList);
		ListView lists = (ListView) pickList.findViewById(R.id.write_list_listview);
		assertEquals(second, text(row(lists, 0), R.id.write_item_name));
		// Row 0 is the second collection, not yet chosen; row 1 is the current one, already
		// ticked.
		assertEquals(View.GONE, row(lists, 0).findViewById(R.id.write_item_select).getVisibility());
		assertEquals(View.VISIBLE, row(lists, 1).findViewById(R.id.write_item_select).getVisibility());
		row(lists, 0).performClick();
		pickList.onBackPressed();
		// Backing out of the picker returns result code 123, which is then passed to Write.
		assertEquals(123, shadowOf(pickList).getResultCode());
		shadowOf(write).receiveResult(toList, 123, shadowOf(pickList).getResultIntent());
		// Both chosen collections are shown, the newly added one first, joined by "、".
		assertEquals(second + "、" + first, text(write, R.id.write_collection_name));

		GridView grid = (GridView) write.findViewById(R.id.write_gridview);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent pick = shadowOf(write).getNextStartedActivityForResult().intent;
		// The grid's first cell starts an image pick; returning a file URI adds one compressed
		// path to Bimp.drr.
		shadowOf(write).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile())));
		assertEquals(1, Bimp.drr.size());
		type(write, R.id.write_text, "新写的瞬间");
		click(write, R.id.write_send);
		assertTrue(write.isFinishing());
		// Sending closes Write and starts LocalService, which has not run yet at this point.
		Intent service = shadowOf(write).getNextStartedService();
		assertEquals(LocalService.class.getName(), service.getComponent().getClassName());

		mc.pause().resume();
		ListView list = (ListView) moment.findViewById(R.id.moment_listview);
		// Until the service finishes, the page shows a placeholder card with tid "-1" and the time
		// "刚刚".
		assertEquals("-1", MomentAdapter.mList.get(0).get("tid"));
		assertEquals("刚刚", text(row(list, 0), R.id.moment_item_time));
		row(list, 0).performClick();
		// Tapping the placeholder only shows the still-posting toast instead of opening a detail.
		assertEquals("正在发布请稍后...", ShadowToast.getTextOfLatestToast());

		// The service is run by hand with the intent Write started.
		Robolectric.buildService(LocalService.class, service).create().startCommand(0, 1);
		waitToast("发布成功");
		// Idling the main looper applies the service's update to the card list, after which the
		// card holds the real tid.
		shadowOf(Looper.getMainLooper()).idle();
		String tid = MomentAdapter.mList.get(0).get("tid").toString();
		assertFalse("-1".equals(tid));
		JSONObject posted = call("forum.php?mod=viewthread&tid=" + tid + "&appflag=1");
		assertEquals("新写的瞬间", posted.getString("subject"));
		assertEquals(1, posted.getJSONArray("imglistapp").length());
		JSONArray in = posted.getJSONArray("relatecollection");
		// The moment was posted to both chosen collections, so relatecollection has two entries.
		assertEquals(2, in.length());

		Moment other = momentPage(ctid2).get();
		// The second collection's page shows the same moment as its newest card.
		assertEquals("新写的瞬间", text(row((ListView) other.findViewById(R.id.moment_listview), 0), R.id.moment_item_message));
	}

	@Test
	public void writeListTellsApartIdsThatEndAlike() throws Exception {
		String mine = "[{\"ctid\":\"2\",\"name\":\"二\",\"banner\":\"\"},{\"ctid\":\"12\",\"name\":\"十二\",\"banner\":\"\"}]";
		// setCtid "12," names only collection 12, yet its text also contains "2,", so only row 1
		// may be ticked.
		WriteList pickList = open(WriteList.class, new Intent().putExtra("mycollection", mine).putExtra("setCtid", "12,"));
		ListView lists = (ListView) pickList.findViewById(R.id.write_list_listview);
		assertEquals(View.GONE, row(lists, 0).findViewById(R.id.write_item_select).getVisibility());   // 只选了 12，没选 2
		assertEquals(View.VISIBLE, row(lists, 1).findViewById(R.id.write_item_select).getVisibility());

		pickList = open(WriteList.class, new Intent().putExtra("mycollection", mine).putExtra("setCtid", "12,2,"));
		lists = (ListView) pickList.findViewById(R.id.write_list_listview);
		row(lists, 0).performClick();   // 取消 2
		pickList.onBackPressed();
		// With "2" deselected, the returned list is exactly "12,".
		assertEquals("12,", shadowOf(pickList).getResultIntent().getStringExtra("ctid"));
	}

	@Test
	public void localServiceSaysPostFailedAndSendsOnlyThisPostsImages() throws Exception {
		user("重发者");
		String ctid = collection(uniq("重发集"), "", "1");
		// A fresh new-thread form supplies the formhash, posttime and fid that Write would
		// normally hand to the service.
		JSONObject form = call("forum.php?mod=post&action=newthread&fid=37&appflag=1");
		Intent post = new Intent(app(), LocalService.class).putExtra("formhash", form.getString("formhash"))
				.putExtra("posttime", form.getString("posttime")).putExtra("fid", form.getString("fid")).putExtra("setCtid", ctid + ",")
				.putExtra("name", "").putExtra("threadprivate", "0").putExtra("write_message", "失败后重发");
		// The service is created once and onStartCommand is called directly, so fields can be
		// swapped between runs of the same instance.
		LocalService ls = Robolectric.buildService(LocalService.class, post).create().get();
		// The working parser and upload URL are saved so each failure case can be undone
		// afterwards.
		JSONParser jp = ReflectionHelpers.getField(ls, "jp");
		String upload = ReflectionHelpers.getField(ls, "actionUrl");
		// 图片传不上去（网络不通）：不发布，说发布失败
		postPhoto();
		// Pointing the upload URL at a closed server makes the image upload fail.
		ReflectionHelpers.setField(ls, "actionUrl", upload.replace("http://forum.example/", closedServer()));
		// The service reports START_NOT_STICKY, so it is not restarted after the failure.
		assertEquals(Service.START_NOT_STICKY, ls.onStartCommand(post, 0, 1));
		waitToast("发布失败");
		// No moment reached the server after the failed upload.
		assertEquals(0, myMoments());
		ReflectionHelpers.setField(ls, "actionUrl", upload);
		// 压缩图已不在
		postPhoto();
		// Deleting the compressed file before the run makes that image missing when the service
		// sends it.
		new File(Bimp.drr.get(0)).delete();
		ls.onStartCommand(post, 0, 2);
		waitToast("发布失败");
		// 图片登记为附件时网络不通
		postPhoto();
		// Here only the request that registers the image as an attachment fails.
		ReflectionHelpers.setField(ls, "jp", failingAt("mod=swfupload"));
		ls.onStartCommand(post, 0, 2);
		waitToast("发布失败");
		// 图片已登记，发帖时网络不通
		postPhoto();
		// Here the image is registered and only the final new-thread request fails.
		ReflectionHelpers.setField(ls, "jp", failingAt("action=newthread"));
		ls.onStartCommand(post, 0, 3);
		waitToast("发布失败");
		assertEquals(0, myMoments());
		// 同一个服务再发一次：只带这次的一张图
		postPhoto();
		// With the working parser restored, this run should post normally.
		ReflectionHelpers.setField(ls, "jp", jp);
		ls.onStartCommand(post, 0, 4);
		waitToast("发布成功");
		JSONArray mine = call("home.php?mod=space&do=thread&view=me&from=space&v=2&appflag=1&page=1").getJSONArray("list");
		// Exactly one moment exists, so none of the failed runs posted anything.
		assertEquals(1, mine.length());
		JSONObject posted = call("forum.php?mod=viewthread&tid=" + mine.getJSONObject(0).getString("tid") + "&appflag=1");
		assertEquals("失败后重发", posted.getString("subject"));
		// postPhoto clears Bimp before adding one image, so a second image here would have to come
		// from something the service kept from the failed runs.
		assertEquals(1, posted.getJSONArray("imglistapp").length());
	}

	@Test
	public void indexMainEmptyStateCreatesCollectionWithCover() throws Exception {
		user("新人");
		ActivityController<IndexMain> ic = Robolectric.buildActivity(IndexMain.class, new Intent()).setup();
		IndexMain home = ic.get();
		idleTasks();
		// A new user with no collections sees the empty-state panel and its prompt.
		assertEquals(View.VISIBLE, home.findViewById(R.id.index_main_nodata).getVisibility());
		assertTrue(text(home, R.id.index_main_nodata_text).contains("多彩世界记录一下"));
		click(home, R.id.index_mian_create);
		Create create = follow(home, Create.class);
		click(create, R.id.create_submit);
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		String name = uniq("新集");
		type(create, R.id.create_title, name);
		click(create, R.id.create_submit);
		// Title and introduction are checked in that order, each refused at once with its own
		// toast.
		assertEquals("介绍不能为空", ShadowToast.getTextOfLatestToast());
		type(create, R.id.create_content, "我的第一个记录集");
		click(create, R.id.create_image);
		// The image menu for a cover is titled "封面图上传".
		assertEquals("封面图上传", text(popup().getContentView(), R.id.image_menu_title));
		pickAndCrop(create, clickInPopup(R.id.native_image));
		// Toggling the private switch before submitting; the server later reports perm "1" for
		// this collection.
		click(create, R.id.create_private);
		click(create, R.id.create_submit);
		waitToast("创建成功");
		// Creating opens the new collection's page, whose intent carries the new ctid.
		Moment moment = follow(create, Moment.class);
		String ctid = moment.getIntent().getStringExtra("ctid");
		ListView list = (ListView) moment.findViewById(R.id.moment_listview);
		assertEquals(name, text(header(list, R.id.moment_header_title), R.id.moment_header_title));
		JSONObject view = call("forum.php?mod=collection&action=view&ctid=" + ctid + "&appflag=1");
		assertTrue(view.getString("banner").startsWith("data/attachment/collection/"));
		assertEquals("1", view.getString("perm"));

		// Resuming the home screen reloads it, so the empty state hides and the new collection is
		// the first row.
		ic.pause().resume();
		idleTasks();
		assertEquals(View.GONE, home.findViewById(R.id.index_main_nodata).getVisibility());
		ListView mine = (ListView) home.findViewById(R.id.index_main_listview);
		assertEquals(name, text(row(mine, 0), R.id.index_main_item_title));
		row(mine, 0).performClick();
		assertEquals(ctid, next(home, Moment.class).getStringExtra("ctid"));
	}

	@Test
	public void createWithoutCoverUploadsNoEarlierCropFile() throws Exception {
		user("无封面");
		// 外部存储里留着以前裁剪的图
		jpeg(new File(android.os.Environment.getExternalStorageDirectory(), "crop_cache_file.jpg"), 64, 48, 0xff3eafe5);
		Create create = open(Create.class, null);
		idleTasks();
		type(create, R.id.create_title, uniq("无图集"));
		type(create, R.id.create_content, "没有选封面");
		click(create, R.id.create_submit);
		waitToast("创建成功");
		String ctid = next(create, Moment.class).getStringExtra("ctid");
		// A banner outside data/attachment/collection/ shows no cover was uploaded.
		assertFalse(call("forum.php?mod=collection&action=view&ctid=" + ctid + "&appflag=1").getString("banner").startsWith("data/attachment/collection/"));
		// 选了封面又删掉
		ShadowToast.reset();
		create = open(Create.class, null);
		idleTasks();
		click(create, R.id.create_image);
		pickAndCrop(create, clickInPopup(R.id.native_image));
		// A cover is picked and then deleted, so again nothing should be uploaded.
		click(create, R.id.create_image_delete);
		type(create, R.id.create_title, uniq("删图集"));
		type(create, R.id.create_content, "封面删掉了");
		click(create, R.id.create_submit);
		waitToast("创建成功");
		ctid = next(create, Moment.class).getStringExtra("ctid");
		assertFalse(call("forum.php?mod=collection&action=view&ctid=" + ctid + "&appflag=1").getString("banner").startsWith("data/attachment/collection/"));
	}

	@Test
	public void createSaysCreateFailedWhenTheServerGivesNoReply() throws Exception {
		user("断网创建");
		// Exceptions thrown on any thread are collected instead of stopping the run, so a crash in
		// background work can be asserted on.
		List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			ActivityController<Create> cc = Robolectric.buildActivity(Create.class, new Intent(app(), Create.class));
			// The failing parser is set on the built activity before setup, so the create request
			// itself cannot reach the server.
			ReflectionHelpers.setField(cc.get(), "jp", failingAt("mod=collection&action=edit"));
			Create create = cc.setup().get();
			idleTasks();
			type(create, R.id.create_title, uniq("断网集"));
			type(create, R.id.create_content, "连不上");
			click(create, R.id.create_submit);
			waitToast("创建失败");
			// After a failed create the screen stays open for another try.
			assertFalse(create.isFinishing());
			assertTrue(crashes.toString(), crashes.isEmpty());
		} finally {
			// The previous handler is restored even when an assertion fails, so later tests keep
			// the normal handling.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void qrCodeJoinsByTypedAndScannedCode() throws Exception {
		user("邀请人");
		String ctid1 = collection(uniq("码一"), "", "1");
		String ctid2 = collection(uniq("码二"), "", "1");
		String code1 = call("misc.php?mod=collection_invitecode&op=getinvitecode&ctid=" + ctid1 + "&appflag=1").getString("invitecode");
		String code2 = call("misc.php?mod=collection_invitecode&op=getinvitecode&ctid=" + ctid2 + "&appflag=1").getString("invitecode");
		user("受邀");

		QrCode qr = open(QrCode.class, null);
		click(qr, R.id.qr_code_add);
		// An empty code is refused at once, before any lookup.
		assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast());
		type(qr, R.id.qr_code_edit, "没有这个码");
		click(qr, R.id.qr_code_add);
		// An unknown code needs a server lookup, so its error toast is waited for.
		waitToast("邀请码错误，请重新输入或扫描");
		type(qr, R.id.qr_code_edit, code1);
		click(qr, R.id.qr_code_add);
		waitToast("已加入");
		// A valid code joins, closes the screen and opens the joined collection.
		assertTrue(qr.isFinishing());
		assertEquals(ctid1, next(qr, Moment.class).getStringExtra("ctid"));

		qr = open(QrCode.class, null);
		click(qr, R.id.qr_code_image);
		// The scan button starts the capture activity for a result.
		Intent scan = shadowOf(qr).getNextStartedActivityForResult().intent;
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
		// The scanned text comes back in the "result" extra and fills the code box.
		shadowOf(qr).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", code2));
		assertEquals(code2, text(qr, R.id.qr_code_edit));
		assertEquals("扫描成功，点击按钮加入", ShadowToast.getTextOfLatestToast());
		click(qr, R.id.qr_code_add);
		waitToast("已加入");
		assertEquals(ctid2, next(qr, Moment.class).getStringExtra("ctid"));
		assertEquals("1", call("forum.php?mod=collection&action=view&ctid=" + ctid2 + "&appflag=1").getString("isfollowed"));
	}

	@Test
	public void qrCodeSaysNoNetworkWhenLookupOrJoinFails() throws Exception {
		user("邀请人");
		String ctid = collection(uniq("断网集"), "", "1");
		String code = call("misc.php?mod=collection_invitecode&op=getinvitecode&ctid=" + ctid + "&appflag=1").getString("invitecode");
		user("受邀");
		QrCode qr = open(QrCode.class, null);
		type(qr, R.id.qr_code_edit, code);
		// 查邀请码时网络不通
		ReflectionHelpers.setField(qr, "jp", failingAt("op=getctid"));
		click(qr, R.id.qr_code_add);
		waitToast("网络连接失败，请稍后重试");
		// The progress dialog must be closed again after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// 查到了，加入时网络不通
		ShadowToast.reset();
		// Now the lookup works and only the follow request fails.
		ReflectionHelpers.setField(qr, "jp", failingAt("action=follow"));
		click(qr, R.id.qr_code_add);
		waitToast("网络连接失败，请稍后重试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(qr.isFinishing());
		// The failed join left the user outside the collection on the server.
		assertEquals("0", call("forum.php?mod=collection&action=view&ctid=" + ctid + "&appflag=1").getString("isfollowed"));
	}

	@Test
	public void indexFindListsPublicCollectionsAndSearchFindsThem() throws Exception {
		user("发现");
		// The search word is made unique so a search for it finds exactly this collection.
		String word = "寻觅" + uniq("");
		String ctid = collection(word + "集", "可被发现", "1");
		user("游客");

		com.mp.yinhua.main.IndexFind find = open(com.mp.yinhua.main.IndexFind.class, null);
		idleTasks();
		ListView list = (ListView) find.findViewById(R.id.index_find_listview);
		// The new public collection is expected as the first row, with its introduction.
		assertEquals(word + "集", text(row(list, 0), R.id.index_find_item_title));
		assertEquals("可被发现", text(row(list, 0), R.id.index_find_item_message));
		row(list, 0).performClick();
		assertEquals(ctid, next(find, Moment.class).getStringExtra("ctid"));

		click(find, R.id.index_find_search);
		Search search = follow(find, Search.class);
		EditText box = (EditText) search.findViewById(R.id.search_edit);
		search(box, "");
		// An empty search is refused at once.
		assertEquals("请输入内容进行搜索", ShadowToast.getTextOfLatestToast());
		search(box, word);
		idleTasks();
		ListView found = (ListView) search.findViewById(R.id.search_listview);
		// The unique word matches exactly one result, which opens the same collection.
		assertEquals(1, rows(found).getCount());
		row(found, 0).performClick();
		assertEquals(ctid, next(search, Moment.class).getStringExtra("ctid"));
		search(box, "不存在的" + word);
		idleTasks();
		// A search with no match shows the no-data view.
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_nodata).getVisibility());
	}

	// ------------------------------------------------------------ helpers

	/** 应用的 JSONParser，只是地址里有 part 的请求连不上 */
	static JSONParser failingAt(String part) throws Exception {
		// Any request whose URL contains part goes to a closed server instead, while all others go
		// through unchanged, so one step of a multi-request flow can be made to fail; for example
		// failingAt("op=getctid") fails the code lookup yet leaves the follow request working.
		String closed = closedServer();
		return new JSONParser(app()) {
			@Override
			public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
				// The whole URL is replaced, not just its host, so the failing request never
				// reaches the test server.
				return super.makeHttpRequest(url.contains(part) ? closed + "x" : url, method, params);
			}
		};
	}

	/** 像 Write 那样给 LocalService 备好一张压缩图 */
	static void postPhoto() throws Exception {
		// Toasts and the shared image list are cleared first, so each run starts with exactly one
		// path in Bimp.drr.
		ShadowToast.reset();
		Bimp.clear();
		String name = uniq("p");
		// The file is written under FileUtils.SDPATH with a .JPEG suffix, and the same path is
		// what gets added.
		jpeg(new File(FileUtils.SDPATH, name + ".JPEG"), 64, 48, 0xff3eafe5);
		Bimp.drr.add(FileUtils.SDPATH + name + ".JPEG");
	}

	/** 当前用户在服务器上的瞬间数 */
	static int myMoments() throws Exception {
		// Only the first page of the list is counted, which is enough for the handful of moments
		// these tests create.
		return call("home.php?mod=space&do=thread&view=me&from=space&v=2&appflag=1&page=1").getJSONArray("list").length();
	}

	/** 打开记录集的瞬间页（旧版 Moment），等它加载完 */
	static ActivityController<Moment> momentPage(String ctid) {
		// setup takes the page through create, start and resume; idleTasks then waits for its load
		// so rows and header can be read.
		ActivityController<Moment> mc = Robolectric.buildActivity(Moment.class, new Intent(app(), Moment.class).putExtra("ctid", ctid)).setup();
		idleTasks();
		return mc;
	}

	/** 从记录集的瞬间卡片进入详情（旧版的路径，详情页会回写卡片） */
	static MomentDetail openDetail(String ctid) {
		Moment moment = momentPage(ctid).get();
		// The first card is the one tapped, so callers post or expect the moment of interest
		// there.
		row((ListView) moment.findViewById(R.id.moment_listview), 0).performClick();
		return follow(moment, MomentDetail.class);
	}

	/** 创建者长按成员，弹出菜单的设置项是 label，点击它 */
	static void memberMenu(ListView list, int i, String label) {
		row(list, 0);
		// The label is checked before clicking, so the test fails if the menu offers the other
		// action.
		longPress(row(list, i));
		TextView set = (TextView) popup().getContentView().findViewById(R.id.person_list_pop_set);
		assertEquals(label, set.getText().toString());
		set.performClick();
		idleTasks();
	}

	/** 长按列表中的一行（行视图放进一个父视图里，像在列表中一样） */
	static void longPress(View row) {
		new android.widget.FrameLayout(app()).addView(row);
		assertTrue(row.performLongClick());   // 长按已处理，松手时不再当作点击
	}

	/** 重新打开成员列表（读服务器上的成员） */
	static ListView reopen(String ctid) {
		// A new member list loads from the server, so it shows only what was saved there.
		PersonList p = open(PersonList.class, new Intent().putExtra("ctid", ctid));
		idleTasks();
		return (ListView) p.findViewById(R.id.person_list_listview);
	}

	/** 更多菜单里点举报，确认，再选一个理由 */
	static void report(int reason) {
		popup().getContentView().findViewById(R.id.moment_edit_report).performClick();
		// Reporting asks for confirmation first; the reason is then picked in the next dialog.
		confirmDialog("确定要进行举报操作吗？");
		ShadowDialog.getLatestDialog().findViewById(reason).performClick();
		waitToast("举报成功");
	}

	static String decodeQr(ImageView iv) throws Exception {
		// The image view must hold a BitmapDrawable, which the cast relies on.
		Bitmap bm = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		int w = bm.getWidth(), h = bm.getHeight();
		int[] px = new int[w * h];
		// Pixels are copied row by row with stride w, so for a w by h bitmap the array holds w*h
		// ARGB values.
		bm.getPixels(px, 0, w, 0, 0, w, h);
		// ZXing turns the pixels into luminance, binarizes them and decodes the QR code, throwing
		// if none is found.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
	}
}
