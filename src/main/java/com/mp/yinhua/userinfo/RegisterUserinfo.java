/*
 * Final registration screen that reads form field names and values from earlier steps out of the
 * launching Intent. It collects a nickname, a password unless one was already supplied, and an
 * optional cropped avatar, then posts the registration in a background task. On success that task
 * uploads the avatar if one was chosen, first fetching a form hash from the profile page when the
 * register response lacks one. The UI thread then stores uid, username and phone in the "userinfo"
 * preferences and opens a home screen. Crop results arrive through onPhotoCropped from the base
 * crop activity.
 */
package com.mp.yinhua.userinfo;

import android.app.Dialog;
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

import com.mp.yinhua.IndexActivity;
import com.mp.yinhua.IndexPage;
import com.mp.yinhua.R;
import com.mp.yinhua.cropimage.BasePhotoCropActivity;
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
	/**
	 * Stays null when no avatar was chosen, which skips the upload after registration.
	 */
	private byte[] photoBytes;// 选好的头像

	// 表单字段名及值
	private String formhash = "", referer = "", regsubmit = "", usernamekey = "", userpasskey = "",
			userpassvalue = "", userpass2key = "", emailkey = "", phonekey = "", phonevalue = "", smscode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_three);
		initAttr();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		Intent intent = getIntent();
		// getExtra turns missing extras into empty strings, so the equals("") checks further on
		// need no null checks.
		formhash = CommonUtil.getExtra(intent, "formhash");
		referer = CommonUtil.getExtra(intent, "referer");
		regsubmit = CommonUtil.getExtra(intent, "regsubmit");
		usernamekey = CommonUtil.getExtra(intent, "usernamekey");
		userpasskey = CommonUtil.getExtra(intent, "userpasskey");
		userpassvalue = CommonUtil.getExtra(intent, "userpassvalue");
		userpass2key = CommonUtil.getExtra(intent, "userpass2key");
		emailkey = CommonUtil.getExtra(intent, "emailkey");
		phonekey = CommonUtil.getExtra(intent, "phonekey");
		phonevalue = CommonUtil.getExtra(intent, "phonevalue");
		smscode = CommonUtil.getExtra(intent, "smscode");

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
				showPhotoPop(register_three_photo);
			}
		});
		register_three_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation runs first; isNetworkAvailable shows its own toast when offline, so
				// nothing more is needed on that path.
				if (volidate() && commonUtil.isNetworkAvailable()) {
					new DoRegister().execute();
				}
			}
		});
	}

	private String getPass() {
		// A password carried from an earlier step takes precedence over the hidden field.
		return userpassvalue.equals("") ? register_three_pass.getText().toString() : userpassvalue;
	}

	private boolean volidate() {
		// The nickname is checked trimmed, matching the trimmed value that is submitted.
		if (register_three_name.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(this, "请输入昵称");
			return false;
		} else if (getPass().length() < 6) {
			MyApplication.ShowToast(this, "密码不得小于六位数");
			return false;
		}
		return true;
	}

	@Override
	public void onPhotoCropped(Uri uri) {
		byte[] photo = showCroppedPhoto(uri, register_three_photo);
		// A failed crop leaves any earlier avatar in place.
		if (photo != null) {
			photoBytes = photo;
		}
	}

	// 提交注册
	class DoRegister extends AsyncTask<String, String, String> {
		/**
		 * Written in doInBackground and read in onPostExecute; the empty defaults mean a parse
		 * failure is treated as an unsuccessful registration.
		 */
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
			// The posted keys come from the earlier steps, so the server decides the field names;
			// regsubmit falls back to "yes", and the password goes under both password keys.
			params.add(new BasicNameValuePair("regsubmit", regsubmit.equals("") ? "yes" : regsubmit));
			params.add(new BasicNameValuePair(usernamekey, register_three_name.getText().toString().trim()));
			params.add(new BasicNameValuePair(userpasskey, getPass()));
			params.add(new BasicNameValuePair(userpass2key, getPass()));
			params.add(new BasicNameValuePair(phonekey, phonevalue));
			if (!emailkey.equals("")) {
				// The email key is sent with an empty value only when the server named one.
				params.add(new BasicNameValuePair(emailkey, ""));
			}
			if (!smscode.equals("")) {
				params.add(new BasicNameValuePair("smscode", smscode));
			}
			String url = CommonUtil.SERVER_IP + "member.php?mod=register&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			// An empty string (not null) signals that no response arrived; onPostExecute shows the
			// network error for any non-null result.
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
				// The avatar upload needs a form hash; when registration returned none, the new
				// uid's profile page is fetched and its data.formhash used, or "" if absent.
				if (newFormhash.equals("")) {
					JSONObject profile = jp.makeHttpRequest(CommonUtil.SERVER_IP + "home.php?mod=space&do=profile&uid="
							+ uid + "&from=space&appflag=1", "GET", new ArrayList<NameValuePair>());
					if (profile != null) {
						newFormhash = profile.optJSONObject("data") == null ? "" : profile.optJSONObject("data").optString("formhash", "");
					}
				}
				uploadAvatar(newFormhash, photoBytes);
			}
			// Null means a response arrived, whether or not the registration succeeded.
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
				// commit writes synchronously, so the stored user is in place before the next
				// activity starts.
				edit.commit();
				// The "indexpage" extra picks which home activity opens; it defaults to false.
				boolean indexPage = getIntent().getBooleanExtra("indexpage", false);
				startActivity(new Intent(RegisterUserinfo.this, indexPage ? IndexPage.class : IndexActivity.class));
				finish();
			} else {
				MyApplication.ShowToast(RegisterUserinfo.this, message.equals("") ? "注册失败" : message);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call below for analytics session tracking.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
