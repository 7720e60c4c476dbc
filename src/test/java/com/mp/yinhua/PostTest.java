/*
 * Robolectric tests for posting and managing moments. They cover picking photos in AlbumActivity
 * from the Gallery provider, arranging the CreateMomentAdapter grid, choosing collections and
 * posting, then reading the result back from the feed. Editing, adding to collections, privacy,
 * deletion and the role-dependent more menu are tested too. Before each test the gallery method
 * registers a new Gallery under the MediaStore authority and mounts external storage. Tests build
 * data through Stub calls, open screens with open (which returns the controller), act on views
 * taken from adapters, and poll with Stub.waitFor or feedItem until server-backed lists change.
 * Tests that need a failing or partial server swap CommonUtil.SERVER_IP and restore it in a
 * finally block.
 */
package com.mp.yinhua;

import static com.mp.yinhua.Stub.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;
import com.mp.yinhua.adapter.CreateMomentAdapter;
import com.mp.yinhua.fragment.CreateCollection;
import com.mp.yinhua.fragment.CreateMoment;
import com.mp.yinhua.fragment.CreateMomentAddCollection;
import com.mp.yinhua.fragment.EditMoment;
import com.mp.yinhua.fragment.MomentDetail;
import com.mp.yinhua.page.IndexFindDetail;
import com.mp.yinhua.page.IndexPageMain;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListViewNoFooter;
import com.mp.yinhua.utils.ImagePagerActivity;
import com.mp.yinhua.utils.MyApplication;
import com.mp.yinhua.utils.picture.AlbumActivity;
import com.mp.yinhua.utils.picture.AlbumListActivity;

/** 发布瞬间（相册选图、编辑网格、记录集）、编辑瞬间、加入记录集、“更多”菜单 */
@RunWith(RobolectricTestRunner.class)

public class PostTest {

	/**
	 * Runs before every test, so each test gets a new Gallery with an empty row list and a mounted
	 * external storage state.
	 */
	@Before
	public void gallery() {
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// ----------------------------------------------------------------
	@Test
	public void postFromAlbumWithTitleTextAndCollectionShowsInFeedWithPhotos() throws Exception {
		// Two photos are registered in the media table so AlbumActivity can list them.
		user("poster");
		String ctid = collection("海边记录", "", "1");
		String a = photo("DCIM/Camera", "p1.jpg", 40, 30, Color.RED);
		String b = photo("DCIM/Camera", "p2.jpg", 30, 40, Color.GREEN);
		ActivityController<IndexPage> home = open(IndexPage.class, new Intent());
		ActivityController<IndexPageMain> feed = feed(home.get());
		home.get().findViewById(R.id.index_page_post).performClick();
		// The home post button starts CreateMoment for a result; that same intent is used later to
		// hand the result back.
		Intent toCreate = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		ActivityController<CreateMoment> create = open(CreateMoment.class, toCreate);
		pick(create, a, b);
		GridView grid = create.get().findViewById(R.id.create_moment_gridview);
		CreateMomentAdapter editor = (CreateMomentAdapter) grid.getAdapter();
		// Two picked photos become the cover image, then a text block, then the second image, with
		// the collection block always last.
		assertEquals(List.of("image", "text", "image", "collection"), column(editor.mList, "type"));
		((EditText) row(grid, 0).findViewById(R.id.create_moment_item_title)).setText("海边");
		((EditText) row(grid, 1).findViewById(R.id.create_moment_item_message)).setText("蓝天白云");
		chooseCollections(create, grid, "海边记录");
		// Choosing a collection writes a JSON list into the collection row's message, and that
		// list must contain the chosen ctid.
		assertTrue(column(editor.mList, "message").get(3).contains("\"ctid\":\"" + ctid + "\""));

		create.get().findViewById(R.id.create_moment_post).performClick();
		Stub.waitFor(() -> create.get().isFinishing());
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		// A successful post finishes the editor with result code 333, which is passed on to the
		// home screen below.
		assertEquals(333, shadowOf(create.get()).getResultCode());

		shadowOf(home.get()).receiveResult(toCreate, 333, shadowOf(create.get()).getResultIntent());
		// Pausing and resuming the feed tab makes it reload from the server.
		feed.pause().resume();   // 回到首页标签：刷新
		Map<String, Object> item = feedItem(feed.get(), "海边");
		// onlyimage is 0 because the post also has text.
		assertEquals("0", item.get("onlyimage"));
		assertEquals("蓝天白云", item.get("message"));
		assertEquals(List.of("海边记录"), column(item.get("collections"), "name"));
		List<String> urls = column(item.get("images"), "url");
		// The server returns the images in picked order; decoding each URL gives its size as width
		// x height, e.g. 40x30 for photo a.
		assertEquals(List.of("40x30", "30x40"), sizes(urls));   // 照片按顺序上传并由服务器发回
	}

	@Test
	public void editorReorderKeepsAnImageCoverAndSetsThePostedOrder() throws Exception {
		user("order");
		String a = photo("DCIM/Camera", "o1.jpg", 40, 30, Color.RED);
		String b = photo("DCIM/Camera", "o2.jpg", 30, 40, Color.GREEN);
		String c = photo("DCIM/Camera", "o3.jpg", 20, 20, Color.BLUE);
		ActivityController<CreateMoment> create = open(CreateMoment.class, new Intent());
		pick(create, a, b, c);
		GridView grid = create.get().findViewById(R.id.create_moment_gridview);
		CreateMomentAdapter editor = (CreateMomentAdapter) grid.getAdapter();
		// Text and collection rows have an empty path, so the list reads a, text, b, c,
		// collection.
		assertEquals(List.of(a, "", b, c, ""), column(editor.mList, "path"));
		// Dragging position 2, which holds b, to the front makes b the cover and shifts a and the
		// text down one place.
		drag(grid, 2, 0);   // b 拖到最前：成为封面
		assertEquals(List.of(b, a, "", c, ""), column(editor.mList, "path"));
		// The text block, now at position 2, is dropped at the front; on release the first image
		// moves back ahead of it, so an image stays the cover.
		drag(grid, 2, 0);   // 文字拖到最前：松手后第一张图回到封面
		assertEquals(List.of("image", "text", "image", "image", "collection"), column(editor.mList, "type"));
		assertEquals(List.of(b, "", a, c, ""), column(editor.mList, "path"));

		// Deleting c's file makes its beautify button fail with a toast before any editor opens.
		new File(c).delete();   // 美化：图片读不出来
		row(grid, 3).findViewById(R.id.create_moment_item_beautiful_image).performClick();
		assertEquals("图片获取失败", ShadowToast.getTextOfLatestToast());
		row(grid, 3).findViewById(R.id.create_moment_item_delete_image).performClick();
		// Beautifying a replaces its path with a new file that exists, so the grid keeps the
		// edited copy.
		row(grid, 2).findViewById(R.id.create_moment_item_beautiful_image).performClick();   // 美化编辑器交回图片
		String edited = (String) editor.mList.get(2).get("path");
		assertNotEquals(a, edited);
		assertTrue(new File(edited).isFile());
		((EditText) row(grid, 1).findViewById(R.id.create_moment_item_message)).setText("中间的话");
		// The add-photo button on an image opens AlbumActivity, which goes straight to the camera;
		// the shot is inserted after that image.
		row(grid, 2).findViewById(R.id.create_moment_item_add_photo).performClick();   // “+”拍照：相机直接打开，拍完插在这张后面
		AlbumActivity camera = open(AlbumActivity.class, shadowOf(create.get()).getNextStartedActivity()).get();
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		// Writes a 10 by 60 image where the camera intent asked for output, then reports success.
		jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 10, 60, Color.BLACK);
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(camera.isFinishing());
		// The editor picks up the new selection on resume; with c removed and the shot added, the
		// row types are unchanged.
		create.pause().resume();
		assertEquals(List.of("image", "text", "image", "image", "collection"), column(editor.mList, "type"));

		create.get().findViewById(R.id.create_moment_post).performClick();
		Stub.waitFor(() -> create.get().isFinishing());
		// No title was typed, so the moment is found by the subject it gets without one, and
		// subjectnoempty is 0.
		Map<String, Object> item = feedItem(feed().get(), "上传图片");
		assertEquals("0", item.get("subjectnoempty"));
		// The posted order is b, edited a, then the camera shot.
		assertEquals(List.of("30x40", "40x30", "10x60"), sizes(column(item.get("images"), "url")));
	}

