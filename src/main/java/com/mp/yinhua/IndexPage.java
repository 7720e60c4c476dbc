/*
 * Runs the app's main tab screen: four activity tabs (IndexPageMain, IndexFind, MyNotice, IndexMy)
 * sit behind a custom bottom bar, plus a post button that opens CreateMoment for a result. On
 * creation, if the network is up, two background tasks fetch the unread notice count and the
 * latest server version, then show a red dot or an update popup. onResume sends users with no
 * saved uid to Welcome and re-queries notices while the dot is hidden. Every tab switch pairs
 * tabHost.setCurrentTab(n) with DoSelect(n), so the bar's highlight follows the shown tab.
 */
package com.mp.yinhua;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.fragment.CreateMoment;
import com.mp.yinhua.fragment.MyNotice;
import com.mp.yinhua.page.IndexFind;
import com.mp.yinhua.page.IndexMy;
import com.mp.yinhua.page.IndexPageMain;
import com.mp.yinhua.service.UpdateService;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexPage extends TabActivity {
	private RelativeLayout index_page_shouye,index_page_find,index_page_my;
	private RelativeLayout index_page_post,index_page_notice;
	private ImageView index_page_shouye_image,index_page_my_image;
	private ImageView index_page_find_image,index_page_notice_image,index_page_notice_new;
	private TextView index_page_shouye_text,index_page_my_text;
	private TextView index_page_find_text,index_page_notice_text;
	private TabHost tabHost;
	/**
	 * Time of the last back press in milliseconds. Starting at 0 makes the first press always show
	 * the toast, since the current time minus 0 is far above 2000.
	 */
	private long m_exitTime = 0;
	private JSONParser jp;
	/**
	 * Server version number parsed in GetVersion. It stays -1 until a numeric answer arrives.
	 */
	private int sVersion = -1;
	private CommonUtil commonUtil;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_page);
		// initAttr has to run before the network check, because it creates commonUtil.
		initAttr();
		// The tasks run only if the network is available at creation. Otherwise nothing is fetched
		// here.
		if(commonUtil.isNetworkAvailable()){
			new GetNotice().execute();
			new GetVersion().execute();
		}
		
	}
	
	
	private void initAttr(){
		// commonUtil and jp are created here and used later by both AsyncTasks and by onResume.
		commonUtil=new CommonUtil(IndexPage.this);
		jp=new JSONParser(IndexPage.this);
		tabHost = getTabHost();
		index_page_shouye=(RelativeLayout) findViewById(R.id.index_page_shouye);
		index_page_find=(RelativeLayout) findViewById(R.id.index_page_find);
		index_page_post=(RelativeLayout) findViewById(R.id.index_page_post);
		// It starts as "0" and is set to "1" in onActivityResult when the post screen returns
		// result code 333.
		index_page_post.setTag("0");
		index_page_notice=(RelativeLayout) findViewById(R.id.index_page_notice);
		index_page_my=(RelativeLayout) findViewById(R.id.index_page_my);
		index_page_shouye_image=(ImageView) findViewById(R.id.index_page_shouye_image);
		index_page_find_image=(ImageView) findViewById(R.id.index_page_find_image);
		index_page_notice_image=(ImageView) findViewById(R.id.index_page_notice_image);
		index_page_notice_new=(ImageView) findViewById(R.id.index_page_notice_new);
		index_page_my_image=(ImageView) findViewById(R.id.index_page_my_image);
		index_page_shouye_text=(TextView) findViewById(R.id.index_page_shouye_text);
		index_page_find_text=(TextView) findViewById(R.id.index_page_find_text);
		index_page_notice_text=(TextView) findViewById(R.id.index_page_notice_text);
		index_page_my_text=(TextView) findViewById(R.id.index_page_my_text);
		
		// Each bar item gets its own listener instance. All of them dispatch on the clicked view's
		// id.
		index_page_shouye.setOnClickListener(new DoClickListener());
		index_page_find.setOnClickListener(new DoClickListener());
		index_page_post.setOnClickListener(new DoClickListener());
		index_page_notice.setOnClickListener(new DoClickListener());
		index_page_my.setOnClickListener(new DoClickListener());
		
		Intent intent1=new Intent(IndexPage.this,IndexPageMain.class);
		Intent intent2=new Intent(IndexPage.this,IndexFind.class);
		Intent intent3=new Intent(IndexPage.this,MyNotice.class);
		Intent intent4=new Intent(IndexPage.this,IndexMy.class);
        // Tabs are added in order, so indexes 0 to 3 are A to D, the same indexes DoSelect uses.
        // The indicators are empty because switching is driven by the RelativeLayout click
        // handlers.
        tabHost.addTab (tabHost.newTabSpec ("A").setContent(intent1).setIndicator(""));
        tabHost.addTab (tabHost.newTabSpec ("B").setContent(intent2).setIndicator(""));
        tabHost.addTab (tabHost.newTabSpec ("C").setContent(intent3).setIndicator(""));
        tabHost.addTab (tabHost.newTabSpec ("D").setContent(intent4).setIndicator(""));
     

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//判断是否登录
		SharedPreferences spf=getSharedPreferences("userinfo",MODE_PRIVATE);
		// A missing key yields the default "", which counts as not logged in: Welcome is started
		// and this activity finishes.
		String uid=spf.getString("uid", "");
		if(uid.equals("")){
			Intent intent=new Intent(IndexPage.this,Welcome.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
		}
		//已读通知
		if(index_page_notice_new.getVisibility()==View.GONE){
			if(commonUtil.isNetworkAvailable()){
				new GetNotice().execute();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the result code is checked, though the request code is also 333. A post from
		// CreateMoment returns the user to the home tab and highlights it.
		if(333==resultCode){
			index_page_post.setTag("1");
			tabHost.setCurrentTab(0);
			DoSelect(0);
		}
	}
	
	/**
	 * i is a tab index from 0 to 3, and other values change nothing. Each case gives the chosen
	 * item its "2" icon and white text, and the others their "1" icon and gray_999 text.
	 */
	private void DoSelect(int i){
		switch (i) {
		case 0:
			index_page_shouye_image.setImageResource(R.drawable.index12);
			index_page_find_image.setImageResource(R.drawable.index21);
			index_page_notice_image.setImageResource(R.drawable.index41);
			index_page_my_image.setImageResource(R.drawable.index51);
			index_page_shouye_text.setTextColor(getResources().getColor(
					R.color.white));
			index_page_find_text.setTextColor(getResources().getColor(
					R.color.gray_999));
			index_page_notice_text.setTextColor(getResources().getColor(
					R.color.gray_999));
			index_page_my_text.setTextColor(getResources().getColor(
					R.color.gray_999));
			break;
		case 1:
			index_page_shouye_image.setImageResource(R.drawable.index11);
			index_page_find_image.setImageResource(R.drawable.index22);
			index_page_notice_image.setImageResource(R.drawable.index41);
			index_page_my_image.setImageResource(R.drawable.index51);
			index_page_shouye_text.setTextColor(getResources().getColor(
					R.color.gray_999));
			index_page_find_text.setTextColor(getResources().getColor(
					R.color.white));
			index_page_notice_text.setTextColor(getResources().getColor(
					R.color.gray_999));
			index_page_my_text.setTextColor(getResources().getColor(
					R.color.gray_999));
			break;
		case 2:
			// Opening the notice tab clears the unread dot. Only GetNotice makes it visible again.
			if(index_page_notice_new.getVisibility()==View.VISIBLE){
				index_page_notice_new.setVisibility(View.GONE);
			}
			index_page_shouye_image.setImageResource(R.drawable.index11);
			index_page_find_image.setImageResource(R.drawable.index21);
			index_page_notice_image.setImageResource(R.drawable.index42);
			index_page_my_image.setImageResource(R.drawable.index51);
			index_page_shouye_text.setTextColor(getResources().getColor(
					R.color.gray_999));
			index_page_find_text.setTextColor(getResources().getColor(
					R.color.gray_999));
			index_page_notice_text.setTextColor(getResources().getColor(
					R.color.white));
			index_page_my_text.setTextColor(getResources().getColor(
					R.color.gray_999));
			break;
		case 3:
			index_page_shouye_image.setImageResource(R.drawable.index11);
			index_page_find_image.setImageResource(R.drawable.index21);
			index_page_notice_image.setImageResource(R.drawable.index41);
			index_page_my_image.setImageResource(R.drawable.index52);
			index_page_shouye_text.setTextColor(getResources().getColor(
					R.color.gray_999));
			index_page_find_text.setTextColor(getResources().getColor(
					R.color.gray_999));
			index_page_notice_text.setTextColor(getResources().getColor(
					R.color.gray_999));
			index_page_my_text.setTextColor(getResources().getColor(
					R.color.white));
			break;


		}
	}
	
	
	//检测最新版本
		class GetVersion extends AsyncTask<String, String, String> {
			/**
			 * Set to false only when the request returns null, meaning no response.
			 */
			boolean Net = true;
			@Override
			protected String doInBackground(String... arg0) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String appUrl=CommonUtil.SERVER_IP+"api/appversion/android.php?appflag=1";
				JSONObject json = jp.makeHttpRequest(appUrl, "GET", params);
				String newVersion=null;
				if (json == null) {
					Net = false;
				} else {
					// With a response, newVersion starts as "" instead of null, so onPostExecute
					// can always call matches on it. If data.version is missing, the exception
					// leaves it "".
					newVersion="";
					try {
						newVersion = json.getJSONObject("data").getString("version");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return newVersion;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (Net) {
					// Only all-digit strings are parsed. For example, "12" becomes 12 and is
					// compared with MyApplication.localVersion: with a local 11, the popup shows.
					// Values like "1.2" or "" are skipped.
					boolean rn = result.matches("[0-9]+");
					if(rn){
						sVersion=Integer.parseInt(result);
						if(MyApplication.localVersion<sVersion){
							showUpdateApkPop();
						}
					}
				} else {
					// A null response shows the no-network message instead.
					commonUtil.nonet();
				}
			}
		}
		
		
	//获得通知
		class GetNotice extends AsyncTask<String, String, String> {
			private boolean Net=true;
			/**
			 * Stays "" when the request fails or the data.countnewnotice key is missing.
			 */
			private String noticeCount="";
			@Override
			protected String doInBackground(String... arg0) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String url = CommonUtil.SERVER_IP+"api/appxq/myprompt.php?op=getcountnew&v=2";
				JSONObject json = jp.makeHttpRequest(url, "GET", params);
				if (json == null) {
					Net = false;
				} else {
					try {
						noticeCount=json.getJSONObject("data").getString("countnewnotice");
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
					// The dot appears for any count other than "" or "0", e.g. "3". This task
					// never hides it.
					if(!noticeCount.equals("")&&!noticeCount.equals("0")){
						index_page_notice_new.setVisibility(View.VISIBLE);
					}
				} else {
					commonUtil.nonet();
				}
			}
		}
	
	    /**
		 * 显示App有新版本后的提示框
		 */
		private void showUpdateApkPop() {
			final View view = LayoutInflater.from(IndexPage.this).inflate(
					R.layout.back_pop, null);
			// A full-screen popup. Focusable plus outside-touchable with a background drawable
			// lets touches outside it dismiss it.
			final PopupWindow pop = new PopupWindow(view,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
			pop.setAnimationStyle(R.style.pop_anim);
			pop.setFocusable(true);
			pop.setOutsideTouchable(true);
			pop.setBackgroundDrawable(new BitmapDrawable());
			pop.showAsDropDown(view);// 相对某个控件位置
			RelativeLayout back_outside = (RelativeLayout) view
					.findViewById(R.id.back_outside);
			TextView back_content = (TextView) view
					.findViewById(R.id.back_content);
			TextView back_cancel = (TextView) view.findViewById(R.id.back_cancel);
			TextView back_ok = (TextView) view.findViewById(R.id.back_ok);
			back_content.setText("发现新版本,建议(在连接wifi的情况下)立即更新使用.");
			back_ok.setText("更新");
			back_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MyApplication.ShowToast(IndexPage.this, "已转至后台下载");
					// The app name goes to UpdateService as the "app_name" extra along with an
					// explicit action. The popup closes once the service is started.
					Intent updateIntent = new Intent(IndexPage.this,
							UpdateService.class);
					updateIntent.putExtra("app_name", getResources().getString(
							R.string.app_name));
					updateIntent.setAction("com.mp.yinhua.service.UpdateService");
					startService(updateIntent);
					pop.dismiss();
				}
			});
			back_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					pop.dismiss();
				}
			});
			// Tapping the area around the dialog content dismisses the popup.
			back_outside.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					pop.dismiss();
				}
			});
			// This empty handler makes the message clickable, so a tap on it is consumed there
			// rather than reaching back_outside's dismiss handler.
			back_content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

				}
			});

		}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only a back key down is handled; key ups and other keys go to super. A first press shows
		// the toast and records the time. A second press within 2000 ms finishes, and a later one
		// shows the toast again. Returning true stops the default back handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// 判断两次按键时间差
			if ((System.currentTimeMillis() - m_exitTime) > 2000) {
				Toast.makeText(IndexPage.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				m_exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	
	class DoClickListener implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {
			// The four tab items each switch the tab and call DoSelect with the same index. The
			// post item opens CreateMoment with request code 333 and leaves the current tab
			// unchanged.
			switch (arg0.getId()) {
			case R.id.index_page_shouye:
                tabHost.setCurrentTab(0);  
                DoSelect(0);
				break;
			case R.id.index_page_find:
				tabHost.setCurrentTab(1);
				DoSelect(1);
				break;
			case R.id.index_page_post:
				Intent intent=new Intent(IndexPage.this,CreateMoment.class);
				startActivityForResult(intent, 333);
				break;
			case R.id.index_page_notice:
				tabHost.setCurrentTab(2); 
				DoSelect(2);
				break;
			case R.id.index_page_my:
				tabHost.setCurrentTab(3); 
				DoSelect(3);
				break;
			}
		}
		
	}

}
