/*
 * Collects a feedback message and optional contact text and posts them to the server's feedback
 * endpoint. The submit listener checks the message field and the network, then starts
 * FeedBackSubmit. That task shows a progress dialog and sends the POST off the main thread. When
 * it finishes, it dismisses the dialog, shows a thank-you toast and closes the screen. The back
 * icon and the back key both close the screen with the same reverse slide animation.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedBack extends Activity {
	private ImageView feed_back_back;
	private JSONParser jp;
	private TextView feed_back_submit;
	private EditText feed_back_message,feed_back_conect;

	private CommonUtil commonUtil;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		// Entry slide; both exits use the mirrored animation pair.
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		initAttr();

	}

	private void initAttr() {
		jp=new JSONParser(this);
		commonUtil = new CommonUtil(this);
		feed_back_back=(ImageView) findViewById(R.id.feed_back_back);
		feed_back_submit=(TextView) findViewById(R.id.feed_back_submit);
		feed_back_message=(EditText) findViewById(R.id.feed_back_message);
		feed_back_conect=(EditText) findViewById(R.id.feed_back_conect);
		feed_back_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}
		});
		feed_back_submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only an exactly empty message is rejected, so whitespace-only text passes. When
				// isNetworkAvailable returns false, nothing is sent and no toast is shown here.
				if(feed_back_message.getText().toString().equals("")){
					MyApplication.ShowToast(FeedBack.this, "请输入反馈内容");
				}else if (commonUtil.isNetworkAvailable()) {
					new FeedBackSubmit().execute();
				}
				
			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	/**
	 * The String result type carries nothing, because doInBackground always returns null.
	 */
	class FeedBackSubmit extends AsyncTask<String, String, String> {
		private Dialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created before the request starts and is dismissed in onPostExecute.
			pd = commonUtil.createDialog();
			pd.show();

		}

		@Override
		protected String doInBackground(String... arg0) {
			String url = CommonUtil.SERVER_IP
					+ "misc.php?mod=about&do=feedback&action=submit&androidflag=1";
			String message=feed_back_message.getText().toString();
			String contact=feed_back_conect.getText().toString();
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("content", message));
			param.add(new BasicNameValuePair("contact",contact));
			param.add(new BasicNameValuePair("submit", "1"));
			// The returned response is discarded, so onPostExecute shows the thanks toast and
			// finishes whatever the server replied.
			jp.makeHttpRequest(url, "POST", param);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			MyApplication.ShowToast(FeedBack.this, "感谢您提出的宝贵意见，我们会努力做到更好！");
			finish();


		}

	}

	/**
	 * Reports resume and pause to Umeng analytics; the two calls are kept as a pair.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
