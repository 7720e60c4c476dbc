/*
 * Shows a user's profile screen, with a header holding the avatar, name, registration date, post
 * count and blurred background, above a paged list of collections. initAttr reads the logged-in
 * uid and username from the "userinfo" preferences and the optional "uid", "username" and notice
 * extras, so it must run before GetCollection(1) and GetMyInfo start. Both tasks choose between
 * the own-profile and other-user URLs by whether otherUid is empty. Scrolling to the bottom and
 * stopping starts GetCollection(2), which appends the next page; the shared page counter, nextpage
 * and loading fields gate this. onActivityResult reloads the list or header, or edits one list
 * row, after child screens return.
 */
package com.mp.yinhua.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.MyInfoEdit;
import com.mp.yinhua.R;
import com.mp.yinhua.adapter.IndexMyAdapter;
import com.mp.yinhua.fragment.CreateCollection;
import com.mp.yinhua.fragment.Set;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity acts as its own list scroll listener, which drives both paging and the top bar's
 * visibility.
 */
@SuppressWarnings("deprecation")
public class IndexMy extends Activity implements AbsListView.OnScrollListener {

	/**
	 * Top bar that is hidden while the list header is at the top (first visible item 0) and shown
	 * once the header scrolls away; see onScroll.
	 */
	private RelativeLayout index_my_top_layout;
	private ImageView index_my_top_bg;

	private RelativeLayout index_my_header_create_collection;
	private ImageView index_my_back, index_my_set;
	private TextView index_my_name;

	private ListView index_my_listview;
	private ImageView index_my_header_bg, index_my_header_back,
			index_my_header_set, index_my_header_photo;
	private TextView index_my_header_name, index_my_header_message;

	private JSONParser jp;
	private IndexMyAdapter indexMyAdapter;
	private ImageLoader imageLoader;
	private CommonUtil commonUtil;
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader2;

