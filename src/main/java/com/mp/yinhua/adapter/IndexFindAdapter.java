/*
 * Lists discovery categories, one per row, each with its name as a title and a two-column GridView
 * of its collections. The grid is driven by a new IndexGridAdapter built from the row's
 * "gridlist". Because the grid sits inside a scrolling list, setGridHeight measures one cell and
 * sets the grid's height to fit all of its rows. Tapping the title bar or the "更多" label opens
 * IndexFindMore with the row's "catid".
 */
package com.mp.yinhua.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.page.IndexFindMore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 发现页：每行一个分类(catid, caname)，标题 + "更多"(进入IndexFindMore) + 该分类记录集的宫格(gridlist)。
 */
public class IndexFindAdapter extends BaseAdapter {
	/**
	 * Both setNumColumns and the row arithmetic in setGridHeight use this value, so they stay in
	 * agreement.
	 */
	private static final int COLUMNS = 2;

	private LayoutInflater mInflater;
	public List<Map<String, Object>> mList;
	private Context context;

	public IndexFindAdapter(Context context, List<Map<String, Object>> pList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		if (pList != null && pList.size() > 0) {
			// The list is kept by reference, so the caller's later changes are visible after
			// notifyDataSetChanged.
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

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_find_item, null);
			holder.index_find_item_title_layout = (RelativeLayout) convertView.findViewById(R.id.index_find_item_title_layout);
			holder.index_find_item_title = (TextView) convertView.findViewById(R.id.index_find_item_title);
			holder.index_find_item_more = (TextView) convertView.findViewById(R.id.index_find_item_more);
			holder.index_find_item_more.setText("更多");
			holder.index_find_item_gridview = (GridView) convertView.findViewById(R.id.index_find_item_gridview);
			holder.index_find_item_gridview.setNumColumns(COLUMNS);
			holder.index_find_item_gridview.setVerticalScrollBarEnabled(false);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Map<String, Object> item = mList.get(position);
		holder.index_find_item_title.setText(Html.fromHtml(item.get("caname").toString()));

		// The cast is unchecked: "gridlist" must hold a list of maps. A null value gives an empty
		// grid, because IndexGridAdapter substitutes an empty list.
		List<Map<String, Object>> gridList = (List<Map<String, Object>>) item.get("gridlist");
		// A new inner adapter is built on every bind, since a recycled row may have shown another
		// category.
		IndexGridAdapter gridAdapter = new IndexGridAdapter(context, gridList);
		holder.index_find_item_gridview.setAdapter(gridAdapter);
		setGridHeight(holder.index_find_item_gridview, gridAdapter);

		// 更多：该分类下的全部记录集
		View.OnClickListener moreListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, IndexFindMore.class);
				// catid is read when the click happens, from the map captured for this row; a
				// missing key throws.
				intent.putExtra("catid", item.get("catid").toString());
				context.startActivity(intent);
			}
		};
		holder.index_find_item_more.setOnClickListener(moreListener);
		// Both the label and the whole title bar open the same screen.
		holder.index_find_item_title_layout.setOnClickListener(moreListener);
		return convertView;
	}

	/** 宫格放在列表里不能自己滚动：按行数把高度撑开 */
	private void setGridHeight(GridView grid, IndexGridAdapter adapter) {
		ViewGroup.LayoutParams params = grid.getLayoutParams();
		int count = adapter.getCount();
		int height = 0;
		if (count > 0) {
			// Each cell is taken to be exactly screen width / COLUMNS wide when measuring; the
			// grid's padding and column spacing are not subtracted.
			int width = context.getResources().getDisplayMetrics().widthPixels;
			// Only the first cell is measured, and every cell is assumed to have that same height.
			View item = adapter.getView(0, null, grid);
			item.measure(View.MeasureSpec.makeMeasureSpec(width / COLUMNS, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// This is ceiling division. Example: 5 items in 2 columns make 3 rows; with a cell
			// height of 300, spacing of 10 and no padding, the height is 900 + 20 = 920.
			int rows = (count + COLUMNS - 1) / COLUMNS;
			height = item.getMeasuredHeight() * rows + grid.getVerticalSpacing() * (rows - 1)
					+ grid.getPaddingTop() + grid.getPaddingBottom();
		}
		// With no items the height stays 0, so the grid collapses.
		params.height = height;
		grid.setLayoutParams(params);
	}

	public final class ViewHolder {
		private RelativeLayout index_find_item_title_layout;
		private TextView index_find_item_title;
		private TextView index_find_item_more;
		private GridView index_find_item_gridview;
	}
}
