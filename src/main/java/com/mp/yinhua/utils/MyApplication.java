/*
 * Holds process-wide state: static flags that screens set and read to pass changes to each other,
 * the app version, and one persistent cookie store. onCreate fills in the version fields, creates
 * the cookie store, initialises universal-image-loader, and counts activities as they are created
 * and destroyed. As static fields, these values last only as long as the process.
 */
package com.mp.yinhua.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 全局Application：界面间同步用的静态标志、Cookie、版本信息
 */
public class MyApplication extends Application {

	// 新版界面：详情页点赞/私密状态同步（-1 表示无变化）
	public static int likeState = -1;
	public static int likeCount = -1;
	public static String privateState = "-1";

	// 旧版界面：列表中被点击的行以及详情页带回的变化
	public static int clickPosition = -1;
	public static String clickisLiked = "-1";
	public static int clickCount = -1;
	public static int commentCount = -1;
	public static boolean detailDetele = false;
	public static boolean myPageRefere = false;
	public static boolean refereState = false;
	public static boolean isList = false;

	// 旧版界面：专辑列表
	public static boolean collectRefere = false;
	public static boolean collectDelete = false;
	public static int collectPosition = -1;

	// 旧版界面：发布中的动态
	public static boolean mapState = false;
	public static boolean toMoment = false;
	public static Map<String, Object> writeMap = new HashMap<String, Object>();
	public static String tid = "-1";

	// 相册中已选的图片
	public static ArrayList<Map<String, Object>> mSelectedImage = new ArrayList<Map<String, Object>>();

	// 除当前界面外是否还有本应用的界面在运行
	public static boolean appOpen = false;
	private static int activityCount = 0;

	// 版本信息
	public static int localVersion = 0;
	public static String localVersionName = "";

	private static PersistentCookieStore cookieStore;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// If this fails, versionCode stays 0 and the name stays empty.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			localVersion = info.versionCode;
			localVersionName = info.versionName == null ? "" : info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 每个进程（Application）一份Cookie存储，cookie.txt 写在本应用的 files 目录
		cookieStore = null;
		// Because the static was cleared just before, this builds the store from this Application
		// instance.
		getCookies();
		// 旧界面使用的 universal-image-loader
		try {
			// isInited keeps init from being called a second time.
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			// appOpen is true only when more than one activity exists; e.g. counts of 1 and then 2
			// give false and then true.
			public void onActivityCreated(Activity a, Bundle b) { activityCount++; appOpen = activityCount > 1; }
			// The count never goes below 0.
			public void onActivityDestroyed(Activity a) { if (activityCount > 0) activityCount--; appOpen = activityCount > 1; }
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		});
	}

	/** 全局唯一的持久化Cookie（登录状态） */
	public PersistentCookieStore getCookies() {
		return cookies(this);
	}

	/**
	 * Creates the single store lazily under the class lock, using the application context when
	 * there is one. A null context with no store yet returns null.
	 */
	static synchronized PersistentCookieStore cookies(Context ctx) {
		if (cookieStore == null && ctx != null) {
			cookieStore = new PersistentCookieStore(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
		}
		return cookieStore;
	}

	public static void ShowToast(final Context context, final String msg) {
		if (context == null) return;
		// On the main thread the toast is shown directly; otherwise it is posted there, so worker
		// threads can call this.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
