/*
 * Drives the home feed, the moment detail, the comment screen, the likers grid and the photo
 * viewer. Users are made with user() and switched with as(); collections, moments and comments are
 * seeded first, then screens are built and tapped. Results are checked in the views and, for
 * writes, by asking the server directly through likers, repliesOf and noticeTypes. Private helpers
 * fake the gestures: pull-to-refresh, scrolling to the end, laying out rows for long-presses and
 * tapping share targets. Each call to next() takes the latest started-activity Intent, so each tap
 * is checked against its own Intent.
 */
package com.mp.yinhua;

import static com.mp.yinhua.Stub.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.mp.yinhua.fragment.LikesUser;
import com.mp.yinhua.fragment.MomentComment;
import com.mp.yinhua.fragment.MomentDetail;
import com.mp.yinhua.page.IndexMy;
import com.mp.yinhua.page.IndexPageMain;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.ImagePagerActivity;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;

/** 首页、瞬间详情、评论与回复、赞、赞过的人、分享、看大图 */
@RunWith(RobolectricTestRunner.class)
public class MomentTest {
	/**
	 * Read once when the class loads; tests that swap SERVER_IP restore it, so links built from S
	 * match what the screens use.
	 */
	private static final String S = CommonUtil.SERVER_IP;
	/**
	 * A 400×300 JPEG used wherever a moment needs an image block.
	 */
	private static final byte[] PHOTO = jpeg(400, 300);

	/** 详情页交给首页的赞状态是静态的，同一 JVM 里的上一个测试会留下它 */
	@Before
	public void fresh() {
		MyApplication.likeState = -1;
		MyApplication.likeCount = -1;
		MyApplication.privateState = "-1";
	}

	@Test
	public void homeFeedShowsMyCollectionsNewestFirstPagedAndRefreshed() throws Exception {
		Who author = user("记录");
		String ctid = collection("周末", "", "1");
		// Eleven moments fill the first page of ten and leave one for the second page.
		for (int i = 1; i <= 11; i++) moment(ctid, "标题" + i, "文字" + i);
		user("路人");
		// This moment lies in a collection the member never joins, so the counts of 10 and 11
		// prove it is filtered out.
		moment(collection("别处", "", "1"), "别处的瞬间", "看不到");
		Who me = user("成员");
		join(ctid);

		ListView list = feed().get().findViewById(R.id.index_page_main_listview);
		// The first page holds ten rows.
		assertEquals(10, rows(list).getCount());
		View first = row(list, 0);
		assertEquals(author.name, text(first, R.id.ipmi_name));
		// Newest first: the last moment seeded, 标题11, is on top.
		assertEquals("标题11", text(first, R.id.ipmi_title));
		assertEquals("文字11", text(first, R.id.ipmi_message).trim());
		assertEquals("周末", text(first, R.id.ipmi_collection_layout));
		scrollToEnd(list);
		// Reaching the last row loads page two, which holds only the oldest moment, 标题1, at index
		// 10.
		Stub.waitFor(() -> rows(list).getCount() == 11);
		assertEquals("标题1", text(row(list, 10), R.id.ipmi_title));

		as(author);
		moment(ctid, "标题12", "新的");
		as(me);
		pullDown(list);
		Stub.waitFor(() -> "标题12".equals(text(row(list, 0), R.id.ipmi_title)));
		// After the refresh there are ten rows again, not 21, so pull-down replaces the list
		// instead of appending to it.
		assertEquals(10, rows(list).getCount());
	}

	@Test
	public void homeFeedLoadsTheSamePageAgainAfterAFailedLoad() throws Exception {
		user("断网");
		String ctid = collection("断网", "", "1");
		for (int i = 1; i <= 11; i++) moment(ctid, "标题" + i, "文字" + i);
		user("成员");
		join(ctid);
		ListView list = feed().get().findViewById(R.id.index_page_main_listview);
		assertEquals(10, rows(list).getCount());
		String server = CommonUtil.SERVER_IP;
		// Only the load-more request fails; the first page was fetched before the swap.
		CommonUtil.SERVER_IP = closedServer();
		try {
			scrollToEnd(list);
			waitToast("网络连接失败，请稍后重试");
		} finally {
			CommonUtil.SERVER_IP = server;
		}
		scrollToEnd(list);// 加载更多没有卡住，取的还是第二页
		// If the failed try had moved the page counter forward, this load would ask for page three
		// and the count would stay at 10.
		Stub.waitFor(() -> rows(list).getCount() == 11);
		assertEquals("标题1", text(row(list, 10), R.id.ipmi_title));
	}

