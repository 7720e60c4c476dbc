/*
 * A DragListView variant with no footer view; the footer state is still tracked, so reaching the
 * last row still calls onLoadMore once the owner has enabled loading.
 */
package com.mp.yinhua.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 下拉刷新的ListView，没有可见的尾部：滑到最后一项时自动加载更多。
 */
public class DragListViewNoFooter extends DragListView {

	/** 刷新、加载更多回调 */
	public interface OnRefreshLoadingMoreListener extends DragListView.OnRefreshLoadingMoreListener {
		void onRefresh();

		void onLoadMore();
	}

	public DragListViewNoFooter(Context context) {
		super(context);
	}

	public DragListViewNoFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean hasFooter() {
		return false;
	}
}
