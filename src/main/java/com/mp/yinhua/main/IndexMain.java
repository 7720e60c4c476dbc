/*
 * Shows the user's collections in a pull-to-refresh list, fetched page by page from the forum's
 * collection endpoint. onCreate, retry, onRefresh and onResume start GetIndexMainData with
 * DRAG_INDEX, and onLoadMore starts it with DRAG_MORE. doInBackground sets page, downloads and
 * parses the JSON into mapList, and stores formhash and nextpage. onPostExecute then either
 * rebuilds IndexMainAdapter over mapList and shows or hides the empty-state view, or appends
 * mapList to the existing adapter. onResume reacts to flags in MyApplication left by the Moment
 * screen flow.
 */
package com.mp.yinhua.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.Create;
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

public class IndexMain extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener
{
	private DragListViewFooterGone index_main_listview;
	private RelativeLayout index_main_pro, index_main_nodata;
	private TextView index_main_nodata_text, index_mian_create, index_main_refere;
	private IndexMainAdapter indexMainAdapter;
	/**
	 * DRAG_INDEX reloads page 1 and rebuilds the adapter. DRAG_MORE fetches the next page and
	 * appends it.
	 */
	private int DRAG_INDEX = 1, DRAG_MORE = 2;
	/**
	 * Set to 1 or incremented in doInBackground before the request URL is built from it.
	 */
	private int page = 1;
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>(); // 页面数据
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	private String formhash = "";
	/**
	 * The last nextpage value from the server. A value of "0" is passed on as true to
	 * onLoadMoreComplete.
	 */
	private String nextpage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_main);
		initAttr();
		// With no network no request is started, so the list stays unfilled until a retry or
		// refresh.
		if (commonUtil.isNetworkAvailable())
		{
			new GetIndexMainData(DRAG_INDEX).execute();
		}
	}

	private void initAttr()
	{
		// 正在加载
		index_main_pro = (RelativeLayout) findViewById(R.id.index_main_pro);
		// 空白提示页
		index_main_nodata = (RelativeLayout) findViewById(R.id.index_main_nodata);
		// 空白提示页
		index_main_nodata_text = (TextView) findViewById(R.id.index_main_nodata_text);
		index_mian_create = (TextView) findViewById(R.id.index_mian_create);
		// 重试
		index_main_refere = (TextView) findViewById(R.id.index_main_refere);

		index_main_listview = (DragListViewFooterGone) findViewById(R.id.index_main_listview);
		index_main_listview.setOnRefreshListener(this);

		// Retry shows the progress view and reloads page 1. With no network it hides the progress
		// view again and keeps the retry button visible.
		index_main_refere.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				index_main_pro.setVisibility(View.VISIBLE);
				// 此处执行重试代码
				if (commonUtil.isNetworkAvailable())
				{
					new GetIndexMainData(DRAG_INDEX).execute();
				}
				else
				{
					index_main_pro.setVisibility(View.GONE);
					index_main_refere.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/** 恢复页面 **/
	@Override
	protected void onResume()
	{
		super.onResume();
		// The adapter's row click sets collectPosition before opening Moment. When collectDelete
		// is set on return, that row is removed locally without a reload. Each flag is cleared
		// before it is acted on, so it fires once.
		if (MyApplication.collectDelete)
		{
			MyApplication.collectDelete = false;
			indexMainAdapter.mList.remove(MyApplication.collectPosition);
			indexMainAdapter.notifyDataSetChanged();
		}
		// collectRefere asks for a full reload of page 1 instead of a local edit.
		if (MyApplication.collectRefere)
		{
			MyApplication.collectRefere = false;
			if (commonUtil.isNetworkAvailable())
			{
				new GetIndexMainData(DRAG_INDEX).execute();
			}
		}
	}

	/** 下拉刷新 **/
	public void onRefresh()
	{
		if (commonUtil.isNetworkAvailable())
		{
			new GetIndexMainData(DRAG_INDEX).execute();
		}
	}

	/** 加载更多 **/
	public void onLoadMore()
	{
		if (commonUtil.isNetworkAvailable())
		{
			new GetIndexMainData(DRAG_MORE).execute();
		}
	}

	class GetIndexMainData extends AsyncTask<String, String, String>
	{
		private int index;

		/**
		 * 构造函数
		 * 
		 * @param index
		 *            标识
		 */
		public GetIndexMainData(int index)
		{
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0)
		{
			// 加载第几页
			if (index == DRAG_INDEX)
			{
				// A refresh restarts at page 1. Load-more increments first, so after pages 1 and 2
				// the next DRAG_MORE requests page 3.
				page = 1;
			}
			else
			{
				page++;
			}

			// Replaced rather than cleared, because after a first-page load the adapter holds the
			// previous mapList object itself. Clearing it would empty the rows on screen.
			mapList = new ArrayList<Map<String, Object>>();// 重置内容
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://forum.example/forum.php?mod=collection&op=my&appflag=1&page=" + page;
			// Runs on the background thread. formhash, nextpage and mapList are written here and
			// read in onPostExecute on the UI thread.
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			try
			{
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getString("nextpage");
				JSONArray list = data.getJSONArray("list");
				for (int i = 0; i < list.length(); i++)
				{
					JSONObject json2 = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("ctid", json2.get("ctid"));
					map.put("name", json2.get("name"));
					map.put("uid", json2.get("uid"));
					map.put("username", json2.get("username"));
					map.put("threadnum", json2.get("threadnum"));
					map.put("follownum", json2.get("follownum"));
					// The icon and banner values are prefixed with the site root to form the full
					// image URLs that the adapter hands to ImageLoader.
					map.put("icon", "http://forum.example/" + json2.get("icon"));
					map.put("banner", "http://forum.example/" + json2.get("banner"));
					map.put("desc", json2.get("desc"));

					mapList.add(map);
				}
			}
			catch (JSONException e)
			{
				// On a parse error, rows parsed before the failure are kept. If a first-page load
				// got none, mapList stays empty and the empty-state view is shown.
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			// A first-page load builds a new adapter, so any earlier pages are dropped from the
			// list.
			if (index == DRAG_INDEX)
			{
				index_main_pro.setVisibility(View.GONE);
				if (mapList.size() == 0)
				{
					index_main_nodata.setVisibility(View.VISIBLE);
					index_main_nodata_text.setText(Html.fromHtml("关于孩子的成长、和亲密爱人之间的故事、一场旅行、萌萌哒的小宠物… …这些都可以有。<br/>多彩世界记录一下"));
					// The empty-state view's create button opens Create.
					index_mian_create.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							startActivity(new Intent(IndexMain.this, Create.class));
						}
					});
				}
				else
				{
					index_main_nodata.setVisibility(View.GONE);
				}
				// 绑定数据
				indexMainAdapter = new IndexMainAdapter(IndexMain.this, mapList, formhash);
				index_main_listview.setAdapter(indexMainAdapter);
				index_main_listview.onRefreshComplete();
				// onLoadMoreComplete gets true only when nextpage is "0", and false otherwise.
				if (nextpage.equals("0"))
				{
					index_main_listview.onLoadMoreComplete(true);
				}
				else
				{
					index_main_listview.onLoadMoreComplete(false);
				}
			}
			else
			{
				// Appends to the adapter's own list, so an adapter from an earlier first-page load
				// must already exist.
				indexMainAdapter.mList.addAll(mapList);
				indexMainAdapter.notifyDataSetChanged(); // 刷新
				if (nextpage.equals("0"))
				{
					index_main_listview.onLoadMoreComplete(true);
				}
				else
				{
					index_main_listview.onLoadMoreComplete(false);
				}
			}

		}
	}

}
