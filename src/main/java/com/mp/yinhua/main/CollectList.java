/*
 * Shows a paged, pull-to-refresh list of the collections owned by the user whose uid comes in the
 * intent. The title marks the list as the viewer's own when that uid matches the stored one. Each
 * load runs GetCollectList: DRAG_INDEX resets page to 1 and replaces the adapter, while DRAG_MORE
 * increments page and appends to the existing adapter's list. Both modes fill the shared mapList,
 * formhash and nextpage fields in the background and read them in onPostExecute. onResume also
 * applies changes flagged through MyApplication by other screens, either removing a deleted row or
 * reloading from page one.
 */
package com.mp.yinhua.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListView;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectList extends Activity implements DragListView.OnRefreshLoadingMoreListener
{
	private ImageView cl_back;
	private TextView cl_title, cl_nodata;
	private RelativeLayout search_pro, cl_pro;
	private DragListView cl_listview;
	private IndexMainAdapter indexMainAdapter;
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * DRAG_INDEX and DRAG_MORE are the two load modes; page is the last page requested and only
	 * GetCollectList.doInBackground changes it.
	 */
	private int DRAG_INDEX = 1, DRAG_MORE = 2, page = 1;
	/**
	 * A nextpage of "0" from the server marks the last page; formhash is handed to the adapter.
	 */
	private String nextpage = "1", formhash = "", uid = "", username = "";
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.collect_list);
		initAttr();

		if (commonUtil.isNetworkAvailable())
		{
			new GetCollectList(DRAG_INDEX).execute();
		}
	}

	private void initAttr()
	{
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		String myUid = sp.getString("uid", "");
		// The intent has to carry uid, because it is compared with equals below.
		uid = getIntent().getStringExtra("uid");
		username = getIntent().getStringExtra("username");

		cl_back = (ImageView) this.findViewById(R.id.cl_back);
		cl_title = (TextView) this.findViewById(R.id.cl_title);
		cl_nodata = (TextView) this.findViewById(R.id.cl_nodata);
		cl_pro = (RelativeLayout) this.findViewById(R.id.cl_pro);
		cl_listview = (DragListView) this.findViewById(R.id.cl_listview);
		cl_listview.setOnRefreshListener(this);

		if (uid.equals(myUid))
		{
			cl_title.setText("我的记录集");
		}
		else
		{
			cl_title.setText(username + "的记录集");
		}

		cl_back.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				CollectList.this.finish();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// indexMainAdapter only exists after the first DRAG_INDEX load has posted, and
		// collectPosition indexes into its list.
		if (MyApplication.collectDelete)
		{
			MyApplication.collectDelete = false;
			indexMainAdapter.mList.remove(MyApplication.collectPosition);
			indexMainAdapter.notifyDataSetChanged();
		}

		if (MyApplication.collectRefere)
		{
			MyApplication.collectRefere = false;

			if (commonUtil.isNetworkAvailable())
			{
				new GetCollectList(DRAG_INDEX).execute();
			}
		}
		MobclickAgent.onResume(this);
	}

	@Override
	public void onRefresh()
	{
		if (commonUtil.isNetworkAvailable())
		{
			new GetCollectList(DRAG_INDEX).execute();
		}
	}

	@Override
	public void onLoadMore()
	{
		if (commonUtil.isNetworkAvailable())
		{
			new GetCollectList(DRAG_MORE).execute();
		}
	}

	//获取收藏的列表
	class GetCollectList extends AsyncTask<String, String, String>
	{
		private int index;

		public GetCollectList(int index)
		{
			this.index = index;
		}

		@Override
		protected String doInBackground(String... args)
		{
			// Example: after two load-more calls page goes 1, 2, 3, and a refresh sets it back to
			// 1.
			if (index == DRAG_INDEX)
			{
				page = 1;
			}
			else
			{
				page = page + 1;
			}
			// A fresh list each run means refresh gets only its own rows and load-more appends
			// only the new page.
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://forum.example/forum.php?mod=collection&op=whose&uid=" + uid + "&appflag=1&page=" + page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);

			try
			{
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getString("nextpage");
				JSONArray list = data.getJSONArray("list");

				for (int i = 0; i < list.length(); i++)
				{
					JSONObject c = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("ctid", c.get("ctid"));
					map.put("name", c.get("name"));
					map.put("uid", c.get("uid"));
					map.put("username", c.get("username"));
					map.put("threadnum", c.get("threadnum"));
					map.put("follownum", c.get("follownum"));
					// icon and banner arrive as paths and are prefixed with the site root to form
					// full image URLs.
					map.put("icon", "http://forum.example/" + c.get("icon"));
					map.put("banner", "http://forum.example/" + c.get("banner"));
					mapList.add(map);
				}
			}
			catch (JSONException e1)
			{
				// A missing field stops parsing, but rows already added to mapList are kept.
				e1.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			// Refresh replaces the adapter outright, so rows from earlier pages are dropped.
			if (index == DRAG_INDEX)
			{
				cl_pro.setVisibility(View.GONE);
				if (mapList.size() == 0)
				{
					cl_nodata.setVisibility(View.VISIBLE);
				}
				else
				{
					cl_nodata.setVisibility(View.GONE);
				}

				indexMainAdapter = new IndexMainAdapter(CollectList.this, mapList, formhash);
				cl_listview.setAdapter(indexMainAdapter);
				cl_listview.onRefreshComplete();

				// "0" is the only nextpage value treated as the last page.
				if (nextpage.equals("0"))
				{
					cl_listview.onLoadMoreComplete(true);
				}
				else
				{
					cl_listview.onLoadMoreComplete(false);
				}
			}
			else
			{
				// Load-more appends to the current adapter's list in place instead of building a
				// new adapter.
				indexMainAdapter.mList.addAll(mapList);
				indexMainAdapter.notifyDataSetChanged();
				if (nextpage.equals("0"))
				{
					cl_listview.onLoadMoreComplete(true);
				}
				else
				{
					cl_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
