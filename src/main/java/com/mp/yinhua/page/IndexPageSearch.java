/*
 * Shows forum thread search results for a keyword passed in the launching intent, with a search
 * box, a clear button and a drag list that supports refresh and load-more. Every search, refresh
 * or load-more runs a GetMyMoment task that POSTs a search URL, parses the JSON list into maps and
 * then either builds a new adapter or appends rows to the current one. The task's background
 * thread updates the shared page, nextpage and formhash fields, and the UI thread reads them
 * afterwards. onResume and onActivityResult change the row at the adapter's clickPosition, using a
 * result code or pending values in MyApplication.
 */
package com.mp.yinhua.page;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.adapter.IndexPageMainAdapter;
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

public class IndexPageSearch extends Activity implements OnRefreshLoadingMoreListener{
	
	private TextView index_page_search_back;
	private ImageView index_page_search_cancel;
	private EditText index_page_search_edit;
	private TextView index_page_search_nodata;
	private ProgressBar index_page_search_pro;
	private DragListViewNoFooter index_page_search_listview;
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Starts as the intent's value and is replaced by the formhash in each parsed response, so the
	 * next request sends the newest one.
	 */
	private String formhash = "";
	/**
	 * The string "0" means the server has no further pages; it decides the flag passed to
	 * onLoadMoreComplete.
	 */
	private String nextpage = "0";
	/**
	 * The page number last requested: set to 1 on reload, incremented on load-more and decremented
	 * again if that load fails.
	 */
	private int page = 1;
	private String searchtxt = "";
	/**
	 * Stays null until the first successful first-page load, and is replaced by every later one.
	 */
	private IndexPageMainAdapter indexPageMainAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_page_search);		
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		// Without a network connection nothing is loaded and the list stays empty.
		if(commonUtil.isNetworkAvailable()){
			new GetMyMoment(1).execute();
		}
	}
	
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		formhash = getIntent().getStringExtra("formhash");
		searchtxt = getIntent().getStringExtra("searchtxt");
		index_page_search_cancel = (ImageView)findViewById(R.id.index_page_search_cancel);
		index_page_search_back = (TextView)findViewById(R.id.index_page_search_back);
		index_page_search_edit = (EditText)findViewById(R.id.index_page_search_edit);
		index_page_search_nodata = (TextView)findViewById(R.id.index_page_search_nodata);
		index_page_search_pro = (ProgressBar)findViewById(R.id.index_page_search_pro);
		index_page_search_listview = (DragListViewNoFooter)findViewById(R.id.index_page_search_listview);
		index_page_search_listview.setOnRefreshListener(this);
		index_page_search_edit.setText(searchtxt);
		// Expects a non-null searchtxt extra; its length puts the cursor after the prefilled text.
		index_page_search_edit.setSelection(searchtxt.length());
		
		index_page_search_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				commonUtil.hiddenSoftKeyBoard(index_page_search_edit);
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		// Clearing the text also fires the text watcher below, which hides the cancel icon once
		// the text is empty.
		index_page_search_cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				index_page_search_edit.setText("");
				commonUtil.showSoftKeyBoard(index_page_search_edit);
				index_page_search_cancel.setVisibility(View.GONE);
			}
		});
		index_page_search_edit.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
								
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Shows the cancel icon only while the box has text; checking the current
				// visibility first avoids setting the same state again.
				if(!index_page_search_edit.getText().toString().equals("")){
					if(index_page_search_cancel.getVisibility()==View.GONE){
						index_page_search_cancel.setVisibility(View.VISIBLE);
					}
				}
				else{
					if(index_page_search_cancel.getVisibility()==View.VISIBLE){
						index_page_search_cancel.setVisibility(View.GONE);
					}
				}
			}			
		});
		
		index_page_search_edit.setOnEditorActionListener(
				new android.widget.TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							// The new query replaces the shared searchtxt before the blank check,
							// and later refreshes and load-more requests reuse it.
							searchtxt = index_page_search_edit.getText().toString();
							// A query of only spaces is treated as empty: a toast is shown and no
							// request is made.
							if(index_page_search_edit.getText().toString().trim().equals("")){
								MyApplication.ShowToast(IndexPageSearch.this, "请输入要搜索的关键字");
							}
							else{
								commonUtil.hiddenSoftKeyBoard(index_page_search_edit);
								if(commonUtil.isNetworkAvailable()){
									new GetMyMoment(1).execute();
								}
							}
						}
						// Returning false leaves the editor action unconsumed, so the default
						// handling still runs.
						return false;
					}
				});		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();	
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 222 with non-null data removes the row at clickPosition; the size check
		// skips the removal when that position is past the end of the list.
		if(resultCode == 222 && data != null){
			if(indexPageMainAdapter.mList.size() > indexPageMainAdapter.clickPosition){
				indexPageMainAdapter.mList.remove(indexPageMainAdapter.clickPosition);
				indexPageMainAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(indexPageMainAdapter!=null)
		{
			// A likeState of -1 means no pending change. A like update takes priority, and each
			// pending value is reset to its sentinel after use so it is applied only once. If both
			// a like and a private change are pending, the private change waits until the next
			// resume.
			if(MyApplication.likeState != -1)
			{
				indexPageMainAdapter.mList.get(indexPageMainAdapter.clickPosition).put("liketimes", MyApplication.likeCount);
				indexPageMainAdapter.mList.get(indexPageMainAdapter.clickPosition).put("isliked",MyApplication.likeState);
				indexPageMainAdapter.notifyDataSetChanged();				
				MyApplication.likeCount = -1;
				MyApplication.likeState = -1;
			}
			else if(!MyApplication.privateState.equals("-1"))
			{
				indexPageMainAdapter.mList.get(indexPageMainAdapter.clickPosition).put("isprivate",MyApplication.privateState);
				indexPageMainAdapter.notifyDataSetChanged();		
				MyApplication.privateState = "-1";
			}
		}		
	}
	
	// index 1 reloads the first page, any other value appends the next page
	class GetMyMoment extends AsyncTask<String, String, String>{
		/**
		 * Given to the constructor: 1 for a reload, and onLoadMore passes 2.
		 */
		private int index = 0;
		/**
		 * Set to false when the response is null or any expected JSON field is missing.
		 */
		private boolean Net = true;
		private List<Map<String,Object>> mapList = new ArrayList<Map<String,Object>>();// 每个任务用自己的列表
		
		public GetMyMoment(int index){
			this.index = index;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(index == 1){
				index_page_search_pro.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			// page is changed on the background thread, before the URL is built.
			if(index == 1){
				page = 1;
			}
			else{
				page++;
			}
			mapList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The empty params list means every search value goes in the query string, and the
			// text is URI-encoded so spaces and non-ASCII characters survive.
			String url = CommonUtil.SERVER_IP + "search.php?mod=thread&srchtxt="+
			Uri.encode(searchtxt)+"&formhash="+formhash+"&srchall=1&searchsubmit=true&appflag=1&page="+page;
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if(json == null){
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					formhash=data.getString("formhash");
					nextpage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for(int i=0;i<list.length();i++){
						JSONObject c = list.getJSONObject(i);
						Map<String,Object> map = new HashMap<String, Object>();
						map.put("tid",c.get("tid"));
						map.put("subject",c.get("subject"));
						map.put("authorid", c.get("authorid"));
						map.put("author", c.get("author"));
						// The avatar URL is built from authorid rather than read from the
						// response.
						map.put("authorphoto",commonUtil.getImageUrl(c.get("authorid").toString(), "big"));	
						JSONArray imageList = c.getJSONArray("imagelist");
						List<Map<String,String>> images = new ArrayList<Map<String,String>>();
						for(int j=0;j<imageList.length();j++){
							JSONObject d = imageList.getJSONObject(j);
							Map<String,String> imageMap = new HashMap<String, String>();
							// Image paths in the response are relative, so each one is prefixed
							// with SERVER_IP.
							imageMap.put("url",CommonUtil.SERVER_IP+d.getString("url"));
							imageMap.put("height",d.getString("height"));
							imageMap.put("width",d.getString("width"));
							images.add(imageMap);
						}
						map.put("images",images);
						map.put("replies", c.get("replies"));
						map.put("liketimes", c.get("liketimes"));
						map.put("subjectnoempty", c.get("subjectnoempty"));
						map.put("onlyimage", c.get("onlyimage"));
						map.put("isprivate", c.get("isprivate"));
						map.put("subject", c.get("subject"));
						map.put("message", c.get("message"));
						map.put("dateline", c.get("dateline"));
						map.put("isliked",c.get("isliked"));
						map.put("isprivate", c.get("isprivate"));
						JSONArray relatecollection = c.getJSONArray("relatecollection");
						List<Map<String,String>> collections = new ArrayList<Map<String,String>>();
						for(int j=0;j<relatecollection.length();j++){
							JSONObject d = relatecollection.getJSONObject(j);
							Map<String,String> collectionMap = new HashMap<String, String>();
							collectionMap.put("ctid",d.getString("ctid"));
							collectionMap.put("name",d.getString("name"));
							collections.add(collectionMap);
						}
						map.put("collections",collections);
						mapList.add(map);
					}
					
				} catch (JSONException e) {
					// One bad item aborts the whole page. Items parsed before it stay in mapList
					// but are never shown, because Net is false.
					e.printStackTrace();
					Net = false;
				}
			}
			// Example: loading more from page 3 sets page to 4; if that fails it goes back to 3,
			// so the next load-more asks for 4 again. A failed reload keeps page at 1.
			if(!Net && index != 1){
				page--;//这一页没取到，下次重新取
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				// A reload builds a fresh adapter around this task's own list, replacing all
				// earlier rows. Its empty or non-empty result switches between the no-data label
				// and the list.
				if(index == 1){
					index_page_search_pro.setVisibility(View.GONE);
					if(mapList.size() == 0){
						index_page_search_nodata.setVisibility(View.VISIBLE);
						index_page_search_listview.setVisibility(View.GONE);
					}else{
						index_page_search_nodata.setVisibility(View.GONE);
						index_page_search_listview.setVisibility(View.VISIBLE);
					}
					indexPageMainAdapter = new IndexPageMainAdapter(IndexPageSearch.this, mapList,formhash,"","");
					index_page_search_listview.setAdapter(indexPageMainAdapter);
					index_page_search_listview.onRefreshComplete();
					// onLoadMoreComplete is passed true when nextpage is "0", and false otherwise.
					if(nextpage.equals("0")){
						index_page_search_listview.onLoadMoreComplete(true);
					}
					else{
						index_page_search_listview.onLoadMoreComplete(false);
					}
				}else{
					// Appending needs an adapter from an earlier successful reload; the new rows
					// go onto that adapter's existing list.
					indexPageMainAdapter.mList.addAll(mapList);
					indexPageMainAdapter.notifyDataSetChanged();
					if(nextpage.equals("0")){
						index_page_search_listview.onLoadMoreComplete(true);
					}
					else{
						index_page_search_listview.onLoadMoreComplete(false);
					}
				}
			}else{
				// Any failure, including a parse error, calls nonet. It then ends whichever
				// indicator the task started: the progress bar and refresh state for a reload, or
				// the load-more state with false.
				commonUtil.nonet();
				if(index == 1){
					index_page_search_pro.setVisibility(View.GONE);
					index_page_search_listview.onRefreshComplete();
				}else{
					index_page_search_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		// A pull-to-refresh reloads from page 1 with the current searchtxt.
		if(commonUtil.isNetworkAvailable()){
			new GetMyMoment(1).execute();
		}
	}

	@Override
	public void onLoadMore() {
		// Load-more passes index 2, which makes the task request page + 1 and append the results.
		if(commonUtil.isNetworkAvailable()){
			new GetMyMoment(2).execute();
		}
	}
}
