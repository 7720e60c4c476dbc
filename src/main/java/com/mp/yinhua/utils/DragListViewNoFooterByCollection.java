/*
 * A DragListViewNoFooter whose header is built from the headbycollection layout instead of the
 * default one; pulling, refreshing and loading on scroll work as in the base class.
 */
package com.mp.yinhua.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp.yinhua.R;

/**
 * 记录集列表用的DragListViewNoFooter，头部换成记录集样式(headbycollection)。
 */
public class DragListViewNoFooterByCollection extends DragListViewNoFooter {

	/** 刷新、加载更多回调 */
	public interface OnRefreshLoadingMoreListener extends DragListViewNoFooter.OnRefreshLoadingMoreListener {
		void onRefresh();

		void onLoadMore();
	}

	public DragListViewNoFooterByCollection(Context context) {
		super(context);
	}

	public DragListViewNoFooterByCollection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View initHeadView(LayoutInflater inflater) {
		// This runs from the base constructor, before this class's own initialisation, and must
		// fill all four protected header fields because the base header-state code uses each of
		// them.
		View head = inflater.inflate(R.layout.headbycollection, null);
		mArrowImageView = (ImageView) head.findViewById(R.id.headerbycollection_arrowImageView);
		mHeadProgressBar = (ProgressBar) head.findViewById(R.id.headerbycollection_progressBar);
		mTipsTextView = (TextView) head.findViewById(R.id.headerbycollection_tipsTextView);
		mLastUpdatedTextView = (TextView) head.findViewById(R.id.headerbycollection_lastUpdatedTextView);
		return head;
	}
}
