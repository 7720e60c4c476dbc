/*
 * Shows the members of one collection, identified by ctid, as list rows. Each row is a map with
 * keys such as uid, username, authorImage, isfounder and isteamworkers. getView fills a recycled
 * row, marks founders and managers, and opens the member's page on tap. A long press on a
 * non-founder row can open a popup. The popup edits the local list and refreshes at once, then
 * posts the change through the Do task using formhash and ctid. Long press only acts when setFlag
 * is true, which getView sets while drawing a founder row.
 */
package com.mp.yinhua.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.userinfo.MyPage;
import com.mp.yinhua.utils.CircularImage;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.ImageLoader;
import com.mp.yinhua.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonListAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	/**
	 * Public so the owning screen can read or edit rows directly. A null or empty constructor
	 * argument is replaced by a new empty list, so this is never null.
	 */
	public List<Map<String, Object>> mList=new ArrayList<Map<String,Object>>();
	private Context context;
	private CommonUtil commonUtil;
	private String formhash="",ctid="";
	private JSONParser jp;
	/**
	 * Written only while a founder row is bound, true when that founder's uid equals the uid in
	 * the userinfo preferences. It is read by every row's long-press listener, so it follows the
	 * founder row getView bound most recently.
	 */
	private boolean setFlag=false;
	
	public PersonListAdapter(Context context,List<Map<String, Object>> list,String formhash,String ctid) {
		this.mInflater=LayoutInflater.from(context);
		this.context=context;
		this.commonUtil=new CommonUtil(context);
		this.formhash=formhash;
		this.jp=new JSONParser(context);
		this.ctid=ctid;
		if (list!=null&&list.size()>0) {
			// A non-empty list is kept by reference, so edits made here appear in the caller's
			// list too.
			this.mList=list;
		}else {
			this.mList=new ArrayList<Map<String,Object>>();
		}
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return  mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The ViewHolder stored in the tag saves repeated findViewById calls when a row view is
		// reused.
		ViewHolder holder = null;
		if (convertView == null) {   
			holder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.person_list_item, null);
			holder.person_item_photo=(CircularImage) convertView.findViewById(R.id.person_item_photo);
			holder.person_item_name=(TextView) convertView.findViewById(R.id.person_item_name);
			holder.person_item_position=(TextView) convertView.findViewById(R.id.person_item_position);
			holder.person_item_position_image=(ImageView) convertView.findViewById(R.id.person_item_position_image);
			convertView.setTag(holder);
		}else {
			holder=(ViewHolder)convertView.getTag();
		}
		
		// Resetting to the placeholder before queuing the async load keeps a reused row from
		// showing the previous member's avatar until the new image arrives.
		holder.person_item_photo.setImageResource(R.drawable.noavatar_small);
		ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.person_item_photo);
		
		holder.person_item_name.setText(mList.get(position).get("username").toString());
		
		// Role flags are compared as the string "1". A row with both flags set to "1" is shown
		// only as founder.
		if (mList.get(position).get("isfounder").toString().equals("1")) {
			holder.person_item_position.setText("创建者");
			holder.person_item_position_image.setVisibility(View.VISIBLE);
			holder.person_item_position_image.setImageResource(R.drawable.person_one);
			
			SharedPreferences sp=context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			String uid=sp.getString("uid", "");
			
			if (uid.equals(mList.get(position).get("uid").toString())) {
				setFlag=true;
			}else {
				setFlag=false;
			}
		}else if(mList.get(position).get("isteamworkers").toString().equals("1")){
			holder.person_item_position.setText("管理者");
			holder.person_item_position_image.setVisibility(View.VISIBLE);
			holder.person_item_position_image.setImageResource(R.drawable.person_two);
		}else {
			// Plain members clear the label and hide the badge, so a reused row keeps no role from
			// an earlier position.
			holder.person_item_position.setText("");
			holder.person_item_position_image.setVisibility(View.GONE);
		}
		
		// Listeners are rebuilt on every bind so that they capture this call's final position.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,MyPage.class);
				intent.putExtra("otherUid", mList.get(position).get("uid").toString());
				intent.putExtra("otherUname", mList.get(position).get("username").toString());
				context.startActivity(intent);
			}
		});
		
		convertView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Acts only when the current user is the founder and the pressed row is not a
				// founder. Returning false otherwise leaves the long press unconsumed.
				if (setFlag) {
					if (mList.get(position).get("isfounder").toString().equals("0")) {
						ShowPop(mList.get(position).get("isteamworkers").toString(),position,mList.get(position).get("uid").toString());
						return true;
					}
				}
				return false;
			}
		});
		
		return convertView;
	}
	
	/**
	 * 显示弹窗
	 */ 
	private void ShowPop(String set,final int position,final String uid) {
		View view=LayoutInflater.from(context).inflate(R.layout.person_list_pop, null);
		
		DisplayMetrics metric =new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metric);
		int x =metric.widthPixels;
		int y =metric.heightPixels;
		
		// A background drawable lets setOutsideTouchable close the popup on outside taps. The
		// popup is shown full width from the top of the window's decor view.
		final PopupWindow pop=new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.pop_anim); 
		pop.showAsDropDown(((Activity)context).getWindow().getDecorView(), 0, 0);
		
		RelativeLayout person_list_pop_layout = (RelativeLayout)view.findViewById(R.id.person_list_pop_layout);
		final TextView person_list_pop_set = (TextView)view.findViewById(R.id.person_list_pop_set);
		TextView person_list_pop_out = (TextView)view.findViewById(R.id.person_list_pop_out);
		
		// The tag records the state the popup opened with. For example, "1" makes the button
		// revoke manager status and send targetlevel "2".
		if (set.equals("1")) {
			person_list_pop_set.setText("取消管理员");
			person_list_pop_set.setTag("1");
		}else {
			person_list_pop_set.setText("设为管理员");
			person_list_pop_set.setTag("0");
		}
		
		// Tapping the popup's backdrop layout only dismisses it.
		person_list_pop_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		
		person_list_pop_set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network nothing changes, but the popup still closes.
				if (commonUtil.isNetworkAvailable()) {
					if (person_list_pop_set.getTag().toString().equals("1")) {//取消管理员
						// The row's map is changed in place, then removed and reinserted at the
						// same index, so the list order stays the same.
						Map<String, Object> map=mList.get(position);
						map.put("isteamworkers", "0");
						mList.remove(position);
						mList.add(position, map);
						notifyDataSetChanged();
						
						new Do().execute("2",uid);
					}else {//设为管理员
						Map<String, Object> map=mList.get(position);
						map.put("isteamworkers", "1");
						mList.remove(position);
						mList.add(position, map);
						notifyDataSetChanged();
						
						// Targetlevel "1" grants manager status, matching the "1" written into the
						// local row just above.
						new Do().execute("1",uid);
					}
				}
				
				pop.dismiss();
			}
		});
		
		person_list_pop_out.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					// Removal needs a network. Without one, nothing happens and the popup stays
					// open. The position was captured when the popup opened.
					mList.remove(position);
					notifyDataSetChanged();
					pop.dismiss();
					
					new Do().execute("3",uid);
				}
			}
		});
	}
	
	/**
	 * Posts formhash, targetlevel (user[0]) and muids_app (user[1]) to the collection's
	 * follower-management endpoint. It returns data.result, or "" when that lookup fails.
	 * onPostExecute ignores the result, so the list is never rolled back.
	 */
	class Do extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... user) {
			
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			params1.add(new BasicNameValuePair("formhash", formhash));
			params1.add(new BasicNameValuePair("targetlevel", user[0]));
			params1.add(new BasicNameValuePair("muids_app", user[1]));
			
			String doUrl = "http://forum.example/" + "forum.php?mod=collection&action=view&op=managefollowers&ctid="
					+ ctid + "&manageuser=true&appflag=1";
			
			JSONObject json = jp.makeHttpRequest(doUrl, "POST", params1);
			String result = "";
			
			try {
				JSONObject object = json.getJSONObject("data");
				result = object.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return result;
		}
	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
		}
	}
	
	/**
	 * Holds one row's child views so getView can reach them through the view tag.
	 */
	public final class ViewHolder{
		public CircularImage person_item_photo;
		public TextView person_item_name;
		public TextView person_item_position;
		public ImageView person_item_position_image;
	}

}
