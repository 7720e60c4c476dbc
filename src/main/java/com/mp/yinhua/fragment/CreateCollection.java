/*
 * Screen for creating a collection: the user types a title, flips a two-state permission switch
 * and submits it to the forum server. On start it fetches a formhash token with a background GET,
 * provided the network is up. Submitting posts the title, the switch state and that token in a
 * second background request. The fields formhash and perm are shared: GetHidden and the switch
 * write them, and DoCreate reads them. A server result of "1" returns result code 111 to the
 * caller and closes the screen.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import org.json.JSONException;
import org.json.JSONObject;

public class CreateCollection extends Activity{
	private TextView create_collection_cancel,create_collection_submit;
	private EditText create_collection_edit;
	private RelativeLayout create_collection_power;
	private ImageView create_collection_power_bg,create_collection_power_top;
	private TranslateAnimation left_to_right,right_to_left;
	private CommonUtil commonUtil;
	/**
	 * formhash keeps its initial value until GetHidden parses a response. perm starts at "1", so
	 * initAttr draws the switch in its on position.
	 */
	private String formhash="",perm="1";
	private JSONParser jp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_collection);
		initAttr();
		// When the network check fails, no token request is made, so a later submit sends formhash
		// unchanged.
		if(commonUtil.isNetworkAvailable()){
			new GetHidden().execute();
		}
		
	}
	private void initAttr(){
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		// Offsets are in multiples of the knob's own width: x moves from 0 to 1.0 width and y
		// stays put, over 100 ms. fillAfter keeps the knob drawn at the end point, because the
		// view itself is not moved.
		left_to_right = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f);
		left_to_right.setDuration(100);
		left_to_right.setFillAfter(true); 
		// Mirror of left_to_right, sliding the knob from one width right back to its origin.
		right_to_left = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f);
		right_to_left.setDuration(100);
		right_to_left.setFillAfter(true); 
		create_collection_cancel = (TextView)findViewById(R.id.create_collection_cancel);
		create_collection_submit = (TextView)findViewById(R.id.create_collection_submit);
		create_collection_edit = (EditText)findViewById(R.id.create_collection_edit);
		create_collection_power = (RelativeLayout)findViewById(R.id.create_collection_power);
		create_collection_power_bg = (ImageView)findViewById(R.id.create_collection_power_bg);
		create_collection_power_top = (ImageView)findViewById(R.id.create_collection_power_top);
		
		create_collection_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				CreateCollection.this.finish();
			}
		});
		create_collection_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The trim rejects whitespace-only input, for example "   " becomes "". The title
				// sent at submit time is the untrimmed text.
				if(create_collection_edit.getText().toString().trim().equals("")){
					MyApplication.ShowToast(CreateCollection.this, "请输入标题");
				}else{
					if(commonUtil.isNetworkAvailable()){
						new DoCreate().execute();
					}
				}
			}
		});
		// The view tag mirrors perm, and the click handler reads the tag rather than perm to
		// decide which way to flip.
		if(perm.equals("1")){
			create_collection_power_top.startAnimation(left_to_right);
			create_collection_power_bg.setBackgroundResource(R.drawable.bg_green_radiu5);
			create_collection_power_top.setTag("1");
		}else{
			create_collection_power_top.setTag("0");
		}
		// Toggles the collection's visibility permission between public ("1") and private ("0")
		create_collection_power.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// perm, the tag, the animation and the background colour are updated together, so
				// they stay in step after each tap.
				if(create_collection_power_top.getTag().toString().equals("1")){
					perm = "0";
					create_collection_power_top.setTag("0");
					create_collection_power_top.startAnimation(right_to_left);
					create_collection_power_bg.setBackgroundResource(R.drawable.bg_gray2_radiu5);
				}else{
					perm = "1";
					create_collection_power_top.setTag("1");
					create_collection_power_top.startAnimation(left_to_right);
					create_collection_power_bg.setBackgroundResource(R.drawable.bg_green_radiu5);
				}
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking; each onResume call is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	class GetHidden extends AsyncTask<String, String, String>{
		/**
		 * Net becomes false only when makeHttpRequest returns null. A JSON error leaves it true
		 * and only prints the stack trace.
		 */
		private boolean Net=true;
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+"forum.php?mod=collection&action=edit&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if(json==null){
				Net=false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					// This write happens on the background thread and is the value DoCreate later
					// sends.
					formhash = data.getString("formhash");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so the no-network handler can touch views.
			if(!Net){
				commonUtil.nonet();
			}
		}
	  }
	class DoCreate extends AsyncTask<String, String, String>{
		private boolean Net=true;
		/**
		 * If parsing fails, returnResult stays "", which onPostExecute treats as a failure.
		 */
		private String returnResult="";
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The token obtained by GetHidden goes with every create request, together with the
			// fixed fields below.
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("title", create_collection_edit.getText().toString()));
			params.add(new BasicNameValuePair("desc", ""));
			params.add(new BasicNameValuePair("perm", perm));
			params.add(new BasicNameValuePair("address", ""));
			params.add(new BasicNameValuePair("mapapimark", "0,0"));
			params.add(new BasicNameValuePair("collectionsubmit", "1"));
			params.add(new BasicNameValuePair("submitcollection", "1"));
			String url = CommonUtil.SERVER_IP+"forum.php?mod=collection&action=edit&op=add&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if(json==null){
				Net=false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					returnResult = data.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				// Only the exact string "1" counts as success. "0" or an unparsed response shows
				// the failure toast.
				if(returnResult.equals("1")){
					MyApplication.ShowToast(CreateCollection.this, "创建成功");
					Intent intent = new Intent();
					// Result code 111 with an empty intent tells the launching activity that a
					// collection was created.
					CreateCollection.this.setResult(111, intent);
					CreateCollection.this.finish();
				}else{
					MyApplication.ShowToast(CreateCollection.this, "创建失败");
				}
			}else{
				// Reached only when the POST returned null.
				commonUtil.nonet();
			}
		}
	  }
}
