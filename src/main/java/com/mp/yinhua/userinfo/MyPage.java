/*
 * Shows a user's profile page: a header with avatar, name, registration text and post count, above
 * a paged list of that user's threads. The user is either the signed-in one or another user whose
 * id came in the launching Intent. GetMyPageData fetches one page of JSON and fills the shared
 * fields and mapList off the main thread, then builds or extends MyPageAdapter on the main thread.
 * onResume applies like, comment and delete changes that a detail screen left in MyApplication's
 * static fields. On the own profile, tapping the avatar runs camera or gallery, then the system
 * cropper, saves the crop and posts it with the uploadFiles task, while a Version task compares a
 * server version number with the local one to show an update marker.
 */
package com.mp.yinhua.userinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.Welcome;
import com.mp.yinhua.main.CollectList;
import com.mp.yinhua.utils.CircularImage;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListViewNoRefresh;
import com.mp.yinhua.utils.ImageFileCache;
import com.mp.yinhua.utils.ImageLoader;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the list's load-more listener, so scrolling to the end of the list calls
 * onLoadMore.
 */
public class MyPage extends Activity implements DragListViewNoRefresh.OnRefreshLoadingMoreListener {

    private DragListViewNoRefresh my_page_listview;
    /**
     * Mode passed to GetMyPageData: DRAG_INDEX reloads from page 1 and rebuilds the adapter, while
     * DRAG_MORE fetches the next page and appends it.
     */
    private int DRAG_INDEX = 1;
    private int DRAG_MORE = 2;
    /**
     * Page number of the last request; GetMyPageData sets it to 1 for DRAG_INDEX and increments it
     * for DRAG_MORE before building the URL.
     */
    private int page = 1;
    /**
     * Holds only the rows of the most recent fetch; GetMyPageData replaces it on each run, and the
     * adapter keeps the accumulated list.
     */
    private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
    private JSONParser jp = new JSONParser(this);
    private CommonUtil commonUtil = new CommonUtil(this);
    /**
     * Taken from each page response and passed to the adapter; nextpage equal to "0" tells the
     * list that no further page exists.
     */
    private String formhash = "";
    private String nextpage = "";
    /**
     * Empty when the page shows the signed-in user; set from the Intent when it shows someone
     * else, and most branches test it against "".
     */
    private String otherUid = "";
    private String otherUname = "";
    private String uid = "";
    private String username = "";
    private String threadscount = "";
    private String spacebgimage = "";
    private String likescount = "";
    private String collectioncount = "";
    private String regisitertime;
    private ImageView my_page_back,my_page_set;
    private TextView my_page_title;
    private MyPageAdapter myPageAdapter;
	private RelativeLayout my_page_pro;
	private ImageView my_page_version_notice;

