/*
 * Shows the current user's collections in a pull-to-refresh list hosted inside a parent activity,
 * whose ViewPager the buttons switch. GetCollection fetches one page at a time. Index 1 resets the
 * page counter and replaces the adapter; any other index advances the counter and appends rows to
 * the adapter's list. collectionPage, collectionNextPage and collectionList are written on the
 * background thread and read in onPostExecute. invisibleOnScreen applies a result from elsewhere
 * to the clicked row by removing it, renaming it or reloading the list.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mp.yinhua.R;
import com.mp.yinhua.adapter.CollectionAdapter;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListViewNoFooterByCollection;
import com.mp.yinhua.utils.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionList extends Activity implements DragListViewNoFooterByCollection.OnRefreshLoadingMoreListener{
	private JSONParser jp;
	private CommonUtil commonUtil;
	private DragListViewNoFooterByCollection collection_list_listview;
	private LinearLayout collection_list_nodata;
	private ImageView collection_list_back,collection_list_add;
	private RelativeLayout collection_list_header_create;
	private CollectionAdapter collectionAdapter;
	/**
	 * Looked up in the parent activity's layout, so this screen works only when hosted by a
	 * parent; getParent() returns null for a standalone activity.
	 */
	private ViewPager index_viewpager;
	
	/**
	 * One-based page number of the latest request, 0 until the first load.
	 */
	private int collectionPage = 0;
	/**
	 * collectionNextPage holds the server's "nextpage" value, where "0" means there are no further
	 * pages. formhash is overwritten from each response.
	 */
	private String collectionNextPage = "0",formhash = "";
	/**
	 * Holds only the most recently fetched page. It is replaced at the start of each task, and
	 * onPostExecute either wraps it in a new adapter or appends it to the adapter's list.
	 */
	private List<Map<String, Object>> collectionList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection_list);
		initAttr();
	}

	private void initAttr(){
		jp = new JSONParser(CollectionList.this);
		commonUtil = new CommonUtil(CollectionList.this);
		
		index_viewpager = (ViewPager)getParent().findViewById(R.id.index_viewpager);
		collection_list_back = (ImageView)findViewById(R.id.collection_list_back);
		collection_list_add = (ImageView)findViewById(R.id.collection_list_add);
		collection_list_listview = (DragListViewNoFooterByCollection)findViewById(R.id.collection_list_listview);
		collection_list_listview.setOnRefreshListener(this);
		collection_list_nodata = (LinearLayout)findViewById(R.id.collection_list_nodata);
		
		View view = LayoutInflater.from(CollectionList.this).inflate(R.layout.collection_list_header, null);
		collection_list_header_create = (RelativeLayout)view.findViewById(R.id.collection_list_header_create);
		collection_list_listview.addHeaderView(view);
		
		collection_list_back.setOnClickListener(new DoClickListener());
		collection_list_add.setOnClickListener(new DoClickListener());
		collection_list_header_create.setOnClickListener(new DoClickListener());
		
		// Initial load of page 1. Without a network the list gets no adapter and stays empty.
		if(commonUtil.isNetworkAvailable())
			new GetCollection(1).execute();
	}
	
	/**
	 * Requires collectionAdapter to exist and CLICKPOSITION to index a row in its list. A delete
	 * value of "1" removes that row. Otherwise a non-empty title renames the row in place, and an
	 * empty title reloads the first page from the server.
	 */
	public void invisibleOnScreen(String delete,String title) {
		if(delete.equals("1")){
			collectionAdapter.mList.remove(collectionAdapter.CLICKPOSITION);
			collectionAdapter.notifyDataSetChanged();
		}else{
			if(!title.equals("")){
				collectionAdapter.mList.get(collectionAdapter.CLICKPOSITION).put("name", title);
				collectionAdapter.notifyDataSetChanged();
			}else{
				if(commonUtil.isNetworkAvailable())
					new GetCollection(1).execute();
			}
		}
		
	}

	@Override
	public void onRefresh() {
		if(commonUtil.isNetworkAvailable())
			new GetCollection(1).execute();
	}

	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable())
			new GetCollection(2).execute();
	}
	
	/**
	 * index 1: reload first page, otherwise: load next page
	 */
	class GetCollection extends AsyncTask<String, String, String>{
		private int index = 0;
		private boolean Net = true;
		public GetCollection(int index){
			this.index = index;
		}
		@Override
		protected String doInBackground(String... arg0) {
			// The counter moves before the request is made. For example, the initial load and each
			// refresh request page 1, and two load-mores after that request pages 2 and 3.
			if(index == 1)
				collectionPage = 1;
			else
				collectionPage++;
			collectionList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&op=my"+
						"&appflag=1"+
						"&page="+collectionPage;
			JSONObject json  = jp.makeHttpRequest(url,"GET",params);
			
			if(json == null){
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					collectionNextPage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for(int i = 0;i < list.length();i++){			
						JSONObject jo = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("ctid", jo.get("ctid"));
						map.put("name", jo.get("name"));
						// Combines the thread and follower counts; for example, threadnum 12 and
						// follownum 3 give "12个瞬间·3个成员".
						map.put("message", jo.get("threadnum")+"个瞬间·"+jo.get("follownum")+"个成员");
						// Icon and banner paths from the server are made absolute by prefixing
						// SERVER_IP.
						map.put("icon", CommonUtil.SERVER_IP+jo.get("icon"));
						map.put("banner", CommonUtil.SERVER_IP+jo.get("banner"));
						collectionList.add(map);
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
			if(Net){
				// Refresh path: an empty first page shows the no-data view, a fresh adapter
				// replaces the old rows, and the pull-to-refresh state is cleared.
				if(index == 1){
					if(collectionList.size() == 0){
						collection_list_nodata.setVisibility(View.VISIBLE);
					}else{
						collection_list_nodata.setVisibility(View.GONE);
					}
					collectionAdapter = new CollectionAdapter(CollectionList.this,collectionList);
					collection_list_listview.setAdapter(collectionAdapter);
					
					collection_list_listview.onRefreshComplete();
					
					// Passing true tells the list that no more pages exist, which happens when
					// nextpage is "0".
					if(collectionNextPage.equals("0"))
						collection_list_listview.onLoadMoreComplete(true);
					else
						collection_list_listview.onLoadMoreComplete(false);
				}else{
					// The load-more path needs the adapter that an earlier first-page load
					// created.
					collectionAdapter.mList.addAll(collectionList);
					collectionAdapter.notifyDataSetChanged();
					
					if(collectionNextPage.equals("0"))
						collection_list_listview.onLoadMoreComplete(true);
					else
						collection_list_listview.onLoadMoreComplete(false);
				}
			}else{
				// On a network failure the list keeps its current rows.
				commonUtil.nonet();
			}
		}
	}
	
	class DoClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.collection_list_back:
				// Back and add switch the parent's pager to pages 2 and 4.
				index_viewpager.setCurrentItem(2);
				break;
			case R.id.collection_list_add:
				index_viewpager.setCurrentItem(4);
				break;
			case R.id.collection_list_header_create:
				Intent intent = new Intent(CollectionList.this,CreateCollection.class);
				// Started through the parent with request code 111, so the parent receives the
				// result, not this activity.
				getParent().startActivityForResult(intent,111);
				break;
			}
		}
	}
}
