/*
 * Runs a collection search screen: it takes a starting query and form token from the launching
 * intent, asks the server for matches and shows them in a grid, and loads further pages as the
 * user scrolls to the bottom. Each request runs in a GetCollection task. Mode 1 replaces the
 * grid's contents, and any other mode appends the next page. The activity and the tasks share
 * formhash, nextpage, page and loading: successful responses refresh formhash and nextpage, and
 * the scroll handler reads nextpage and loading before paging.
 */
package com.mp.yinhua.page;

import android.app.Activity;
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mp.yinhua.R;
import com.mp.yinhua.adapter.IndexGridAdapter;
import com.mp.yinhua.utils.CommonUtil;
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

public class IndexFindSearch extends Activity implements OnScrollListener {

	private String formhash = "";
	/**
	 * Only the string "1" lets scrolling fetch another page. It starts at "0", so no paging can
	 * happen before the first response.
	 */
	private String nextpage = "0";
	/**
	 * One-based number of the last page requested. A new search resets it to 1.
	 */
	private int page = 1;

	private TextView index_find_search_back, index_find_search_nodata;
	private ImageView index_find_search_cancel;
	private EditText index_find_search_edit;
	private GridView index_find_search_gridview;
	private ProgressBar index_find_search_pro;
	private IndexGridAdapter indexGridAdapter;
	private JSONParser jp;
	/**
	 * Set before a paging task starts and cleared in its onPostExecute, so repeated idle events at
	 * the bottom start only one page request.
	 */
	private boolean loading = false;// 正在加载下一页
	private CommonUtil commonUtil;
	private String searchtxt = "";
	private int lastItemIndex = 0;// 索引值（判断上滑到最底部）

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_find_search);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		initAttr();
		// The query passed in by the intent is searched at once. With no network nothing is
		// requested and the grid stays empty.
		if (commonUtil.isNetworkAvailable()) {
			new GetCollection(1).execute();
		}
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		formhash = getIntent().getStringExtra("formhash");// 获取formhash
		searchtxt = getIntent().getStringExtra("searchtxt");// 获取searchtxt
		index_find_search_cancel = (ImageView) this
				.findViewById(R.id.index_find_search_cancel);
		index_find_search_back = (TextView) this
				.findViewById(R.id.index_find_search_back);
		index_find_search_edit = (EditText) this
				.findViewById(R.id.index_find_search_edit);
		index_find_search_nodata = (TextView) this
				.findViewById(R.id.index_find_search_nodata);
		index_find_search_pro = (ProgressBar) this
				.findViewById(R.id.index_find_search_pro);
		index_find_search_gridview = (GridView) this
				.findViewById(R.id.index_find_search_gridview);
		index_find_search_gridview.setOnScrollListener(this);
		index_find_search_edit.setText(searchtxt);
		// 设置光标位置
		index_find_search_edit.setSelection(searchtxt.length());

		index_find_search_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				commonUtil.hiddenSoftKeyBoard(index_find_search_edit);
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});

		index_find_search_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				index_find_search_edit.setText("");
				commonUtil.showSoftKeyBoard(index_find_search_edit);
				index_find_search_cancel.setVisibility(View.GONE);
			}
		});

		index_find_search_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!index_find_search_edit.getText().toString().equals("")) {
					if (index_find_search_cancel.getVisibility() == View.GONE) {
						index_find_search_cancel.setVisibility(View.VISIBLE);
					}
				} else {
					if (index_find_search_cancel.getVisibility() == View.VISIBLE) {
						index_find_search_cancel.setVisibility(View.GONE);
					}
				}
			}
		});
		index_find_search_edit
				.setOnEditorActionListener(new OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the keyboard's search action starts a search. Returning false also
						// lets the default editor handling run.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							// The raw, untrimmed text becomes the query for this search and for
							// later page requests. The blank check below uses the trimmed text.
							searchtxt = index_find_search_edit.getText()
									.toString();
							if (index_find_search_edit.getText().toString()
									.trim().equals("")) {
								MyApplication
										.ShowToast(IndexFindSearch.this, "请输入要搜索的关键字");
							} else {
								commonUtil
										.hiddenSoftKeyBoard(index_find_search_edit);

								if (commonUtil.isNetworkAvailable()) {
									new GetCollection(1).execute();
								}

							}
						}
						return false;
					}
				});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// This is the position just past the last visible item. For example, a first visible item
		// of 10 with 6 items visible gives 16, which equals getCount() only when the final item is
		// on screen.
		lastItemIndex = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Paging needs all four conditions: scrolling has stopped, the last item is reached, the
		// server reported more pages, and no page request is already running.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& lastItemIndex == view.getCount() && nextpage.equals("1") && !loading) {
			if (commonUtil.isNetworkAvailable()) {
				loading = true;
				new GetCollection(2).execute();
			}
		}
	}

	// 搜索结果异步任务（1：首次加载，其他：加载下一页）
	class GetCollection extends AsyncTask<String, String, String> {
		private int index = 0;
		/**
		 * Cleared when the response is null or its JSON cannot be read. onPostExecute then shows
		 * the no-network message instead of results.
		 */
		private boolean Net = true;
		private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();// 每个任务用自己的列表

		public GetCollection(int index) {
			this.index = index;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (index == 1) {
				index_find_search_pro.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// The page is advanced here, on the background thread. A new search restarts at page
			// 1, and each paging request moves on by one.
			if (index == 1) {
				page = 1;
			} else {
				page = page + 1;
			}
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> mparams = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "search.php?mod=collection&srchtxt=" + Uri.encode(searchtxt)
					+ "&formhash=" + formhash
					+ "&searchsubmit=true&appflag=1&page=" + page;
			JSONObject jo = jp.makeHttpRequest(url, "POST", mparams);
			if (jo == null) {
				// 没网
				Net = false;
			} else {
				try {
					JSONObject jo_data = jo.getJSONObject("data");
					// Both values are stored before the list is read, so they update even if a
					// later list entry fails to parse.
					formhash = jo_data.getString("formhash");
					nextpage = jo_data.getString("nextpage");
					JSONArray ja_list = jo_data.getJSONArray("list");
					for (int i = 0; i < ja_list.length(); i++) {
						JSONObject jo_list = ja_list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("ctid", jo_list.get("ctid"));
						map.put("name", jo_list.get("name"));
						// The subtitle joins the thread count and member count with fixed labels.
						map.put("message", jo_list.get("threadnum") + "个瞬间·"
								+ jo_list.get("follownum") + "个成员");
						map.put("icon",
								CommonUtil.SERVER_IP + jo_list.get("icon"));
						map.put("banner", CommonUtil.SERVER_IP
								+ jo_list.get("banner"));
						mapList.add(map);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Net = false;
				}
			}
			// A failed page request undoes the increment. If page was 3, this request asked for 4;
			// page goes back to 3, so the next scroll asks for 4 again. A failed new search leaves
			// page at 1.
			if (!Net && index != 1) {
				page--;// 这一页没取到，下次重新取
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared whether or not the request succeeded, so the user can retry paging by
			// scrolling again.
			if (index != 1) {
				loading = false;
			}
			if (Net) {
				if (index == 1) {

					index_find_search_pro.setVisibility(View.GONE);
					if (mapList.size() == 0) {
						index_find_search_nodata.setVisibility(View.VISIBLE);
						index_find_search_gridview.setVisibility(View.GONE);
					} else {
						index_find_search_nodata.setVisibility(View.GONE);
						index_find_search_gridview.setVisibility(View.VISIBLE);
					}
					// A new adapter replaces the previous results, so items from an earlier search
					// are dropped.
					indexGridAdapter = new IndexGridAdapter(
							IndexFindSearch.this, mapList);
					index_find_search_gridview.setAdapter(indexGridAdapter);
				} else {
					// Later pages are appended to the adapter's own list, and then the grid is
					// told to redraw.
					indexGridAdapter.mList.addAll(mapList);
					indexGridAdapter.notifyDataSetChanged();

				}

			} else {
				// The spinner is hidden on failure too, though only a new search shows it.
				index_find_search_pro.setVisibility(View.GONE);
				commonUtil.nonet();

			}
		}
	}

}
