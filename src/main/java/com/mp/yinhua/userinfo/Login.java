/*
 * Signs a user in with a phone number and password against the forum login endpoint. If the
 * network is available at startup, GetHidden fetches formhash, referer and loginhash into fields,
 * and DoLogin later posts these together with the credentials. If GetHidden hasn't finished or
 * didn't run, those fields are still empty when sent. The submit button starts DoLogin only after
 * volidate and isMobileNO both pass. On a success value of "1", uid and username are saved to the
 * "userinfo" preferences, IndexActivity is opened and this screen closes.
 */
package com.mp.yinhua.userinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.IndexActivity;
import com.mp.yinhua.R;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	
	
	private ImageView login_back;
	private EditText login_phone;
	private EditText login_pass;
	private TextView login_submit;
	/**
	 * These three are written by GetHidden on a background thread, and stay "" until it succeeds.
	 */
	private String formhash = "";
	private String referer = "";
	private String loginhash = "";
	private TextView login_register;
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * Written in DoLogin's background step and read in its onPostExecute.
	 */
	private String uid = "";
	private String username = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initAttr();
	}
	
	private void initAttr(){
		login_back = (ImageView) findViewById(R.id.login_back);
		login_phone = (EditText) findViewById(R.id.login_phone);
		login_pass = (EditText) findViewById(R.id.login_pass);
		login_submit = (TextView) findViewById(R.id.login_submit);
		login_register = (TextView) findViewById(R.id.login_register);
		
		login_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		login_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty check runs first, so the phone format check only sees non-empty input;
				// a new DoLogin is created for each click.
				if(volidate())
					if(isMobileNO())
					new DoLogin().execute();
			}
		});
		// When offline, the hidden fields are never fetched and stay empty.
		if(commonUtil.isNetworkAvailable()){
			new GetHidden().execute();
		}
	}

	//手机号和密码非空验证
	private boolean volidate(){
		// No trimming here, so a phone number made only of spaces passes this check and is
		// rejected by isMobileNO.
		boolean result = false;
		
		String phone = login_phone.getText().toString();
		String pass = login_pass.getText().toString();
		if(phone.equals("") || pass.equals("")){
			Toast.makeText(this, "手机号和密码不能为空", Toast.LENGTH_SHORT).show();
		}else{
			result = true;
		}
		
		return result;
	}
	
	//手机号码验证
	private boolean isMobileNO() {
		boolean result = false;
        	String mobiles = login_phone.getText().toString();
        	// Eleven digits: a 1, then 3, 5, 7 or 8, then nine more. matches() needs the whole
        	// string, so "13812345678" passes and "14812345678" fails at the second digit.
        	String telRegex = "[1][3578]\\d{9}";// 手机号码验证规则
        	if (mobiles.trim().equals(""))
        		Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
        	else if(mobiles.matches(telRegex))
        		result = true;
        	else
        		Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
        return result;

    }
	
	
	class GetHidden extends AsyncTask<String,String,String>{

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://app.example/member.php?mod=logging&action=login&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			
			try {
				// Expects a "data" object holding the three keys. A missing key stops here,
				// keeping any values already read.
				JSONObject jsonObject = json.getJSONObject("data");
				formhash = jsonObject.getString("formhash");
				referer = jsonObject.getString("referer");
				loginhash = jsonObject.getString("loginhash");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// This task has no onPostExecute; its only effect is setting the three fields.
			return null;
		}
		
	}
	
	class DoLogin extends AsyncTask<String,String,String>{
		@Override
		protected String doInBackground(String... args) {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash",formhash));
			params.add(new BasicNameValuePair("referer",referer));
			params.add(new BasicNameValuePair("loginhash",loginhash));
			params.add(new BasicNameValuePair("loginsubmit","yes"));
			params.add(new BasicNameValuePair("loginfield","phone"));
			params.add(new BasicNameValuePair("username",login_phone.getText().toString()));
			params.add(new BasicNameValuePair("password",login_pass.getText().toString()));
			
			String url = "http://app.example/member.php?mod=logging&action=login&appflag=1&mobile=0";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			
			// Stays "" when "data" or "success" is missing, and onPostExecute then takes the
			// failure branch.
			String success = "";
			try {
				JSONObject jsonObject = json.getJSONObject("data");
				success = jsonObject.getString("success");
				// uid and username are read only on success, so a failed login leaves their
				// earlier values.
				if(success.equals("1")){
					uid = jsonObject.getString("uid");
					username = jsonObject.getString("username");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return success;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(result.equals("1")){
				SharedPreferences sp = getSharedPreferences("userinfo",Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("uid", uid);
				edit.putString("username", username);
				// commit writes synchronously, so the saved user is already stored when
				// IndexActivity starts.
				edit.commit();
				Toast.makeText(Login.this, "登录成功", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(Login.this,IndexActivity.class));
				// Finishing after starting IndexActivity removes the login screen from the back
				// stack.
				finish();
			}else{
				Toast.makeText(Login.this, "登录失败", Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // Paired with the MobclickAgent.onPause call below for the analytics session.
	    MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
