/*
 * Loads avatar bitmaps into ImageViews through two cache levels: a memory LruCache sized to one
 * sixteenth of the maximum heap, backed by ImageFileCache files that are downloaded on a miss.
 * addTask shows memory hits at once. Otherwise it hands the work to a pool of three daemon threads
 * and posts the result to the main thread. viewUrls keeps the latest address for each view, so
 * late results for reused views are dropped.
 */
package com.mp.yinhua.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 旧版界面的图片（头像）加载：内存缓存 + ImageFileCache 磁盘缓存
 */
public class ImageLoader {

	private static ImageLoader instance;

	private final ImageFileCache fileCache;
	private final LruCache<String, Bitmap> memoryCache;
	private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "yinhua-avatar");
			t.setDaemon(true);
			return t;
		}
	});
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private ImageLoader(Context context) {
		fileCache = new ImageFileCache(context);
		memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Entries are weighed in bytes, so the cache limit is a byte budget, not an entry
				// count.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	/** 异步加载图片到 ImageView */
	public void addTask(final String url, final ImageView imageView) {
		if (url == null || url.length() == 0 || imageView == null) return;
		viewUrls.put(imageView, url);
		// A memory hit is used only while its disk file still exists; once the file is gone, the
		// image is decoded or downloaded again.
		Bitmap bm = memoryCache.get(url);
		// 缓存文件被删除（例如换了头像）时重新加载
		if (bm != null && !fileCache.getFile(url).exists()) {
			memoryCache.remove(url);
			bm = null;
		}
		if (bm != null) {
			imageView.setImageBitmap(bm);
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				// Skips the work if the view was given another address before this task started.
				if (!url.equals(viewUrls.get(imageView))) return;
				Bitmap b = fileCache.getImage(url);
				if (b == null && ImageFileCache.download(url, fileCache.getFile(url))) {
					b = fileCache.getImage(url);
				}
				if (b == null) return;
				memoryCache.put(url, b);
				final Bitmap result = b;
				handler.post(new Runnable() {
					public void run() {
						// Checked again on the main thread, because the view may have been reused
						// while the image was loading.
						if (url.equals(viewUrls.get(imageView))) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}
}
