/*
 * Lists the followers of the collection named by the "ctid" intent extra in a pull-to-refresh list
 * with paging. GetPersonData(1) loads the first page on create and on pull-down, and
 * GetPersonData(2) fetches the next page on load-more. Both share the page counter, formhash,
 * nextpage and mapList fields with the activity. The first page builds or refills MembersAdapter,
 * and later pages are appended to its list. Leaving by either exit returns result code 22 when the
 * adapter's DeleteState is set.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mp.yinhua.R;
import com.mp.yinhua.adapter.MembersAdapter;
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

public class Members extends Activity implements DragListViewNoFooter.OnRefreshLoadingMoreListener {
	private ImageView members_back;
	private DragListViewNoFooter members_listview;
	private JSONParser jp;
	private MembersAdapter membersAdapter;
	private RelativeLayout members_pro;
	/**
	 * Both are overwritten by each successful response, but formhash is passed to the adapter only
	 * when the adapter is first built.
	 */
	private String formhash = "", nextpage = "";
	private String ctid = "";
	/**
	 * Counter changed on the worker thread: it is reset to 1 for index 1 and incremented
	 * otherwise. For example, creation gives 1, two load-mores give 2 then 3, and a refresh
	 * returns it to 1.
	 */
	private int page = 1;
	private CommonUtil commonUtil;
	private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.members);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		initAttr();
		if (commonUtil.isNetworkAvailable()) {
			new GetPersonData(1).execute();
		}
	}

	@Override
	public void onBackPressed() {
		// setResult must come before super.onBackPressed, which finishes the activity, or code 22
		// would not reach the caller.
		if (membersAdapter != null && membersAdapter.DeleteState) {
			Intent intent = new Intent();
			setResult(22, intent);
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		ctid = this.getIntent().getStringExtra("ctid");
		members_back = (ImageView) findViewById(R.id.members_back);
		members_listview = (DragListViewNoFooter) findViewById(R.id.members_listview);
		members_listview.setOnRefreshListener(this);
		members_pro = (RelativeLayout) findViewById(R.id.members_pro);
		members_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Mirrors onBackPressed, so both exits report the same result.
				if (membersAdapter != null && membersAdapter.DeleteState) {
					Intent intent = new Intent();
					setResult(22, intent);
				}
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
	}

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetPersonData(1).execute();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetPersonData(2).execute();
		}

	}

	class GetPersonData extends AsyncTask<String, String, String> {
		private int index;

		public GetPersonData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... args) {
			// Any index other than 1 advances the page.
			if (index == 1)
				page = 1;
			else
				page++;
			// A fresh list for each request means a refresh replaces the rows rather than
			// appending to them. On a null response the list stays empty, and formhash and
			// nextpage keep their previous values.
			mapList = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=collection&action=view&op=managefollowers&ctid="
					+ ctid + "&appflag=1&page=" + page;
			JSONObject object = jp.makeHttpRequest(url, "GET", params);
			if (object == null) {
				return null;
			}
			try {
				JSONObject data = object.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getString("nextpage");
				JSONArray list = data.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject c = list.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("uid", c.get("uid").toString());
					map.put("authorImage",
							commonUtil.getImageUrl(c.getString("uid"),"middle"));
					map.put("username", c.get("username").toString());
					map.put("isteamworkers",
							c.get("isteamworkers").toString());
					map.put("isfounder", c.get("isfounder").toString());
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
			if (index == 1) {
				members_pro.setVisibility(View.GONE);
				if (membersAdapter != null) {
					// Only the list is replaced; the adapter is not given the formhash from this
					// response.
					membersAdapter.mList = mapList;
					membersAdapter.notifyDataSetChanged();
				} else {
					membersAdapter = new MembersAdapter(Members.this, mapList,
							formhash, ctid);
					members_listview.setAdapter(membersAdapter);
				}
				members_listview.onRefreshComplete();
				// A nextpage of "0" passes true to onLoadMoreComplete and any other value passes
				// false; the same check follows a load-more.
				if (nextpage.equals("0")) {
					members_listview.onLoadMoreComplete(true);
				} else {
					members_listview.onLoadMoreComplete(false);
				}
			} else {
				// Appends this page's rows to the adapter's existing list.
				membersAdapter.mList.addAll(mapList);
				membersAdapter.notifyDataSetChanged();
				if (nextpage.equals("0")) {
					members_listview.onLoadMoreComplete(true);
				} else {
					members_listview.onLoadMoreComplete(false);
				}
			}

		}

	}

	
}
