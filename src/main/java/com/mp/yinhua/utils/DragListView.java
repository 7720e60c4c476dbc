/*
 * A ListView with a pull-down refresh header and a load-more footer. The constructor calls the
 * hasHead, hasFooter, hideFooterWhenEnd and initHeadView hooks, so subclasses choose the header
 * layout and how the footer behaves. Touch events move the header through the normal, pull,
 * release and refreshing states by changing its top padding, and releasing it past its own height
 * calls onRefresh. Reaching the last row or tapping the footer calls onLoadMore, but only after
 * the owner has made loading possible with onLoadMoreComplete(false). The owner must answer each
 * callback with onRefreshComplete or onLoadMoreComplete before the next one can fire.
 */
package com.mp.yinhua.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp.yinhua.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新 + 滑到底部(或点击尾部)加载更多的ListView。
 * 子类通过 hasHead()/hasFooter()/hideFooterWhenEnd()/initHeadView() 决定头部、尾部的样式。
 */
public class DragListView extends ListView implements AbsListView.OnScrollListener, View.OnClickListener {

	/** 刷新、加载更多回调 */
	public interface OnRefreshLoadingMoreListener {
		void onRefresh();

		void onLoadMore();
	}

	// 头部状态
	private static final int HEAD_NORMAL = 0, HEAD_PULL = 1, HEAD_RELEASE = 2, HEAD_REFRESHING = 3;
	// 尾部状态：NONE=还没有数据(不加载)，NORMAL=可以加载，LOADING=加载中，END=没有更多
	private static final int MORE_NONE = 0, MORE_NORMAL = 1, MORE_LOADING = 2, MORE_END = 3;
	// 手指移动距离与头部拉出距离的比例
	private static final int RATIO = 2;

	// 头部
	protected View mHeadView;
	protected ImageView mArrowImageView;
	protected ProgressBar mHeadProgressBar;
	protected TextView mTipsTextView;
	protected TextView mLastUpdatedTextView;
	/**
	 * Measured once in init; a top padding of minus this value hides the header exactly.
	 */
	private int mHeadHeight;
	private RotateAnimation mAnimation, mReverseAnimation;

	// 尾部
	private View mFootView;
	private View mFootContent;
	private TextView mLoadMoreTextView;
	private View mLoadingLayout;

	private int mHeadState = HEAD_NORMAL;
	private int mMoreState = MORE_NONE;
	/**
	 * True while the current gesture started at the top or reached it, so finger movement drives
	 * the header instead of only scrolling.
	 */
	private boolean mIsRecord = false;
	/**
	 * Set when a drag falls back from RELEASE to PULL, so updateHeadState plays the reverse arrow
	 * animation once and then clears the flag.
	 */
	private boolean mBack = false;
	/**
	 * Y where pulling began; it is reset when a gesture first reaches the top mid-drag, so the
	 * offset starts at zero from that point.
	 */
	private int mStartY;

	private OnRefreshLoadingMoreListener mListener;
	/**
	 * The caller's own scroll listener; the list itself stays registered as the real listener and
	 * forwards every callback to this one.
	 */
	private AbsListView.OnScrollListener mScrollListener;

