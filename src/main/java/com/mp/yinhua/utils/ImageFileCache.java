package com.mp.yinhua.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 图片的磁盘缓存：<外部存储>/yinhua/ImgCach/<文件名>，外部存储不可写时用应用自己的目录
 */
public class ImageFileCache {

	private static final String CACHE_SUFFIX = ".cach";
	private static Context appContext;

	public ImageFileCache() {
	}

	public ImageFileCache(Context context) {
		if (context != null) {
			appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	/** 缓存目录 */
	public File getDirectory() {
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + CommonUtil.IMG_CACH);
		dir.mkdirs();
		if ((!dir.isDirectory() || !dir.canWrite()) && appContext != null) {
			File base = appContext.getExternalFilesDir(null);
			if (base == null) base = appContext.getCacheDir();
			dir = new File(base, "ImgCach");
			dir.mkdirs();
		}
		return dir;
	}

	/** 图片地址转成缓存文件名 */
	public String convertUrlToFileName(String url) {
		String name = url == null ? "" : url;
		int i = name.indexOf("://");
		if (i >= 0) name = name.substring(i + 3);
		return name.replaceAll("[^A-Za-z0-9._-]", "_") + CACHE_SUFFIX;
	}

	public File getFile(String url) {
		return new File(getDirectory(), convertUrlToFileName(url));
	}

	/** 从缓存读取图片，没有返回null */
	public Bitmap getImage(String url) {
		File file = getFile(url);
		if (!file.exists() || file.length() == 0) return null;
		Bitmap bmp = PictureUtils.decode(file.getPath(), 480, 800);
		if (bmp == null) {
			file.delete();
		} else {
			file.setLastModified(System.currentTimeMillis());
		}
		return bmp;
	}

	/** 把下载的数据写入缓存 */
	public boolean saveStream(InputStream is, String url) {
		File file = getFile(url);
		File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		try {
			FileOutputStream fos = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.close();
			return tmp.length() > 0 && tmp.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			tmp.delete();
		}
	}
}