	@Test
	public void albumCameraPhotoArrivesAfterTheProcessWasKilled() throws Exception {
		// The camera extra set to 1 makes AlbumActivity start the capture right away.
		ActivityController<AlbumActivity> first = open(AlbumActivity.class, new Intent().putExtra("camera", "1"));
		Intent capture = shadowOf(first.get()).getNextStartedActivityForResult().intent;
		File photo = jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 10, 60, Color.BLACK);
		Bundle saved = new Bundle();
		// State is saved while the camera is open, then the static path is cleared as happens when
		// the process dies.
		first.saveInstanceState(saved);
		AlbumActivity.cameraPath = "";   // 相机打开时进程被回收，静态字段回到初值
		AlbumActivity again = Robolectric.buildActivity(AlbumActivity.class, first.getIntent()).setup(saved).get();
		// Recreated from saved state, the activity must not start the camera a second time.
		assertEquals(null, shadowOf(again).getNextStartedActivityForResult());   // 不再重开相机
		int before = MyApplication.mSelectedImage.size();
		// The late camera result must use the path restored from the bundle and append it after
		// the selections already present.
		shadowOf(again).callOnActivityResult(0, Activity.RESULT_OK, null);
		assertTrue(again.isFinishing());
		assertEquals(photo.getPath(), MyApplication.mSelectedImage.get(before).get("path"));
	}

	@Test
	public void createMomentClosesWithoutPhotosAndAsksBeforeDiscarding() throws Exception {
		user("cancel");
		ActivityController<CreateMoment> empty = open(CreateMoment.class, new Intent());
		// With no photo picked, the editor closes itself.
		pick(empty);   // 相册里什么也没选
		assertTrue(empty.get().isFinishing());

		ActivityController<CreateMoment> create = open(CreateMoment.class, new Intent());
		pick(create, photo("DCIM/Camera", "k.jpg", 20, 20, Color.RED));
		create.get().findViewById(R.id.create_moment_cancel).performClick();
		// Cancel asks for confirmation in a popup; its cancel button keeps the editor open, and
		// its OK button closes it.
		View ask = popup();
		assertEquals("是否放弃编辑？", ((TextView) ask.findViewById(R.id.back_content)).getText().toString());
		ask.findViewById(R.id.back_cancel).performClick();
		assertFalse(create.get().isFinishing());
		create.get().findViewById(R.id.create_moment_cancel).performClick();
		popup().findViewById(R.id.back_ok).performClick();
		assertTrue(create.get().isFinishing());
	}

	@Test
	public void postThatFailedIsPostedOnceWhenTappedAgain() throws Exception {
		Who w = user("again");
		collection("重发集", "", "1");
		String a = photo("DCIM/Camera", "again.jpg", 40, 30, Color.RED);
		ActivityController<CreateMoment> create = open(CreateMoment.class, new Intent());
		pick(create, a);
		GridView grid = create.get().findViewById(R.id.create_moment_gridview);
		((EditText) row(grid, 0).findViewById(R.id.create_moment_item_title)).setText("重发");
		((EditText) row(grid, 1).findViewById(R.id.create_moment_item_message)).setText("一句话");
		chooseCollections(create, grid, "重发集");
		((MyApplication) RuntimeEnvironment.getApplication()).getCookies().clear();   // 登录失效：服务器不收这条
		create.get().findViewById(R.id.create_moment_post).performClick();
		waitToast("发布失败");
		as(w);
		// The retry must produce one complete moment with its collection and image.
		create.get().findViewById(R.id.create_moment_post).performClick();   // 再点发布：只发一份
		Stub.waitFor(() -> create.get().isFinishing());
		Map<String, Object> item = feedItem(feed().get(), "重发");
		assertEquals(List.of("重发集"), column(item.get("collections"), "name"));
		assertEquals(List.of("40x30"), sizes(column(item.get("images"), "url")));
		String ext = call("forum.php?mod=post&action=edit&tid=" + item.get("tid") + "&appflag=1").getString("messageext");
		// messageext split on text^^^ yields two pieces when it holds exactly one text marker,
		// e.g. x text^^^ y; a duplicated text block would give three.
		assertEquals(ext, 2, ext.split("text\\^\\^\\^").length);
	}

	@Test
	public void postWhosePhotoIsNotTakenInSaysItFailed() throws Exception {
		user("unreg");
		ActivityController<CreateMoment> create = open(CreateMoment.class, new Intent());
		pick(create, photo("DCIM/Camera", "u.jpg", 20, 20, Color.RED));
		// A server that accepts the raw photo upload but answers 500 to everything else, on a free
		// local port.
		HttpServer fake = uploadOnly();
		String server = CommonUtil.SERVER_IP;
		CommonUtil.SERVER_IP = "http://127.0.0.1:" + fake.getAddress().getPort() + "/";
		try {
			create.get().findViewById(R.id.create_moment_post).performClick();
			waitToast("发布失败");
		} finally {
			CommonUtil.SERVER_IP = server;
			fake.stop(0);
		}
		// When the attachment cannot be registered, the post fails and the editor stays open with
		// its content.
		assertFalse(create.get().isFinishing());
	}

	@Test
	public void collectionChooserSubmittedBeforeItsListLoadedKeepsTheChoice() throws Exception {
		user("unloaded");
		String server = CommonUtil.SERVER_IP;
		// Points requests at a closed server, so the chooser's list load fails and its toast
		// appears.
		CommonUtil.SERVER_IP = closedServer();
		CreateMomentAddCollection add;
		try {
			add = open(CreateMomentAddCollection.class, new Intent().putExtra("jsonArray", "[{\"ctid\":\"0\",\"name\":\"\",\"banner\":\"\"}]")).get();
			waitToast("网络连接失败，请稍后重试");
		} finally {
			CommonUtil.SERVER_IP = server;
		}
		// Submitting before any list loaded must finish without result code 666, so the editor's
		// current choice is not replaced.
		add.findViewById(R.id.create_moment_add_collection_submit).performClick();
		assertTrue(add.isFinishing());
		assertNotEquals(666, shadowOf(add).getResultCode());
	}

	@Test
	public void collectionChooserAsksAFailedPageAgain() throws Exception {
		user("pages");
		// Twelve collections give a full first page of ten and two more on page two.
		for (int i = 1; i <= 12; i++) collection("选" + i, "", "1");
		CreateMomentAddCollection add = chooser(new Intent().putExtra("jsonArray", "[{\"ctid\":\"0\",\"name\":\"\",\"banner\":\"\"}]"));
		DragListViewNoFooter list = add.findViewById(R.id.create_moment_add_collection_listview);
		assertEquals(10, rows(list).getCount());
		String server = CommonUtil.SERVER_IP;
		CommonUtil.SERVER_IP = closedServer();
		try {
			// Reporting a scroll whose last visible row is the list's last asks for the next page,
			// which fails against the closed server.
			list.onScroll(list, 0, list.getCount(), list.getCount());   // 滑到底：下一页没有回应
			waitToast("网络连接失败，请稍后重试");
		} finally {
			CommonUtil.SERVER_IP = server;
		}
		list.onScroll(list, 0, list.getCount(), list.getCount());   // 再滑到底：取的还是第二页
		// After the retry the list must reach exactly twelve rows, showing page two was requested
		// again and not skipped.
		Stub.waitFor(() -> rows(list).getCount() == 12);
	}

	// ----------------------------------------------------------------
	@Test
	public void editFromFeedReplacesAPhotoAndTheText() throws Exception {
		user("editor");
		String tid = moment("", "旧标题", jpeg(40, 30), jpeg(30, 40), "旧文字");
		String c = photo("DCIM/Camera", "e3.jpg", 20, 20, Color.BLUE);
		ActivityController<IndexPageMain> feed = feed();
		// A detail screen is opened before the edit so the test can check below that it reloads
		// afterwards.
		ActivityController<MomentDetail> detail = Robolectric.buildActivity(MomentDetail.class, openRow(feed.get(), "旧标题")).setup();   // 编辑前打开的详情
		idleTasks();
		View menu = menu(feed.get(), "旧标题");
		// For the author the feed menu shows edit, add, private, delete and go-out, and no report.
		assertEquals(List.of("edit", "add", "private", "delete", "goout"), shown(menu));
		menu.findViewById(R.id.moment_detail_more_edit).performClick();
		Intent toEdit = shadowOf(feed.get()).getNextStartedActivity();
		assertEquals(tid, toEdit.getStringExtra("tid"));
		ActivityController<EditMoment> edit = open(EditMoment.class, toEdit);
		GridView grid = edit.get().findViewById(R.id.create_moment_gridview);
		// EditMoment loads the moment in the background, so the grid adapter appears later.
		Stub.waitFor(() -> grid.getAdapter() != null);
		CreateMomentAdapter editor = (CreateMomentAdapter) grid.getAdapter();
		assertEquals("保存", ((TextView) edit.get().findViewById(R.id.create_moment_post)).getText().toString());
		assertEquals("旧标题", editor.subject);
		// The saved post comes back as two images, then the text, then the collection block.
		assertEquals(List.of("image", "image", "text", "collection"), column(editor.mList, "type"));

		row(grid, 1).findViewById(R.id.create_moment_item_delete_image).performClick();   // 删掉第二张
		// Adding from the text row opens the album, and the picked image is inserted after the
		// text.
		row(grid, 1).findViewById(R.id.create_moment_item_add_image).performClick();      // 文字后面加一张新图
		pick(edit, c);
		assertEquals(List.of("image", "text", "image", "collection"), column(editor.mList, "type"));
		((EditText) row(grid, 1).findViewById(R.id.create_moment_item_message)).setText("新文字");
		edit.get().findViewById(R.id.create_moment_post).performClick();
		Stub.waitFor(() -> edit.get().isFinishing());
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// Lets the background request that removes the deleted image's attachment finish.
		idleTasks();   // 删除附件（deleteattach）
		menu(detail.get()).findViewById(R.id.moment_detail_more_edit).performClick();   // 详情里点编辑再返回：详情重新加载
		// The detail's edit item passes a pid to the editor; returning to the detail makes it
		// reload.
		assertNotNull(shadowOf(detail.get()).getNextStartedActivity().getStringExtra("pid"));
		detail.pause().resume();
		idleTasks();
		((ViewGroup) MomentTest.rowsHeader(detail.get()).findViewById(R.id.moment_detail_content)).getChildAt(1).performClick();   // 新加的图打开的是它自己
		assertEquals(1, shadowOf(detail.get()).getNextStartedActivity().getIntExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, -1));

		feed.get().onRefresh();
		Stub.waitFor(() -> "新文字".equals(feedItem(feed.get(), "旧标题").get("message")));
		// The first image stays and the replacement follows it: 40x30 then 20x20.
		assertEquals(List.of("40x30", "20x20"), sizes(column(feedItem(feed.get(), "旧标题").get("images"), "url")));
	}

	@Test
	public void editSavedWithoutAnAnswerSaysNoNetworkAndSavesRightWhenTappedAgain() throws Exception {
		user("resave");
		String tid = moment(collection("重存集", "", "1"), "重存", jpeg(20, 20), "旧话");
		ActivityController<EditMoment> edit = openEdit(tid);
		GridView grid = edit.get().findViewById(R.id.create_moment_gridview);
		((EditText) row(grid, 1).findViewById(R.id.create_moment_item_message)).setText("新话");
		String server = CommonUtil.SERVER_IP;
		// A save against the closed server reports a network failure and leaves the editor open
		// for another try.
		CommonUtil.SERVER_IP = closedServer();
		try {
			edit.get().findViewById(R.id.create_moment_post).performClick();
			waitToast("网络连接失败，请稍后重试");
		} finally {
			CommonUtil.SERVER_IP = server;
		}
		edit.get().findViewById(R.id.create_moment_post).performClick();
		Stub.waitFor(() -> edit.get().isFinishing());
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		Map<String, Object> item = feedItem(feed().get(), "重存");
		assertEquals("新话", item.get("message"));
		// The retried save keeps the moment's existing collection.
		assertEquals(List.of("重存集"), column(item.get("collections"), "name"));
	}

	@Test
	public void editWhoseNewPhotoIsNotUploadedIsNotSaved() throws Exception {
		user("nophoto");
		String tid = moment("", "缺图", jpeg(40, 30), "原话");
		String c = photo("DCIM/Camera", "gone.jpg", 20, 20, Color.BLUE);
		ActivityController<EditMoment> edit = openEdit(tid);
		GridView grid = edit.get().findViewById(R.id.create_moment_gridview);
		row(grid, 1).findViewById(R.id.create_moment_item_add_image).performClick();   // 文字后面加一张新图
		pick(edit, c);
		assertEquals(List.of("image", "text", "image", "collection"), column(((CreateMomentAdapter) grid.getAdapter()).mList, "type"));
		// Without a file and with invalid image data disallowed, decoding fails the way it would
		// on a device, so the save fails before uploading.
		new File(c).delete();   // 上传时图片读不出来（像真机那样，没有的文件解不出图）
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		edit.get().findViewById(R.id.create_moment_post).performClick();
		waitToast("保存失败");
		assertFalse(edit.get().isFinishing());
		// Second attempt: the upload succeeds but registering the attachment gets 500, so the save
		// must still fail.
		HttpServer fake = uploadOnly();   // 图片传上去了，登记附件没有回应
		String server = CommonUtil.SERVER_IP;
		CommonUtil.SERVER_IP = "http://127.0.0.1:" + fake.getAddress().getPort() + "/";
		try {
			// The file is rewritten so the image decodes and is uploaded this time.
			jpeg(new File(c), 20, 20, Color.BLUE);
			// Both failures show the same text, so the old toast is cleared and waitToast waits
			// for the new one.
			ShadowToast.reset();
			edit.get().findViewById(R.id.create_moment_post).performClick();
			waitToast("保存失败");
		} finally {
			CommonUtil.SERVER_IP = server;
			fake.stop(0);
		}
		assertFalse(edit.get().isFinishing());
		// Neither failed save changed the moment on the server; it still has only its original
		// image.
		assertEquals(List.of("40x30"), sizes(column(feedItem(feed().get(), "缺图").get("images"), "url")));
	}

	@Test
	public void editOfAMomentDeletedMeanwhileSaysSaveFailed() throws Exception {
		user("gone");
		String tid = moment("", "已删", jpeg(20, 20));
		// The moment is deleted on the server before the editor opens, so only the collection
		// block loads and the save fails.
		call("forum.php?mod=threaddeletecp&op=delete&tid=" + tid + "&appflag=1&submitdelete=1", "submitdelete", "1");   // 在别处删掉了
		ActivityController<EditMoment> edit = openEdit(tid);
		GridView grid = edit.get().findViewById(R.id.create_moment_gridview);
		assertEquals(List.of("collection"), column(((CreateMomentAdapter) grid.getAdapter()).mList, "type"));
		edit.get().findViewById(R.id.create_moment_post).performClick();
		waitToast("保存失败");
	}

	// ----------------------------------------------------------------
	@Test
	public void addExistingMomentToOtherCollectionsFromTheDetailMenu() throws Exception {
		user("adder");
		String x = collection("甲集", "", "1");
		collection("乙集", "", "1");
		String tid = moment(x, "换个集", jpeg(20, 20));
		ActivityController<IndexPageMain> feed = feed();
		MomentDetail detail = detail(openRow(feed.get(), "换个集"));
		View menu = menu(detail);
		menu.findViewById(R.id.moment_detail_more_add).performClick();
		Intent toAdd = shadowOf(detail).getNextStartedActivity();
		assertEquals(tid, toAdd.getStringExtra("tid"));
		CreateMomentAddCollection add = chooser(toAdd);
		Adapter rows = ((AdapterView<?>) add.findViewById(R.id.create_moment_add_collection_listview)).getAdapter();
		assertEquals(List.of("甲集", "乙集"), column(rows, "name"));
		// The chooser marks the collections the moment is already in with selected 1.
		assertEquals(List.of("1", "0"), column(rows, "selected"));   // 已在甲集
		// The header starts CreateCollection for a result; a collection is created on the server
		// meanwhile, and result code 111 makes the chooser reload.
		add.findViewById(R.id.collection_list_header_create).performClick();   // 头部“创建记录集”，回来后重新加载
		Intent toCreate = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(CreateCollection.class.getName(), toCreate.getComponent().getClassName());
		collection("丙集", "", "1");
		shadowOf(add).receiveResult(toCreate, 111, new Intent());
		Stub.waitFor(() -> column(((AdapterView<?>) add.findViewById(R.id.create_moment_add_collection_listview)).getAdapter(), "name").contains("丙集"));
		// Tapping toggles selection, so this removes the moment from the first collection and adds
		// it to the second.
		submit(add, "甲集", "乙集");
		idleTasks();

		feed.get().onRefresh();
		// After a refresh the feed row lists only the second collection.
		Stub.waitFor(() -> column(feedItem(feed.get(), "换个集").get("collections"), "name").equals(List.of("乙集")));
	}

	// ----------------------------------------------------------------
	@Test
	public void privacyFromTheFeedAndTheDetailHidesTheMomentFromNonMembersOnly() throws Exception {
		Who author = user("private");
		String x = collection("私密集", "", "1");
		String tid = moment(x, "悄悄话", jpeg(20, 20), "只给成员");
		ActivityController<IndexPageMain> feed = feed();
		View menu = menu(feed.get(), "悄悄话");
		assertEquals("设为私密", ((TextView) menu.findViewById(R.id.moment_detail_more_private_text)).getText().toString());
		menu.findViewById(R.id.moment_detail_more_private).performClick();
		// The feed row turns private at once, before the server call finishes, and the menu then
		// offers the other state.
		assertEquals("1", feedItem(feed.get(), "悄悄话").get("isprivate"));
		idleTasks();
		assertEquals("成员可见", ((TextView) menu(feed.get(), "悄悄话").findViewById(R.id.moment_detail_more_private_text)).getText().toString());

		user("outsider");
		// A non-member opening a private moment gets the deleted-content toast and the detail
		// closes.
		MomentDetail hidden = detail(detailIntent(tid, ""));
		assertTrue(hidden.isFinishing());
		assertEquals("该内容已被作者删除", ShadowToast.getTextOfLatestToast());

		user("insider");
		join(x);
		// After joining the collection the same user can open the moment, which shows the private
		// marker.
		MomentDetail shown = detail(detailIntent(tid, ""));
		assertFalse(shown.isFinishing());
		assertEquals(View.VISIBLE, shown.findViewById(R.id.moment_detail_private).getVisibility());

		as(author);   // 作者在详情里改回“成员可见”，首页那一行跟着变
		feed = feed();
		MomentDetail detail = detail(openRow(feed.get(), "悄悄话"));
		menu = menu(detail);
		assertEquals("成员可见", ((TextView) menu.findViewById(R.id.moment_detail_more_private_text)).getText().toString());
		menu.findViewById(R.id.moment_detail_more_private).performClick();
		// Reopening the menu shows the state just changed, and the private marker disappears from
		// the detail.
		assertEquals("设为私密", ((TextView) menu(detail).findViewById(R.id.moment_detail_more_private_text)).getText().toString());   // 再打开菜单：跟着改过的状态
		assertEquals(View.GONE, detail.findViewById(R.id.moment_detail_private).getVisibility());
		detail.findViewById(R.id.moment_detail_back).performClick();
		// Resuming the feed after going back from the detail carries the detail's privacy change
		// to the feed row.
		feed.pause().resume();
		assertEquals("0", feedItem(feed.get(), "悄悄话").get("isprivate"));
		idleTasks();
		user("outsider");
		// Once the moment is visible to members and others again, a non-member can open it.
		assertFalse(detail(detailIntent(tid, "")).isFinishing());
	}

	@Test
	public void authorDeletesFromTheDetailAndTheFeedRowGoes() throws Exception {
		user("deleter");
		moment("", "要删的", jpeg(20, 20));
		moment("", "留下的", jpeg(20, 20));
		ActivityController<IndexPageMain> feed = feed();
		Intent toDetail = openRow(feed.get(), "要删的");
		MomentDetail detail = detail(toDetail);
		View menu = menu(detail);
		assertEquals(List.of("edit", "add", "private", "delete", "goout"), shown(menu));
		menu.findViewById(R.id.moment_detail_more_delete).performClick();
		confirm("确定要彻底删除该记录吗？");
		assertTrue(detail.isFinishing());
		// A deleting detail finishes with result code 222 and a delete extra of 1; handing that
		// result to the feed removes the row without a reload.
		assertEquals(222, shadowOf(detail).getResultCode());
		assertEquals("1", shadowOf(detail).getResultIntent().getStringExtra("delete"));
		shadowOf(feed.get()).receiveResult(toDetail, 222, shadowOf(detail).getResultIntent());
		assertEquals(List.of("留下的"), column(list(feed.get()).getAdapter(), "subject"));
		idleTasks();

		feed.get().onRefresh();
		// A later refresh from the server agrees that only the remaining moment is left.
		Stub.waitFor(() -> column(list(feed.get()).getAdapter(), "subject").equals(List.of("留下的")));
	}

	@Test
	public void inACollectionTheManagerOnlyRemovesAndOthersCanOnlyReport() throws Exception {
		Who founder = user("founder");
		String x = collection("大家的集", "", "1");
		user("member");
		join(x);
		String tid = moment(x, "成员的瞬间", jpeg(20, 20));

		user("stranger");   // 不是作者，不在记录集里看：只有举报
		MomentDetail seen = detail(detailIntent(tid, ""));
		View menu = menu(seen);
		// A user who is neither author nor collection manager only gets report.
		assertEquals(List.of("report"), shown(menu));
		menu.findViewById(R.id.moment_detail_more_report).performClick();
		assertEquals("举报成功", ShadowToast.getTextOfLatestToast());

		as(founder);   // 创建者在记录集页里：“删除”只是移出记录集
		IndexFindDetail page = open(IndexFindDetail.class, new Intent().putExtra("ctid", x)).get();
		menu = menu(page, "成员的瞬间");
		// The collection's creator sees delete and report for another user's moment; delete only
		// takes it out of the collection.
		assertEquals(List.of("delete", "report"), shown(menu));
		menu.findViewById(R.id.moment_detail_more_delete).performClick();
		popup().findViewById(R.id.back_ok).performClick();
		assertEquals(0, column(list(page).getAdapter(), "subject").size());
		idleTasks();

		MomentDetail still = detail(detailIntent(tid, ""));
		// The moment still opens, while a reloaded collection page shows its empty state.
		assertFalse(still.isFinishing());   // 瞬间还在
		IndexFindDetail reloaded = open(IndexFindDetail.class, new Intent().putExtra("ctid", x)).get();   // 记录集里没有了
		Stub.waitFor(() -> reloaded.findViewById(R.id.index_find_detail_nodata).getVisibility() == View.VISIBLE);
	}

	@Test
	public void inACollectionTheAuthorsDeleteDeletesTheMoment() throws Exception {
		user("founder");
		String x = collection("自己的集", "", "1");
		String tid = moment(x, "自己删的", jpeg(20, 20));
		IndexFindDetail page = open(IndexFindDetail.class, new Intent().putExtra("ctid", x)).get();
		View menu = menu(page, "自己删的");
		// The author sees the full author menu even inside a collection page, and delete removes
		// the moment itself.
		assertEquals(List.of("edit", "add", "private", "delete", "goout"), shown(menu));
		menu.findViewById(R.id.moment_detail_more_delete).performClick();
		assertEquals("确定要彻底删除该记录吗？", ((TextView) popup().findViewById(R.id.back_content)).getText().toString());
		popup().findViewById(R.id.back_ok).performClick();
		assertEquals(0, column(list(page).getAdapter(), "subject").size());
		idleTasks();

		MomentDetail gone = detail(detailIntent(tid, ""));   // 瞬间本身删掉了，不只是移出记录集
		assertTrue(gone.isFinishing());
		assertEquals("该内容已被作者删除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void authorMovesOwnMomentOutOfACollection() throws Exception {
		user("mover");
		String x = collection("移出集", "", "1");
		moment(x, "移走的", jpeg(20, 20));
		IndexFindDetail page = open(IndexFindDetail.class, new Intent().putExtra("ctid", x)).get();
		Intent toDetail = openRow(page, "移走的");
		// A row opened from a collection page passes that ctid to the detail, which the go-out
		// item needs.
		assertEquals(x, toDetail.getStringExtra("ctid"));
		MomentDetail detail = detail(toDetail);
		menu(detail).findViewById(R.id.moment_detail_more_goout).performClick();
		confirm("确定移出？");
		assertTrue(detail.isFinishing());
		assertEquals(222, shadowOf(detail).getResultCode());
		// The detail's 222 result removes the row from the collection page at once.
		shadowOf(page).receiveResult(toDetail, 222, shadowOf(detail).getResultIntent());
		assertEquals(0, column(list(page).getAdapter(), "subject").size());
		idleTasks();

		Map<String, Object> item = feedItem(feed().get(), "移走的");
		// The moment survives in the feed with no collections.
		assertEquals(0, column(item.get("collections"), "name").size());   // 瞬间还在，只是不在记录集里
	}

	// ----------------------------------------------------------------
	@Test
	public void albumListsMediaStorePhotosByFolderAndTakesCameraShots() throws Exception {
		user("album");
		// With external storage removed, the album shows a toast instead of a grid.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		open(AlbumActivity.class, shadowOf(open(CreateMoment.class, new Intent()).get()).getNextStartedActivity());
		assertEquals("暂无外部存储", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String a = photo("DCIM/Camera", "a.jpg", 40, 30, Color.RED);
		String b = photo("DCIM/Camera", "b.jpg", 30, 40, Color.GREEN);
		String c = photo("Pictures/Trip", "c.png", 20, 20, Color.BLUE);
		AlbumActivity album = open(AlbumActivity.class, shadowOf(open(CreateMoment.class, new Intent()).get()).getNextStartedActivity()).get();
		GridView grid = album.findViewById(R.id.album_gridview);
		Stub.waitFor(() -> grid.getAdapter() != null);
		// The grid starts with the camera cell, whose path is 0, then the photos newest first, as
		// Gallery returns them.
		assertEquals(List.of("0", c, b, a), column(grid.getAdapter(), "path"));   // 相机格 + 最新的在前

		album.findViewById(R.id.album_to_list).performClick();
		Intent toList = shadowOf(album).getNextStartedActivityForResult().intent;
		AlbumListActivity list = open(AlbumListActivity.class, toList).get();
		AdapterView<?> folders = list.findViewById(R.id.album_list_listview);
		// The folder list starts with all images and their total of 3, then one entry per folder
		// with its own count.
		assertEquals(List.of("所有图片 (3)", "Trip (1)", "Camera (2)"), texts(folders.getAdapter(), R.id.album_list_item_text, folders));
		row(folders, 2).performClick();
		shadowOf(album).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("Camera", ((TextView) album.findViewById(R.id.album_title)).getText().toString());
		// Choosing the Camera folder shows only its two photos and drops the camera cell.
		assertEquals(List.of(b, a), column(grid.getAdapter(), "path"));

		row(grid, 1).findViewById(R.id.album_grid_item_image).performClick();
		// Tapping a thumbnail adds it to the shared selection and a second tap removes it, leaving
		// the selection empty.
		assertEquals(List.of(a), column(MyApplication.mSelectedImage, "path"));
		row(grid, 1).findViewById(R.id.album_grid_item_image).performClick();   // 再点取消选择
		assertEquals(0, MyApplication.mSelectedImage.size());

		// 回到“所有图片”，相机格：拍照后加入已选并关闭
		album.findViewById(R.id.album_to_list).performClick();
		toList = shadowOf(album).getNextStartedActivityForResult().intent;
		list = open(AlbumListActivity.class, toList).get();
		row((AdapterView<?>) list.findViewById(R.id.album_list_listview), 0).performClick();
		shadowOf(album).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(List.of("0", c, b, a), column(grid.getAdapter(), "path"));
		// Back in all images, the camera cell starts a capture whose output path is where the new
		// photo is expected.
		row(grid, 0).findViewById(R.id.album_grid_item_camera).performClick();
		Intent capture = shadowOf(album).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		jpeg(shot, 50, 50, Color.YELLOW);   // 相机应用写入照片
		shadowOf(album).receiveResult(capture, Activity.RESULT_OK, null);
		// A successful capture adds the shot to the selection and closes the album.
		assertEquals(List.of(shot.getPath()), column(MyApplication.mSelectedImage, "path"));
		assertTrue(album.isFinishing());
	}

	// ---------------------------------------------------------------- helpers
	/** 打开这个瞬间的编辑界面，等它加载完 */
	static ActivityController<EditMoment> openEdit(String tid) {
		// Waits for the loaded grid and for remaining background tasks, so edits start from the
		// saved moment.
		ActivityController<EditMoment> edit = open(EditMoment.class, new Intent().putExtra("tid", tid));
		GridView grid = edit.get().findViewById(R.id.create_moment_gridview);
		Stub.waitFor(() -> grid.getAdapter() != null);
		idleTasks();
		return edit;
	}

	/** 只收下原始图片（uploadandroid）的服务器，别的请求都答 500：图片传上去了，登记附件的请求得不到回应 */
	static HttpServer uploadOnly() throws Exception {
		// Port 0 lets the system choose a free port, which callers read back from getAddress.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			// The request body is read fully before answering, so the client's upload finishes.
			ex.getRequestBody().readAllBytes();
			byte[] token = "forum/upload.jpg".getBytes("UTF-8");
			// getQuery is null for requests without a query; String.valueOf turns it into the text
			// null instead of throwing.
			if (String.valueOf(ex.getRequestURI().getQuery()).contains("mod=uploadandroid")) {
				ex.sendResponseHeaders(200, token.length);
				ex.getResponseBody().write(token);
			} else ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		s.start();
		return s;
	}

	/** 编辑界面刚打开的 AlbumActivity 里选中这些照片，完成后回到编辑界面 */
	static void pick(ActivityController<? extends Activity> editor, String... paths) {
		// The editor must just have started AlbumActivity; its intent is consumed here.
		Intent toAlbum = shadowOf(editor.get()).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), toAlbum.getComponent().getClassName());
		AlbumActivity album = open(AlbumActivity.class, toAlbum).get();
		GridView grid = album.findViewById(R.id.album_gridview);
		Stub.waitFor(() -> grid.getAdapter() != null);
		// Each path is found in the grid's path column; photos are tapped in the order given,
		// which sets their order in the post.
		for (String p : paths) row(grid, column(grid.getAdapter(), "path").indexOf(p)).findViewById(R.id.album_grid_item_image).performClick();
		album.findViewById(R.id.album_submit).performClick();
		assertTrue(album.isFinishing());
		// The editor reads the album selection when it resumes.
		editor.pause().resume();
	}

	/** 编辑网格的记录集块里点“添加”，在 CreateMomentAddCollection 中切换这些记录集，提交并把结果交回 */
	static void chooseCollections(ActivityController<? extends Activity> editor, GridView grid, String... names) {
		// The collection block is the grid's last row, and its last child holds the add button.
		int last = grid.getAdapter().getCount() - 1;
		ViewGroup block = row(grid, last).findViewById(R.id.create_moment_item_collection);
		block.getChildAt(block.getChildCount() - 1).findViewById(R.id.create_moment_addcollection_add).performClick();
		Intent toAdd = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
		CreateMomentAddCollection add = chooser(toAdd);
		submit(add, names);
		// The chooser's result code and intent are handed back to the editor as the system would.
		shadowOf(editor.get()).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
	}

	static CreateMomentAddCollection chooser(Intent toAdd) {
		CreateMomentAddCollection add = open(CreateMomentAddCollection.class, toAdd).get();
		AdapterView<?> list = add.findViewById(R.id.create_moment_add_collection_listview);
		// The chooser loads its list in the background; the adapter appears when loading
		// completes.
		Stub.waitFor(() -> list.getAdapter() != null);
		return add;
	}

	/** 点这些记录集（切换选中）后提交 */
	static void submit(CreateMomentAddCollection add, String... names) {
		AdapterView<?> list = add.findViewById(R.id.create_moment_add_collection_listview);
		// The wrapped adapter skips the header, so positions line up with the name column.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Each tap toggles that collection, so a name listed twice ends up unchanged.
		for (String n : names) rows.getView(column(rows, "name").indexOf(n), null, list).performClick();
		add.findViewById(R.id.create_moment_add_collection_submit).performClick();
		assertTrue(add.isFinishing());
	}

	static AdapterView<?> list(Activity a) {
		// The feed and collection pages use different list ids, chosen by the activity's type.
		return a.findViewById(a instanceof IndexPageMain ? R.id.index_page_main_listview : R.id.index_find_detail_listview);
	}

	/** 列表里这个瞬间的一行 */
	static View rowOf(Activity a, String subject) {
		// Calling feedItem first waits until the row is present in the list.
		feedItem(a, subject);
		AdapterView<?> list = list(a);
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return rows.getView(column(rows, "subject").indexOf(subject), null, list);
	}

	/** 点这一行，返回打开详情的 Intent */
	static Intent openRow(Activity a, String subject) {
		rowOf(a, subject).performClick();
		// Rows open the detail for a result, so the detail's result can later be handed back to
		// this list.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MomentDetail.class.getName(), i.getComponent().getClassName());
		return i;
	}

	/** 列表行的“更多”菜单 */
	static View menu(Activity a, String subject) {
		rowOf(a, subject).findViewById(R.id.ipmi_more).performClick();
		return popup();
	}

	/** 详情页的“更多”菜单 */
	static View menu(MomentDetail d) {
		d.findViewById(R.id.moment_detail_more).performClick();
		return popup();
	}

	/**
	 * The latest popup window opened anywhere in the application; its content view holds the menu
	 * or confirm items.
	 */
	static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/**
	 * MENU and MENU_NAMES are parallel: the id at each index is reported under the name at the
	 * same index.
	 */
	static final int[] MENU = {R.id.moment_detail_more_edit, R.id.moment_detail_more_add, R.id.moment_detail_more_private,
			R.id.moment_detail_more_delete, R.id.moment_detail_more_goout, R.id.moment_detail_more_report};
	static final String[] MENU_NAMES = {"edit", "add", "private", "delete", "goout", "report"};

	/** 菜单里显示的项 */
	static List<String> shown(View menu) {
		// Visible items are listed in MENU order, so tests can compare whole lists.
		List<String> out = new ArrayList<>();
		for (int i = 0; i < MENU.length; i++)
			if (menu.findViewById(MENU[i]).getVisibility() == View.VISIBLE) out.add(MENU_NAMES[i]);
		return out;
	}

	static Intent detailIntent(String tid, String ctid) {
		return new Intent().putExtra("tid", tid).putExtra("ctid", ctid);
	}

	/** 长按 from 处的格子，拖到 to 处松手 */
	static void drag(GridView grid, int from, int to) {
		// Measuring and laying out the grid at 480 by 4000 gives its children real positions to
		// touch.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 4000);
		View a = grid.getChildAt(from - grid.getFirstVisiblePosition()), b = grid.getChildAt(to - grid.getFirstVisiblePosition());
		touch(grid, MotionEvent.ACTION_DOWN, a);
		// Holding for 900 ms on the main looper passes the long-press delay, which starts the
		// drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		touch(grid, MotionEvent.ACTION_MOVE, b);
		touch(grid, MotionEvent.ACTION_UP, b);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(GridView grid, int action, View at) {
		long t = SystemClock.uptimeMillis();
		// Touches hit the centre of the given cell with no modifier keys.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0));
	}

	/** 等到列表里出现这个标题的瞬间（首页或记录集页） */
	@SuppressWarnings("unchecked")
	static Map<String, Object> feedItem(Activity feed, String subject) {
		AdapterView<?> list = list(feed);
		// Polls until the adapter exists and holds the subject, since lists load in the
		// background; if two rows share a subject, the first one is returned.
		Stub.waitFor(() -> list.getAdapter() != null && column(list.getAdapter(), "subject").contains(subject));
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return (Map<String, Object>) rows.getItem(column(rows, "subject").indexOf(subject));
	}

	/** 从服务器取回这些图片并解码，得到 宽x高 */
	static List<String> sizes(List<String> urls) throws Exception {
		List<String> out = new ArrayList<>();
		for (String u : urls) {
			// Each URL is fetched and decoded, giving sizes like 40x30 in URL order.
			try (InputStream in = new URL(u).openStream()) {
				Bitmap bm = BitmapFactory.decodeStream(in);
				out.add(bm.getWidth() + "x" + bm.getHeight());
			}
		}
		return out;
	}

	static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
		// Unlike the profile tests' helper, this one sets the class on the caller's own intent, so
		// that intent can still be used with receiveResult later.
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	static View row(AdapterView<?> list, int i) {
		// Builds a new unattached row view from the adapter; clicks on it run the adapter's
		// listeners.
		return list.getAdapter().getView(i, null, list);
	}

	static List<String> texts(Adapter a, int id, AdapterView<?> parent) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
			out.add(((TextView) a.getView(i, null, parent).findViewById(id)).getText().toString());
		return out;
	}

	@SuppressWarnings("unchecked")
	static List<String> column(Object adapterOrList, String key) {
		List<String> out = new ArrayList<>();
		if (adapterOrList instanceof Adapter) {
			Adapter a = (Adapter) adapterOrList;
			if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
			for (int i = 0; i < a.getCount(); i++) out.add(String.valueOf(((java.util.Map<String, Object>) a.getItem(i)).get(key)));
		} else for (Object m : (List<?>) adapterOrList) out.add(String.valueOf(((java.util.Map<String, Object>) m).get(key)));
		return out;
	}

	/** 在外部存储写一张真实图片，并像相机/图库那样登记到 MediaStore */
	static String photo(String dir, String name, int w, int h, int color) throws Exception {
		// The file goes under external storage at dir/name, and the inserted row gives the
		// provider the values it returns; the MIME type comes from the extension.
		File f = jpeg(new File(Environment.getExternalStorageDirectory(), dir + "/" + name), w, h, color);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, f.getPath());
		v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		v.put(MediaStore.Images.Media.WIDTH, w);
		v.put(MediaStore.Images.Media.SIZE, f.length());
		v.put(MediaStore.Images.Media.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return f.getPath();
	}

	/** 测试用的 MediaStore 图片表（Robolectric 本身没有媒体库）：按 mime_type 筛选，新的在前 */
	public static class Gallery extends ContentProvider {
		/**
		 * Serves MediaStore image queries from rows kept in memory by this provider instance.
		 * query returns them newest first and filters on mime_type only.
		 */
		private static final String[] COLUMNS = {"_id", "_data", "_display_name", "width", "_size", "mime_type"};
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(COLUMNS);
			// Walking from the last row returns the newest insert first.
			for (int i = rows.size() - 1; i >= 0; i--) {
				ContentValues v = rows.get(i);
				// Selection arguments are treated as the allowed MIME types; projection, selection
				// and sort are not used, and null arguments return every row.
				if (args != null && !Arrays.asList(args).contains(v.getAsString("mime_type"))) continue;
				Object[] row = new Object[COLUMNS.length];
				for (int k = 0; k < COLUMNS.length; k++) row[k] = v.get(COLUMNS[k]);
				c.addRow(row);
			}
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			ContentValues v = new ContentValues(values);
			// Ids follow insertion order from 1, and the returned URI carries the same id.
			v.put("_id", rows.size() + 1);
			rows.add(v);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
