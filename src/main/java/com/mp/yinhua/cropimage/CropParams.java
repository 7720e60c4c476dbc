/*
 * Holds the settings for one crop run. They start as a square 300×300 JPEG crop of any image type,
 * written to one fixed cache file in the external storage root. CropHelper reads every field when
 * it builds the crop intent.
 */
package com.mp.yinhua.cropimage;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * 裁剪参数：拍照/图库图片复制到 uri 指向的缓存文件，裁剪结果也写回这个文件
 */
public class CropParams {

	public static final String CROP_CACHE_FILE_NAME = "crop_cache_file.jpg";
	public static final String CROP_TYPE = "image/*";
	public static final String OUTPUT_FORMAT = Bitmap.CompressFormat.JPEG.toString();
	public static final int DEFAULT_ASPECT = 1;
	public static final int DEFAULT_OUTPUT = 300;

	// Create/Edit 上传的就是这个文件：外部存储根目录/crop_cache_file.jpg
	public Uri uri;

	public String type;
	public String outputFormat;
	public String crop;

	public boolean scale;
	public boolean returnData;
	public boolean noFaceDetection;
	public boolean scaleUpIfNeeded;

	public int aspectX;
	public int aspectY;

	public int outputX;
	public int outputY;

	public CropParams() {
		// Every instance points at the same file, so two crop runs at once would share and
		// overwrite it.
		uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), CROP_CACHE_FILE_NAME));
		type = CROP_TYPE;
		outputFormat = OUTPUT_FORMAT;
		// crop is the string "true" rather than a boolean, and it travels as a string extra.
		crop = "true";
		scale = true;
		// With returnData false, the cropped image is read from uri, not from the returned intent.
		returnData = false;
		noFaceDetection = true;
		scaleUpIfNeeded = true;
		aspectX = DEFAULT_ASPECT;
		aspectY = DEFAULT_ASPECT;
		outputX = DEFAULT_OUTPUT;
		outputY = DEFAULT_OUTPUT;
	}
}
