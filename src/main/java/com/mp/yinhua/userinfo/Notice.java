/*
 * Shows a list of notices fetched from the server, with pull-to-refresh and load-more paging. Each
 * refresh or load-more starts a GetNoticeData task. The task fetches one page of JSON off the UI
 * thread and turns each entry into a map that carries a display message. It then either replaces
 * the adapter's list (first page) or appends to it (later pages). The task writes the shared page
 * counter and formhash, and the server's nextpage value tells the list footer whether more pages
 * remain.
 */
package com.mp.yinhua.userinfo;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListViewFooterGone;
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

public class Notice extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener{
	private RelativeLayout notice_pro;
	/**
	 * Static so NoticeAdapter can show it directly when a click removes the last row; it points at
	 * the view of the most recently created Notice.
	 */
	public static TextView notice_nodata;
	private DragListViewFooterGone notice_listview;
	private NoticeAdapter noticeAdapter;
	/**
	 * Mode passed to GetNoticeData: DRAG_INDEX reloads from page 1 and replaces the list,
	 * DRAG_MORE fetches the next page and appends.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * Page last requested; doInBackground resets it to 1 or increments it before building the URL,
	 * so after a refresh and two load-mores it reads 3.
	 */
	private int page = 1;
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * Form token taken from the latest response; it reaches NoticeAdapter only when the adapter is
	 * first created.
	 */
	private String formhash = "";
	/**
	 * The first page loads only if the network is up; otherwise nothing is fetched until a refresh
	 * or resume triggers it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);
		initAttr();
		if(commonUtil.isNetworkAvailable()){
			new GetNoticeData(DRAG_INDEX).execute();
		}
	}
	
	private void initAttr(){
		notice_pro = (RelativeLayout)findViewById(R.id.notice_pro);
		notice_nodata = (TextView)findViewById(R.id.notice_nodata);
		notice_listview = (DragListViewFooterGone)findViewById(R.id.notice_listview);
		notice_listview.setOnRefreshListener(this);
	}
	
	/**
	 * Reloads the first page whenever the app-wide collectRefere flag is set; the flag is only
	 * read here, not cleared.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(MyApplication.collectRefere){
			if(commonUtil.isNetworkAvailable()){
				new GetNoticeData(DRAG_INDEX).execute();
			}
		}
	}

	@Override
	public void onRefresh() {
		if(commonUtil.isNetworkAvailable()){
			new GetNoticeData(DRAG_INDEX).execute();
		}
	}

	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetNoticeData(DRAG_MORE).execute();
		}
	}
	
	class GetNoticeData extends AsyncTask<String, String, String>{
		private int index;
		// 每个任务用自己的列表和下一页标记，后发起的任务不会换掉先发起的任务要显示的数据
		private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		private String nextpage = "";

		public GetNoticeData(int index){
			this.index = index;
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			// A refresh restarts at page 1; a load-more advances from the last page requested,
			// e.g. page 2 becomes 3.
			if(index == DRAG_INDEX){
				page = 1;
			}else{
				page++;
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://api.example/home.php?mod=space&do=notice&appflag=1&new=1&page="+page;
			JSONObject object = jp.makeHttpRequest(url, "GET", params);
			JSONObject data;
			// A missing key stops parsing at that point: entries already added stay in mapList,
			// and nextpage keeps its last value (empty if it was not yet read).
			try {
				data = object.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getString("nextpage");
				JSONArray list = data.getJSONArray("list");
				for(int i=0; i<list.length(); i++){
					JSONObject c = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", c.get("id"));
					map.put("uid", c.get("uid"));
					map.put("type", c.get("type"));
					// The type chooses the display text; collectnewfollow and collectsetadmin
					// embed the collection name in a colored font tag that the adapter renders
					// with Html.fromHtml, and unknown types get an empty message.
					if(c.get("type").toString().equals("post")){
						map.put("message", "评论了你记录的瞬间");
					}else if(c.get("type").toString().equals("postreply")){
						map.put("message", "回复了你的评论");
					}else if(c.get("type").toString().equals("collectnewthread")){
						map.put("message", "加入的记录集有瞬间");
					}else if(c.get("type").toString().equals("collectnewfollow")){
						map.put("message", "加入了你的记录集<font color=\"#3eafe5\">"+c.get("cname")+"</font>");
					}else if(c.get("type").toString().equals("collectsetadmin")){
						map.put("message", "将你设置为记录集<font color=\"#3eafe5\">"+c.get("cname")+"</font>的管理员");
					}else if(c.get("type").toString().equals("threadlike")){
						map.put("message", "赞了你记录的瞬间");
					}else{
						map.put("message", "");
					}
					map.put("new", c.get("new"));
					map.put("authorid", c.get("authorid"));
					map.put("author", c.get("author"));
					// The avatar URL is derived from authorid at the middle size and stored ready
					// for the adapter's image loader.
					map.put("authorimage", CommonUtil.getImageUrl(c.getString("authorid"), "middle"));
					map.put("from_id", c.get("from_id"));
					map.put("from_idtype", c.get("from_idtype"));
					map.put("cname", c.get("cname"));
					map.put("tid", c.get("tid"));
					map.put("pid", c.get("pid"));
					map.put("ctid", c.get("ctid"));
					map.put("datelineapp", c.get("datelineapp"));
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
			if(index == DRAG_INDEX){
				notice_pro.setVisibility(View.GONE);
				// The empty label depends only on this page's entries, so a parse failure during a
				// refresh also shows it.
				if(mapList.size()==0){
					notice_nodata.setVisibility(View.VISIBLE);
				}else{
					notice_nodata.setVisibility(View.GONE);
				}
				// The adapter is built once; later refreshes swap in the new list instead of
				// setting a new adapter, so the adapter keeps the formhash from the first load.
				if(noticeAdapter!=null){
					noticeAdapter.mList = mapList;
					noticeAdapter.notifyDataSetChanged();
				}else{
					noticeAdapter = new NoticeAdapter(Notice.this, mapList, formhash);
					notice_listview.setAdapter(noticeAdapter);
				}
				notice_listview.onRefreshComplete();
				// A nextpage of "0" is passed as true to onLoadMoreComplete; any other value,
				// including the empty default after a parse failure, passes false.
				if(nextpage.equals("0")){
					notice_listview.onLoadMoreComplete(true);
				}else{
					notice_listview.onLoadMoreComplete(false);
				}
			}else{
				// Appending relies on the adapter created by an earlier first-page load.
				noticeAdapter.mList.addAll(mapList);
				noticeAdapter.notifyDataSetChanged();
				if(nextpage.equals("0")){
					notice_listview.onLoadMoreComplete(true);
				}else{
					notice_listview.onLoadMoreComplete(false);
				}
			}
		}
	}
}
