/*
 * Shows public collections in a pull-to-refresh list that loads more pages on demand. Every load
 * goes through GetIndexFindData: DRAG_INDEX resets to page 1 and replaces the adapter's list,
 * while DRAG_MORE moves to the next page and appends. Each response also updates formhash, which
 * is passed to Search and to the adapter, and nextpage, which tells the list whether more pages
 * remain. onResume acts on flags that Edit sets after a delete or a save.
 */
package com.mp.yinhua.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListView;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexFind extends Activity implements DragListView.OnRefreshLoadingMoreListener {
	private DragListView index_find_listview;
	private ImageView index_find_search;
	private RelativeLayout index_find_pro;
	private TextView index_find_refere;

	/**
	 * Load modes passed to GetIndexFindData: refresh from page 1, or append the next page.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * Changed in doInBackground, so it moves forward only when a load actually runs.
	 */
	private int page = 1;
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private JSONParser jp = new JSONParser(this);
	private IndexFindAdapter indexFindAdapter;
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * Both stay "" until the first successful load; the search button passes on whatever formhash
	 * is held at the time of the tap.
	 */
	private String formhash = "", nextpage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_index_find);
		initAttr();
		if (commonUtil.isNetworkAvailable()) {
			new GetIndexFindData(DRAG_INDEX).execute();
		}
	}

	private void initAttr() {
		index_find_pro = (RelativeLayout) findViewById(R.id.index_find_pro);
		index_find_refere = (TextView) findViewById(R.id.index_find_refere);

		index_find_listview = (DragListView) findViewById(R.id.index_find_listview);
		index_find_listview.setOnRefreshListener(this);
		index_find_search = (ImageView) findViewById(R.id.index_find_search);
		index_find_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IndexFind.this, Search.class);
				intent.putExtra("formhash", formhash);
				startActivity(intent);
			}
		});

		index_find_refere.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the progress view while retrying; offline, it hides it again and keeps the
				// retry text visible.
				index_find_pro.setVisibility(View.VISIBLE);
				if (commonUtil.isNetworkAvailable()) {
					new GetIndexFindData(DRAG_INDEX).execute();
				} else {
					index_find_pro.setVisibility(View.GONE);
					index_find_refere.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	class GetIndexFindData extends AsyncTask<String, String, String> {
		private int index;

		public GetIndexFindData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params) {
			// For example, after pages 1 and 2, a load-more requests page 3, while a refresh goes
			// back to page 1.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page = page + 1;
			}
			// A fresh list on each run, so the adapter's list is never cleared in place; on a JSON
			// error this stays empty.
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String url = "http://forum.example/forum.php?mod=collection&op=allpublic&appflag=1&page="
					+ page;
			JSONObject json = jp.makeHttpRequest(url, "GET", nameValuePairs);
			try {
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getString("nextpage");
				JSONArray list = data.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject c = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("ctid", c.get("ctid"));
					map.put("name", c.get("name"));
					map.put("uid", c.get("uid"));
					map.put("username", c.get("username"));
					map.put("threadnum", c.get("threadnum"));
					map.put("follownum", c.get("follownum"));
					// Icon and banner paths are made absolute by prefixing the site root.
					map.put("icon", "http://forum.example/"
							+ c.get("icon"));
					map.put("banner", "http://forum.example/"
							+ c.get("banner"));
					map.put("desc", c.get("desc"));
					mapList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (index == DRAG_INDEX) {
				index_find_pro.setVisibility(View.GONE);
				// The first load creates the adapter; later refreshes swap in the new list and
				// keep the same adapter.
				if (indexFindAdapter != null) {
					indexFindAdapter.mList = mapList;
					indexFindAdapter.notifyDataSetChanged();
				} else {
					indexFindAdapter = new IndexFindAdapter(IndexFind.this,
							mapList, formhash);
					index_find_listview.setAdapter(indexFindAdapter);
				}
				index_find_listview.onRefreshComplete();
				// Passes true only when the server reports nextpage "0", otherwise false.
				if (nextpage.equals("0")) {
					index_find_listview.onLoadMoreComplete(true);
				} else {
					index_find_listview.onLoadMoreComplete(false);
				}
			} else {
				// Appends the new page to the list already on screen, so earlier pages stay
				// visible.
				indexFindAdapter.mList.addAll(mapList);
				indexFindAdapter.notifyDataSetChanged();
				if (nextpage.equals("0")) {
					index_find_listview.onLoadMoreComplete(true);
				} else {
					index_find_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set by Edit after a successful delete; the entry at MyApplication.collectPosition is
		// removed locally without a reload.
		if (MyApplication.collectDelete) {
			MyApplication.collectDelete = false;
			indexFindAdapter.mList.remove(MyApplication.collectPosition);
			indexFindAdapter.notifyDataSetChanged();
		}
		// Set by Edit after a successful save; the list is reloaded from page 1.
		if (MyApplication.collectRefere){
			MyApplication.collectRefere = false;
			if (commonUtil.isNetworkAvailable()) {
				new GetIndexFindData(DRAG_INDEX).execute();
			}
		}
	}

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetIndexFindData(DRAG_INDEX).execute();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetIndexFindData(DRAG_MORE).execute();
		}
	}
}
