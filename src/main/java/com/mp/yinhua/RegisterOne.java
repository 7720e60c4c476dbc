/*
 * First step of phone registration. On creation, if the network is up, GetHidden loads
 * server-supplied form values into the activity's string fields. Tapping next validates the typed
 * number, and GetCode posts it with formhash to ask for an SMS code. On result "1", those stored
 * values plus the number go to RegisterTwo. Both tasks share the fields, so a GetCode run before
 * GetHidden has filled them sends the empty default formhash.
 */
package com.mp.yinhua;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

public class RegisterOne extends Activity {
	private ImageView register_one_back;
	private TextView register_one_next;
	private EditText register_one_phone;

	/**
	 * Written by GetHidden on its background thread and read by GetCode, then forwarded unchanged
	 * as extras; each stays "" until a response provides it.
	 */
	private String formhash = "", referer = "", regsubmit = "", username = "",
			password = "", password2 = "", email = "", phone = "";
	private CommonUtil commonUtil;
	private JSONParser jp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_one);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);

		initAttr();

		// With no network nothing is fetched here, and it is not retried later, so the fields keep
		// their empty defaults.
		if (commonUtil.isNetworkAvailable()) {
			new GetHidden().execute();
		}
	}

	private void initAttr() {
		jp=new JSONParser(this);
		commonUtil = new CommonUtil(this);
		register_one_back = (ImageView) findViewById(R.id.register_one_back);
		register_one_next = (TextView) findViewById(R.id.register_one_next);
		register_one_phone=(EditText)findViewById(R.id.register_one_phone);
		
		register_one_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		register_one_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isMobileNO runs first and shows its own toast on a bad number, so the network
				// check and request only happen for a valid number.
				if (isMobileNO()&&commonUtil.isNetworkAvailable()) {
					new GetCode().execute();
				}
			}
		});
	
	}
	private boolean isMobileNO() {
		boolean isMobile=false;
		String mobiles=register_one_phone.getText().toString();
        // matches needs the whole text to fit, e.g. "13812345678" passes, while "12812345678"
        // (second digit 2) and "1381234567" (ten digits) fail; untrimmed text is tested, so
        // surrounding spaces also fail.
        String telRegex = "[1][3578]\\d{9}";// "[1]"代表第1位为数字1，"[3578]"代表第二位可以为3、5、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。  
		if (mobiles.trim().equals("")) {
			MyApplication.ShowToast(RegisterOne.this, "手机号码不正确");
		}else{
			if (mobiles.matches(telRegex)){
				isMobile=true;
			}else{
				MyApplication.ShowToast(RegisterOne.this, "手机号码不正确");
			}
		}
		return isMobile;

	}

	// 后退按钮事件
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		SharedPreferences spf = getSharedPreferences("userinfo", MODE_PRIVATE);
		// A non-empty uid in the userinfo preferences closes this screen each time it resumes,
		// including when returning from RegisterTwo.
		if (!spf.getString("uid", "").equals("")) {
			finish();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 获取外层的formhash
	class GetHidden extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "member.php?mod=register&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET",
					params);
			// "" marks a failed request; null below marks a received response, which onPostExecute
			// treats as success.
			if (json == null) {
				return "";
			} else {
				// If a key is missing, the JSONException stops the reads there: fields read before
				// it keep their new values, later ones keep their old values, and null is still
				// returned.
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					referer = data.getString("referer");
					regsubmit = data.getString("regsubmit");
					username = data.getString("username");
					password = data.getString("password");
					password2 = data.getString("password2");
					email = data.getString("email");
					phone = data.getString("phone");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only the "" failure value reaches nonet; a partly parsed response does not.
			if (result != null) {
				commonUtil.nonet();
			}
		}
	}

	class GetCode extends AsyncTask<String, String, String> {
		/**
		 * Stays "" when the request fails or "result" is missing, which falls to the final generic
		 * failure toast.
		 */
		private String resultCode="";
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("mobilenumber", register_one_phone.getText().toString()));
			String url = CommonUtil.SERVER_IP+"misc.php?mod=mobileverify&op=v2&getmobilesubmit=1&submitgetmobile=1&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST",params);
			if (json == null) {
				return "";
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					resultCode = data.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Server codes map as: 1 sent, 0 send failed, -1 number already registered, -2 number
			// invalid; any other value gets the send-failed message.
			if (result == null) {
				if(resultCode.equals("1")){
					MyApplication.ShowToast(RegisterOne.this, "短信发送成功");
					Intent intent=new Intent(RegisterOne.this,RegisterTwo.class);
					intent.putExtra("formhash", formhash);
					intent.putExtra("referer", referer);
					intent.putExtra("regsubmit", regsubmit);
					intent.putExtra("username", username);
					intent.putExtra("password", password);
					intent.putExtra("password2", password2);
					intent.putExtra("email", email);
					intent.putExtra("phone", phone);
					// The typed number, read again at this point, goes under its own key, separate
					// from phone, which carries the value fetched by GetHidden.
					intent.putExtra("phonenumber", register_one_phone.getText().toString());
					startActivity(intent);
				}else if(resultCode.equals("0")){
					MyApplication.ShowToast(RegisterOne.this, "发送短信验证码失败");
				}else if(resultCode.equals("-1")){
					MyApplication.ShowToast(RegisterOne.this, "该手机号码已经注册过");
				}else if(resultCode.equals("-2")){
					MyApplication.ShowToast(RegisterOne.this, "手机号码不合法");
				}else{
					MyApplication.ShowToast(RegisterOne.this, "发送短信验证码失败");
				}
			}else{
				commonUtil.nonet();
			}
		}
	}
}
