package com.mp.yinhua;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.cropimage.BasePhotoCropActivity;
import com.mp.yinhua.cropimage.CropHelper;
import com.mp.yinhua.cropimage.CropParams;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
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
	private CropParams mCropParams = new CropParams();
	private PopupWindow pop;
	private String uid = "", username = "", formhash = "", intro = "";
	private boolean photoChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_info_edit);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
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
				showPhotoPop();
			}
		});
		my_info_edit_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		ComponentName caller = getCallingActivity();
		boolean index = caller != null && (caller.getClassName().endsWith(".IndexActivity")
				|| caller.getClassName().endsWith(".IndexMainActivity"));
		Intent intent = new Intent();
		intent.putExtra("intro", introText);
		setResult(index ? 111 : 333, intent);
		finish();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	public void onBackPressed() {
		if (photoChanged) {
			backWithResult(intro);// 头像已更换，通知刷新
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
		}
	}

	// 拍照 / 相册 更换头像
	private void showPhotoPop() {
		View view = LayoutInflater.from(this).inflate(R.layout.upload_photo_pop, null);
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.pop_anim);
		RelativeLayout upload_photo_pop_bg = (RelativeLayout) view.findViewById(R.id.upload_photo_pop_bg);
		TextView upload_photo_pop_camera = (TextView) view.findViewById(R.id.upload_photo_pop_camera);
		TextView upload_photo_pop_album = (TextView) view.findViewById(R.id.upload_photo_pop_album);
		TextView upload_photo_pop_cancel = (TextView) view.findViewById(R.id.upload_photo_pop_cancel);
		pop.showAtLocation(my_info_edit_photo, Gravity.BOTTOM, 0, 0);
		upload_photo_pop_bg.startAnimation(AnimationUtils.loadAnimation(this, R.anim.upload_pop_anim));
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				if (v.getId() == R.id.upload_photo_pop_camera) {
					startActivityForResult(CropHelper.buildCaptureIntent(mCropParams.uri), CropHelper.REQUEST_CAMERA);
				} else if (v.getId() == R.id.upload_photo_pop_album) {
					startActivityForResult(CropHelper.buildCropFromGalleryIntent(mCropParams), CropHelper.REQUEST_CROP);
				}
			}
		};
		upload_photo_pop_bg.setOnClickListener(listener);
		upload_photo_pop_camera.setOnClickListener(listener);
		upload_photo_pop_album.setOnClickListener(listener);
		upload_photo_pop_cancel.setOnClickListener(listener);
	}

	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	@Override
	public void onPhotoCropped(Uri uri) {
		Bitmap bitmap = CropHelper.decodeUriAsBitmap(this, uri);
		if (bitmap == null) {
			return;
		}
		my_info_edit_photo.setImageBitmap(bitmap);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		if (commonUtil.isNetworkAvailable()) {
			new UploadPhoto(baos.toByteArray()).execute();
		}
	}

	@Override
	public void onCropCancel() {
	}

	@Override
	public void onCropFailed(String message) {
		MyApplication.ShowToast(this, "图片裁剪失败");
	}

	// 读取资料：formhash、简介、名字
	class GetMyInfo extends AsyncTask<String, String, String> {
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

	// 上传头像（原始jpeg数据，同MyPage）
	class UploadPhoto extends AsyncTask<String, String, String> {
		private byte[] photoBytes;
		private boolean ok = false;

		UploadPhoto(byte[] photoBytes) {
			this.photoBytes = photoBytes;
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				URL url = new URL(CommonUtil.SERVER_IP + "forum.php?mod=uploadphoto_android&formhash=" + formhash);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setRequestMethod("POST");
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Charset", "UTF-8");
				con.setRequestProperty("enctype", "multipart/form-data;boundary=*****");
				StringBuffer sb = new StringBuffer();
				for (Cookie cookie : ((MyApplication) getApplication()).getCookies().getCookies()) {
					if (!TextUtils.isEmpty(cookie.getName()) && !TextUtils.isEmpty(cookie.getValue())) {
						sb.append(cookie.getName() + "=" + cookie.getValue() + ";");
					}
				}
				con.setRequestProperty("Cookie", sb.toString());
				DataOutputStream ds = new DataOutputStream(con.getOutputStream());
				ds.write(photoBytes);
				ds.flush();
				InputStream is = con.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int b; (b = is.read()) != -1;) {
					body.write(b);
				}
				is.close();
				ds.close();
				// 服务器答复 data.success=="1" 才算成功（如登录已失效会答复失败）
				ok = con.getResponseCode() == HttpURLConnection.HTTP_OK
						&& new JSONObject(body.toString("UTF-8")).getJSONObject("data").optString("success").equals("1");
			} catch (Exception e) {
				e.printStackTrace();
			}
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
					imageLoader.mLruCache.remove(url);
					imageLoader.getDiskCacheDir(MyInfoEdit.this, imageLoader.md5(url)).delete();
				}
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
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
