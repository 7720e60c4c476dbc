/*
 * Toggles a like on thread tid. The TextView's tag decides which URL is called: "0" means not yet
 * liked and sends like, any other value sends unlike. A server result of "1" flips the icon, the
 * tag and the count. The new state and count are also written to MyApplication.clickisLiked and
 * clickCount. When MyApplication.isList is set, they go into the row at
 * MyApplication.clickPosition of whichever adapter the chosen constructor supplied.
 */
package com.mp.yinhua.main;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.userinfo.MyPageAdapter;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DoLike extends AsyncTask<String, String, String>
{
	private TextView textView;
	private ImageView imageView;
	private Context context;
	private String tid, formhash;
	/**
	 * At most one of the two adapters is set, depending on the constructor; with the five-argument
	 * one both stay null.
	 */
	private MomentAdapter momentAdapter = null;
	private MyPageAdapter myPageAdapter = null;

	public DoLike(Context context, TextView textView, ImageView imageView, String tid, String formhash)
	{
		this.context = context;
		this.formhash = formhash;
		this.tid = tid;
		this.textView = textView;
		this.imageView = imageView;
	}

	public DoLike(Context context, TextView textView, ImageView imageView, String tid, String formhash, MomentAdapter momentAdapter)
	{
		this.momentAdapter = momentAdapter;
		this.context = context;
		this.formhash = formhash;
		this.tid = tid;
		this.textView = textView;
		this.imageView = imageView;
	}

	public DoLike(Context context, TextView textView, ImageView imageView, String tid, String formhash, MyPageAdapter myPageAdapter)
	{
		this.myPageAdapter = myPageAdapter;
		this.context = context;
		this.formhash = formhash;
		this.tid = tid;
		this.textView = textView;
		this.imageView = imageView;
	}

	@Override
	protected String doInBackground(String... args)
	{
		String result = "";
		String url;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// The tag has to be set on textView before execute, because it is read here and again in
		// onPostExecute.
		if (textView.getTag().toString().equals("0"))
		{
			url = "http://forum.example/forum.php?mod=threadlikecp&op=like&tid=" + tid + "&formhash=" + formhash
					+ "&appflag=1";
		}
		else
		{
			url = "http://forum.example/forum.php?mod=threadlikecp&op=unlike&tid=" + tid + "&formhash=" + formhash
					+ "&appflag=1";
		}
		JSONObject json = new JSONParser(context).makeHttpRequest(url, "GET", params);

		try
		{
			JSONObject data = json.getJSONObject("data");
			// get(...).toString() accepts the result whether the server sends it as a number or as
			// a string.
			result = data.get("result").toString();
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		// Any result other than "1", including empty after a parse error, leaves the views
		// unchanged.
		if (result.equals("1"))
		{
			if (textView.getTag().toString().equals("0"))
			{
				imageView.setImageResource(R.drawable.like1);
				textView.setTag("1");
				MyApplication.clickisLiked = "1";
				// The count text has to parse as an integer; for example "12" becomes 13 on like,
				// or 11 on unlike.
				MyApplication.clickCount = Integer.parseInt(textView.getText().toString()) + 1;
				textView.setText(MyApplication.clickCount + "");
			}
			else
			{
				imageView.setImageResource(R.drawable.like);
				textView.setTag("0");
				MyApplication.clickisLiked = "0";
				MyApplication.clickCount = Integer.parseInt(textView.getText().toString()) - 1;
				textView.setText(MyApplication.clickCount + "");
			}

			//如果是列表需要改变数据源
			if (MyApplication.isList)
			{
				if (momentAdapter != null && MyApplication.clickPosition != -1)
				{
					// mList is reached statically on MomentAdapter but through the instance on
					// MyPageAdapter; a clickPosition of -1 means there is no row to update.
					Map<String, Object> maps = MomentAdapter.mList.get(MyApplication.clickPosition);
					maps.put("isliked", MyApplication.clickisLiked);
					maps.put("liketimes", MyApplication.clickCount);
					MomentAdapter.mList.set(MyApplication.clickPosition, maps);
					momentAdapter.notifyDataSetChanged();
				}

				if (myPageAdapter != null && MyApplication.clickPosition != -1)
				{
					Map<String, Object> maps = myPageAdapter.mList.get(MyApplication.clickPosition);
					maps.put("isliked", MyApplication.clickisLiked);
					maps.put("liketimes", MyApplication.clickCount);
					myPageAdapter.mList.set(MyApplication.clickPosition, maps);
					myPageAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
