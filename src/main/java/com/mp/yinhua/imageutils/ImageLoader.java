/*
 * Loads images into ImageViews through one shared instance. A load first checks the memory cache.
 * On a miss it queues a task for a small pool of daemon threads, which download network paths into
 * a disk file named by the address's MD5, decode the image scaled to the view size, cache it and
 * post it to the main thread. A weak map from each view to its latest path lets reused views skip
 * stale work and ignore stale results. The first getInstance call fixes the thread count and queue
 * order.
 */
package com.mp.yinhua.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mp.yinhua.utils.ImageFileCache;
import com.mp.yinhua.utils.PictureUtils;

import java.io.File;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 图片加载：内存缓存(LruCache) + 磁盘缓存 + 线程池（FIFO/LIFO 队列）
 */
public class ImageLoader {

	public enum Type {
		FIFO, LIFO
	}

	/** 加载完成回调（图片查看器使用） */
	public interface OnLoadListener {
		void onLoaded(String path, Bitmap bitmap);
	}

	private static final int DEFAULT_THREAD_COUNT = 3;
	private static ImageLoader mInstance;

	/** 内存缓存 */
	public LruCache<String, Bitmap> mLruCache;

	private final Type mType;
	private final LinkedBlockingDeque<Runnable> mTaskQueue = new LinkedBlockingDeque<Runnable>();
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());
	// ImageView 当前应显示的地址（避免复用的View显示错图）
	private final Map<ImageView, String> mViewPaths = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private volatile Context mContext;

	private ImageLoader(int threadCount, Type type) {
		mType = type == null ? Type.LIFO : type;
		// The cache holds up to one eighth of the maximum heap in bytes, because sizeOf counts
		// bytes; a 64 MB heap gives an 8 MB cache.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Row bytes times height is the pixel memory; for example 4000 bytes per row and
				// 500 rows give 2,000,000.
				return value.getRowBytes() * value.getHeight();
			}
		};
		// At least one worker is started, even when threadCount is zero or negative.
		for (int i = 0; i < Math.max(1, threadCount); i++) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					while (true) {
						try {
							// takeFirst and takeLast block while the queue is empty. FIFO serves
							// the oldest request, and LIFO serves the newest first.
							Runnable task = mType == Type.FIFO ? mTaskQueue.takeFirst() : mTaskQueue.takeLast();
							task.run();
						} catch (InterruptedException e) {
							// An interrupt ends the worker. Any other error is only logged, so one
							// bad task does not stop the thread.
							return;
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			}, "yinhua-image-" + i);
			t.setDaemon(true);
			t.start();
		}
	}

	public static ImageLoader getInstance() {
		return getInstance(DEFAULT_THREAD_COUNT, Type.LIFO);
	}

	/**
	 * Synchronized so concurrent first calls create one instance; later calls ignore their
	 * arguments.
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		if (mInstance == null) {
			mInstance = new ImageLoader(threadCount, type);
		}
		return mInstance;
	}

	/**
	 * 加载图片
	 * @param path      网络地址或本地文件路径
	 * @param isFromNet true 网络图片，false 本地文件
	 */
	public void loadImage(String path, ImageView imageView, boolean isFromNet) {
		loadImage(path, imageView, isFromNet, null);
	}

	public void loadImage(final String path, final ImageView imageView, final boolean isFromNet, final OnLoadListener listener) {
		if (path == null || path.length() == 0 || imageView == null) return;
		Context c = imageView.getContext();// 每次取所在应用的 Context（单例可能比创建它的应用活得久，如 Robolectric 逐个测试换应用）
		mContext = c.getApplicationContext() != null ? c.getApplicationContext() : c;
		// The latest request for a view replaces any older one; the queued task and show both
		// compare against this entry.
		mViewPaths.put(imageView, path);
		Bitmap bm = getFromCache(path);
		if (bm != null) {
			show(path, imageView, bm, listener);
			return;
		}
		// The size is measured now, on the calling thread, because the view may be reused before
		// the task runs.
		final int[] size = getImageViewSize(imageView);
		mTaskQueue.add(new Runnable() {
			public void run() {
				// The task is skipped if its view now wants another path, unless a listener is
				// waiting for this path's result.
				if (!path.equals(mViewPaths.get(imageView)) && listener == null) return; // 已被复用，不再加载
				// The cache is checked again because another task for the same path may have
				// filled it while this one waited.
				Bitmap b = getFromCache(path);
				if (b == null) {
					if (isFromNet) {
						File f = getDiskCacheDir(mContext, md5(path));
						// A missing or empty disk file is downloaded again, while a non-empty one
						// is reused with no network request.
						if (!f.exists() || f.length() == 0) {
							ImageFileCache.download(path, f);
						}
						b = decode(f.getAbsolutePath(), size);
						// A file that fails to decode is deleted, so the next request downloads it
						// again instead of reusing bad bytes.
						if (b == null) f.delete(); // 不是图片，下次重新下载
					} else {
						b = decode(path, size);
					}
					if (b != null) mLruCache.put(path, b);
				}
				show(path, imageView, b, listener);
			}
		});
	}

	private Bitmap getFromCache(String path) {
		LruCache<String, Bitmap> cache = mLruCache;
		return cache == null ? null : cache.get(path);
	}

	private void show(final String path, final ImageView imageView, final Bitmap bm, final OnLoadListener listener) {
		Runnable r = new Runnable() {
			public void run() {
				// The bitmap is set only if the view still wants this path. The listener is called
				// either way, with null when loading failed.
				if (bm != null && path.equals(mViewPaths.get(imageView))) {
					imageView.setImageBitmap(bm);
				}
				if (listener != null) listener.onLoaded(path, bm);
			}
		};
		// This runs inline on the main thread and is posted from any other thread, because views
		// must be changed on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else mUIHandler.post(r);
	}

	/** 按控件大小压缩解码，文件不存在时为 null */
	private static Bitmap decode(String path, int[] size) {
		return new File(path).exists() ? PictureUtils.decode(path, size[0], size[1]) : null;
	}

	private static int[] getImageViewSize(ImageView imageView) {
		DisplayMetrics dm = imageView.getContext().getResources().getDisplayMetrics();
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		// Sizes are tried in order: the measured size, then layout params if positive
		// (MATCH_PARENT and WRAP_CONTENT are negative), then the max size, then the screen size,
		// and anything larger than the screen is capped to it. An unmeasured WRAP_CONTENT view
		// with no max set decodes at screen size.
		if (width <= 0 && lp != null) width = lp.width;
		if (height <= 0 && lp != null) height = lp.height;
		if (width <= 0) width = imageView.getMaxWidth();
		if (height <= 0) height = imageView.getMaxHeight();
		if (width <= 0 || width > dm.widthPixels) width = Math.max(dm.widthPixels, 1);
		if (height <= 0 || height > dm.heightPixels) height = Math.max(dm.heightPixels, 1);
		return new int[] { width, height };
	}

	/** 磁盘缓存文件 */
	public File getDiskCacheDir(Context context, String uniqueName) {
		File dir = null;
		if (context != null) {
			// The external cache is used only when storage is mounted and it exists; otherwise the
			// internal cache is used, and with no context the JVM temp directory.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				dir = context.getExternalCacheDir();
			}
			if (dir == null) dir = context.getCacheDir();
		}
		if (dir == null) dir = new File(System.getProperty("java.io.tmpdir"));
		return new File(dir, uniqueName);
	}

	/** 地址的MD5（磁盘缓存文件名） */
	public String md5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Each digest byte becomes two lowercase hex digits, which gives a 32-character
				// file name.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// If MD5 or UTF-8 is unavailable, the name falls back to hashCode, and two different
			// addresses can then share one file.
			return String.valueOf(str.hashCode());
		}
	}
}
