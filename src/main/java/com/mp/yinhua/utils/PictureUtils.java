/*
 * Decodes image files at a reduced size in two passes. The first pass reads only the dimensions,
 * and the second decodes with the sample factor from calculateInSampleSize.
 */
package com.mp.yinhua.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片压缩
 */
public class PictureUtils {

	/** 按约 480x800 压缩读取图片 */
	public static Bitmap getSmallBitmap(String filePath) {
		return decode(filePath, 480, 800);
	}

	/** 按要求的宽高压缩读取图片 */
	public static Bitmap decode(String filePath, int reqWidth, int reqHeight) {
		if (filePath == null) return null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(filePath, options);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int heightRatio = Math.round((float) height / (float) reqHeight);
			int widthRatio = Math.round((float) width / (float) reqWidth);
			// The smaller ratio is used, so the tighter side stays near its request; e.g. an image
			// 1440 wide and 1600 high against 480x800 gives ratios 3 and 2, so the sample is 2.
			inSampleSize = Math.max(1, Math.min(heightRatio, widthRatio));
		}
		return inSampleSize;
	}
}
