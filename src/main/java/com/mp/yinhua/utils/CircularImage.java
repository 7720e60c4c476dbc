/*
 * Image view that draws its content as a circle. The normal ImageView drawing, including
 * scaleType, is rendered into an offscreen bitmap, which then paints a circle filling the smaller
 * side of the padded area.
 */
package com.mp.yinhua.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：把图片按ImageView的scaleType画好后裁成圆形。
 */
public class CircularImage extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Reused across draws and recreated only when the view size changes.
	 */
	private Bitmap buffer;
	private Canvas bufferCanvas;

	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		if (getDrawable() == null || w <= 0 || h <= 0) {
			return;
		}
		if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
			buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(buffer);
		}
		// Clears the previous frame so transparent parts of the image do not show old pixels.
		buffer.eraseColor(0);
		super.onDraw(bufferCanvas);
		paint.setShader(new BitmapShader(buffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		float cx = (getPaddingLeft() + w - getPaddingRight()) / 2f;
		float cy = (getPaddingTop() + h - getPaddingBottom()) / 2f;
		// For 100 x 80 with padding 10 on each side: the centre is (50, 40) and the radius is
		// min(80, 60) / 2 = 30.
		float radius = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2f;
		canvas.drawCircle(cx, cy, radius, paint);
	}
}
