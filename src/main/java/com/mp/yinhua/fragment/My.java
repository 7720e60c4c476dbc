/*
 * Shows the signed-in user's own profile page while embedded in a parent activity whose layout
 * holds a ViewPager. The uid and username come from the "userinfo" shared preferences, and the
 * avatar and name are shown at once. When a network is available, GetMyInfo fetches the bio text
 * in the background. Taps on the set and back icons move the parent's ViewPager, the photo and
 * info entries open MyInfoEdit through the parent with request code 333, and the notice entry
 * hides the new-notice badge before opening MyNotice. When onActivityResult receives code 111, the
 * result's "intro" extra replaces the bio and the avatar is reloaded.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.MyInfoEdit;
import com.mp.yinhua.R;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class My extends Activity{
	
	private ViewPager index_viewpager;
	private ImageView my_set;
	private ImageView my_back;
	private ImageView my_photo;
	private ImageLoader imageLoader;
	private ImageView my_notice_new;
	private TextView my_name;
	private TextView my_info;
	private TextView my_info_text;
	private TextView my_notice;
	private String myInfo="";
	private String uid="";
	private String username="";
	private String noticeCount="0";
	private String spacebgimage="";

	private JSONParser jp;
	private CommonUtil commonUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my);
		
		initAttr();
		
	}
	
	private void initAttr(){
		imageLoader = ImageLoader.getInstance();
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		// Both values fall back to "" when the preferences hold no entry, so the avatar URL and
		// name can be built from empty strings.
		SharedPreferences sp = this.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		// getParent() is null for a standalone activity, so this line needs My to run embedded in
		// a parent whose layout contains index_viewpager.
		index_viewpager = (ViewPager) this.getParent().findViewById(R.id.index_viewpager);
		my_set = (ImageView) findViewById(R.id.my_set);
		my_back = (ImageView) findViewById(R.id.my_back);
		my_photo = (ImageView) findViewById(R.id.my_photo);
		my_notice_new = (ImageView) findViewById(R.id.my_notice_new);
		my_name = (TextView) findViewById(R.id.my_name);
		my_info = (TextView) findViewById(R.id.my_info);
		my_info_text = (TextView) findViewById(R.id.my_info_text);
		my_notice = (TextView) findViewById(R.id.my_notice);

		imageLoader.loadImage(commonUtil.getImageUrl(uid,"big"), my_photo, true);
		my_name.setText(username);

		my_set.setOnClickListener(new DoClickListener());
		my_back.setOnClickListener(new DoClickListener());
		my_photo.setOnClickListener(new DoClickListener());
		my_info.setOnClickListener(new DoClickListener());
		my_notice.setOnClickListener(new DoClickListener());
		
		
		// With no network nothing is fetched and no message is shown; the bio text stays as laid
		// out.
		if (commonUtil.isNetworkAvailable()) {
			new GetMyInfo().execute();
		}

	}
	/**
	 * Hides the badge for "" or "0" and shows it for any other count, e.g. "3"; a null argument
	 * would throw on equals.
	 */
	public void MyNoticeVisible(String noticecount){
		if(noticecount.equals("") || noticecount.equals("0")){
			my_notice_new.setVisibility(View.GONE);
		}else{
			my_notice_new.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Lets outside callers push a new bio and reload the avatar, the same update onActivityResult
	 * makes for result code 111.
	 */
	public void invisibleOnScreen(String myInfo){
		this.myInfo = myInfo;
		my_info_text.setText(myInfo);
		imageLoader.loadImage(commonUtil.getImageUrl(uid,"big"), my_photo, true);
	}
	
	/**
	 * A single listener class serves all five clickable views and dispatches on the clicked view's
	 * id.
	 */
	class DoClickListener implements View.OnClickListener{
		

		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
				case R.id.my_set:
					index_viewpager.setCurrentItem(0);
					break;
				case R.id.my_back:
					index_viewpager.setCurrentItem(2);
					break;
				case R.id.my_photo:
					// The request is started on the parent activity, so the framework delivers the
					// result to the parent's onActivityResult rather than to this activity's.
					getParent().startActivityForResult(new Intent(My.this,MyInfoEdit.class),333);
					break;
				case R.id.my_info:
					getParent().startActivityForResult(new Intent(My.this,MyInfoEdit.class),333);
					break;
				case R.id.my_notice:
					// The badge is cleared locally when the list opens; no server count is read
					// again here.
					if(my_notice_new.getVisibility()==View.VISIBLE){
						my_notice_new.setVisibility(View.GONE);
					}
					startActivity(new Intent(My.this,MyNotice.class));
					break;
				default:
					break;
			}
			
		}
		
	}
	/**
	 * Fetches the count of new notices and shows or hides the badge; a null response shows the
	 * no-network notice instead.
	 */
	class GetNotice extends AsyncTask<String, String, String> {

		// 读取网络标签
		private boolean Net=true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+"api/appxq/myprompt.php?op=getcountnew&v=2"; 
			JSONObject json = jp.makeHttpRequest(url, "GET",
					params);
			if (json == null) {
				Net = false;
			}else{
				try {
					JSONObject object = json.getJSONObject("data");
					noticeCount = object.getString("countnewnotice");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				// Only "0" hides the badge here, whereas MyNoticeVisible also hides it for "".
				if(noticeCount.equals("0")){
					my_notice_new.setVisibility(View.GONE);
				}else{
					my_notice_new.setVisibility(View.VISIBLE);
				}
			}else{
				commonUtil.nonet();
			}
		}

	}
	class GetMyInfo extends AsyncTask<String, String, String> {

		// 读取网络标签
		private boolean Net=true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+"home.php?mod=space&do=profile&uid="+uid+"&from=space&appflag=1"; 
			JSONObject json = jp.makeHttpRequest(url, "GET",
					params);
			if (json == null) {
				Net = false;
			}else{
				try {
					JSONObject object = json.getJSONObject("data");
					
					// The returned path is made absolute by prefixing the server address.
					spacebgimage = CommonUtil.SERVER_IP+object.getString("spacebgimage");

					JSONObject profile = object.getJSONObject("profile");

					JSONObject bio = profile.getJSONObject("bio");
					
					myInfo = bio.getString("value");

					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				my_info_text.setText(myInfo);
				
			}else{
				commonUtil.nonet();
			}
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 111 marks a saved edit; data must then be non-null, since getStringExtra is
		// called on it.
		if(resultCode==111){
			myInfo = data.getStringExtra("intro");
			my_info_text.setText(myInfo);
			imageLoader.loadImage(commonUtil.getImageUrl(uid,"big"), my_photo, true);
		}
	}
	
}
