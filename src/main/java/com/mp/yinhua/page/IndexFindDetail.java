/*
 * Shows one collection: a header with its name, blurred banner and follow/publish controls, above
 * a pull-to-refresh list of its posts. GetFindData fetches one page on a background thread and
 * writes the collection fields and parsed rows into activity fields. Its onPostExecute either
 * builds a new adapter (index 1: first load or refresh) or appends rows to the existing one (any
 * other index: load more). initHeaderData then picks which header controls show from isfounder,
 * isfollowed and permemberpublish. Results from child screens, and like or private flags left in
 * MyApplication, are written back into the row at the adapter's clickPosition.
 */
package com.mp.yinhua.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.adapter.IndexPageMainAdapter;
import com.mp.yinhua.fragment.CollectionSet;
import com.mp.yinhua.fragment.CreateMoment;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListViewNoFooter;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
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

public class IndexFindDetail extends Activity implements DragListViewNoFooter.OnRefreshLoadingMoreListener{

	private JSONParser jp;
	private CommonUtil commonUtil;

	private ImageLoader imageLoader;

	private ImageView index_find_detail_back;
	private ImageView index_find_detail_more;
	private TextView index_find_detail_title;
	private ImageView index_find_detail_top_bg;

	private RelativeLayout index_find_detail_bottom;
	private DragListViewNoFooter index_find_detail_listview;
	private IndexPageMainAdapter indexPageMainAdapter;
	private TextView index_find_detail_nodata;
	private TextView index_find_detail_add;
	private ProgressBar index_find_detail_pro;

	/**
	 * 1-based page last requested; GetFindData resets it to 1 for index 1 and increments it for
	 * any other index.
	 */
	private int page = 1;
	private String ctid = "";
	private String formhash = "";
	/**
	 * Used as a flag: "0" tells the list there is nothing more to load, and any other value leaves
	 * load-more enabled.
	 */
	private String nextpage = "0";
	/**
	 * noticeid and noticetype come only from the launching intent and are sent on every page
	 * request, as empty strings when absent.
	 */
	private String noticeid = "";
	private String noticetype = "";
	
	private String name = "";
	private String threadnum = "";
	private String follownum = "";
	private String banner = "";
	private String permiteditthread = "";
	/**
	 * Rows parsed by the most recent GetFindData run; each run replaces this list before filling
	 * it, and onPostExecute hands it to a new adapter or appends it to the current one.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	/**
	 * Keeps the first collection name seen; later loads leave it unchanged once it is non-empty.
	 */
	private String resultTitle = "";
	
	private String isfollowed = "";
	private String isfounder = "";
	private String permemberpublish = "";
	
