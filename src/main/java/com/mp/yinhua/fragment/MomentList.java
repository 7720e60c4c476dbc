/*
 * Shows the user's own threads in a grid with a tappable search header, inside a parent activity
 * whose ViewPager the header icons switch. GetMyMoment fetches one page in the background and puts
 * it in momentList. On the UI thread it either builds a new adapter (page 1, whose first entry is
 * a placeholder) or appends the page to the adapter. The scroll callbacks ask for the next page
 * once the grid rests at its end and the server reported more. A "momentlist" broadcast reloads
 * page 1 on a success state, or pushes upload progress into the adapter.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.adapter.MomentAdapter;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.HeaderGridView;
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

public class MomentList extends Activity implements OnScrollListener {
	private JSONParser jp;
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	
	private ViewPager index_viewpager;
	private HeaderGridView moment_list_gridview;
	private RelativeLayout moment_list_nodata;
	private MomentAdapter momentAdapter;
	private TextView moment_list_header_edit;
	
	private ImageView moment_list_my;
	private ImageView moment_list_collection;
	private ImageView moment_list_new;
	
	/**
	 * Replaced by a new list on every GetMyMoment run, so it only ever holds the page just
	 * fetched; onPostExecute either hands it to a new adapter or appends it to the adapter's list.
	 */
	private List<Map<String, Object>> momentList = new ArrayList<Map<String, Object>>();
	private int momentPage = 0;
	/**
	 * Only "1" lets onScrollStateChanged request another page, so paging stays off until a
	 * response sets it.
	 */
	private String momentNextPage = "0";
	private String spacebgimage = "";
	private int lastItemIndex = 0;
	private boolean loadingMore = false;// 下一页加载中，滑到底不再重复加载

	/**
	 * Refreshed from every response and passed on to MomentSearch when the search header is
	 * tapped.
	 */
	private String formhash = "";
	private MyBroadcastReceiver myBroadcastReceiver;
	
	/**
	 * Empty until the first MyNoticeVisible call; after that it holds the last count seen.
	 */
	private String firstNoticeCount = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moment_list);
		
		initAttr();
	}

	private void initAttr() {
		jp = new JSONParser(MomentList.this);
		commonUtil = new CommonUtil(MomentList.this);
		imageLoader = ImageLoader.getInstance();
		
		// Looked up in the parent activity's layout, so this activity only works while hosted by a
		// parent that has this pager.
		index_viewpager = (ViewPager) getParent().findViewById(R.id.index_viewpager);
		
		moment_list_gridview = (HeaderGridView) findViewById(R.id.moment_list_gridview);
		moment_list_gridview.setTag(0);
		moment_list_gridview.setOnScrollListener(MomentList.this);

		moment_list_nodata = (RelativeLayout) findViewById(R.id.moment_list_nodata);
		
		moment_list_my = (ImageView) findViewById(R.id.moment_list_my);
		moment_list_collection = (ImageView) findViewById(R.id.moment_list_collection);
		moment_list_new = (ImageView) findViewById(R.id.moment_list_new);
		
		moment_list_my.setOnClickListener(new DoClickListener());
		moment_list_collection.setOnClickListener(new DoClickListener());
		
		View mHeaderView = LayoutInflater.from(MomentList.this).inflate(R.layout.moment_list_header, null);
		moment_list_header_edit = (TextView) mHeaderView.findViewById(R.id.moment_list_header_edit);
		moment_list_header_edit.setHintTextColor(Color.parseColor("#ffffff"));
		moment_list_header_edit.setOnClickListener(new DoClickListener());
		
		// Added here, before GetMyMoment.onPostExecute first sets an adapter on the grid.
		moment_list_gridview.addHeaderView(mHeaderView);
		
		// Without a network the first page is never requested, and the grid stays without an
		// adapter.
		if(commonUtil.isNetworkAvailable()){
			new GetMyMoment(1).execute();
		}
		
		// Registered here and unregistered in onDestroy, so the two must stay paired.
		myBroadcastReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("momentlist");
		MomentList.this.registerReceiver(myBroadcastReceiver, filter);
	}
	
	/**
	 * The first call always shows the new-item badge, even for "0". Later calls show it only when
	 * the count differs from the last one and is neither empty nor "0": "3" then "3" does nothing,
	 * "3" then "5" shows it. Nothing here hides it; tapping moment_list_my does.
	 */
	public void MyNoticeVisible(String noticeCount){
		if(firstNoticeCount.equals("")){
			firstNoticeCount = noticeCount;
			moment_list_new.setVisibility(View.VISIBLE);
		} else {
			if(!firstNoticeCount.equals(noticeCount)){
				firstNoticeCount = noticeCount;
				if(!firstNoticeCount.equals("") && !firstNoticeCount.equals("0")){
					moment_list_new.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * A non-empty jbStr inserts one entry built from its JSON fields; otherwise a non-empty
	 * momentDelete removes the entry at the adapter's MOMENTCLICK position. Both empty leaves the
	 * list unchanged.
	 */
	public void invisibleOnScreen(String jbStr, String momentDelete){
		if(!jbStr.equals("")){
			try {
				JSONObject jb = new JSONObject(jbStr);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("index", jb.get("index"));
				map.put("tid", jb.get("tid"));
				map.put("subject", jb.get("subject"));
				map.put("image", jb.get("image"));
				map.put("subjectnoempty", jb.get("subjectnoempty"));
				// Position 1 keeps the page-1 placeholder at position 0 on top, so the new entry
				// becomes the first real item.
				momentAdapter.mList.add(1, map);
				momentAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (!momentDelete.equals("")){
			momentAdapter.mList.remove(momentAdapter.MOMENTCLICK);
			momentAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * index 1 reloads from page 1 and replaces the adapter; any other index fetches the following
	 * page and appends it.
	 */
	class GetMyMoment extends AsyncTask<String, String, String> {
		private int index = 0;
		private boolean Net = true;
		
		public GetMyMoment(int index){
			this.index = index;
		}

		@Override
		protected String doInBackground(String... args) {
			// A first load sets page 1; each later paging run adds one, so three paging runs after
			// a reload request pages 2, 3 and 4.
			if(index == 1){
				momentPage = 1;
			} else {
				momentPage = momentPage + 1;
			}
			momentList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+"home.php?mod=space&do=thread&view=me&from=space&v=2&appflag=1&page="+momentPage;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			// A null response marks the run as a network failure, reported in onPostExecute. A
			// JSONException instead keeps whatever entries were parsed before it and counts as
			// success.
			if(json == null){
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					momentNextPage = data.getString("nextpage");
					spacebgimage = CommonUtil.SERVER_IP + data.getString("spacebgimage");
					JSONArray list = data.getJSONArray("list");
					// Page 1 starts with a placeholder entry whose index is "0"; every real item
					// has index "1".
					if(momentPage==1){
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("index", "0");
						momentList.add(map);
					}
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("index", "1");
						map.put("tid", c.get("tid"));
						map.put("subject", c.get("subject"));
						// The server returns a relative image path, so the server address is
						// prefixed here.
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
			// Only paging runs are started with loadingMore set, so only they clear it, whether or
			// not the request succeeded.
			if(index != 1){
				loadingMore = false;
			}
			if(Net){
				if(index == 1){
					// A size of 1 means only the placeholder was added, so no threads came back.
					if(momentList.size()==1){
						moment_list_nodata.setVisibility(View.VISIBLE);
					} else {
						moment_list_nodata.setVisibility(View.GONE);
					}
					// A new adapter drops every earlier entry, including ones inserted by
					// invisibleOnScreen.
					momentAdapter = new MomentAdapter(MomentList.this, momentList);
					moment_list_gridview.setAdapter(momentAdapter);
				} else {
					momentAdapter.mList.addAll(momentList);
					momentAdapter.notifyDataSetChanged();
				}
			} else {
				commonUtil.nonet();
			}
		}
	}
	
	class DoClickListener implements View.OnClickListener {
		public void onClick(View v) {
            switch (v.getId()) {
                case R.id.moment_list_my:
                	index_viewpager.setCurrentItem(1);
                	if(moment_list_new.getVisibility() == View.VISIBLE){
                		moment_list_new.setVisibility(View.GONE);
                	}
                	break;
                case R.id.moment_list_collection:
                	index_viewpager.setCurrentItem(3);
                	break;
                case R.id.moment_list_header_edit:
                	Intent in = new Intent(MomentList.this, MomentSearch.class);
                	in.putExtra("formhash", formhash);
					in.putExtra("spacebgimage", spacebgimage);
					startActivity(in);
                	break;
            }
        }
    }
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, first visible 12 plus 8 visible gives 20, which matches a grid with
		// getCount() of 20 when its end is on screen.
		lastItemIndex = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// Loads only when the last item is visible, the server said more pages exist, and no
			// paging run is in flight; loadingMore blocks a second request from repeated idle
			// events.
			if(lastItemIndex == view.getCount() && momentNextPage.equals("1") && !loadingMore){
				if(commonUtil.isNetworkAvailable()){
					loadingMore = true;
					new GetMyMoment(2).execute();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myBroadcastReceiver);
	}
	
	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			if(data == null) {
				return;
			}
			// "success" reloads from page 1, "ing" sets the adapter's progress from the "pro"
			// extra (default 0), and any other state shows the failure toast.
			if(data.getStringExtra("state").equals("success")){
				MyApplication.ShowToast(MomentList.this, "发布成功MomentList");
				if(commonUtil.isNetworkAvailable()){
					new GetMyMoment(1).execute();
				}
			} else if(data.getStringExtra("state").equals("ing")){
				int pro = data.getIntExtra("pro", 0);
				if(momentAdapter != null){
					momentAdapter.progress = pro;
					momentAdapter.notifyDataSetChanged();
				}
			} else {
				MyApplication.ShowToast(MomentList.this, "发布失败MomentList");
			}
		}
	}
}
