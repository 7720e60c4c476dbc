/*
 * Hosts five child activities as swipeable pages inside one ViewPager. A LocalActivityManager
 * starts each child, and the child's decor view becomes a pager page; this activity's resume,
 * pause, stop and destroy calls are passed on to the children. On create it opens on the third
 * page and fetches the user's space background image, which is blurred and shown under a dark
 * filter as the screen backdrop. Each resume fetches the unread notice count for the "B" and "C"
 * pages. Results from launched screens are routed by request code or result code to the child that
 * owns them, looked up by its string id.
 */
package com.mp.yinhua;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.mp.yinhua.fragment.AddCollection;
import com.mp.yinhua.fragment.CollectionList;
import com.mp.yinhua.fragment.MomentList;
import com.mp.yinhua.fragment.My;
import com.mp.yinhua.fragment.Set;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexTab extends Activity {
	
	/**
	 * Time of the last back press that showed the exit prompt; starting at zero makes the first
	 * press always prompt, since the elapsed time is far above 2000.
	 */
	private long m_exitTime = 0;
	/**
	 * Its string ids "A" to "E" are the only handle later code uses to reach each child page.
	 */
	private LocalActivityManager manager = null;
	private ViewPager index_viewpager = null;
	private List<View> listViews;
	private CommonUtil commonUtil;
	private ImageView index_image;
	private JSONParser jp;
	/**
	 * Full background image URL, filled by GetMyMoment; it stays empty until that request parses,
	 * and the 333 result reloads from whatever value it holds then.
	 */
	private String spacebgimage = "";
	private ImageLoader imageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		
		initAttr();
		
		imageLoader = ImageLoader.getInstance();
		
		index_viewpager = (ViewPager)findViewById(R.id.index_viewpager);
		listViews = new ArrayList<View>();
		
		// dispatchCreate has to run before the startActivity calls below, so the children start
		// inside a created host and receive the saved state.
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);
		
		// Page order follows insertion order: index 0 is "A" and index 4 is "E".
		Intent s =  new Intent(this,Set.class);
		listViews.add(getView("A", s));
		
		Intent m =  new Intent(this,My.class);
		listViews.add(getView("B", m));
		
		Intent v =  new Intent(this,MomentList.class);
		listViews.add(getView("C", v));
		
		Intent c = new Intent(this,CollectionList.class);
		listViews.add(getView("D", c));
		
		Intent a = new Intent(this,AddCollection.class);
		listViews.add(getView("E", a));
		
		index_viewpager.setAdapter(new MyPageAdapter(listViews));
		// Index 2 is the MomentList page "C", so the pager opens in the middle with two pages on
		// either side.
		index_viewpager.setCurrentItem(2);
		index_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		// Runs once per creation, while GetNotice runs on every resume, so returning from other
		// screens does not refetch the background.
		new GetMyMoment().execute();
	}
	
	private void initAttr(){
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		index_image = (ImageView)findViewById(R.id.index_image);
		// The alpha byte 0x60 is 96 of 255, about 38 percent opaque black drawn over whatever
		// bitmap is set.
		index_image.setColorFilter(Color.parseColor("#60000000"));//给背景图片加一层半透明暗色
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		manager.dispatchResume();//各页跟着本页恢复、暂停、停止、销毁
		
		// Offline, no request is made, and the pages keep the counts they already show.
		if(commonUtil.isNetworkAvailable()){
			new GetNotice().execute();
		}
		
		
		
		MobclickAgent.onResume(this);
	}
	
	@SuppressWarnings("static-access")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request-code switch and the result-code switch below are independent, so one result
		// can pass through both; request 1 hands the "result" extra to the "E" AddCollection page.
		switch (requestCode) {
			case 1:
				if(resultCode==this.RESULT_OK){
					Bundle ext = data.getExtras();
		        	String result = ext.getString("result");
		        	if(result!=null){
		        		Activity add = manager.getActivity("E");
		        		if(add!=null){
		        			if(add instanceof AddCollection){
		        				((AddCollection)add).invisibleOnScreen(result);
		        			}
		        		}
		        	}
				}
			break;
		}

		
		// Keys on custom result codes set by the returning screen: 111 goes to the collection page
		// "D", 222 to the moment page "C", and 333 to the "B" page plus a background reload.
		switch (resultCode) {
			case 111:
				//收藏列表
				Activity collection = manager.getActivity("D");
				String is_delete = ""; //是否删除了收藏
				if(data != null && data.getStringExtra("delete") != null){
					// Only the presence of the "delete" extra matters; its value is ignored and
					// becomes the flag "1".
					is_delete = "1";
				}
				
				String collection_title = ""; //收藏标题
				if(data != null && data.getStringExtra("title") != null){
					collection_title = data.getStringExtra("title");
				}
				
				if(collection != null ){
					if(collection instanceof CollectionList){
						((CollectionList)collection).invisibleOnScreen(is_delete,collection_title);
					}
				}
				break;
			case 222:
				//动态列表
				String json = "";
				String moment_delete = "";
				// The JSON extra wins over the delete flag: when both are present, json is filled
				// and moment_delete stays empty.
				if(data!=null){
					if(data.getStringExtra("jsonObject")!=null){
						json = data.getStringExtra("jsonObject");
					}else if(data.getStringExtra("delete")!=null){
						moment_delete = "1";
					}
				}
				Activity moment = manager.getActivity("C");
				if(moment!=null){
					if(moment instanceof MomentList){
						((MomentList)moment).invisibleOnScreen(json,moment_delete);
					}
				}
				break;
			case 333:
				//我
				if(data!=null){
					String userInfo = data.getStringExtra("intro");
					Activity my = manager.getActivity("B");
					if(my!=null){
						if(my instanceof My){
							((My)my).invisibleOnScreen(userInfo);
						}
					}
					//背景虚化
					imageLoader.loadImage(spacebgimage,new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String arg0, View arg1) {
							
						}
						
						@Override
						public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
							index_image.setImageResource(R.drawable.welcome_bg);
						}
						
						@Override
						public void onLoadingComplete(String arg0, View arg1, Bitmap bmp) {
							index_image.setImageBitmap(commonUtil.fastblur(bmp, 6));
						}
						
						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
						}
					});
				}
				break;
		}
	}
	
	
	/**
	 * Starts the child under the given id and returns its window's decor view as a pager page; the
	 * same id is what manager.getActivity takes later.
	 */
	private View getView(String id,Intent s){
		return manager.startActivity(id, s).getDecorView();
	}
	
	class GetMyMoment extends AsyncTask<String,String,String>{
		/**
		 * Becomes false only when no JSON comes back; a JSON parse error leaves it true.
		 */
		private boolean Net = true;

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "home.php?mod=space&do=thread&view=me&from=space&v=2&appflag=1&page=";
			JSONObject json = jp.makeHttpRequest(url, "GET", para);
			if (json == null){
				Net = false;
			}else {
				try{
					JSONObject child = json.getJSONObject("data");
					// The server value is appended to SERVER_IP, so it is used as a path on that
					// server.
					spacebgimage = CommonUtil.SERVER_IP + child.getString("spacebgimage");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(Net){
				imageLoader.loadImage(spacebgimage,new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						
					}
					
					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
						index_image.setImageResource(R.drawable.welcome_bg);
					}
					
					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap bmp) {
						// This first load uses blur, while the 333 reload uses fastblur with
						// radius 6.
						index_image.setImageBitmap(commonUtil.blur(bmp));
					}
					
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
					}
				});
			}else{
				// Reached only when the request returned no JSON.
				commonUtil.nonet();
			}
		}
		
	}
	
	class GetNotice extends AsyncTask<String,String,String>{
		
		private boolean Net = true;
		
		/**
		 * Stays empty when the request or the parse fails.
		 */
		private String noticeCount = "";//消息通知的条数
		
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "api/appxq/myprompt.php?op=getcountnew&v=2";
			JSONObject json = jp.makeHttpRequest(url, "GET", para);
			if (json == null){
				Net = false;
			}else {
				try {
					JSONObject count = json.getJSONObject("data");
					noticeCount = count.getString("countnewnotice");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				// "B" always receives the count, even "" or "0", while "C" only receives non-empty
				// values other than "0"; for example "3" reaches both pages, but "0" reaches only
				// "B".
				Activity my = manager.getActivity("B");
				if(my!=null){
					if(my instanceof My){
						((My)my).MyNoticeVisible(noticeCount);
					}
				}
				
				if(!(noticeCount.equals("")) && !(noticeCount.equals("0")) ){
					//显示动态首页
					Activity moment = manager.getActivity("C");
					if(moment!=null){
						if(moment instanceof MomentList){
							((MomentList)moment).MyNoticeVisible(noticeCount);
						}
					}
				}
			}else{
				commonUtil.nonet();
			}
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean dispatch = false;
		if((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)){
			// A second press within 2000 ms finishes the activity; a press 1500 ms after the
			// prompt exits, while one 2500 ms after prompts again and restarts the timer.
			if((System.currentTimeMillis()-m_exitTime) > 2000){
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                m_exitTime = System.currentTimeMillis();
            }else {
                finish();
            }
			// Both back branches consume the event, so the default back handling never runs.
			dispatch = true;
		}else {
			dispatch = super.dispatchKeyEvent(event);
		}
		
		
		return dispatch;
	}
	
	
	/**
	 * Adapter over a fixed list of views; the same view objects are added and removed, so a page
	 * is reattached rather than rebuilt when it scrolls back in.
	 */
	private class MyPageAdapter extends PagerAdapter{
		
		private List<View> list;
		
		private MyPageAdapter(List<View> list){
			this.list = list;
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object arg2) {
			ViewPager pViewPager = ((ViewPager) view);
			// Removes list.get(position) rather than arg2; they are the same object, because
			// instantiateItem returns the view itself.
			pViewPager.removeView(list.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object instantiateItem(View view, int position) {
			ViewPager pViewPager = ((ViewPager) view);
			pViewPager.addView(list.get(position));
			return list.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Holds because instantiateItem returns the page view itself as its key object.
			return view == (object);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}
		
	}
	
	public void onPause() {
	    super.onPause();
	    // isFinishing tells the children whether they are finishing along with this activity.
	    manager.dispatchPause(isFinishing());
	    MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		manager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		manager.dispatchDestroy(isFinishing());
	}

}
