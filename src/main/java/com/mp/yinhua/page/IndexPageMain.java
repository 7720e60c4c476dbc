/*
 * Shows a paged feed of threads fetched from the server in a pull-to-refresh list, with a search
 * box as the list header and a button that opens the post-creation screen. GetIndexPage loads one
 * page in the background and turns each JSON entry into a map. On a refresh (index 1) it replaces
 * the adapter; otherwise it appends to the adapter's list. The fields page, formhash and nextpage
 * carry state between tasks and into search and the adapter. onResume and onActivityResult patch
 * the clicked row from static values in MyApplication, remove it, or reload the first page.
 */
package com.mp.yinhua.page;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.adapter.IndexPageMainAdapter;
import com.mp.yinhua.fragment.CreateMoment;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListViewNoFooter;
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

public class IndexPageMain extends Activity implements DragListViewNoFooter.OnRefreshLoadingMoreListener{
	
	private IndexPageMainAdapter indexPageMainAdapter;
	private DragListViewNoFooter index_page_main_listview;
	private ProgressBar index_page_main_pro;
	private JSONParser jp;
	private CommonUtil commonUtil;
	
	private LinearLayout index_page_main_nodata;
	
	private EditText index_page_main_header_search_edit;
	
	private RelativeLayout index_page_main_create;
	
	private RelativeLayout index_page_main_top_layout;
	
	/**
	 * Number of the page last requested. A refresh resets it to 1, a load-more increments it, and
	 * a failed load-more rolls it back.
	 */
	private int page = 1;
	
	/**
	 * Overwritten by every successful response, then handed to the search screen and to each new
	 * adapter.
	 */
	private String formhash = "";
	/**
	 * The server sends "0" here when there is no further page; onPostExecute compares against it
	 * exactly.
	 */
	private String nextpage = "";
	private String countlastupdate = "";
	
	private String uid = "";
	private String username = "";
	
	/**
	 * Lives in the parent activity's layout. Its tag acts as a flag between screens: "1" asks this
	 * screen to reload on resume.
	 */
	private RelativeLayout index_page_post;
	
