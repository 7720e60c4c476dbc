/*
 * Runs the settings screen. onCreate binds the rows to DoClickListener and, when online, starts
 * GetVersion, which stores the server's numeric version in sVersion and shows the new-version
 * badge if it exceeds MyApplication.localVersion. Tapping the version row later calls
 * checkVersion, which reads that same sVersion, so its answer depends on whether GetVersion has
 * finished. Other rows open the share, feedback or about screens, run DoClear to reset the
 * in-memory image cache and delete cached files, or open a confirm popup that clears saved user
 * info and cookies on logout. The update and logout popups share one layout and wiring, differing
 * only in text and confirm action.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.SharePopup;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.service.UpdateService;
import com.mp.yinhua.userinfo.AboutUsActivity;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.mp.yinhua.utils.PersistentCookieStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Set extends Activity {
	private JSONParser jp;
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	private PersistentCookieStore persistentCookieStore;
	private MyApplication myApplication;
	private ImageView set_function_back;// 返回按钮
	private ImageView version_new;// 最新版本
	private RelativeLayout set_share;// 分享按钮
	private RelativeLayout set_feedback;// 反馈
	private LinearLayout set_banben;// 版本
	private LinearLayout set_cache;// 清理缓存
	private RelativeLayout set_aboutus;// 关于我们
	private RelativeLayout set_my_loginout;// 退出登录按钮
	private SharePopup sharePopup;
	/**
	 * Server version parsed by GetVersion; it stays 0 until a numeric reply arrives, so
	 * checkVersion compares against 0 before the check completes or after it fails.
	 */
	private int sVersion = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		initAttr();// 初始化参数
		if (commonUtil.isNetworkAvailable()) {
			new GetVersion().execute();
		}
	}

	private void initAttr() {
		myApplication = (MyApplication) getApplication();
		// Kept so that the logout confirm can clear the stored cookies along with the saved
		// preferences.
		persistentCookieStore = myApplication.getCookies();
		jp = new JSONParser(Set.this);
		commonUtil = new CommonUtil(Set.this);
		imageLoader = ImageLoader.getInstance();
		set_function_back = (ImageView) findViewById(R.id.set_function_back);
		version_new = (ImageView) findViewById(R.id.version_new);
		set_share = (RelativeLayout) findViewById(R.id.set_share);
		set_feedback = (RelativeLayout) findViewById(R.id.set_feedback);
		set_banben = (LinearLayout) findViewById(R.id.set_banben);
		set_cache = (LinearLayout) findViewById(R.id.set_cache);
		set_aboutus = (RelativeLayout) findViewById(R.id.set_aboutus);
		set_my_loginout = (RelativeLayout) findViewById(R.id.set_my_loginout);
		// Each row gets its own DoClickListener instance; the listeners hold no state, so the
		// switch on the clicked view's id alone decides the action.
		set_function_back.setOnClickListener(new DoClickListener());
		set_share.setOnClickListener(new DoClickListener());
		set_feedback.setOnClickListener(new DoClickListener());
		set_banben.setOnClickListener(new DoClickListener());
		set_cache.setOnClickListener(new DoClickListener());
		set_aboutus.setOnClickListener(new DoClickListener());
		set_my_loginout.setOnClickListener(new DoClickListener());
	}

	// 在异步线程中清理图片缓存
	class DoClear extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			// The new cache limit is one eighth of the heap ceiling, e.g. a maxMemory of
			// 67,108,864 bytes gives 8,388,608.
			int maxMemory = (int) Runtime.getRuntime().maxMemory();
			int cacheMemory = maxMemory / 8;
			// Swapping in a fresh LruCache discards every in-memory entry the ImageLoader held,
			// instead of evicting entries one by one.
			imageLoader.mLruCache = new LruCache<>(cacheMemory);
			// cache filePath
			String cachePath;
			// Uses the external app cache directory when external storage is mounted and the
			// internal one otherwise, so only one of the two directories is cleared per run.
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				cachePath = getExternalCacheDir().getPath();
			} else {
				cachePath = getCacheDir().getPath();
			}
			File file = new File(cachePath);
			if (!file.isDirectory()) {
				Log.e("deleteAllFiles", "folder isn't a Directory");
			} else {
				// 取得文件夹中所有文件
				File[] fileList = file.listFiles();
				// 利用FOR循环迭代所有文件
				for (File f : fileList) {
					// Only plain files directly inside the cache folder are deleted; subfolders
					// and their contents are kept, and the boolean returned by delete is not
					// checked.
					if (f.isFile()) {
						f.delete(); // 文件，则删除
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The toast is shown whenever the task completes, because doInBackground reports no
			// outcome for the deletions.
			MyApplication.ShowToast(Set.this, "清理成功");
		}
	}

	@Override
	public void onBackPressed() {
		// 确定返回键点击
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	class DoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.set_function_back:
				Set.this.finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
				break;
			case R.id.set_share:
				sharePopup = new SharePopup(Set.this, "印画",
						"到“印画”记录美好瞬间  下载地址：“http://download.example/app”",
						CommonUtil.SHARE_IMAGE, "http://download.example/app/");
				break;
			case R.id.set_feedback:
				startActivity(new Intent(Set.this, FeedBack.class));
				break;
			case R.id.set_banben:
				// Offline the version row does nothing; online it uses the sVersion fetched at
				// startup rather than asking the server again.
				if (commonUtil.isNetworkAvailable()) {
					checkVersion();
				}
				break;
			case R.id.set_cache:
				new DoClear().execute();
				break;
			case R.id.set_aboutus:
				startActivity(new Intent(Set.this, AboutUsActivity.class));
				break;
			case R.id.set_my_loginout:
				showLoginOutPop();
				break;
			}

		}

	}

	/*
	 * 获取新版本信息
	 */
	class GetVersion extends AsyncTask<String, String, String> {
		boolean Net = true;

		@Override
		protected String doInBackground(String... args) {
			// 获取信息json
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "api/appversion/android.php?appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			// version ends as null when the request failed, as the parsed string on success, or as
			// "" when the JSON lacks data.version; Net separates the first case from the others.
			String version = "";
			if (json == null) {
				Net = false;
				version = null;
			} else {
				try {
					JSONObject data;
					data = json.getJSONObject("data");
					version = data.getString("version");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return version;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// Only all-digit strings are accepted: "12" sets sVersion to 12, while "1.2" or ""
				// leaves sVersion and the badge as they were.
				boolean rn = result.matches("[0-9]+");
				if (rn) {
					sVersion = Integer.parseInt(result);
					// Example: a localVersion of 10 and a server version of 12 show the badge,
					// while 12 against 12 hides it.
					if (MyApplication.localVersion < sVersion) {
						version_new.setVisibility(View.VISIBLE);
					} else {
						version_new.setVisibility(View.GONE);
					}
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Decides from the cached sVersion alone; with a localVersion of 10 it toasts that the app is
	 * up to date until GetVersion has stored 11 or more.
	 */
	public void checkVersion() {// 检查是否有新版本
		if (MyApplication.localVersion < sVersion) {
			showUpdateApkPop();
		} else {
			MyApplication.ShowToast(Set.this, "当前已是最新版本");
		}
	}

	private void showUpdateApkPop() {
		View view = LayoutInflater.from(Set.this).inflate(
				R.layout.back_pop, null);
		// Both popups fill the screen, so the full-size back_outside layer receives taps beside
		// the dialog box and dismisses it.
		final PopupWindow pop = new PopupWindow(view, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		// A background drawable is set so that the focusable and outside-touch settings take
		// effect on older Android versions.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(view);
		RelativeLayout back_outside = (RelativeLayout) view
				.findViewById(R.id.back_outside);
		TextView back_content = (TextView) view
				.findViewById(R.id.back_content);
		TextView back_cancel = (TextView) view.findViewById(R.id.back_cancel);
		TextView back_ok = (TextView) view.findViewById(R.id.back_ok);
		back_content.setText("发现新版本,建议(在连接wifi的情况下)立即更新使用.");
		back_ok.setText("更新");
		back_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.ShowToast(Set.this, "已转至后台下载");
				// UpdateService receives the app name as an extra plus an explicit action; the
				// download runs in that service, so the popup can close at once.
				Intent updateIntent = new Intent(Set.this, UpdateService.class);
				updateIntent.putExtra("app_name", getResources().getString(
						R.string.app_name));
				updateIntent.setAction("com.mp.yinhua.service.UpdateService");
				startService(updateIntent);
				pop.dismiss();
			}
		});
		back_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();

			}
		});
		back_outside.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		// The empty listener makes the message clickable, so taps on it are consumed there and do
		// not reach the dismiss listener on back_outside.
		back_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	private void showLoginOutPop() {
		View view = LayoutInflater.from(Set.this).inflate(
				R.layout.back_pop, null);
		final PopupWindow pop = new PopupWindow(view, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(view);
		RelativeLayout back_outside = (RelativeLayout) view
				.findViewById(R.id.back_outside);
		TextView back_content = (TextView) view
				.findViewById(R.id.back_content);
		TextView back_cancel = (TextView) view.findViewById(R.id.back_cancel);
		TextView back_ok = (TextView) view.findViewById(R.id.back_ok);
		back_content.setText("确要退出登录吗？");
		back_ok.setText("退出登录");
		back_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout empties the whole "userinfo" preferences file and then the cookie store
				// before closing this screen; commit writes synchronously, so the cleared values
				// are saved before finish runs.
				SharedPreferences sp = getSharedPreferences("userinfo",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.clear();
				edit.commit();
				persistentCookieStore.clear();
				Set.this.finish();
				pop.dismiss();
			}
		});
		back_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();

			}
		});
		back_outside.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		back_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
}
