/*
 * Sends one name/value field as a POST through JSONParser and returns an empty JSONObject when the
 * parser returns null, so callers can read fields without a null check.
 */
package com.mp.yinhua.utils;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 只提交一个表单字段的POST请求（旧版搜索使用），不会返回null
 */
public class JP {

	private JSONParser jsonParser;

	public JP(Context context) {
		jsonParser = new JSONParser(context);
	}

	public JSONObject make(String url, String name, String value) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(name, value));
		JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);
		return json == null ? new JSONObject() : json;
	}
}