	public DragListView(Context context) {
		super(context);
		init(context);
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/** 是否有下拉刷新头部 */
	protected boolean hasHead() {
		return true;
	}

	/** 是否有可见的加载更多尾部 */
	protected boolean hasFooter() {
		return true;
	}

	/** 没有更多数据时是否隐藏尾部(否则显示"已全部加载") */
	protected boolean hideFooterWhenEnd() {
		return false;
	}

	/** 加载头部布局并找到其中的控件，返回头部 */
	protected View initHeadView(LayoutInflater inflater) {
		View head = inflater.inflate(R.layout.head, null);
		mArrowImageView = (ImageView) head.findViewById(R.id.head_arrowImageView);
		mHeadProgressBar = (ProgressBar) head.findViewById(R.id.head_progressBar);
		mTipsTextView = (TextView) head.findViewById(R.id.head_tipsTextView);
		mLastUpdatedTextView = (TextView) head.findViewById(R.id.head_lastUpdatedTextView);
		return head;
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		if (hasHead()) {
			mHeadView = initHeadView(inflater);
			mHeadView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// Measured with unspecified specs before any layout, so the header's natural height is
			// known and negative padding can hide it.
			mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mHeadHeight = mHeadView.getMeasuredHeight();
			setHeadPadding(-mHeadHeight);
			// Added as not selectable, so taps on the header do not count as item clicks.
			addHeaderView(mHeadView, null, false);

			// The arrow turns 180 degrees over 250 ms, and fillAfter keeps it turned; the reverse
			// animation turns it back when the drag falls back.
			mAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			mAnimation.setInterpolator(new LinearInterpolator());
			mAnimation.setDuration(250);
			mAnimation.setFillAfter(true);
			mReverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			mReverseAnimation.setInterpolator(new LinearInterpolator());
			mReverseAnimation.setDuration(250);
			mReverseAnimation.setFillAfter(true);
			updateHeadState(HEAD_NORMAL);
		}
		if (hasFooter()) {
			mFootView = inflater.inflate(R.layout.footer, null);
			mFootContent = mFootView.findViewById(R.id.load_more_bg_view);
			mLoadMoreTextView = (TextView) mFootView.findViewById(R.id.load_more_tv);
			mLoadingLayout = mFootView.findViewById(R.id.loading_layout);
			// Taps go to the dedicated load-more view if the layout has one, otherwise to the
			// whole footer.
			View clickView = mFootView.findViewById(R.id.load_more_view);
			(clickView != null ? clickView : mFootView).setOnClickListener(this);
			addFooterView(mFootView, null, false);
			// Starts in MORE_NONE, so nothing loads until onLoadMoreComplete(false) marks more
			// data as loadable.
			updateFootState(MORE_NONE);
		}
		// Registers on super because the override below only stores the caller's listener.
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshLoadingMoreListener listener) {
		this.mListener = listener;
	}

	/**
	 * The list stays ListView's real scroll listener, so a caller cannot replace load-more
	 * detection; the listener given here receives each forwarded callback.
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		this.mScrollListener = l;
	}

	/** 下拉刷新结束(第一页加载完成时也会调用) */
	public void onRefreshComplete() {
		// Subclasses without a header skip this; otherwise the time is stamped and the header
		// collapses.
		if (mHeadView == null) {
			return;
		}
		mLastUpdatedTextView.setText("最近更新: "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
		updateHeadState(HEAD_NORMAL);
	}

	/**
	 * 加载更多结束
	 * @param isEnd true=没有更多数据了(nextpage为0)，false=还可以继续加载
	 */
	public void onLoadMoreComplete(boolean isEnd) {
		updateFootState(isEnd ? MORE_END : MORE_NORMAL);
	}

	private int dataCount() {
		// Counts adapter rows only: 10 data rows plus one header and one footer give getCount() 12
		// and this 10; with no adapter the count is 0.
		return getAdapter() == null ? 0 : getCount() - getHeaderViewsCount() - getFooterViewsCount();
	}

	/** 开始加载更多(滑到底部或点击尾部) */
	private void loadMore() {
		// Skips when the state is not loadable (none yet, already loading or at the end), while a
		// refresh runs, with no listener or with no data rows.
		if (mMoreState != MORE_NORMAL || mHeadState == HEAD_REFRESHING || mListener == null || dataCount() <= 0) {
			return;
		}
		// The state becomes LOADING before the callback, so the repeated scroll events during the
		// request are ignored.
		updateFootState(MORE_LOADING);
		mListener.onLoadMore();
	}

	@Override
	public void onClick(View v) {
		loadMore();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires when the last visible position reaches the end of all rows, header and footer
		// included; for example first 8 plus 4 visible is at least 12 in total.
		if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/** 列表是否在最顶端(头部可以被拉出) */
	private boolean isAtTop() {
		// An empty list counts as at the top; otherwise the first row must be position 0 and not
		// scrolled above the list's top padding.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mHeadView != null && isEnabled()) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Pulling is tracked for gestures that start at the top; doActionMove can still
				// pick one up later in the drag.
				mIsRecord = isAtTop();
				mStartY = (int) ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				doActionMove((int) ev.getY());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				doActionUp();
				break;
			}
		}
		// The event is always passed on, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	private void doActionMove(int y) {
		// A drag that scrolls the list back to the top starts tracking there, using the current y
		// as the zero point.
		if (!mIsRecord && isAtTop()) {
			mIsRecord = true;
			mStartY = y;
		}
		// While refreshing, the header stays fixed at full height and drags only scroll.
		if (!mIsRecord || mHeadState == HEAD_REFRESHING) {
			return;
		}
		// RATIO halves the finger travel. With an 80 px header, 200 px down gives offset 100,
		// padding +20 and RELEASE; moving back to 120 px gives offset 60, padding -20 and PULL
		// with the arrow turned back.
		int offset = (y - mStartY) / RATIO;
		switch (mHeadState) {
		case HEAD_NORMAL:
			if (offset > 0) {
				setHeadPadding(offset - mHeadHeight);
				updateHeadState(HEAD_PULL);
			}
			break;
		case HEAD_PULL:
			// Keeps the list pinned at the top while the header is stretched.
			setSelection(0);
			setHeadPadding(offset - mHeadHeight);
			if (offset <= 0) {
				updateHeadState(HEAD_NORMAL);
			} else if (offset > mHeadHeight) {
				updateHeadState(HEAD_RELEASE);
			}
			break;
		case HEAD_RELEASE:
			setSelection(0);
			setHeadPadding(offset - mHeadHeight);
			if (offset <= 0) {
				updateHeadState(HEAD_NORMAL);
			} else if (offset <= mHeadHeight) {
				mBack = true;
				updateHeadState(HEAD_PULL);
			}
			break;
		}
	}

	private void doActionUp() {
		// Ends the gesture: a short pull snaps closed, and a pull past the threshold starts the
		// refresh and its callback.
		mIsRecord = false;
		mBack = false;
		if (mHeadState == HEAD_PULL) {
			updateHeadState(HEAD_NORMAL);
		} else if (mHeadState == HEAD_RELEASE) {
			updateHeadState(HEAD_REFRESHING);
			if (mListener != null) {
				mListener.onRefresh();
			}
		}
	}

	private void setHeadPadding(int top) {
		mHeadView.setPadding(mHeadView.getPaddingLeft(), top, mHeadView.getPaddingRight(), mHeadView.getPaddingBottom());
	}

	private void updateHeadState(int state) {
		// The previous state is kept so that RELEASE starts the flip animation only on entry, not
		// on every move.
		int old = mHeadState;
		mHeadState = state;
		switch (state) {
		case HEAD_NORMAL:
			// Entering NORMAL always hides the header again, whatever padding the drag left.
			setHeadPadding(-mHeadHeight);
			mHeadProgressBar.setVisibility(View.GONE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.VISIBLE);
			mTipsTextView.setText("下拉刷新");
			break;
		case HEAD_PULL:
			mHeadProgressBar.setVisibility(View.GONE);
			mArrowImageView.setVisibility(View.VISIBLE);
			mTipsTextView.setText("下拉刷新");
			if (mBack) {
				mBack = false;
				mArrowImageView.clearAnimation();
				mArrowImageView.startAnimation(mReverseAnimation);
			}
			break;
		case HEAD_RELEASE:
			if (old != HEAD_RELEASE) {
				mArrowImageView.clearAnimation();
				mArrowImageView.startAnimation(mAnimation);
			}
			mTipsTextView.setText("松开刷新");
			break;
		case HEAD_REFRESHING:
			// Zero padding shows the full header, with the spinner, for the length of the refresh.
			setHeadPadding(0);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.GONE);
			mHeadProgressBar.setVisibility(View.VISIBLE);
			mTipsTextView.setText("正在刷新...");
			break;
		}
	}

	private void updateFootState(int state) {
		// The state is stored even with no footer, so footerless subclasses still load more on
		// scroll.
		mMoreState = state;
		if (mFootView == null) {
			return;
		}
		// The footer content shows while loading is possible or running. At the end it shows only
		// when hideFooterWhenEnd is false and there is data; in MORE_NONE it is hidden.
		boolean show = state == MORE_NORMAL || state == MORE_LOADING
				|| (state == MORE_END && !hideFooterWhenEnd() && dataCount() > 0);
		mFootContent.setVisibility(show ? View.VISIBLE : View.GONE);
		mLoadingLayout.setVisibility(state == MORE_LOADING ? View.VISIBLE : View.GONE);
		mLoadMoreTextView.setVisibility(state == MORE_LOADING ? View.GONE : View.VISIBLE);
		mLoadMoreTextView.setText(state == MORE_END ? "已经全部加载完毕" : "点击加载更多");
	}
}
