/*
 * Runs the second registration step: on creation it fetches registration form values from the
 * forum server, then asks the server to text a verification code to the number from step one.
 * After a non-empty code is typed, it forwards those values, the number and the code to
 * RegisterUserinfo. GetHidden writes the shared string fields on a background thread and starts
 * GetCode when it finishes, so the first code request carries the fetched formhash. onResume
 * closes the screen when a "uid" is already stored, as in step one.
 */
package com.mp.yinhua.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

public class RegisterStepTwo extends Activity{
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * Filled by GetHidden from the server's "data" object; they stay "" if that request fails, and
	 * keys read before a missing one keep their new values.
	 */
	private String formhash = "";
	private String referer = "";
	private String regsubmit = "";
	private String username = "";
	private String password = "";
	private String password2 = "";
	private String email = "";
	private String phone = "";
	private String mobile = "";
	
	private ImageView rst_back;
	private EditText rst_code;
	private TextView rst_next;
	private TextView rst_recode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step_two);
		initAttr();
	}

	/**
	 * 初始化组件
	 */
	private void initAttr() {
		// Null if the activity was started without the "phone" extra.
		mobile = getIntent().getStringExtra("phone");
		rst_back = (ImageView) findViewById(R.id.rst_back);
		rst_code = (EditText) findViewById(R.id.rst_code);
		rst_next = (TextView) findViewById(R.id.rst_next);
		rst_recode = (TextView)findViewById(R.id.rst_recode);

		rst_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterStepTwo.this.finish();
			}
		});
		rst_recode.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					// A resend can run before GetHidden has set formhash, and then posts "" for
					// it.
					new GetCode().execute();
				}
			}});
		rst_next.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only emptiness is checked here; whether the code is right is not checked on this
				// screen.
				if(nextVolidate()){
					Intent intent = new Intent(RegisterStepTwo.this,
							RegisterUserinfo.class);
					intent.putExtra("formhash", formhash);
					intent.putExtra("referer", referer);
					intent.putExtra("regsubmit", regsubmit);
					// The server-supplied values go under the *key extras, while the typed number
					// goes under "phonevalue".
					intent.putExtra("usernamekey", username);
					intent.putExtra("userpasskey", password);
					intent.putExtra("userpass2key", password2);
					intent.putExtra("phonekey", phone);
					intent.putExtra("phonevalue", mobile);
					intent.putExtra("smscode", rst_code.getText().toString());
					startActivity(intent);
				}
			}
			
		});
		// Without a network neither GetHidden nor the first GetCode runs, so no code is texted
		// until the resend button is used.
		if (commonUtil.isNetworkAvailable()) {
			new GetHidden().execute();
		}
	}
	
	private boolean nextVolidate(){
		boolean b = false;
		String code = rst_code.getText().toString();
		if(!code.equals("")){
			b=true;
		}else{
			Toast.makeText(this, "验证码有误", Toast.LENGTH_SHORT).show();
		}
		
		return b;
	}

	@Override
	protected void onResume(){
		super.onResume();
		String loginStatus = getSharedPreferences("userinfo", Activity.MODE_PRIVATE).getString("uid", "");
		if(!loginStatus.equals("")){
			finish();
		}
		MobclickAgent.onResume(this);
    }
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	class GetHidden extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> paras = new ArrayList<NameValuePair>();
			String url = "http://forum.example/member.php?mod=register&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", paras);
			try {
				// A missing "data" object or field throws JSONException, which is only logged;
				// doInBackground returns null either way.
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
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread after doInBackground ends, so GetCode reads the
			// already-written formhash; it starts even if parsing failed.
			new GetCode().execute();
		}
	}
	
	class GetCode extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> paras = new ArrayList<NameValuePair>();
			paras.add(new BasicNameValuePair("formhash",formhash));
			paras.add(new BasicNameValuePair("mobilenumber",mobile));
			String url = "http://forum.example/misc.php?mod=mobileverify&getmobilesubmit=1&submitgetmobile=1&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", paras);
			// "0" is kept when the response has no data.result, so a bad reply shows the retry
			// toast.
			String result = "0";
			try {
				JSONObject data = json.getJSONObject("data");
				result = data.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// "-1" (already registered) and "-2" (invalid number) close the screen, "0" asks for a
			// retry, "1" confirms the text was sent; any other value shows nothing.
			if(result.equals("0")){
				Toast.makeText(RegisterStepTwo.this, "验证码获取失败，请重新获取", Toast.LENGTH_SHORT).show();
			}else if(result.equals("-1")){
				Toast.makeText(RegisterStepTwo.this, "当前手机号已经注册过", Toast.LENGTH_SHORT).show();
				finish();
			}else if(result.equals("-2")){
				Toast.makeText(RegisterStepTwo.this, "当前手机号不合法，请重新填写！", Toast.LENGTH_SHORT).show();
				finish();
			}else if(result.equals("1")){
				Toast.makeText(RegisterStepTwo.this, "短信发送成功", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
