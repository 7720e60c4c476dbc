/*
 * Shows another user's profile screen. The launching Intent supplies a uid and username, and
 * onCreate wires the views and, when the network is up, starts GetOtherInfo. That task fetches the
 * profile JSON off the UI thread and stores the parsed values in the activity's string fields. Its
 * onPostExecute then loads the avatar and background images and fills the name and bio text.
 * Entering the screen and leaving it, by the back button or the back key, each play a slide
 * animation pair.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherDetail extends Activity {
	private ImageView other_detail_back;// 返回按钮
	private ImageView other_detail_photo;// 头像
	private ImageView other_detail_image_bg;// 背景墙
	private TextView other_detail_name;// 用户名字
	private TextView other_detail_info;// 个人介绍
	private String formhash = "";
	/**
	 * userInfo and spacebgimage start empty and are set only by GetOtherInfo; if parsing stops at
	 * a missing key, each keeps whatever it held before that point.
	 */
	private String userInfo = "";
	/**
	 * Seeded from the Intent and used to build the request URL; a successful parse then overwrites
	 * it with the server's uid, which in turn picks the avatar URL.
	 */
	private String uid = "";
	private String username = "";
	private String spacebgimage = "";
	private JSONParser jp;
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_detail);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		initAttr();// 初始化参数
		// Without network no task runs, so the views keep their layout defaults and no no-network
		// notice is shown either, since nonet is only called from the task.
		if (commonUtil.isNetworkAvailable()) {// 如果有网
			new GetOtherInfo().execute();// 获取个人信息
		}
	}

	private void initAttr() {// 初始化参数
		jp = new JSONParser(OtherDetail.this);
		commonUtil = new CommonUtil(OtherDetail.this);
		imageLoader = ImageLoader.getInstance();
		// getStringExtra returns null when the extra is absent, and string concatenation would
		// then put the text "null" into the request URL.
		uid = this.getIntent().getStringExtra("uid");
		username =this.getIntent().getStringExtra("username");
		other_detail_back = (ImageView) findViewById(R.id.other_detail_back);
		other_detail_photo = (ImageView) findViewById(R.id.other_detail_photo);
		other_detail_image_bg = (ImageView) findViewById(R.id.other_detail_image_bg);
		other_detail_name=(TextView) findViewById(R.id.other_detail_name);
		other_detail_info=(TextView) findViewById(R.id.other_detail_info);
		other_detail_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OtherDetail.this.finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// 确定返回键点击
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	class GetOtherInfo extends AsyncTask<String, String, String> {

		/**
		 * Net becomes false only when makeHttpRequest returns null; a JSON parse failure leaves it
		 * true, so onPostExecute still fills the views with whatever was parsed before the
		 * exception.
		 */
		private boolean Net = true;

		@Override
		protected String doInBackground(String... args) {
			// 获取信息json
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "home.php?mod=space&do=profile&uid=" + uid
					+ "&from=space&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				JSONObject data;
				try {
					data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					uid = data.getString("uid");
					username = data.getString("username");
					// The returned value is appended to SERVER_IP to form the full background
					// image URL handed to the ImageLoader.
					spacebgimage = CommonUtil.SERVER_IP
							+ data.getString("spacebgimage");
					// The bio text sits three levels down the response, at data.profile.bio.value.
					JSONObject profile = data.getJSONObject("profile");
					JSONObject bio = profile.getJSONObject("bio");
					userInfo = bio.getString("value");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// The avatar URL is built by CommonUtil.getImageUrl from the uid with size "big",
				// not read from a field of the response.
				imageLoader.loadImage(
						commonUtil.getImageUrl(uid, "big"),
						other_detail_photo,
						true);
				imageLoader.loadImage(
						spacebgimage, other_detail_image_bg,
						true);
				other_detail_name.setText(username);
				other_detail_info.setText(userInfo);
				other_detail_photo.setOnClickListener(new View.OnClickListener(){	
							@Override
							public void onClick(View v) {				
							}
				});	
				other_detail_image_bg.setOnClickListener(new View.OnClickListener(){							
							@Override
							public void onClick(View v) {
							}
				});	
			} else {
				commonUtil.nonet();
			}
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
