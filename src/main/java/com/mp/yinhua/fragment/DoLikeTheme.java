/*
 * Sends one GET request that likes or unlikes thread tid, depending on the flag passed to the
 * constructor; the response is discarded and the task returns null.
 */
package com.mp.yinhua.fragment;

import android.content.Context;
import android.os.AsyncTask;

import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 点赞/取消点赞
 *
 */
public class DoLikeTheme extends AsyncTask<String, String, String>{

	private boolean likeflag = true;
	private String tid = "";
	private String formhash = "";
	
	private JSONParser jp;
	
	/*构造函数*/
	public DoLikeTheme(Context mContext,boolean flag,String tid,String formhash) {
		jp = new JSONParser(mContext);
		this.likeflag = flag;
		this.tid = tid;
		this.formhash = formhash;
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		
		String REQUEST_URL = "";
		
		// true sends op=like and false sends op=unlike; tid and formhash go into the query string
		// exactly as given.
		if(likeflag) {
			REQUEST_URL = CommonUtil.SERVER_IP+ "forum.php?mod=threadlikecp&op=like&tid=" + tid + "&formhash=" + formhash + "&appflag=1";
		}else {
			REQUEST_URL = CommonUtil.SERVER_IP+ "forum.php?mod=threadlikecp&op=unlike&tid=" + tid + "&formhash=" + formhash + "&appflag=1";
		}
		jp.makeHttpRequest(REQUEST_URL, "GET", pairs);
		
		return null;
	}
}
