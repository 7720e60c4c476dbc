/*
 * Lets the user compose a post from a list of rows (one collection row, one text row and image
 * rows), then uploads each image and submits the whole list as a new forum thread. onCreate runs
 * initAttr, which seeds the adapter list with the collection row and opens the album picker;
 * GetHidden fetches formhash, posttime and fid in the background. Picked images come back through
 * the static MyApplication.mSelectedImage list, which onResume turns into image rows, while
 * onActivityResult replaces the collection row. DoSubmit walks the adapter list in order, calling
 * DoUploadPicture per image, which appends to the shared attachnew and messageext fields before
 * the final post. DoSubmit and DoUploadPicture read formhash, posttime and fid, which stay empty
 * strings until GetHidden has filled them.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.mp.yinhua.utils.picture.AlbumActivity;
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

public class CreateMoment extends Activity {

	private DragGridView create_moment_gridview;
	private TextView create_moment_cancel, create_moment_post;
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();

	// dz
	private String formhash = "", posttime = "", fid = "";
	/**
	 * Filled by GetHidden with one map per collection from the server, holding ctid, name, and
	 * icon and banner each prefixed with CommonUtil.SERVER_IP.
	 */
	private List<Map<String, String>> collectionList = new ArrayList<Map<String, String>>();

	// 自定义方法
	private CommonUtil commonUtil;
	/**
	 * Every request in this class goes through this parser, and a null result is treated as a
	 * network failure.
	 */
	private JSONParser jp;

	// cookie
	private PersistentCookieStore myCookieStore;
	/**
	 * Supplies the cookie store whose cookies DoUploadPicture copies into its raw upload request.
	 */
	MyApplication myApplication;

	// 用户信息
	private String uid = "", username = "";

	// 上传图片
	private String attachment = "", attachnew = "", messageext = "";
	// 已收藏目录
	private String relatedctids_app = "";

	// 适配器
	private CreateMomentAdapter createMomentAdapter;

	// 记录首次load
	private boolean firstLoad = true;

	// 记录首次初始化
	private boolean firstInit = true;

	// 记录首次输入
	private boolean firstText = true;

	// 首条收藏
	private JSONArray collectionArray = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_moment);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);

		initAttr();

		// Without a network, GetHidden never runs and the form fields stay empty.
		if (commonUtil.isNetworkAvailable()) {
			new GetHidden().execute();
		}
	}

	/**
	 * Must run before any lifecycle callback that touches createMomentAdapter or
	 * MyApplication.mSelectedImage, since both are set up here.
	 */
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);

		myApplication = (MyApplication) getApplication();
		myCookieStore = myApplication.getCookies();

		SharedPreferences sp = getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");

		// Replacing the shared list drops images picked in an earlier session, so onResume only
		// sees what the album returns this time.
		MyApplication.mSelectedImage = new ArrayList<Map<String, Object>>();
		create_moment_gridview = (DragGridView) findViewById(R.id.create_moment_gridview);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		create_moment_gridview.setColumnWidth(dm.widthPixels);
		create_moment_cancel = (TextView) findViewById(R.id.create_moment_cancel);
		create_moment_post = (TextView) findViewById(R.id.create_moment_post);

		collectionArray = new JSONArray();
		// When launched with a ctid extra, that collection becomes the first entry; for example,
		// ctid "12" gives [{ctid:"12",...},{ctid:"0",name:"",banner:""}].
		if (getIntent().getStringExtra("ctid") != null) {
			JSONObject getjb = new JSONObject();
			try {
				getjb.put("ctid", getIntent().getStringExtra("ctid"));
				getjb.put("name", getIntent().getStringExtra("name"));
				getjb.put("banner", getIntent().getStringExtra("banner"));
				collectionArray.put(getjb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The placeholder entry with ctid "0" is always appended, and DoSubmit skips any entry
		// whose ctid is "0".
		JSONObject jb = new JSONObject();
		try {
			jb.put("ctid", "0");
			jb.put("name", "");
			jb.put("banner", "");
			collectionArray.put(jb);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The collection row starts at index 0; onResume later inserts the text row at index 1.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", "collection");
		map.put("message", collectionArray.toString());
		map.put("path", "");
		this.mapList.add(map);

		createMomentAdapter = new CreateMomentAdapter(this, mapList);
		create_moment_gridview.setAdapter(createMomentAdapter);

		// Started with startActivity rather than for a result, so the picks reach this activity
		// only through MyApplication.mSelectedImage, read in onResume.
		Intent intent = new Intent(CreateMoment.this, AlbumActivity.class);
		startActivity(intent);

		create_moment_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBackPop();
			}
		});

		create_moment_post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					new DoSubmit().execute();
				}
			}
		});
	}

	/**
	 * Reacts only to result code 666 with non-null data, reading the new collection list from the
	 * "jsonArray" extra.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null) {
			if (resultCode == 666) {
				String jsonArray = data.getStringExtra("jsonArray");
				try {
					// If parsing fails, collectionArray keeps its previous value and the row below
					// is rebuilt from it.
					collectionArray = new JSONArray(jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The first collection row is removed and a fresh one is appended at the end of
				// the list, so after this the collection row is the last row.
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
						break;
					}
				}
			}
		}
	}

	// 弹出popwindow
	private void showBackPop() {
		// Builds a full-screen confirmation popup asking whether to abandon editing.
		View view = LayoutInflater.from(this).inflate(R.layout.back_pop, null);
		final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);// 能够响应点击外部设置
		// A non-null background lets the popup react to outside touches and the back key on older
		// platform versions.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

		RelativeLayout back_outside = (RelativeLayout) view
				.findViewById(R.id.back_outside);
		TextView back_content = (TextView) view.findViewById(R.id.back_content);
		TextView back_cancel = (TextView) view.findViewById(R.id.back_cancel);
		TextView back_ok = (TextView) view.findViewById(R.id.back_ok);
		back_content.setText("是否放弃编辑？");

		back_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		back_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		// Tapping the dimmed area around the dialog dismisses it like the cancel button.
		back_outside.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		// An empty listener makes the message text clickable, so taps on it are consumed and do
		// not reach back_outside, which would dismiss the popup.
		back_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	/**
	 * The first resume comes straight after onCreate, before the album returns, and only clears
	 * firstLoad. Later resumes finish the activity if nothing was picked; otherwise they set up
	 * the filter manager exactly once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		if (firstLoad) {
			firstLoad = false;
		} else if (MyApplication.mSelectedImage.size() == 0) {
			finish();
		} else if (firstInit) {
			firstInit = false;
			TuSdk.messageHub().setStatus(this, R.string.lsq_initing);
			TuSdk.checkFilterManager(mFilterManagerDelegate);
		}

		// An image without a "bm" entry is new since the last resume. Storing the bitmap marks it
		// as handled, so each image is processed once.
		for (int i = 0; i < MyApplication.mSelectedImage.size(); i++) {
			if (MyApplication.mSelectedImage.get(i).get("bm") == null) {
				Bitmap bm = PictureUtils.getSmallBitmap(MyApplication.mSelectedImage
						.get(i).get("path").toString());
				MyApplication.mSelectedImage.get(i).put("bm", bm);
				// When the adapter flags a replacement, the path of the row at index 0 is
				// overwritten instead of adding a row, and the flag is cleared.
				if (createMomentAdapter.CHANGE_IMAGE) {
					createMomentAdapter.CHANGE_IMAGE = false;
					createMomentAdapter.mList.get(0).put(
							"path",
							MyApplication.mSelectedImage.get(i).get("path")
									.toString());
					createMomentAdapter.notifyDataSetChanged();
				} else {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("type", "image");
					map.put("message", "");
					map.put("path", MyApplication.mSelectedImage.get(i)
							.get("path").toString());
					// CLICK_POSITION is advanced before each insert, so several new images go in
					// one after another in selection order; from position 2, two images land at 3
					// and 4.
					createMomentAdapter.CLICK_POSITION += 1;
					createMomentAdapter.mList.add(
							createMomentAdapter.CLICK_POSITION, map);
					createMomentAdapter.notifyDataSetChanged();
				}
			}
		}
		// The text row is added once, on the first resume that has images, and shifts every later
		// row down by one.
		if (MyApplication.mSelectedImage.size() > 0 && firstText) {
			firstText = false;
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("type", "text");
			map.put("message", "");
			map.put("path", "");
			createMomentAdapter.mList.add(1, map);
			createMomentAdapter.notifyDataSetChanged();
		}
	}

	// 上传图片，成功时返回true
	private boolean DoUploadPicture(String filePath, String filename,
			String fileWidth, String fileSize) {
		try {
			String boundary = "*****";
			URL url = new URL(CommonUtil.SERVER_IP + "misc.php?mod=uploadandroid&formhash=" + formhash + "&uid=" + uid);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);// 允许输入
			con.setDoOutput(true);// 允许输出
			con.setUseCaches(false);// 不允许缓存
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("enctype", "multipart/form-data;boundary="
					+ boundary);

			List<Cookie> cookies = myCookieStore.getCookies(); // 获取Cookies
			StringBuffer sb = new StringBuffer();
			// Joins every cookie with a non-empty name and value as "name=value;"; for example,
			// a=1 and b=2 give "a=1;b=2;".
			for (int i = 0; i < cookies.size(); i++) { // 取出Cookies中所有值，保存到一个字符串中，传递过去
				Cookie cookie = cookies.get(i);
				String cookieName = cookie.getName();
				String cookieValue = cookie.getValue();
				if (!TextUtils.isEmpty(cookieName)
						&& !TextUtils.isEmpty(cookieValue)) {
					sb.append(cookieName + "=");
					sb.append(cookieValue + ";");
				}
			}
			con.setRequestProperty("Cookie", sb.toString());

			// The request body carries only the downscaled bitmap compressed as JPEG at quality
			// 30.
			Bitmap bm = PictureUtils.getSmallBitmap(filePath);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 30, baos);
			byte[] bt = baos.toByteArray();
			OutputStream os = con.getOutputStream();
			os.write(bt);
			os.close();
			InputStream is = con.getInputStream();
			int ch;
			StringBuffer b = new StringBuffer();
			// Each byte of the reply is appended as one char until end of stream, and the trimmed
			// text is passed on as the attachment parameter.
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			attachment = b.toString().trim();
		} catch (Exception e) {
			return false;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("filename", filename));
		params.add(new BasicNameValuePair("width", fileWidth));
		params.add(new BasicNameValuePair("filesize", fileSize));
		params.add(new BasicNameValuePair("attachment", attachment));
		String insertUrl = CommonUtil.SERVER_IP
				+ "misc.php?mod=swfupload&operation=upload&type=image&inajax=yes&infloat=yes&simple=2&appflag=1&uid="
				+ uid + "&fid=" + fid;
		JSONObject json = jp.makeHttpRequest(insertUrl, "POST", params);
		if (json == null) {
			return false;
		}

		try {
			String aid = json.get("aid").toString();
			// Appends the aid followed by a comma; DoSubmit strips the final comma before posting.
			attachnew += aid + ",";
			// Adds an image segment in the same order as the list rows, for example
			// "image^^^0.333^^^1.588^^^101|||" for aid 101.
			messageext += "image" + "^^^" + "0.333" + "^^^" + "1.588" + "^^^"
					+ aid + "|||";
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Pairs with the status message set in onResume and replaces it with a success message once
	 * the filter manager is ready.
	 */
	private FilterManager.FilterManagerDelegate mFilterManagerDelegate = new FilterManager.FilterManagerDelegate() {
		@Override
		public void onFilterManagerInited(FilterManager manager) {
			TuSdk.messageHub().showSuccess(CreateMoment.this, R.string.lsq_inited);
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume so the analytics session covers exactly the time in
		// the foreground.
		MobclickAgent.onPause(this);
	}

	// 上传图片后发布帖子
	class DoSubmit extends AsyncTask<String, String, String> {
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute, so it covers the whole upload and
		 * post.
		 */
		private Dialog pd;
		/**
		 * Becomes false only when the final post returns null; an upload failure leaves it true
		 * with success empty, which shows the failure toast.
		 */
		private boolean Net = true;
		private String success = "", tid = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = commonUtil.createDialog();
			pd.show();
		}

		@Override
		protected String doInBackground(String... args) {
			// 每次发布重新拼接（上次发布失败时不沿用）
			attachnew = "";
			messageext = "";
			relatedctids_app = "";
			String message = "";
			for (int i = 0; i < createMomentAdapter.mList.size(); i++) {
				if (createMomentAdapter.mList.get(i).get("type").toString()
						.equals("image")) {
					String path = createMomentAdapter.mList.get(i).get("path").toString();
					String filename = path.substring(path.lastIndexOf("/") + 1,
							path.length());
					// Every image row before this one has already been uploaded, but returning
					// null skips the post and the user sees the failure toast.
					if (!DoUploadPicture(path, filename, "500", "500")) return null;// 图片上传失败：不发布
				} else if(createMomentAdapter.mList.get(i).get("type").toString()
						.equals("collection")){
					try {
						// Collects each non-placeholder ctid, with a trailing comma, from the JSON
						// stored in the collection row.
						JSONArray cja = new JSONArray((createMomentAdapter.mList.get(i).get("message").toString()));
						for(int j=0;j<cja.length();j++){
							JSONObject c = cja.getJSONObject(j);
							if(!c.getString("ctid").equals("0"))
							relatedctids_app += c.getString("ctid")+",";
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else {
					String mes = createMomentAdapter.mList.get(i).get("message")
							.toString();
					// Breaks up the separator sequences in user text so they cannot split
					// segments; "a|||b" becomes "a | | | b".
					if (mes.contains("|||") || mes.contains("^^^")) {
						mes = mes.replace("|||", " | | | ").replace("^^^",
								" ^ ^ ^ ");
					}
					// The plain message joins all text rows with two spaces, while messageext
					// keeps each one as its own text segment.
					message += mes + "  ";
					messageext += "text^^^" + "0.333"
							+ "^^^" + "1.588" + "^^^" + mes + "|||";
				}
			}
			// Drops the final "|||" left by the last segment, so "image^^^0.333^^^1.588^^^101|||"
			// ends at "101".
			messageext = messageext.substring(messageext.length() - 3,
					messageext.length()).equals("|||") ? (messageext
					.substring(0, messageext.length() - 3)) : messageext;

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("posttime", posttime));
			params.add(new BasicNameValuePair("newthfid", fid));
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("uid", uid));
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("threadprivate", "0"));
			// Any text row, even an empty one, adds a text segment and so sends the joined text
			// with onlyimage "0"; otherwise a fixed placeholder message goes out with onlyimage
			// "1".
			if (messageext.contains("text^^^")) {
				params.add(new BasicNameValuePair("message", message));
				params.add(new BasicNameValuePair("onlyimage", "0"));
			} else {
				params.add(new BasicNameValuePair("message", "上传图片"));
				params.add(new BasicNameValuePair("onlyimage", "1"));
			}
			// An empty subject from the adapter is replaced by the same placeholder text, with
			// subjectnoempty telling the server which case applies.
			if (createMomentAdapter.subject.equals("")) {
				params.add(new BasicNameValuePair("subject", "上传图片"));
				params.add(new BasicNameValuePair("subjectnoempty", "0"));
			} else {
				params.add(new BasicNameValuePair("subject",
						createMomentAdapter.subject));
				params.add(new BasicNameValuePair("subjectnoempty", "1"));
			}
			// Removes the trailing comma, turning "5,9," into "5,9"; an empty list is sent as an
			// empty string.
			if(!relatedctids_app.equals("")){
				relatedctids_app = relatedctids_app.substring(0, relatedctids_app.length()-1);
			}
			params.add(new BasicNameValuePair("relatedctids_app",
					relatedctids_app));
			if (!attachnew.equals("")) {
				attachnew = attachnew.substring(0, attachnew.length() - 1);
			}
			params.add(new BasicNameValuePair("attachnew_app", attachnew));
			params.add(new BasicNameValuePair("messageext", messageext));
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=post&appflag=1&action=newthread&topicsubmit=yes&fromapp=1&fid="
					+ fid + "&uid=" + uid;
			JSONObject object = jp.makeHttpRequest(url, "POST", params);
			if (object == null) {
				Net = false;
			} else {
				try {
					// Only a "success" value of "1" counts as posted, and the tid is read just in
					// that case. A JSON error leaves success empty, which shows the failure toast.
					JSONObject data = object.getJSONObject("data");
					success = data.getString("success");
					if(success.equals("1")){
						tid = data.getString("tid");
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
			pd.dismiss();
			if (Net) {
				if(success.equals("1")){
					MyApplication.ShowToast(CreateMoment.this, "发布成功");
					Intent intent = new Intent();
					// Result code 333 is returned to the caller, and the activity closes with the
					// same slide animation as going back.
					setResult(333, intent);
					finish();
					overridePendingTransition(R.anim.left_to_center,
							R.anim.center_to_right);
				}else{
					MyApplication.ShowToast(CreateMoment.this, "发布失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Loads the form values that DoSubmit and DoUploadPicture need, plus the user's collections,
	 * without showing a dialog.
	 */
	class GetHidden extends AsyncTask<String, String, String> {
		private boolean Net = true;

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=post&action=newthread&fid=37&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					posttime = data.getString("posttime");
					fid = data.getString("fid");
					JSONArray mycollection = data.getJSONArray("mycollection");
					// A JSON error partway through ends the loop; collections added before it stay
					// in collectionList.
					for (int i = 0; i < mycollection.length(); i++) {
						JSONObject c = mycollection.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("ctid", c.getString("ctid"));
						map.put("name", c.getString("name"));
						map.put("icon", CommonUtil.SERVER_IP
								+ c.getString("icon"));
						map.put("banner", CommonUtil.SERVER_IP
								+ c.getString("banner"));
						collectionList.add(map);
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
			// Only a null reply counts as no network; a malformed reply fails without any message.
			if (!Net) {
				commonUtil.nonet();
			}
		}
	}
}
