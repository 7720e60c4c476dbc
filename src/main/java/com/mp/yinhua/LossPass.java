/*
 * Lets a user reset a lost password by phone through three network steps, each run as an AsyncTask
 * using the shared JSONParser. GetHidden fetches a formhash when the screen opens. GetCode asks
 * the server to text a verification code to the entered number. DoSubmit sends the number, the
 * code and the new password twice. The formhash field is the state they share: GetHidden writes it
 * and both POST tasks send it, so they rely on GetHidden having finished first.
 */
package com.mp.yinhua;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LossPass extends Activity {
	private JSONParser jp;
	/**
	 * Built in the field initializer with this activity as context; it is used for the network
	 * check and the no-network message.
	 */
	private CommonUtil commonUtil = new CommonUtil(LossPass.this);
	private ImageView losspass_back;
	private TextView losspass_getcode, losspass_submit;
	private EditText losspass_phone, losspass_code, losspass_newpass,
			losspass_newpass2;
	/**
	 * Token from GetHidden that both POST requests send; it keeps its initial value if the GET
	 * fails or the reply lacks data.formhash.
	 */
	private String formhash = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.losspass);
		// Entry animation; the back button and onBackPressed play the reverse pair when leaving.
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		jp = new JSONParser(LossPass.this);
		initAttr();

		// onCreate is the only place GetHidden starts, so if the device is offline here the POST
		// tasks later send the initial formhash.
		if (commonUtil.isNetworkAvailable()) {
			new GetHidden().execute();
		}
	}

	private void initAttr() {
		this.losspass_back = (ImageView) this.findViewById(R.id.losspass_back);
		this.losspass_getcode = (TextView) this
				.findViewById(R.id.losspass_getcode);
		this.losspass_submit = (TextView) this
				.findViewById(R.id.losspass_submit);
		this.losspass_phone = (EditText) this.findViewById(R.id.losspass_phone);
		this.losspass_code = (EditText) this.findViewById(R.id.losspass_code);
		this.losspass_newpass = (EditText) this
				.findViewById(R.id.losspass_newpass);
		this.losspass_newpass2 = (EditText) this
				.findViewById(R.id.losspass_newpass2);

		// 设置后退按钮点击
		this.losspass_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LossPass.this.finish();
				// Called after finish so the exit plays the reverse of the entry animation set in
				// onCreate.
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});

		// 设置获取验证码按钮点击
		this.losspass_getcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isMobileNO shows its own toast on a bad number, so the user sees why no code
				// request was sent.
				if (commonUtil.isNetworkAvailable() && isMobileNO()) {
					new GetCode().execute();
				}
			}
		});

		// 设置提交按钮点击
		this.losspass_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation runs first, so a failing check shows a toast and sends nothing.
				if (commonUtil.isNetworkAvailable() && Volidate()) {
					new DoSubmit().execute();
				}
			}
		});

		// 设置输入框输入居中
		this.losspass_phone.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			// An empty field is left-aligned and any text is centered; the other three inputs
			// below repeat the same rule.
			public void afterTextChanged(Editable s) {
				if (LossPass.this.losspass_phone.getText().toString()
						.equals("")) {
					LossPass.this.losspass_phone.setGravity(Gravity.LEFT);
				} else {
					LossPass.this.losspass_phone.setGravity(Gravity.CENTER);
				}
			}
		});
		this.losspass_code.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (LossPass.this.losspass_code.getText().toString().equals("")) {
					LossPass.this.losspass_code.setGravity(Gravity.LEFT);
				} else {
					LossPass.this.losspass_code.setGravity(Gravity.CENTER);
				}
			}
		});
		this.losspass_newpass.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (LossPass.this.losspass_newpass.getText().toString()
						.equals("")) {
					LossPass.this.losspass_newpass.setGravity(Gravity.LEFT);
				} else {
					LossPass.this.losspass_newpass.setGravity(Gravity.CENTER);
				}
			}
		});
		this.losspass_newpass2.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (LossPass.this.losspass_newpass2.getText().toString()
						.equals("")) {
					LossPass.this.losspass_newpass2.setGravity(Gravity.LEFT);
				} else {
					LossPass.this.losspass_newpass2.setGravity(Gravity.CENTER);
				}
			}
		});

	}

	/**
	 * Runs its checks in a fixed order and shows a toast only for the first failure: new password
	 * at least 6 characters, both entries equal, code exactly 4 characters, then the phone via
	 * isMobileNO. For example "abc12" fails the first check, so a mismatch with the second entry
	 * is not reported; returns true only when every check passes.
	 */
	private boolean Volidate() {
		boolean flag = false;
		String newpass = this.losspass_newpass.getText().toString();
		String newpass2 = this.losspass_newpass2.getText().toString();
		if (newpass.length() < 6) {
			MyApplication.ShowToast(LossPass.this, "密码不得小于6位");
		} else if (!newpass.equals(newpass2)) {
			MyApplication.ShowToast(LossPass.this, "两次密码不相同");
		} else if (this.losspass_code.length() != 4) {
			MyApplication.ShowToast(LossPass.this, "请输入4位验证码");
		} else if (isMobileNO()) {
			flag = true;
		}
		return flag;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	/**
	 * 验证手机号是否合法
	 */
	private boolean isMobileNO() {
		boolean flag = false;
		String mobiles = this.losspass_phone.getText().toString();
		// Eleven digits: a 1, then one of 3, 5, 7 or 8, then nine more; matches() requires the
		// whole string to fit, so spaces or a leading +86 fail.
		String telRegex = "[1][3578]\\d{9}";
		// A blank entry gets the same toast as a malformed one; trim only affects this check, and
		// the regex still sees the untrimmed text.
		if (mobiles.trim().equals("")) {
			MyApplication.ShowToast(LossPass.this, "手机号码不正确");
		} else if (mobiles.matches(telRegex)) {
			flag = true;
		} else {
			MyApplication.ShowToast(LossPass.this, "手机号码不正确");
		}
		return flag;
	}

	private class GetHidden extends AsyncTask<String, String, String> {
		/**
		 * Cleared when makeHttpRequest returns null, which onPostExecute reports as no network; a
		 * reply without data.formhash only prints a stack trace.
		 */
		boolean Net = true;

		@Override
		protected String doInBackground(String... args) {
			// 要发送的参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			String url = CommonUtil.SERVER_IP
					+ "member.php?mod=getpasswdapp&appflag=1";

			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					// 获得Data
					JSONObject data = json.getJSONObject("data");
					// 获得formhash
					LossPass.this.formhash = data.getString("formhash");
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			// The return value is unused; the task's output is the formhash stored on the
			// activity.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!Net) {
				commonUtil.nonet();
			}
		}
	}

	private class GetCode extends AsyncTask<String, String, String> {
		boolean Net = true;

		@Override
		protected String doInBackground(String... args) {
			// Stays empty if the reply lacks data.result, and then onPostExecute shows no toast.
			String result = "";
			// 要发送的参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash",
					LossPass.this.formhash));
			params.add(new BasicNameValuePair("mobilenumber",
					LossPass.this.losspass_phone.getText().toString()));

			String url = CommonUtil.SERVER_IP
					+ "misc.php?mod=mobileverify&op=getpassword&getmobilesubmit=1&submitgetmobile=1&appflag=1";

			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					// 获得Data
					JSONObject data = json.getJSONObject("data");
					// 获得发送结果
					result = data.getString("result");
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// "1" means the SMS was sent, "-1" an unregistered number and "0" a send failure;
				// any other string is ignored without a message.
				if (result.equals("1")) {
					MyApplication.ShowToast(LossPass.this, "短信发送成功");
				} else if (result.equals("-1")) {
					MyApplication.ShowToast(LossPass.this, "该手机号码尚未注册过");
				} else if (result.equals("0")) {
					MyApplication.ShowToast(LossPass.this, "短信发送失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	private class DoSubmit extends AsyncTask<String, String, String> {
		boolean Net = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Keeping the button disabled until onPostExecute stops a second submit from starting
			// while one is in flight.
			LossPass.this.losspass_submit.setText("提交中...");
			LossPass.this.losspass_submit.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... args) {
			String result = "";
			// 要发送的参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash",
					LossPass.this.formhash));
			params.add(new BasicNameValuePair("phone",
					LossPass.this.losspass_phone.getText().toString()));

			params.add(new BasicNameValuePair("gpwdcode",
					LossPass.this.losspass_code.getText().toString()));
			params.add(new BasicNameValuePair("newpasswd1",
					LossPass.this.losspass_newpass.getText().toString()));
			params.add(new BasicNameValuePair("newpasswd2",
					LossPass.this.losspass_newpass2.getText().toString()));
			// Marks this POST as a submit; the GET in GetHidden to the same URL sends no
			// parameters.
			params.add(new BasicNameValuePair("getpwsubmit", "1"));

			String url = CommonUtil.SERVER_IP
					+ "member.php?mod=getpasswdapp&appflag=1";

			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					// 获得Data
					JSONObject data = json.getJSONObject("data");
					// 获得修改结果
					result = data.getString("result");
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The button is restored before the result is checked, so it is usable again after
			// every outcome, including a network failure.
			LossPass.this.losspass_submit.setText("提交");
			LossPass.this.losspass_submit.setEnabled(true);

			if (Net) {
				// Only "1" closes the screen; the negative codes map to toasts, and an unknown or
				// empty result leaves the screen unchanged.
				if (result.equals("1")) {
					MyApplication.ShowToast(LossPass.this, "密码修改成功！");
					LossPass.this.finish();
					overridePendingTransition(R.anim.left_to_center,
							R.anim.center_to_right);
				} else if (result.equals("-2")) {
					MyApplication.ShowToast(LossPass.this, "手机号码不能为空");
				} else if (result.equals("-4")) {
					MyApplication.ShowToast(LossPass.this, "短信验证码不能为空");
				} else if (result.equals("-5")) {
					MyApplication.ShowToast(LossPass.this, "两次密码不一致");
				} else if (result.equals("-6")) {
					MyApplication.ShowToast(LossPass.this, "该手机号码尚未注册");
				} else if (result.equals("-7")) {
					MyApplication.ShowToast(LossPass.this, "验证码已过期");
				} else if (result.equals("-8")) {
					MyApplication.ShowToast(LossPass.this, "验证码错误");
				} else if (result.equals("-9")) {
					MyApplication.ShowToast(LossPass.this, "密码中含有不合法字符");
				} else if (result.equals("-10")) {
					MyApplication.ShowToast(LossPass.this, "密码不得少于6位数字");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}
}
