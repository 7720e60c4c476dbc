/*
 * Shows, in a grid, the users who liked the thread whose id arrives in the "tid" intent extra. On
 * creation, GetLikeUser fetches the liker list once if the network check passes. Each JSON entry
 * becomes a map of uid, username and avatar URL appended to the shared mapList. When the task
 * ends, it toggles the empty-state view and hands mapList to a new UsersAdapter. The adapter's
 * cells load avatars and open IndexMy for the tapped user.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.page.IndexMy;
import com.mp.yinhua.utils.CommonUtil;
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

public class LikesUser extends Activity{
	private ImageView likes_user_back; 
	private CommonUtil commonUtil;
    private GridView likes_user_gridview;
    private LinearLayout likes_user_nodata;
    /**
     * Filled by GetLikeUser on the worker thread and read by the adapter after onPostExecute.
     * Entries are only appended and never cleared, so running the task twice would list each liker
     * twice.
     */
    private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private JSONParser jp;
	private String tid="";
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before setContentView, as the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.like_user);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		jp=new JSONParser(this);
		commonUtil = new CommonUtil(this);
		initAttr();

	}

	private void initAttr() {
		// Used verbatim in the request URL; a missing extra yields null, which string
		// concatenation writes as "null".
		tid=getIntent().getStringExtra("tid");
		likes_user_back=(ImageView) findViewById(R.id.likes_user_back);
		likes_user_gridview=(GridView) findViewById(R.id.likes_user_gridview);
		likes_user_nodata=(LinearLayout) findViewById(R.id.likes_user_nodata);
		likes_user_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}
		});
		if (commonUtil.isNetworkAvailable()) {
			new GetLikeUser().execute();
		}	
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
    /**
     * 获取喜欢该帖的用户列表
     * 
     */
    class GetLikeUser extends AsyncTask<String, String, String> {
    	boolean Net=true;
		@Override
		protected String doInBackground(String... args) {			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=threadlikers&tid="+tid+"&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			// A null response leaves mapList empty, so onPostExecute shows the no-data view.
			if(json==null){
				Net=false;
				
			}else{
				try {
	                // A missing field part-way through the array throws a JSONException that ends
	                // the loop; users parsed before it stay in mapList.
	                JSONArray data = json.getJSONArray("data");
	                for (int i = 0; i < data.length(); i++) {
	                    JSONObject c = data.getJSONObject(i);
	                    Map<String, Object> map = new HashMap<String, Object>();
	                    map.put("uid", c.getString("uid"));
	                    map.put("username", c.getString("username"));
	                    // The avatar URL is derived from the uid at the "big" size rather than
	                    // read from the response.
	                    map.put("userimage", commonUtil.getImageUrl(c.getString("uid"),"big"));
	                    mapList.add(map);

	                }
				}catch (JSONException e) {
	                e.printStackTrace();
	            }
			}
			return null;

		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Example: three likers give size 3, which hides the no-data view; a failed request or
			// an empty data array gives size 0, which shows it.
			if(mapList.size()==0){
				likes_user_nodata.setVisibility(View.VISIBLE);
			}else{
				likes_user_nodata.setVisibility(View.GONE);
			}
			UsersAdapter adapter = new UsersAdapter(mapList);
	        likes_user_gridview.setAdapter(adapter);
		}
	}


	/**
	 * adapter
	 * 
	 */
	class UsersAdapter extends BaseAdapter {
		private LayoutInflater mInflater = LayoutInflater.from(LikesUser.this);
		private List<Map<String, Object>> mList;

		public UsersAdapter(List<Map<String, Object>> pList) {
			// A non-empty list is shared, not copied; null or empty input becomes a fresh empty
			// list, so getCount never sees null.
			if (pList != null && pList.size() > 0) {
				mList = pList;
			} else {
				mList = new ArrayList<Map<String, Object>>();
			}
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.likes_user_item,
						null);				
				holder.likess_user_item_image = (ImageView) convertView
						.findViewById(R.id.likess_user_item_image);
				holder.likess_user_item_text = (TextView) convertView
						.findViewById(R.id.likess_user_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Resets a recycled cell to the placeholder first, so the previous user's avatar is
			// not shown while the new one loads.
			holder.likess_user_item_image.setImageResource(R.drawable.nophoto);
			ImageLoader.getInstance().loadImage(mList.get(position).get("userimage").toString(),holder.likess_user_item_image,true);
			holder.likess_user_item_text.setText(mList.get(position).get("username").toString());
			// The position is captured at each bind, so a click opens IndexMy with the uid and
			// username of the row this cell currently shows.
			convertView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Intent intent=new Intent(LikesUser.this,IndexMy.class);
					intent.putExtra("uid", mList.get(position).get("uid").toString());
					intent.putExtra("username", mList.get(position).get("username").toString());
					startActivity(intent);	
				}
				
			});
			return convertView;
		}

	
		/**
		 * Caches the two child views on the cell's tag, so findViewById runs only when a cell is
		 * first inflated.
		 */
		public final class ViewHolder {           
            public ImageView likess_user_item_image;    
            public TextView likess_user_item_text;
		}
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
