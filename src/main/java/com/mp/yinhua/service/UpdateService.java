/*
 * Started service that downloads the latest package into app storage on a worker thread and hands
 * it to the system installer. The download URL comes from a version endpoint, and progress is
 * posted as one updating notification on a low-importance channel. On success the file is
 * published in apkFile, which ApkProvider reads to serve the content URI, and an install view
 * intent is started. On failure the partial file is deleted; the service stops itself after either
 * outcome.
 */
package com.mp.yinhua.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;

/**
 * 后台下载新版本安装包，通知栏显示进度，下载完成后打开安装界面
 */
public class UpdateService extends Service {
	/**
	 * One fixed id, so each progress post replaces the previous notification.
	 */
	private static final int NOTIFY_ID = 1;
	private static final String CHANNEL = "update";
	private NotificationManager manager;
	private String appName;
	/** 下载好的安装包 */
	public static File apkFile;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Falls back to "yinhua" when the intent or the extra is absent; the name becomes both the
		// file name and the notification title.
		appName = intent != null && intent.getStringExtra("app_name") != null ? intent.getStringExtra("app_name") : "yinhua";
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Re-creating a channel with the same id on later starts does not add a second channel.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, appName, NotificationManager.IMPORTANCE_LOW));
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}).start();
		// With START_NOT_STICKY, the system does not restart the service if the process is killed
		// mid-download.
		return START_NOT_STICKY;
	}

	/** 安装包地址由版本接口给出 */
	private void download() {
		File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// getExternalFilesDir returns null when shared storage is unavailable; the internal cache
		// directory is then used.
		if (dir == null) dir = getCacheDir();
		File file = new File(dir, appName + ".apk");
		try {
			JSONObject json = new JSONParser(this).makeHttpRequest(CommonUtil.SERVER_IP + "api/appversion/android.php?appflag=1", "GET", new ArrayList<NameValuePair>());
			// A null response makes this call throw, and the catch below treats that as a failed
			// download.
			String url = json.getJSONObject("data").getString("url");
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// getContentLengthLong returns -1 when the server sends no length; percent then stays
			// 0 and the completeness check is skipped.
			long total = conn.getContentLengthLong(), done = 0;
			int last = -1;
			try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
					done += n;
					// For example, 3,500,000 of 7,000,000 bytes gives 50. A notification is posted
					// only when the whole percent changes, so there are at most 101 progress
					// posts.
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					if (percent != last) {
						last = percent;
						notify(percent, percent + "%");
					}
				}
			} finally {
				conn.disconnect();
			}
			// Catches a stream that ended early without an error.
			if (total > 0 && done != total) throw new IOException("incomplete");
			// Set only after the size check passes.
			apkFile = file;
			notify(100, "下载完成");
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(ApkProvider.uriFor(this, file), "application/vnd.android.package-archive");
			// NEW_TASK is needed to start an activity from a service, and the read grant lets the
			// installer open the provider URI.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(install);
		} catch (Exception e) {
			// Removes the partial file; apkFile keeps any earlier value.
			file.delete();
			notify(0, "下载失败");
		}
		// Runs after either outcome, on the worker thread.
		stopSelf();
	}

	private void notify(int percent, String text) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_item);
		views.setTextViewText(R.id.notificationTitle, appName);
		views.setTextViewText(R.id.notificationPercent, text);
		// A determinate bar with maximum 100, showing the computed percent.
		views.setProgressBar(R.id.notificationProgress, 100, percent, false);
		Notification notification = new Notification.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.stat_sys_download).setContent(views).build();
		manager.notify(NOTIFY_ID, notification);
	}
}
