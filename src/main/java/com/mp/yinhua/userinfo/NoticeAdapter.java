/*
 * Binds the notice maps built by Notice to list rows: avatar, a new-marker, the author name plus
 * message as HTML, and a time. Tapping the avatar opens the author's MyPage. Tapping the row opens
 * a moment or collection screen chosen by the notice type and then removes that notice from the
 * list. The list field is public because Notice replaces it on refresh and appends to it on
 * load-more, calling notifyDataSetChanged afterwards.
 */
package com.mp.yinhua.userinfo;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.main.Moment;
import com.mp.yinhua.main.MomentDetail;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NoticeAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Each map holds the keys Notice puts in, such as id, type, message, author, authorid,
	 * authorimage, new, tid, ctid and datelineapp; getView reads them through toString.
	 */
	public List<Map<String, Object>> mList;
	private Context context;
	private CommonUtil commonUtil;
	private String formhash = "";
	
	public NoticeAdapter(Context context, List<Map<String, Object>> pList, String formhash) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		commonUtil = new CommonUtil(context);
		this.formhash = formhash;
		// A null or empty input list is replaced by a new list of the adapter's own; a non-empty
		// list is kept by reference, so Notice and the adapter work on the same list.
		if(pList == null || pList.size() <= 0){
			this.mList = new ArrayList<Map<String, Object>>();
		}else{
			this.mList = pList;
		}
	}

	@Override
	public int getCount() {
		return this.mList.size();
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
		// Holder pattern: a row is inflated and its views looked up once, then reused through the
		// view tag when the list recycles convertView.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.notice_item, null);
			holder.notice_item_photo =(ImageView)convertView.findViewById(R.id.notice_item_photo);
			holder.notice_item_news =(ImageView)convertView.findViewById(R.id.notice_item_news);
			holder.notice_item_name =(TextView)convertView.findViewById(R.id.notice_item_name);
			holder.notice_item_time =(TextView)convertView.findViewById(R.id.notice_item_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Resetting to the placeholder first keeps a recycled row from showing the previous
		// notice's avatar until the loader finishes.
		holder.notice_item_photo.setImageResource(R.drawable.noavatar_small);
		ImageLoader.getInstance(context).addTask(mList.get(position).get("authorimage").toString(), holder.notice_item_photo);
		// Listeners are set again on every bind because the captured position changes when a row
		// view is recycled.
		holder.notice_item_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent displayuser = new Intent(context,MyPage.class);
				displayuser.putExtra("otherUid", mList.get(position).get("authorid").toString());
				displayuser.putExtra("otherUname", mList.get(position).get("author").toString());
				context.startActivity(displayuser);
			}
		});
		// The new-marker appears only when the new field's text is exactly "1".
		if(mList.get(position).get("new").toString().equals("1")){
			holder.notice_item_news.setVisibility(View.VISIBLE);
		}else{
			holder.notice_item_news.setVisibility(View.GONE);
		}
		// The author name is wrapped in a colored font tag and joined with the message, which may
		// carry its own font tag, so Html.fromHtml renders both colors.
		holder.notice_item_name.setText(Html.fromHtml("<font color=\"#3eafe5\">"+mList.get(position).get("author").toString()+"</font> "+mList.get(position).get("message").toString()));
		holder.notice_item_time.setText(Html.fromHtml(mList.get(position).get("datelineapp").toString()));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The type decides the destination: post, postreply and threadlike open
				// MomentDetail with tid, and the three collection types open Moment with ctid.
				// Each sends the notice id. post sends an empty noticetype, and the others send
				// the type itself.
				String type = mList.get(position).get("type").toString();
				if(type.equals("post")){
					Intent i = new Intent(context, MomentDetail.class);
					i.putExtra("tid", mList.get(position).get("tid").toString());
					i.putExtra("noticeid", mList.get(position).get("id").toString());
					i.putExtra("noticetype", "");
					context.startActivity(i);
				}else if(type.equals("postreply")){
					Intent i = new Intent(context, MomentDetail.class);
					i.putExtra("tid", mList.get(position).get("tid").toString());
					i.putExtra("noticeid", mList.get(position).get("id").toString());
					i.putExtra("noticetype", mList.get(position).get("type").toString());
					context.startActivity(i);
				}else if(type.equals("collectnewthread")){
					Intent i = new Intent(context, Moment.class);
					i.putExtra("ctid", mList.get(position).get("ctid").toString());
					i.putExtra("noticeid", mList.get(position).get("id").toString());
					i.putExtra("noticetype", mList.get(position).get("type").toString());
					context.startActivity(i);
				}else if(type.equals("collectnewfollow")){
					Intent i = new Intent(context, Moment.class);
					i.putExtra("ctid", mList.get(position).get("ctid").toString());
					i.putExtra("noticeid", mList.get(position).get("id").toString());
					i.putExtra("noticetype", mList.get(position).get("type").toString());
					context.startActivity(i);
				}else if(type.equals("collectsetadmin")){
					Intent i = new Intent(context, Moment.class);
					i.putExtra("ctid", mList.get(position).get("ctid").toString());
					i.putExtra("noticeid", mList.get(position).get("id").toString());
					i.putExtra("noticetype", mList.get(position).get("type").toString());
					context.startActivity(i);
				}else if(type.equals("threadlike")){
					Intent i = new Intent(context, MomentDetail.class);
					i.putExtra("tid", mList.get(position).get("tid").toString());
					i.putExtra("noticeid", mList.get(position).get("id").toString());
					i.putExtra("noticetype", mList.get(position).get("type").toString());
					context.startActivity(i);
				}
				// The row is removed after the click whatever the type, including types that open
				// nothing; e.g. tapping row 2 of 5 leaves 4 rows and shifts the later rows up one
				// position.
				mList.remove(position);
				notifyDataSetChanged();
				// When the last row is gone, the empty label is shown through the static field on
				// Notice.
				if(mList.size()==0){
					Notice.notice_nodata.setVisibility(View.VISIBLE);
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Caches a row's four child views so getView skips findViewById on recycled rows.
	 */
	public final class ViewHolder {
		private ImageView notice_item_photo;
		private ImageView notice_item_news;
		private TextView notice_item_name;
		private TextView notice_item_time;
	}
}
