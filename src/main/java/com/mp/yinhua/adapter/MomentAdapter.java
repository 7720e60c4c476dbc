/*
 * Feeds a ListView of moments in which each row is either an entry that opens CreateMoment or an
 * image card that opens MomentDetail, chosen per row by its "index" value. Rows are Maps read by
 * key ("index", "subject", "subjectnoempty", "image", "tid"). The public fields ctid, name, banner
 * and progress are set from outside and read each time a row is bound or clicked, so a change
 * shows on the next getView or click. While progress is neither 0 nor 100, the row whose index is
 * "2" shows a progress bar and ignores taps.
 */
package com.mp.yinhua.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.fragment.CreateMoment;
import com.mp.yinhua.fragment.MomentDetail;
import com.mp.yinhua.imageutils.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MomentAdapter extends BaseAdapter  {
    private LayoutInflater mInflater;
    public List<Map<String, Object>> mList;
    private Context context;
    private ImageLoader imageLoader;
    /**
     * An empty string means no group: the click handlers then launch through the parent activity,
     * and CreateMoment gets no extras.
     */
    public String ctid="";  //所属群组
    public String name="";  
    public String banner="";
    public int progress=0;  //进度展示
    /**
     * Written by the card click handler just before MomentDetail is started; nothing in this class
     * reads it.
     */
    public int MOMENTCLICK=0;  //最近点击的条目位置
	public MomentAdapter(Context c,List<Map<String, Object>> pList) {
		mInflater = LayoutInflater.from(c);
		context=c;
		imageLoader = ImageLoader.getInstance();
		// A null or empty list is replaced by a new ArrayList, so mList is never null; a non-empty
		// list is kept by reference, so the caller's edits appear after notifyDataSetChanged.
		if(pList!=null&&pList.size()>0) mList=pList;
		else mList = new ArrayList<Map<String, Object>>();
	}

	/**
	 * Caches the views of one inflated row, stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	public final class ViewHolder {
		RelativeLayout moment_list_item_one;  //第一条
		RelativeLayout moment_list_item_two;  //有图另一条
		ImageView moment_list_item_two_image;  //图
		TextView moment_list_item_two_text;  //文本
		ProgressBar moment_list_item_two_pro;  //进度条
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.moment_list_item, null);
			holder.moment_list_item_one=(RelativeLayout) convertView.findViewById(R.id.moment_list_item_one);
			holder.moment_list_item_two=(RelativeLayout) convertView.findViewById(R.id.moment_list_item_two);
			holder.moment_list_item_two_image = (ImageView) convertView.findViewById(R.id.moment_list_item_two_image);
			// The colour filter is applied only when a row is inflated; it stays on the ImageView
			// as the row is recycled.
			holder.moment_list_item_two_image.setColorFilter(Color.parseColor("#40000000"));
			holder.moment_list_item_two_text=(TextView)convertView.findViewById(R.id.moment_list_item_two_text);
			holder.moment_list_item_two_pro=(ProgressBar)convertView.findViewById(R.id.moment_list_item_two_pro);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both layouts live in one inflated view, so each bind must set both visibilities, or a
		// recycled row could show the wrong one.
		if(mList.get(position).get("index").toString().equals("0")){  //第一条，加入时刻
			holder.moment_list_item_one.setVisibility(View.VISIBLE);
			holder.moment_list_item_two.setVisibility(View.GONE);
			holder.moment_list_item_one.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, CreateMoment.class);
					// With a group ctid, CreateMoment gets the group's id, name and banner and is
					// started from this activity; without one it is started through the parent
					// activity. Both use request code 222 for the result.
					if(!ctid.equals("")){
						intent.putExtra("ctid", ctid);
						intent.putExtra("name", name);
						intent.putExtra("banner", banner);
						((Activity) context).startActivityForResult(intent,222);
					}else{  //在主Tab
						((Activity)context).getParent().startActivityForResult(intent,222);  
					}
				}
			});
		} else {  //有图
			holder.moment_list_item_one.setVisibility(View.GONE);
			holder.moment_list_item_two.setVisibility(View.VISIBLE);
			// "0" hides the caption, but the text is still set below, so a later rebind only has
			// to flip visibility.
			if(mList.get(position).get("subjectnoempty").toString().equals("0")){
				holder.moment_list_item_two_text.setVisibility(View.GONE);
			}else{
				holder.moment_list_item_two_text.setVisibility(View.VISIBLE);
			}
			holder.moment_list_item_two_text.setText(Html.fromHtml(mList.get(position).get("subject").toString()));
			// Example: progress 40 on the index "2" row shows the bar at 40 and blocks taps;
			// progress 0 or 100 sends the same row to the normal branch, which hides the bar.
			if(progress!=0&&progress!=100&&mList.get(position).get("index").toString().equals("2")){  //第三条有图
				holder.moment_list_item_two_pro.setVisibility(View.VISIBLE);
				holder.moment_list_item_two_pro.setProgress(progress);
				// A path starting with "http" loads with the flag true, and any other path loads
				// with false.
				if(mList.get(position).get("image").toString().indexOf("http")==0)
					imageLoader.loadImage(mList.get(position).get("image").toString(), holder.moment_list_item_two_image,true);
				else imageLoader.loadImage(mList.get(position).get("image").toString(), holder.moment_list_item_two_image,false);
				// This empty listener replaces any detail listener left on the recycled view.
				holder.moment_list_item_two.setOnClickListener(new View.OnClickListener() {  //上传中不响应点击
					@Override
					public void onClick(View arg0) {
					}
				});
			}else{
				// This branch always passes true, whatever the image path looks like.
				imageLoader.loadImage(mList.get(position).get("image").toString(), holder.moment_list_item_two_image, true);
				holder.moment_list_item_two_pro.setVisibility(View.GONE);
				holder.moment_list_item_two.setOnClickListener(new View.OnClickListener() {  //详情页面
					@Override
					public void onClick(View arg0) {
						MOMENTCLICK=position;
						Intent intent = new Intent(context, MomentDetail.class);
						intent.putExtra("tid",mList.get(position).get("tid").toString());
						intent.putExtra("ctid", ctid);
						// Without a group, the parent activity starts the detail when there is
						// one; otherwise this activity does.
						if(!ctid.equals("")){
							((Activity) context).startActivityForResult(intent,222);
						}else{  //在主Tab
							if(((Activity)context).getParent()!=null)
								((Activity)context).getParent().startActivityForResult(intent,222);  
							else ((Activity)context).startActivityForResult(intent,222);
						}
					}
				});
			}
		}
		return convertView;
	}

}
