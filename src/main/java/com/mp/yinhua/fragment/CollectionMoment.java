/*
 * Shows one collection's moments in a grid under a header with the title, counts and a blurred
 * banner, and loads them page by page from the server through the GetMyMoment background task. A
 * task built with 1 reloads page 1 and replaces the adapter, while any other value fetches the
 * next page and appends its rows, and scrolling to the bottom starts that second kind. A broadcast
 * receiver follows a publish in progress: it updates the adapter's progress and reloads on
 * success. The settings screen can ask this screen to close as deleted, insert one new row, or
 * reload. On leaving, the current name is returned to the caller whenever it differs from the
 * first name loaded.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.adapter.MomentAdapter;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.HeaderGridView;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 记录集瞬间列表
public class CollectionMoment extends Activity implements AbsListView.OnScrollListener {

	/**
	 * Sends the GET requests and returns the parsed JSON reply, or null when the request fails.
	 */
	private JSONParser jp;
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader2;

	/**
	 * Holds only the rows of the latest fetched page and is replaced on each task run. A row with
	 * "index" "0" is the publish entry and a row with "index" "1" is a moment.
	 */
	private List<Map<String, Object>> momentList = new ArrayList<Map<String, Object>>();
	/**
	 * Set to 1 on reload and raised by one on load-more, then lowered again if that request fails,
	 * so the next scroll retries the same page.
	 */
	private int momentPage = 0;
	/**
	 * Paging flag from the server. Only "1" lets scrolling fetch another page.
	 */
	private String momentNextPage = "0";
	private String spacebgimage = "";
	private MomentAdapter momentAdapter;
	/**
	 * Position just past the last visible item, written by onScroll and read when scrolling stops.
	 */
	private int lastItemIndex = 0;
	private String formhash = "", ctid = "", name = "", threadnum = "",
			follownum = "", banner = "";

	/**
	 * Empty unless the intent carries a noticeid. They are added to every request URL either way.
	 */
	private String noticeid = "", noticetype = "";
	/**
	 * Keeps the first name the server returned, so later changes to the name can be detected.
	 */
	private String resultTitle = "";
	private HeaderGridView collection_moment_gridview;
	private ImageView collection_moment_back, collection_moment_set,
			collection_moment_banner;

	private TextView collection_moment_header_text, collection_moment_title;
	private MyBroadcastReceiver myBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection_moment);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);

		initAttr();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);

		imageLoader = ImageLoader.getInstance();
		imageLoader2 = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

		ctid = getIntent().getStringExtra("ctid");
		if (getIntent().getStringExtra("noticeid") != null) {
			noticeid = getIntent().getStringExtra("noticeid");
			// noticetype is read only when a noticeid was passed.
			noticetype = getIntent().getStringExtra("noticetype");
		}

		collection_moment_back = (ImageView) findViewById(R.id.collection_moment_back);
		collection_moment_set = (ImageView) findViewById(R.id.collection_moment_set);
		collection_moment_title = (TextView) findViewById(R.id.collection_moment_title);
		collection_moment_gridview = (HeaderGridView) findViewById(R.id.collection_moment_gridview);
		collection_moment_gridview.setOnScrollListener(this);
		collection_moment_banner = (ImageView) findViewById(R.id.collection_moment_banner);

		collection_moment_back.setOnClickListener(new DoClickListener());
		collection_moment_set.setOnClickListener(new DoClickListener());

		View view = LayoutInflater.from(this).inflate(
				R.layout.collection_moment_header, null);
		collection_moment_header_text = (TextView) view
				.findViewById(R.id.collection_moment_header_text);
		// The header goes in now, before GetMyMoment attaches any adapter to the grid.
		collection_moment_gridview.addHeaderView(view);

		// Without a network no load starts here, and the grid has no adapter until a reload
		// happens.
		if (commonUtil.isNetworkAvailable()) {
			new GetMyMoment(1).execute();
		}

		// Listens for "collectionmoment" broadcasts. It is unregistered in onDestroy.
		myBroadcastReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("collectionmoment");
		registerReceiver(myBroadcastReceiver, intentFilter);
	}

	@Override
	public void onBackPressed() {
		// For example, if "A" was loaded first and a later reload returned "B", the caller gets
		// result 111 with title "B".
		if (!resultTitle.equals(name)) {
			Intent intent = new Intent();
			intent.putExtra("title", name);
			setResult(111, intent);
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && CollectionMoment.class != null) {
				// "success" reloads from page 1, "ing" passes the "pro" progress to the adapter,
				// and any other state shows a failure toast. The broadcast must carry a "state"
				// extra.
				if (intent.getStringExtra("state").equals("success")) {
					MyApplication.ShowToast(CollectionMoment.this, "发布成功");
					if (commonUtil.isNetworkAvailable()) {
						new GetMyMoment(1).execute();
					}

				} else if (intent.getStringExtra("state").equals("ing")) {
					int pro = intent.getIntExtra("pro", 0);
					if (momentAdapter != null) {
						momentAdapter.progress = pro;
						momentAdapter.notifyDataSetChanged();
					}

				} else {
					MyApplication.ShowToast(CollectionMoment.this, "发布失败t");
				}
			}

		}

	}

	/**
	 * Uses the name, counts and banner URL saved by the latest page-1 load.
	 */
	private void initHeaderData() {
		collection_moment_title.setText(name);
		collection_moment_header_text.setText(threadnum + "个瞬间·" + follownum
				+ "个成员");

		// Dims the banner with a translucent black filter.
		collection_moment_banner
				.setColorFilter(Color.parseColor("#60000000"));
		imageLoader2.loadImage(banner,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String arg0, View arg1) {

					}

					@Override
					public void onLoadingFailed(String arg0, View arg1,
							FailReason arg2) {
						collection_moment_banner
								.setImageResource(R.drawable.welcome_bg);
					}

					@Override
					public void onLoadingComplete(String arg0, View arg1,
							Bitmap arg2) {
						// Blurs the loaded banner with radius 6 before showing it. A failed load
						// shows the bundled welcome_bg image instead.
						arg2 = commonUtil.fastblur(arg2, 6);
						collection_moment_banner.setImageBitmap(arg2);
					}

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {

					}

				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles the result from CollectionSet, started with request 222. A "delete" extra passes
		// the deletion up with result 111 and closes this screen. A "jsonObject" inserts one row.
		// Anything else reloads page 1.
		if (resultCode == 222) {
			if (data.getStringExtra("delete") != null) {
				Intent intent = new Intent();
				intent.putExtra("delete", "1");
				setResult(111, intent);

				CollectionMoment.this.finish();
			} else {
				if (data.getStringExtra("jsonObject") != null) {
					String jbStr = data.getStringExtra("jsonObject");
					try {
						JSONObject jb = new JSONObject(jbStr);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("index", jb.get("index"));
						map.put("tid", jb.get("tid"));
						map.put("subject", jb.get("subject"));
						map.put("image", jb.get("image"));
						map.put("subjectnoempty", jb.get("subjectnoempty"));

						// Inserts at position 1, just after the first row, which is the publish
						// entry when the user may publish. This step needs momentAdapter to exist
						// already.
						momentAdapter.mList.add(1, map);
						momentAdapter.notifyDataSetChanged();

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					if (commonUtil.isNetworkAvailable()) {
						new GetMyMoment(1).execute();
					}
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, first item 10 with 6 visible gives 16.
		lastItemIndex = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Loads more only when scrolling has stopped, the last item is visible, and the server
			// said another page exists.
			if (lastItemIndex == view.getCount()
					&& momentNextPage.equals("1")) {
				if (commonUtil.isNetworkAvailable()) {
					new GetMyMoment(2).execute();
				}

			}
		}
	}

	class GetMyMoment extends AsyncTask<String, String, String> {
		private int index = 0;
		private boolean Net = true;
		private String success = "";

		public GetMyMoment(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// 1 means reload from the start, and any other index means the next page.
			if (index == 1) {
				momentPage = 1;
			} else {
				momentPage = momentPage + 1;
			}
			momentList = new ArrayList<Map<String, Object>>();

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=view&ctid=" + ctid + "&v=2&appflag=1&page="+ momentPage + "&noticeid="+ noticeid + "&noticetype=" + noticetype;

			JSONObject json = jp.makeHttpRequest(url, "GET", nameValuePairs);
			// A null reply marks a network failure, which onPostExecute reports.
			if (json == null) {
				// 网络出错
				Net = false;
				if (index != 1) {
					momentPage = momentPage - 1;// 这一页没取到，下次重新取
				}
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					String ctid1 = data.getString("ctid");
					// A ctid of "0" in the reply means the collection was deleted, and no other
					// fields are read.
					if (ctid1.equals("0")) {
						success = "0";
					} else {
						formhash = data.getString("formhash");
						momentNextPage = data.getString("nextpage");
						name = data.getString("name");
						// Records the name only once, so it keeps the first value for the
						// comparison made on leaving.
						if (resultTitle.equals("")) {
							resultTitle = name;
						}

						threadnum = data.getString("threadnum");
						follownum = data.getString("follownum");
						banner = CommonUtil.SERVER_IP
								+ data.getString("banner");

						JSONArray list = data.getJSONArray("list");
						// Page 1 begins with a publish placeholder row when the user is the
						// founder or members may publish.
						if (momentPage == 1) {
							if (data.getString("isfounder").equals("1")) {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("index", "0");
								momentList.add(map);
							} else if (data.getString("permemberpublish")
									.equals("1")) {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("index", "0");
								momentList.add(map);
							}
						}

						// Each server item becomes a row whose image path is prefixed with the
						// server address.
						for (int i = 0; i < list.length(); i++) {
							JSONObject c = list.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("index", "1");
							map.put("tid", c.get("tid"));
							map.put("subject", c.get("subject"));
							map.put("image",
									CommonUtil.SERVER_IP + c.get("image"));
							map.put("subjectnoempty", c.get("subjectnoempty"));

							momentList.add(map);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// A deleted collection shows a toast and closes this screen.
				if (success.equals("0")) {
					MyApplication.ShowToast(CollectionMoment.this,
							"该记录集已被删除");
					finish();
					overridePendingTransition(R.anim.left_to_center,
							R.anim.center_to_right);
				}

				// A reload refills the header and builds a fresh adapter with this page's rows,
				// then gives it the ctid, name and banner.
				if (index == 1) {
					initHeaderData();

					momentAdapter = new MomentAdapter(
							CollectionMoment.this, momentList);
					collection_moment_gridview
							.setAdapter(momentAdapter);
					momentAdapter.ctid = ctid;
					momentAdapter.name = name;
					momentAdapter.banner = banner;
				} else {
					// Load-more appends the new page's rows to the list the adapter already holds.
					momentAdapter.mList.addAll(momentList);
					momentAdapter.notifyDataSetChanged();
				}

			} else {
				// A failed request changes no rows and only shows the no-network notice.
				commonUtil.nonet();
			}
		}
	}

	class DoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.collection_moment_back:
				// The back button returns the title by the same rule as onBackPressed.
				if (!resultTitle.equals(name)) {
					Intent intent = new Intent();
					intent.putExtra("title", name);
					setResult(111, intent);
				}

				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
				break;

			case R.id.collection_moment_set:
				Intent intent = new Intent(CollectionMoment.this,
						CollectionSet.class);
				intent.putExtra("ctid", ctid);
				// The result returns to onActivityResult, which acts only on result code 222.
				startActivityForResult(intent, 222);
				break;

			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the analytics session for this screen, and onPause ends it.
		MobclickAgent.onResume(CollectionMoment.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(CollectionMoment.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initAttr.
		unregisterReceiver(myBroadcastReceiver);
	}
}
