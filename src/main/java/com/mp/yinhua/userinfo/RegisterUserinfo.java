package com.mp.yinhua.userinfo;

import android.app.Dialog;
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

import com.mp.yinhua.IndexActivity;
import com.mp.yinhua.IndexPage;
import com.mp.yinhua.R;
import com.mp.yinhua.cropimage.BasePhotoCropActivity;
import com.mp.yinhua.cropimage.CropHelper;
import com.mp.yinhua.cropimage.CropParams;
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
 * 注册最后一步：头像（可选）、昵称、密码，提交注册
 */
public class RegisterUserinfo extends BasePhotoCropActivity {
	private ImageView register_three_back;
	private ImageView register_three_photo;
	private EditText register_three_name;
	private EditText register_three_pass;
	private TextView register_three_submit;

	private JSONParser jp;
	private CommonUtil commonUtil;
	private CropParams mCropParams = new CropParams();
	private byte[] photoBytes;// 选好的头像
	private PopupWindow pop;

	// 表单字段名及值
	private String formhash = "", referer = "", regsubmit = "", usernamekey = "", userpasskey = "",
			userpassvalue = "", userpass2key = "", emailkey = "", phonekey = "", phonevalue = "", smscode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_three);
		initAttr();
	}

	private String extra(String key) {
		String value = getIntent().getStringExtra(key);
		return value == null ? "" : value;
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		formhash = extra("formhash");
		referer = extra("referer");
		regsubmit = extra("regsubmit");
		usernamekey = extra("usernamekey");
		userpasskey = extra("userpasskey");
		userpassvalue = extra("userpassvalue");
		userpass2key = extra("userpass2key");
		emailkey = extra("emailkey");
		phonekey = extra("phonekey");
		phonevalue = extra("phonevalue");
		smscode = extra("smscode");

		register_three_back = (ImageView) findViewById(R.id.register_three_back);
		register_three_photo = (ImageView) findViewById(R.id.register_three_photo);
		register_three_name = (EditText) findViewById(R.id.register_three_name);
		register_three_pass = (EditText) findViewById(R.id.register_three_pass);
		register_three_submit = (TextView) findViewById(R.id.register_three_submit);
		// 上一步已经填写了密码
		if (!userpassvalue.equals("")) {
			register_three_pass.setVisibility(View.GONE);
		}

		register_three_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		register_three_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoPop();
			}
		});
		register_three_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (volidate() && commonUtil.isNetworkAvailable()) {
					new DoRegister().execute();
				}
			}
		});
	}

	private String getPass() {
		return userpassvalue.equals("") ? register_three_pass.getText().toString() : userpassvalue;
	}

	private boolean volidate() {
		if (register_three_name.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(this, "请输入昵称");
			return false;
		} else if (getPass().length() < 6) {
			MyApplication.ShowToast(this, "密码不得小于六位数");
			return false;
		}
		return true;
	}

	// 拍照 / 相册 选择头像
	private void showPhotoPop() {
		View view = LayoutInflater.from(this).inflate(R.layout.upload_photo_pop, null);
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.pop_anim);
		RelativeLayout upload_photo_pop_bg = (RelativeLayout) view.findViewById(R.id.upload_photo_pop_bg);
		TextView upload_photo_pop_camera = (TextView) view.findViewById(R.id.upload_photo_pop_camera);
		TextView upload_photo_pop_album = (TextView) view.findViewById(R.id.upload_photo_pop_album);
		TextView upload_photo_pop_cancel = (TextView) view.findViewById(R.id.upload_photo_pop_cancel);
		pop.showAtLocation(register_three_photo, Gravity.BOTTOM, 0, 0);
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
		register_three_photo.setImageBitmap(bitmap);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		photoBytes = baos.toByteArray();
	}

	@Override
	public void onCropCancel() {
	}

	@Override
	public void onCropFailed(String message) {
		MyApplication.ShowToast(this, "图片裁剪失败");
	}

	// 提交注册
	class DoRegister extends AsyncTask<String, String, String> {
		private String success = "", message = "", uid = "", username = "", newFormhash = "";
		private Dialog pd;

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
			params.add(new BasicNameValuePair("referer", referer));
			params.add(new BasicNameValuePair("regsubmit", regsubmit.equals("") ? "yes" : regsubmit));
			params.add(new BasicNameValuePair(usernamekey, register_three_name.getText().toString().trim()));
			params.add(new BasicNameValuePair(userpasskey, getPass()));
			params.add(new BasicNameValuePair(userpass2key, getPass()));
			params.add(new BasicNameValuePair(phonekey, phonevalue));
			if (!emailkey.equals("")) {
				params.add(new BasicNameValuePair(emailkey, ""));
			}
			if (!smscode.equals("")) {
				params.add(new BasicNameValuePair("smscode", smscode));
			}
			String url = CommonUtil.SERVER_IP + "member.php?mod=register&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null) {
				return "";
			}
			try {
				JSONObject data = json.getJSONObject("data");
				success = data.getString("success");
				message = data.optString("message", "");
				if (success.equals("1")) {
					uid = data.getString("uid");
					username = data.getString("username");
					newFormhash = data.optString("formhash", "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 注册成功后上传头像（已登录）
			if (success.equals("1") && photoBytes != null) {
				if (newFormhash.equals("")) {
					JSONObject profile = jp.makeHttpRequest(CommonUtil.SERVER_IP + "home.php?mod=space&do=profile&uid="
							+ uid + "&from=space&appflag=1", "GET", new ArrayList<NameValuePair>());
					if (profile != null) {
						newFormhash = profile.optJSONObject("data") == null ? "" : profile.optJSONObject("data").optString("formhash", "");
					}
				}
				uploadPhoto(newFormhash);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result != null) {
				commonUtil.nonet();
			} else if (success.equals("1")) {
				MyApplication.ShowToast(RegisterUserinfo.this, "注册成功");
				SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("uid", uid);
				edit.putString("username", username);
				edit.putString("phone", phonevalue);
				edit.commit();
				boolean indexPage = getIntent().getBooleanExtra("indexpage", false);
				startActivity(new Intent(RegisterUserinfo.this, indexPage ? IndexPage.class : IndexActivity.class));
				finish();
			} else {
				MyApplication.ShowToast(RegisterUserinfo.this, message.equals("") ? "注册失败" : message);
			}
		}
	}

	// 上传头像（原始jpeg数据）
	private void uploadPhoto(String hash) {
		try {
			URL url = new URL(CommonUtil.SERVER_IP + "forum.php?mod=uploadphoto_android&formhash=" + hash);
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
			while (is.read() != -1) {
			}
			is.close();
			ds.close();
		} catch (Exception e) {
			e.printStackTrace();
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
