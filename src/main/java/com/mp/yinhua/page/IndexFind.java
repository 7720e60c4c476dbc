/*
 * Shows a pull-to-refresh list of public collections grouped by category, fetched page by page
 * from the forum server. onCreate, onRefresh and onLoadMore each start a GetIndexPage task. Index
 * 1 reloads the first page and replaces the adapter, and any other index advances the shared page
 * counter and appends to the existing adapter. The task writes page, formhash and nextpage on a
 * background thread and reads them back in onPostExecute. A search submitted from the list header
 * opens IndexFindSearch with the typed text and the latest formhash.
 */
package com.mp.yinhua.page;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mp.yinhua.R;
import com.mp.yinhua.adapter.IndexFindAdapter;
import com.mp.yinhua.fragment.AddCollection;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListViewNoFooter;
import com.mp.yinhua.utils.DragListViewNoFooter.OnRefreshLoadingMoreListener;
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

public class IndexFind extends Activity implements OnRefreshLoadingMoreListener{
	
	private ImageView index_find_add;
	private RelativeLayout index_find_top_layout;
	//头部
	private EditText index_page_main_header_search_edit;
	private LinearLayout index_page_main_header_search_layout;
	
	private DragListViewNoFooter index_find_listview;
	private IndexFindAdapter indexFindAdapter;
	private ProgressBar index_find_pro;
	
	private JSONParser jp;
	private CommonUtil commonUtil;
	
