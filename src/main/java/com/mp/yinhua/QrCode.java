/*
 * Lets the user join a collection by invite code, which is either typed into the edit box or
 * filled in from a scan result. The add button runs AddCode, which asks the server for the
 * matching ctid. When the ctid is usable, AddCode's onPostExecute starts DoFollow to follow it.
 * The two tasks share the progress dialog pd and the ctid field. AddCode creates and shows pd and
 * stores ctid, and whichever step ends the chain dismisses pd, so DoFollow is only started from
 * AddCode. On success the Moment activity opens with that ctid and this screen closes.
 */
package com.mp.yinhua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.main.Moment;
import com.mp.yinhua.qrcode.MipcaActivityCapture;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class QrCode extends Activity
{

	private ImageView qr_code_back, qr_code_image;

	private EditText qr_code_edit;

	private TextView qr_code_add;

	private JSONParser jp = new JSONParser(this);

	private ProgressDialog pd;

	private CommonUtil commonUtil = new CommonUtil(this);

	/**
	 * Written by AddCode in the background and read by DoFollow's success branch to pass on to
	 * Moment; it stays empty until a lookup parses.
	 */
	private String ctid = "";

	/**
	 * Ties the scanner started from qr_code_image to the matching branch in onActivityResult.
	 */
	private static final int SCANNIN_GREQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.qr_code);
		initAttr();
	}

	private void initAttr()
	{
		qr_code_back = (ImageView) this.findViewById(R.id.qr_code_back);
		qr_code_image = (ImageView) this.findViewById(R.id.qr_code_image);
		qr_code_edit = (EditText) this.findViewById(R.id.qr_code_edit);
		qr_code_add = (TextView) this.findViewById(R.id.qr_code_add);

		qr_code_add.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Blank or whitespace-only input shows a prompt instead; with no network the click
				// does nothing here.
				if (!qr_code_edit.getText().toString().trim().equals(""))
				{
					if (commonUtil.isNetworkAvailable())
					{
						new AddCode().execute(qr_code_edit.getText().toString().trim());
					}
				}
				else
				{
					Toast.makeText(QrCode.this, "请输入邀请码", Toast.LENGTH_SHORT).show();
				}
			}
		});

		qr_code_image.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(QrCode.this, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The scanned text comes back through onActivityResult under this request code.
				startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
			}
		});

		qr_code_back.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case SCANNIN_GREQUEST_CODE:
			// Only a successful scan fills the box, from the "result" extra; the user still has to
			// press add, so nothing is sent automatically.
			if (resultCode == RESULT_OK)
			{
				Bundle bundle = data.getExtras();
				qr_code_edit.setText(bundle.getString("result"));
				Toast.makeText(QrCode.this, "扫描成功，点击按钮加入", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	//根据邀请码获取ctid
	class AddCode extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// A new dialog is made each run and stays showing when AddCode hands off to DoFollow,
			// which dismisses it.
			pd = new ProgressDialog(QrCode.this);
			pd.setCanceledOnTouchOutside(false);
			pd.setMessage("数据处理中...");
			pd.show();
		}

		@Override
		protected String doInBackground(String... args)
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String code = args[0];
			try
			{
				// Encoding keeps spaces or non-ASCII characters in the code intact as a query
				// parameter; if it fails the raw code is used.
				code = URLEncoder.encode(args[0], "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			String url = "http://forum.example/misc.php?mod=collection_invitecode&op=getctid&invitecode=" + code
					+ "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null)
			{
				// Null tells onPostExecute the request failed; a missing data or ctid key is only
				// logged, and the current ctid is returned.
				return null;//网络失败
			}

			try
			{
				JSONObject data = json.getJSONObject("data");
				ctid = data.getString("ctid");
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
			return ctid;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Three outcomes: null is a network failure, "0" or empty means the code was not
			// recognised, and anything else is taken as a ctid and followed.
			if (result == null)
			{
				commonUtil.nonet();
				pd.dismiss();
			}
			else if (result.equals("0") || result.equals(""))
			{
				Toast.makeText(QrCode.this, "邀请码错误，请重新输入或扫描", Toast.LENGTH_SHORT).show();
				pd.dismiss();
			}
			else
			{
				new DoFollow().execute(result);
			}
		}
	}

	//加入集合
	class DoFollow extends AsyncTask<String, String, String>
	{

		@Override
		protected String doInBackground(String... args)
		{
			String result = "";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// args[0] is the ctid that AddCode produced.
			String url = "http://forum.example/forum.php?mod=collection&action=follow&op=follow&ctid=" + args[0]
					+ "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null)
			{
				return null;//网络失败
			}

			try
			{
				JSONObject data = json.getJSONObject("data");
				result = data.getString("result");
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
			// Dismissed up front because this task is the last step of the chain in every outcome.
			pd.dismiss();
			// Results "1", "-7" and "-8" all count as joined; any other value, including empty
			// after a parse error, shows the failure toast.
			if (result == null)
			{
				commonUtil.nonet();
			}
			else if (result.equals("1") || result.equals("-7") || result.equals("-8"))
			{
				Toast.makeText(QrCode.this, "已加入", Toast.LENGTH_SHORT).show();
				Intent it = new Intent(QrCode.this, Moment.class);
				it.putExtra("ctid", ctid);
				startActivity(it);
				// Closing this screen means going back from Moment does not return to the entry
				// screen.
				QrCode.this.finish();
			}
			else
			{
				Toast.makeText(QrCode.this, "加入失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
