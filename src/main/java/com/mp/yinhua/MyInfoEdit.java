/*
 * Lets the signed-in user change their avatar, display name and bio on the forum server. onCreate
 * reads uid and username from the userinfo preferences, then GetMyInfo fetches the profile: it
 * fills the bio field and the formhash that DoSave and UploadPhoto both send back. Picking a photo
 * goes through the base class's popup and crop flow, which ends in onPhotoCropped. A successful
 * upload clears the cached avatar and sets photoChanged, so leaving the screen still reports a
 * result. DoSave posts the name and bio; on success it stores any returned username and closes
 * through backWithResult.
 */
package com.mp.yinhua;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.cropimage.BasePhotoCropActivity;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑我的资料：头像、名字、简介
 * 返回：IndexActivity 要结果码111，其余（IndexMy、IndexTab）要333，都带"intro"
 */
public class MyInfoEdit extends BasePhotoCropActivity {
	private ImageView my_info_edit_back;
	private TextView my_info_edit_save;
	private ImageView my_info_edit_photo;
	private EditText my_info_edit_name;
	private EditText my_info_edit_info;

	private JSONParser jp;
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	/**
	 * uid and username come from preferences; formhash and intro are filled by GetMyInfo and keep
	 * their empty defaults until it completes.
	 */
	private String uid = "", username = "", formhash = "", intro = "";
	/**
	 * Set only after a successful avatar upload; it makes back navigation return a result so the
	 * caller reloads the photo.
	 */
	private boolean photoChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_info_edit);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		// Without a connection the profile is never requested, so the bio field and formhash stay
		// empty.
		if (commonUtil.isNetworkAvailable()) {
			new GetMyInfo().execute();
		}
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		imageLoader = ImageLoader.getInstance();
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");

		my_info_edit_back = (ImageView) findViewById(R.id.my_info_edit_back);
		my_info_edit_save = (TextView) findViewById(R.id.my_info_edit_save);
		my_info_edit_photo = (ImageView) findViewById(R.id.my_info_edit_photo);
		my_info_edit_name = (EditText) findViewById(R.id.my_info_edit_name);
		my_info_edit_info = (EditText) findViewById(R.id.my_info_edit_info);
		my_info_edit_name.setText(username);
		// The big-size avatar URL is built from uid; UploadPhoto later evicts this same URL from
		// both caches.
		imageLoader.loadImage(CommonUtil.getImageUrl(uid, "big"), my_info_edit_photo, true);

		my_info_edit_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		my_info_edit_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoPop(my_info_edit_photo);
			}
		});
		my_info_edit_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is trimmed before the check, so a name of only spaces is rejected; the
				// bio may be empty.
				if (my_info_edit_name.getText().toString().trim().equals("")) {
					MyApplication.ShowToast(MyInfoEdit.this, "名字不能为空");
				} else if (commonUtil.isNetworkAvailable()) {
					new DoSave().execute();
				}
			}
		});
	}

	// 按调用者回传结果
	private void backWithResult(String introText) {
		// getCallingActivity is non-null only when this screen was started with
		// startActivityForResult; a plain start gives null and so the 333 code.
		ComponentName caller = getCallingActivity();
		// The match is on the end of the caller's class name: a name ending in .IndexActivity or
		// .IndexMainActivity gets 111, and any other caller gets 333.
		boolean fromIndex = caller != null && (caller.getClassName().endsWith(".IndexActivity")
				|| caller.getClassName().endsWith(".IndexMainActivity"));
		Intent intent = new Intent();
		intent.putExtra("intro", introText);
		// Both codes carry introText, so the receiver can refresh the bio even when only the
		// avatar changed.
		setResult(fromIndex ? 111 : 333, intent);
		finish();
		// Called after finish so the exit animation replaces the default transition.
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	public void onBackPressed() {
		// Without an avatar change, back works as a plain cancel and sets no result.
		if (photoChanged) {
			// intro here is the bio GetMyInfo loaded, not any unsaved text in the field.
			backWithResult(intro);// 头像已更换，通知刷新
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
		}
	}

	@Override
	public void onPhotoCropped(Uri uri) {
		// showCroppedPhoto shows the bitmap and returns JPEG bytes, or null when the image cannot
		// be decoded; null skips the upload.
		byte[] photo = showCroppedPhoto(uri, my_info_edit_photo);
		if (photo != null && commonUtil.isNetworkAvailable()) {
			new UploadPhoto(photo).execute();
		}
	}

	// 读取资料：formhash、简介、名字
	class GetMyInfo extends AsyncTask<String, String, String> {
		/**
		 * Net turns false only when the response is null; a JSON error leaves it true, so whatever
		 * was parsed before the error is shown.
		 */
		private boolean Net = true;
		private String realname = "";

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "home.php?mod=space&do=profile&uid=" + uid + "&from=space&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.optString("formhash", "");
					JSONObject profile = data.getJSONObject("profile");
					// The bio is read strictly. If profile or bio is missing, the exception skips
					// the realname read, but formhash has already been set by optString above.
					intro = profile.getJSONObject("bio").getString("value");
					JSONObject name = profile.optJSONObject("realname");
					if (name != null) {
						realname = name.optString("value", "");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				my_info_edit_info.setText(intro);
				// The name field keeps the username from preferences unless the server returns a
				// non-empty realname.
				if (!realname.equals("")) {
					my_info_edit_name.setText(realname);
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	// 保存名字和简介
	class DoSave extends AsyncTask<String, String, String> {
		private boolean Net = true;
		private String success = "", message = "", newName = "";
		private Dialog pd;
		/**
		 * name and bio are field initializers. They capture the text when DoSave is constructed on
		 * the UI thread, before execute, so doInBackground never reads the views.
		 */
		private String name = my_info_edit_name.getText().toString().trim();
		private String bio = my_info_edit_info.getText().toString();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = commonUtil.createDialog();
			pd.show();
		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("realname", name));
			params.add(new BasicNameValuePair("bio", bio));
			params.add(new BasicNameValuePair("profilesubmit", "true"));
			String url = CommonUtil.SERVER_IP + "home.php?mod=spacecp&ac=profile&op=base&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// success defaults to "1" when the key is absent, so that case counts as
					// saved. A missing data object throws before this line and leaves success
					// empty, which shows the generic failure toast.
					success = data.optString("success", "1");
					message = data.optString("message", "");
					newName = data.optString("username", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (!Net) {
				commonUtil.nonet();
			} else if (success.equals("1")) {
				if (!newName.equals("")) {
					// Only a non-empty returned username replaces the stored one; commit writes
					// synchronously on the UI thread.
					getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("username", newName).commit();
				}
				MyApplication.ShowToast(MyInfoEdit.this, "保存成功");
				intro = bio;
				backWithResult(bio);
			} else {
				MyApplication.ShowToast(MyInfoEdit.this, message.equals("") ? "保存失败" : message);
			}
		}
	}

	// 上传头像
	class UploadPhoto extends AsyncTask<String, String, String> {
		private byte[] photoBytes;
		private boolean ok = false;

		UploadPhoto(byte[] photoBytes) {
			this.photoBytes = photoBytes;
		}

		@Override
		protected String doInBackground(String... args) {
			// Runs the blocking upload off the UI thread, using the formhash value current at that
			// moment.
			ok = uploadAvatar(formhash, photoBytes);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (ok) {
				// 删除缓存中的旧头像，使新头像马上生效
				String[] sizes = { "big", "middle" };
				for (String size : sizes) {
					String url = CommonUtil.getImageUrl(uid, size);
					// Both the big and middle entries are removed from the memory LRU cache and
					// from the disk cache file keyed by the URL's md5, so the next loadImage
					// fetches the new avatar.
					imageLoader.mLruCache.remove(url);
					imageLoader.getDiskCacheDir(MyInfoEdit.this, imageLoader.md5(url)).delete();
				}
				// Set only here, so a failed upload leaves back navigation as a plain cancel.
				photoChanged = true;
				MyApplication.ShowToast(MyInfoEdit.this, "头像上传成功");
			} else {
				MyApplication.ShowToast(MyInfoEdit.this, "头像上传失败");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking is paired: resume here, pause in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
