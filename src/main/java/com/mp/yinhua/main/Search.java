/*
 * Searches collections by text and lists the results in a pull-to-refresh list. The keyboard
 * search action, pull-to-refresh and load-more each start a DoSearch task. DoSearch updates the
 * shared fields page, nextpage, formhash and mapList. Its onPostExecute then either builds a new
 * adapter for a first page or appends to the current one. onResume removes a row that another
 * screen flagged through MyApplication.
 */
package com.mp.yinhua.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListView;
import com.mp.yinhua.utils.JP;
import com.mp.yinhua.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends Activity implements DragListView.OnRefreshLoadingMoreListener {
	
	private TextView search_nodata;
	private IndexFindAdapter indexFindAdapter;
	private JP jp=new JP(this);
	private CommonUtil commonUtil=new CommonUtil(this);
	/**
	 * DRAG_INDEX restarts at page 1 and replaces the adapter. DRAG_MORE requests the next page and
	 * appends to it.
	 */
	private int DRAG_INDEX=1,DRAG_MORE=2;
	private int page=1;
	/**
	 * Copied from each response. "0" tells the list there are no further pages.
	 */
	private String nextpage="1";
	private DragListView search_listview;
	/**
	 * Starts from the intent extra and is replaced by each response's value, so every request
	 * sends the latest one.
	 */
	private String formhash="";
	/**
	 * Each DoSearch replaces this with a fresh list that its onPostExecute then reads.
	 */
	private List<Map<String, Object>> mapList=new ArrayList<Map<String,Object>>();
	
	private Button search_back;
	private EditText search_edit;
	private RelativeLayout search_pro;
	private ImageView search_cancel;
	
	private String uid="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		initAttr();
	}
	
	/**
	 * 初始化控件对象
	 */
	private void initAttr() {
		if (getIntent().getStringExtra("formhash")!=null) {
			formhash=getIntent().getStringExtra("formhash");
		}
		
		SharedPreferences sp=getSharedPreferences("userinfo", MODE_PRIVATE);
		uid=sp.getString("uid", "");
		
		search_listview=(DragListView) findViewById(R.id.search_listview);
		search_listview.setOnRefreshListener(this);
		search_pro=(RelativeLayout) findViewById(R.id.search_pro);
		search_back=(Button) findViewById(R.id.search_back);
		search_edit=(EditText)findViewById(R.id.search_edit);
		search_edit.setHintTextColor(Color.WHITE);
		search_cancel=(ImageView) findViewById(R.id.search_cancel);
		search_nodata=(TextView) findViewById(R.id.search_nodata);
		
		search_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		search_edit.setOnEditorActionListener(new EditGoSearch());
		CommonUtil.showSoftKeyBoard(search_edit);
		search_edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search_edit.setCursorVisible(true);
			}
		});
		search_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while the text is non-blank. Text made only of
				// spaces counts as blank.
				if (search_edit.getText().toString().trim().equals("")) {
					if (search_cancel.getVisibility()==View.VISIBLE) {
						search_cancel.setVisibility(View.GONE);
					}
				}else {
					if (search_cancel.getVisibility()==View.GONE) {
						search_cancel.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		search_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search_edit.setText("");
				CommonUtil.showSoftKeyBoard(search_edit);
			}
		});
	}
	
	class EditGoSearch implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// A blank query shows a prompt instead of searching. Without a network the spinner
			// stays hidden and no request starts. Returning true consumes every editor action.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				if (search_edit.getText().toString().trim().equals("")) {
					Toast.makeText(Search.this, "请输入内容进行搜索", Toast.LENGTH_SHORT).show();
				}else {
					CommonUtil.hiddenSoftKeyBoard(search_edit);
					if (commonUtil.isNetworkAvailable()) {
						search_pro.setVisibility(View.VISIBLE);
						new DoSearch(DRAG_INDEX).execute();
					}
				}
			}
			return true;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Another screen sets collectDelete and collectPosition. Clearing the flag before removing
		// the row makes the removal happen once per deletion.
		if (MyApplication.collectDelete) {
			MyApplication.collectDelete=false;
			indexFindAdapter.mList.remove(MyApplication.collectPosition);
			indexFindAdapter.notifyDataSetChanged();
		}
		MobclickAgent.onResume(this);
	}
	
	/**
	 * 刷新列表
	 */
	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new DoSearch(DRAG_INDEX).execute();
		}
	}
	
	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new DoSearch(DRAG_MORE).execute();
		}
	}	
	
	/**
	 * 异步获取数据
	 */
	class DoSearch extends AsyncTask<String, String, String>{
		
		private int index;
		
		public DoSearch(int index) {
			this.index=index;
		}
		
		@Override
		protected String doInBackground(String... params) {
			// For example, the first search sets page to 1, two load-mores raise it to 3, and a
			// refresh resets it to 1.
			if (index==DRAG_INDEX) {
				page=1;
			}else {
				page++;
			}
			
			mapList=new ArrayList<Map<String,Object>>();
			String url;
			url = "http://forum.example/" + 
				  "search.php?mod=collection"+
				  "&srchtxt="+ search_edit.getText().toString()+
				  "&formhash="+formhash+
				  "&searchsubmit=true&appflag=1&page="+page;
			// The query is sent both inside the URL and as a separate srchtxt value.
			JSONObject object=jp.make(url, "srchtxt", search_edit.getText().toString());
			
			try {
				JSONObject data=object.getJSONObject("data");

				// If a lookup throws, fields assigned before it keep their new values, and mapList
				// keeps the rows parsed so far.
				formhash=data.getString("formhash");
				nextpage=data.getString("nextpage");
				JSONArray bArray=data.getJSONArray("list");
				
				for (int i = 0; i < bArray.length(); i++) {
					JSONObject bObject=bArray.getJSONObject(i);
					
					Map<String, Object> map=new HashMap<String, Object>();
					map.put("ctid", bObject.get("ctid"));
					map.put("name", bObject.get("name"));
					map.put("uid", bObject.get("uid"));
					map.put("username", bObject.get("username"));
					map.put("threadnum", bObject.get("threadnum"));
					map.put("follownum", bObject.get("follownum"));
					// Icon and banner arrive as relative paths and are prefixed with the forum
					// base address.
					map.put("icon", "http://forum.example/"+bObject.get("icon"));
					map.put("banner", "http://forum.example/"+bObject.get("banner"));
					map.put("desc", bObject.get("desc"));
					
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
			// A first page hides the spinner and shows the no-data text when nothing was found. It
			// then builds a new adapter over mapList.
			if (index==DRAG_INDEX) {
				search_pro.setVisibility(View.GONE);
				
				if (mapList.size()==0) {
					search_nodata.setVisibility(View.VISIBLE);
				}else {
					search_nodata.setVisibility(View.GONE);
				}
				
				indexFindAdapter=new IndexFindAdapter(Search.this,mapList,formhash);
				search_listview.setAdapter(indexFindAdapter);
				search_listview.onRefreshComplete();
				
				if (nextpage.equals("0")) {
					// Passing true marks the end of the results, so the list stops offering more
					// pages.
					search_listview.onLoadMoreComplete(true);
				}else {
					search_listview.onLoadMoreComplete(false);
				}
			}else {
				// A later page is appended to the current adapter's list in place.
				indexFindAdapter.mList.addAll(mapList);
				indexFindAdapter.notifyDataSetChanged();
				
				if (nextpage.equals("0")) {
					search_listview.onLoadMoreComplete(true);
				}else {
					search_listview.onLoadMoreComplete(false);
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


}
