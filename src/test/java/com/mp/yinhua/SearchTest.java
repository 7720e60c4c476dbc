/*
 * Robolectric tests for the discovery and search screens: public collections listed by category,
 * the "more" grid, collection search, moment search from the feed, the tab and the moment grid,
 * paging on scroll, receiver removal on destroy and behaviour when the server is unreachable. Each
 * test first creates its own users, collections or moments through the Stub helpers and then opens
 * screens, using the intent each click starts to open the next one. Names carry a number from
 * CollectionTest.SEQ so that data left by other tests does not match. Two tests point the shared
 * CommonUtil.SERVER_IP at a closed server and restore it in finally. The private helpers at the
 * bottom simulate scrolling to the end by calling the scroll listener directly, and read adapter
 * rows as Maps.
 */
package com.mp.yinhua;

import static com.mp.yinhua.CollectionTest.open;
import static com.mp.yinhua.Stub.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.mp.yinhua.fragment.AddCollection;
import com.mp.yinhua.fragment.MomentList;
import com.mp.yinhua.fragment.MomentSearch;
import com.mp.yinhua.page.IndexFind;
import com.mp.yinhua.page.IndexFindDetail;
import com.mp.yinhua.page.IndexFindMore;
import com.mp.yinhua.page.IndexFindSearch;
import com.mp.yinhua.page.IndexPageMain;
import com.mp.yinhua.page.IndexPageSearch;
import com.mp.yinhua.utils.CommonUtil;

