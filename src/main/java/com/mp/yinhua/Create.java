/*
 * Lets the user create a collection with a title, a description, a private flag and an optional
 * cover image, then opens the new collection's Moment screen. onCreate starts GetHidden, which
 * stores a formhash in a field. The submit button validates the form and runs DoSubmit, which
 * posts the form with that formhash. If the server returns a ctid and a cover was picked, DoSubmit
 * then streams the cover file through uploadFiles, using the saved cookie. State lives in view
 * tags: create_image's tag marks a chosen cover, and create_private_image's tag is sent as perm.
 */
package com.mp.yinhua;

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
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.cropimage.BasePhotoCropActivity;
import com.mp.yinhua.cropimage.CropHelper;
import com.mp.yinhua.cropimage.CropParams;
import com.mp.yinhua.main.Moment;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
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

public class Create extends BasePhotoCropActivity {

	//ui
	private ImageView create_back ;
	private ImageView create_image ;
	private ImageView create_image_delete ;
	private EditText create_title ;
	private EditText create_content ;
	private TextView create_submit ;
	
	private RelativeLayout create_private ;
	private ImageView create_private_image ;
	
	//处理类
	private JSONParser jp = new JSONParser(this);
	//处理类
	private CommonUtil commonUtil = new CommonUtil(this);
	private ProgressDialog pd ;
	
	/**
	 * Stays empty until GetHidden succeeds, so a submit made earlier, or after GetHidden fails,
	 * sends an empty formhash in both the form and the cover upload URL.
	 */
	private String formhash = "" ;
	
	/**
	 * uploadFiles streams whatever bytes this file holds at submit time as the cover image.
	 */
	private String uploadFile = Environment.getExternalStorageDirectory()+"/crop_cache_file.jpg";
	
