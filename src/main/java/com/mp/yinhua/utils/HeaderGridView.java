/*
 * Lets a GridView show header views that each fill a whole row. addHeaderView wraps each view in a
 * container that measures to the grid's inner width and stores it in a list. setAdapter shares
 * that list with HeaderViewGridAdapter, which puts numColumns cells per header ahead of the data
 * and fills the extra cells with invisible spacers. onMeasure passes the current column count to
 * the wrapper so the header cell count follows layout changes.
 */
package com.mp.yinhua.utils;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * 可以添加整行头部的GridView(头部占满一行，其余列用不可见的占位控件补齐)。
 * addHeaderView 必须在 setAdapter 之前调用。
 */
public class HeaderGridView extends GridView {

	/**
	 * One header entry: the caller's view, the full-width container that is actually given to the
	 * grid, the value getItem returns for its cell, and whether that cell reports itself enabled.
	 */
	private static class FixedViewInfo {
		View view;
		ViewGroup viewContainer;
		Object data;
		boolean isSelectable;
	}

	/**
	 * The wrapper adapter holds this same list, so a header added after setAdapter shows once the
	 * wrapper notifies its observers.
	 */
	private final ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<FixedViewInfo>();

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The column count is only known after super.onMeasure. When it has changed, setNumColumns
		// notifies observers so the header cells are counted again.
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewGridAdapter) {
			((HeaderViewGridAdapter) adapter).setNumColumns(getNumColumns());
		}
	}

	public void addHeaderView(View v) {
		addHeaderView(v, null, true);
	}

	public void addHeaderView(View v, Object data, boolean isSelectable) {
		ListAdapter adapter = getAdapter();
		// A plain adapter that is already set cannot hold header cells, so adding a header is
		// refused. It is accepted when there is no adapter or when the adapter is the wrapper.
		if (adapter != null && !(adapter instanceof HeaderViewGridAdapter)) {
			throw new IllegalStateException("Cannot add header view to grid -- setAdapter has already been called.");
		}
		FixedViewInfo info = new FixedViewInfo();
		FrameLayout fl = new FullWidthFixedViewLayout(getContext());
		fl.addView(v);
		info.view = v;
		info.viewContainer = fl;
		info.data = data;
		info.isSelectable = isSelectable;
		mHeaderViewInfos.add(info);
		if (adapter != null) {
			((HeaderViewGridAdapter) adapter).notifyDataSetChanged();
		}
	}

	public int getHeaderViewCount() {
		return mHeaderViewInfos.size();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mHeaderViewInfos.size() > 0 && adapter != null) {
			HeaderViewGridAdapter hadapter = new HeaderViewGridAdapter(mHeaderViewInfos, adapter);
			int numColumns = getNumColumns();
			// getNumColumns may not be resolved before the first layout. Values under 2 keep the
			// wrapper's default of 1 until onMeasure supplies the real count.
			if (numColumns > 1) {
				hadapter.setNumColumns(numColumns);
			}
			super.setAdapter(hadapter);
		} else {
			super.setAdapter(adapter);
		}
	}

	/** 头部的容器：宽度总是整个GridView的宽度 */
	private class FullWidthFixedViewLayout extends FrameLayout {
		public FullWidthFixedViewLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Forces the header to the grid's width minus its horizontal padding, so it spans the
			// row instead of one column. Before the grid is measured this is 0 or less, and the
			// incoming spec is kept.
			int targetWidth = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
					- HeaderGridView.this.getPaddingRight();
			if (targetWidth > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** 把头部(及其所在行的占位)放在数据前面的包装Adapter */
	private static class HeaderViewGridAdapter implements WrapperListAdapter, Filterable {
		private final DataSetObservable mDataSetObservable = new DataSetObservable();
		private final ListAdapter mAdapter;
		private final ArrayList<FixedViewInfo> mHeaderViewInfos;
		private int mNumColumns = 1;

		HeaderViewGridAdapter(ArrayList<FixedViewInfo> headerViewInfos, ListAdapter adapter) {
			mAdapter = adapter;
			mHeaderViewInfos = headerViewInfos;
		}

		void setNumColumns(int numColumns) {
			if (numColumns >= 1 && mNumColumns != numColumns) {
				mNumColumns = numColumns;
				notifyDataSetChanged();
			}
		}

		/**
		 * Each header takes one full row; e.g. 2 headers in 3 columns take positions 0 to 5, and
		 * data item 0 is at position 6.
		 */
		private int headerCells() {
			return mHeaderViewInfos.size() * mNumColumns;
		}

		@Override
		public boolean isEmpty() {
			return (mAdapter == null || mAdapter.isEmpty()) && mHeaderViewInfos.size() == 0;
		}

		@Override
		public int getCount() {
			return headerCells() + (mAdapter != null ? mAdapter.getCount() : 0);
		}

		@Override
		public boolean areAllItemsEnabled() {
			if (mAdapter == null) {
				return true;
			}
			for (FixedViewInfo info : mHeaderViewInfos) {
				if (!info.isSelectable) {
					return false;
				}
			}
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			if (position < headerCells()) {
				// Only the first cell of a header row can be enabled; the spacer cells after it
				// are always disabled.
				return position % mNumColumns == 0 && mHeaderViewInfos.get(position / mNumColumns).isSelectable;
			}
			return mAdapter != null && mAdapter.isEnabled(position - headerCells());
		}

		@Override
		public Object getItem(int position) {
			if (position < headerCells()) {
				return position % mNumColumns == 0 ? mHeaderViewInfos.get(position / mNumColumns).data : null;
			}
			return mAdapter != null ? mAdapter.getItem(position - headerCells()) : null;
		}

		@Override
		public long getItemId(int position) {
			if (mAdapter != null && position >= headerCells()) {
				return mAdapter.getItemId(position - headerCells());
			}
			return -1;
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter != null && mAdapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < headerCells()) {
				// position / mNumColumns picks the header row; with 3 columns, positions 3, 4 and
				// 5 all belong to header 1, and only position 3 returns its container.
				ViewGroup container = mHeaderViewInfos.get(position / mNumColumns).viewContainer;
				if (position % mNumColumns == 0) {
					return container;
				}
				// 头部所在行的其余列：不可见的占位控件
				if (convertView == null) {
					convertView = new View(parent.getContext());
				}
				convertView.setVisibility(View.INVISIBLE);
				// The spacer takes the header's current height so the row lines up; this is 0
				// until the header has been laid out.
				convertView.setMinimumHeight(container.getHeight());
				return convertView;
			}
			return mAdapter.getView(position - headerCells(), convertView, parent);
		}

		@Override
		public int getItemViewType(int position) {
			if (position < headerCells()) {
				if (position % mNumColumns != 0) {
					// Spacers get the type index just past the wrapped adapter's types, which the
					// +1 in getViewTypeCount reserves, so a recycled spacer is never passed to the
					// wrapped adapter. Header containers use the header/footer type.
					return mAdapter != null ? mAdapter.getViewTypeCount() : 1;
				}
				return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
			}
			return mAdapter != null ? mAdapter.getItemViewType(position - headerCells())
					: AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter != null ? mAdapter.getViewTypeCount() + 1 : 2;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.registerObserver(observer);
			if (mAdapter != null) {
				mAdapter.registerDataSetObserver(observer);
			}
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.unregisterObserver(observer);
			if (mAdapter != null) {
				mAdapter.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public Filter getFilter() {
			return mAdapter instanceof Filterable ? ((Filterable) mAdapter).getFilter() : null;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		void notifyDataSetChanged() {
			mDataSetObservable.notifyChanged();
		}
	}
}
