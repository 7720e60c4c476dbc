/*
 * A DragListView variant whose footer disappears once onLoadMoreComplete(true) reports the end, so
 * a one-page list shows no "all loaded" row; the nested listener only re-declares the base
 * callbacks.
 */
package com.mp.yinhua.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 下拉刷新 + 加载更多的ListView：没有更多数据时(包括只有一页的短列表)隐藏尾部。
 */
public class DragListViewFooterGone extends DragListView {

	/** 刷新、加载更多回调 */
	public interface OnRefreshLoadingMoreListener extends DragListView.OnRefreshLoadingMoreListener {
		void onRefresh();

		void onLoadMore();
	}

	public DragListViewFooterGone(Context context) {
		super(context);
	}

	public DragListViewFooterGone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean hideFooterWhenEnd() {
		return true;
	}
}
