/*
 * Keyword search over threads, opened with the formhash and background image passed by MomentList.
 * Pressing the keyboard's search action runs GetMyMoment for page 1. It posts the encoded text,
 * the current formhash and the page number, then keeps the new formhash from the response for the
 * next request. Later pages are appended when the grid comes to rest at its end, as in MomentList.
 * There is no placeholder entry, so an empty result hides the grid. A result code of 222 with a
 * "delete" extra removes the clicked item.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.adapter.MomentAdapter;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.HeaderGridView;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MomentSearch extends Activity implements OnScrollListener {
	private JSONParser jp;
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	
	private ImageView moment_search_bg;
	private ImageView moment_search_clear;
	private TextView moment_search_back;
	private EditText moment_list_header_edit;
	private TextView moment_search_nodata;
	private HeaderGridView moment_search_gridview;
	private MomentAdapter momentAdapter;
	
	private int momentPage = 1;
	/**
	 * Stays empty until a search response arrives, so scrolling cannot start paging before the
	 * first search.
	 */
	private String momentNextPage = "";
	private List<Map<String, Object>> momentList = new ArrayList<Map<String, Object>>();
	
	/**
	 * Starts as the value from the intent and is replaced by each response, so each query sends
	 * the latest one.
	 */
	private String formhash = "";
	private String spacebgimage = "";
	private int lastItemIndex = 0;
	private boolean loadingMore = false;// 下一页加载中，滑到底不再重复加载
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moment_search);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		initAttr();
	}
	
	private void initAttr(){
		jp = new JSONParser(MomentSearch.this);
		commonUtil = new CommonUtil(MomentSearch.this);
		imageLoader = ImageLoader.getInstance();
		
		formhash = getIntent().getStringExtra("formhash");
		spacebgimage = getIntent().getStringExtra("spacebgimage");
		
		moment_search_bg = (ImageView) findViewById(R.id.moment_search_bg);
		// Tints the background image with a translucent black filter.
		moment_search_bg.setColorFilter(Color.parseColor("#60000000"));
		moment_search_clear = (ImageView) findViewById(R.id.moment_search_clear);
		moment_search_back = (TextView) findViewById(R.id.moment_search_back);
		moment_search_nodata = (TextView) findViewById(R.id.moment_search_nodata);
		moment_list_header_edit = (EditText) findViewById(R.id.moment_list_header_edit);
		moment_search_gridview = (HeaderGridView) findViewById(R.id.moment_search_gridview);
		moment_search_gridview.setOnScrollListener(this);
		
		moment_list_header_edit.setHintTextColor(Color.WHITE);
		
		moment_search_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		moment_search_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moment_list_header_edit.setText("");
				commonUtil.showSoftKeyBoard(moment_list_header_edit);
				moment_search_clear.setVisibility(View.GONE);
			}
		});
		// Keeps the clear button shown exactly while the field holds text; the clear button's own
		// handler also hides it after emptying the field.
		moment_list_header_edit.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(!moment_list_header_edit.getText().toString().equals("")){
					if(moment_search_clear.getVisibility() == View.GONE) {
						moment_search_clear.setVisibility(View.VISIBLE); 
					}
				} else {
					if(moment_search_clear.getVisibility() == View.VISIBLE) {
						moment_search_clear.setVisibility(View.GONE); 
					}
				}
			}
		});
		// Rejects input that is empty after trimming, but the request sends the untrimmed text.
		// Returning false leaves the editor's default handling of the action in place.
		moment_list_header_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
					case EditorInfo.IME_ACTION_SEARCH:
						if(moment_list_header_edit.getText().toString().trim().equals("")){
							MyApplication.ShowToast(MomentSearch.this, "请输入要搜索的关键字");
						} else {
							if(commonUtil.isNetworkAvailable()){
								new GetMyMoment(1).execute();
							}
						}
						break;
				}
				return false;
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	/**
	 * Works like MomentList's loader, but posts the search text and adds no placeholder entry.
	 */
	class GetMyMoment extends AsyncTask<String, String, String> {
		private int index = 0;
		private boolean Net = true;
		
		public GetMyMoment(int index){
			this.index = index;
		}

		@Override
		protected String doInBackground(String... args) {
			if(index == 1){
				momentPage = 1;
			} else {
				momentPage = momentPage + 1;
			}
			momentList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The search text is read when the task runs and encoded with Uri.encode, so spaces
			// and non-ASCII keywords survive in the query string.
			String url = CommonUtil.SERVER_IP+"search.php?mod=thread&srchtxt="+Uri.encode(moment_list_header_edit.getText().toString())+"&formhash="+formhash+"&searchsubmit=true&appflag=1&page="+momentPage;
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if(json == null){
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// The response's formhash replaces the stored one and is sent with the next
					// page or the next search.
					formhash = data.getString("formhash");
					momentNextPage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("index", "1");
						map.put("tid", c.get("tid"));
						map.put("subject", c.get("subject"));
						map.put("image", CommonUtil.SERVER_IP+c.get("image"));
						map.put("subjectnoempty", c.get("subjectnoempty"));
						momentList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(index != 1){
				loadingMore = false;
			}
			if(Net){
				if(index == 1){
					// With no placeholder, zero entries means no matches; the grid and the no-data
					// text swap visibility.
					if(momentList.size()==0){
						moment_search_nodata.setVisibility(View.VISIBLE);
						moment_search_gridview.setVisibility(View.GONE);
					} else {
						moment_search_nodata.setVisibility(View.GONE);
						moment_search_gridview.setVisibility(View.VISIBLE);
					}
					momentAdapter = new MomentAdapter(MomentSearch.this, momentList);
					moment_search_gridview.setAdapter(momentAdapter);
				} else {
					momentAdapter.mList.addAll(momentList);
					momentAdapter.notifyDataSetChanged();
				}
			} else {
				commonUtil.nonet();
			}
		}
	}
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, 4 first visible plus 6 visible gives 10, compared against view.getCount()
		// when scrolling stops.
		lastItemIndex = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// Same paging gate as MomentList: the end is visible, nextpage is "1", and no paging
			// run is in flight.
			if(lastItemIndex == view.getCount() && momentNextPage.equals("1") && !loadingMore){
				if(commonUtil.isNetworkAvailable()){
					loadingMore = true;
					new GetMyMoment(2).execute();
				}
			}
		}
	}
	
	/**
	 * Only result code 222 with a non-null "delete" extra removes the entry at the adapter's
	 * MOMENTCLICK position; any other result leaves the list as it is.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 222){
			String momentDelete = "";
			if(data != null && data.getStringExtra("delete") != null){
				momentDelete = "1";
			}
			if(momentDelete.equals("1")){
				momentAdapter.mList.remove(momentAdapter.MOMENTCLICK);
				momentAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Pairs the analytics agent's resume call with the onPause call below, so sessions open
		// and close with this screen.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