	/****
	 * 
	 * start 初始化
	 * 
	 ****/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_find_detail);
		this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);

		initAttr();

		// Without a network no request is made when the screen opens.
		if (commonUtil.isNetworkAvailable()) {
			new GetFindData(1).execute();
		}
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		imageLoader = ImageLoader.getInstance();

		// Extras are null-checked so missing ones keep the empty-string defaults that still go
		// into the request URL.
		if(getIntent().getStringExtra("ctid") != null){
			ctid = getIntent().getStringExtra("ctid");
		}
		if(getIntent().getStringExtra("noticeid") != null){
			noticeid = getIntent().getStringExtra("noticeid");
			// noticetype is only read when a noticeid was passed.
			noticetype = getIntent().getStringExtra("noticetype");
		}
		
		index_find_detail_top_bg = (ImageView) this.findViewById(R.id.index_find_detail_top_bg);
		index_find_detail_back = (ImageView) this.findViewById(R.id.index_find_detail_back);
		index_find_detail_more = (ImageView) this.findViewById(R.id.index_find_detail_more);
		index_find_detail_title = (TextView) this.findViewById(R.id.index_find_detail_title);
		index_find_detail_bottom = (RelativeLayout) this.findViewById(R.id.index_find_detail_bottom);

		index_find_detail_listview = (DragListViewNoFooter) this.findViewById(R.id.index_find_detail_listview);
		// This activity receives the list's onRefresh and onLoadMore callbacks.
		index_find_detail_listview.setOnRefreshListener(this);
		index_find_detail_nodata = (TextView) this.findViewById(R.id.index_find_detail_nodata);
		index_find_detail_add = (TextView) this.findViewById(R.id.index_find_detail_add);
		index_find_detail_pro = (ProgressBar) this.findViewById(R.id.index_find_detail_pro);

		index_find_detail_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Result 222 removes the row the adapter recorded in clickPosition.
		if(resultCode == 222 && intent != null){
			indexPageMainAdapter.mList.remove(indexPageMainAdapter.clickPosition);
			indexPageMainAdapter.notifyDataSetChanged();
		}
		// Result 444 carries "delete" and "update" extras, checked in that order: delete "1"
		// passes the deletion up to this screen's caller and closes; update "1" passes the new
		// title up and reloads page 1 while staying open; update "2" switches the header back to
		// the not-followed layout.
		if(resultCode == 444 && intent != null){
			if(intent.getStringExtra("delete").equals("1")){
				Intent i = new Intent();
				i.putExtra("delete", "1");
				i.putExtra("update", "0");
				setResult(444, i);
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			} else if(intent.getStringExtra("update").equals("1")){
				Intent i = new Intent();
				i.putExtra("delete", "0");
				i.putExtra("update", "1");
				i.putExtra("title", intent.getStringExtra("title"));
				setResult(444, i);
				if (commonUtil.isNetworkAvailable()) {
					new GetFindData(1).execute();
				}
			} else if(intent.getStringExtra("update").equals("2")){
				index_find_detail_add.setVisibility(View.VISIBLE);
				index_find_detail_more.setVisibility(View.GONE);
				index_find_detail_bottom.setVisibility(View.GONE);
			}
		}
		// Result 333 reloads the list from page 1, with no intent needed.
		if(resultCode == 333){
			if (commonUtil.isNetworkAvailable()) {
				new GetFindData(1).execute();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is null until the first page has loaded, so nothing is patched before then.
		if(indexPageMainAdapter != null){
			// A screen opened from a row may leave a like count and state, or a private flag, in
			// MyApplication, with -1 or "-1" meaning unchanged. When likeState is set,
			// privateState is not looked at in this pass. Each value is reset after being copied
			// into the row at clickPosition, so it is applied only once.
			if(MyApplication.likeState != -1){
				indexPageMainAdapter.mList.get(indexPageMainAdapter.clickPosition).put("liketimes",MyApplication.likeCount);
				indexPageMainAdapter.mList.get(indexPageMainAdapter.clickPosition).put("isliked",MyApplication.likeState);
				indexPageMainAdapter.notifyDataSetChanged();
				MyApplication.likeCount = -1;
				MyApplication.likeState = -1;
			} else {
				if(!MyApplication.privateState.equals("-1")){
					indexPageMainAdapter.mList.get(indexPageMainAdapter.clickPosition).put("isprivate",MyApplication.privateState);
					indexPageMainAdapter.notifyDataSetChanged();
					MyApplication.privateState = "-1";
				}
			}
		}
	}

	/****
	 * 
	 * start 获取页面所有数据
	 * 
	 ****/
	class GetFindData extends AsyncTask<String, String, String> {

		/**
		 * 1 means first load or refresh; any other value means load the next page.
		 */
		private int index = 0;
		/**
		 * Set to false only when the request returned no JSON.
		 */
		private boolean Net = true;
		/**
		 * Set to "0" when the server reports the collection as gone.
		 */
		private String success = "";

		public GetFindData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... args) {

			if (index == 1) {
				page = 1;
			} else {
				page++;
			}

			// A fresh list per run, so rows from an earlier page are not handed over a second
			// time.
			mapList = new ArrayList<Map<String, Object>>();

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=view&ctid=" + ctid + "&v=2&appflag=1&page=" + page + "&noticeid=" + noticeid + "&noticetype=" + noticetype;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);

			if (json == null) {
				Net = false;
			} else {
				try {
					
					JSONObject data = json.getJSONObject("data");
					// A ctid of "0" in the response ends parsing early; onPostExecute then shows a
					// toast and closes the screen.
					if(data.getString("ctid").equals("0")){
						success = "0";
						return null;
					}
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					
					name = data.getString("name");
					if(resultTitle.equals("")){
						resultTitle = name;
					}
					threadnum = data.getString("threadnum");
					follownum = data.getString("follownum");
					// The banner path from the server is relative and is prefixed with SERVER_IP.
					banner = CommonUtil.SERVER_IP + data.getString("banner");
					isfollowed = data.getString("isfollowed");
					isfounder = data.getString("isfounder");
					permemberpublish = data.getString("permemberpublish");
					permiteditthread = data.getString("permiteditthread");
					
					JSONArray list = data.getJSONArray("list");
					// Each row becomes a map whose keys are the ones IndexPageMainAdapter
					// receives.
					for (int i = 0; i < list.length(); i++) {
						
						JSONObject c = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						
						map.put("tid", c.get("tid"));
						map.put("subject", c.get("subject"));
						map.put("authorid", c.get("authorid"));
						map.put("author", c.get("author"));
						// The avatar URL is built from authorid, not read from the response.
						map.put("authorphoto", commonUtil.getImageUrl(c.get("authorid").toString(), "big"));

						JSONArray imageList = c.getJSONArray("imagelist");
						List<Map<String, String>> images = new ArrayList<Map<String, String>>();
						// Image URLs are prefixed with SERVER_IP; height and width are kept as
						// strings.
						for (int j = 0; j < imageList.length(); j++) {

							JSONObject d = imageList.getJSONObject(j);
							Map<String, String> imageMap = new HashMap<String, String>();
							imageMap.put("url", CommonUtil.SERVER_IP + d.getString("url"));
							imageMap.put("height", d.getString("height"));
							imageMap.put("width", d.getString("width"));
							images.add(imageMap);
						}
						map.put("images", images);
						
						map.put("replies", c.get("replies"));
						map.put("liketimes", c.get("liketimes"));
						map.put("subjectnoempty", c.get("subjectnoempty"));
						map.put("onlyimage", c.get("onlyimage"));
						map.put("isprivate", c.get("isprivate"));

						map.put("subject", c.get("subject"));
						map.put("message", c.get("message"));
						map.put("dateline", c.get("dateline"));
						map.put("isliked", c.get("isliked"));
						map.put("isprivate", c.get("isprivate"));
						
						// Every row gets an empty collections list.
						List<Map<String, String>> collections = new ArrayList<Map<String, String>>();
						map.put("collections", collections);
						
						mapList.add(map);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// Even after finish() the code below still runs on this closing activity.
				if(success.equals("0")){
					MyApplication.ShowToast(IndexFindDetail.this, "该记录集已被删除");
					finish();
					overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				}
				// A first load or refresh hides the progress bar and picks between the empty-state
				// text and the list.
				if (index == 1) {
					index_find_detail_pro.setVisibility(View.GONE);
					if(mapList.size()==0){
						index_find_detail_nodata.setVisibility(View.VISIBLE);
						index_find_detail_listview.setVisibility(View.GONE);
					} else {
						index_find_detail_nodata.setVisibility(View.GONE);
						index_find_detail_listview.setVisibility(View.VISIBLE);
					}
					initHeaderData();
					// The new adapter replaces the old one, so a refresh drops pages loaded
					// earlier.
					indexPageMainAdapter = new IndexPageMainAdapter(IndexFindDetail.this, mapList, formhash, ctid, permiteditthread);
					index_find_detail_listview.setAdapter(indexPageMainAdapter);
					index_find_detail_listview.onRefreshComplete();
					// Example: nextpage "0" passes true, telling the list no further page exists;
					// "1" passes false.
					if (nextpage.equals("0")) {
						index_find_detail_listview.onLoadMoreComplete(true);
					} else {
						index_find_detail_listview.onLoadMoreComplete(false);
					}
					
				} else {
					// Load-more appends to the adapter's own list rather than mapList.
					indexPageMainAdapter.mList.addAll(mapList);
					indexPageMainAdapter.notifyDataSetChanged();
					if (nextpage.equals("0")) {
						index_find_detail_listview.onLoadMoreComplete(true);
					} else {
						index_find_detail_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				// Both first load and load-more failures end here when the request returned
				// nothing.
				commonUtil.nonet();
			}

		}
	}
	/****
	 * 
	 * end 获取页面所有数据
	 * 
	 ****/


	/****
	 * 
	 * start 初始化头部数据
	 * 
	 ****/
	private void initHeaderData() {
		
		// Founder: more button and publish bar, no follow button. Follower: more button, plus the
		// publish bar only when permemberpublish is "1". Otherwise only the follow button shows.
		if(isfounder.equals("1")){
			index_find_detail_add.setVisibility(View.GONE);
			index_find_detail_more.setVisibility(View.VISIBLE);
			index_find_detail_bottom.setVisibility(View.VISIBLE);
		} else {
			if(isfollowed.equals("1")){
				if(permemberpublish.equals("1")){
					index_find_detail_add.setVisibility(View.GONE);
					index_find_detail_more.setVisibility(View.VISIBLE);
					index_find_detail_bottom.setVisibility(View.VISIBLE);
				} else { 
					index_find_detail_add.setVisibility(View.GONE);
					index_find_detail_more.setVisibility(View.VISIBLE);
					index_find_detail_bottom.setVisibility(View.GONE);
				}
			} else {
				index_find_detail_add.setVisibility(View.VISIBLE);
				index_find_detail_more.setVisibility(View.GONE);
				index_find_detail_bottom.setVisibility(View.GONE);
			}
		}

		index_find_detail_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					// The header switches to the followed layout before the follow request is
					// sent; the response is not checked.
					isfollowed = "1";
					if(permemberpublish.equals("1")){
						index_find_detail_add.setVisibility(View.GONE);
						index_find_detail_more.setVisibility(View.VISIBLE);
						index_find_detail_bottom.setVisibility(View.VISIBLE);
					} else { 
						index_find_detail_add.setVisibility(View.GONE);
						index_find_detail_more.setVisibility(View.VISIBLE);
						index_find_detail_bottom.setVisibility(View.GONE);
					}
					new DoFollowCollection().execute();
				}
			}
		});
		
		index_find_detail_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IndexFindDetail.this, CollectionSet.class);
				intent.putExtra("ctid", ctid);
				// Its result comes back through onActivityResult, where result 444 is handled.
				IndexFindDetail.this.startActivityForResult(intent, 444);
			}
		});
		
		index_find_detail_bottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IndexFindDetail.this, CreateMoment.class);
				intent.putExtra("ctid", ctid);
				intent.putExtra("name", name);
				intent.putExtra("banner", banner);
				// Name and banner are passed along with ctid; result 333 makes this screen reload.
				IndexFindDetail.this.startActivityForResult(intent, 333);
			}
		});
		
		index_find_detail_title.setText(name);
		// Draws a translucent black overlay on the banner.
		index_find_detail_top_bg.setColorFilter(Color.parseColor("#60000000"));
		imageLoader.loadImage(banner, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
			}
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				// Falls back to a bundled drawable when the banner cannot be loaded.
				index_find_detail_top_bg.setImageResource(R.drawable.welcome_bg);
			}
			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap bitmap) {
				// The loaded bitmap goes through commonUtil.fastblur with 10 before it is shown.
				index_find_detail_top_bg.setImageBitmap(commonUtil.fastblur(bitmap, 10));
			}
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			}
		});
		
	}
	/****
	 * 
	 * end 初始化头部数据
	 * 
	 ****/
	
	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads from page 1 and rebuilds the adapter.
		if (commonUtil.isNetworkAvailable()) {
			new GetFindData(1).execute();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			// Any index other than 1 means load the next page and append it.
			new GetFindData(2).execute();
		}
	}
	
	/****
	 * 
	 * start 关注记录集
	 * 
	 ****/
	class DoFollowCollection extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// Sends the follow request as a POST with no body; the response is ignored.
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=follow&op=follow&ctid=" + ctid + "&appflag=1";
			jp.makeHttpRequest(url, "POST", nameValuePairs);

			return null;
		}
	}
	/****
	 * 
	 * end 关注记录集
	 * 
	 ****/
}
