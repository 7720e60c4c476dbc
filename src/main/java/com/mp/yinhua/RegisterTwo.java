/*
 * Second registration screen: it shows the number the SMS code went to, collects the code, and
 * forwards it with every registration field to RegisterUserinfo. Each value from the previous step
 * arrives as an intent extra and is passed on unchanged, some under renamed keys. A 60-second
 * CountDownTimer disables the resend button; each resend restarts the timer and fires GetCode with
 * the same formhash and number. onResume closes the screen whenever a uid is stored in
 * preferences.
 */
package com.mp.yinhua;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.userinfo.RegisterUserinfo;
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
 * 注册第二步：输入短信验证码，
 * 进入第三步（昵称、密码、头像）RegisterUserinfo 连同验证码提交注册，由服务器核对验证码
 */
public class RegisterTwo extends Activity {
	private ImageView register_two_back;
	private TextView register_two_phone;
	private EditText register_two_code;
	private TextView register_two_next;
	private TextView register_two_again;

	// 表单字段名（来自RegisterOne的GetHidden）
	private String formhash = "", referer = "", regsubmit = "", username = "",
			password = "", password2 = "", email = "", phone = "";
	/**
	 * The actual phone number, shown to the user and sent as the value; phone, by contrast, holds
	 * a form field name.
	 */
	private String phonenumber = "";
	private CommonUtil commonUtil;
	private JSONParser jp;
	private MyCount mc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_two);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		Intent intent = getIntent();
		// Values are copied exactly as given; this screen does not validate them.
		formhash = CommonUtil.getExtra(intent, "formhash");
		referer = CommonUtil.getExtra(intent, "referer");
		regsubmit = CommonUtil.getExtra(intent, "regsubmit");
		username = CommonUtil.getExtra(intent, "username");
		password = CommonUtil.getExtra(intent, "password");
		password2 = CommonUtil.getExtra(intent, "password2");
		email = CommonUtil.getExtra(intent, "email");
		phone = CommonUtil.getExtra(intent, "phone");
		phonenumber = CommonUtil.getExtra(intent, "phonenumber");

		register_two_back = (ImageView) findViewById(R.id.register_two_back);
		register_two_phone = (TextView) findViewById(R.id.register_two_phone);
		register_two_code = (EditText) findViewById(R.id.register_two_code);
		register_two_next = (TextView) findViewById(R.id.register_two_next);
		register_two_again = (TextView) findViewById(R.id.register_two_again);
		register_two_phone.setText("验证码已发送至 " + phonenumber);
		// The countdown starts at once because the previous step has just sent a code, so resend
		// stays disabled for the first 60 seconds.
		startCount();

		register_two_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		// 重新获取验证码
		register_two_again.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					// The countdown restarts as soon as the request is queued, whatever its
					// outcome, so even a failed send locks the button for another 60 seconds.
					new GetCode().execute();
					startCount();
				}
			}
		});
		register_two_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = register_two_code.getText().toString().trim();
				// Only an empty code is rejected here.
				if (code.equals("")) {
					MyApplication.ShowToast(RegisterTwo.this, "验证码有误");
					return;
				}
				Intent intent = new Intent(RegisterTwo.this, RegisterUserinfo.class);
				intent.putExtra("formhash", formhash);
				intent.putExtra("referer", referer);
				intent.putExtra("regsubmit", regsubmit);
				// Keys are renamed for RegisterUserinfo: the extras ending in "key" carry form
				// field names, while phonevalue and smscode carry the actual values.
				intent.putExtra("usernamekey", username);
				intent.putExtra("userpasskey", password);
				intent.putExtra("userpass2key", password2);
				intent.putExtra("emailkey", email);
				intent.putExtra("phonekey", phone);
				intent.putExtra("phonevalue", phonenumber);
				intent.putExtra("smscode", code);
				intent.putExtra("indexpage", true);// 注册成功后进入IndexPage
				// This screen is not finished here; onResume closes it once a uid has been stored.
				startActivity(intent);
			}
		});
	}

	// 60秒后才能重新获取
	private void startCount() {
		// Cancelling the old timer first stops two timers writing to the same button, which could
		// re-enable it early.
		if (mc != null) {
			mc.cancel();
		}
		register_two_again.setEnabled(false);
		// 60000 ms in total with 1000 ms ticks. onTick shows whole seconds by integer division, so
		// 59999 ms shows "59s".
		mc = new MyCount(60000, 1000);
		mc.start();
	}

	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Re-enabling happens only when a countdown runs to the end; cancel() does not call
			// onFinish, so a cancelled timer leaves the button disabled until its replacement
			// finishes.
			register_two_again.setEnabled(true);
			register_two_again.setText("重新获取");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			register_two_again.setText(millisUntilFinished / 1000 + "s");
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		SharedPreferences spf = getSharedPreferences("userinfo", MODE_PRIVATE);
		// A non-empty uid in userinfo means someone is signed in, and the screen then closes
		// itself on resume.
		if (!spf.getString("uid", "").equals("")) {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so its callbacks no longer touch this activity's views after
		// destruction.
		if (mc != null) {
			mc.cancel();
		}
	}

	// 重新发送短信验证码（与RegisterOne相同的请求）
	class GetCode extends AsyncTask<String, String, String> {
		/**
		 * Stays empty if the response lacks data or result, which falls through to the generic
		 * failure toast.
		 */
		private String resultCode = "";

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("mobilenumber", phonenumber));
			String url = CommonUtil.SERVER_IP + "misc.php?mod=mobileverify&op=v2&getmobilesubmit=1&submitgetmobile=1&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null) {
				// Returning "" rather than null marks a network failure; null means a response
				// arrived and resultCode is to be read.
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
			// Result codes: "1" means sent, "-1" means the number is already registered, "-2"
			// means the number is invalid, and anything else, including empty, means a generic
			// failure.
			if (result == null) {
				if (resultCode.equals("1")) {
					MyApplication.ShowToast(RegisterTwo.this, "短信发送成功");
				} else if (resultCode.equals("-1")) {
					MyApplication.ShowToast(RegisterTwo.this, "该手机号码已经注册过");
				} else if (resultCode.equals("-2")) {
					MyApplication.ShowToast(RegisterTwo.this, "手机号码不合法");
				} else {
					MyApplication.ShowToast(RegisterTwo.this, "发送短信验证码失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}
}