	private LinearLayout index_page_main_header_search_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_page_main);
		initAttr();
		if(commonUtil.isNetworkAvailable()){
			new GetIndexPage(1).execute();
		}
	}
	
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		
		// Requires this activity to be hosted inside a parent activity whose layout contains
		// index_page_post; getParent() returns null otherwise.
		index_page_post = (RelativeLayout) getParent().findViewById(R.id.index_page_post);
		
		index_page_main_top_layout  = (RelativeLayout) findViewById(R.id.index_page_main_top_layout);
		
		index_page_main_listview = (DragListViewNoFooter) findViewById(R.id.index_page_main_listview);
		// Makes the list call onRefresh and onLoadMore below.
		index_page_main_listview.setOnRefreshListener(this);
		
		index_page_main_pro = (ProgressBar) findViewById(R.id.index_page_main_pro);
		index_page_main_nodata = (LinearLayout) findViewById(R.id.index_page_main_nodata);
		
		index_page_main_create = (RelativeLayout) findViewById(R.id.index_page_main_create);
		
		// Must run after the list is looked up, because initHeader adds its header view to that
		// list.
		initHeader();
		
		index_page_main_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(IndexPageMain.this, CreateMoment.class);
				// Only resultCode 333 from the created screen triggers a reload in
				// onActivityResult; the request code is not checked there.
				startActivityForResult(intent, 333);
			}
		});
		
		index_page_main_top_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				index_page_main_listview.smoothScrollToPosition(0);
			}
		});
	}
	
	private void initHeader() {
		// Inflated with no parent and added as a list header so the search box scrolls with the
		// feed.
		View header = LayoutInflater.from(this).inflate(R.layout.index_page_main_header, null);

		index_page_main_header_search_edit = (EditText) header.findViewById(R.id.index_page_main_header_search_edit);
		index_page_main_header_search_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				index_page_main_header_search_edit.setCursorVisible(true);
			}
		});

		index_page_main_header_search_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The cursor is shown only while the box holds text or after a tap, and is hidden
				// again once it is emptied.
				if (index_page_main_header_search_edit.getText().toString().length() == 0) {
					index_page_main_header_search_edit.setCursorVisible(false);
				} else {
					index_page_main_header_search_edit.setCursorVisible(true);
				}
			}
		});

		index_page_main_header_search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is handled. Blank or whitespace-only input shows a toast,
				// while non-blank text is passed on untrimmed. Returning false leaves the default
				// editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (!index_page_main_header_search_edit.getText().toString().trim().equals("")) {
						Intent intent = new Intent(IndexPageMain.this, IndexPageSearch.class);
						intent.putExtra("formhash", formhash);
						intent.putExtra("searchtxt", index_page_main_header_search_edit.getText().toString());
						startActivity(intent);
						index_page_main_header_search_edit.setCursorVisible(false);
						index_page_main_header_search_edit.setText("");
					}else{
						MyApplication.ShowToast(IndexPageMain.this, "请输入内容后进行搜索");
					}
				}
				return false;
			}
		});
		
		index_page_main_listview.addHeaderView(header);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 222 means the opened item is gone: the row at the adapter's recorded clickPosition is
		// removed, e.g. clickPosition 3 drops the fourth entry.
		if(resultCode == 222 && data != null){
			indexPageMainAdapter.mList.remove(indexPageMainAdapter.clickPosition);
			indexPageMainAdapter.notifyDataSetChanged();
		}
		if(resultCode == 333 && commonUtil.isNetworkAvailable()){
			new GetIndexPage(1).execute();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(indexPageMainAdapter != null){
			// -1 is the "nothing pending" sentinel. Because of the else-if, a pending like change
			// takes precedence, and a privacy change is applied only when no like change is
			// waiting. Each sentinel is reset after use so the update is applied once.
			if(MyApplication.likeState != -1){
				indexPageMainAdapter.mList.get(indexPageMainAdapter.clickPosition).put("liketimes", MyApplication.likeCount);
				indexPageMainAdapter.mList.get(indexPageMainAdapter.clickPosition).put("isliked", MyApplication.likeState);
				indexPageMainAdapter.notifyDataSetChanged();
				MyApplication.likeCount = -1;
				MyApplication.likeState = -1;
			}else if(!MyApplication.privateState.equals("-1")){
				indexPageMainAdapter.mList.get(indexPageMainAdapter.clickPosition).put("isprivate", MyApplication.privateState);
				indexPageMainAdapter.notifyDataSetChanged();
				MyApplication.privateState = "-1";
			}
		}
		
		// The tag must be set before this runs, since getTag() is dereferenced. It is reset to "0"
		// first so the reload happens only once per request.
		if(index_page_post.getTag().toString().equals("1")){
			index_page_post.setTag("0");
			if(commonUtil.isNetworkAvailable()){
				new GetIndexPage(1).execute();
			}
		}
	}

	/**
	 * An index of 1 means refresh from the first page; any other value means fetch the next page.
	 */
	class GetIndexPage extends AsyncTask<String, String, String> {
		
		/**
		 * Cleared when the request returns null or the JSON cannot be parsed.
		 */
		private boolean Net = true;
		private int index;
		private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();//每个任务用自己的列表
		
		public GetIndexPage(int index){
			this.index = index;
		}
		
		@Override
		protected String doInBackground(String... args) {
			// Example: after pages 1–3, a load-more asks for page 4. If that fails, the rollback
			// below returns page to 3, so the next attempt asks for 4 again.
			if(index == 1){
				page = 1;
			}else{
				page ++;
			}
			mapList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The page number travels in the query string, and params stays empty.
			String url = CommonUtil.SERVER_IP + "forum.php?mod=threadlistcollect&appflag=1&page=" + page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if(json == null){
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					countlastupdate = data.getString("countlastupdate");
					nextpage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject js = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("tid", js.get("tid"));
						map.put("subject", js.get("subject"));
						map.put("authorid", js.get("authorid"));
						map.put("author", js.get("author"));
						
						// The avatar URL is built locally from authorid through CommonUtil, not
						// read from the response.
						map.put("authorphoto", commonUtil.getImageUrl(js.get("authorid").toString(), "big"));//头像
						
						JSONArray imagelist = js.getJSONArray("imagelist");
						List<Map<String, String>> imglist = new ArrayList<Map<String,String>>();
						for(int j = 0;j < imagelist.length(); j++){
							JSONObject oj = imagelist.getJSONObject(j);
							Map<String, String> map2 = new HashMap<String, String>();
							// Image paths arrive relative and are prefixed with the server
							// address. Height and width are kept as strings.
							map2.put("url", CommonUtil.SERVER_IP + oj.getString("url"));
							map2.put("height", oj.getString("height"));
							map2.put("width", oj.getString("width"));
							imglist.add(map2);
						}
						map.put("images", imglist);
						map.put("replies", js.get("replies"));
						map.put("liketimes", js.get("liketimes"));
						map.put("subjectnoempty", js.get("subjectnoempty"));//是否有标题
						map.put("onlyimage", js.get("onlyimage"));//是否只有照片
						map.put("isprivate", js.get("isprivate"));//私密类型
						map.put("subject", js.get("subject"));//标题
						map.put("message", js.get("message"));//文字内容
						map.put("dateline", js.get("dateline"));//发布的时间
						
						map.put("isliked", js.get("isliked"));
						
						// Each related collection is reduced to its ctid and name.
						JSONArray relatecollection = js.getJSONArray("relatecollection");
						List<Map<String, String>> collectlist = new ArrayList<Map<String,String>>();
						for(int j = 0;j < relatecollection.length(); j++){
							JSONObject oj = relatecollection.getJSONObject(j);
							Map<String, String> map2 = new HashMap<String, String>();
							map2.put("ctid", oj.getString("ctid"));
							map2.put("name", oj.getString("name"));
							collectlist.add(map2);
						}
						map.put("collections", collectlist);
						
						mapList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Net = false;
				}
			}
			if(!Net && index != 1){
				page--;//这一页没取到，下次重新取
			}
			// The return value is unused; results reach the UI thread through the task's fields.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				if(index == 1){
					// A refresh always builds a new adapter around this task's list. That list
					// becomes the adapter's mList, which later load-mores append to.
					index_page_main_pro.setVisibility(View.GONE);
					if (mapList.size() == 0) {
						index_page_main_nodata.setVisibility(View.VISIBLE);
						index_page_main_listview.setVisibility(View.GONE);
					} else {
						index_page_main_nodata.setVisibility(View.GONE);
						index_page_main_listview.setVisibility(View.VISIBLE);
					}
					indexPageMainAdapter = new IndexPageMainAdapter(IndexPageMain.this, mapList, formhash,"","");
					index_page_main_listview.setAdapter(indexPageMainAdapter);//加载listview的adapter
					index_page_main_listview.onRefreshComplete();
					
					// Passes true only when nextpage is "0", and false for any other value.
					if(nextpage.equals("0")){						
						index_page_main_listview.onLoadMoreComplete(true);
					}else{
						index_page_main_listview.onLoadMoreComplete(false);
					}
				}else{
					// Assumes an earlier refresh has already created indexPageMainAdapter.
					indexPageMainAdapter.mList.addAll(mapList);
					indexPageMainAdapter.notifyDataSetChanged();
					if(nextpage.equals("0")){						
						index_page_main_listview.onLoadMoreComplete(true);
					}else{
						index_page_main_listview.onLoadMoreComplete(false);
					}
				}
			}else{
				// On failure the network notice is shown and only the gesture that started this
				// task is ended.
				commonUtil.nonet();//网络中断
				if(index == 1){
					index_page_main_pro.setVisibility(View.GONE);
					index_page_main_listview.onRefreshComplete();
				}else{
					index_page_main_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		// Without a network connection, a pull-to-refresh starts no task.
		if(commonUtil.isNetworkAvailable()){
			new GetIndexPage(1).execute();
		}
	}

	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			// The 2 only marks this as a non-refresh load; the actual page comes from the shared
			// page counter.
			new GetIndexPage(2).execute();
		}
	}

}