/** 发现与搜索：公开记录集按分类、更多、搜索瞬间和记录集 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void setUp() {
		// Runs before every test, so it is in place before any screen or background task is
		// started.
		trackTasks();
	}

	/** 发现页按分类列出公开记录集（私密的不列），更多 → 这一类的宫格 → 打开记录集；加号 → 加入记录集 */
	@Test
	public void discoverListsPublicCollectionsByCategory() throws Exception {
		user("发");
		String name = "公开" + CollectionTest.SEQ.incrementAndGet();
		// The third argument is "1" here and "0" for the hidden collection, and the assertions
		// below expect only the "1" collection to be listed.
		String ctid = collection(name, "", "1");
		String hidden = "私密" + CollectionTest.SEQ.incrementAndGet();
		collection(hidden, "", "0");
		IndexFind find = open(IndexFind.class, null);
		ListView list = find.findViewById(R.id.index_find_listview);
		// The list has header views, so the first category row sits at getHeaderViewsCount() and
		// the "popular" row one position after it.
		View newest = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("最新记录集", text(newest, R.id.index_find_item_title));
		GridView grid = newest.findViewById(R.id.index_find_item_gridview);
		List<String> names = names(grid.getAdapter());
		assertEquals(name, names.get(0));
		assertFalse(names.contains(hidden));
		// A freshly created collection has no moments and one member, so its tile reads 0 moments
		// and 1 member.
		assertEquals("0个瞬间·1个成员", text(grid.getAdapter().getView(0, null, grid), R.id.index_find_gridview_item_count));
		assertEquals("热门记录集", text(list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list), R.id.index_find_item_title));
		newest.findViewById(R.id.index_find_item_more).performClick();
		// Clicking "more" only records the started intent; the test opens IndexFindMore with that
		// intent itself.
		IndexFindMore more = open(IndexFindMore.class, shadowOf(find).getNextStartedActivity());
		assertEquals("最新记录集", text(more, R.id.index_find_more_title));
		GridView tiles = more.findViewById(R.id.index_find_more_gridview);
		assertEquals(name, names(tiles.getAdapter()).get(0));
		assertFalse(names(tiles.getAdapter()).contains(hidden));
		tiles.getAdapter().getView(0, null, tiles).performClick();
		IndexFindDetail detail = open(IndexFindDetail.class, shadowOf(more).getNextStartedActivity());
		assertEquals(name, text(detail, R.id.index_find_detail_title));
		assertEquals(ctid, detail.getIntent().getStringExtra("ctid"));
		// The add button on the find page itself, not on a row, leads to AddCollection.
		find.findViewById(R.id.index_find_add).performClick();
		open(AddCollection.class, shadowOf(find).getNextStartedActivity());
	}

	/** 从发现页搜索记录集：名称或介绍里有每个词的公开记录集，分页加载直到最后一页 */
	@Test
	public void searchCollectionsMatchesNameAndDescriptionPaged() throws Exception {
		user("搜");
		String word = "wd" + CollectionTest.SEQ.incrementAndGet();
		// This loop makes eleven public name matches; with the description match that gives twelve
		// public results, which is 10 on the first page and 2 on the second.
		for (int i = 0; i < 11; i++) collection(word + "号" + i, "", "1");
		collection("湖边", "介绍里有 " + word + " 和 晚霞", "1");
		collection("私密" + word, "", "0");
		IndexFind find = open(IndexFind.class, null);
		EditText box = (EditText) header((ListView) find.findViewById(R.id.index_find_listview), R.id.index_page_main_header_search_edit);
		search(box, "");
		assertEquals("请输入内容后进行搜索", ShadowToast.getTextOfLatestToast());
		search(box, word);
		Intent search = shadowOf(find).getNextStartedActivity();
		assertEquals(word, search.getStringExtra("searchtxt"));
		IndexFindSearch result = open(IndexFindSearch.class, search);
		GridView grid = result.findViewById(R.id.index_find_search_gridview);
		assertEquals(10, grid.getAdapter().getCount());
		// Reaching the end loads the second page, which holds the remaining two results, so the
		// count goes from 10 to 12.
		scrollToEnd(result, grid);
		assertEquals(12, grid.getAdapter().getCount());
		assertTrue(names(grid.getAdapter()).contains("湖边"));
		assertFalse(names(grid.getAdapter()).contains("私密" + word));
		scrollToEnd(result, grid);// 最后一页之后不再加载
		assertEquals(12, grid.getAdapter().getCount());
		// 再搜：两个词都要有；没有结果显示空状态；空词提示
		EditText again = result.findViewById(R.id.index_find_search_edit);
		// Words are separated by a space and all of them must match: only the description of "湖边"
		// contains both the word and "晚霞".
		search(again, word + " 晚霞");
		settle();
		assertEquals("[湖边]", names(grid.getAdapter()).toString());
		search(again, word + " 没有这个");
		settle();
		assertEquals(View.VISIBLE, result.findViewById(R.id.index_find_search_nodata).getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		// A lone space counts as empty input, and the result screen shows a different toast text
		// from the find page.
		search(again, " ");
		assertEquals("请输入要搜索的关键字", ShadowToast.getTextOfLatestToast());
	}

	/** 首页搜索框搜瞬间：标题或正文里有这个词的公开瞬间（私密的不出现） */
	@Test
	public void searchMomentsFromTheFeed() throws Exception {
		user("找");
		String word = "mt" + CollectionTest.SEQ.incrementAndGet();
		moment("", word + "的标题");
		moment("", "风景", "正文里写着 " + word);
		// The leading true marks this moment as private, so it must not appear in the search
		// results below.
		moment(true, "", "私密" + word);
		// The search runs as a second user, so the results cover other people's public moments.
		user("他");
		IndexPageMain feed = feed().get();
		settle();
		EditText box = (EditText) header((ListView) feed.findViewById(R.id.index_page_main_listview), R.id.index_page_main_header_search_edit);
		search(box, "");
		assertEquals("请输入内容后进行搜索", ShadowToast.getTextOfLatestToast());
		search(box, word);
		IndexPageSearch result = open(IndexPageSearch.class, shadowOf(feed).getNextStartedActivity());
		ListView list = result.findViewById(R.id.index_page_search_listview);
		// The moments were created title match first and body match second, and the expected list
		// is in the reverse order.
		assertEquals("[风景, " + word + "的标题]", subjects(list.getAdapter()).toString());
		EditText again = result.findViewById(R.id.index_page_search_edit);
		search(again, "");
		assertEquals("请输入要搜索的关键字", ShadowToast.getTextOfLatestToast());
		search(again, word + "x");
		settle();
		assertEquals(View.VISIBLE, result.findViewById(R.id.index_page_search_nodata).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	/** IndexTab 的瞬间页搜索框 → 瞬间搜索宫格 */
	@Test
	public void searchMomentsFromTheMomentGrid() throws Exception {
		user("格");
		String word = "gd" + CollectionTest.SEQ.incrementAndGet();
		moment("", "山谷 " + word, "山谷");
		String amp = "am" + CollectionTest.SEQ.incrementAndGet();
		moment("", "茶会 " + amp + "&tea", "茶");
		moment("", "溪边 " + amp, "溪");
		IndexTab tab = openIndexTab();
		// The moment grid lives inside IndexTab's private LocalActivityManager under the id "C",
		// so it is fetched by reflection.
		MomentList moments = (MomentList) ((LocalActivityManager) ReflectionHelpers.getField(tab, "manager")).getActivity("C");
		header((GridView) moments.findViewById(R.id.moment_list_gridview), R.id.moment_list_header_edit).performClick();
		Intent open = shadowOf(tab).getNextStartedActivity();
		// The header click may start the search from the tab or from the inner activity, so
		// whichever one recorded an intent is used.
		MomentSearch search = open(MomentSearch.class, open != null ? open : shadowOf(moments).getNextStartedActivity());
		EditText box = search.findViewById(R.id.moment_list_header_edit);
		search(box, "");
		assertEquals("请输入要搜索的关键字", ShadowToast.getTextOfLatestToast());
		search(box, word);
		settle();
		GridView grid = search.findViewById(R.id.moment_search_gridview);
		assertEquals("[山谷 " + word + "]", subjects(grid.getAdapter()).toString());
		assertEquals(View.GONE, search.findViewById(R.id.moment_search_nodata).getVisibility());
		search(box, word + "x");
		settle();
		assertEquals(View.VISIBLE, search.findViewById(R.id.moment_search_nodata).getVisibility());
		search(box, amp + "&tea");// 关键字里的 & 也是关键字的一部分
		settle();
		assertEquals("[茶会 " + amp + "&tea]", subjects(grid.getAdapter()).toString());
	}

	/** 瞬间搜索宫格滑到底加载下一页；下一页到来前再滑到底一次，也只加载这一页 */
	@Test
	public void momentSearchLoadsTheNextPageAtTheEnd() throws Exception {
		user("页");
		String word = "pg" + CollectionTest.SEQ.incrementAndGet();
		// Twenty-one moments make pages of 10, 10 and 1 in reverse order of creation: the second
		// page starts with "第11张" at index 10, and the third page holds only "第1张" at index 20.
		for (int i = 1; i <= 21; i++) moment("", word + " 第" + i + "张");
		MomentSearch search = open(MomentSearch.class, new Intent(app(), MomentSearch.class).putExtra("formhash", "").putExtra("spacebgimage", ""));
		search(search.findViewById(R.id.moment_list_header_edit), word);
		settle();
		GridView grid = search.findViewById(R.id.moment_search_gridview);
		assertEquals(10, subjects(grid.getAdapter()).size());
		scrollGridToEnd(grid);
		// The second scroll comes before settle, while page two is still loading; the count of
		// exactly 20 shows it did not queue another page.
		scrollGridToEnd(grid);
		settle();
		assertEquals(word + " 第11张", subjects(grid.getAdapter()).get(10));
		assertEquals(20, subjects(grid.getAdapter()).size());
		scrollGridToEnd(grid);
		settle();
		assertEquals(word + " 第1张", subjects(grid.getAdapter()).get(20));
	}

	/** 瞬间宫格：滑到底后、下一页到来前再滑到底一次，也只加载下一页 */
	@Test
	public void momentGridLoadsOnePageWhenScrolledToTheEndTwiceBeforeItArrives() throws Exception {
		user("多");
		for (int i = 1; i <= 21; i++) moment("", "第" + i + "张");
		GridView grid = momentGrid().get().findViewById(R.id.moment_list_gridview);
		assertEquals(10, subjects(grid.getAdapter()).size());
		scrollGridToEnd(grid);
		// The grid is scrolled to the end twice before the first request finishes; 20 items, not
		// 21, means the second scroll did not start another request.
		scrollGridToEnd(grid);
		settle();
		List<String> seen = subjects(grid.getAdapter());
		assertEquals(20, seen.size());
		assertEquals("第11张", seen.get(10));
		scrollGridToEnd(grid);
		settle();
		assertEquals("第1张", subjects(grid.getAdapter()).get(20));
	}

	/** 瞬间宫格关掉后不再收发布结果的广播 */
	@Test
	public void momentGridStopsListeningWhenDestroyed() throws Exception {
		user("收");
		ActivityController<MomentList> grid = momentGrid();
		// After setup the grid has a receiver for the "momentlist" action, and after destroy none
		// remains.
		assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent("momentlist")));
		grid.pause().stop().destroy();
		assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent("momentlist")));
	}

	/** 更多宫格停在底部时，正在加载的下一页只取一次；取失败的一页下次停在底部时重新取，不跳过 */
	@Test
	public void findMoreLoadsEachPageOnceAndRetriesAFailedPage() throws Exception {
		user("页");
		String word = "pg" + CollectionTest.SEQ.incrementAndGet() + "号";
		// Thirty collections in category "1" fill exactly three pages of 10.
		for (int i = 0; i < 30; i++) collection(word + i, "", "1");
		IndexFindMore more = open(IndexFindMore.class, new Intent(app(), IndexFindMore.class).putExtra("catid", "1"));
		GridView grid = more.findViewById(R.id.index_find_more_gridview);
		assertEquals(10, grid.getAdapter().getCount());
		stopAtEnd(more, grid);
		stopAtEnd(more, grid);// 第二页还在加载时又停在底部一次
		settle();
		// Two stops at the bottom while page two is loading still give 20, so page two was
		// requested once and page three not at all.
		assertEquals(20, grid.getAdapter().getCount());
		String server = CommonUtil.SERVER_IP;
		// Page three is requested against a closed server so that it fails; the real address is
		// restored in finally so the retry and later tests reach the server.
		CommonUtil.SERVER_IP = closedServer();
		try {
			scrollToEnd(more, grid);
			assertEquals("网络连接失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		} finally {
			CommonUtil.SERVER_IP = server;
		}
		scrollToEnd(more, grid);
		// After the failure the next scroll still asks for page three, so the count reaches 30
		// instead of skipping a page.
		assertEquals(30, grid.getAdapter().getCount());
		assertTrue(names(grid.getAdapter()).contains(word + 5));// 第三页
	}

	/** 更多宫格的第一页取到、还没显示时就停在底部：第一页和第二页各显示一次 */
	@Test
	public void findMoreShowsBothPagesWhenTheSecondIsAskedBeforeTheFirstShows() throws Exception {
		user("序");
		String word = "sq" + CollectionTest.SEQ.incrementAndGet() + "号";
		for (int i = 0; i < 20; i++) collection(word + i, "", "1");
		// Only create() is called, so the first page can finish loading before the activity is
		// started and shows it.
		IndexFindMore more = Robolectric.buildActivity(IndexFindMore.class, new Intent(app(), IndexFindMore.class).putExtra("catid", "1")).create().get();
		GridView grid = more.findViewById(R.id.index_find_more_gridview);
		tasksDone();
		// nextpage is read by reflection and should be "1" once the first page's request has
		// finished.
		assertEquals("1", ReflectionHelpers.getField(more, "nextpage"));
		stopAtEnd(more, grid);
		tasksDone();
		settle();
		List<String> ctids = field(grid.getAdapter(), "ctid");
		assertEquals(20, ctids.size());
		// Twenty rows with twenty distinct ctids show that each page was added exactly once.
		assertEquals(20, new HashSet<String>(ctids).size());
	}

	/** 搜索词里有 & 时，服务器收到的是整个词（记录集和瞬间） */
	@Test
	public void searchTextWithAnAmpersandIsSentWhole() throws Exception {
		user("与");
		String word = "am" + CollectionTest.SEQ.incrementAndGet();
		collection(word + "&B", "", "1");
		collection(word + "号", "", "1");
		moment("", word + "&B");
		// The "号" twin would also match if the query were cut at the ampersand; expecting only the
		// "&B" item shows the whole word reached the server.
		moment("", word + "号");
		IndexFindSearch collections = open(IndexFindSearch.class,
				new Intent(app(), IndexFindSearch.class).putExtra("formhash", "").putExtra("searchtxt", word + "&B"));
		assertEquals("[" + word + "&B]", names(((GridView) collections.findViewById(R.id.index_find_search_gridview)).getAdapter()).toString());
		IndexPageSearch moments = open(IndexPageSearch.class,
				new Intent(app(), IndexPageSearch.class).putExtra("formhash", "").putExtra("searchtxt", word + "&B"));
		assertEquals("[" + word + "&B]", subjects(((ListView) moments.findViewById(R.id.index_page_search_listview)).getAdapter()).toString());
	}

	/** 搜瞬间时连不上服务器：提示网络失败，进度条收起 */
	@Test
	public void momentSearchWithoutTheServerStopsLoading() throws Exception {
		String server = CommonUtil.SERVER_IP;
		// With no server reachable the very first search fails, which is the case tested here.
		CommonUtil.SERVER_IP = closedServer();
		try {
			IndexPageSearch result = open(IndexPageSearch.class,
					new Intent(app(), IndexPageSearch.class).putExtra("formhash", "").putExtra("searchtxt", "山"));
			assertEquals("网络连接失败，请稍后重试", ShadowToast.getTextOfLatestToast());
			// The progress bar must be hidden after the failure, not only the toast shown.
			assertEquals(View.GONE, result.findViewById(R.id.index_page_search_pro).getVisibility());
		} finally {
			CommonUtil.SERVER_IP = server;
		}
	}

	// ---------------------------------------------------------------- helpers

	/** 用户把宫格滑到最底下并停住，不等加载完 */
	private static void stopAtEnd(Activity screen, GridView grid) {
		// The screen itself must implement OnScrollListener; any other activity makes this cast
		// throw ClassCastException.
		AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) screen;
		// First visible 0 with the visible count equal to the total count means the last item is
		// on screen, e.g. 10 of 10.
		l.onScroll(grid, 0, grid.getCount(), grid.getCount());
		// The idle state comes after the scroll because the app decides whether to load the next
		// page when scrolling stops.
		l.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** 用户把宫格滑到最底下并停住（应用在停住时判断是否加载下一页） */
	private static void scrollToEnd(Activity screen, GridView grid) {
		stopAtEnd(screen, grid);
		// Unlike stopAtEnd, this waits for the load to finish before the caller asserts.
		settle();
	}

	/** 用户把宫格滑到最底下并停住：宫格把滚动交给它登记的监听 */
	private static void scrollGridToEnd(GridView grid) {
		// For grids whose screen is not the listener, the listener registered on the view is read
		// from AbsListView's private field.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(grid, "mOnScrollListener");
		assertNotNull("宫格没有滚动监听", l);
		l.onScroll(grid, 0, grid.getCount(), grid.getCount());
		l.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** 单独打开瞬间宫格（parent 里的 ViewPager 只在点按钮时用到），等第一页 */
	private static ActivityController<MomentList> momentGrid() {
		ActivityController<MomentList> c = Robolectric.buildActivity(MomentList.class);
		// MomentList is given a plain started Activity as parent before setup, so it can be opened
		// on its own without IndexTab.
		shadowOf(c.get()).setParent(Robolectric.buildActivity(Activity.class).setup().get());
		c.setup();
		settle();
		return c;
	}

	private static List<String> names(Adapter a) {
		return field(a, "name");
	}

	private static List<String> subjects(Adapter a) {
		return field(a, "subject");
	}

	/** 适配器里每一项（Map）的某个字段；跳过列表头部 */
	private static List<String> field(Adapter a, String key) {
		// Header-wrapping adapters are unwrapped so header rows are not counted; rows that are not
		// Maps or have no value for the key are skipped.
		if (a instanceof WrapperListAdapter) a = ((WrapperListAdapter) a).getWrappedAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			if (item instanceof Map && ((Map<?, ?>) item).get(key) != null) out.add(((Map<?, ?>) item).get(key).toString());
		}
		return out;
	}
}
