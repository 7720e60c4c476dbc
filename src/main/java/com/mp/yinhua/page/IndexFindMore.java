/*
 * Lists the public collections of one category in a grid and loads further pages when scrolling
 * stops at the end. FindMore fetches one page on a background thread into its own list. On the UI
 * thread the first page creates the adapter and sets the category title, and later pages are
 * appended. The loading flag is set before a scroll-triggered task starts and cleared in
 * onPostExecute, so scrolling cannot start a second load-more while one is running. A failed
 * load-more steps page back so the same page is requested next time.
 */
package com.mp.yinhua.page;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.adapter.IndexGridAdapter;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexFindMore extends Activity implements AbsListView.OnScrollListener{

	private JSONParser jp;
	private CommonUtil commonUtil;

	private ImageView index_find_more_back;
	private TextView index_find_more_title;
	private ProgressBar index_find_more_pro;
	private GridView index_find_more_gridview;
	private IndexGridAdapter indexGridAdapter;

	/**
	 * 1-based page last requested; reset to 1 for the first load and incremented for each
	 * load-more.
	 */
	private int page = 1;
	private String formhash = "";
	/**
	 * More pages are fetched only while the server reports "1" here.
	 */
	private String nextpage = "0";
	
	private String catid = "";
	private String curcategoryname = "";
	
	private boolean loading = false;// 正在加载下一页
	
	/****
	 * 
	 * start 初始化
	 * 
	 ****/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_find_more);
		this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);

		initAttr();

		if (commonUtil.isNetworkAvailable()) {
			new FindMore(1).execute();
		}
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		
		catid = getIntent().getStringExtra("catid");
		
		index_find_more_back = (ImageView) this.findViewById(R.id.index_find_more_back);
		index_find_more_title = (TextView) this.findViewById(R.id.index_find_more_title);
		index_find_more_pro = (ProgressBar) this.findViewById(R.id.index_find_more_pro);
		index_find_more_gridview = (GridView) this.findViewById(R.id.index_find_more_gridview);
		index_find_more_gridview.setOnScrollListener(this);

		index_find_more_back.setOnClickListener(new View.OnClickListener() {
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
	
	/**
	 * One past the last visible position, updated on every scroll event.
	 */
	private int lastItemIndex = 0;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastItemIndex = firstVisibleItem + visibleItemCount; 
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: with 20 items, first visible 14 and 6 visible, lastItemIndex is 20 ==
		// getCount(), so stopping there with nextpage "1" loads the next page.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex == view.getCount()
				&& nextpage.equals("1") && !loading && commonUtil.isNetworkAvailable()) {
			loading = true;
			new FindMore(2).execute();
		}
	}

	/****
	 * 
	 * start 获取页面数据
	 * 
	 ****/
	class FindMore extends AsyncTask<String, String, String> {

		private boolean Net = true;
		private int index = 0;
		/**
		 * Each task owns its list, so a running task's rows are not overwritten by another task.
		 */
		private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();// 每个任务用自己的列表
		
		public FindMore(int index) {
			this.index = index;
		}
		
		@Override
		protected String doInBackground(String... args) {
			
			if (index == 1) {
				page = 1;
			} else {
				page++;
			}

			mapList = new ArrayList<Map<String, Object>>();

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&op=allpublic&catid=" + catid + "&v=2&appflag=1&page=" + page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);

			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					
					curcategoryname = data.getString("curcategoryname");
					
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						
						JSONObject d = list.getJSONObject(i);

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("ctid", d.get("ctid"));
						map.put("name", d.get("name"));
						map.put("uid", d.get("uid"));
						map.put("username", d.get("username"));
						map.put("userphoto", commonUtil.getImageUrl(d.get("uid").toString(), "big"));
						map.put("threadnum", d.get("threadnum"));
						map.put("follownum", d.get("follownum"));
						// Icon and banner paths are relative and get SERVER_IP prefixed.
						map.put("icon", CommonUtil.SERVER_IP + d.get("icon").toString());
						map.put("banner", CommonUtil.SERVER_IP + d.get("banner").toString());
						map.put("desc", d.get("desc"));
						// Builds the subtitle from thread and follower counts, e.g. 12 and 3 give
						// "12个瞬间·3个成员".
						map.put("message", d.get("threadnum") + "个瞬间·" + d.get("follownum") + "个成员");
						
						mapList.add(map);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// Unlike a missing response, a parse error is also treated as a failure here.
					Net = false;
				}
			}
			// Example: if loading page 3 fails, page drops back to 2, so the next load-more asks
			// for 3 again.
			if (!Net && index != 1) {
				page--;// 这一页没取到，下次重新取
			}

			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared on success and failure alike, so another load-more can start.
			loading = false;
			if (Net) {
				if (index == 1) {
					
					index_find_more_title.setText(curcategoryname);
					
					index_find_more_pro.setVisibility(View.GONE);
					indexGridAdapter = new IndexGridAdapter(IndexFindMore.this, mapList);
					index_find_more_gridview.setAdapter(indexGridAdapter);
					
				} else {
					indexGridAdapter.mList.addAll(mapList);
					indexGridAdapter.notifyDataSetChanged();
				}
			} else {
				// On failure the progress bar is hidden and the no-network handling runs, on first
				// load and load-more alike.
				index_find_more_pro.setVisibility(View.GONE);
				commonUtil.nonet();
			}
		}
	}
	/****
	 * 
	 * end 获取页面数据
	 * 
	 ****/
}