	/**
	 * page is the last requested 1-based page and is shared by all GetCollection tasks; nextpage
	 * "1" means the server reported another page, and starting at "0" blocks paging until a
	 * response arrives.
	 */
	private int page = 1;
	/**
	 * An empty otherUid means the logged-in user's own data is shown; noticeid and noticetype are
	 * sent only with another user's profile request.
	 */
	private String nextpage = "0", formhash = "", uid = "", username = "",
			spacebgimage = "", regdate = "", countthread = "", otherUid = "",
			otherName = "", noticeid = "", noticetype = "";
	private boolean loading = false;// 正在加载下一页
	/**
	 * One past the last visible list position, including the header row; compared with the list
	 * count to detect the bottom.
	 */
	private int lastItemIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_my);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		// When offline, neither task runs and the header keeps its inflated defaults.
		if (commonUtil.isNetworkAvailable()) {
			new GetCollection(1).execute();
			new GetMyInfo().execute();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	private void initAttr() {
		this.jp = new JSONParser(this);
		this.commonUtil = new CommonUtil(this);
		this.imageLoader = ImageLoader.getInstance();
		imageLoader2 = com.nostra13.universalimageloader.core.ImageLoader
				.getInstance();
		SharedPreferences sp = getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		// noticetype is read only when noticeid is present; otherwise both stay empty.
		if (getIntent().getStringExtra("noticeid") != null) {
			noticeid = getIntent().getStringExtra("noticeid");
			noticetype = getIntent().getStringExtra("noticetype");
		}

		index_my_top_layout = (RelativeLayout) findViewById(R.id.index_my_top_layout);
		index_my_top_bg = (ImageView) findViewById(R.id.index_my_top_bg);
		// A translucent black colour filter darkens whatever background bitmap is set later.
		index_my_top_bg.setColorFilter(Color.parseColor("#60000000"));

		index_my_name = (TextView) findViewById(R.id.index_my_name);
		index_my_set = (ImageView) findViewById(R.id.index_my_set);
		index_my_back = (ImageView) findViewById(R.id.index_my_back);

		index_my_listview = (ListView) findViewById(R.id.index_my_listview);
		index_my_listview.setOnScrollListener(this);
		// initHeader needs index_my_listview to add the header to, and the visibility branch below
		// uses the header views it assigns, so this call must stay between them.
		initHeader();

		// An extra uid equal to the logged-in uid leaves otherUid empty, so own data loads but
		// with back buttons; a different uid sets otherUid and otherName so both tasks fetch that
		// user; no extra means the own profile with settings and create-collection entries.
		if (getIntent().getStringExtra("uid") != null) {// 看他人的信息
			if (getIntent().getStringExtra("uid").equals(uid)) {// 看自己信息
				index_my_back.setVisibility(View.VISIBLE);
				index_my_header_back.setVisibility(View.VISIBLE);
				index_my_header_create_collection.setVisibility(View.GONE);
			} else {
				otherUid = getIntent().getStringExtra("uid");
				otherName = getIntent().getStringExtra("username");
				index_my_back.setVisibility(View.VISIBLE);
				index_my_header_back.setVisibility(View.VISIBLE);
				index_my_header_create_collection.setVisibility(View.GONE);
			}
		} else {// 我的个人信息
			index_my_set.setVisibility(View.VISIBLE);
			index_my_header_set.setVisibility(View.VISIBLE);
			index_my_header_create_collection.setVisibility(View.VISIBLE);
		}

		index_my_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		index_my_set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(IndexMy.this, Set.class));
			}
		});
	}

	// 获取我的收藏夹
	class GetCollection extends AsyncTask<String, String, String> {

		/**
		 * 1 means reload the first page and replace the adapter; any other value means fetch the
		 * following page and append it.
		 */
		private int index = 0;
		private boolean Net = true;
		private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();// 每个任务用自己的列表
		
		public GetCollection(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// page is changed on the background thread. Example: after the first load page is 1; a
			// scroll load makes it 2, and if that fails it returns to 1 so the next scroll retries
			// page 2.
			if (index == 1) {
				page = 1;
			} else {
				page = page + 1;
			}
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "";
			if (otherUid.equals("")) {
				url = CommonUtil.SERVER_IP
						+ "forum.php?mod=collection&op=my&appflag=1&page="
						+ page;
			} else {
				url = CommonUtil.SERVER_IP
						+ "forum.php?mod=collection&op=whose&uid=" + otherUid
						+ "&appflag=1&page=" + page;
			}
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					// nextpage is overwritten by every parsed response, so the latest page decides
					// whether scrolling may load more.
					nextpage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("ctid", c.get("ctid"));
						map.put("name", c.get("name"));
						// For example threadnum 5 and follownum 3 give "5个瞬间·3个成员".
						map.put("message", c.get("threadnum") + "个瞬间·"
								+ c.get("follownum") + "个成员");
						// Icon and banner come back as relative paths and are prefixed with the
						// server address.
						map.put("icon", CommonUtil.SERVER_IP + c.get("icon"));
						map.put("banner",
								CommonUtil.SERVER_IP + c.get("banner"));
						mapList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Net = false;
				}
			}
			// A first-page load needs no rollback because page is reset to 1 on every such load.
			if (!Net && index != 1) {
				page = page - 1;// 这一页没取到，下次重新取
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only paging tasks clear loading, because only onScrollStateChanged sets it.
			if (index != 1) {
				loading = false;
			}
			if (Net == true) {
				if (index == 1) {
					index_my_name.setText(username);
					// A first-page load replaces the adapter outright, dropping any pages appended
					// earlier.
					indexMyAdapter = new IndexMyAdapter(IndexMy.this, mapList);
					index_my_listview.setAdapter(indexMyAdapter);
				} else {
					// Appending relies on the adapter made by a first-page load; paging starts
					// only after a response set nextpage to "1".
					indexMyAdapter.mList.addAll(mapList);
					indexMyAdapter.notifyDataSetChanged();
				}
			} else {
				commonUtil.nonet();
			}
		}

	}

	// 获取我的资料
	class GetMyInfo extends AsyncTask<String, String, String> {

		/**
		 * Only a null response clears Net; a JSON error still fills the header, using whatever
		 * values the fields already held.
		 */
		private boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "";
			if (otherUid.equals("")) {
				url = CommonUtil.SERVER_IP
						+ "home.php?mod=space&do=profile&uid=" + uid
						+ "&from=space&appflag=1";
			} else {
				url = CommonUtil.SERVER_IP
						+ "home.php?mod=space&do=profile&uid=" + otherUid
						+ "&from=space&appflag=1&noticeid=" + noticeid
						+ "&noticetype=" + noticetype;
			}
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					spacebgimage = CommonUtil.SERVER_IP
							+ data.getString("spacebgimage");
					regdate = data.getString("regdate");
					countthread = data.getString("countthread");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net == true) {
				// A placeholder is shown first, then the large avatar for the profile's uid is
				// loaded over it.
				if (otherUid.equals("")) {
					index_my_header_photo.setImageResource(R.drawable.nophoto);
					imageLoader.loadImage(
							commonUtil.getImageUrl(uid, "big"),
							index_my_header_photo, true);
					index_my_header_name.setText(username);
				} else {
					index_my_header_photo.setImageResource(R.drawable.nophoto);
					imageLoader.loadImage(
							commonUtil.getImageUrl(otherUid, "big"),
							index_my_header_photo, true);
					index_my_header_name.setText(otherName);
				}
				// For example regdate "2015-1-1" and countthread "12" give "2015-1-1    12个瞬间".
				index_my_header_message.setText(regdate + "    "
						+ countthread + "个瞬间");
				// Re-registered on each successful load; opens MyMoment with the uid and username
				// of whichever profile is shown.
				index_my_header_message.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(IndexMy.this, MyMoment.class);
						if (otherUid.equals("")) {//自己的瞬间
							intent.putExtra("uid", uid);
							intent.putExtra("username", username);
						} else {//别人的瞬间
							intent.putExtra("uid", otherUid);
							intent.putExtra("username", otherName);
						}
						startActivity(intent);
					}
				});
				// The background is fetched with Universal Image Loader; on success one blurred
				// bitmap goes to both the header and top bar backgrounds so they match, and on
				// failure both fall back to welcome_bg.
				imageLoader2.loadImage(spacebgimage, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String arg0, View arg1) {}
					@Override
					public void onLoadingFailed(String arg0, View arg1,
							FailReason arg2) {
						index_my_header_bg
								.setImageResource(R.drawable.welcome_bg);
						index_my_top_bg
								.setImageResource(R.drawable.welcome_bg);
					}
					@Override
					public void onLoadingComplete(String arg0, View arg1,
							Bitmap bmp) {
						Bitmap b = commonUtil.blur(bmp);
						index_my_header_bg.setImageBitmap(b);
						index_my_top_bg.setImageBitmap(b);
					}
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {}
				});
			} else {
				commonUtil.nonet();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code, not the request code, is matched: 111 reloads the first page, 333
		// reloads the header, and 444 edits the row at the adapter's clickPosition.
		if (resultCode == 111) {// 创建收藏夹成功
			if (commonUtil.isNetworkAvailable()) {
				new GetCollection(1).execute();
			}
		}
		if (resultCode == 333) {// 修改个人头像信息成功
			if (commonUtil.isNetworkAvailable()) {
				new GetMyInfo().execute();
			}
		}
		if (resultCode == 444 && data != null) {// 更改收藏夹信息
			// The "delete" extra is checked first; "update" is read only when delete is not "1".
			if (data.getStringExtra("delete").equals("1")) {// 删除了那条收藏夹
				// The size check keeps clickPosition inside the list before the row is removed.
				if (indexMyAdapter != null
						&& indexMyAdapter.mList.size() > indexMyAdapter.clickPosition) {
					indexMyAdapter.mList.remove(indexMyAdapter.clickPosition);
					indexMyAdapter.notifyDataSetChanged();
				}
			} else if (data.getStringExtra("update").equals("1")) {// 修改了名字
				if (indexMyAdapter != null
						&& indexMyAdapter.mList.size() > indexMyAdapter.clickPosition) {
					// A rename edits the row's map in place and redraws, without a reload.
					indexMyAdapter.mList.get(indexMyAdapter.clickPosition).put(
							"name", data.getStringExtra("title"));
					indexMyAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	// 创建header
	private void initHeader() {
		// Inflated with no parent; it becomes list position 0 once added as a header, which
		// view.getCount in onScrollStateChanged includes.
		View header = LayoutInflater.from(this).inflate(
				R.layout.index_my_header, null);

		index_my_header_bg = (ImageView) header
				.findViewById(R.id.index_my_header_bg);
		index_my_header_bg.setColorFilter(Color.parseColor("#60000000"));
		index_my_header_back = (ImageView) header
				.findViewById(R.id.index_my_header_back);
		index_my_header_set = (ImageView) header
				.findViewById(R.id.index_my_header_set);
		index_my_header_photo = (ImageView) header
				.findViewById(R.id.index_my_header_photo);
		index_my_header_name = (TextView) header
				.findViewById(R.id.index_my_header_name);
		index_my_header_message = (TextView) header
				.findViewById(R.id.index_my_header_message);
		index_my_header_create_collection = (RelativeLayout) header
				.findViewById(R.id.index_my_header_create_collection);

		index_my_header_set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(IndexMy.this, Set.class));
			}
		});
		index_my_header_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		index_my_header_create_collection
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(IndexMy.this,
								CreateCollection.class);
						startActivityForResult(intent, 111);
					}
				});
		// On the own profile the avatar opens profile editing, expecting result 333; for another
		// user it opens the image browser on a one-element URL array at index 0.
		index_my_header_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (otherUid.equals("")) {
					startActivityForResult(new Intent(IndexMy.this,
							MyInfoEdit.class), 333);
				} else {
					String[] url = { commonUtil.getImageUrl(otherUid, "big") };
					commonUtil.imageBrower(0, url);
				}
			}
		});
		// The header is added here, before any adapter is set in GetCollection, since older
		// Android versions require headers to be added before setAdapter.
		index_my_listview.addHeaderView(header);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑到最底部并停住时加载下一页
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastItemIndex == view.getCount() && nextpage.equals("1") && !loading) {
			if (commonUtil.isNetworkAvailable()) {
				// loading is set before the task starts so repeated idle events at the bottom
				// don't start duplicate page loads.
				loading = true;
				new GetCollection(2).execute();
			}
		}
	}

	@Override
	public void onScroll(AbsListView arg0, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Recomputed on every scroll so the idle-state check sees the latest visible range.
		lastItemIndex = firstVisibleItem + visibleItemCount;
		if (firstVisibleItem == 0) {
			// Visibility is changed only when it differs, so the top bar is toggled just as the
			// header leaves or reaches the top.
			if (index_my_top_layout.getVisibility() == View.VISIBLE) {
				index_my_top_layout.setVisibility(View.GONE);
			}
		} else {
			if (index_my_top_layout.getVisibility() == View.GONE) {
				index_my_top_layout.setVisibility(View.VISIBLE);
			}
		}
	}

}