	// 更换头像  
    private String uploadFile = Environment.getDataDirectory() + "/data/com.mp.yinhua/temp.jpg";  
    /**
     * NONE is 0, the same value as Activity.RESULT_CANCELED, so onActivityResult returns early on
     * a cancelled pick, photo or crop; the other three are request codes for those steps.
     */
    public static final int NONE = 0;  
    public static final int PHOTOHRAPH = 1;// 拍照  
    public static final int PHOTOZOOM = 2; // 缩放  
    public static final int PHOTORESOULT = 3;// 结果  
    public static final String IMAGE_UNSPECIFIED = "image/*"; 
    /**
     * Cropped bitmap from the last PHOTORESOULT result; it is shown in the header once the upload
     * task finishes.
     */
    private Bitmap lastPhoto;
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_page);
		
		// StrictMode is set up first, and initAttr must run before the load because GetMyPageData
		// reads otherUid and its onPostExecute uses the views found there.
		init();
		initAttr();
		
		if(commonUtil.isNetworkAvailable()) {
			//获取个人主页数据
			new GetMyPageData(DRAG_INDEX).execute();
			// firstState starts true for each new instance, and onCreate runs once per instance,
			// so the version check runs once per creation of this screen.
			if(firstState)
			{
				firstState=false;
				new Version().execute();
			}
		}
		
	}
	
	private boolean firstState=true;
	private TextView my_page_header_follow;
	private TextView my_page_header_moment;
	//对头部的控件进行实例化
	private void initHeader() {
		// The header is attached here, before GetMyPageData.onPostExecute sets any adapter, so it
		// sits above the thread rows.
		View my_page_header = LayoutInflater.from(this).inflate(R.layout.my_page_header, null);
		my_page_header_photo = (CircularImage)my_page_header.findViewById(R.id.my_page_header_photo);
		my_page_header_name = (TextView)my_page_header.findViewById(R.id.my_page_header_name);
		my_page_header_follow = (TextView)my_page_header.findViewById(R.id.my_page_header_follow);
		my_page_header_moment = (TextView)my_page_header.findViewById(R.id.my_page_header_moment);
		my_page_listview.addHeaderView(my_page_header);
	}

	private CircularImage my_page_header_photo;
	private TextView my_page_header_name;
	//对头部的控件进行赋值
	private void initHeaderData() {
		//把头布局中的控件赋值
		if(!otherUid.equals("")) {
			// The placeholder is set first so the old or empty image is replaced until ImageLoader
			// delivers the middle-size avatar for the shown user.
			my_page_header_photo.setImageResource(R.drawable.noavatar_small);  
			ImageLoader.getInstance(MyPage.this).addTask(CommonUtil.getImageUrl(otherUid, "middle"), my_page_header_photo);  
			my_page_header_name.setText(otherUname);
		}
		else {
			my_page_header_photo.setImageResource(R.drawable.noavatar_small);  
			ImageLoader.getInstance(MyPage.this).addTask(CommonUtil.getImageUrl(uid, "middle"), my_page_header_photo);
			//****************更改用户头像**************
	        my_page_header_photo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showUploadDialog();
				}
			});
			my_page_header_name.setText(username);
		}
		
		// For example, threadscount "12" yields the registration text, a full-width comma, then
		// "12个瞬间".
		my_page_header_moment.setText(regisitertime+"，"+threadscount+"个瞬间  ");
		//跳转到关注列表页
		my_page_header_follow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MyPage.this, CollectList.class);
				// The follow list opens for whichever user this page shows, using the same
				// otherUid test as the header.
				if(otherUid.equals("")) {
					intent.putExtra("uid", uid);
					intent.putExtra("username", username);
				}
				else {
					intent.putExtra("uid", otherUid);
					intent.putExtra("username", otherUname);
				}
				startActivity(intent);
			}
		});
	}

	//对控件进行实例化
	private void initAttr() {
		// Only a non-null extra switches to the other-user mode; otherUname is read alongside it
		// and used as the title.
		if(getIntent().getStringExtra("otherUid")!=null) {
			otherUid = getIntent().getStringExtra("otherUid");
			otherUname = getIntent().getStringExtra("otherUname");
		}
		// The signed-in user's id and name come from the "userinfo" preferences; onResume treats
		// an empty uid there as logged out.
		SharedPreferences sharedPreferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sharedPreferences.getString("uid", "");
		username = sharedPreferences.getString("username", "");
		//获取控件
		my_page_title = (TextView)findViewById(R.id.my_page_title);
		my_page_pro = (RelativeLayout)findViewById(R.id.my_page_pro);
		my_page_set = (ImageView)findViewById(R.id.my_page_set);
		my_page_back = (ImageView)findViewById(R.id.my_page_back);
		my_page_version_notice = (ImageView)findViewById(R.id.my_page_version_notice);
		my_page_listview = (DragListViewNoRefresh)findViewById(R.id.my_page_listview);
		my_page_listview.setOnRefreshListener(this);
		// Viewing another user shows a back button that closes this screen and hides the settings
		// button.
		if(!otherUid.equals("")) {
			my_page_title.setText(otherUname);
			my_page_back.setVisibility(View.VISIBLE);
			my_page_set.setVisibility(View.GONE);
			my_page_back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		//设置按钮事件
		my_page_set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening settings hides the update marker that Version may have shown.
				if(my_page_version_notice.getVisibility()==View.VISIBLE)
				{
					my_page_version_notice.setVisibility(View.GONE);
				}
				Intent intent = new Intent(MyPage.this, SetFunctionActivity.class);
				startActivity(intent);
			}
		});
		
		initHeader();
	}

	@Override
	protected void onResume() {
		super.onResume();
		//回退到这个界面后，如果赞了、或不赞此文章、删除、评论则在此显示出来
		if(myPageAdapter!=null&&MyApplication.clickPosition!=-1) {
			// clickisLiked of "-1" means the like state was not touched; otherwise the row's
			// isliked and liketimes are overwritten with the values left by the detail screen.
			if(!MyApplication.clickisLiked.equals("-1")) {
				Map<String, Object> map = myPageAdapter.mList.get(MyApplication.clickPosition);
				map.put("isliked", MyApplication.clickisLiked);
				map.put("liketimes", MyApplication.clickCount+"");
				myPageAdapter.mList.set(MyApplication.clickPosition, map);
				myPageAdapter.notifyDataSetChanged();
				MyApplication.clickisLiked = "-1";
				MyApplication.clickCount = -1;
			}
			// After the row is removed, the next row shifts into clickPosition, so commentCount is
			// cleared to keep the comment block below from writing onto that other row.
			if(MyApplication.detailDetele) {
				MyApplication.detailDetele = false;
				myPageAdapter.mList.remove(MyApplication.clickPosition);
				myPageAdapter.notifyDataSetChanged();
				MyApplication.commentCount = -1;
			}
			if(MyApplication.commentCount!=-1) {
				Map<String,Object> map = myPageAdapter.mList.get(MyApplication.clickPosition);
				map.put("replies", MyApplication.commentCount);
				myPageAdapter.mList.set(MyApplication.clickPosition, map);
				myPageAdapter.notifyDataSetChanged();
				MyApplication.commentCount = -1;
			}
			MyApplication.clickPosition = -1;
			MyApplication.clickisLiked = "-1";
			MyApplication.clickCount = -1;
		}
		
		//退出登录，被删掉了uid,重新启动程序
		SharedPreferences sharedPreferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		String u = sharedPreferences.getString("uid", "");
		// An empty stored uid means the user logged out elsewhere, so the app restarts at Welcome
		// and this screen closes.
		if(u.equals("")) {
			startActivity(new Intent(this, Welcome.class));
			finish();
		}
		//所在的activity是myPage,并且需要刷新
		if(MyApplication.myPageRefere) {
			MyApplication.myPageRefere = false;
			if(commonUtil.isNetworkAvailable()) {
				new GetMyPageData(DRAG_INDEX).execute();
			}
		}
	}
	

    //显示上传头像的对话框
    private void showUploadDialog() {  
    	View upload = LayoutInflater.from(MyPage.this).inflate(R.layout.upload_userphoto_menu,null);  
    	// A full-screen, focusable popup shown from the bottom acts as the photo source menu.
    	final PopupWindow pop = new PopupWindow(upload,RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.FILL_PARENT, false);
		pop.setFocusable(true);   
		pop.setAnimationStyle(R.style.pop_anim);
		pop.showAtLocation(upload, Gravity.BOTTOM, 0, 0);  
    	
		TextView native_image = (TextView)upload.findViewById(R.id.native_image);
		TextView photo_image = (TextView)upload.findViewById(R.id.photo_image);
		TextView cancel_image = (TextView)upload.findViewById(R.id.cancel_image);
		TextView image_menu_title = (TextView)upload.findViewById(R.id.image_menu_title);
		image_menu_title.setVisibility(View.VISIBLE);
		image_menu_title.setText("头像上传");
		
		//调用摄像头进行拍照
		photo_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button acts and dismisses only while the popup is showing; otherwise it
				// re-shows the popup anchored to the tapped view.
				if(pop.isShowing()) {
					// The camera writes its full image to temp.jpg on external storage, and
					// onActivityResult reads that same path for PHOTOHRAPH.
					Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
					//将拍成的照片保存到制定目录下 
		            intent.putExtra(MediaStore.EXTRA_OUTPUT,  
		                    Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));  
		            startActivityForResult(intent,PHOTOHRAPH);  
		            pop.dismiss(); //点击完后再关闭对话框
				} else {
					pop.showAsDropDown(v);
				}
			}
		});
		
		//从本地选取照片
		native_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(pop.isShowing()) {
					// The gallery pick returns the image Uri in the result Intent, handled under
					// PHOTOZOOM.
					Intent intent = new Intent(Intent.ACTION_PICK, null); 
		        	intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);  
		            startActivityForResult(intent, PHOTOZOOM);  
		            pop.dismiss(); //点击完后再关闭对话框
				} else {
					pop.showAsDropDown(v);
				}
				
			}
		});
		
		//取消对话框
        cancel_image.setOnClickListener(new OnClickListener() {  
            @Override  
            public void onClick(View v) {  
            	if(pop.isShowing()) {
            		pop.dismiss();
            	} else {
            		pop.showAsDropDown(v);
            	}
            }  
        });  
    }  

    //上传头像
    private void uploadFiles() {  
    	try {
		FileInputStream fStream;
		// Same request as the uploadFiles task, but with formhash in the query and run on whatever
		// thread calls it.
		String boundary = "*****";
		
		URL url = new URL("http://forum.example/forum.php?mod=uploadphoto_android&formhash="+formhash);  
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		con.setRequestMethod("POST");
		con.setRequestProperty("Connection", "Keep-Alive");
		con.setRequestProperty("Charset", "UTF-8");
		con.setRequestProperty("enctype", "multipart/form-data;boundary="+boundary);
		con.setRequestProperty("Cookie", getCookie());

		DataOutputStream out = new DataOutputStream(con.getOutputStream());

		fStream = new FileInputStream(uploadFile);
		int bufferSize = 1024;

		byte[] buffer = new byte[bufferSize];

		int length = -1;
		while((length = fStream.read(buffer)) != -1)
		{
			out.write(buffer, 0, length);
		}
		fStream.close();
		out.flush();

		//get response
		InputStream is = con.getInputStream();
		int ch;
		StringBuffer b = new StringBuffer();
		while( ( ch = is.read() ) != -1 )
		{
			  b.append( (char)ch );
		}
		
		//删除缓存中的旧头像
		ImageFileCache fileCache = new ImageFileCache();
    	String url2 = CommonUtil.getImageUrl(uid, "middle");
        String fileName =fileCache.convertUrlToFileName(url2);
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/yinhua" + "/ImgCach/"
                + fileName;
        File file = new File(filePath);
        file.delete();
        
        //显示新头像，使之马上生效
        my_page_header_photo.setImageBitmap(lastPhoto);
		
		out.close();
		
		} catch(Exception e) {
			
		}
    }  
    //跳转到系统裁切图片
    public void startPhotoZoom(Uri uri) {  
        Intent intent = new Intent(  
                "com.android.camera.action.CROP");  
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);  
        // crop为true是设置在开启的intent中设置显示的view可以剪切  
        intent.putExtra("crop", "true");  
   
        // aspectX aspectY 是宽高的比例  
        intent.putExtra("aspectX", 1);  
        intent.putExtra("aspectY", 1);  
   
        // outputX outputY 是裁剪图片宽高  
        intent.putExtra("outputX", 200);  
        intent.putExtra("outputY", 200);  
        intent.putExtra("return-data", true);  
      
        startActivityForResult(intent, PHOTORESOULT);  
    }  
    
    private String getCookie() {
    	// Returns the text of the app-private cookie.txt, or an empty string when the file is
    	// missing or unreadable, so the request goes out with an empty Cookie header.
    	String cookie = "";
    	try {
			InputStream is = openFileInput("cookie.txt");
			//读取保存的cookie
			cookie = readInputStream(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return cookie;
    }
    
    private String readInputStream(InputStream is) throws IOException { 
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		// Reads 1 KB chunks until read returns -1, then closes the input and decodes the bytes
		// with the platform default charset.
		while( true) {
		    int len = is.read(buff);
		    if(len<=0) {
                break;
		    }
		    bos.write(buff, 0, len);
		}
		bos.flush();
		is.close();
		bos.close();
		
		return bos.toString();
	}
    
	/**
	 * Posts the saved crop file at uploadFile as the raw request body in 1 KB chunks, sending the
	 * stored cookie for the session; any exception is swallowed and null is returned.
	 */
	class uploadFiles extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				FileInputStream fStream;
				String boundary = "*****";
				
				URL url = new URL("http://forum.example/forum.php?mod=uploadphoto_ios");  
				HttpURLConnection con = (HttpURLConnection)url.openConnection();
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setRequestMethod("POST");
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Charset", "UTF-8");
				con.setRequestProperty("enctype", "multipart/form-data;boundary="+boundary);
				con.setRequestProperty("Cookie", getCookie());

				DataOutputStream out = new DataOutputStream(con.getOutputStream());

				fStream = new FileInputStream(uploadFile);
				int bufferSize = 1024;

				byte[] buffer = new byte[bufferSize];

				int length = -1;
				while((length = fStream.read(buffer)) != -1)
				{
					out.write(buffer, 0, length);
				}
				fStream.close();
				out.flush();

				//get response
				InputStream is = con.getInputStream();
				int ch;
				StringBuffer b = new StringBuffer();
				while( ( ch = is.read() ) != -1 )
				{
					  b.append( (char)ch );
				}
				
				out.close();
			} catch(Exception e) {
				
			}
			return null;
		}
		
		@SuppressWarnings("deprecation")
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			//删除缓存中的旧头像
			ImageFileCache fileCache = new ImageFileCache();
			String url = CommonUtil.getImageUrl(uid, "middle");
	        String fileName =fileCache.convertUrlToFileName(url);
	        // 找到保存的文件
	        String filePath = Environment.getExternalStorageDirectory().getPath() + "/yinhua" + "/ImgCach/"
	                + fileName;
	        File file = new File(filePath);
	        file.delete();
	        my_page_header_photo.setImageBitmap(lastPhoto);
		}
	}

	// 处理拍照、选图和裁切的结果，设置新的头像显示  
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
    	// This test comes before the data check because a camera shot with EXTRA_OUTPUT goes
    	// straight to the cropper using the file path.
    	if (resultCode == NONE)  
            return;  
        // 拍照  
        if (requestCode == PHOTOHRAPH) {  
            // 设置文件保存路径  
            File picture = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");  
            startPhotoZoom(Uri.fromFile(picture));  
        }  
  
        // Gallery and crop results need the returned Intent; a camera result without one stops
        // here after the cropper has been started.
        if (data == null)  
            return;  
  
        // 读取相册缩放图片  
        if (requestCode == PHOTOZOOM) {  
            startPhotoZoom(data.getData());  
        }  
        // 处理结果  
        if (requestCode == PHOTORESOULT) {  
            Bundle extras = data.getExtras();  
            if (extras != null) {   
                // The cropped bitmap is kept for display, then compressed to JPEG at quality 75
                // and written to the same app-data temp.jpg path that uploadFile names.
                lastPhoto = extras.getParcelable("data");
                extras.getParcelable("data");
                
                //对lastPhoto进行压缩处理
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                lastPhoto.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                byte[] photoBytes = baos.toByteArray();    
               
                //保存在本地文件中
                 try {  
                	  File file = new File(Environment.getDataDirectory()+"/data/com.mp.yinhua/", "temp.jpg");    
                	  FileOutputStream fos =
                	  new FileOutputStream(file);
                	  BufferedOutputStream bos = new BufferedOutputStream(fos);
               		  bos.write(photoBytes);
                	  
                	  if (baos != null)  
                		  baos.close();  
                	  if (bos != null)  
                          bos.close();  
                      if (fos != null)  
                          fos.close();  
                  } catch (FileNotFoundException e) {  
                      e.printStackTrace();  
                  } catch (IOException e) {  
                      e.printStackTrace();  
                  }  
                 
               //上传对应的头像
                 if(commonUtil.isNetworkAvailable()) {
             		new uploadFiles().execute();
             	 }
            }  
        }  
  
        super.onActivityResult(requestCode, resultCode, data);  
    }  
	
	  //设置StrictMode策略
	@SuppressLint("NewApi")
 	private void init() {
 		// The thread policy logs disk and network access on this thread without stopping it, while
 		// the VM policy kills the process when a leaked SQLite object is detected.
 		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
 				.detectDiskReads().detectDiskWrites().detectNetwork()
 				.penaltyLog().build();
 		StrictMode.setThreadPolicy(policy);
 		StrictMode.VmPolicy vmpolicy = new StrictMode.VmPolicy.Builder()
 		.detectLeakedSqlLiteObjects() // 探测SQLite数据库操作
 		.penaltyLog() // 打印logcat
 		.penaltyDeath().build();
 		StrictMode.setVmPolicy(vmpolicy); 
 	}
	
	
	/**
	 * The page counter and the shared fields are written in doInBackground and read in
	 * onPostExecute, so one task per index should run at a time.
	 */
	class GetMyPageData extends AsyncTask<String, String, String> {
		private int index;
		
		public GetMyPageData(int index) {
			this.index = index;
		}
		
		@Override
		protected String doInBackground(String... params) {
			if(index==DRAG_INDEX) {
				page = 1;
			} else {
				page ++;
			}
			mapList = new ArrayList<Map<String,Object>>();
			//请求参数
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			//获取JSON对象
			String url = "";
			if(!otherUid.equals("")) {
				url = "http://forum.example/home.php?mod=space&uid="+otherUid+"&do=thread&view=me&from=space&appflag=1&page="+page;
			} else {
				url = "http://forum.example/home.php?mod=space&do=thread&view=me&from=space&appflag=1&page="+page;
			}
			// On a JSONException, fields parsed before the error keep their new values and mapList
			// holds the rows added up to that point.
			JSONObject object = jp.makeHttpRequest(url, "GET", nameValuePairs);
			try {
				//获取data
				JSONObject data = object.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getString("nextpage");
				threadscount = data.getString("threadscount");
				// Relative paths from the response are made absolute by prefixing the forum host.
				spacebgimage = "http://forum.example/"+data.getString("spacebgimage");
				likescount = data.getString("likescount");
				collectioncount = data.getString("collectioncount");
				regisitertime = data.getString("regisitertime");
				
				JSONArray list = data.getJSONArray("list");
				for(int i=0;i<list.length();i++) {
					JSONObject obj = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tid", obj.get("tid"));
					map.put("subject", obj.get("subject"));
					map.put("authorid", obj.get("authorid"));
					// The author's middle-size avatar URL is built from authorid rather than read
					// from the response.
					map.put("authorImage", CommonUtil.getImageUrl(obj.get("authorid").toString(), "middle"));
					map.put("author", obj.get("author"));
					map.put("imagecount", obj.get("imagecount"));
					map.put("replies", obj.get("replies"));
					map.put("image", "http://forum.example/"+obj.get("image"));
					map.put("liketimes", obj.get("liketimes"));
					map.put("dateline", obj.get("dateline"));
					map.put("isliked", obj.get("isliked"));
					map.put("onlyimage", obj.get("onlyimage"));
					
					 // 拼接多张预览图的地址
                    JSONArray imagelist = obj.getJSONArray("imagelist");
                    String imageArray = "";
                    for (int j = 0; j < imagelist.length(); j++) {
                            JSONObject iObj = imagelist.getJSONObject(j);
                            imageArray += ("http://forum.example/"
                                            + iObj.get("thumb").toString() + ",");
                    }
                    map.put("imageArray", imageArray);
					
                    // org.json get throws for a missing key and returns JSONObject.NULL, whose
                    // text is "null", for a JSON null; an empty string, "null" or an empty array
                    // all store ctid and cname as "0", otherwise the first collection's values are
                    // used.
                    if(obj.get("relatecollection")!=null) {
                    	if(!obj.get("relatecollection").toString().equals("")&&!obj.get("relatecollection").toString().equals("null")) {
                    		JSONArray relatecollection = obj.getJSONArray("relatecollection");
                        	if(relatecollection.length()>0) {
                        		map.put("ctid", relatecollection.getJSONObject(0).get("ctid"));
                    			map.put("cname", relatecollection.getJSONObject(0).get("name"));
                        	} else {
                        		map.put("ctid", "0");
                    			map.put("cname", "0");
                        	} 
                    	} else {
                    		map.put("ctid", "0");
                			map.put("cname", "0");
                    	}
                    } else {
                		map.put("ctid", "0");
            			map.put("cname", "0");
                	}
					mapList.add(map);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The first page rebuilds the header and adapter and hides the progress view; later
			// pages append to the adapter list created by an earlier DRAG_INDEX load.
			if(index==DRAG_INDEX) {
				//初始化节点中的数据
				initHeaderData();
				my_page_pro.setVisibility(View.GONE);
				myPageAdapter = new MyPageAdapter(MyPage.this, mapList, formhash);
				my_page_listview.setAdapter(myPageAdapter);				
				my_page_listview.onRefreshComplete();
				// nextpage "0" marks the last page, so the list is told no more can load; any
				// other value keeps load-more enabled.
				if(nextpage.equals("0")) {
					my_page_listview.onLoadMoreComplete(true);
				} else {
					my_page_listview.onLoadMoreComplete(false);
				}
			}
			else {
				myPageAdapter.mList.addAll(mapList);
				myPageAdapter.notifyDataSetChanged();
				if(nextpage.equals("0")) {
					my_page_listview.onLoadMoreComplete(true);
				} else {
					my_page_listview.onLoadMoreComplete(false);
				}
			}
		}
	}


	@Override
	public void onLoadMore() {
		// Without a network no task starts.
		if(commonUtil.isNetworkAvailable()) {
			new GetMyPageData(DRAG_MORE).execute();
		}
	}
	
	
	//检查程序更新，有新版本时显示提示
	class Version extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Reads the whole response body into one string, joining lines without separators, so
			// a body of "6" plus a newline becomes "6"; on an I/O error the result stays "".
			DefaultHttpClient httpClient = new DefaultHttpClient();
	 		HttpGet httpGet = new HttpGet("http://updates.example/androidAPK/app/version.txt");
	 		String version = "";
	 		try {
	 			HttpResponse httpResponse = httpClient.execute(httpGet);  
	            HttpEntity httpEntity = httpResponse.getEntity();
	            InputStream is = httpEntity.getContent();
	            
	            BufferedReader reader = new BufferedReader( new InputStreamReader( is, "utf-8" ), 8 );  
	            StringBuilder sb = new StringBuilder();  
	            String line = null;  
	            while( ( line = reader.readLine() ) != null )
	            {  
	                sb.append( line );
	            }  
	            is.close(); 
	            version = sb.toString();
	 		} catch (ClientProtocolException e) {
	 			e.printStackTrace();
	 		} catch (IOException e) {
	 			e.printStackTrace();
	 		}
			
			return version;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			//此版本是否为最新的
			int sVersion;
			try {
				// Text that does not parse, such as "", leaves the marker as it was; with
				// localVersion 5 and a server value of 6 the marker is shown, and with 6 or less
				// it is hidden.
				sVersion = Integer.parseInt(result.toString());
			} catch (NumberFormatException e) {
				//未取得版本号，不显示提示
				return;
			}
			if(MyApplication.localVersion<sVersion) {
				my_page_version_notice.setVisibility(View.VISIBLE);
			} else {
				my_page_version_notice.setVisibility(View.GONE);
			}
		}
	}
}
