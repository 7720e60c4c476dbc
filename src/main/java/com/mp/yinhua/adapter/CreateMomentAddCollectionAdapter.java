/*
 * Binds collection maps to reusable rows for picking collections. Each row shows a darkened cover
 * loaded from "banner", the HTML-decoded "name", and a check mark that is visible only when the
 * map's "selected" equals "1". A tap writes the flipped value back into the map it came from and
 * redraws the list, so selections live in the maps inside mList.
 */
package com.mp.yinhua.adapter;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 发布瞬间时选择记录集：点击一项切换选中状态(selected "0"/"1")，CreateMomentAddCollection提交时读取。
 */
public class CreateMomentAddCollectionAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	public List<Map<String, Object>> mList;
	private ImageLoader imageLoader;

	public CreateMomentAddCollectionAdapter(Context context, List<Map<String, Object>> pList) {
		mInflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		if (pList != null && pList.size() > 0) {
			// A non-empty list is kept by reference, so toggles write into the caller's own maps.
			// A null or empty list is replaced by a new list that the caller does not hold.
			this.mList = pList;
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.create_moment_add_collection_item, null);
			holder.create_moment_add_collection_item_bg = (ImageView) convertView.findViewById(R.id.create_moment_add_collection_item_bg);
			// 封面压暗，上面的文字才看得清
			holder.create_moment_add_collection_item_bg.setColorFilter(Color.parseColor("#40000000"));
			holder.create_moment_add_collection_item_name = (TextView) convertView.findViewById(R.id.create_moment_add_collection_item_name);
			holder.create_moment_add_collection_item_selected = (ImageView) convertView.findViewById(R.id.create_moment_add_collection_item_selected);
			// The check drawable is set once per inflated view; after that only its visibility
			// changes from row to row.
			holder.create_moment_add_collection_item_selected.setImageResource(R.drawable.album_selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Map<String, Object> item = mList.get(position);
		// The placeholder is set first so a recycled row does not show the previous item's cover
		// while the new one loads.
		holder.create_moment_add_collection_item_bg.setImageResource(R.drawable.empty_photo);
		// "banner" and "name" must be present; calling toString on a missing key throws
		// NullPointerException.
		imageLoader.loadImage(item.get("banner").toString(), holder.create_moment_add_collection_item_bg, true);
		holder.create_moment_add_collection_item_name.setText(Html.fromHtml(item.get("name").toString()));
		// String.valueOf turns a missing key into "null", so anything other than "1", including an
		// absent value, counts as not selected.
		holder.create_moment_add_collection_item_selected.setVisibility(
				"1".equals(String.valueOf(item.get("selected"))) ? View.VISIBLE : View.INVISIBLE);

		// A new listener is bound on every getView, so a click always acts on the map of the row
		// now shown, not the one the recycled view held before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 切换选中
				// Example: an absent value becomes "1", "1" becomes "0", and "0" becomes "1". The
				// stored value is always a String.
				item.put("selected", "1".equals(String.valueOf(item.get("selected"))) ? "0" : "1");
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	public final class ViewHolder {
		private ImageView create_moment_add_collection_item_bg;
		private TextView create_moment_add_collection_item_name;
		private ImageView create_moment_add_collection_item_selected;
	}
}
