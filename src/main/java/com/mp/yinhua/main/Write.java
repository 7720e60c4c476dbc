/*
 * Composes a post from text, images and collections, then hands it to LocalService. Images live in
 * Bimp's static lists, with bmp holding bitmaps and drr the saved file paths at the same indexes.
 * GridAdapter shows them with a trailing add cell. On start, GetHidden fetches the form hash, post
 * time, forum id and the user's collections, and send refuses to post until formhash has arrived.
 * On send, a placeholder post is stored in MyApplication for the moment list, the service is
 * started with the form fields, and the activity finishes.
 */
package com.mp.yinhua.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.LocalService;
import com.mp.yinhua.R;
import com.mp.yinhua.uploadimage.Bimp;
import com.mp.yinhua.uploadimage.FileUtils;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布瞬间（旧界面）：文字 + 图片 + 记录集，由 LocalService 在后台上传发布
 */
public class Write extends Activity {

	/**
	 * Request codes for the gallery pick and for choosing collections in WriteList.
	 */
	private static final int PICK_IMAGE = 1, WRITE_LIST = 2;

	private ImageView write_back, write_private_image;
	private TextView write_send, write_collection_name;
	private EditText write_text;
	private GridView write_gridview;
	private RelativeLayout write_collection, write_private;
	private GridAdapter gridAdapter;

	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);

	/**
	 * These stay empty until GetHidden fills them. mycollection starts as an empty JSON array so
	 * showCollectionName can parse it before the fetch.
	 */
	private String formhash = "", posttime = "", fid = "", mycollection = "[]";
	// 选中的记录集，逗号结尾："1,2,"
	private String ctid = "", name = "", setCtid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write);
		// Images are cleared only on a fresh start, so a recreated activity keeps the images
		// chosen earlier.
		if (savedInstanceState == null) {
			Bimp.clear();
		}
		initAttr();
		if (commonUtil.isNetworkAvailable()) {
			// With no network nothing is fetched here; send starts the fetch again later.
			new GetHidden().execute();
		}
	}

	private void initAttr() {
		ctid = getIntent().getStringExtra("ctid");
		name = getIntent().getStringExtra("name");
		if (ctid == null) ctid = "";
		if (name == null) name = "";
		// A single incoming id takes the trailing-comma form, so "5" becomes "5,", while an empty
		// id stays empty.
		setCtid = ctid.equals("") ? "" : ctid + ",";

		write_back = (ImageView) findViewById(R.id.write_back);
		write_send = (TextView) findViewById(R.id.write_send);
		write_text = (EditText) findViewById(R.id.write_text);
		write_gridview = (GridView) findViewById(R.id.write_gridview);
		write_collection = (RelativeLayout) findViewById(R.id.write_collection);
		write_collection_name = (TextView) findViewById(R.id.write_collection_name);
		write_private = (RelativeLayout) findViewById(R.id.write_private);
		write_private_image = (ImageView) findViewById(R.id.write_private_image);
		// The tag holds the private flag as "0" or "1" and is sent as threadprivate.
		write_private_image.setTag("0");
		showCollectionName();

		gridAdapter = new GridAdapter();
		write_gridview.setAdapter(gridAdapter);
		write_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The cell at the image count is the add cell. Once Bimp.MAX images exist,
				// getCount shows no add cell, so this branch cannot be reached.
				if (position == Bimp.bmp.size()) {
					// 从相册选择
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, PICK_IMAGE);
				} else {
					new AlertDialog.Builder(Write.this).setMessage("删除这张图片？")
							.setPositiveButton("删除", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// drr and bmp are removed at the same index to stay aligned,
									// and the saved file is deleted by the name after the last
									// slash.
									String path = Bimp.drr.remove(position);
									Bimp.bmp.remove(position);
									FileUtils.delFile(path.substring(path.lastIndexOf("/") + 1));
									gridAdapter.notifyDataSetChanged();
								}
							}).setNegativeButton("取消", null).show();
				}
			}
		});

		write_collection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Write.this, WriteList.class);
				intent.putExtra("setCtid", setCtid);
				intent.putExtra("mycollection", mycollection);
				startActivityForResult(intent, WRITE_LIST);
			}
		});
		write_private.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (write_private_image.getTag().toString().equals("0")) {
					write_private_image.setTag("1");
					write_private_image.setImageResource(R.drawable.do_yes);
				} else {
					write_private_image.setTag("0");
					write_private_image.setImageResource(R.drawable.do_no);
				}
			}
		});
		write_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		write_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	// 显示选中的记录集名称
	private void showCollectionName() {
		String names = "";
		try {
			JSONArray array = new JSONArray(mycollection);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				// Both sides are wrapped in commas so only whole ids match. With setCtid "12,3,"
				// the text ",12,3," contains ",3," but not ",2,".
				if (("," + setCtid).indexOf("," + obj.getString("ctid") + ",") != -1) {
					names += (names.equals("") ? "" : "、") + obj.getString("name");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Before the collections load, the id passed in the intent still shows the name it came
		// with.
		if (names.equals("") && setCtid.equals(ctid + ",")) {
			names = name;
		}
		write_collection_name.setText(setCtid.equals("") ? "请选择记录集" : names);
	}

	private void send() {
		String message = write_text.getText().toString().trim();
		// An empty formhash means GetHidden has not succeeded yet, so the fetch is started again
		// and this send is dropped.
		if (formhash.equals("")) {
			Toast.makeText(this, "数据加载中，请稍候", Toast.LENGTH_SHORT).show();
			if (commonUtil.isNetworkAvailable()) new GetHidden().execute();
			return;
		}
		if (message.equals("") && Bimp.drr.size() == 0) {
			Toast.makeText(this, "请输入文字或选择图片", Toast.LENGTH_SHORT).show();
			return;
		}
		if (setCtid.equals("")) {
			Toast.makeText(this, "请至少选择一个记录集", Toast.LENGTH_SHORT).show();
			return;
		}
		// 压缩图可能已被上一次发布清理掉，重新保存
		for (int i = 0; i < Bimp.drr.size(); i++) {
			// A missing file is rewritten from the bitmap at the same index, named by the part
			// between the last slash and the last dot.
			String path = Bimp.drr.get(i);
			if (!new File(path).exists()) {
				FileUtils.saveBitmap(Bimp.bmp.get(i), path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
			}
		}
		// 先在瞬间列表顶部显示"刚刚"发布的内容
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		String uid = sp.getString("uid", "");
		Map<String, Object> map = new HashMap<String, Object>();
		// tid "-1" and the dateline mark a local placeholder. The MyApplication flags below tell
		// the moment list to show it and to switch to it.
		map.put("tid", "-1");
		map.put("subject", TextUtils.htmlEncode(message));
		map.put("authorid", uid);
		map.put("authorImage", CommonUtil.getImageUrl(uid, "middle"));
		map.put("author", sp.getString("username", ""));
		map.put("authorrole", "0");
		map.put("imagecount", Bimp.bmp.size() + "");
		map.put("replies", "0");
		map.put("image", "");
		map.put("liketimes", "0");
		map.put("dateline", "刚刚");
		map.put("isliked", "0");
		// onlyimage is "1" when there is no text, so the post holds images only.
		map.put("onlyimage", message.equals("") ? "1" : "0");
		map.put("imageArray", "");
		map.put("likesArray", "[]");
		map.put("repliesArray", "[]");
		MyApplication.writeMap = map;
		MyApplication.mapState = true;
		MyApplication.toMoment = true;

		Intent intent = new Intent(this, LocalService.class);
		intent.putExtra("formhash", formhash);
		intent.putExtra("posttime", posttime);
		intent.putExtra("fid", fid);
		intent.putExtra("setCtid", setCtid);
		// Only text and form fields go into the intent; the images stay in Bimp's lists and their
		// saved files.
		intent.putExtra("name", write_collection_name.getText().toString());
		intent.putExtra("threadprivate", write_private_image.getTag().toString());
		intent.putExtra("write_message", message);
		startService(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// WriteList reports its choice with result code 123 and a "ctid" extra, and a null extra
		// counts as no selection.
		if (requestCode == WRITE_LIST && resultCode == 123 && data != null) {
			setCtid = data.getStringExtra("ctid");
			if (setCtid == null) setCtid = "";
			showCollectionName();
		} else if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			addImage(data);
		}
	}

	// 压缩选中的图片，保存到 FileUtils.SDPATH，供 LocalService 上传
	private void addImage(Intent data) {
		Bitmap bm = null;
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			// A stream that cannot be opened or decoded leaves bm null, which the check below
			// reports as a failure.
			if (in != null) bm = Bimp.revitionImageSize(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The name joins the current milliseconds with the image count, so two picks in the same
		// millisecond still differ.
		String picName = System.currentTimeMillis() + "_" + Bimp.drr.size();
		if (bm == null || !FileUtils.saveBitmap(bm, picName)) {
			Toast.makeText(this, "图片获取失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Bimp.bmp.add(bm);
		// The delete dialog and send derive the file name back from this path, so they rely on its
		// prefix and the ".JPEG" suffix.
		Bimp.drr.add(FileUtils.SDPATH + picName + ".JPEG");
		gridAdapter.notifyDataSetChanged();
	}

	class GridAdapter extends BaseAdapter {
		/**
		 * With three images and room for more, the grid shows four cells, the last being the add
		 * cell.
		 */
		@Override
		public int getCount() {
			// 最后一格是"添加"
			return Bimp.bmp.size() < Bimp.MAX ? Bimp.bmp.size() + 1 : Bimp.bmp.size();
		}

		@Override
		public Object getItem(int position) {
			return position < Bimp.bmp.size() ? Bimp.bmp.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every convertView is an ImageView created below, so this cast holds.
			ImageView image = (ImageView) convertView;
			if (image == null) {
				image = new ImageView(Write.this);
				// 80 dp in pixels, for example 160 px at density 2.0.
				int size = (int) (80 * getResources().getDisplayMetrics().density);
				image.setLayoutParams(new AbsListView.LayoutParams(size, size));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			if (position < Bimp.bmp.size()) {
				image.setImageBitmap(Bimp.bmp.get(position));
			} else {
				image.setImageResource(R.drawable.add_pic);
			}
			return image;
		}
	}

	// 获取 formhash、posttime、fid 和我的记录集
	class GetHidden extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			String url = "http://forum.example/forum.php?mod=post&action=newthread&fid=37&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", pairs);
			try {
				// Any failure, including a null response or a missing key, leaves the fields as
				// they were, and send keeps refusing while formhash is empty.
				JSONObject data = json.getJSONObject("data");
				// These fields are written on the background thread and read later on the main
				// thread in send and showCollectionName.
				formhash = data.getString("formhash");
				posttime = data.getString("posttime");
				fid = data.getString("fid");
				mycollection = data.getJSONArray("mycollection").toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the main thread after the fetch and redraws the names now that mycollection
			// is loaded.
			showCollectionName();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
