/*
 * A settings screen that reads the stored login, shows the size of the image cache folder and
 * wires each row to an action: clearing the cache, checking for a new version, opening the about
 * and feedback screens, sharing, and logging out. Three AsyncTask inner classes do the slow work
 * off the UI thread and report back through fields of the activity. Version runs once at creation
 * when online and stores the server version in sVersion, which both the new-version badge and
 * checkVersion read later. CacheClear deletes files and then writes the saved uid and username
 * back, so the login survives a clear.
 */
package com.mp.yinhua.userinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.R;
import com.mp.yinhua.SharePopup;
import com.mp.yinhua.service.UpdateService;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.FileControl;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SetFunctionActivity extends Activity{

	private LinearLayout set_cache;
	private LinearLayout set_banben;
	private RelativeLayout set_feedback;
	private RelativeLayout set_aboutus;
	private ImageView set_function_back;
	private TextView cache;
	/**
	 * Created in CacheClear.onPreExecute and dismissed by the same task in onPostExecute.
	 */
	private ProgressDialog pDialog;
	private FileControl fileControl = new FileControl();
	private String fileCacheSize = "";
	private JSONParser jp = new JSONParser(this);
	private RelativeLayout set_my_loginout;
	/**
	 * Snapshot of the stored login, read once in initAttr; an empty uid means no user is logged
	 * in. CacheClear writes these values back after deleting files.
	 */
	private String uid = "";
	private String username = "";
	private ImageView version_new;
	/**
	 * Server version number, 0 until Version parses a reply; compared against
	 * MyApplication.localVersion by checkVersion and by the badge logic.
	 */
	private int sVersion = 0;
	private RelativeLayout set_share;
	private MyApplication myApplication;
	private CommonUtil commonUtil = new CommonUtil(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_function);
		
		myApplication = (MyApplication) getApplication();
		// Must run after setContentView, because initAttr looks up views in the inflated layout.
		initAttr();
		
		// When offline no fetch runs, so sVersion stays 0 and the badge keeps its layout default.
		if (commonUtil.isNetworkAvailable()) {
			new Version().execute();
		}
	}
	
	/**
	 * Reads the login from the userinfo preferences, binds every row's view and click handler, and
	 * fills the cache label with the current folder size.
	 */
	private void initAttr(){
		SharedPreferences sp = getSharedPreferences("userinfo",
				Activity.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		
		cache = (TextView) findViewById(R.id.cache);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.set_top_layout);
		version_new = (ImageView) findViewById(R.id.version_new);
		set_cache = (LinearLayout) findViewById(R.id.set_cache);
		set_banben = (LinearLayout) findViewById(R.id.set_banben);
		set_feedback = (RelativeLayout) findViewById(R.id.set_feedback);
		set_aboutus = (RelativeLayout) findViewById(R.id.set_aboutus);
		set_function_back = (ImageView) findViewById(R.id.set_function_back);
		set_my_loginout = (RelativeLayout) findViewById(R.id.set_my_loginout);
		set_share = (RelativeLayout) findViewById(R.id.set_share);
		
		// The logout row is only visible when a non-empty uid is stored.
		if (uid.equals("")) {
			set_my_loginout.setVisibility(View.GONE);
		}else {
			set_my_loginout.setVisibility(View.VISIBLE);
		}
		
		set_function_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// Image cache folder on external storage; CacheClear builds the same path for deleting and
		// for re-measuring.
		String folderPath = Environment.getExternalStorageDirectory()
				.getPath() + "/yinhua" + "/ImgCach";
		fileCacheSize = fileControl.getAutoFileOrFilesSize(folderPath);
		cache.setText(fileCacheSize);
		
		set_cache.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Relies on the label text being exactly "0B" for an empty folder; any other text,
				// including a non-zero size, starts a clear.
				if (cache.getText().toString().equals("0B")) {
					Toast.makeText(SetFunctionActivity.this, "暂无缓存可清理", Toast.LENGTH_SHORT).show();
				}else {
					new CacheClear().execute();
				}
				
				
			}
		});
		
		set_banben.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When offline the tap does nothing and shows no message.
				if (commonUtil.isNetworkAvailable()) {
					checkVersion();
				}
				
			}
		});
		
		set_aboutus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetFunctionActivity.this,AboutUsActivity.class);
				startActivity(intent);
			}
		});
		
		set_feedback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetFunctionActivity.this,FeedBackActivity.class);
				startActivity(intent);
			}
		});
		
		set_my_loginout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showLoginOutDialog();
			}
		});
		
		set_share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					  // Constructing the SharePopup is the only step here; no reference to it is
					  // kept.
					  new SharePopup(SetFunctionActivity.this,"印画","到”印画“记录美好瞬间  下载地址：”http://files.example/down/app“","http://files.example/apk/icon120.png","http://files.example/down/app","1"
							  ,""); 
				
			}
		});
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Shows a custom confirm dialog inflated from R.layout.exit; confirming logs out locally at
	 * once, and also tells the server when the network is available.
	 */
	public void showLoginOutDialog() {
		View inputDialog = LayoutInflater.from(SetFunctionActivity.this)
				.inflate(R.layout.exit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				SetFunctionActivity.this);
		final AlertDialog dialog = builder.create();
		// Zero padding so the inflated layout fills the dialog.
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		
		TextView exit_title = (TextView) inputDialog.findViewById(R.id.exit_title);
		TextView exit_message = (TextView) inputDialog.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_ok);
		
		exit_title.setText("提示");
		exit_message.setText("确定要退出登录？");
		
		my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The server logout is fire-and-forget and only runs online; the local logout
				// below happens whether or not it runs.
				if (commonUtil.isNetworkAvailable()) {
					new DoLoginOut().execute();
				}
				SharedPreferences sp = getSharedPreferences("userinfo",
						Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// clear() removes every key in userinfo, not only uid and username.
				editor.clear();
				editor.commit();
				
				// Overwrites the cookie file with an empty string.
				setCookie("");
				
				Toast.makeText(SetFunctionActivity.this, "退出成功！", Toast.LENGTH_SHORT).show();
				set_my_loginout.setVisibility(View.GONE);
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * MODE_PRIVATE replaces the file's contents rather than appending; write errors are printed
	 * and swallowed, so the caller gets no failure signal.
	 */
	private void setCookie(String str) {
		try {
			FileOutputStream fos = openFileOutput("cookie.txt",
					Context.MODE_PRIVATE);
			fos.write(str.getBytes());
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the last sVersion that Version stored rather than fetching again. Example: localVersion
	 * 3 and sVersion 5 gives the upgrade dialog; sVersion still 0 gives the already-latest toast
	 * whenever localVersion is 0 or more.
	 */
	public void checkVersion() {
		if (MyApplication.localVersion < sVersion) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("软件升级")
					.setMessage("发现新版本,建议(在连接wifi的情况下)立即更新使用.")
					.setPositiveButton("更新",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									Intent updateIntent = new Intent(
											SetFunctionActivity.this,
											UpdateService.class);

									// The app name and the action string go to UpdateService,
									// which is started only when the user confirms.
									updateIntent
											.putExtra(
													"app_name",
													SetFunctionActivity.this
															.getResources()
															.getString(
																	R.string.app_name));
									updateIntent
											.setAction("com.mp.service.UpdateService");
									startService(updateIntent);
								}

							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			alert.create().show();
		} else {
			Toast.makeText(SetFunctionActivity.this, "当前已是最新版本", Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	/**
	 * Deletes the image folder and the ImageLoader caches on a background thread, with a progress
	 * dialog shown meanwhile; onPostExecute then restores the login and refreshes the size label.
	 */
	class CacheClear extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(SetFunctionActivity.this);
			pDialog.setMessage("正在清理，请稍等...");
			pDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String folderPath = Environment.getExternalStorageDirectory()
					.getPath() + "/yinhua" + "/ImgCach";
			String SharedPrePath = "/yinhua/yinhua/"+getPackageName().toString()+"/shared_prefs";
			fileControl.deleteAllFiles(folderPath);
			 fileControl.deleteAllFiles(SharedPrePath);
			// Empties the library's in-memory and on-disk caches as well as the folder deleted
			// above.
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiscCache();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			Toast.makeText(SetFunctionActivity.this, "清除成功！",2000).show();
			
			// Restore the login data and the welcome flag after clearing
			SharedPreferences sp = getSharedPreferences("userinfo",
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			// Writes back the values captured in initAttr, not values read from the preferences
			// now.
			edit.putString("uid", uid);
			edit.putString("username", username);
			edit.commit();
			
			SharedPreferences welcome = getSharedPreferences("welcome",
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = welcome.edit();
			editor.putString("state", "true");
			editor.commit();
			
			String folderPath = Environment.getExternalStorageDirectory()
					.getPath() + "/yinhua" + "/ImgCach";
			// Re-measures the folder so the label, which the next click checks, reflects the
			// result of the clear.
			String size = fileControl.getAutoFileOrFilesSize(folderPath);
			cache.setText(size);
		}
		
	}
	
	/**
	 * Sends a logout GET with no parameters through jp; the reply is only printed, and the
	 * activity's state does not depend on it.
	 */
	class DoLoginOut extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			String url = "http://forum.example/member.php?mod=logging&action=logout&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			System.out.println(json.toString());
			return null;
		}
	}
	
	/**
	 * Downloads a plain-text version number and turns it into sVersion and the new-version badge.
	 */
	class Version
	extends
	AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... arg0) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet("http://files.example/apk/version.txt");
			
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream is = httpEntity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				// Lines are joined without separators, so a body of "12" followed by a newline
				// becomes "12".
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				is.close();
				return sb.toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only after an exception; the empty string makes the parse in onPostExecute
			// fail.
			return "";
		}

		@SuppressWarnings("static-access")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Integer.parseInt does not trim, so "12" parses to 12 while " 12" or "" throws.
				// On failure sVersion keeps its previous value and the badge is left unchanged.
				sVersion = Integer.parseInt(result.toString());
			} catch (NumberFormatException e) {
				// no usable version from the server
				return;
			}
			// Example: localVersion 3 and sVersion 4 shows the badge; sVersion 3 hides it.
			if (MyApplication.localVersion < sVersion) {
				version_new.setVisibility(View.VISIBLE);
			}else {
				version_new.setVisibility(View.GONE);
			}
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session hooks, paired with the onPause call below.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
