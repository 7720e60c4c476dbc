/*
 * Manages a scratch directory on external storage for compressed post images. It saves bitmaps
 * there as JPEG, deletes single files by name, and removes the directory's entries and the
 * directory itself.
 */
package com.mp.yinhua.uploadimage;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 发布瞬间时压缩图片的临时目录
 */
public class FileUtils {

	public static String SDPATH = Environment.getExternalStorageDirectory() + "/formats/";

	/**
	 * 保存压缩图：SDPATH + picName + ".JPEG"
	 */
	public static boolean saveBitmap(Bitmap bm, String picName) {
		// ".JPEG" is appended here, whereas delFile expects the full name including its extension.
		File f = new File(SDPATH, picName + ".JPEG");
		FileOutputStream out = null;
		try {
			// Creates the directory on first save; the stream is closed in finally on both success
			// and failure.
			f.getParentFile().mkdirs();
			out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** 删除 SDPATH 下的一个文件 */
	public static void delFile(String fileName) {
		File file = new File(SDPATH + fileName);
		if (file.isFile()) {
			file.delete();
		}
	}

	/** 删除整个临时目录 */
	public static void deleteDir() {
		File dir = new File(SDPATH);
		if (!dir.exists() || !dir.isDirectory()) return;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Only entries directly inside the directory are deleted, and the directory itself
				// is removed last.
				file.delete();
			}
		}
		dir.delete();
	}
}