	/**
	 * Handed to the crop base class through getCropParams; its uri is both the camera output
	 * target and the source that onPhotoCropped decodes.
	 */
	CropParams mCropParams = new CropParams();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create);
		initAttr();
		// GetHidden is started only here, so without a network at launch the formhash is never
		// fetched while this screen is open.
		if(this.commonUtil.isNetworkAvailable()){
			GetHidden gh = new GetHidden();
			gh.execute();
		}
		
	}
	private void initAttr(){
		create_back = (ImageView)findViewById(R.id.create_back);
		create_image = (ImageView)findViewById(R.id.create_image);
		create_image_delete = (ImageView)findViewById(R.id.create_image_delete);
		create_title = (EditText)findViewById(R.id.create_title);
		create_content = (EditText)findViewById(R.id.create_content);
		create_submit = (TextView)findViewById(R.id.create_submit);
		create_private = (RelativeLayout)findViewById(R.id.create_private);
		create_private_image = (ImageView)findViewById(R.id.create_private_image);
		// Tags act as string flags read later: the private tag "0" or "1" is posted as perm, and
		// an image tag of "1" makes DoSubmit upload the cover.
		create_private_image.setTag("0");
		create_image.setTag("0");//"1"：本次选了封面图
		
		create_image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showUploadDialog();
			}
		});
		
		create_image_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Restores the placeholder and a transparent overlay; tag "0" keeps DoSubmit from
				// uploading, though the cached crop file itself stays on disk.
				create_image.setScaleType(ImageView.ScaleType.CENTER);
				create_image.setImageResource(R.drawable.add_pic);
				create_image_delete.setBackgroundColor(Color.parseColor("#00000000"));
				create_image.setTag("0");
			}
		});
		
		create_private.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Toggles between "0" and "1", with the icon following the tag so the shown state
				// matches the perm value that is submitted.
				if(create_private_image.getTag().toString().equals("0")){
					create_private_image.setTag("1");
					create_private_image.setImageResource(R.drawable.do_yes);
				}else{
					create_private_image.setTag("0");
					create_private_image.setImageResource(R.drawable.do_no);
				}
			}
		});
		
		create_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// With no network the click does nothing, not even a toast.
				if(commonUtil.isNetworkAvailable()){
					if(volidate()){
						DoSubmit ds = new DoSubmit();
						ds.execute();
					}
				}
			}
		});
		
		create_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Create.this.finish();
			}
		});
	}
	/**
	 * 验证
	 * @return
	 */
	private boolean volidate(){
		// Title is checked before description, so only the first empty field is reported;
		// whitespace-only text passes because only an exact empty string is rejected.
		boolean r = false ;
		if(create_title.getText().toString().equals("")){
			Toast.makeText(Create.this, "名称不能为空", Toast.LENGTH_SHORT).show();
		}else if(create_content.getText().toString().equals("")){
			Toast.makeText(Create.this, "介绍不能为空", Toast.LENGTH_SHORT).show();
		}else{
			r = true ;
		}
		return r ;
	}
	
	private void showUploadDialog(){
		View convertView=LayoutInflater.from(this).inflate(R.layout.upload_userphoto_menu, null);
		final PopupWindow pop = new PopupWindow(convertView,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);  
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.showAtLocation(convertView, Gravity.BOTTOM, 0, 0);
		
		TextView native_image = (TextView)convertView.findViewById(R.id.native_image);
		TextView photo_image = (TextView)convertView.findViewById(R.id.photo_image);
		TextView cancel_image = (TextView)convertView.findViewById(R.id.cancel_image);
		TextView image_menu_title = (TextView)convertView.findViewById(R.id.image_menu_title);
		image_menu_title.setVisibility(View.VISIBLE);
		image_menu_title.setText("封面图上传");
		
		//相机
		photo_image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each menu button acts only while the popup is showing and then dismisses it;
				// otherwise it re-shows the popup below the tapped view.
				if (pop.isShowing()) {
					// The camera writes its picture to mCropParams.uri, the same uri that
					// onPhotoCropped later decodes.
					Intent intent = CropHelper.buildCaptureIntent(mCropParams.uri);
					startActivityForResult(intent, 128);
					pop.dismiss();
	            } else {
	                pop.showAsDropDown(v);
	            }
			}
		});
		
		//本地图库
		native_image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					Intent intent = CropHelper.buildCropFromGalleryIntent(mCropParams);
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
	
	
	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}
	@Override
	public void onPhotoCropped(Uri uri) {
		// Decodes from mCropParams.uri rather than the uri argument; the half-transparent black
		// overlay reveals the delete button, and tag "1" marks a cover for upload.
		create_image.setImageBitmap(CropHelper.decodeUriAsBitmap(this, mCropParams.uri));
		create_image_delete.setBackgroundColor(Color.parseColor("#80000000"));
		create_image.setTag("1");
	}
	@Override
	public void onCropCancel() {
		
	}
	@Override
	public void onCropFailed(String message) {

	}
	
	/****************************** 执行方法  **************************************/
	//提交
	class DoSubmit extends AsyncTask<String, String, String>{
		/**
		 * Runs on the UI thread; pd is kept in the field so onPostExecute can dismiss it.
		 */
		protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(Create.this);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("数据提交中...");
            pd.show();
		}
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("formhash",formhash));
			pairs.add(new BasicNameValuePair("title",create_title.getText().toString()));
			pairs.add(new BasicNameValuePair("desc",create_content.getText().toString()));
			pairs.add(new BasicNameValuePair("perm",create_private_image.getTag().toString()));
			pairs.add(new BasicNameValuePair("collectionsubmit","1"));
			pairs.add(new BasicNameValuePair("submitcollection","1"));
			String url = "http://forum.example/forum.php?mod=collection&action=edit&op=add&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", pairs);
			String ctid = "";
			// An empty ctid is the failure signal that onPostExecute checks.
			if (json == null) {//网络失败：创建失败
				return ctid;
			}
			try {
				JSONObject obj = json.getJSONObject("data");
				// Only a result of "1" yields a ctid; any other result or a missing key leaves
				// ctid empty, which counts as failure.
				if(obj.getString("result").equals("1")){
					ctid = obj.getString("ctid");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The cover goes up only after the collection exists, because its URL needs the new
			// ctid; uploadFiles swallows its own errors, so a failed cover still reports success.
			if(!ctid.equals("") && create_image.getTag().toString().equals("1")){
				uploadFiles(ctid);
			}
			return ctid ;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			// Sets the shared refresh flag, opens Moment with the new ctid and closes this screen;
			// on failure the form stays filled so the user can retry.
			if(!result.equals("")){
				//刷新
				MyApplication.collectRefere = true ;
				Toast.makeText(Create.this, "创建成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(Create.this,Moment.class);
				intent.putExtra("ctid", result);
				startActivity(intent);
				Create.this.finish();
			}else{
				Toast.makeText(Create.this, "创建失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	// 获取 formhash
	class GetHidden extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			String url = "http://forum.example/forum.php?mod=collection&action=edit&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", pairs);
			if (json == null) {//网络失败
				return null;
			}
			try {
				JSONObject obj = json.getJSONObject("data");
				// Written from the background thread and read later by DoSubmit; a missing key
				// leaves formhash unchanged.
				formhash = obj.getString("formhash");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	//图片上传
	private void uploadFiles(String ctid) {
        try {
            String boundary = "*****";
            // formhash and ctid travel in the query string, while the body carries only the raw
            // file bytes.
            URL url = new URL("http://forum.example/misc.php?mod=uploadandroid_collection&formhash="+formhash+"&target=collection&ctid="+ctid+"&type=banner");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("enctype", "multipart/form-data;boundary="+ boundary);
            // The session cookie from cookie.txt goes with the upload; an empty string is sent if
            // that file cannot be read.
            con.setRequestProperty("Cookie", getCookie());
            DataOutputStream ds = new DataOutputStream(con.getOutputStream());
            
            FileInputStream fStream = new FileInputStream(uploadFile);
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int length = -1;
            // 每次读文件,读文件的缓冲
            while ((length = fStream.read(buffer)) != -1) {
                // 将文件的数据写入到DataOutputStream中
                ds.write(buffer, 0, length);
            }
            fStream.close();
            ds.flush();
            
            //取得Response内容
            InputStream is = con.getInputStream(); 
            int ch; 
            StringBuffer b =new StringBuffer(); 
            // The response is read to the end but discarded, so the server's answer has no effect
            // on the caller.
            while( ( ch = is.read() ) != -1 ){
                b.append( (char)ch ); 
            }
            ds.close();
        }catch(Exception e){}
    }
	
	/**
     * 初始化和获取cookie信息
     * @return
     */
    private String getCookie(){
    	try {
			// Reads cookie.txt from the app's private files; any read failure falls through to the
			// empty string below.
			InputStream fInput = openFileInput("cookie.txt");
			return readInputStream(fInput);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  
		return "";
	}
    private String readInputStream(InputStream is) throws IOException {  
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();  
    	byte[] buff = new byte[1024]; // buff用于存放循环读取的临时数据  
    	  
    	int len = 0;  
    	// Appends chunks until read returns 0 or -1; toString decodes the bytes with the platform
    	// default charset.
    	while ((len = is.read(buff)) > 0) {  
    		bos.write(buff, 0, len);
    	}  
    	bos.flush(); // 将缓存的数据全部写出到输出流中  
    	is.close();
    	bos.close();  
    	return bos.toString();
	}
    
    public void onResume() {
		super.onResume();
		// Reports this screen to the Umeng analytics session, paired with the onPause call below.
		MobclickAgent.onResume(Create.this);
	}

	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(Create.this);
	}
}
