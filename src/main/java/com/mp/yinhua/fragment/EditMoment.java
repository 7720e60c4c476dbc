/*
 * Edits an existing forum post as an ordered grid of text, image and collection items, then saves
 * it back to the server. At start fid and pid come from the intent or from GetPid. GetHidden then
 * loads the post's formhash, posttime, subject, image list and messageext string, decodes
 * messageext into the item list behind a CreateMomentAdapter, and appends one collection item.
 * Images picked elsewhere arrive through the shared MyApplication.mSelectedImage list and are
 * merged into the adapter list in onResume. Saving runs DoSubmit, which uploads new images,
 * rebuilds messageext, attachnew and relatedctids_app, posts the edit, and on success starts
 * DoDeletePic for attachments replaced during editing.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.adapter.CreateMomentAdapter;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragGridView;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.mp.yinhua.utils.PersistentCookieStore;
import com.mp.yinhua.utils.PictureUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.seles.tusdk.FilterManager;

public class EditMoment extends Activity {
	private DragGridView create_moment_gridview;
	private TextView create_moment_cancel, create_moment_post;
	/**
	 * Each item map has the keys "type", "message" and "path"; this list is what GetHidden builds
	 * and passes to the adapter.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private PersistentCookieStore myCookieStore;
	private CreateMomentAdapter createMomentAdapter;
	private CommonUtil commonUtil;
	MyApplication myApplication;
	/**
	 * These start empty and are filled from the intent, GetPid or GetHidden; DoSubmit sends them
	 * back with the edit.
	 */
	private String formhash = "", posttime = "", fid = "", tid = "", pid = "";
	/**
	 * One entry per attachment already on the post, holding its aid and absolute url; used to
	 * resolve image segments of messageext.
	 */
	private List<Map<String, String>> imageList = new ArrayList<Map<String, String>>();
	/**
	 * attachment keeps the raw reply of the last upload, attachnew collects uploaded aids with a
	 * trailing comma each, messageext holds the serialized content, and relatedctids_app collects
	 * collection ids.
	 */
	private String uid = "", username = "", attachment = "", attachnew = "",
			messageext = "", relatedctids_app = "", subject = "",
			subjectnoempty = "";
	private JSONParser jp;
	private boolean firstLoad = true, firstInit = true;
	/**
	 * Holds collection entries; GetHidden adds only those marked collected, and onActivityResult
	 * replaces the whole array.
	 */
	private JSONArray collectionArray = new JSONArray();
	private FilterManager.FilterManagerDelegate mFilterManagerDelegate = new FilterManager.FilterManagerDelegate() {
		@Override
		public void onFilterManagerInited(FilterManager manager) {
			// Shows a success message with the lsq_inited string once the filter manager reports
			// it is initialized.
			TuSdk.messageHub().showSuccess(EditMoment.this,
					R.string.lsq_inited);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_moment);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		// Runs first because it creates commonUtil, which the network check below needs.
		initAttr();
		if (commonUtil.isNetworkAvailable()) {
			// Without a network the post is not loaded and the grid gets no adapter.
			new GetHidden().execute();
		}
	}

	private void initAttr() {
		jp = new JSONParser(EditMoment.this);
		commonUtil = new CommonUtil(EditMoment.this);
		myApplication = (MyApplication) getApplication();
		myCookieStore = myApplication.getCookies();
		SharedPreferences sp = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		// Starts a fresh shared selection list, so onResume only merges images picked while this
		// screen is open.
		MyApplication.mSelectedImage = new ArrayList<Map<String, Object>>();
		Intent intent = getIntent();
		tid = intent.getStringExtra("tid");
		// With no pid extra, fid and pid are looked up from tid by GetPid; otherwise both come
		// from the intent.
		if (intent.getStringExtra("pid") == null) {
			if (commonUtil.isNetworkAvailable()) {
				new GetPid().execute();
			}
		} else {
			fid = intent.getStringExtra("fid");
			pid = intent.getStringExtra("pid");
		}
		create_moment_gridview = (DragGridView) findViewById(R.id.create_moment_gridview);
		create_moment_cancel = (TextView) findViewById(R.id.create_moment_cancel);
		create_moment_post = (TextView) findViewById(R.id.create_moment_post);
		create_moment_post.setText("保存");

		create_moment_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showBackPop();

			}
		});

		create_moment_post.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping save without a network does nothing.
				if (commonUtil.isNetworkAvailable()) {
					new DoSubmit().execute();
				}
			}
		});

	}

	/**
	 * Shows a full-screen popup asking whether to discard the edit; OK closes the activity with
	 * the reverse slide animation, and Cancel or a tap outside only dismisses the popup.
	 */
	private void showBackPop() {
		View view = LayoutInflater.from(EditMoment.this).inflate(
				R.layout.back_pop, null);
		final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		// A background drawable is set so that outside touches and the back key can dismiss the
		// popup.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		RelativeLayout back_outside = (RelativeLayout) view
				.findViewById(R.id.back_outside);
		TextView back_content = (TextView) view
				.findViewById(R.id.back_content);
		TextView back_cancel = (TextView) view.findViewById(R.id.back_cancel);
		TextView back_ok = (TextView) view.findViewById(R.id.back_ok);
		back_content.setText("是否放弃编辑？");
		back_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		back_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		back_outside.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		// Gives the message view its own empty click handler so taps on it are consumed rather
		// than dismissing the popup.
		back_content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// do nothing
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 666 with data is handled; its jsonArray extra carries the new
		// collection selection.
		if (data != null && resultCode == 666) {
			String jsonArray = data.getStringExtra("jsonArray");
			try {
				// If the extra does not parse, collectionArray keeps its previous value and is
				// still written into the item below.
				collectionArray = new JSONArray(jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Removes the first collection item and appends a new one at the end, so that item
			// always ends up last; the method returns after the first match.
			for (int i = 0; i < createMomentAdapter.mList.size(); i++) {
				if (createMomentAdapter.mList.get(i).get("type")
						.equals("collection")) {
					createMomentAdapter.mList.remove(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("type", "collection");
					map.put("message", collectionArray.toString());
					map.put("path", "");
					createMomentAdapter.mList.add(map);
					createMomentAdapter.notifyDataSetChanged();
					return;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Each selected image without a "bm" thumbnail is handled once; storing the thumbnail
		// marks it so later resumes skip it.
		for (int i = 0; i < MyApplication.mSelectedImage.size(); i++) {
			if (MyApplication.mSelectedImage.get(i).get("bm") == null) {
				MyApplication.mSelectedImage.get(i).put(
						"bm",
						PictureUtils.getSmallBitmap(MyApplication.mSelectedImage.get(i).get("path").toString()));

				// In replace mode the new picture overwrites item 0, and its old aid, if any, is
				// queued in deleteAid with a trailing comma for DoDeletePic.
				if (createMomentAdapter.CHANGE_IMAGE) {
					createMomentAdapter.CHANGE_IMAGE = false;
					if (!createMomentAdapter.mList.get(0).get("message")
							.toString().equals("")) {
						createMomentAdapter.deleteAid += createMomentAdapter.mList
								.get(0).get("message").toString() + ",";
					}

					createMomentAdapter.mList.get(0).put("path",
							MyApplication.mSelectedImage.get(i).get("path")
									.toString());
					// An empty message marks the item as a local file, so DoSubmit will upload it.
					createMomentAdapter.mList.get(0).put("message", "");
					createMomentAdapter.notifyDataSetChanged();
				} else {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("type", "image");
					map.put("message", "");
					map.put("path", MyApplication.mSelectedImage.get(i).get(
							"path").toString());
					// CLICK_POSITION is incremented before inserting, so several picks land after
					// the clicked item in pick order; for example from position 1, two images go
					// to indexes 2 and 3.
					createMomentAdapter.CLICK_POSITION = createMomentAdapter.CLICK_POSITION + 1;
					createMomentAdapter.mList.add(
							createMomentAdapter.CLICK_POSITION, map);
					createMomentAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	// 上传图片，成功时返回true
	private boolean DoUploadPicture(String filePath, String fileName,
			String fileWidth, String fileSize) {

		// Uploads in two steps: the JPEG bytes are posted and the trimmed reply is kept in
		// attachment, then that value is registered with name, width and size. The returned aid is
		// appended to attachnew and an image segment to messageext. Returns false on any exception
		// in the first step, a null reply, or a reply without aid.
		try {
			// The boundary only appears in the enctype header; the body written below is the bare
			// JPEG bytes.
			String boundary = "*****";
			URL url = new URL(CommonUtil.SERVER_IP
					+ "misc.php?mod=uploadandroid&formhash=" + formhash
					+ "&uid=" + uid);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("enctype", "multipart/form-data;boundary="
					+ boundary);
			// Builds the Cookie header as name=value pairs each ending in a semicolon, skipping
			// empty names or values; cookies a=1 and b=2 give "a=1;b=2;".
			List<Cookie> cookies = myCookieStore.getCookies();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < cookies.size(); i++) {
				// 将保存的cookies逐个取出
				Cookie cookie = cookies.get(i);
				String cookieName = cookie.getName();
				String cookieValue = cookie.getValue();
				if (!TextUtils.isEmpty(cookieName)
						&& !TextUtils.isEmpty(cookieValue)) {
					sb.append(cookieName + "=");
					sb.append(cookieValue + ";");
				}
			}
			// 设置请求头中的Cookie属性
			con.setRequestProperty("Cookie", sb.toString());
			Bitmap bm = null;
			bm = PictureUtils.getSmallBitmap(filePath);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Compresses the scaled bitmap as JPEG at quality 30 before sending.
			bm.compress(Bitmap.CompressFormat.JPEG, 30, baos);
			byte[] bt = baos.toByteArray();
			OutputStream os = con.getOutputStream();
			os.write(bt);
			os.close();
			// -- 上传结束

			// 读取上传结果
			InputStream is = con.getInputStream();
			StringBuffer b = new StringBuffer();
			// Reads the reply one byte at a time, and each byte becomes one char.
			while (true) {
				int ch = is.read();
				if (ch == -1) {
					break;
				}
				b.append((char) ch);
			}

			attachment = b.toString().trim();
		} catch (Exception e) {
			return false;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("filename", fileName));
		params.add(new BasicNameValuePair("width", fileWidth));
		params.add(new BasicNameValuePair("filesize", fileSize));
		params.add(new BasicNameValuePair("attachment", attachment));
		// The second request registers the uploaded data against the current fid.
		String insertUrl = CommonUtil.SERVER_IP
				+ "misc.php?mod=swfupload&operation=upload&type=image&inajax=yes&infloat=yes&simple=2&appflag=1&uid="
				+ uid + "&fid=" + fid;
		JSONObject json = jp.makeHttpRequest(insertUrl, "POST", params);
		if (json == null) {
			return false;
		}
		try {
			String aid = json.get("aid").toString();
			attachnew += (aid + ",");
			// Adds an image segment in the same four-field format that GetHidden decodes.
			messageext += ("image^^^0.333^^^1.588^^^" + aid + "|||");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Loads the post being edited and builds the grid from it on the UI thread.
	 */
	class GetHidden extends AsyncTask<String, String, String> {
		private boolean Net = true;

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=post&action=edit&fid=" + fid + "&tid="
					+ tid + "&pid=" + pid + "&page=1&appflag=1";
			JSONObject data = jp.makeHttpRequest(url, "GET", params);
			if (data == null) {
				Net = false;
			} else {
				try {
					// A missing key throws, which stops parsing the remaining fields; Net stays
					// true, so onPostExecute still builds the grid from what was read.
					formhash = data.getString("formhash");
					posttime = data.getString("posttime");
					subject = data.getString("subject");
					messageext = data.getString("messageext");
					subjectnoempty = data.getString("subjectnoempty");
					JSONArray imageArray = data.getJSONArray("imagelist");
					for (int i = 0; i < imageArray.length(); i++) {
						JSONObject c = imageArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("aid", c.getString("aid"));
						map.put("url",
								CommonUtil.SERVER_IP + c.getString("url"));
						imageList.add(map);
					}
					JSONArray collectiondata = data
							.getJSONArray("collectiondata");
					for (int i = 0; i < collectiondata.length(); i++) {
						JSONObject c = collectiondata.getJSONObject(i);
						// Only collections marked "1" are kept, each with its banner made
						// absolute.
						if (c.getString("iscollected").equals("1")) {
							c.put("banner",
									CommonUtil.SERVER_IP
											+ c.getString("banner"));
							collectionArray.put(c);
						}
					}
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
				// messageext is a list of segments joined by "|||", each made of four fields
				// joined by "^^^"; for example
				// "text^^^0.333^^^1.588^^^hi|||image^^^0.333^^^1.588^^^42" gives a text item "hi"
				// and an image item for aid 42.
				String[] strs = messageext.split("\\|\\|\\|");
				System.out.println(strs.length + "");
				for (int i = 0; i < strs.length; i++) {
					String[] str = strs[i].split("\\^\\^\\^");
					// Segments without exactly four fields are skipped; an empty messageext splits
					// to one empty segment, which is skipped, so only the collection item remains.
					if (str.length == 4) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("type", str[0]);
						// Non-text items take the aid as message and the absolute url as path; if
						// no aid matches, the map holds only its type.
						if (!str[0].equals("text")) {
							for (int j = 0; j < imageList.size(); j++) {
								if (str[3].equals(imageList.get(j).get("aid"))) {
									map.put("message", imageList.get(j).get(
											"aid"));
									map.put("path", imageList.get(j).get("url"));
									break;
								}
							}
						} else {
							// Text items carry the text itself in both message and path.
							map.put("message", str[3]);
							map.put("path", str[3]);
						}
						mapList.add(map);
					}
				}
				// Appends a placeholder entry with ctid "0"; DoSubmit skips ctid "0", so it is
				// never sent as a related id.
				JSONObject jb = new JSONObject();
				try {
					jb.put("ctid", "0");
					jb.put("name", "");
					jb.put("banner", "");
					collectionArray.put(jb);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("type", "collection");
				map.put("message", collectionArray.toString());
				map.put("path", "");
				mapList.add(map);

				createMomentAdapter = new CreateMomentAdapter(EditMoment.this,
						mapList);
				create_moment_gridview.setAdapter(createMomentAdapter);
				// The loaded subject reaches the adapter only when the server reports it as
				// non-empty.
				if (subjectnoempty.equals("1")) {
					createMomentAdapter.subject = subject;
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Looks up fid and pid for tid; it has no onPostExecute, so on failure both stay empty.
	 */
	class GetPid extends AsyncTask<String, String, String> {
		boolean Net = true;

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "misc.php?mod=getthreaddata&tid=" + tid + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					fid = data.getString("fid");
					pid = data.getString("pid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	/**
	 * Serializes the adapter's items, uploads new images, posts the edit and reports the result.
	 */
	class DoSubmit extends AsyncTask<String, String, String> {
		private boolean Net = true;
		private String success = "";
		private Dialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = commonUtil.createDialog();
			pd.show();
		}

		@Override
		protected String doInBackground(String... args) {
			// The accumulators are reset so that a repeated save does not duplicate earlier
			// segments or ids.
			messageext = "";
			attachnew = "";
			relatedctids_app = "";
			String message = "";
			for (int i = 0; i < createMomentAdapter.mList.size(); i++) {
				if (createMomentAdapter.mList.get(i).get("type").toString()
						.equals("image")) {
					// Images already on the server are listed again by aid; images with an empty
					// message are uploaded first.
					if (!createMomentAdapter.mList.get(i).get("message")
							.toString().equals("")) {
						messageext += ("image^^^0.333^^^1.588^^^" + createMomentAdapter.mList
								.get(i).get("message").toString() + "|||");
					} else {
						String path = createMomentAdapter.mList.get(i)
								.get("path").toString();
						// The file name is the part after the last slash; "/sdcard/a/b.jpg" gives
						// "b.jpg".
						String name = path.substring(
								path.lastIndexOf("/") + 1, path.length());
						// A failed upload ends the task with Net still true and success empty, so
						// onPostExecute shows the save-failed toast.
						if (!DoUploadPicture(path, name, "500", "500")) return null;// 图片上传失败：不保存
					}
				} else if (createMomentAdapter.mList.get(i).get("type")
						.toString().equals("collection")) {
					try {
						JSONArray cja = new JSONArray(
								createMomentAdapter.mList.get(i).get("message")
										.toString());
						for (int j = 0; j < cja.length(); j++) {
							JSONObject c = cja.getJSONObject(j);
							if (!c.getString("ctid").equals("0")) {
								relatedctids_app += c.getString("ctid") + ",";
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					String mes = createMomentAdapter.mList.get(i).get("message")
							.toString();
					// break up the separators so the text can't split messageext
					if (mes.contains("|||") || mes.contains("^^^")) {
						mes = mes.replace("|||", " | | | ");
						mes = mes.replace("^^^", " ^ ^ ^ ");
					}
					// The plain message joins all text items, each followed by two spaces.
					message += (mes + "  ");
					messageext += ("text^^^0.333^^^1.588^^^" + mes + "|||");
				}
			}
			// Drops the separator after the last segment.
			if (messageext.endsWith("|||")) {
				messageext = messageext.substring(0, messageext.length() - 3);
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("posttime", posttime));
			params.add(new BasicNameValuePair("newthfid", fid));
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("delattachop", "0"));
			params.add(new BasicNameValuePair("tid", tid));
			params.add(new BasicNameValuePair("pid", pid));
			params.add(new BasicNameValuePair("page", "1"));
			params.add(new BasicNameValuePair("threadprivate", "0"));
			// If any text segment exists the joined text is sent with onlyimage 0; otherwise a
			// fixed placeholder text is sent with onlyimage 1.
			if (messageext.contains("text^^^")) {
				params.add(new BasicNameValuePair("message", message));
				params.add(new BasicNameValuePair("onlyimage", "0"));
			} else {
				params.add(new BasicNameValuePair("message", "上传图片"));
				params.add(new BasicNameValuePair("onlyimage", "1"));
			}
			// An empty subject is replaced by the same placeholder text and flagged with
			// subjectnoempty 0.
			if (createMomentAdapter.subject.equals("")) {
				params.add(new BasicNameValuePair("subject", "上传图片"));
				params.add(new BasicNameValuePair("subjectnoempty", "0"));
			} else {
				params.add(new BasicNameValuePair("subject",
						createMomentAdapter.subject));
				params.add(new BasicNameValuePair("subjectnoempty", "1"));
			}
			// Drops the trailing comma; "3,7," becomes "3,7".
			if (!relatedctids_app.equals("")) {
				relatedctids_app = relatedctids_app.substring(0,
						relatedctids_app.length() - 1);
			}
			params.add(new BasicNameValuePair("relatedctids_app",
					relatedctids_app));
			if (!attachnew.equals("")) {
				attachnew = attachnew.substring(0, attachnew.length() - 1);
			}
			params.add(new BasicNameValuePair("attachnew_app", attachnew));
			params.add(new BasicNameValuePair("messageext", messageext));
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=post&action=edit&editsubmit="
					+ "yes&fromapp=1&appflag=1&uid=" + uid;
			JSONObject object = jp.makeHttpRequest(url, "POST", params);
			if (object == null) {
				Net = false;
				return null;
			}
			try {
				// If the reply has no success key, success stays empty and the save counts as
				// failed.
				success = object.getString("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (Net) {
				if (success.equals("1")) {
					// Replaced attachments are deleted only after a successful save; the activity
					// finishes without waiting for that deletion.
					if (!createMomentAdapter.deleteAid.equals("")) {
						new DoDeletePic().execute();
					}
					MyApplication.ShowToast(EditMoment.this, "保存成功");
					finish();
					overridePendingTransition(R.anim.left_to_center,
							R.anim.center_to_right);
				} else {
					MyApplication.ShowToast(EditMoment.this, "保存失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Deletes queued attachments by sending deleteAid without its trailing comma as the aids[]
	 * value; "12,15," becomes "12,15". The reply is only printed.
	 */
	class DoDeletePic extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			String daid = createMomentAdapter.deleteAid.substring(0,
					createMomentAdapter.deleteAid.length() - 1);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=ajax&appflag=1&action=deleteattach&inajax=yes&uid="
					+ uid + "&aids[]=" + daid + "&tid=" + tid + "&pid=" + pid;

			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			System.out.println(json);
			return null;
		}
	}
}