	/**
	 * Holds the formhash from the last parsed response and stays empty until a fetch reaches the
	 * data object; the search intent carries it.
	 */
	private String formhash = "";
	/**
	 * A value of "0" from the server means there are no further pages, which is what hides the
	 * load-more footer.
	 */
	private String nextpage = "";
	/**
	 * Last page number requested; every GetIndexPage task reads and writes this same counter.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_find);
		
		initAttr();		
		// Loading only starts when a network is available; index 1 asks for the first page and
		// builds a new adapter.
		if(commonUtil.isNetworkAvailable()){
			new GetIndexPage(1).execute();
		}
		
	}
	
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		
		index_find_listview = (DragListViewNoFooter) findViewById(R.id.index_find_listview);
		// Registers this activity to receive the list's onRefresh and onLoadMore callbacks.
		index_find_listview.setOnRefreshListener(this);
		index_find_add = (ImageView) findViewById(R.id.index_find_add);
		index_find_pro = (ProgressBar) findViewById(R.id.index_find_pro);
		index_find_top_layout = (RelativeLayout) findViewById(R.id.index_find_top_layout);
		initHeader();
		
		index_find_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(IndexFind.this, AddCollection.class);
				startActivity(intent);
			}
		});
		
		index_find_top_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping the top bar scrolls back to the first row, which is the search header.
				index_find_listview.smoothScrollToPosition(0);
			}
		});
	}
	
	
	/**
	 * 标题部分
	 */
	private void initHeader(){
		// Inflated without a parent and added as a list header at the end of this method, so it
		// scrolls with the rows.
		View header = LayoutInflater.from(this).inflate(R.layout.index_page_main_header, null);

		index_page_main_header_search_edit = (EditText) header.findViewById(R.id.index_page_main_header_search_edit);
		index_page_main_header_search_layout = (LinearLayout) header.findViewById(R.id.index_page_main_header_search_layout);
		index_page_main_header_search_edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				index_page_main_header_search_edit.setCursorVisible(true);
			}
		});
		index_page_main_header_search_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The cursor shows only while there is text and hides when the field is emptied;
				// clicking the field also shows it.
				if(index_page_main_header_search_edit.getText().toString().length() == 0){
					index_page_main_header_search_edit.setCursorVisible(false);
				}else{
					index_page_main_header_search_edit.setCursorVisible(true);
				}
			}
		});
		index_page_main_header_search_edit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				//监听搜索键被按下
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					// Whitespace-only input counts as empty and gets a toast, but the untrimmed
					// text is what is sent.
					if(!index_page_main_header_search_edit.getText().toString().trim().equals("")){
						Intent intent = new Intent(IndexFind.this,IndexFindSearch.class);
						intent.putExtra("formhash", formhash);
						intent.putExtra("searchtxt", index_page_main_header_search_edit.getText().toString());
						startActivity(intent);
						index_page_main_header_search_edit.setCursorVisible(false);
						index_page_main_header_search_edit.setText("");
					}else{
						MyApplication.ShowToast(IndexFind.this, "请输入内容后进行搜索");
					}
				}
				// Returning false lets the editor go on with its default handling of the action.
				return false;
			}
		});
		
		this.index_find_listview.addHeaderView(header);
	}

	
	/**
	 * 刷新接口--下拉刷新
	 */
	@Override
	public void onRefresh() {
		if(commonUtil.isNetworkAvailable()){
			new GetIndexPage(1).execute();
		}
	}
	
	
	/**
	 *刷新接口--加载更多
	 */
	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			// Index 2 means load more; any value other than 1 behaves the same.
			new GetIndexPage(2).execute();
		}
	}
		
	
	/**
	 * 加载页面
	 */
	class GetIndexPage extends AsyncTask<String, String, String>{
		private int index;				
		/**
		 * Set to false when the request returns null or parsing throws; onPostExecute picks its
		 * branch from it.
		 */
		private boolean Net = true;
		private List<Map<String, Object>> mapList = new ArrayList<Map<String,Object>>();//每个任务用自己的列表
		
		public GetIndexPage(int index){
			this.index = index;
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			// If pages 1 and 2 are loaded, page is 2; load-more sets it to 3, and a failed fetch
			// sets it back to 2 so the next attempt asks for page 3 again.
			if(index == 1){
				page = 1;
			}else{
				page += 1;
			}
			
			// A fresh list on each run means onPostExecute gets only this page's rows.
			mapList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The page number goes into the query string; params is empty, so the whole request is
			// in the URL.
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&op=allpublic&v=2&appflag=1&page=" + page;
			JSONObject json = jp.makeHttpRequest(url,"GET", params);
			if(json == null){
				Net = false;
				if(index != 1){
					page -= 1;//这一页没取到，下次重新取
				}
				return null;
			}
			try {
				//返回数据
				JSONObject json_datas = json.getJSONObject("data");
				// Stored in the activity fields before the list is parsed, so they change even if
				// a later key is missing.
				formhash = json_datas.getString("formhash");
				nextpage = json_datas.getString("nextpage");
				JSONArray list = json_datas.getJSONArray("list");
				
				// Each category becomes one row map holding catid, caname and gridlist, the list
				// of its collections.
				for(int i = 0; i < list.length(); i++){
					JSONObject c = list.getJSONObject(i);
					Map<String, Object> outMap = new HashMap<String, Object>();	
					outMap.put("catid", c.getString("catid"));
					outMap.put("caname", c.getString("name"));
					
					List<Map<String, Object>> gridList = new ArrayList<Map<String,Object>>();
					JSONArray collectlist = c.getJSONArray("collectlist");
					for(int j = 0; j < collectlist.length(); j++){
						JSONObject d = collectlist.getJSONObject(j);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("ctid", d.get("ctid"));
						map.put("name", d.get("name"));
						map.put("uid", d.get("uid"));
						map.put("username", d.get("username"));
						// The avatar URL is built from uid with size "big"; icon and banner paths
						// are prefixed with SERVER_IP.
						map.put("userphoto", commonUtil.getImageUrl(d.get("uid").toString(), "big"));
						map.put("threadnum", d.get("threadnum"));
						map.put("follownum", d.get("follownum"));
						map.put("icon", CommonUtil.SERVER_IP + d.get("icon").toString());
						map.put("banner", CommonUtil.SERVER_IP + d.get("banner").toString());
						map.put("desc", d.get("desc"));
						// For example, threadnum 12 and follownum 3 give "12个瞬间·3个成员".
						map.put("message", d.get("threadnum") + "个瞬间·" + d.get("follownum") + "个成员");
						gridList.add(map);
					}
					
					outMap.put("gridlist", gridList);
					mapList.add(outMap);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				Net = false;
				// Rows parsed before the exception stay in mapList, but because Net is false they
				// are never shown.
				if(index != 1){
					page -= 1;
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(Net){
				if(index == 1){
					index_find_pro.setVisibility(View.GONE);
					// The first page replaces whatever was shown and closes the pull-down refresh
					// indicator.
					indexFindAdapter = new IndexFindAdapter(IndexFind.this, mapList); 
					index_find_listview.setAdapter(indexFindAdapter);
					index_find_listview.onRefreshComplete();
					// A nextpage of "0" passes true to hide the footer; any other value keeps
					// load-more available.
					if (nextpage.equals("0")) {
						index_find_listview.onLoadMoreComplete(true);// 用来设置是否显示尾部
					}else {
						index_find_listview.onLoadMoreComplete(false);
					}
				}else{
					// Appends to the adapter's mList, so it needs an adapter created by an earlier
					// index-1 load.
					indexFindAdapter.mList.addAll(mapList);
					indexFindAdapter.notifyDataSetChanged();
					if (nextpage.equals("0")) {
						index_find_listview.onLoadMoreComplete(true);
					}else {
						index_find_listview.onLoadMoreComplete(false);
					}
				}
			}else{
				// On failure the matching indicator is closed; load-more passes false, which keeps
				// the footer for a retry.
				commonUtil.nonet();
				if(index == 1){
					index_find_pro.setVisibility(View.GONE);
					index_find_listview.onRefreshComplete();
				}else{
					index_find_listview.onLoadMoreComplete(false);
				}
			}
		}	
			
	}
	
	
	
}
