/*
 * Signs a user in by phone number and password. On create it fetches hidden form values (formhash,
 * referer, loginhash and an initial uid), which the submit request sends back. Submit validates
 * the fields and posts them; on success it stores uid, username and phone in the "userinfo"
 * preferences, opens IndexPage and finishes. Each resume finishes the screen when a uid is already
 * stored, so a signed-in user does not stay on it.
 */
package com.mp.yinhua;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

public class LoginActivity extends Activity {
	private CommonUtil commonUtil;
	private JSONParser jp;
	
	/**
	 * Filled by GetHidden; if that request has not finished or has failed, DoSubmit posts empty
	 * strings.
	 */
	private String formhash = "";
	private String referer = "";
	private String loginhash = "";
	/**
	 * Starts as the value from GetHidden and is replaced by the one from DoSubmit only when
	 * success is "1".
	 */
	private String uid = "";
	private String username = "";
	
	private ImageView login_back;
	private EditText login_name;
	private EditText login_pass;
	private TextView login_submit;
	private TextView login_losspass;
	private TextView login_register;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		//添加动画  从右边进入到中间 , 从中间 退出到左边
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		
		initAttr();
		
		// Offline, the hidden fields stay empty; GetHidden runs only here, so they are not fetched
		// again until the screen is recreated.
		if(commonUtil.isNetworkAvailable()){
			//加载表单头
			new GetHidden().execute();
		}
		
	}
	
	private void initAttr(){
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		
		login_back = (ImageView)findViewById(R.id.login_back);
		login_name = (EditText)findViewById(R.id.login_name);
		login_pass = (EditText)findViewById(R.id.login_pass);
		login_submit = (TextView)findViewById(R.id.login_submit);
		login_losspass = (TextView)findViewById(R.id.login_losspass);
		login_register = (TextView)findViewById(R.id.login_register);
		
		//返回事件
		login_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				//添加动画  从左边进入到中间 , 从中间 进入到右边
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		//提交事件
		login_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// volidate runs first and shows its own toast; because of the short-circuit, the
				// network check runs only when both fields are filled.
				if(volidate() && commonUtil.isNetworkAvailable()){
					new DoSubmit().execute();
				}
			}
		});
		
		login_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(LoginActivity.this, RegisterOne.class);
				startActivity(i);
			}
		});
		
		login_losspass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(LoginActivity.this, LossPass.class);
				startActivity(i);
			}
		});
		
		
	}
	
	private boolean volidate(){
		boolean result = false;
		// Checks the name before the password, so only one toast shows, for the first empty field;
		// input made only of spaces counts as empty.
		if(login_name.getText().toString().trim().equals("")){
			MyApplication.ShowToast(LoginActivity.this, "请输入手机号");
		}else if(login_pass.getText().toString().trim().equals("")){
			MyApplication.ShowToast(LoginActivity.this, "请输入密码");
		}else{
			result = true;
		}
		return result;
	}
	
	
	class GetHidden extends AsyncTask<String,String,String>{

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "member.php?mod=logging&action=login&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", para);
			// Returns "" when there is no response and null otherwise, so onPostExecute calls
			// nonet only for a failed request; a JSON parse error still returns null.
			if (json == null){
				return "";
			}else{
				try {
					JSONObject child = json.getJSONObject("data");
					
					formhash = child.getString("formhash");
					referer = child.getString("referer");
					loginhash = child.getString("loginhash");
					uid = child.getString("uid");//初始uid
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result != null) commonUtil.nonet();
		}
	}
	
	
	class DoSubmit extends AsyncTask<String,String,String>{
		
		/**
		 * Stays empty unless the response carries a success field, and anything other than "1" is
		 * shown as the wrong-credentials toast.
		 */
		private String success = "";
		private Dialog pd;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = commonUtil.createDialog();
			pd.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			para.add(new BasicNameValuePair("formhash", formhash));
			para.add(new BasicNameValuePair("referer", referer));
			para.add(new BasicNameValuePair("loginhash", loginhash));
			para.add(new BasicNameValuePair("loginsubmit", "yes"));
			para.add(new BasicNameValuePair("loginfield", "phone"));
			// Both fields are sent as typed; the trim in volidate applies only to the emptiness
			// check.
			para.add(new BasicNameValuePair("username", login_name.getText().toString()));
			para.add(new BasicNameValuePair("password", login_pass.getText().toString()));
			String url = CommonUtil.SERVER_IP + "member.php?mod=logging&action=login&appflag=1&mobile=0&regandlgn=regandlgn";
			JSONObject json = jp.makeHttpRequest(url, "POST", para);
			if (json == null){
				return "";
			}else{
				try {
					JSONObject child = json.getJSONObject("data");
					
					success = child.getString("success");
					if(success.equals("1")){
						uid = child.getString("uid");
						username = child.getString("username");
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
			// The dialog is dismissed before the outcome is checked, so every path closes it.
			pd.dismiss();
			
			if(result == null){
				if( success.equals("1")){
					MyApplication.ShowToast(LoginActivity.this, "登录成功");
					//缓存用户id 用户名称 手机号
					SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("uid",uid);
					edit.putString("username",username);
					edit.putString("phone",login_name.getText().toString());
					edit.commit();
					
					Intent i = new Intent(LoginActivity.this, IndexPage.class);
					startActivity(i);
					finish();
					// Uses the same reverse animation as the back button and onBackPressed.
					overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				}else{
					MyApplication.ShowToast(LoginActivity.this, "用户名或密码不正确");
				}
			}else{
				commonUtil.nonet();
			}
		}
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		//检查本地是否存在用户信息
		if(!sp.getString("uid", "").equals("")){
			finish();
		}
		
		//友盟分析  requires
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
	    super.onPause();
		//友盟分析  requires
	    MobclickAgent.onPause(this);
	}
}
