/*
 * Turns DragListView into a list with only a load-more footer: hasHead tells the base class there
 * is no header, and setOnRefreshListener wraps the narrower listener in the base listener type.
 * Load-more events are forwarded to it and refresh events are dropped.
 */
package com.mp.yinhua.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 只有加载更多(尾部)的ListView，没有下拉刷新头部。
 */
public class DragListViewNoRefresh extends DragListView {

	/** 加载更多回调(没有刷新) */
	public interface OnRefreshLoadingMoreListener {
		void onLoadMore();
	}

	public DragListViewNoRefresh(Context context) {
		super(context);
	}

	public DragListViewNoRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean hasHead() {
		return false;
	}

	public void setOnRefreshListener(final OnRefreshLoadingMoreListener listener) {
		if (listener == null) {
			super.setOnRefreshListener((DragListView.OnRefreshLoadingMoreListener) null);
			return;
		}
		super.setOnRefreshListener(new DragListView.OnRefreshLoadingMoreListener() {
			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				listener.onLoadMore();
			}
		});
	}
}
