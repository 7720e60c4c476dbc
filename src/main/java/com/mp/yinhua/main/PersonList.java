/*
 * Lists the members of one collection, identified by the ctid intent extra, in a pull-to-refresh
 * list that loads more pages on demand. Refresh and load-more both run GetPersonData, which
 * fetches one page on a background thread into a fresh mapList. On the UI thread it then either
 * replaces the adapter's rows (refresh) or appends to them (load more). The page counter and the
 * nextpage flag are shared fields: refresh resets page to 1, load more advances it, and a nextpage
 * of "0" tells the list there is nothing more to load.
 */
package com.mp.yinhua.main;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListViewFooterGone;
import com.mp.yinhua.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonList extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener{
	/**
	 * Mode codes passed to GetPersonData: DRAG_INDEX reloads from the first page, and DRAG_MORE
	 * fetches the next one.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * Last page requested; doInBackground changes it before building the request.
	 */
	private int page = 1;
	private String formhash = "";
	private String nextpage = "";
	
	private DragListViewFooterGone person_list_listview;
	private ImageView person_list_back;
	private RelativeLayout person_list_pro;

	/**
	 * Rows from the most recent fetch, reassigned on every run rather than cleared.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private PersonListAdapter personListAdapter;
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	private String ctid = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_list);
		initAttr();
		// Without a network the first page is never requested, and the progress view stays
		// visible.
		if(commonUtil.isNetworkAvailable()){
			new GetPersonData(DRAG_INDEX).execute();
		}
	}
	
	private void initAttr(){
		ctid = getIntent().getStringExtra("ctid");
		person_list_back = (ImageView)findViewById(R.id.person_list_back);
		person_list_pro = (RelativeLayout)findViewById(R.id.person_list_pro);
		person_list_listview = (DragListViewFooterGone)findViewById(R.id.person_list_listview);
		person_list_listview.setOnRefreshListener(this);
		person_list_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	public void onRefresh() {
		if(commonUtil.isNetworkAvailable()){
			new GetPersonData(DRAG_INDEX).execute();
		}
	}

	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetPersonData(DRAG_MORE).execute();
		}
	}

	class GetPersonData extends AsyncTask<String, String, String> {
		private int index = 0;

		public GetPersonData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Example: after a refresh page is 1, two load-mores request pages 2 and 3, and
			// another refresh goes back to 1.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page = page + 1;
			}
			// A new list is built instead of clearing the old one because, after a refresh, the
			// adapter holds the previous mapList itself; clearing it would empty the visible rows
			// before the new ones arrive.
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://forum.example"
					+ "/forum.php?mod=collection&action=view&op=managefollowers&ctid="
					+ ctid + "&appflag=1&page=" + page;
			JSONObject object = jp.makeHttpRequest(url, "GET", params);
			try {
				// On a JSON error the rows parsed so far are kept, and formhash and nextpage keep
				// their last values.
				JSONObject data = object.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getString("nextpage");
				JSONArray list = data.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject c = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("uid" , c.get("uid"));
					// authorImage is built from the uid at middle size rather than taken from the
					// response.
					map.put("authorImage",  CommonUtil.getImageUrl(c.getString("uid"), "middle"));
					map.put("username", c.get("username"));
					map.put("isteamworkers", c.get("isteamworkers"));
					map.put("isfounder", c.get("isfounder"));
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
				person_list_pro.setVisibility(View.GONE);
				// The first refresh creates the adapter with the fetched formhash; later refreshes
				// only swap its rows.
				if(personListAdapter != null){
					personListAdapter.mList = mapList;
					personListAdapter.notifyDataSetChanged();
				}else{
					personListAdapter = new PersonListAdapter(
							PersonList.this, mapList, formhash, ctid);
					person_list_listview.setAdapter(personListAdapter);
				}
				person_list_listview.onRefreshComplete();
				if (nextpage.equals("0")) {
					person_list_listview.onLoadMoreComplete(true);
				} else {
					person_list_listview.onLoadMoreComplete(false);
				}
			} else {
				// Load more appends to the adapter's list, so a refresh must have created the
				// adapter first.
				personListAdapter.mList.addAll(mapList);
				personListAdapter.notifyDataSetChanged();
				if (nextpage.equals("0")) {
					person_list_listview.onLoadMoreComplete(true);
				} else {
					person_list_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics session calls are paired, with onResume here and onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
