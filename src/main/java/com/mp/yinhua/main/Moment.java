/*
 * Shows one collection, chosen by the "ctid" intent extra, as a banner header over a paged list of
 * posts, with a slide-in side menu whose actions depend on whether the user is founder, member or
 * neither. GetMomentData loads a page: a refresh fills the collection fields, redraws the header
 * and menu, and replaces the list, while load-more appends to it. GetCodeData fetches the invite
 * code and draws it as a QR bitmap in the menu. Other screens report likes, comments, deletions
 * and new posts through static fields on MyApplication, which onResume applies to the shared
 * static MomentAdapter.mList and then resets. A broadcast writes a tid into the first list item.
 */
package com.mp.yinhua.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mp.yinhua.R;
import com.mp.yinhua.SharePopup;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListViewNoRefresh;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Moment extends Activity implements DragListViewNoRefresh.OnRefreshLoadingMoreListener{
	private TextView moment_title,moment_right_code;
	private ImageView moment_back,moment_image,moment_more,moment_write,moment_right_codeimage;
	private RelativeLayout moment_pro,moment_right_layout,moment_right_person,moment_right_request,moment_right_do_back,moment_right_controll;
	private DragListViewNoRefresh moment_listview;
	private TextView moment_add,moment_header_title,moment_header_count,moment_header_message;
	private String noticeid = "",noticetype = "";
		
	/**
	 * Passed to GetMomentData to choose between reloading from page 1 (DRAG_INDEX) and appending
	 * the next page (DRAG_MORE).
	 */
	private int DRAG_INDEX = 1, DRAG_MORE = 2;
	/**
	 * Set to 1 on a refresh and incremented before each load-more request, so the first load-more
	 * asks for page 2.
	 */
	private int page = 1;
	
	public static JSONArray likesArray2 = null;
	public static boolean arrayChange = false;
	private MyBroadcastReceiver myBroadcastReceiver;
	
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	private MomentAdapter momentAdapter;
	
	/**
	 * Filled from the response's "data" object on every GetMomentData page, load-more included;
	 * initFounderData compares isfounder and ismycollection with "1", and the empty defaults keep
	 * those equals calls from throwing before the first load.
	 */
	private String formhash = "", ctid = "",name = "",banner = "",threadnum = "",follownum = "",isfollowed = "",desc = "",perm = "",ismycollection = "",isfounder = "",permiteditthread = "";
	
	/**
	 * The bitmap is 400 by 400, so createQRImage builds a 160000-entry pixel array.
	 */
	private int QR_WIDTH = 400, QR_HEIGHT = 400;
	
	/**
	 * Makes sure MyApplication.writeMap is prepended only when the adapter is first created, not
	 * on later refreshes.
	 */
	private boolean firstMoment = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moment);
		initAttr();
		// Both requests start only when the network is available; offline, the header stays empty
		// and no adapter is set.
		if(commonUtil.isNetworkAvailable()){
			new GetMomentData(DRAG_INDEX).execute();
			new GetCodeData().execute();
		}
		// Listens for the app's custom service action; onDestroy unregisters it, so each instance
		// registers exactly once.
		myBroadcastReceiver = new MyBroadcastReceiver();
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.mp.yinhua.main.service");
    	registerReceiver(myBroadcastReceiver,filter);
	}
	
	private void initAttr(){
		// ctid goes into every request URL; noticetype is read only when noticeid is present,
		// otherwise both keep their "" defaults.
		ctid = getIntent().getStringExtra("ctid");
		if(getIntent().getStringExtra("noticeid") != null){
			noticeid = getIntent().getStringExtra("noticeid");
			noticetype = getIntent().getStringExtra("noticetype");
		}
		moment_title = (TextView) findViewById(R.id.moment_title);
		moment_back = (ImageView) findViewById(R.id.moment_back);
		moment_pro = (RelativeLayout) findViewById(R.id.moment_pro);
		moment_image = (ImageView) findViewById(R.id.moment_image);
		moment_listview = (DragListViewNoRefresh) findViewById(R.id.moment_listview);
		// The list calls this activity's onLoadMore when the user reaches the end.
		moment_listview.setOnRefreshListener(this);
		moment_more = (ImageView) findViewById(R.id.moment_more);
		moment_add = (TextView) findViewById(R.id.moment_add);
		moment_right_layout = (RelativeLayout) findViewById(R.id.moment_right_layout);
		moment_right_person = (RelativeLayout) findViewById(R.id.moment_right_person);
		moment_right_request = (RelativeLayout) findViewById(R.id.moment_right_request);
		moment_right_do_back = (RelativeLayout) findViewById(R.id.moment_right_do_back);
		moment_right_controll = (RelativeLayout) findViewById(R.id.moment_right_controll);
		moment_right_code = (TextView) findViewById(R.id.moment_right_code);
		moment_right_codeimage = (ImageView) findViewById(R.id.moment_right_codeimage);
		moment_write = (ImageView) findViewById(R.id.moment_write);
		
		moment_right_person.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Moment.this,PersonList.class);
				intent.putExtra("ctid", ctid);
				startActivity(intent);
			}
		});
		moment_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Inflates and attaches the header here, before GetMomentData sets any adapter on the
		// list.
		initHeader();
	}
	
	private void initHeader(){
		View moment_header = LayoutInflater.from(Moment.this).inflate(R.layout.moment_header, null);
		moment_header_title = (TextView) moment_header.findViewById(R.id.moment_header_title);
		moment_header_count = (TextView) moment_header.findViewById(R.id.moment_header_count);
		moment_header_message = (TextView) moment_header.findViewById(R.id.moment_header_message);
		moment_listview.addHeaderView(moment_header);
	}
	
	/**
	 * Runs after each refresh and after a successful join or leave; it re-sets every listener,
	 * replacing the previous ones, and picks one of three layouts from isfounder, then
	 * ismycollection.
	 */
	private void initFounderData(){
		
		moment_right_request.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share text embeds the visible label text, which already holds the prefix
				// GetCodeData adds before the code itself.
				new SharePopup(Moment.this, "印画："+name,"在加入记录集中输入邀请码："+moment_right_code.getText().toString()+"快来加入吧！","http://static.example/apk/icon120.png","http://app.example",name,moment_right_code.getText().toString());
			}
		});
		
		// Founder: the join button is hidden and the menu offers the edit entry instead of the
		// leave entry.
		if(isfounder.equals("1")){
			moment_add.setVisibility(View.GONE);
			moment_more.setVisibility(View.VISIBLE);
			moment_write.setVisibility(View.VISIBLE);
			moment_right_controll.setVisibility(View.VISIBLE);
			moment_right_do_back.setVisibility(View.GONE);
			moment_right_controll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Moment.this, Edit.class);
					intent.putExtra("ctid", ctid);
					startActivity(intent);
					// The menu is hidden first, then the slide-out animation is played on it.
					moment_right_layout.setVisibility(View.GONE);
					Animation animation_out = AnimationUtils.loadAnimation(Moment.this, R.anim.moment_right_menu_out);
					moment_right_layout.startAnimation(animation_out);
				}
			});
		} else if(ismycollection.equals("1")){
			moment_add.setVisibility(View.GONE);
			moment_more.setVisibility(View.VISIBLE);
			moment_right_controll.setVisibility(View.GONE);
			moment_right_do_back.setVisibility(View.VISIBLE);
			moment_write.setVisibility(View.VISIBLE);
			moment_right_do_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(commonUtil.isNetworkAvailable()){
						new DoCloseFollow().execute();
					}
					moment_right_layout.setVisibility(View.GONE);
					Animation animation_out = AnimationUtils.loadAnimation(Moment.this, R.anim.moment_right_menu_out);
					moment_right_layout.startAnimation(animation_out);
				}
			});
		} else {
			moment_add.setVisibility(View.VISIBLE);
			moment_more.setVisibility(View.GONE);
			moment_write.setVisibility(View.GONE);
		}
		// DoFollow sets ismycollection to "1" on success and calls this method again, switching to
		// the member layout.
		moment_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(commonUtil.isNetworkAvailable()){
					new DoFollow().execute();
				}
			}
		});
		moment_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moment_right_layout.setVisibility(View.VISIBLE);
				Animation animation_in = AnimationUtils.loadAnimation(Moment.this, R.anim.moment_right_menu_in);
				moment_right_layout.startAnimation(animation_in);
			}
		});
		moment_write.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Moment.this,Write.class);
				intent.putExtra("ctid", ctid);
				intent.putExtra("name", name);
				startActivity(intent);
			}
		});
		moment_right_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moment_right_layout.setVisibility(View.GONE);
				Animation animation_out = AnimationUtils.loadAnimation(Moment.this, R.anim.moment_right_menu_out);
				moment_right_layout.startAnimation(animation_out);
			}
		});
	}
	
	/**
	 * Encodes the string with QRCodeWriter in UTF-8 into a 400x400 BitMatrix, then maps set
	 * modules to opaque black and the rest to opaque white in row-major order; for example x=3,
	 * y=2 lands at index 2*400+3 = 803. A null or empty string returns without touching the image,
	 * and a WriterException is only printed.
	 */
	public void createQRImage(String url)
    {
        try
        {
            //判断URL合法性
            if (url == null || "".equals(url) || url.length() < 1)
            {
                return;
            }
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>(); 
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8"); 
           //图像数据转换，使用了矩阵转换
            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT,hst); 
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
           //下面这里按照二维码的算法，逐个生成二维码的图片，
            //两个for循环是图片横列扫描的结果
            for (int y = 0; y < QR_HEIGHT; y++)
            {
                for (int x = 0; x < QR_WIDTH; x++)
                {
                    if (bitMatrix.get(x, y))
                    {
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    }
                    else
                    {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }
           //生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            // Offset 0 with stride QR_WIDTH matches the row-major layout of the pixel array.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
  
           //显示到一个ImageView上面			
            moment_right_codeimage.setImageBitmap(bitmap);
        } catch (WriterException e)
        {
            e.printStackTrace();
        }
    }
	
	/**
	 * Refreshes the menu state first, then the header; the placeholder is set before the image
	 * loader is asked for the banner URL.
	 */
	private void initHeaderData(){
		initFounderData();
		moment_image.setImageResource(R.drawable.empty_photo);
		ImageLoader.getInstance().displayImage(banner, moment_image);
		moment_header_title.setText(name);
		// Bold HTML counts, for example threadnum 12 and follownum 5 give "12个瞬间 · 5个成员".
		moment_header_count.setText(Html.fromHtml("<b>"+threadnum+"</b>个瞬间 · <b>"+follownum+"</b>个成员"));
		moment_header_message.setText(desc);
	}
	
	/**
	 * On any JSON failure the result stays "", so the label shows only its prefix and no QR image
	 * is drawn.
	 */
	class GetCodeData extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			String url = "http://app.example/misc.php?mod=collection_invitecode&op=getinvitecode&ctid="+ctid+"&appflag=1";

			JSONObject json = jp.makeHttpRequest(url, "GET", params);

			String result = "";
			try {
				JSONObject data = json.getJSONObject("data");
				result = data.getString("invitecode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			moment_right_code.setText("邀请码 ："+result);
			if(!result.equals("")){
				createQRImage(result);
			}
		}
	}
	
	/**
	 * MyApplication.clickPosition marks the list item a detail screen changed, with -1 meaning
	 * nothing changed; updates are applied in a fixed order of like state, deletion, then comment
	 * count.
	 */
	@Override  
    protected void onResume() {  
        super.onResume();  
        if(momentAdapter != null && MyApplication.clickPosition != -1){
        	// clickisLiked "-1" means the like state was not changed.
        	if(!(MyApplication.clickisLiked.equals("-1"))){
	        	Map<String, Object> map = MomentAdapter.mList.get(MyApplication.clickPosition);
	        	map.put("isliked", MyApplication.clickisLiked);
	        	map.put("liketimes", MyApplication.clickCount+"");
	        	MomentAdapter.mList.set(MyApplication.clickPosition,map);
	        	momentAdapter.notifyDataSetChanged();
        	
	        	MyApplication.clickisLiked = "-1";
	        	MyApplication.clickCount = -1;
        	}
        	if(MyApplication.detailDetele){
        		MyApplication.detailDetele = false;
        		// After a removal, commentCount is forced to -1 so the following block does not
        		// write a count into the item that moved into the removed slot.
        		MomentAdapter.mList.remove(MyApplication.clickPosition);
        		MyApplication.commentCount = -1;
				momentAdapter.notifyDataSetChanged();
        	}
        	if(MyApplication.commentCount != -1){
        		Map<String, Object> map = MomentAdapter.mList.get(MyApplication.clickPosition);
        		map.put("replies", MyApplication.commentCount);
        		MomentAdapter.mList.set(MyApplication.clickPosition,map);
	        	momentAdapter.notifyDataSetChanged();
	        	MyApplication.commentCount = -1;
        	}
        	// Resets all markers so the same change is not applied again on the next resume.
        	MyApplication.clickPosition = -1;
        	MyApplication.clickisLiked = "-1";
        	MyApplication.clickCount = -1;
        }
        // The collection was deleted elsewhere, so this screen closes.
        if(MyApplication.collectDelete){
        	finish();
        }
        // A pending full reload fetches page 1 again and rebuilds the header and list.
        if(MyApplication.refereState){
        	MyApplication.refereState = false;
        	if(commonUtil.isNetworkAvailable()){
   				new GetMomentData(DRAG_INDEX).execute();
   			}
        }
        // A post written elsewhere is put at the top and the list is scrolled to it.
        if(MyApplication.mapState){
        	MyApplication.mapState = false;
        	MomentAdapter.mList.add(0, MyApplication.writeMap);
        	momentAdapter.notifyDataSetChanged();
        	moment_listview.setSelection(0);
        }
        MobclickAgent.onResume(this);
    }  
	
	/**
	 * Requests the next page; offline, no request is made.
	 */
	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetMomentData(DRAG_MORE).execute();
		}
	}
	
	/**
	 * Joins the collection with a POST whose parameters are all in the URL; result "1" means
	 * success, and anything else, including "" from a parse failure, shows the failure toast.
	 */
	class DoFollow extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			String url = "http://app.example/forum.php?mod=collection&action=follow&op=follow&ctid="+ctid+"&appflag=1";
			
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String result = "";
			try {
				JSONObject data = json.getJSONObject("data");
				result = data.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result.equals("1")){
				Toast.makeText(Moment.this, "已加入", Toast.LENGTH_SHORT).show();
				ismycollection = "1";
				initFounderData();
			} else {
				Toast.makeText(Moment.this, "加入失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Leaves the collection the same way with op=unfo; on success ismycollection becomes "0", and
	 * since this entry is shown only to non-founders, initFounderData falls to the join-button
	 * layout.
	 */
	class DoCloseFollow extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			String url = "http://app.example/forum.php?mod=collection&action=follow&op=unfo&ctid="+ctid+"&appflag=1";
			
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String result = "";
			try {
				JSONObject data = json.getJSONObject("data");
				result = data.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result.equals("1")){
				Toast.makeText(Moment.this, "已退出", Toast.LENGTH_SHORT).show();
				ismycollection = "0";
				initFounderData();
			} else {
				Toast.makeText(Moment.this, "退出失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Each task keeps its own page list and next-page flag, so a refresh and a load-more started
	 * one after the other never take each other's data.
	 */
	class GetMomentData extends AsyncTask<String, String, String> {
		private int index;
		// 每个任务用自己的列表和下一页标记，先后发起的刷新和加载更多不会取到对方的数据
		private List<Map<String, Object>> mapList;
		private String nextpage = "";

		public GetMomentData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// The page number is updated on the background thread right before the URL is built.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url;
			
			// When the screen was opened from a notice, the notice id and type are added to the
			// query.
			if(noticeid.equals("")){
				url = "http://app.example/forum.php?mod=collection&action=view&ctid="
					+ ctid +"&appflag=1&page="+page;
			} else {
				url = "http://app.example/forum.php?mod=collection&action=view&ctid="
						+ ctid +"&noticeid="+noticeid+"&noticetype="+noticetype+"&appflag=1&page="+page;
			}
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			String result = "";
			try {
				JSONObject data = json.getJSONObject("data");
				// Header values are overwritten on every page and read later in onPostExecute on
				// the UI thread.
				formhash = data.getString("formhash");
				name = data.getString("name");
				banner = "http://app.example/" + data.getString("banner"); 
				threadnum = data.getString("threadnum");
				follownum = data.getString("follownum");
				isfollowed = data.getString("isfollowed");
				desc = data.getString("desc");
				perm = data.getString("perm");
				permiteditthread = data.getString("permiteditthread");
				ismycollection = data.getString("ismycollection");
				isfounder = data.getString("isfounder");
				nextpage = data.getString("nextpage");
				JSONArray list = data.getJSONArray("list");
				// Each post is flattened into a map; image paths get the site root prefixed, and
				// authorImage is built from authorid.
				for (int i = 0; i < list.length(); i++) {
					JSONObject c = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tid", c.get("tid"));
					map.put("subject", c.get("subject"));
					map.put("authorid", c.get("authorid"));
					map.put("authorImage", CommonUtil.getImageUrl(c.get("authorid").toString(),"middle"));
					map.put("author", c.get("author"));
					map.put("authorrole", c.get("authorrole"));
					map.put("imagecount", c.get("imagecount"));
					map.put("replies", c.get("replies"));
					map.put("image", "http://app.example/" + c.get("image"));
					map.put("liketimes", c.get("liketimes"));
					map.put("dateline", c.get("dateline"));
					map.put("isliked", c.get("isliked"));
					map.put("onlyimage", c.get("onlyimage"));
					
					
					JSONArray imagelist = c.getJSONArray("imagelist");
					String imageArray = "";
					// Thumbnails are joined with a trailing comma, for example two thumbs a and b
					// give "root/a,root/b,".
					for(int j = 0;j<imagelist.length();j++){
						JSONObject d = imagelist.getJSONObject(j);
						imageArray += "http://app.example/"+d.get("thumb").toString()+",";
					}
					map.put("imageArray", imageArray);
					// Likers and last replies are kept as JSON text, not parsed here.
					map.put("likesArray", c.getJSONArray("threadlikers").toString());
					map.put("repliesArray", c.getJSONArray("threadlastreplies").toString());
					mapList.add(map);
				}
			} catch (JSONException e) {
				try {
					JSONObject data = json.getJSONObject("data");
					result = data.getString("result");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Shows the deleted-content toast and finishes the activity.
			if(result.equals("-1")){
				Toast.makeText(Moment.this, "此内容已被删除", Toast.LENGTH_SHORT).show();
				Moment.this.finish();
			}
			
			// A refresh redraws the header and menu, then replaces the shared static list that
			// onResume and the receiver also edit.
			if (index == DRAG_INDEX) {
				initHeaderData();
				moment_pro.setVisibility(View.GONE);
				if (momentAdapter != null) {
					MomentAdapter.mList = mapList;
					momentAdapter.notifyDataSetChanged();
				} else {
					momentAdapter = new MomentAdapter(Moment.this, mapList,formhash,permiteditthread);
					// On first creation, when MyApplication.toMoment is set, the pending written
					// post is prepended once.
					if(MyApplication.toMoment && firstMoment)MomentAdapter.mList.add(0, MyApplication.writeMap);
					firstMoment = false;
					moment_listview.setAdapter(momentAdapter);
				}
				moment_listview.onRefreshComplete();
				// nextpage "0" tells the list that no further pages exist.
				if (nextpage.equals("0")) {
					moment_listview.onLoadMoreComplete(true);
				} else {
					moment_listview.onLoadMoreComplete(false);
				}
			} else {
				// Load-more appends this page after the existing items.
				MomentAdapter.mList.addAll(mapList);
				momentAdapter.notifyDataSetChanged();
				if (nextpage.equals("0")) {
					moment_listview.onLoadMoreComplete(true);
				} else {
					moment_listview.onLoadMoreComplete(false);
				}
			}
		}
	}
	
	/**
	 * Takes the tid from the broadcast and writes it into the first list item, then clears
	 * MyApplication.toMoment; removing and re-adding at 0 keeps the item in first place.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
        	MyApplication.toMoment = false;
            String tid = intent.getStringExtra("tid");
            Map<String, Object> map = MomentAdapter.mList.get(0);
            map.put("tid", tid);
            MomentAdapter.mList.remove(0);
            MomentAdapter.mList.add(0, map);
            momentAdapter.notifyDataSetChanged();
        }     
    }  
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the analytics call in onResume.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate before the activity is destroyed.
		unregisterReceiver(myBroadcastReceiver);
		super.onDestroy();
	}
}
