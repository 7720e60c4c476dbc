/*
 * Draws a scan-frame overlay with a translucent black mask outside a centred square, plus short
 * green corner marks inside the square's four corners. The square's side is three fifths of the
 * view's shorter dimension. It is recomputed from the current size on every draw, so it follows
 * layout changes.
 */
package com.mp.yinhua.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫描框：中间方框以外画半透明遮罩，四角画绿色边角
 */
public class ViewfinderView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused on every draw so that onDraw allocates no Rect.
	 */
	private final Rect frame = new Rect();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 扫描框在本 View 中的位置（宽高较小边的 3/5，居中） */
	private Rect getFramingRect() {
		// For a 1080 x 1920 view: size = 1080 * 3 / 5 = 648, left = (1080 - 648) / 2 = 216, top =
		// (1920 - 648) / 2 = 636.
		int size = Math.min(getWidth(), getHeight()) * 3 / 5;
		int left = (getWidth() - size) / 2;
		int top = (getHeight() - size) / 2;
		frame.set(left, top, left + size, top + size);
		return frame;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect f = getFramingRect();
		int width = getWidth();
		int height = getHeight();
		paint.setColor(0x60000000);
		// Four mask strips: full width above the frame, left and right of it, then full width
		// below; the right and bottom strips start one pixel past the frame edge.
		canvas.drawRect(0, 0, width, f.top, paint);
		canvas.drawRect(0, f.top, f.left, f.bottom + 1, paint);
		canvas.drawRect(f.right + 1, f.top, width, f.bottom + 1, paint);
		canvas.drawRect(0, f.bottom + 1, width, height, paint);
		// 四个边角
		paint.setColor(0xff00ff00);
		// Each corner mark is two 6-pixel-thick bars, one tenth of the frame side long, e.g. 64 px
		// for a 648 px frame.
		int len = f.width() / 10, w = 6;
		canvas.drawRect(f.left, f.top, f.left + len, f.top + w, paint);
		canvas.drawRect(f.left, f.top, f.left + w, f.top + len, paint);
		canvas.drawRect(f.right - len, f.top, f.right, f.top + w, paint);
		canvas.drawRect(f.right - w, f.top, f.right, f.top + len, paint);
		canvas.drawRect(f.left, f.bottom - w, f.left + len, f.bottom, paint);
		canvas.drawRect(f.left, f.bottom - len, f.left + w, f.bottom, paint);
		canvas.drawRect(f.right - len, f.bottom - w, f.right, f.bottom, paint);
		canvas.drawRect(f.right - w, f.bottom - len, f.right, f.bottom, paint);
	}
}
