/*
 * Edits or deletes one existing collection, identified by the "ctid" intent extra. On start,
 * GetHidden loads the server's formhash and the current title, description, permission and banner
 * into the form, and only then attaches the delete button's listener. Saving checks that title and
 * description are not empty, then DoSubmit posts the fields with that formhash and uploads the
 * cached image file. DoSubmit and DoDelete report back through static MyApplication flags, which
 * the list screen reads when it resumes. The privacy toggle's state lives in the tag string of
 * create_private_image and is sent as-is as "perm".
 */
package com.mp.yinhua.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.R;
import com.mp.yinhua.cropimage.BasePhotoCropActivity;
import com.mp.yinhua.cropimage.CropHelper;
import com.mp.yinhua.cropimage.CropParams;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Edit extends BasePhotoCropActivity {
	private ImageView create_back, create_image, create_private_image,create_image_delete;
	private TextView create_submit, create_name, create_detele;
	private EditText create_title, create_content;
	private RelativeLayout create_private;
	/**
	 * Runs the form requests for this screen; callers read the result as a JSONObject with a
	 * "data" object.
	 */
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * formhash stays "" until GetHidden stores the server's value, and submit and delete both send
	 * whatever value is held here; the old* fields hold the server's values for filling the form.
	 */
	private String formhash = "", ctid = "", oldTitle = "", oldDesc = "",
			oldPerm = "", oldBanner = "";
	private ProgressDialog pd;
	/**
	 * The file whose raw bytes uploadFiles sends as the new banner.
	 */
	private String uploadFile = Environment.getExternalStorageDirectory()
			+ "/crop_cache_file.jpg";
	/**
	 * Handed to the crop base class through getCropParams; its uri is the camera output target and
	 * the bitmap source in onPhotoCropped.
	 */
	CropParams mCropParams = new CropParams();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create);
		initAttr();
		// Without a network the form stays blank, formhash stays "" and the delete button never
		// gets a listener.
		if (commonUtil.isNetworkAvailable()) {
			new GetHidden().execute();
		}
	}

	private void initAttr() {
		ctid = getIntent().getStringExtra("ctid");
		// Cleared on entry; only a successful DoSubmit sets it back to true.
		MyApplication.refereState = false;
		create_back = (ImageView) findViewById(R.id.create_back);
		create_image = (ImageView) findViewById(R.id.create_image);
		create_image_delete=(ImageView)findViewById(R.id.create_image_delete);
		create_title = (EditText) findViewById(R.id.create_title);
		create_content = (EditText) findViewById(R.id.create_content);
		create_submit = (TextView) findViewById(R.id.create_submit);
		create_submit.setText("保存");
		create_private = (RelativeLayout) findViewById(R.id.create_private);
		create_private_image = (ImageView) findViewById(R.id.create_private_image);
		// "0" is the unchecked default; GetHidden replaces it with the server's perm.
		create_private_image.setTag("0");
		create_name = (TextView) findViewById(R.id.create_name);
		create_name.setText("编辑记录集");
		create_detele = (TextView) findViewById(R.id.create_detele);
		// The button is visible now, but it does nothing until GetHidden.onPostExecute attaches
		// its listener.
		create_detele.setVisibility(View.VISIBLE);

		create_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showUploadDialog();
			}
		});
		create_image_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the local preview changes here: it goes back to the placeholder and the
				// overlay turns white. No request is sent.
				create_image.setScaleType(ScaleType.CENTER);
				create_image.setImageResource(R.drawable.add_pic);
				create_image_delete.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		});

		create_private.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Flips the tag between "0" and "1" and swaps the icon to match; DoSubmit sends
				// the tag as "perm".
				if (create_private_image.getTag().toString().equals("0")) {
					create_private_image.setTag("1");
					create_private_image.setImageResource(R.drawable.do_yes);
				} else {
					create_private_image.setTag("0");
					create_private_image.setImageResource(R.drawable.do_no);
				}
			}
		});
		create_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// && short-circuits, so validation and its toasts run only when a network is
				// available.
				if (commonUtil.isNetworkAvailable() && volidate()) {
					new DoSubmit().execute();
				}
			}
		});
		create_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Builds a confirm dialog from a custom layout. OK starts DoDelete only when online, and the
	 * dialog is dismissed either way.
	 */
	public void showDeleteDialog() {
		View inputDialog = LayoutInflater.from(Edit.this).inflate(
				R.layout.exit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(Edit.this);
		final AlertDialog dialog = builder.create();
		// Zero spacing lets the inflated layout fill the dialog without extra padding.
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		TextView exit_title = (TextView) inputDialog
				.findViewById(R.id.exit_title);
		TextView exit_message = (TextView) inputDialog
				.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel = (TextView) inputDialog
				.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView) inputDialog
				.findViewById(R.id.my_list_detail_detele_ok);
		exit_title.setText("提示");
		exit_message.setText("确定要删除此记录集吗？");
		my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					new DoDelete().execute();
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Title is checked before description, so at most one toast appears; whitespace-only text
	 * counts as filled in.
	 */
	private boolean volidate() {
		boolean result = false;
		if (create_title.getText().toString().equals("")) {
			Toast.makeText(Edit.this, "名称不能为空", Toast.LENGTH_SHORT).show();
		} else if (create_content.getText().toString().equals("")) {
			Toast.makeText(Edit.this, "介绍不能为空", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Opens a full-screen popup offering camera (request code 128) or gallery crop (request code
	 * 127). The popup is already showing when any button is tapped, so the else branches, which
	 * re-show it below the tapped view, are reached only if it was dismissed some other way.
	 */
	private void showUploadDialog() {
		View v;
		LayoutInflater inflater = LayoutInflater.from(this);
		v = inflater.inflate(R.layout.upload_userphoto_menu, null);
		final PopupWindow pop = new PopupWindow(v, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		final TextView native_image = (TextView) v
				.findViewById(R.id.native_image);
		final TextView photo_image = (TextView) v.findViewById(R.id.photo_image);
		final TextView cancel_image = (TextView) v.findViewById(R.id.cancel_image);
		final TextView image_menu_title = (TextView) v.findViewById(R.id.image_menu_title);
		image_menu_title.setVisibility(View.VISIBLE);
		image_menu_title.setText("头像上传");
		photo_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					// The camera writes its picture to mCropParams.uri, the same uri
					// onPhotoCropped decodes.
					Intent intent = CropHelper
							.buildCaptureIntent(mCropParams.uri);
					startActivityForResult(intent, 128);
					pop.dismiss();
				} else {
					pop.showAsDropDown(v);
				}
			}
		});
		native_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					Intent intent = CropHelper
							.buildCropFromGalleryIntent(mCropParams);
					startActivityForResult(intent, 127);
					pop.dismiss();
				} else {
					pop.showAsDropDown(v);
				}
			}
		});
		cancel_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				} else {
					pop.showAsDropDown(v);
				}
			}
		});
	}

	/**
	 * Gives the crop base class the same params object this screen reads after cropping.
	 */
	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	/**
	 * Decodes mCropParams.uri, not the uri argument, into the preview.
	 */
	@Override
	public void onPhotoCropped(Uri uri) {
		create_image.setImageBitmap(CropHelper.decodeUriAsBitmap(this,
				mCropParams.uri));
	}

	/**
	 * Leaves the current preview unchanged.
	 */
	@Override
	public void onCropCancel() {

	}

	/**
	 * Leaves the current preview unchanged and shows no message.
	 */
	@Override
	public void onCropFailed(String message) {

	}

	/**
	 * 上传文件
	 */
	private void uploadFiles(String ctid) {
		// POSTs the bytes of uploadFile as the request body, with formhash, ctid and type=banner
		// in the query string and the saved login cookie attached. The reply is read fully, then
		// the image loader's memory and disc caches are cleared. Every exception is swallowed, so
		// the caller cannot tell whether the upload worked.
		try {
			// The boundary appears only in the enctype header; the body written below is the
			// file's bytes alone.
			String boundary = "*****";
			URL url = new URL(
					"http://forum.example/misc.php?mod=uploadandroid_collection&formhash="
							+ formhash
							+ "&target=collection&ctid="
							+ ctid
							+ "&type=banner");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("enctype", "multipart/form-data;boundary="
					+ boundary);
			con.setRequestProperty("Cookie", getCookie());
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			FileInputStream fStream = new FileInputStream(uploadFile);
			// 一次最多读取多少个字节
			int buffersize = 1024;
			byte[] buffer = new byte[buffersize];
			int length = -1;
			while ((length = fStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}
			fStream.close();
			ds.flush();
			// getInputStream sends the request and blocks for the reply; each byte read is
			// appended as one char.
			InputStream is = con.getInputStream();
			int ch;
			StringBuffer b = new StringBuffer();
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}

			// Clearing both caches makes the next display of a banner URL fetch it again.
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiscCache();
			ds.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Reads the app-private file cookie.txt; if it is missing or cannot be read, the request goes
	 * out with an empty Cookie header.
	 */
	private String getCookie() {
		try {
			InputStream is = openFileInput("cookie.txt");
			return readInputStream(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns 0 or less, closes it, and decodes
	 * the bytes with the platform default charset.
	 */
	private String readInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int len = 0;
		while ((len = is.read(buff)) > 0) {
			bos.write(buff, 0, len);
		}
		bos.flush();
		is.close();
		bos.close();
		return bos.toString();
	}

	/**
	 * Loads the collection's current values and the formhash that the later POSTs need. If "data"
	 * or any key is missing, the JSONException is caught and the fields from that key on keep
	 * their previous values, "" at first.
	 */
	class GetHidden extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String url = "http://forum.example/forum.php?mod=collection&action=edit&op=edit&ctid="
					+ ctid + "&appflag=1";
			JSONObject json = jp
					.makeHttpRequest(url, "GET", nameValuePairs);
			try {
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				oldTitle = data.getString("title");
				oldDesc = data.getString("desc");
				oldPerm = data.getString("perm");
				oldBanner = data.getString("banner");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Shows the placeholder first, so the view is not blank while ImageLoader fetches the
			// banner; the banner path is appended to the site root.
			create_image.setImageResource(R.drawable.add_pic);
			ImageLoader.getInstance().displayImage(
					"http://forum.example/" + oldBanner, create_image);
			// A semi-transparent dark background makes the delete icon visible over the banner.
			create_image_delete.setBackgroundColor(Color.parseColor("#80000000"));
			create_title.setText(oldTitle);
			create_content.setText(oldDesc);
			// Any perm other than "0" shows as checked; for example, "1" sets tag "1", which a
			// later save sends back unchanged.
			if(oldPerm.equals("0")){
				create_private_image.setImageResource(R.drawable.do_no);
				create_private_image.setTag("0");
			}else{
				create_private_image.setImageResource(R.drawable.do_yes);
				create_private_image.setTag("1");
			}
			// Attached only after the load, so delete cannot fire with the initial empty formhash.
			create_detele.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeleteDialog();
				}
			});
		}
	}

	/**
	 * Posts formhash and ctid to the remove action. The result is "" when the reply has no
	 * data.result, so only an exact "1" counts as success.
	 */
	class DoDelete extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs
					.add(new BasicNameValuePair("formhash", formhash));
			nameValuePairs.add(new BasicNameValuePair("ctid", ctid));
			String url = "http://forum.example/forum.php?mod=collection&action=edit&op=remove&ctid="
					+ ctid + "&appflag=1";
			JSONObject json = jp
					.makeHttpRequest(url, "POST", nameValuePairs);
			String result = "";
			try {
				result = json.getJSONObject("data").getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("1")) {
				// IndexFind.onResume sees this flag, removes the entry at
				// MyApplication.collectPosition and clears the flag.
				MyApplication.collectDelete = true;
				Toast.makeText(Edit.this, "删除成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(Edit.this, "删除失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class DoSubmit extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Kept in a field so onPostExecute can dismiss it on the UI thread.
			pd = new ProgressDialog(Edit.this);
			pd.setCanceledOnTouchOutside(false);
			pd.setMessage("数据提交中...");
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs
					.add(new BasicNameValuePair("formhash", formhash));
			nameValuePairs.add(new BasicNameValuePair("title", create_title
					.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("desc", create_content
					.getText().toString()));
			// The tag string, "0" or "1", is sent as-is.
			nameValuePairs.add(new BasicNameValuePair("perm",
					create_private_image.getTag().toString()));
			nameValuePairs
					.add(new BasicNameValuePair("collectionsubmit", "1"));
			nameValuePairs
					.add(new BasicNameValuePair("submitcollection", "1"));
			String url = "http://forum.example/forum.php?mod=collection&action=edit&op=edit&ctid="
					+ ctid + "&appflag=1";
			JSONObject json = jp
					.makeHttpRequest(url, "POST", nameValuePairs);
			String result = "";
			try {
				result = json.getJSONObject("data").getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs after the edit POST whatever its result, and its outcome does not change the
			// returned result.
			uploadFiles(ctid);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result.equals("1")) {
				// collectRefere makes IndexFind reload page 1 on resume; refereState undoes the
				// reset done in initAttr.
				MyApplication.refereState = true;
				MyApplication.collectRefere = true;
				Toast.makeText(Edit.this, "保存成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(Edit.this, "保存失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Analytics session tracking is paired with onPause below.
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
