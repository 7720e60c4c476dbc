/*
 * Runs the first registration screen: phone number, SMS code and password. On creation GetHidden
 * loads the form token and server field names into shared fields. The get-code button checks the
 * number, starts GetCode to request an SMS, and locks itself for a 60-second MyCount countdown.
 * The next button checks number, code and password, then passes both the server field names and
 * the typed values to RegisterUserinfo. Whenever the screen resumes with a uid already saved in
 * the userinfo preferences, it closes.
 */
package com.mp.yinhua.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterOne extends Activity {
	private ImageView register_one_back;
	private EditText register_one_phone;
	private EditText register_one_code;
	private EditText register_one_pass;
	private Button register_one_getcode;
	private TextView register_one_next;
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * Filled by GetHidden; these stay empty strings if the task has not finished or parsing
	 * stopped early, and the next step forwards them as they are.
	 */
	private String formhash = "";
	private MyCount mc;
	private String referer = "";
	private String regsubmit = "";
	/**
	 * username, password, password2 and phone hold names taken from the server response; they are
	 * sent on as the key extras, next to the typed value extras.
	 */
	private String username = "";
	private String password = "";
	private String password2 = "";
	private String email = "";
	private String phone = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_one);
		initAttr();
		// Without network at creation the hidden fields are never fetched, since GetHidden runs
		// only here.
		if(commonUtil.isNetworkAvailable())
			new GetHidden().execute();
	}

	private void initAttr() {
		register_one_back = (ImageView)findViewById(R.id.register_one_back);
		register_one_phone = (EditText)findViewById(R.id.register_one_phone);
		register_one_code = (EditText)findViewById(R.id.register_one_code);
		register_one_pass = (EditText)findViewById(R.id.register_one_pass);
		register_one_getcode = (Button)findViewById(R.id.register_one_getcode);
		register_one_next = (TextView)findViewById(R.id.register_one_next);
		register_one_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		register_one_getcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once the number passes, the button is disabled and the countdown starts even
				// when the network check skips the request.
				if (isMobileNO()) {
					if(commonUtil.isNetworkAvailable())
						new GetCode().execute();
					register_one_getcode.setEnabled(false);
					register_one_getcode.setText("60s");
					// 60000 ms in 1000 ms steps; MyCount enables the button again in onFinish.
					mc = new MyCount(60000, 1000);
					mc.start();
				}
			}
		});
		register_one_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isMobileNO()){
					if(nextVolidate()){
						Intent intent = new Intent(RegisterOne.this, RegisterUserinfo.class);
						intent.putExtra("formhash", formhash);
						intent.putExtra("referer", referer);
						intent.putExtra("regsubmit", regsubmit);
						intent.putExtra("usernamekey", username);
						intent.putExtra("userpasskey", password);
						// The typed password, number and SMS code are sent under the value and
						// smscode extras, separate from the key extras holding server field names.
						intent.putExtra("userpassvalue", register_one_pass.getText().toString());
						intent.putExtra("userpass2key", password2);
						intent.putExtra("phonekey", phone);
						intent.putExtra("phonevalue", register_one_phone.getText().toString());
						intent.putExtra("smscode", register_one_code.getText().toString());
						startActivity(intent);
					}
				}
			}
		});
	}

	private boolean isMobileNO() {
		String mobiles = register_one_phone.getText().toString();
		// Accepts exactly 11 digits starting with 1 whose second digit is 3, 5, 7 or 8:
		// "13812345678" passes, "12812345678" and "1381234567" fail. matches() tests the whole
		// untrimmed string, so surrounding spaces also fail.
		String telRegex = "[1][3578]\\d{9}";
		// Blank input is caught separately but shows the same toast.
		if (mobiles.trim().equals("")) {
			Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
			return false;
		} else if (mobiles.matches(telRegex)) {
			return true;
		} else {
			Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
			return false;
		}
	}
	
	/**
	 * Requires a non-empty SMS code and a password of at least six characters: "12345" fails,
	 * "123456" passes. The code is not checked against the server here.
	 */
	private boolean nextVolidate(){
		String code = register_one_code.getText().toString();
		String pass = register_one_pass.getText().toString();
		if(code.equals("")){
			Toast.makeText(this, "验证码有误", Toast.LENGTH_SHORT).show();
			return false;
		}else if(pass.length()<6){
			Toast.makeText(this, "密码不得小于六位数", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Once a uid is stored in the userinfo preferences, returning to this screen finishes it
		// instead of showing the form.
		SharedPreferences sp = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
		String u = sp.getString("uid", "");
		if(!u.equals("")){
			finish();
		}
	}

	class GetHidden extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://api.example/member.php?mod=register&appflag=1";
			JSONObject object = jp.makeHttpRequest(url, "GET", params);
			JSONObject data;
			// Fields are read in order; a missing key leaves that field and every later one at
			// their previous values.
			try {
				data = object.getJSONObject("data");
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
	
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			register_one_getcode.setEnabled(true);
			register_one_getcode.setText("获取验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Date d = new Date(millisUntilFinished);
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
			sdf.format(d);
			// The label shows whole seconds left, truncated: 59800 ms reads "59s".
			register_one_getcode.setText(millisUntilFinished/1000 + "s");
		}
	}

	class GetCode extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("mobilenumber", register_one_phone.getText().toString()));
			String url = "http://api.example/misc.php?mod=mobileverify&getmobilesubmit=1&submitgetmobile=1&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			JSONObject data;
			// Defaults to "0", so a response without data or result is reported as a failed send.
			String result = "0";
			try {
				data = json.getJSONObject("data");
				result = data.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// "0" means failure, "-1" a number already registered, "-2" an invalid number; any
			// other result shows no message.
			if(result.equals("0")){
				Toast.makeText(RegisterOne.this, "验证码获取失败，请重新获取", Toast.LENGTH_SHORT).show();
			}else if(result.equals("-1")){
				Toast.makeText(RegisterOne.this, "当前手机号已经注册过", Toast.LENGTH_SHORT).show();
			}else if(result.equals("-2")){
				Toast.makeText(RegisterOne.this, "当前手机号不合法，请重新填写！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