	@Test
	public void homeFeedWithoutCollectionsShowsEmptyState() throws Exception {
		user("新人");
		IndexPageMain main = feed().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.index_page_main_nodata).getVisibility());
		// With no joined collections the list is hidden and the empty-state view shows instead.
		assertEquals(View.GONE, main.findViewById(R.id.index_page_main_listview).getVisibility());
	}

	@Test
	public void momentDetailShowsBlocksInOrderLikersAndComments() throws Exception {
		Who author = user("作者");
		String ctid = collection("海", "", "1");
		String tid = moment(ctid, "海边", PHOTO, "第一段", PHOTO, "第二段");
		comment(tid, "", "真美");
		// The author likes their own moment, so the header shows one liker.
		call("forum.php?mod=threadlikecp&op=like&tid=" + tid + "&formhash=&appflag=1");
		user("看客");
		join(ctid);

		ListView feed = feed().get().findViewById(R.id.index_page_main_listview);
		row(feed, 0).performClick();
		Intent open = next();
		assertEquals(tid, open.getStringExtra("tid"));
		MomentDetail d = detail(open);
		View header = rowsHeader(d);
		assertEquals("海边", text(header, R.id.moment_detail_first_title));
		ViewGroup blocks = header.findViewById(R.id.moment_detail_content);
		assertEquals(3, blocks.getChildCount());
		assertEquals("第一段", text(blocks.getChildAt(0)));
		assertTrue(blocks.getChildAt(1).findViewById(R.id.moment_detail_image_view) != null);
		assertEquals("第二段", text(blocks.getChildAt(2)));
		assertEquals(1, ((ViewGroup) header.findViewById(R.id.moment_detail_header_liked_layout)).getChildCount());
		// text() joins all text under the view, so the label and the count read as the single
		// string 评论1.
		assertEquals("评论1", text(header, R.id.moment_detail_header_comment_count));
		ListView comments = d.findViewById(R.id.moment_detail_listview);
		assertEquals(1, rows(comments).getCount());
		assertEquals(author.name, text(row(comments, 0), R.id.moment_comment_item_name));
		assertEquals("真美", text(row(comments, 0), R.id.moment_comment_item_comment));

		// Tapping the author's area opens IndexMy for the author's uid, not the viewer's.
		d.findViewById(R.id.moment_detail_user_layout).performClick();
		Intent profile = next();
		assertEquals(IndexMy.class.getName(), profile.getComponent().getClassName());
		assertEquals(author.uid, profile.getStringExtra("uid"));
	}

	@Test
	public void deletedMomentSaysSoAndCloses() throws Exception {
		user("删者");
		String tid = moment("", "马上删", "文字");
		// The formhash from the new-thread page is passed to the delete call below.
		String formhash = call("forum.php?mod=post&action=newthread&fid=37&appflag=1").getString("formhash");
		call("forum.php?mod=threaddeletecp&op=delete&tid=" + tid + "&formhash=" + formhash + "&appflag=1&submitdelete=1", "submitdelete", "1");
		MomentDetail d = detail(new Intent(app(), MomentDetail.class).putExtra("tid", tid));
		// Opening a deleted moment shows a toast and closes the screen.
		assertEquals("该内容已被作者删除", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isFinishing());
	}

	@Test
	public void commentFromTheFeedIsPostedAndNoticed() throws Exception {
		Who author = user("楼主");
		String ctid = collection("日常", "", "1");
		String tid = moment(ctid, "午饭", "面条");
		Who me = user("食客");
		join(ctid);

		ListView feed = feed().get().findViewById(R.id.index_page_main_listview);
		row(feed, 0).findViewById(R.id.ipmi_comment_layout).performClick();
		Intent open = next();
		// Opening from the feed's comment button adds the extra comment="1".
		assertEquals("1", open.getStringExtra("comment"));
		MomentDetail d = detail(open);
		EditText edit = d.findViewById(R.id.moment_detail_bottom_edit);
		// Whitespace-only input is rejected like empty input.
		send(edit, "  ");
		assertEquals("请输入内容后进行回复", ShadowToast.getTextOfLatestToast());

		ListView comments = d.findViewById(R.id.moment_detail_listview);
		send(edit, "看着好吃");
		Stub.waitFor(() -> rows(comments).getCount() == 1);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// The new row shows a time of "1秒前" right after posting.
		assertEquals("1秒前", text(row(comments, 0), R.id.moment_comment_item_time));
		assertEquals("评论1", text(rowsHeader(d), R.id.moment_detail_header_comment_count));
		ListAdapter posted = rows(comments);
		pullDown(comments);// 发表后下拉刷新第一页：自己刚发的评论还在
		// The adapter object is compared to detect when the refresh has put in a new adapter.
		Stub.waitFor(() -> rows(comments) != posted);
		assertEquals(1, rows(comments).getCount());
		assertEquals("看着好吃", text(row(comments, 0), R.id.moment_comment_item_comment));

		// A fresh detail screen reads from the server, showing the comment was stored under the
		// commenter's name.
		ListView again = detail(new Intent(app(), MomentDetail.class).putExtra("tid", tid)).findViewById(R.id.moment_detail_listview);
		assertEquals(me.name, text(row(again, 0), R.id.moment_comment_item_name));
		assertEquals("看着好吃", text(row(again, 0), R.id.moment_comment_item_comment));
		// The author's newest notice is of type "post".
		assertEquals("post", noticeTypes(author).get(0));
	}

	@Test
	public void replyQuotesTheCommentAndOnlyMyOwnCommentCanBeDeleted() throws Exception {
		Who author = user("原作");
		String tid = moment("", "夕阳", "文字");
		comment(tid, "", "谢谢大家");
		Who me = user("回复");
		Intent open = new Intent(app(), MomentDetail.class).putExtra("tid", tid);

		MomentDetail d = detail(open);
		ListView comments = d.findViewById(R.id.moment_detail_listview);
		shown(comments, 0).performLongClick();
		// Long-pressing someone else's comment opens no popup.
		assertEquals(null, popup());
		// Tapping a comment makes it the reply target; the hint names its author.
		row(comments, 0).performClick();
		EditText edit = d.findViewById(R.id.moment_detail_bottom_edit);
		assertEquals("回复 " + author.name, edit.getHint().toString());
		send(edit, "不客气");
		Stub.waitFor(() -> rows(comments).getCount() == 2);

		ListView again = detail(open).findViewById(R.id.moment_detail_listview);
		// A reply shows the quoted comment as "name content".
		assertEquals(author.name + " 谢谢大家", text(row(again, 1), R.id.moment_comment_item_recomment));
		// Exactly one notice, of type postreply, reaches the author.
		assertEquals(List.of("postreply"), noticeTypes(author));

		as(author);
		MomentDetail mine = detail(open);
		ListView list = mine.findViewById(R.id.moment_detail_listview);
		shown(list, 0).performLongClick();
		confirm("确定删除此条评论？");
		// Deletion removes the row locally before any reload.
		assertEquals(1, rows(list).getCount());
		assertEquals("评论1", text(rowsHeader(mine), R.id.moment_detail_header_comment_count));

		// The test waits for the server to record the delete before it switches back to the
		// replier.
		Stub.waitFor(() -> repliesOf(tid) == 1);
		as(me);
		ListView after = detail(open).findViewById(R.id.moment_detail_listview);
		// A reply whose quoted comment is gone shows a placeholder in place of the quote.
		assertEquals("原内容已被作者删除", text(row(after, 0), R.id.moment_comment_item_recomment));
	}

	@Test
	public void commentsArePagedAndAPlainCommentAfterLoadingMoreStaysPlain() throws Exception {
		user("话多");
		String tid = moment("", "聊天", PHOTO);
		for (int i = 1; i <= 12; i++) comment(tid, "", "第" + i + "条");
		Intent open = new Intent(app(), MomentDetail.class).putExtra("tid", tid);
		MomentDetail d = detail(open);
		ListView comments = d.findViewById(R.id.moment_detail_listview);
		// The first load puts 9 entries in the adapter; the rest arrive when the list is scrolled.
		assertEquals(9, rows(comments).getCount());
		scrollToEnd(comments);
		Stub.waitFor(() -> rows(comments).getCount() == 12);
		// Comments run oldest first, so the last row is 第12条.
		assertEquals("第12条", text(row(comments, 11), R.id.moment_comment_item_comment));
		rowsHeader(d).findViewById(R.id.moment_detail_first_image).performClick();
		// A moment with one photo gives the viewer a single URL.
		assertEquals(1, next().getStringArrayExtra(ImagePagerActivity.EXTRA_IMAGE_URLS).length);

		EditText edit = d.findViewById(R.id.moment_detail_bottom_edit);
		send(edit, "不是回复");
		Stub.waitFor(() -> rows(comments).getCount() == 13);
		MomentDetail again = detail(open);
		ListView list = again.findViewById(R.id.moment_detail_listview);
		scrollToEnd(list);
		Stub.waitFor(() -> rows(list).getCount() == 13);
		// The 13th row, a plain comment sent after loading more, has its quote view hidden; it is
		// not shown as a reply.
		assertEquals(View.GONE, row(list, 12).findViewById(R.id.moment_comment_item_recomment).getVisibility());
	}

	@Test
	public void likeFromTheFeedUnlikeFromTheDetailAndSeeWhoLiked() throws Exception {
		Who author = user("被赞");
		String ctid = collection("点赞", "", "1");
		String tid = moment(ctid, "花", "开了");
		Who me = user("赞者");
		join(ctid);

		ActivityController<IndexPageMain> home = feed();
		ListView feed = home.get().findViewById(R.id.index_page_main_listview);
		View r = row(feed, 0);
		assertEquals("赞", text(r, R.id.ipmi_like_text));
		r.findViewById(R.id.ipmi_like_layout).performClick();
		// The row updates at once; the next line waits for the server.
		assertEquals("已赞", text(r, R.id.ipmi_like_text));
		assertEquals("1", text(r, R.id.ipmi_like_count));
		Stub.waitFor(() -> likers(tid) == 1);

		r.performClick();
		MomentDetail d = detail(next());
		ImageView like = d.findViewById(R.id.moment_detail_like_image);
		// Opened after liking, the detail shows the liked icon.
		assertEquals(R.drawable.liked, shadowOf(like.getDrawable()).getCreatedFromResId());
		View liked = rowsHeader(d).findViewById(R.id.moment_detail_header_liked_layout);
		liked.performClick();
		LikesUser likesUser = Robolectric.buildActivity(LikesUser.class, next()).setup().get();
		GridView grid = likesUser.findViewById(R.id.likes_user_gridview);
		Stub.waitFor(() -> grid.getAdapter() != null);
		assertEquals(1, grid.getAdapter().getCount());
		View who = grid.getAdapter().getView(0, null, grid);
		assertEquals(me.name, text(who, R.id.likess_user_item_text));
		who.performClick();
		// Tapping a liker opens that user's profile by uid.
		assertEquals(me.uid, next().getStringExtra("uid"));

		like.performClick();
		assertEquals(R.drawable.like_bai, shadowOf(like.getDrawable()).getCreatedFromResId());
		// Unliking hides the likers strip in the header.
		assertEquals(View.GONE, rowsHeader(d).findViewById(R.id.moment_detail_header_liked_out).getVisibility());
		Stub.waitFor(() -> likers(tid) == 0);
		// Pausing and resuming the feed makes it take up the like state the detail screen left in
		// MyApplication, so the row shows 赞 and 0.
		home.pause().resume();
		assertEquals("赞", text(row(feed, 0), R.id.ipmi_like_text));
		assertEquals("0", text(row(feed, 0), R.id.ipmi_like_count));

		LikesUser none = Robolectric.buildActivity(LikesUser.class, new Intent(app(), LikesUser.class).putExtra("tid", tid)).setup().get();
		Stub.waitFor(() -> ((GridView) none.findViewById(R.id.likes_user_gridview)).getAdapter() != null);
		// With no likers left, the grid screen shows its empty view.
		assertEquals(View.VISIBLE, none.findViewById(R.id.likes_user_nodata).getVisibility());
		// The author's newest notice is of type threadlike.
		assertEquals("threadlike", noticeTypes(author).get(0));
	}

	@Test
	public void aLikedRowStaysLikedWhenItIsBuiltAgainAndTheNextTapUnlikes() throws Exception {
		user("被赞");
		String ctid = collection("滚动", "", "1");
		String tid = moment(ctid, "树", "绿了");
		user("赞者");
		join(ctid);

		ListView feed = feed().get().findViewById(R.id.index_page_main_listview);
		row(feed, 0).findViewById(R.id.ipmi_like_layout).performClick();
		Stub.waitFor(() -> likers(tid) == 1);
		View again = row(feed, 0);   // 滑出屏幕再滑回来：这一行重新生成
		assertEquals("已赞", text(again, R.id.ipmi_like_text));
		again.findViewById(R.id.ipmi_like_layout).performClick();
		// The rebuilt row still knows it is liked, so this tap unlikes instead of liking twice.
		assertEquals("赞", text(again, R.id.ipmi_like_text));
		Stub.waitFor(() -> likers(tid) == 0);
	}

	@Test
	public void shareFromTheFeedAndTheDetailHandsTitleTextAndLink() throws Exception {
		user("分享");
		String tid = moment("", "海边", PHOTO, "风很大");
		// A moment with no title is made last, so it takes row 0 and 海边 moves to row 1.
		moment("", null, "没有标题");
		String link = S + "forum.php?mod=viewthread&tid=" + tid + "&isfrommobile=1";
		ListView feed = feed().get().findViewById(R.id.index_page_main_listview);

		row(feed, 1).findViewById(R.id.ipmi_share_layout).performClick();
		Intent send = share(R.id.share_weixin);
		assertEquals("海边", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text is the title, the first text and the link, one per line.
		assertEquals("海边\n风很大\n" + link, send.getStringExtra(Intent.EXTRA_TEXT));
		row(feed, 0).findViewById(R.id.ipmi_share_layout).performClick();
		// With no title, a default phrase is used as the subject.
		assertEquals("美好瞬间，快来欣赏吧", share(R.id.share_qq).getStringExtra(Intent.EXTRA_SUBJECT));

		row(feed, 1).performClick();
		MomentDetail d = detail(next());
		d.findViewById(R.id.moment_detail_share_image).performClick();
		send = share(R.id.share_pengyouquan);
		assertEquals("海边", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// From the detail screen the middle line is the default phrase, not the moment's text.
		assertEquals("海边\n美好瞬间，快来欣赏吧\n" + link, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void tappingAPhotoOpensTheViewerOnThatPhoto() throws Exception {
		user("相册");
		moment("", "两张", PHOTO, "中间", PHOTO);
		ListView feed = feed().get().findViewById(R.id.index_page_main_listview);
		View r = row(feed, 0);
		((ViewGroup) r.findViewById(R.id.ipmi_image_layout)).getChildAt(1).findViewById(R.id.ipmii_imageView).performClick();
		Intent view = next();
		// The second photo's thumbnail opens the viewer at index 1.
		assertEquals(1, view.getIntExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, -1));
		String[] urls = view.getStringArrayExtra(ImagePagerActivity.EXTRA_IMAGE_URLS);
		assertEquals(2, urls.length);
		ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, view).setup().get();
		// The indicator counts from 1, so index 1 of 2 shows "2/2".
		assertEquals("2/2", text(pager.findViewById(R.id.indicator)));

		r.performClick();
		MomentDetail d = detail(next());
		rowsHeader(d).findViewById(R.id.moment_detail_first_image).performClick();
		Intent first = next();
		assertEquals(0, first.getIntExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, -1));
		// The detail screen hands over the same URL list as the feed, starting at index 0.
		assertEquals(List.of(urls), List.of(first.getStringArrayExtra(ImagePagerActivity.EXTRA_IMAGE_URLS)));
		((ViewGroup) rowsHeader(d).findViewById(R.id.moment_detail_content)).getChildAt(1).performClick();
		assertEquals(1, next().getIntExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, -1));
	}

	@Test
	public void commentsScreenFromANoticeCommentsAndDeletes() throws Exception {
		user("通知");
		String tid = moment("", "雨", "下雨了");
		call("forum.php?mod=threadlikecp&op=like&tid=" + tid + "&formhash=&appflag=1");
		// The extras match what a notice would pass when it opens this screen.
		Intent open = new Intent(app(), MomentComment.class).putExtra("tid", tid).putExtra("ctid", "").putExtra("noticeid", "0").putExtra("noticetype", "post");
		MomentComment c = Robolectric.buildActivity(MomentComment.class, open).setup().get();
		ListView list = c.findViewById(R.id.moment_comment_listview);
		Stub.waitFor(() -> list.getAdapter() != null);
		// The count comes from the single like made above.
		assertEquals("1 人赞过", text(c.findViewById(R.id.moment_comment_header_count)));
		c.findViewById(R.id.moment_comment_header_layout).performClick();
		assertEquals(LikesUser.class.getName(), next().getComponent().getClassName());
		c.findViewById(R.id.moment_comment_old).performClick();
		assertEquals(tid, next().getStringExtra("tid"));

		// Tapping the bottom bar brings up the editor with its hint.
		c.findViewById(R.id.moment_comment_bottom_text_layout).performClick();
		EditText edit = c.findViewById(R.id.moment_comment_bottom_edit_edit);
		assertEquals("我来说说", edit.getHint().toString());
		c.findViewById(R.id.moment_comment_bottom_edit_submit).performClick();
		assertEquals("请输入内容后进行回复", ShadowToast.getTextOfLatestToast());
		edit.setText("伞带了吗");
		c.findViewById(R.id.moment_comment_bottom_edit_submit).performClick();
		Stub.waitFor(() -> rows(list).getCount() == 1);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

		shown(list, 0).performLongClick();
		popup().getContentView().findViewById(R.id.back_ok).performClick();
		// The row is gone right after the confirm; the next line waits for the server to agree.
		assertEquals(0, rows(list).getCount());
		Stub.waitFor(() -> repliesOf(tid) == 0);
	}

	// ---------------------------------------------------------------- helpers

	/** 服务器上赞过的人数（LikesUser 的调用） */
	private static int likers(String tid) {
		// Reads the length of the data array; the request must succeed, or the chained calls
		// throw.
		return new JSONParser(app()).makeHttpRequest(S + "forum.php?mod=threadlikers&tid=" + tid + "&appflag=1", "GET", new ArrayList<NameValuePair>()).optJSONArray("data").length();
	}

	private static int repliesOf(String tid) {
		// The server sends replies as a string, so it is parsed here.
		return Integer.parseInt(call("forum.php?mod=viewthread&tid=" + tid + "&appflag=1&page=1").optString("replies"));
	}

	/** 换成某用户读他的全部通知（MyNotice 的调用），返回各条的类型 */
	private static List<String> noticeTypes(Who u) throws Exception {
		// The session is left as u, so later calls run as that user until the next as().
		as(u);
		JSONArray list = call("home.php?mod=space&do=notice&v=2&appflag=1&new=-1&page=1").getJSONArray("list");
		List<String> types = new ArrayList<>();
		for (int i = 0; i < list.length(); i++) types.add(list.getJSONObject(i).getString("type"));
		return types;
	}

	/** 详情列表的头部（moment_detail_header；位置 0 是下拉刷新的头） */
	static View rowsHeader(MomentDetail d) {
		ListView list = d.findViewById(R.id.moment_detail_listview);
		// getView(1, null) builds a fresh header view, so it shows the adapter's state at the
		// moment of the call.
		return list.getAdapter().getView(1, null, list);
	}

	/** 列表中真正显示出来的第 i 行（长按需要挂在列表上的行） */
	private static View shown(ListView list, int i) {
		// Laying out 480×4000 attaches enough rows as real children for long-press popups to work.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// The child index skips the header views and the scroll offset; for example, one header
		// and first visible position 0 give child 1 for i = 0.
		return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
	}

	/** 在分享弹框里点一个分享目标，返回交给系统分享的 Intent */
	private static Intent share(int target) {
		popup().getContentView().findViewById(target).performClick();
		Intent chooser = next();
		// The share target starts a chooser; the Intent inside it holds the subject and text.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** 视图中所有文字（含子视图） */
	private static String text(View root, int id) {
		return text(root.findViewById(id));
	}

	private static String text(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// Texts are joined depth-first with no separator.
		if (v instanceof TextView) sb.append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** 在评论框里写好 text，按键盘上的“发送” */
	private static void send(EditText edit, String text) {
		edit.setText(text);
		// This fires the keyboard's send action, the same path as the soft-keyboard button.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
	}

	/** 回到列表顶部，手指往下拉再松开（下拉刷新） */
	private static void pullDown(ListView list) {
		list.setSelection(0);   // 先回到顶部
		// A layout pass applies the selection before the touch events.
		list.layout(0, 0, 480, 800);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The finger moves from y=10 to y=810 in steps of 100, an 800px drag, then lifts.
		for (int y = 10; y <= 810; y += 100) list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 810, 0));
	}

	/** 滑到列表最后一行（自动加载更多） */
	private static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		// The layout makes the list reach its last row, which starts loading more.
		list.layout(0, 0, 480, 800);
	}

	private static Intent next() {
		// Each call takes the next started Intent from the queue, or null if none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
