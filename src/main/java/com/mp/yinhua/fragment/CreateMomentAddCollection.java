/*
 * Shows the user's collections in a pull-to-refresh list so that some can be marked, and then
 * either returns the marked ones to the caller or posts them for a thread. The launching Intent
 * picks the mode. With a "jsonArray" extra, GetCollection pages through the user's collections and
 * pre-marks those whose ctid is already in that array. With only a "tid" extra, GetOldCollection
 * loads one list whose marks come from the server. The activity and its tasks share
 * collectionPage, collectionList, formhash and the adapter. onRefresh, onLoadMore and
 * onActivityResult rerun whichever task matches the current mode.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.adapter.CreateMomentAddCollectionAdapter;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListViewNoFooter;
import com.mp.yinhua.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateMomentAddCollection extends Activity implements DragListViewNoFooter.OnRefreshLoadingMoreListener{
	private CommonUtil commonUtil;
	private JSONParser jp;
	
	private DragListViewNoFooter create_moment_add_collection_listview;
	
	//头部
	private TextView create_moment_add_collection_cancel,create_moment_add_collection_submit;
	
	/**
	 * Page requested by GetCollection; it is reset or advanced there, while GetOldCollection sends
	 * it unchanged.
	 */
	private int collectionPage = 1;
	private CreateMomentAddCollectionAdapter createMomentAddCollectionAdapter;
	/**
	 * Server's "nextpage" value; "0" tells the list that no further page exists.
	 */
	private String collectionNextPage = "";
	/**
	 * Taken from the last parsed response and sent back by DoSubmit, so a submit needs a
	 * successful load first.
	 */
	private String formhash = "";
	/**
	 * Rebuilt from scratch by each task in doInBackground, then given to a new adapter or appended
	 * to the current one.
	 */
	private List<Map<String, Object>> collectionList = new ArrayList<Map<String, Object>>();
	/**
	 * Entries passed in by the caller; a loaded row is marked selected when its ctid matches one
	 * here. It stays empty when the activity is opened with a tid.
	 */
	private JSONArray jsonArray = new JSONArray();
	
	private RelativeLayout collection_list_header_create;
	
	/**
	 * Empty selects the jsonArray mode; any other value selects the thread mode for that tid.
	 */
	private String tid = "";
	/**
	 * Comma-joined ctids of the marked rows, built on submit and posted by DoSubmit.
	 */
	private String selectids = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.create_moment_add_collection);
		this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
	}
	
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		
		create_moment_add_collection_cancel = (TextView)findViewById(R.id.create_moment_add_collection_cancel);
		create_moment_add_collection_submit = (TextView)findViewById(R.id.create_moment_add_collection_submit);
		
		//列表控件
		create_moment_add_collection_listview = (DragListViewNoFooter)findViewById(R.id.create_moment_add_collection_listview);
		// Pull-down and scroll-to-end gestures arrive in onRefresh and onLoadMore.
		create_moment_add_collection_listview.setOnRefreshListener(this);
		
		//加载头部
		View listHeader = LayoutInflater.from(this).inflate(R.layout.collection_list_header,null);
		collection_list_header_create = (RelativeLayout)listHeader.findViewById(R.id.collection_list_header_create);
		collection_list_header_create.setBackgroundResource(R.drawable.bg_blue_radiu5);
		// The header row holds the create button; tapping it opens CreateCollection.
		create_moment_add_collection_listview.addHeaderView(listHeader);
		
		create_moment_add_collection_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				CreateMomentAddCollection.this.finish();
				CreateMomentAddCollection.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		create_moment_add_collection_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// The adapter exists only after a first successful load; until then submit just
				// closes without setting a result.
				if(CreateMomentAddCollection.this.createMomentAddCollectionAdapter == null) {
					//列表还没加载：不改动所选记录集
				}else if(tid.equals("")) {
					// Marked rows are copied in list order; for example, rows with ctid 5 and 9
					// marked give two objects, followed by the ctid "0" entry below.
					JSONArray ja = new JSONArray();
					for(int i=0;i<CreateMomentAddCollection.this.createMomentAddCollectionAdapter.mList.size();i++) {
						if(CreateMomentAddCollection.this.createMomentAddCollectionAdapter.mList.get(i).get("selected").toString().equals("1")) {
							JSONObject jb = new JSONObject();
							try {
								jb.put("ctid", CreateMomentAddCollection.this.createMomentAddCollectionAdapter.mList.get(i).get("ctid").toString());
								jb.put("name", CreateMomentAddCollection.this.createMomentAddCollectionAdapter.mList.get(i).get("name").toString());
								jb.put("banner", CreateMomentAddCollection.this.createMomentAddCollectionAdapter.mList.get(i).get("banner").toString());
								ja.put(jb);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					//不选择
					JSONObject jbone = new JSONObject();
					try {
						// Appended whatever was marked, so the returned array always has at least
						// this one entry.
						jbone.put("ctid", "0");
						jbone.put("name", "");
						jbone.put("banner", "");
						ja.put(jbone);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Intent intent = new Intent();
					intent.putExtra("jsonArray", ja.toString());
					// The caller receives result code 666 and the array as a string under
					// "jsonArray".
					CreateMomentAddCollection.this.setResult(666,intent);
				}else {
					for(int i=0;i<CreateMomentAddCollection.this.createMomentAddCollectionAdapter.mList.size();i++) {
						if(CreateMomentAddCollection.this.createMomentAddCollectionAdapter.mList.get(i).get("selected").toString().equals("1")) {
							// Example: marked ctids 3 and 7 build "3,7,", which the trim below
							// turns into "3,7".
							selectids += CreateMomentAddCollection.this.createMomentAddCollectionAdapter.mList.get(i).get("ctid").toString() + ",";
						}
					}
					if(!selectids.equals("")) {
						// Drops the trailing comma; with nothing marked, selectids stays empty and
						// is still posted.
						selectids = selectids.substring(0, selectids.length()-1);
					}
					// No result is set in this branch; the posting is left to DoSubmit.
					if(commonUtil.isNetworkAvailable()) {
						new DoSubmit().execute();
					}
				}
				// Finishes at once in every branch, without waiting for DoSubmit to complete.
				CreateMomentAddCollection.this.finish();
				CreateMomentAddCollection.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		collection_list_header_create.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(CreateMomentAddCollection.this,CreateCollection.class);
				// onActivityResult reacts to the result code 111 from the child, not to this
				// request code.
				startActivityForResult(intent, 111);
			}
		});
		
		// The jsonArray extra wins over tid; with neither extra, nothing is loaded.
		if(getIntent().getStringExtra("jsonArray") != null) {
			try {
				// If parsing fails, jsonArray stays empty and loading continues with no rows
				// pre-marked.
				jsonArray = new JSONArray(getIntent().getStringExtra("jsonArray"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(commonUtil.isNetworkAvailable()) {
				new GetCollection(1).execute();
			}
		}else if(getIntent().getStringExtra("tid") != null){
			tid = getIntent().getStringExtra("tid");
			if(commonUtil.isNetworkAvailable()) {
				new GetOldCollection().execute();
			}
		}
	}
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		//创建专辑返回
		if(resultCode == 111){
			if(tid.equals("")) {
				if(commonUtil.isNetworkAvailable()) {
					new GetCollection(1).execute();
				}
			}else {
				if(commonUtil.isNetworkAvailable()) {
					new GetOldCollection().execute();
				}
			}
		}
	}

	//返回
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	public void onRefresh() {
		if(tid.equals("")) {
			if(commonUtil.isNetworkAvailable()) {
				new GetCollection(1).execute();
			}
		}else {
			if(commonUtil.isNetworkAvailable()) {
				new GetOldCollection().execute();
			}
		}
	}

	@Override
	public void onLoadMore() {
		if(tid.equals("")) {
			if(commonUtil.isNetworkAvailable()) {
				// Any index other than 1 makes GetCollection fetch the next page and append it.
				new GetCollection(2).execute();
			}
		}else {
			if(commonUtil.isNetworkAvailable()) {
				// In thread mode there is no paging, so loading more reloads the same full list.
				new GetOldCollection().execute();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Index 1 reloads page 1 and replaces the adapter; any other index fetches the following page
	 * and appends it to the adapter's rows.
	 */
	class GetCollection extends AsyncTask<String, String, String>{
		
		private int index = 0;
		private boolean Net = true;

		public GetCollection(int index) {
			this.index = index;
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			if(index == 1) {
				// The shared page counter is changed on the background thread before the request
				// is built.
				collectionPage = 1;
			}else {
				collectionPage += 1 ;
			}
			
			collectionList = new ArrayList<Map<String,Object>>();
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			String REQUEST_URL = CommonUtil.SERVER_IP + "forum.php?mod=collection&op=my&appflag=1&page=" + collectionPage;
			JSONObject json = jp.makeHttpRequest(REQUEST_URL, "GET", pairs);
			if(json == null) {
				Net = false;
				if(index != 1) {
					// Example: a failed request for page 3 sets the counter back to 2, so the next
					// load-more asks for page 3 again.
					collectionPage -= 1;//这一页没取到，下次重新取
				}
			}else {
				//获取json的每一项数据
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					collectionNextPage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for(int i=0;i<list.length();i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						
						map.put("ctid", c.get("ctid"));
						map.put("name", c.get("name"));
						// Builds the subtitle from two counts; threadnum 4 and follownum 2 give
						// "4个瞬间·2个成员".
						map.put("message", c.get("threadnum") + "个瞬间·" + c.get("follownum") + "个成员");
						// Icon and banner are stored with the server prefix, so the banner
						// returned on submit is a full address.
						map.put("icon", CommonUtil.SERVER_IP + c.get("icon"));
						map.put("banner", CommonUtil.SERVER_IP + c.get("banner"));
						map.put("selected", "0");
						
						// Scans every caller entry for each row; the break stops at the first
						// matching ctid.
						for(int j=0;j<jsonArray.length();j++) {
							if(c.getString("ctid").equals(jsonArray.getJSONObject(j).get("ctid").toString())) {
								 map.put("selected", "1");
								 break;
							}
						}
						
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
			
			if(Net) {
				if(index == 1) {
					// A fresh adapter replaces the old rows, so marks made on earlier pages are
					// dropped.
					createMomentAddCollectionAdapter = new CreateMomentAddCollectionAdapter(CreateMomentAddCollection.this, collectionList);
					create_moment_add_collection_listview.setAdapter(createMomentAddCollectionAdapter);
					create_moment_add_collection_listview.onRefreshComplete();
					// Only "0" passes true, which tells the list that nothing more can be loaded.
					if(collectionNextPage.equals("0")) {
						create_moment_add_collection_listview.onLoadMoreComplete(true);
					}else {
						create_moment_add_collection_listview.onLoadMoreComplete(false);
					}
				}else {
					// Appended rows go into the adapter's mList, which the submit handler reads.
					createMomentAddCollectionAdapter.mList.addAll(collectionList);
					createMomentAddCollectionAdapter.notifyDataSetChanged();
					if(collectionNextPage.equals("0")) {
						create_moment_add_collection_listview.onLoadMoreComplete(true);
					}else {
						create_moment_add_collection_listview.onLoadMoreComplete(false);
					}
				}
			}else {
				commonUtil.nonet();
				if(index != 1) {
					create_moment_add_collection_listview.onLoadMoreComplete(false);//没取到：还可以再加载
				}
			}
		}
	}
	
	
	/**
	 * Fetches the collections for tid in one response and takes each row's mark from the server's
	 * iscollected value.
	 */
	class GetOldCollection extends AsyncTask<String, String, String>{
		
		private boolean Net = true;
		
		@Override
		protected String doInBackground(String... params) {
			
			collectionList = new ArrayList<Map<String,Object>>();
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			String REQUEST_URL = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=edit&op=addthreadnew&tid=" + tid + "&appflag=1&page=" + collectionPage;
			JSONObject json = jp.makeHttpRequest(REQUEST_URL, "GET", pairs);
			if(json == null) {
				Net = false;
			}else {
				//获取json的每一项数据
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					JSONArray collections = data.getJSONArray("collections");
					for(int i=0;i<collections.length();i++) {
						JSONObject c = collections.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						 
						map.put("ctid", c.get("ctid"));
						map.put("name", c.get("name"));
						map.put("icon", CommonUtil.SERVER_IP + c.get("icon"));
						map.put("banner", CommonUtil.SERVER_IP + c.get("banner"));
						// Kept as the server's string; submit treats only "1" as selected.
						map.put("selected", c.getString("iscollected"));
						
						for(int j=0;j<jsonArray.length();j++) {
							if(c.getString("ctid").equals(jsonArray.getJSONObject(j).get("ctid").toString())) {
								 map.put("selected", "1");
								 break;
							}
						}
						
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
			
			if(Net) {
				createMomentAddCollectionAdapter = new CreateMomentAddCollectionAdapter(CreateMomentAddCollection.this, collectionList);
				create_moment_add_collection_listview.setAdapter(createMomentAddCollectionAdapter);
				create_moment_add_collection_listview.onRefreshComplete();
				// Always reports that no more pages exist, because this list arrives in a single
				// response.
				create_moment_add_collection_listview.onLoadMoreComplete(true);
			}else {
				commonUtil.nonet();
			}
		}
	}
	
	
	/**
	 * Posts formhash, tid and the joined ctids; the response is ignored and nothing is done on
	 * completion.
	 */
	class DoSubmit extends AsyncTask<String, String, String>{
		
		@Override
		protected String doInBackground(String... params) {
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			
			pairs.add(new BasicNameValuePair("formhash", formhash));
			pairs.add(new BasicNameValuePair("tid", tid));
			pairs.add(new BasicNameValuePair("addthread", "1"));
			pairs.add(new BasicNameValuePair("selctids", selectids));
			
			String REQUEST_URL = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=edit&op=addthreadnew&tid=" + tid + "&addthread=1&appflag=1";
			jp.makeHttpRequest(REQUEST_URL, "POST", pairs);
			
			return null;
		}
	}
}
