/*
 * Lets the user join a collection by an invite code, which is typed in or filled in from a QR
 * scan. Pressing the add button runs two chained background tasks. AddCode resolves the code to a
 * ctid with a GET request and stores it in the shared ctid field. Only when that id is non-empty
 * and not "0" does it start DoFollow, which POSTs a follow request, maps the server's result code
 * to a toast and, for some codes, opens IndexFindDetail with the stored ctid. The loading dialog
 * pd is created by AddCode and dismissed by whichever task ends the chain.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.R;
import com.mp.yinhua.page.IndexFindDetail;
import com.mp.yinhua.qrcode.MipcaActivityCapture;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCollection extends Activity {
	/**  
	 * 扫描跳转Activity RequestCode  
	 */  
	private static final int SCANNIN_GREQUEST_CODE = 1;
	private ImageView add_collection_back,add_collection_erweima;
	private EditText add_collection_edit;
	private TextView add_collection_add;
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Loading dialog shared by both tasks: it is shown in AddCode.onPreExecute and stays open
	 * across the hand-off to DoFollow.
	 */
	private Dialog pd;
	/**
	 * Written on the background thread by AddCode and read later in DoFollow.onPostExecute to
	 * build the detail-screen intent.
	 */
	private String ctid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_collection);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
	}
	private void initAttr(){
		jp = new JSONParser(AddCollection.this);
		commonUtil = new CommonUtil(AddCollection.this);
		
		add_collection_back = (ImageView)findViewById(R.id.add_collection_back);
		add_collection_erweima = (ImageView)findViewById(R.id.add_collection_erweima);
		add_collection_edit = (EditText)findViewById(R.id.add_collection_edit);
		add_collection_add = (TextView)findViewById(R.id.add_collection_add);
		
		add_collection_back.setOnClickListener(new DoClickListener());
		add_collection_erweima.setOnClickListener(new DoClickListener());
		add_collection_add.setOnClickListener(new DoClickListener());
	}
	
	class DoClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.add_collection_back:
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				break;
			case R.id.add_collection_erweima:
            	/**  
            	 * 直接跳转到扫描界面，获取扫描结果  
            	 */
            	Intent intent = new Intent(AddCollection.this,MipcaActivityCapture.class);
            	startActivityForResult(intent,SCANNIN_GREQUEST_CODE);
				break;
			case R.id.add_collection_add:
				// The code is trimmed before the emptiness check and before sending, so "  abc "
				// is sent as "abc". Input of only whitespace gets the prompt toast instead of a
				// request.
				if(!add_collection_edit.getText().toString().trim().equals("")){
					// Without a network nothing is started from here, so no dialog appears.
					if(commonUtil.isNetworkAvailable())
						new AddCode().execute(add_collection_edit.getText().toString().trim());
				}else{
					Toast.makeText(AddCollection.this, "请输入邀请码", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	/**
	 * Has the same effect as the scan branch of onActivityResult: it puts the text in the code
	 * field and shows the "scan succeeded, tap to join" toast without sending anything.
	 */
	public void invisibleOnScreen(String resultData) {
		add_collection_edit.setText(resultData);
		MyApplication.ShowToast(AddCollection.this, "扫描成功，点击按钮加入");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode){
	          // 当返回一个码时，判断请求码
	        case SCANNIN_GREQUEST_CODE:
	        	//判断结果码
	            if (resultCode == RESULT_OK) {
	                // Reached only with RESULT_OK. The scanner returns the decoded text under the
	                // "result" extra, and it is copied into the field for the user to submit.
	                Bundle bundle = data.getExtras();
	                //处理扫描结果（在界面上显示）
	                String resultData = bundle.getString("result");
	                add_collection_edit.setText(resultData);
	        		MyApplication.ShowToast(AddCollection.this, "扫描成功，点击按钮加入");
	            }
	     }
	}
	
	/**
	 * 获取ctid
	 *
	 */
	class AddCode extends AsyncTask<String, String, String>{
		/**
		 * Set false when makeHttpRequest returns null. onPostExecute checks it before looking at
		 * the result string, so the "" returned then is reported as no network, not as a wrong
		 * code.
		 */
		private boolean Net = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = commonUtil.createDialog();
			pd.show();
		}
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The invite code is appended to the query string as given, together with appflag=1.
			String url = CommonUtil.SERVER_IP + "misc.php?mod=collection_invitecode&op=getctid"+
						"&invitecode="+arg0[0]+
						"&appflag=1";
			JSONObject json  = jp.makeHttpRequest(url,"GET",params);
			if (json == null) {
				Net = false;
				return "";
			}

			try {
				// Expects a response shaped like {"data":{"ctid":...}}, with the id read as a
				// string.
				JSONObject data = json.getJSONObject("data");
				ctid = data.getString("ctid");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return ctid;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(!Net){
				commonUtil.nonet();
				pd.dismiss();
			}else if(result.equals("0") || result.equals("")){
				MyApplication.ShowToast(AddCollection.this, "邀请码错误，请重新输入或扫描");
				pd.dismiss();
			}else{
				// The dialog stays open here; DoFollow dismisses it when it finishes.
				new DoFollow().execute(result);
			}
		}
	}
	
	/**
	 * 加入记录集
	 *
	 */
	class DoFollow extends AsyncTask<String, String, String>{
		private boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=follow&op=follow"+
						"&ctid="+arg0[0]+
						"&appflag=1";
			// Sent as a POST with an empty parameter list; the ctid travels in the query string.
			JSONObject json  = jp.makeHttpRequest(url,"POST",params);
			String result = "";
			if (json == null) {
				Net = false;
				return result;
			}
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
			// Dismissed before any branch, so every outcome, including no network, closes the
			// dialog that AddCode opened.
			pd.dismiss();
			if(!Net){
				commonUtil.nonet();
			}else if(result.equals("1")){
				MyApplication.ShowToast(AddCollection.this, "加入成功");
				Intent in = new Intent(AddCollection.this,IndexFindDetail.class);
				in.putExtra("ctid", ctid);
				startActivity(in);
			}else if(result.equals("-7")){
				MyApplication.ShowToast(AddCollection.this, "已加入，不可重复加入");
				Intent in = new Intent(AddCollection.this,IndexFindDetail.class);
				in.putExtra("ctid", ctid);
				startActivity(in);
			}else if(result.equals("-8")){
				MyApplication.ShowToast(AddCollection.this, "记录集创建者本人不可加入");
				Intent in = new Intent(AddCollection.this,IndexFindDetail.class);
				in.putExtra("ctid", ctid);
				startActivity(in);
			}else if(result.equals("-5")){
				MyApplication.ShowToast(AddCollection.this, "当前记录集权限为“私有”，不可加入");
			}else{
				MyApplication.ShowToast(AddCollection.this, "加入失败");
			}
		}
	}
}
