/*
 * Shows another user's profile, identified by the "uid" and "username" extras of the launching
 * intent. The avatar and name appear at once. When a network is available, GetOtherInfo fetches
 * the profile, adding any "noticeid" and "noticetype" extras to the request. On success it shows
 * the bio and loads the space background image, blurring it into other_bg or falling back to a
 * bundled drawable if loading fails. Tapping the photo opens it in the image browser, the info
 * entry opens OtherDetail with the same uid and username, and back navigation plays a slide-out
 * transition.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Other extends Activity {

	private ImageView other_back;
	private ImageLoader imageLoader;
	private ImageView other_photo;
	private TextView other_name;
	private TextView other_info;
	private TextView other_info_text;
	private ImageView other_bg;
	private String userInfo = "";
	private String uid = "";
	private String username = "";
	private String noticeCount = "0";
	private String spacebgimage = "";
	/**
	 * Both stay "" when the intent has no notice id, so the profile URL then carries empty
	 * noticeid and noticetype parameters.
	 */
	private String noticeid = "";
	private String noticetype = "";

	private JSONParser jp;
	private CommonUtil commonUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		initAttr();

	}

	private void initAttr() {
		imageLoader = ImageLoader.getInstance();
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);

		uid = getIntent().getStringExtra("uid");
		username = getIntent().getStringExtra("username");
		// noticetype is read only when noticeid is present.
		if(getIntent().getStringExtra("noticeid")!=null){
			noticeid = getIntent().getStringExtra("noticeid");
			noticetype = getIntent().getStringExtra("noticetype");
		}
		other_back = (ImageView) findViewById(R.id.other_back);
		other_photo = (ImageView) findViewById(R.id.other_photo);
		other_name = (TextView) findViewById(R.id.other_name);
		other_info = (TextView) findViewById(R.id.other_info);
		other_info_text = (TextView) findViewById(R.id.other_info_text);
		other_bg = (ImageView) findViewById(R.id.other_bg);
		// Overlays the background with a translucent black filter, alpha 0x60, to darken it.
		other_bg.setColorFilter(Color.parseColor("#60000000"));
		imageLoader.loadImage(commonUtil.getImageUrl(uid, "big"), other_photo,
				true);
		other_name.setText(username);
		other_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// finish() comes first, then the exit transition replaces the default animation.
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		other_photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Opens the image browser at index 0 of a one-element array holding the large
				// avatar URL.
				commonUtil.imageBrower(0, new String[]{commonUtil.getImageUrl(uid, "big")});
			}
		});
		other_info.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Other.this,OtherDetail.class);
				intent.putExtra("uid", uid);
				intent.putExtra("username", username);
				startActivity(intent);
			}
		});

		if (commonUtil.isNetworkAvailable()) {
			new GetOtherInfo().execute();
		}

	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}
	
	class GetOtherInfo extends AsyncTask<String, String, String> {

		// 读取网络标签
		private boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "home.php?mod=space&do=profile&uid=" + uid
					+ "&from=space&appflag=1&noticeid="+noticeid+"&noticetype="+noticetype;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject object = json.getJSONObject("data");

					// The returned path is made absolute by prefixing the server address.
					spacebgimage = CommonUtil.SERVER_IP
							+ object.getString("spacebgimage");

					JSONObject profile = object.getJSONObject("profile");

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
				other_info_text.setText(userInfo);
				
			       // The library loader is called directly with a listener, so the decoded bitmap
			       // reaches onLoadingComplete and can be blurred before display.
			       com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(spacebgimage,  
		        	        new ImageLoadingListener() {   
		        	            @Override  
		        	            public void onLoadingStarted(String s, View view) {   
		        	            }   
		        	  
		        	            @Override  
		        	            public void onLoadingFailed(String s, View view, FailReason failReason) {   
		        	            	// On any load failure the bundled welcome_bg drawable is shown
		        	            	// instead.
		        	            	other_bg.setImageResource(R.drawable.welcome_bg);
		        	            }   
		        	  
		        	            @Override  
		        	            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
		        	            	// The loaded bitmap is blurred with radius 6 before it becomes
		        	            	// the background.
		        	            	other_bg.setImageBitmap(commonUtil.fastblur(bitmap, 6));
		        	            }   
		        	  
		        	            @Override  
		        	            public void onLoadingCancelled(String s, View view) {   
		        	            }   
		        	        }

		        	   ); 
			} else {
				commonUtil.nonet();
			}
		}

	}
	/**
	 * Starts and ends the analytics session together with the activity's visible lifetime.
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
