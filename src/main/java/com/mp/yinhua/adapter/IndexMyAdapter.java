/*
 * Shows the user's collections two to a row: row p covers list entries 2p and 2p+1, each filled by
 * IndexGridAdapter.bindCollection. Tapping a cell stores its list index in clickPosition and opens
 * IndexFindDetail for a result with request code 444. The hosting Activity can then find the entry
 * to update or remove when that result arrives. The context must therefore be an Activity.
 */
package com.mp.yinhua.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.page.IndexFindDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * "我的"记录集列表：每行两个格子。点击打开记录集(IndexFindDetail，请求码444)，
 * IndexMy在onActivityResult里按clickPosition更新或删除这一项。
 */
public class IndexMyAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	public List<Map<String, Object>> mList;
	private Context context;
	private ImageLoader imageLoader;
	/**
	 * This is an index into mList, not a row position. It stays 0 until a cell is tapped.
	 */
	public int clickPosition = 0;
	private int imageHeight;

	public IndexMyAdapter(Context context, List<Map<String, Object>> pList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.imageLoader = ImageLoader.getInstance();
		// Cover height is 40% of the screen width, the same rule as in IndexGridAdapter.
		this.imageHeight = context.getResources().getDisplayMetrics().widthPixels * 40 / 100;
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		} else {
			this.mList = new ArrayList<Map<String, Object>>();
		}
	}

	@Override
	public int getCount() {
		// Ceiling division: 5 collections give 3 rows, 4 give 2, and 0 give 0.
		return (mList.size() + 1) / 2;
	}

	@Override
	public Object getItem(int position) {
		// Only the left entry of the row is returned.
		return mList.get(position * 2);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_my_item, null);
			holder.index_my_item_layout1 = (RelativeLayout) convertView.findViewById(R.id.index_my_item_layout1);
			holder.index_find_gridview_item1_image = (ImageView) convertView.findViewById(R.id.index_find_gridview_item1_image);
			holder.index_find_gridview_item1_name = (TextView) convertView.findViewById(R.id.index_find_gridview_item1_name);
			holder.index_find_gridview_item1_count = (TextView) convertView.findViewById(R.id.index_find_gridview_item1_count);
			holder.index_my_item_layout2 = (RelativeLayout) convertView.findViewById(R.id.index_my_item_layout2);
			holder.index_find_gridview_item2_image = (ImageView) convertView.findViewById(R.id.index_find_gridview_item2_image);
			holder.index_find_gridview_item2_name = (TextView) convertView.findViewById(R.id.index_find_gridview_item2_name);
			holder.index_find_gridview_item2_count = (TextView) convertView.findViewById(R.id.index_find_gridview_item2_count);
			holder.index_find_gridview_item1_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.index_find_gridview_item2_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.index_find_gridview_item1_image.getLayoutParams().height = imageHeight;
			holder.index_find_gridview_item2_image.getLayoutParams().height = imageHeight;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Example: row 2 binds entries 4 and 5. With 5 collections, index 5 is past the end, so
		// the right cell is hidden.
		bindCell(position * 2, holder.index_my_item_layout1, holder.index_find_gridview_item1_image,
				holder.index_find_gridview_item1_name, holder.index_find_gridview_item1_count);
		bindCell(position * 2 + 1, holder.index_my_item_layout2, holder.index_find_gridview_item2_image,
				holder.index_find_gridview_item2_name, holder.index_find_gridview_item2_count);
		return convertView;
	}

	/** 填充一个格子；最后一行只有一个记录集时右边的格子不可见 */
	private void bindCell(final int index, View layout, ImageView image, TextView name, TextView count) {
		boolean show = index < mList.size();
		for (View v : new View[] { layout, image, name, count }) {
			// INVISIBLE rather than GONE keeps the hidden cell's space in the row layout.
			v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
		if (!show) {
			// The listeners are cleared so a recycled row's hidden cell cannot open the collection
			// it showed before.
			layout.setOnClickListener(null);
			image.setOnClickListener(null);
			return;
		}
		IndexGridAdapter.bindCollection(context, imageLoader, mList.get(index), image, name, count);
		// index is captured as final, so each listener records and opens the entry it was bound
		// with.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickPosition = index;
				Intent intent = new Intent(context, IndexFindDetail.class);
				intent.putExtra("ctid", mList.get(index).get("ctid").toString());
				((Activity) context).startActivityForResult(intent, 444);
			}
		};
		layout.setOnClickListener(listener);
		image.setOnClickListener(listener);
	}

	public final class ViewHolder {
		private RelativeLayout index_my_item_layout1;
		private ImageView index_find_gridview_item1_image;
		private TextView index_find_gridview_item1_name;
		private TextView index_find_gridview_item1_count;
		private RelativeLayout index_my_item_layout2;
		private ImageView index_find_gridview_item2_image;
		private TextView index_find_gridview_item2_name;
		private TextView index_find_gridview_item2_count;
	}
}
