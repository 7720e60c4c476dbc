/*
 * Static holding area for the images picked for a post: compressed bitmaps and their paths live in
 * two lists that stay filled until clear() is called. revitionImageSize decodes a stream at a
 * power-of-two reduced scale.
 */
package com.mp.yinhua.uploadimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 发布瞬间时选中的图片（Write 填充，LocalService 上传，MomentAdapter 显示"刚刚"发布的图片）
 */
public class Bimp {

	// 最多选择的图片数
	public static final int MAX = 9;
	// 压缩后的图片
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();
	// 图片路径：文件名（去掉扩展名）就是 FileUtils.SDPATH 下压缩图的名字
	public static List<String> drr = new ArrayList<String>();

	/**
	 * 读取图片并按比例缩小（长边不超过 1000 像素）
	 */
	public static Bitmap revitionImageSize(InputStream in) throws IOException {
		// The stream is buffered in memory because the data is decoded twice, once for bounds and
		// once for pixels; the stream is closed here.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int len;
		while ((len = in.read(buff)) != -1) {
			bos.write(buff, 0, len);
		}
		in.close();
		byte[] data = bos.toByteArray();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int i = 0;
		// Halves the size until both sides fit in 1000; e.g. 4000 x 3000 stops at i = 2, so
		// inSampleSize 4 gives about 1000 x 750.
		while ((options.outWidth >> i) > 1000 || (options.outHeight >> i) > 1000) {
			i++;
		}
		options.inSampleSize = 1 << i;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** 清空已选图片 */
	public static void clear() {
		bmp.clear();
		drr.clear();
	}
}
