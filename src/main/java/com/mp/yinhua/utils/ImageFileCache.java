/*
 * A disk cache for images: each URL maps to a sanitised file name under the cache directory,
 * getImage decodes a cached file and marks it as recently used, and download fetches a URL into a
 * file through a temporary copy.
 */
package com.mp.yinhua.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片的磁盘缓存：<外部存储>/yinhua/ImgCach/<文件名>，外部存储不可写时用应用自己的目录
 */
public class ImageFileCache {

	private static final String CACHE_SUFFIX = ".cach";
	/**
	 * Static, so a context given to any instance also serves later no-argument instances when the
	 * fallback directory is needed.
	 */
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
		// Falls back to the app's external files directory, or to its cache directory when that is
		// unavailable, but only if a context was supplied.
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
		// A file that cannot be decoded is removed, so the next load downloads it again; a good
		// one gets a fresh modification time.
		if (bmp == null) {
			file.delete();
		} else {
			file.setLastModified(System.currentTimeMillis());
		}
		return bmp;
	}

	/** 下载到 target（先写临时文件，完整下载后再改名） */
	public static boolean download(String url, File target) {
		// The thread id in the temp name keeps simultaneous downloads of the same URL apart.
		File tmp = new File(target.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		HttpURLConnection con = null;
		try {
			if (target.getParentFile() != null) target.getParentFile().mkdirs();
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setInstanceFollowRedirects(true);
			if (con.getResponseCode() >= 400) return false;
			try (InputStream is = con.getInputStream(); FileOutputStream fos = new FileOutputStream(tmp)) {
				byte[] buf = new byte[8192];
				int len;
				while ((len = is.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}
			}
			// Only a non-empty download replaces the target. The finally block deletes the temp
			// file every time, and after a successful rename that file is already gone.
			return tmp.length() > 0 && tmp.renameTo(target);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			tmp.delete();
			if (con != null) con.disconnect();
		}
	}
}
