/*
 * Shows a paged list of moments, each built from one entry of the server's thread list, posted
 * either by the signed-in user or by the user whose "uid" and "username" came in the starting
 * intent. Each load runs a GetIndexPage task that picks the page, fetches and parses the JSON off
 * the UI thread, then in onPostExecute either replaces the adapter (refresh) or appends to it
 * (load more). The page number, formhash and nextpage are activity fields shared by all tasks.
 * When the user returns from other screens, onResume and onActivityResult patch the row at the
 * adapter's clickPosition or reload from page 1.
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
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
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

/**
 * Acts as the list's refresh and load-more listener, so pull-down and scroll-to-end both come back
 * here as GetIndexPage tasks.
 */
public class MyMoment extends Activity implements DragListViewNoFooter.OnRefreshLoadingMoreListener{
	private DragListViewNoFooter index_page_main_listview;
	private IndexPageMainAdapter indexPageMainAdapter;	
	private LinearLayout index_page_main_header_search_layout,index_page_main_nodata;
	private ImageView index_page_main_back;
	private TextView index_page_main_title;
	private ProgressBar index_page_main_pro;
	private EditText index_page_main_header_search_edit;
	private JSONParser jp;
	/**
	 * A 1-based page that every task shares: a refresh resets it to 1, and a load-more raises it
	 * before the request and lowers it again on failure, so the next load-more asks for the same
	 * page.
	 */
	private int page = 1;
	/**
	 * Taken from the newest response and handed to each new adapter, so it reflects whichever task
	 * parsed last.
	 */
	private String formhash = "";
	/**
	 * The server sends "0" when no further pages exist; onPostExecute turns this into
	 * onLoadMoreComplete(true).
	 */
	private String nextpage = "";
	private String countlastupdate = "";
	private String uid="",username="";
	private RelativeLayout index_page_main_create;
	private CommonUtil commonUtil;
	/**
	 * Both stay empty when the activity shows the signed-in user's own moments.
	 */
	private String otherId = "",otherName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_page_main);	
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		
		// initAttr creates commonUtil, so it must run before the network check below.
		initAttr();
		
		// When offline no request starts, and the list stays empty until the user refreshes.
		if (commonUtil.isNetworkAvailable()) {
			new GetIndexPage(1).execute();	
		}
	}
	
	private void initAttr(){
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		// The stored uid and username default to empty strings when nothing has been saved.
		SharedPreferences sp = getSharedPreferences("userinfo",MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		
		index_page_main_back = (ImageView) findViewById(R.id.index_page_main_back);
		index_page_main_back.setVisibility(View.VISIBLE);
		index_page_main_title = (TextView) findViewById(R.id.index_page_main_title);
		index_page_main_listview = (DragListViewNoFooter) findViewById(R.id.index_page_main_listview);
		index_page_main_listview.setOnRefreshListener(this);
		index_page_main_pro = (ProgressBar) findViewById(R.id.index_page_main_pro);
		index_page_main_nodata = (LinearLayout) findViewById(R.id.index_page_main_nodata);
		index_page_main_create = (RelativeLayout) findViewById(R.id.index_page_main_create);
		
		// Title choice, for example: with stored uid "5" and extras uid "5", username "Ann", the
		// title becomes "我的瞬间"; with extra uid "7" it stays "Ann的瞬间".
		if (null!=getIntent().getStringExtra("uid")) {
			otherId = getIntent().getStringExtra("uid");
			otherName = getIntent().getStringExtra("username");
			index_page_main_title.setText(otherName+"的瞬间");
			
			if (uid.equals(otherId)) {
				index_page_main_title.setText("我的瞬间");
			}
		}else{
			index_page_main_title.setText("我的瞬间");
		}
		
		index_page_main_create.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyMoment.this, CreateMoment.class);
				// Launched for a result so onActivityResult can react when the create screen
				// finishes.
				startActivityForResult(intent, 333);
			}
		});
		
		index_page_main_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// The reverse transition is set after finish so the screen slides back out the way
				// it came in.
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);			
				
			}
		});
	}

	private void initHeader(){
		View view =LayoutInflater.from(this).inflate(R.layout.index_page_main_header, null);		
		index_page_main_header_search_edit = (EditText) view.findViewById(R.id.index_page_main_header_search_edit);		
		
		index_page_main_header_search_edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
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
				
				if (index_page_main_header_search_edit.getText().toString().length()==0) {
					index_page_main_header_search_edit.setCursorVisible(false);
				}else{
					index_page_main_header_search_edit.setCursorVisible(true);

				}
			}
		});
		
		index_page_main_header_search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					if (!index_page_main_header_search_edit.getText().toString().trim().equals("")) {
						Intent it = new Intent(MyMoment.this, IndexPageSearch.class);
						it.putExtra("formhash",formhash);
						it.putExtra("searchtxt", index_page_main_header_search_edit.getText().toString());
						if (otherId.equals("")) {
							it.putExtra("uid", uid);
						}else {
							it.putExtra("uid", otherId);
						}
						startActivity(it);
						index_page_main_header_search_edit.setCursorVisible(false);
						index_page_main_header_search_edit.setText("");
					}else{
						MyApplication.ShowToast(MyMoment.this, "请输入内容后进行搜索");
					}
				}
				return false;
			}
		});
		
		index_page_main_listview.addHeaderView(view);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 222 with data present removes the row at the adapter's clickPosition, the
		// row the user last opened.
		if (resultCode==222) {
			
			if (data!=null) {
				indexPageMainAdapter.mList.remove(indexPageMainAdapter.clickPosition);
				indexPageMainAdapter.notifyDataSetChanged();
			}
		}		
		
		// Result code 333 reloads from page 1 so the new content shows up.
		if (resultCode==333) {
			
			if (commonUtil.isNetworkAvailable()) {
				new GetIndexPage(1).execute();	
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The adapter exists only after a page-1 load has succeeded, so this guard stops a crash
		// on an early resume.
		if (indexPageMainAdapter != null) {
			// MyApplication's likeState, likeCount and privateState use -1 (or "-1") to mean
			// "nothing changed". Each value is copied into the clicked row and then reset, so it
			// is applied only once. A privacy change is applied only when no like change is
			// pending on the same resume.
			if (MyApplication.likeState != -1) {
				indexPageMainAdapter.mList.get(indexPageMainAdapter.clickPosition).put("liketimes", MyApplication.likeCount);
				indexPageMainAdapter.mList.get(indexPageMainAdapter.clickPosition).put("isliked", MyApplication.likeState);
				indexPageMainAdapter.notifyDataSetChanged();	
				MyApplication.likeCount = -1;
				MyApplication.likeState = -1;
				
			}else if (!MyApplication.privateState.equals("-1")) {
				indexPageMainAdapter.mList.get(indexPageMainAdapter.clickPosition).put("isprivate", MyApplication.privateState);
				indexPageMainAdapter.notifyDataSetChanged();
				MyApplication.privateState = "-1";
			}
		}
		
		
	}
	
	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			// Index 1 tells the task to reset to page 1 and replace the whole list.
			new GetIndexPage(1).execute();
		}	
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			// Index 2 tells the task to fetch the following page and append it.
			new GetIndexPage(2).execute();
		}
	}
	
	class GetIndexPage extends AsyncTask<String, String, String>{
		private int index; //1-下拉刷新	2-加载
		/**
		 * Set false when the request returns nothing or parsing throws; onPostExecute then shows
		 * the no-network message instead of touching the list.
		 */
		private boolean Net = true;
		private List<Map<String,Object>> mapList = new ArrayList<Map<String,Object>>();//每个任务用自己的列表
		
		public GetIndexPage(int index) {
			this.index = index;
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			
			// This runs on the background thread, so the shared page counter changes before the
			// result reaches the UI.
			if (index == 1) {
				page = 1;
			}else {
				page += 1;
			}
			
			mapList = new ArrayList<Map<String,Object>>();
			
			List<NameValuePair> params = new ArrayList<NameValuePair> ();
			String url = "";
			
			// The uid parameter is added only for another user's moments; otherwise the server
			// answers for the signed-in user.
			if (otherId.equals("")) {
				url = CommonUtil.SERVER_IP+"home.php?mod=space&do=thread&view=me&from=space&v=2&appflag=1&page="+page;
			}else {
				url = CommonUtil.SERVER_IP+"home.php?mod=space&uid="+otherId+"&do=thread&view=me&from=space&v=2&appflag=1&page="+page;
			}
			
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			
			// A null result means no usable response. A failed load-more gives back its increment,
			// so page 3 stays at 2 and is requested again later.
			if (json == null) {
				Net = false;
				if (index != 1) {
					page -= 1;//这一页没取到，下次重新取
				}
				return null;
			}
			
			try {
				JSONObject data = json.getJSONObject("data");
				// These fields are written before the list is parsed, so they update even if a
				// later entry fails to parse.
				formhash = data.getString("formhash");
				nextpage = data.getString("nextpage");
				JSONArray jarr = data.getJSONArray("list");
				JSONObject c;
				
				for (int i = 0; i < jarr.length(); i++) {
					c = jarr.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tid", c.get("tid"));
					map.put("subject", c.get("subject"));
					map.put("authorid", c.get("authorid"));
					map.put("author", c.get("author"));
					// The avatar URL is built from the author id at "big" size instead of being
					// read from the response.
					map.put("authorphoto", commonUtil.getImageUrl(c.get("authorid").toString(), "big"));
					
					JSONArray ja = c.getJSONArray("imagelist");
					JSONObject d;
					List<Map<String, String>> mapList1 = new ArrayList<Map<String, String>>();
					
					for (int j = 0; j < ja.length(); j++) {
						d = ja.getJSONObject(j);
						Map<String, String> map1 = new HashMap<String, String>();
						// Image paths come back relative and are prefixed with SERVER_IP. Height
						// and width are kept as strings for the adapter.
						map1.put("url", CommonUtil.SERVER_IP+d.getString("url"));
						map1.put("height", d.getString("height"));
						map1.put("width", d.getString("width"));
						mapList1.add(map1);
					}
				
					map.put("images",mapList1);
					map.put("replies",c.get("replies"));
					map.put("liketimes", c.get("liketimes"));
					map.put("subjectnoempty", c.get("subjectnoempty"));
					map.put("onlyimage", c.get("onlyimage"));
					map.put("isprivate", c.get("isprivate"));					
					map.put("subject", c.get("subject"));
					map.put("message", c.get("message"));
					map.put("dateline", c.get("dateline"));
					map.put("isliked", c.get("isliked"));
					// A fresh list is made for the collections, so the images list already stored
					// in the map is left unchanged.
					ja = c.getJSONArray("relatecollection");
					mapList1 = new ArrayList<Map<String, String>>();
					for (int j = 0; j < ja.length(); j++) {
						d = ja.getJSONObject(j);
						Map<String, String> map1 = new HashMap<String, String>();
						map1.put("ctid", d.getString("ctid"));
						map1.put("name", d.getString("name"));
						mapList1.add(map1);
					}
					
					map.put("collections", mapList1);
				
					mapList.add(map);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				// After a parse error, whatever entries were already in mapList are thrown away,
				// because Net is now false.
				Net = false;
				if (index != 1) {
					page -= 1;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (Net) {
				// A refresh builds a new adapter on this task's list, which drops earlier rows and
				// replaces the old adapter's state.
				if (index==1) {
					index_page_main_pro.setVisibility(View.GONE);
					indexPageMainAdapter = new IndexPageMainAdapter(MyMoment.this, mapList,formhash,"","");
					index_page_main_listview.setAdapter(indexPageMainAdapter);
					index_page_main_listview.onRefreshComplete();
					
					// nextpage "0" passes true to onLoadMoreComplete; any other value passes
					// false.
					if (nextpage.equals("0")) {
						index_page_main_listview.onLoadMoreComplete(true);
					}else {
						index_page_main_listview.onLoadMoreComplete(false);
					}
				}else {
					
					// Load-more appends to the adapter's existing list; a load-more needs a page-1
					// load to have set the adapter first.
					indexPageMainAdapter.mList.addAll(mapList);
					indexPageMainAdapter.notifyDataSetChanged();
					
					if (nextpage.equals("0")) {
						index_page_main_listview.onLoadMoreComplete(true);
					}else {
						index_page_main_listview.onLoadMoreComplete(false);
					}
				}				
			}else{
				// On failure only the matching indicator is stopped: the progress bar and refresh
				// header for index 1, or the load-more footer otherwise.
				commonUtil.nonet();
				if (index==1) {
					index_page_main_pro.setVisibility(View.GONE);
					index_page_main_listview.onRefreshComplete();
				}else {
					index_page_main_listview.onLoadMoreComplete(false);
				}
			}		
		}		
	}
}
