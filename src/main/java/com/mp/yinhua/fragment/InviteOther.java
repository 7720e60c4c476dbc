/*
 * Shows the invite code for the collection named by the ctid extra, as text and as a 400x400 QR
 * bitmap, and copies it to the clipboard on request. GetCodeData requests the code once in
 * onCreate and stores the result in invitecode, which the copy button reads. A null task result
 * means no response; an empty string means a response without a readable code.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mp.yinhua.R;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀请好友：显示收藏夹的邀请码及其二维码，可复制邀请码
 */
public class InviteOther extends Activity {
	private ImageView invite_other_back;
	private TextView invite_other_text;
	private TextView invite_other_copy;
	private ImageView invite_other_image;
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Taken from the intent as is; if the extra is absent, string concatenation puts "null" into
	 * the request URL.
	 */
	private String ctid = "";
	/**
	 * Empty until GetCodeData succeeds; the copy button refuses to copy while it is empty.
	 */
	private String invitecode = "";
	/**
	 * Used both as the requested matrix size and as the bitmap size, so each matrix cell maps to
	 * one pixel.
	 */
	private int QR_WIDTH = 400, QR_HEIGHT = 400;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_other);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		if (commonUtil.isNetworkAvailable()) {
			new GetCodeData().execute();
		}
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		ctid = getIntent().getStringExtra("ctid");
		invite_other_back = (ImageView) findViewById(R.id.invite_other_back);
		invite_other_text = (TextView) findViewById(R.id.invite_other_text);
		invite_other_copy = (TextView) findViewById(R.id.invite_other_copy);
		invite_other_image = (ImageView) findViewById(R.id.invite_other_image);

		invite_other_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		// 复制邀请码
		invite_other_copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (invitecode.equals("")) {
					MyApplication.ShowToast(InviteOther.this, "邀请码获取失败");
					return;
				}
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// The "invitecode" label only describes the clip; the copied text is the code
				// itself.
				cm.setPrimaryClip(ClipData.newPlainText("invitecode", invitecode));
				MyApplication.ShowToast(InviteOther.this, "邀请码已复制");
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	class GetCodeData extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "misc.php?mod=collection_invitecode&op=getinvitecode&ctid=" + ctid + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				// null signals no response, as distinct from "", which means data or invitecode
				// was missing.
				return null;
			}
			String result = "";
			try {
				JSONObject data = json.getJSONObject("data");
				result = data.getString("invitecode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				commonUtil.nonet();
				return;
			}
			// An empty code is still stored and shown, but no QR image is drawn and copying is
			// refused.
			invitecode = result;
			invite_other_text.setText("邀请码 ：" + result);
			if (!result.equals("")) {
				createQRImage(result);
			}
		}
	}

	// 用zxing生成邀请码二维码
	public void createQRImage(String content) {
		try {
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			// The UTF-8 hint fixes how non-ASCII content is encoded into the code.
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
			// Row-major buffer: pixel (x, y) is at y * QR_WIDTH + x, so with width 400 the pixel
			// (3, 2) is at index 803.
			int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
			for (int y = 0; y < QR_HEIGHT; y++) {
				for (int x = 0; x < QR_WIDTH; x++) {
					// Set cells become opaque black and clear cells opaque white.
					pixels[y * QR_WIDTH + x] = bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
			invite_other_image.setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
