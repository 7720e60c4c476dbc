/*
 * Binds a list of comment maps to rows that show avatar, author, time, an optional quoted reply
 * and the comment text. Every value is read by key from a Map<String, String>, so each key used
 * here must be present in each row, or toString throws. Rows are recycled through a ViewHolder
 * stored in the view tag, and every visible part is reset on each bind.
 */
package com.mp.yinhua.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.imageutils.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MomentCommentAdapter extends BaseAdapter  {
    private LayoutInflater mInflater;
    public List<Map<String, String>> mList;
    private Context context;
    private ImageLoader imageLoader;
	public MomentCommentAdapter(Context c,List<Map<String, String>> pList) {
		mInflater = LayoutInflater.from(c);
		context=c;
		imageLoader = ImageLoader.getInstance();
		// A null or empty list becomes a new ArrayList; otherwise the caller's list is used by
		// reference, not copied.
		if(pList!=null&&pList.size()>0) mList=pList;
		else mList = new ArrayList<Map<String, String>>();
	}

	public final class ViewHolder {
		private ImageView moment_comment_item_photo;  //头像
	    private TextView moment_comment_item_name; //昵称
	    private TextView moment_comment_item_time;
	    private TextView moment_comment_item_recomment; //回复...
	    private TextView moment_comment_item_comment; //评论内容
	    /**
	     * Divider between rows, hidden only on the last row.
	     */
	    private View moment_comment_item_view; 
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
			convertView = mInflater.inflate(R.layout.moment_comment_item, null);
			holder.moment_comment_item_photo=(ImageView) convertView.findViewById(R.id.moment_comment_item_photo);
			holder.moment_comment_item_name=(TextView)convertView.findViewById(R.id.moment_comment_item_name);
			holder.moment_comment_item_time=(TextView)convertView.findViewById(R.id.moment_comment_item_time);
			holder.moment_comment_item_recomment=(TextView) convertView.findViewById(R.id.moment_comment_item_recomment);
			holder.moment_comment_item_comment=(TextView) convertView.findViewById(R.id.moment_comment_item_comment);
			holder.moment_comment_item_view=convertView.findViewById(R.id.moment_comment_item_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The avatar is reset to the placeholder before loadImage, so a recycled row does not keep
		// the previous row's avatar if nothing replaces it.
		holder.moment_comment_item_photo.setImageResource(R.drawable.nophoto);
		imageLoader.loadImage(mList.get(position).get("authorphoto").toString(), holder.moment_comment_item_photo,true);
		holder.moment_comment_item_name.setText(mList.get(position).get("author").toString());
		// The dateline is parsed as HTML, so any markup in it is rendered rather than shown as
		// text.
		holder.moment_comment_item_time.setText(Html.fromHtml(mList.get(position).get("dateline").toString()));
		// A quote appears only when repuid is neither "0" nor empty. For example, repuid "15"
		// shows repusername in #ff6666 followed by repmessage, while "0" hides the line on the
		// recycled view.
		if(!mList.get(position).get("repuid").equals("0")&&!mList.get(position).get("repuid").equals("")){
			holder.moment_comment_item_recomment.setVisibility(View.VISIBLE);
			holder.moment_comment_item_recomment.setText(Html.fromHtml("<font color='#ff6666'>"+mList.get(position).get("repusername").toString()+"</font>"+mList.get(position).get("repmessage").toString()));
		}else{
			holder.moment_comment_item_recomment.setVisibility(View.GONE);
		}
		holder.moment_comment_item_comment.setText(mList.get(position).get("message").toString());
		// Hides the divider after the last row: with 3 comments, only position 2 loses it.
		if(position==mList.size()-1) holder.moment_comment_item_view.setVisibility(View.GONE);
		else holder.moment_comment_item_view.setVisibility(View.VISIBLE);
		return convertView;
	}

}
