/*
 * Lists the user's notices in a pull-to-refresh list that loads further pages on demand.
 * GetNotice(1) reloads page 1 and replaces the adapter; any other index advances the page and
 * appends to the existing adapter's list. onCreate starts the first load, and the list calls
 * onRefresh and onLoadMore through the listener registered here. The page counter, formhash and
 * nextpage are activity fields written by the background tasks, and nextpage "1" decides whether
 * the list is told more pages exist. Tapping the top bar scrolls to the first item, and the
 * analytics agent is told when the screen resumes and pauses.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.adapter.MyNoticeAdapter;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListViewNoFooter;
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

public class MyNotice extends Activity implements DragListViewNoFooter.OnRefreshLoadingMoreListener{

	private TextView my_notice_nodata;
	private ProgressBar my_notice_pro;
	private DragListViewNoFooter my_notice_listview;
	private RelativeLayout my_notice_top_layout;
	private MyNoticeAdapter myNoticeAdapter;
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Reset to 1 on refresh, incremented on load more, and decremented again when a load-more
	 * request fails.
	 */
	private int page=1;
	/**
	 * Token from the latest response, handed to the adapter when it is built.
	 */
	private String formhash="";
	/**
	 * "1" means the server has another page; it starts as "" until the first response arrives.
	 */
	private String nextpage="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_notice);
		// Slide-in transition on entry; onBackPressed plays the reverse pair.
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);  
		initAttr();

		if (commonUtil.isNetworkAvailable()) {
			new GetNotice(1).execute();
		}

	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);

		my_notice_nodata = (TextView) findViewById(R.id.my_notice_nodata);
		my_notice_pro = (ProgressBar) findViewById(R.id.my_notice_pro);
		my_notice_listview = (DragListViewNoFooter) findViewById(R.id.my_notice_listview);
		// Registers this activity for the list's onRefresh and onLoadMore callbacks.
		my_notice_listview.setOnRefreshListener(this);
		my_notice_top_layout = (RelativeLayout) findViewById(R.id.my_notice_top_layout);
		my_notice_top_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				my_notice_listview.smoothScrollToPosition(0);
			}
		});

	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);  
	}
	
	// 下拉刷新
	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetNotice(1).execute();
		}
	}

	// 上拉加载
	@Override
	public void onLoadMore() {
		// Load more appends to myNoticeAdapter, so it depends on a successful page-1 load having
		// built the adapter first.
		if (commonUtil.isNetworkAvailable()) {
			new GetNotice(2).execute();
		}
	}
	class GetNotice extends AsyncTask<String, String, String> {

		// 读取网络标签
		private boolean Net=true;
		/**
		 * 1 means refresh and replace; any other value means fetch the next page and append.
		 */
		private int index;
		// 每个任务用自己的列表，下拉刷新与上拉加载同时进行时互不串数据
		private List<Map<String, Object>> mapList;

		public GetNotice(int index){
			this.index = index;				
		}
		@Override
		protected String doInBackground(String... arg0) {
			// The page is changed on the worker thread before the request. Example: refresh sets
			// 1, two load-mores make it 2 then 3, and a failed load of 3 rolls it back to 2 in
			// onPostExecute.
			if(index==1){
				page = 1;	
			}else{
				page++;
			}
			mapList = new ArrayList<Map<String, Object>>(); 
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+"home.php?mod=space&do=notice&v=2&appflag=1&new=-1&page="+page; 
			JSONObject json = jp.makeHttpRequest(url, "GET",
					params);
			if (json == null) {
				Net = false;
			}else{
				try {
					JSONObject object = json.getJSONObject("data");
					formhash = object.getString("formhash");
					nextpage = object.getString("nextpage");
					JSONArray array = object.getJSONArray("list");
					for (int i = 0; i < array.length(); i++) {
						JSONObject c = array.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", c.getString("id"));
						map.put("uid", c.getString("uid"));
						map.put("type", c.getString("type"));
						map.put("new", c.getString("new"));
						map.put("authorid", c.getString("authorid"));
						// Each row's avatar URL is built from its authorid at the "big" size.
						map.put("authorphoto", commonUtil.getImageUrl(c.getString("authorid"),"big"));
						map.put("author", c.getString("author"));
						map.put("note", c.getString("note"));
						map.put("datelineapp", c.getString("datelineapp"));
						map.put("subject", c.getString("subject"));
						map.put("tid", c.getString("tid"));
						map.put("pid", c.getString("pid"));
						map.put("ctid", c.getString("ctid"));
						map.put("cname", c.getString("cname"));
						// The display message is an HTML string with the author, and the subject
						// or collection name where used, wrapped in colored font tags; a type not
						// listed here gets a fixed upgrade prompt.
						if(c.getString("type").equals("post")){
							map.put("message", "<font color='#3eafe5'>"+c.getString("author")+"</font> 评论了你记录的瞬间");
						}else if(c.getString("type").equals("postreply")){
							map.put("message", "<font color='#3eafe5'>"+c.getString("author")+"</font> 回复了你在 <font color='#3eafe5'>"+c.getString("subject")+"</font> 的回复");
						}else if(c.getString("type").equals("threadlike")){
							map.put("message", "<font color='#3eafe5'>"+c.getString("author")+"</font> 喜欢了你记录的瞬间");
						}else if(c.getString("type").equals("collectnewfollow")){
							map.put("message", "<font color='#3eafe5'>"+c.getString("author")+"</font> 加入了你的记录集 <font color='#3eafe5'>"+c.getString("cname")+"</font>");
						}else if(c.getString("type").equals("collectsetadmin")){
							map.put("message", "<font color='#3eafe5'>"+c.getString("author")+"</font> 把您设置为记录集 <font color='#3eafe5'>"+c.getString("cname")+"</font> 的管理员");
						}else if(c.getString("type").equals("collectnewthread")){
							map.put("message", "<font color='#3eafe5'>"+c.getString("author")+"</font> 在记录集 <font color='#3eafe5'>"+c.getString("cname")+"</font> 记录了新的瞬间");
						}else{
							map.put("message", "请升级版本查看本提醒");
						}
						mapList.add(map);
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
				// Refresh path: hide the spinner, show the empty-state text when no rows came
				// back, and rebuild the adapter with the new formhash.
				if(index==1){
					my_notice_pro.setVisibility(View.GONE);
					if(mapList.size()==0){
						my_notice_nodata.setVisibility(View.VISIBLE);
						my_notice_listview.setVisibility(View.GONE);
					}else{
						my_notice_nodata.setVisibility(View.GONE);
						my_notice_listview.setVisibility(View.VISIBLE);
					}
					myNoticeAdapter = new MyNoticeAdapter(MyNotice.this, mapList,formhash);
					my_notice_listview.setAdapter(myNoticeAdapter);
					my_notice_listview.onRefreshComplete();
					// Passes false when nextpage is "1" and true for any other value, including
					// "".
					if(nextpage.equals("1")){
						my_notice_listview.onLoadMoreComplete(false);
					}else{
						my_notice_listview.onLoadMoreComplete(true);
					}
				}else{
					// Appends straight into the adapter's backing list, then notifies it so the
					// rows appear.
					myNoticeAdapter.mList.addAll(mapList);
					myNoticeAdapter.notifyDataSetChanged();
					if(nextpage.equals("1")){
						my_notice_listview.onLoadMoreComplete(false);
					}else{
						my_notice_listview.onLoadMoreComplete(true);
					}
				}
			}else{
				// Only load-more tasks incremented the page, so only they undo it; refresh had
				// already set it to 1.
				if(index!=1){
					page--;// 这一页没有加载到，下次仍加载它
				}
				my_notice_pro.setVisibility(View.GONE);
				my_notice_listview.onRefreshComplete();
				// Same nextpage mapping as the success path, using the last value the server
				// returned.
				my_notice_listview.onLoadMoreComplete(!nextpage.equals("1"));
				commonUtil.nonet();
			}
		}

	}
	/**
	 * Starts and ends the analytics session together with the activity's visible lifetime.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
