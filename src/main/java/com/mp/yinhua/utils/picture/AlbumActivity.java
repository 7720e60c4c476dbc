/*
 * Lets the user pick images from the device, or take one with the camera, into the shared
 * selection MyApplication.mSelectedImage. onCreate may start the camera (request code 0), then
 * always builds the views and starts a background MediaStore scan. The scan fills parentImages (a
 * camera tile first, then one map per image) and childArray (an "all images" entry, then one entry
 * per folder). It then signals mHandler, which puts parentImages into the grid on the main thread.
 * The folder list opened from album_to_list returns code 5 with a folder path, and the grid is
 * then rebuilt from the matching subset. The camera path lives in the static cameraPath, which
 * AlbumAdapter also writes and which survives process death through the saved state.
 */
package com.mp.yinhua.utils.picture;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.MyApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumActivity extends Activity{
	
	/**
	 * Target file of the latest camera launch, read in onActivityResult for request code 0; static
	 * so AlbumAdapter's camera tile can set it too.
	 */
	public static String cameraPath = "";
	
	private GridView album_gridview;
	private TextView album_title,album_submit;
	private LinearLayout album_to_list;
	
	private ProgressDialog mProgressDialog;
	private AlbumAdapter mAdapter;
	
	/**
	 * Every scanned image, newest first, with the camera placeholder (path "0") at index 0 when at
	 * least one image exists; the grid shows this list for "所有图片".
	 */
	private List<Map<String, Object>> parentImages = new ArrayList<Map<String, Object>>();
	/**
	 * Subset of parentImages whose ppath matches the folder chosen in AlbumListActivity; rebuilt
	 * on each choice.
	 */
	private List<Map<String, Object>> childImages = new ArrayList<Map<String, Object>>();
	/**
	 * Folder list handed to AlbumListActivity as a JSON string; index 0 is the "所有图片" entry, then
	 * one object per folder with a cover path and count.
	 */
	private JSONArray childArray = new JSONArray();
	
	/**
	 * Name of the last folder added to childArray during the scan, compared against each new
	 * folder's name.
	 */
	private String parentName= "";
	
	/**
	 * Folder paths already seen during the scan, so each folder is considered for childArray at
	 * most once.
	 */
	private HashSet<String> mDirPaths = new HashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		
		// Whether or not the camera is opened, the scan below still runs, so the grid fills behind
		// the camera.
		if(savedInstanceState != null){
			cameraPath = savedInstanceState.getString("cameraPath", "");// 相机打开时进程被回收：恢复照片的保存路径，不再重开相机
		}else if(getIntent().getStringExtra("camera") != null){
			Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        // Files are named by the current millisecond time under the external storage root plus
	        // CommonUtil.IMG_CACH; the photo returns through onActivityResult with request code 0.
	        File file = new File(Environment.getExternalStorageDirectory() + CommonUtil.IMG_CACH + "/", String.valueOf(System.currentTimeMillis()) + ".jpg");
	        cameraPath = file.getPath(); 
	        Uri imageUri = Uri.fromFile(file);
	        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	        startActivityForResult(openCameraIntent, 0);
		}
		
        // initView must run first: the scan thread's completion handler uses album_gridview and
        // may fire soon after the thread starts.
        initView();
	    getImages();
		
	}
	
	/**
	 * 利用ContentProvider扫描手机中的图片(这里所有的图片)
	 */
	private void getImages() {
		// Without mounted storage, no progress dialog or adapter is created and the grid stays
		// empty.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
		// The worker writes parentImages, childArray and the parentName field; the UI reads them
		// only after mHandler receives the completion message.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String mFirstImage = null;
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = AlbumActivity.this.getContentResolver();
				// Ordering by _ID DESC puts the newest image first, so mFirstImage becomes the
				// cover of the "all images" entry.
				Cursor mCursor = mContentResolver.query(mImageUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?", 
								new String[] {"image/png", "image/jpeg", "image/jpg"}, MediaStore.Images.Media._ID + " DESC");
				childArray.put(new JSONObject());// 第0项留给“所有图片”（put(0,..)是替换）
				while (mCursor.moveToNext()) {
					// 获取图片的路径
					String mImagePath = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
					String mImageName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
					String mImageWidth = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
					String mImageSize = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE));
					
					// The camera tile is added on the first row only, so it sits at index 0, and
					// it is absent when the query returns no rows.
					if(mFirstImage == null){
						mFirstImage = mImagePath;
						Map<String, Object> cameraImages = new HashMap<String, Object>();
						cameraImages.put("path", "0");
						cameraImages.put("name", "相机");
						cameraImages.put("width", "0");
						cameraImages.put("size", "0");
						cameraImages.put("ppath", "0");
						cameraImages.put("pname", "0");
						cameraImages.put("pcount", "0");
						cameraImages.put("bm", null);
						parentImages.add(cameraImages);
					}

					// 获取该图片的父路径名
					File parentFile = new File(mImagePath).getParentFile();//parentFile 即文件夹
					if (parentFile == null){
						continue;
					}
					String parentPath = parentFile.getAbsolutePath();
					String parentName = parentFile.getName();
					
					String pcount = "";
					// Counts image files on disk by case-sensitive extension, not MediaStore rows;
					// e.g. a folder with a.jpg, b.png, c.gif and D.JPG gives pcount "2".
					String[] dirs = parentFile.list(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							if (filename.endsWith(".jpg")
									|| filename.endsWith(".png")
									|| filename.endsWith(".jpeg"))
								return true;
							return false;
						}
					});
					// A null listing, for example when the parent is not a readable directory,
					// drops this image entirely, not just its folder.
					if(dirs != null){
						pcount = new StringBuilder().append(dirs.length).toString();
					}else{
						continue;
					}
					
					// Each image that reaches here is added to the grid list, even when its folder
					// was already seen; only the folder entry below is deduplicated.
					Map<String, Object> images = new HashMap<String, Object>();
					images.put("path", mImagePath);
					images.put("name", mImageName);
					images.put("width", mImageWidth);
					images.put("size", mImageSize);
					images.put("ppath", parentPath);
					images.put("pname", parentName);
					images.put("pcount", pcount);
					images.put("bm", null);
					parentImages.add(images);

					// 每个文件夹只记录一次
					if (!mDirPaths.contains(parentPath)){
						mDirPaths.add(parentPath);
					}else{
						continue;
					}
					
					// The local parentName shadows the field, hence the qualified access; the
					// folder is listed with this image, its newest, as cover, but only when its
					// name differs from the last listed folder's name.
					if(!AlbumActivity.this.parentName.equals(parentName)){
						AlbumActivity.this.parentName = parentName;
						JSONObject cjson = new JSONObject();
						try {
							cjson.put("path", mImagePath);
							cjson.put("pname", parentName);
							cjson.put("ppath", parentPath);
							cjson.put("pcount", pcount);
							childArray.put(cjson);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}
				
				
				// Replaces the placeholder at index 0; pcount is the full cursor row count,
				// including rows skipped above, and path is the newest image or null when there
				// were none.
				JSONObject cjson = new JSONObject();
				try {
					cjson.put("path", mFirstImage);
					cjson.put("pname", "所有图片");
					cjson.put("ppath", "");
					cjson.put("pcount", mCursor.getCount());
					childArray.put(0,cjson);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				mCursor.close();

				// 扫描完成，辅助的HashSet也就可以释放内存了
				mDirPaths = null;

				// 通知Handler扫描图片完成
				mHandler.sendEmptyMessage(0x111);
			}
		}).start();

	}
	
	/**
	 * 更新主界面的UI
	 */
	private Handler mHandler = new Handler() {
		// The message code is not checked, so any message dismisses the dialog and shows the full
		// list including the camera tile.
		@Override
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
			mAdapter = new AlbumAdapter(AlbumActivity.this, parentImages);
		    album_gridview.setAdapter(mAdapter);
		};
	};
	
	private void initView() {
		album_gridview = (GridView) findViewById(R.id.album_gridview);
		album_title = (TextView) findViewById(R.id.album_title);
		album_to_list = (LinearLayout) findViewById(R.id.album_to_list);
		album_submit = (TextView) findViewById(R.id.album_submit);
		
		// childArray is passed as a JSON string and the chosen folder comes back in
		// onActivityResult with request code 5.
		album_to_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AlbumActivity.this, AlbumListActivity.class);
				intent.putExtra("childArray", childArray.toString());
				startActivityForResult(intent,5);
			}
		});
		// Finishing is enough to submit, since selections were written straight into
		// MyApplication.mSelectedImage as they were tapped.
		album_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraPath", cameraPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode != RESULT_CANCELED){
			
			//拍照返回：
			if(requestCode == 0){

				
				// Takes the text between the last "/" and the last "."; e.g.
				// "/sdcard/cache/123.jpg" gives "123".
				String mImageName = cameraPath.substring(cameraPath.lastIndexOf("/")+1, cameraPath.lastIndexOf("."));
				String mImageWidth = "200";
				// File.length() is the byte size, or 0 if the camera did not write the file.
				String mImageSize = new StringBuilder().append(new File(cameraPath).length()).toString();
				
				
				Map<String, Object> cameraImages = new HashMap<String, Object>();
				cameraImages.put("path", cameraPath);
				cameraImages.put("name", mImageName);
				cameraImages.put("width", mImageWidth);
				cameraImages.put("size", mImageSize);
				cameraImages.put("ppath", "");
				cameraImages.put("pname", "");
				cameraImages.put("pcount", "");
				cameraImages.put("bm", null);
				
				// The new photo is selected directly and the activity closes without showing it in
				// the grid.
				MyApplication.mSelectedImage.add(cameraImages);
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
			
			if(requestCode == 5){
				childImages = new ArrayList<Map<String,Object>>();
				String ppath = data.getStringExtra("ppath");
				String pname = data.getStringExtra("pname");
				album_title.setText(pname);
				// "所有图片" is recognised by its name; any other choice filters by folder path, and
				// the camera tile's ppath "0" keeps it out of folder views, e.g. ppath
				// "/sdcard/DCIM" keeps only images in that folder.
				if(!pname.equals("所有图片")){
					for(int i=0; i<parentImages.size(); i++){
						if(parentImages.get(i).get("ppath").equals(ppath)){
							childImages.add(parentImages.get(i));
						}
					}
					mAdapter = new AlbumAdapter(AlbumActivity.this, childImages);
					album_gridview.setAdapter(mAdapter);
				}else{
					mAdapter = new AlbumAdapter(AlbumActivity.this, parentImages);
				    album_gridview.setAdapter(mAdapter);
				}
			}
		}
	}
}
