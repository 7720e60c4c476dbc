/*
 * Collects a feedback message and an optional contact, and posts them to the feedback endpoint in
 * the background. The submit button runs volidate and, when the message has non-blank text, starts
 * a new FeedBackSubmit. That task shows pDialog before the request and dismisses it afterwards. A
 * null result gives a success toast and closes the screen; any other result goes to CommonUtil's
 * no-network handling.
 */
package com.mp.yinhua.userinfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedBackActivity extends Activity {
	
	private EditText feedback_mes;
	private Button feedback_sub;
	private EditText feedback_email;
	private ProgressDialog pDialog;
	private JSONParser jp = new JSONParser(this);
    private ImageView feedback_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		initAttr();
	}
	
	private void initAttr(){
        feedback_back = (ImageView) findViewById(R.id.feedback_back);
		RelativeLayout feed_back_top_layout = (RelativeLayout) findViewById(R.id.feed_back_top_layout);
		feedback_sub = (Button) findViewById(R.id.feedback_sub);
		feedback_mes = (EditText) findViewById(R.id.feedback_mes);
		feedback_email = (EditText) findViewById(R.id.feedback_email);
		
		
		SpannableString s = new SpannableString("我们用心聆听来自您的声音...");
		// One grey span covers the whole of each hint, so the hint text shows lighter than typed
		// text.
		ForegroundColorSpan aspan = new ForegroundColorSpan(Color.parseColor("#dddddd"));
		s.setSpan(aspan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		SpannableString s2 = new SpannableString("你的联系方式QQ/邮箱（选填）");
		s2.setSpan(aspan, 0, s2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		feedback_mes.setHint(new SpannedString(s));
		feedback_email.setHint(new SpannedString(s2));
		
		// Opens the keyboard on the message field as soon as the screen is set up.
		CommonUtil.showSoftKeyBoard(feedback_mes);
		
		feedback_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		feedback_sub.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(volidate()){
					// A new task is created on each click because an AsyncTask instance can be
					// executed only once.
					new FeedBackSubmit().execute();
				}
			}
		});
	}
	
	//反馈内容不能为空
	private boolean volidate(){
		// The message is trimmed, so whitespace-only input is rejected here; the contact field
		// isn't checked.
		boolean result = false;
		
		String content = feedback_mes.getText().toString().trim();
		if(content.equals("")){
			Toast.makeText(this, "请输入反馈内容进行提交！", Toast.LENGTH_SHORT).show();
		}else{
			result = true;
		}
		
		return result;
	}
	
	class FeedBackSubmit extends AsyncTask<String,String,String>{
		private int success;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog is kept in a field so that onPostExecute can dismiss the dialog created
			// here.
			pDialog = new ProgressDialog(FeedBackActivity.this);
			pDialog.setMessage("正在提交...");
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			
			String url = "http://app.example/misc.php?mod=about&do=feedback&action=submit&androidflag=1";
			// The fields are read when the background step runs, and their text is sent untrimmed
			// as typed; the contact may be empty.
			String content = feedback_mes.getText().toString();
			String email = feedback_email.getText().toString();
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("content",content));
			nvps.add(new BasicNameValuePair("contact",email));
			nvps.add(new BasicNameValuePair("submit","1"));
			// 请求失败（没有答复）时返回 ""：不提示成功，留在本页，反馈内容还在
			return jp.makeHttpRequest(url, "POST", nvps) == null ? "" : null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			// Any reply from the server counts as success, because the reply body is never
			// inspected.
			if(result != null){
				new CommonUtil(FeedBackActivity.this).nonet();
				return;
			}
			Toast.makeText(FeedBackActivity.this, "提交成功！", Toast.LENGTH_SHORT).show();
			finish();
		}
		
	}
	
	

	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
