/*
 * Binds a list of maps to list rows, each showing a banner, a title and bold thread and member
 * counts. The banner and its container are sized from the screen width on every bind. Rows are
 * recycled through a ViewHolder kept in the view's tag. Tapping a row stores its position in
 * MyApplication.collectPosition and opens Moment with the row's ctid. IndexMain later uses that
 * position in onResume.
 */
package com.mp.yinhua.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndexMainAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * IndexMain removes and appends rows in this list directly and then calls
	 * notifyDataSetChanged. Each map needs banner, name, threadnum, follownum and ctid, because
	 * toString is called on each value.
	 */
	public List<Map<String, Object>> mList;
	private CommonUtil commonUtil;
	private Context context;
	private String formhash = "";

	public IndexMainAdapter(Context context,
			List<Map<String, Object>> mList, String formhash) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.commonUtil = new CommonUtil(context);
		this.formhash = formhash;
		// A non-empty list is shared by reference. A null or empty list becomes a new ArrayList,
		// so getCount and a later addAll always have a list.
		if (mList != null && mList.size() > 0) {
			this.mList = mList;
		} else {
			this.mList = new ArrayList<Map<String, Object>>();
		}
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int arg0) {
		return mList.get(arg0);
	}

	/**
	 * The id is the position, so ids shift after IndexMain removes a row.
	 */
	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(final int position, View convertView, ViewGroup arg2) {
		ViewHolder holder = null;
		// Only new rows are inflated and searched. Recycled rows reuse the ViewHolder from the
		// tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_main_item, null);
			holder.index_main_item_image_layout = (RelativeLayout) convertView
					.findViewById(R.id.index_main_item_image_layout);
			holder.index_main_item_image = (ImageView) convertView
					.findViewById(R.id.index_main_item_image);
			holder.index_main_item_title = (TextView) convertView
					.findViewById(R.id.index_main_item_title);
			holder.index_main_item_message = (TextView) convertView
					.findViewById(R.id.index_main_item_message);

			convertView.setTag(holder); // 绑定ViewHolder对象
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 设置图片的宽高
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// The cast requires an Activity context. The image is screen width by width*65/100, and
		// its container is 80 px taller. For example, a 720 px screen gives an image 468 px high
		// and a container 548 px high.
		int screenWidth = dm.widthPixels;

		android.view.ViewGroup.LayoutParams para;

		para = holder.index_main_item_image.getLayoutParams();
		para.width = screenWidth;
		para.height = screenWidth * 65 / 100;

		para = holder.index_main_item_image_layout.getLayoutParams();
		para.width = screenWidth;
		para.height = screenWidth * 65 / 100 + 80;

		// The placeholder is shown first so a recycled row does not briefly show the previous
		// row's banner.
		holder.index_main_item_image
				.setImageResource(R.drawable.empty_photo);
		ImageLoader.getInstance().displayImage(
				mList.get(position).get("banner").toString(),
				holder.index_main_item_image);

		holder.index_main_item_title.setText(Html.fromHtml(mList.get(position)
				.get("name").toString()));
		
		// The thread and member counts are wrapped in bold tags and rendered by Html.fromHtml.
		holder.index_main_item_message.setText(Html.fromHtml("<b>"
				+ mList.get(position).get("threadnum").toString()
				+ "</b>个瞬间 · <b>"
				+ mList.get(position).get("follownum").toString() + "</b>个成员"));

		// 单击事件
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// IndexMain.onResume removes the row at this position when
				// MyApplication.collectDelete is set on return.
				MyApplication.collectPosition = position;
				Intent intent = new Intent(context, Moment.class);
				intent.putExtra("ctid", mList.get(position).get("ctid")
						.toString());
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Holds one row's child views, including the container whose size depends on the image height.
	 */
	public final class ViewHolder {
		public RelativeLayout index_main_item_image_layout;
		public ImageView index_main_item_image;
		public TextView index_main_item_title;
		public TextView index_main_item_message;
	}

}
