/*
 * Fills collection cells in a grid. Each cell gets a cropped cover of fixed height, the name, and
 * a count line, and a tap opens IndexFindDetail with the item's "ctid". The per-cell binding lives
 * in the static, package-level bindCollection, which IndexMyAdapter also calls to fill its own
 * cells in the same way.
 */
package com.mp.yinhua.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.page.IndexFindDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 记录集宫格(发现-更多、搜索记录集、发现页每个分类下的宫格)：封面 + 名称 + "N个瞬间·M个成员"，点击打开记录集。
 */
public class IndexGridAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	public List<Map<String, Object>> mList;
	private Context context;
	private ImageLoader imageLoader;
	private int imageHeight;

	public IndexGridAdapter(Context context, List<Map<String, Object>> pList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.imageLoader = ImageLoader.getInstance();
		// 两列，封面高度取屏幕宽度的40%
		this.imageHeight = context.getResources().getDisplayMetrics().widthPixels * 40 / 100;
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		} else {
			this.mList = new ArrayList<Map<String, Object>>();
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_find_gridview_item, null);
			holder.index_find_gridview_item_image = (ImageView) convertView.findViewById(R.id.index_find_gridview_item_image);
			holder.index_find_gridview_item_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The height is set only when the view is inflated; recycled views keep it.
			holder.index_find_gridview_item_image.getLayoutParams().height = imageHeight;
			holder.index_find_gridview_item_name = (TextView) convertView.findViewById(R.id.index_find_gridview_item_name);
			holder.index_find_gridview_item_count = (TextView) convertView.findViewById(R.id.index_find_gridview_item_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bindCollection(context, imageLoader, mList.get(position), holder.index_find_gridview_item_image,
				holder.index_find_gridview_item_name, holder.index_find_gridview_item_count);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, IndexFindDetail.class);
				// The list is read when the click happens, using the captured position, so the
				// click follows whatever mList holds at that index then.
				intent.putExtra("ctid", mList.get(position).get("ctid").toString());
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	/** 填充一个记录集格子：封面(banner)、名称、瞬间数·成员数 */
	static void bindCollection(Context context, ImageLoader imageLoader, Map<String, Object> map,
			ImageView image, TextView name, TextView count) {
		// The placeholder goes first so a recycled cell does not show the old cover while the new
		// one loads.
		image.setImageResource(R.drawable.empty_photo);
		image.setColorFilter(Color.parseColor("#20000000"));
		// "banner" and "name" must be present; toString on a missing value throws
		// NullPointerException.
		imageLoader.loadImage(map.get("banner").toString(), image, true);
		name.setText(Html.fromHtml(map.get("name").toString()));
		// A non-null "message" replaces the whole count line. Otherwise the line is built from
		// "threadnum" and "follownum": 12 and 3 give "12个瞬间·3个成员", and a missing count prints as
		// "null" through string concatenation.
		Object message = map.get("message");
		count.setText(message != null ? message.toString()
				: map.get("threadnum") + "个瞬间·" + map.get("follownum") + "个成员");
	}

	public final class ViewHolder {
		private ImageView index_find_gridview_item_image;
		private TextView index_find_gridview_item_name;
		private TextView index_find_gridview_item_count;
	}
}
