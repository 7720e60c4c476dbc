/*
 * Publishes a forum thread in the background from the images listed in Bimp.drr and the text
 * passed in the start Intent. onStartCommand copies the extras into fields and calls createThread,
 * whose worker thread uploads each image, deletes the FileUtils directory and posts the thread
 * with the collected attachment ids. Each uploadFiles call makes two requests: raw file bytes go
 * to actionUrl, and the trimmed response is sent on with name, width and size to an endpoint that
 * returns an aid. A main-thread Handler turns the outcome into a toast and, on success, a
 * broadcast.
 */
package com.mp.yinhua;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.mp.yinhua.uploadimage.Bimp;
import com.mp.yinhua.uploadimage.FileUtils;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalService extends Service {

	//------------ 数据相关 -------------
	private String uploadFile = Environment.getDataDirectory()+"/data/com.mp.yinhua/temp.jpg";
	//多图上传
	private String actionUrl = "http://forum.example/misc.php?mod=uploadandroid";
	
	private String tid = "" ;
	private String formhash = "" ;
	private String posttime = "" ;
	private String fid = "" ;
	/**
	 * Arrives from the Intent with a trailing character that is dropped before posting.
	 */
	private String setCtid = "" ;
	private String name = "" ;
	private String threadprivate = "" ;
	private String write_message = "" ;
	
	private JSONParser jp = new JSONParser(this);
	/**
	 * aid holds the id from the latest registration step, while attachnew accumulates all of them;
	 * for example, aids 5 and 9 give "5,9,".
	 */
	private int aid = 0;
	private String attachment = "";
	private String attachnew = "";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// All these extras must be present, since createThread calls methods on write_message and
		// setCtid.
		formhash = intent.getStringExtra("formhash");
		posttime = intent.getStringExtra("posttime");
		fid = intent.getStringExtra("fid");
		setCtid = intent.getStringExtra("setCtid");
		name = intent.getStringExtra("name");
		threadprivate = intent.getStringExtra("threadprivate");
		write_message = intent.getStringExtra("write_message");
		attachnew = "";//每次发布只带这次上传的图片
		
		createThread();
		return START_NOT_STICKY;//发布只做一次：被系统杀掉后不再以空的 Intent 重启
	}
	
	public void createThread(){
		// Created on the main thread by onStartCommand, so handleMessage runs there and can show
		// toasts; 111 means published and 222 means failed.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 111:
					Toast.makeText(LocalService.this, "发布成功", Toast.LENGTH_SHORT).show();
					// On success the service clears the shared flag, broadcasts the new tid so
					// listeners can refresh, and stops itself; on failure it only shows a toast
					// and keeps running.
					MyApplication.toMoment = false ;
					Intent intent = new Intent();
					intent.putExtra("tid", tid);
					intent.setAction("com.mp.yinhua.main.service");
					LocalService.this.sendBroadcast(intent);
					LocalService.this.stopSelf();
					break;
				case 222:
					Toast.makeText(LocalService.this, "发布失败", Toast.LENGTH_SHORT).show();
					break;

				default:
					LocalService.this.stopSelf();
					break;
				}
			};
		};
		// A single Message is reused; each path sends it exactly once and then ends the thread.
		final Message message = new Message();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				List<String> arr1 = new ArrayList<String>();
				for(int i=0;i<Bimp.drr.size();i++){
					// Takes the file name without its folder or extension, so "/a/b/IMG_01.png"
					// gives "IMG_01", and the copy at FileUtils.SDPATH + "IMG_01.JPEG" is what
					// gets uploaded.
					String Str = Bimp.drr.get(i).substring(Bimp.drr.get(i).lastIndexOf("/") + 1, Bimp.drr.get(i).lastIndexOf("."));
					uploadFile = FileUtils.SDPATH + Str + ".JPEG";
					Bitmap myBitmap = BitmapFactory.decodeFile(uploadFile);
					String picWidth = myBitmap == null ? "0" : myBitmap.getWidth()+"";//文件不在时下面上传失败
					//上传图片
					if(!uploadFiles(Str,picWidth)){//失败则不发布
						message.what = 222 ;
						handler.sendMessage(message);
						return;
					}
					arr1.add(FileUtils.SDPATH + Str + ".JPEG");
				}
				// Reached only after every upload succeeded; an early return leaves the compressed
				// files in place.
				FileUtils.deleteDir();
				
				//发布帖子
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("formhash",formhash));
				pairs.add(new BasicNameValuePair("posttime",posttime));
				pairs.add(new BasicNameValuePair("newthfid",fid));
				pairs.add(new BasicNameValuePair("fid",fid));
				SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
				pairs.add(new BasicNameValuePair("uid",sp.getString("uid", "")));
				pairs.add(new BasicNameValuePair("username",sp.getString("username", "")));
				pairs.add(new BasicNameValuePair("threadprivate",threadprivate));
				//是否为纯图片帖子
				if(write_message.equals("")){//纯图片
					pairs.add(new BasicNameValuePair("onlyimage","1"));
					pairs.add(new BasicNameValuePair("message","上传图片"));
					pairs.add(new BasicNameValuePair("subject","上传图片"));
				}else{	
					pairs.add(new BasicNameValuePair("onlyimage","0"));
					pairs.add(new BasicNameValuePair("message",write_message));
					// The subject is the first 10 characters, so a 15-character message yields
					// characters 0 to 9.
					if(write_message.length()>10){
						pairs.add(new BasicNameValuePair("subject",write_message.substring(0,10)));
					}else{
						pairs.add(new BasicNameValuePair("subject",write_message));
					}
				}
				// Drops the last character, so "12,34," becomes "12,34"; setCtid must hold at
				// least one character.
				setCtid = setCtid.substring(0,setCtid.length()-1);
				pairs.add(new BasicNameValuePair("relatedctids_app",setCtid));
				// attachnew is sent with its trailing separator kept.
				pairs.add(new BasicNameValuePair("attachnew_app",attachnew));
				String action_url = "http://forum.example/forum.php?mod=post&appflag=1&action=newthread&topicsubmit=yes&fromapp=1&fid="+fid+"&uid="+sp.getString("uid", "");
				JSONObject json = jp.makeHttpRequest(action_url, "POST", pairs);
				String result = "";
				if (json == null) {//网络失败
					message.what = 222 ;
					handler.sendMessage(message);
					return;
				}
				try {
					JSONObject obj = json.getJSONObject("data");
					// A missing key leaves result empty, which the check below treats as failure.
					result = obj.getString("success");
					tid = obj.getString("tid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
					
				if(result.equals("1")){
					message.what = 111 ;
					handler.sendMessage(message);
				}else{
					message.what = 222 ;
					handler.sendMessage(message);
				}
				
			}
		}).start();
	}
	
	//图片上传
		private boolean uploadFiles(String fileName,String fileWidth){
			String fileSize = "";
		    String boundary = "*****";//就是边界
			try {
		        URL url = new URL(actionUrl);
		        //HttpURLConnection:使用HTTP的特殊功能的URLConnection
		        //注：URL连接的默认值是doInput为true和doOutput为false
		        HttpURLConnection con = (HttpURLConnection) url.openConnection();
		        con.setDoInput(true);//可以从URL的连接读取数据
		        con.setDoOutput(true);//可以向URL的连接输入数据
		        con.setUseCaches(false);//true使用缓存  false不使用缓存
		        con.setRequestMethod("POST");//设置请求方式为POST
		        con.setRequestProperty("Connection", "Keep-Alive");
		        con.setRequestProperty("Charset", "UTF-8");//设置字符集
		        con.setRequestProperty("enctype", "multipart/form-data;boundary="+ boundary);//编码方式 跟服务器认识
		        //DataOutputStream:允许我们写入基本的Java类型到一个流中
		        DataOutputStream ds = new DataOutputStream(con.getOutputStream());
		        //FileInputStream：从文件系统但文件获取输入字节
		        FileInputStream fStream = new FileInputStream(uploadFile);
		        
		        // Taken before streaming, while available() still reports the whole unread local
		        // file.
		        fileSize = fStream.available()+"";
		        
		        int bufferSize = 1024;
		        byte[] buffer = new byte[bufferSize];
		        int length = -1;//当此输入流没有更多数据的时候，则返回-1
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
		        while( ( ch = is.read() ) != -1 ){
		            b.append( (char)ch ); 
		        }
		        // The trimmed body of the raw upload reply becomes the attachment value of the
		        // second request.
		        attachment = b.toString().trim();
		        ds.close();
		    } catch (Exception e) {
		    	return false;
		    }
			
			/******************** 附件上传 ********************/
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("filename",fileName+".jpg"));
			pairs.add(new BasicNameValuePair("width",fileWidth));
			pairs.add(new BasicNameValuePair("filesize",fileSize));
			pairs.add(new BasicNameValuePair("attachment",attachment));
			
			SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
			// Registers the uploaded file for this uid and fid; the reply must carry an int aid.
			String insert_url = "http://forum.example/misc.php?mod=swfupload&operation=upload&type=image&inajax=yes&infloat=yes&simple=2&appflag=1&uid="+sp.getString("uid", "")+"&fid="+fid;
			
			JSONObject ob2 = jp.makeHttpRequest(insert_url, "POST", pairs);
			if (ob2 == null) {//网络失败
				return false;
			}
			try{
				// A reply without aid fails this upload, so createThread stops without posting the
				// thread.
				this.aid = ob2.getInt("aid");
				this.attachnew += aid+",";
			}catch(JSONException e){
				e.printStackTrace();
				return false;
			}
			return true;
			
        }
	
	/**
	 * Repeats createThread's upload and post steps as an AsyncTask and returns "1" on success;
	 * unlike the Handler path, its onPostExecute neither clears MyApplication.toMoment nor stops
	 * the service.
	 */
	class DoSubmit extends AsyncTask<String, String, String>{
		protected void onPreExecute() {
            super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			List<String> arr1 = new ArrayList<String>();
			//图片上传
			for(int i=0;i<Bimp.drr.size();i++){
				String Str = Bimp.drr.get(i).substring(Bimp.drr.get(i).lastIndexOf("/") + 1, Bimp.drr.get(i).lastIndexOf("."));
				uploadFile = FileUtils.SDPATH + Str + ".JPEG";
				Bitmap myBitmap = BitmapFactory.decodeFile(uploadFile);
				String picWidth = myBitmap == null ? "0" : myBitmap.getWidth()+"";//文件不在时下面上传失败
				//上传图片
				if(!uploadFiles(Str,picWidth)){//失败则不发布
					// An empty result makes onPostExecute report failure, and the compressed files
					// are not deleted.
					return "";
				}
				
				arr1.add(FileUtils.SDPATH + Str + ".JPEG");
			}
			FileUtils.deleteDir();
			
			//发布帖子
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("formhash",formhash));
			pairs.add(new BasicNameValuePair("posttime",posttime));
			pairs.add(new BasicNameValuePair("newthfid",fid));
			pairs.add(new BasicNameValuePair("fid",fid));
			SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
			pairs.add(new BasicNameValuePair("uid",sp.getString("uid", "")));
			pairs.add(new BasicNameValuePair("username",sp.getString("username", "")));
			pairs.add(new BasicNameValuePair("threadprivate",threadprivate));
			//是否为纯图片帖子
			if(write_message.equals("")){//纯图片
				pairs.add(new BasicNameValuePair("onlyimage","1"));
				pairs.add(new BasicNameValuePair("message","上传图片"));
				pairs.add(new BasicNameValuePair("subject","上传图片"));
			}else{	
				pairs.add(new BasicNameValuePair("onlyimage","0"));
				pairs.add(new BasicNameValuePair("message",write_message));
				if(write_message.length()>10){
					pairs.add(new BasicNameValuePair("subject",write_message.substring(0,10)));
				}else{
					pairs.add(new BasicNameValuePair("subject",write_message));
				}
			}
			setCtid = setCtid.substring(0,setCtid.length()-1);
			pairs.add(new BasicNameValuePair("relatedctids_app",setCtid));
			pairs.add(new BasicNameValuePair("attachnew_app",attachnew));
			
			String action_url = "http://forum.example/forum.php?mod=post&appflag=1&action=newthread&topicsubmit=yes&fromapp=1&fid="+fid+"&uid="+sp.getString("uid", "");
			JSONObject json = jp.makeHttpRequest(action_url, "POST", pairs);
			
			String result = "";
			if (json == null) {//网络失败
				return result;
			}
			try {
				JSONObject obj = json.getJSONObject("data");
				result = obj.getString("success");
				tid = obj.getString("tid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return result ;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only "1" counts as success; the broadcast carries the tid parsed in doInBackground.
			if(result.equals("1")){
				Toast.makeText(LocalService.this, "发布成功", Toast.LENGTH_SHORT).show();
				//刷新
				Intent intent = new Intent();
				intent.putExtra("tid", tid);
				intent.setAction("com.mp.yinhua.main.service");
				LocalService.this.sendBroadcast(intent);
			}else{
				Toast.makeText(LocalService.this, "发布失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
