/*
 * Grid view that lets the user reorder items by long-pressing and dragging. On ACTION_DOWN,
 * dispatchTouchEvent schedules a start runnable, and cancels it if the finger moves beyond the
 * touch slop or lifts. Once it runs, dispatchDraw draws the item's snapshot following the finger,
 * and every move swaps the item under the finger through the adapter. A repeating runnable scrolls
 * while the finger is near the top or bottom, and release or cancel ends the drag and clears the
 * hidden slot.
 */
package com.mp.yinhua.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.mp.yinhua.adapter.CreateMomentAdapter;

/**
 * 长按拖动排序的GridView。Adapter需要实现DragGridBaseAdapter：
 * 拖动中调用 reorderItems(from, to) + setHideItem(to)，松手时设置 CreateMomentAdapter.STOP_STATE 并 setHideItem(-1)。
 */
public class DragGridView extends GridView {

	private static final long DRAG_RESPONSE_MS = 800; // 长按多久开始拖动
	private static final int SCROLL_SPEED = 20;

	private final Handler mHandler = new Handler();
	private final Paint mDragPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Movement within this distance of the down point still counts as a long press.
	 */
	private final int mTouchSlop;

	private boolean isDrag = false;
	private boolean mCancelSent = false;
	private int mDownX, mDownY, moveX, moveY;
	/**
	 * The dragged item's current adapter position, updated on every swap so that reorderItems
	 * always moves it from where it now sits.
	 */
	private int mDragPosition = INVALID_POSITION;
	private View mStartDragItemView;
	private Bitmap mDragBitmap;
	private int mPoint2ItemTop, mPoint2ItemLeft; // 按下点在item中的位置

	public DragGridView(Context context) {
		this(context, null);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDragPaint.setAlpha(200);
	}

	private DragGridBaseAdapter dragAdapter() {
		ListAdapter adapter = getAdapter();
		// Returns null when the adapter does not support dragging, which disables starting,
		// swapping and unhiding.
		return adapter instanceof DragGridBaseAdapter ? (DragGridBaseAdapter) adapter : null;
	}

	// 长按到时间后开始拖动
	private final Runnable mLongClickRunnable = new Runnable() {
		@Override
		public void run() {
			// Gives up if the pressed view is gone or not yet measured, since a zero-size bitmap
			// cannot be created.
			if (mStartDragItemView == null || dragAdapter() == null
					|| mStartDragItemView.getWidth() <= 0 || mStartDragItemView.getHeight() <= 0) {
				return;
			}
			mDragBitmap = Bitmap.createBitmap(mStartDragItemView.getWidth(), mStartDragItemView.getHeight(),
					Bitmap.Config.ARGB_8888);
			mStartDragItemView.draw(new Canvas(mDragBitmap));
			isDrag = true;
			mCancelSent = false;
			moveX = mDownX;
			moveY = mDownY;
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			// Hides the real item so only the floating snapshot is visible.
			dragAdapter().setHideItem(mDragPosition);
			invalidate();
		}
	};

	// 拖到上下边缘时自动滚动
	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isDrag) {
				return;
			}
			int scrollY = 0;
			// With a height of 1000, a finger below 800 scrolls down 20 px and one above 200
			// scrolls up. Each step also re-checks the swap and repeats every 25 ms until the
			// finger leaves those bands or the drag ends.
			if (moveY > getHeight() * 4 / 5) {
				scrollY = SCROLL_SPEED;
			} else if (moveY < getHeight() / 5) {
				scrollY = -SCROLL_SPEED;
			}
			if (scrollY != 0) {
				smoothScrollBy(scrollY, 10);
				onSwapItem(moveX, moveY);
				mHandler.postDelayed(this, 25);
			}
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX(), y = (int) ev.getY();
		if (isDrag) {
			if (!mCancelSent) {// 子控件(输入框等)不再接收这次触摸
				mCancelSent = true;
				// The cancel is a copy of the current event and is sent once per drag; every later
				// event is consumed here.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				moveX = x;
				moveY = y;
				invalidate();
				onSwapItem(x, y);
				// Removing before posting keeps at most one scroll loop queued.
				mHandler.removeCallbacks(mScrollRunnable);
				mHandler.post(mScrollRunnable);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				onStopDrag();
				break;
			}
			return true;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mDragPosition = pointToPosition(x, y);
			mHandler.removeCallbacks(mLongClickRunnable);
			if (mDragPosition != INVALID_POSITION) {
				// Child indices count from the first visible position, so the adapter position is
				// converted.
				mStartDragItemView = getChildAt(mDragPosition - getFirstVisiblePosition());
				if (mStartDragItemView != null) {
					// Offset of the touch within the item, used to keep the snapshot under the
					// same point while dragging.
					mPoint2ItemTop = mDownY - mStartDragItemView.getTop();
					mPoint2ItemLeft = mDownX - mStartDragItemView.getLeft();
					mHandler.postDelayed(mLongClickRunnable, DRAG_RESPONSE_MS);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
				mHandler.removeCallbacks(mLongClickRunnable);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mHandler.removeCallbacks(mLongClickRunnable);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** 拖到另一个item上时交换位置 */
	private void onSwapItem(int x, int y) {
		int tempPosition = pointToPosition(x, y);
		DragGridBaseAdapter adapter = dragAdapter();
		if (adapter != null && tempPosition != INVALID_POSITION && tempPosition != mDragPosition) {
			adapter.reorderItems(mDragPosition, tempPosition);
			adapter.setHideItem(tempPosition);
			mDragPosition = tempPosition;
		}
	}

	private void onStopDrag() {
		isDrag = false;
		mHandler.removeCallbacks(mScrollRunnable);
		mDragBitmap = null;
		mStartDragItemView = null;
		CreateMomentAdapter.STOP_STATE = true;
		DragGridBaseAdapter adapter = dragAdapter();
		if (adapter != null) {
			adapter.setHideItem(-1);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (isDrag && mDragBitmap != null) {// 跟着手指的item镜像
			// Drawn after the children so it sits on top; the alpha of 200 set in the constructor
			// makes it translucent.
			canvas.drawBitmap(mDragBitmap, moveX - mPoint2ItemLeft, moveY - mPoint2ItemTop, mDragPaint);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Pending callbacks are removed so neither runnable runs after the view leaves the window.
		mHandler.removeCallbacks(mLongClickRunnable);
		mHandler.removeCallbacks(mScrollRunnable);
		super.onDetachedFromWindow();
	}
}
