/*
 * Shows one thread with its author, images, likers and like count in a header, above a paged list
 * of replies, and lets the user reply, like, share, edit, delete or report it. GetMomentDetailData
 * fetches a page over HTTP into the activity's fields and into mapList on a background thread. Its
 * onPostExecute then either rebuilds the header and replaces the adapter's rows (first page) or
 * appends the new rows (later pages). GetCommentHidden fetches the reply-form values that
 * DoCommentSubmit posts later, and DoDelete and Report reuse the tid, fid and formhash filled by
 * the detail fetch. State is shared with other screens through static fields, MyApplication flags
 * and MomentAdapter.mList.
 */
package com.mp.yinhua.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.IndexActivity;
import com.mp.yinhua.R;
import com.mp.yinhua.SharePopup;
import com.mp.yinhua.fragment.EditMoment;
import com.mp.yinhua.userinfo.MyPage;
import com.mp.yinhua.utils.CircularImage;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListViewNoRefresh;
import com.mp.yinhua.utils.ImageLoader;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the list's load-more listener, so reaching the end of the reply list calls
 * onLoadMore, which requests the next page.
 */
public class MomentDetail extends Activity implements DragListViewNoRefresh.OnRefreshLoadingMoreListener{
	private RelativeLayout moment_detail_pro;
	private DragListViewNoRefresh moment_detail_listview;
	private LinearLayout moment_detail_bottom;
	/**
	 * Static, so it can be reached without an instance; its text is the reply message that
	 * DoCommentSubmit posts and copies into the card write-back.
	 */
	public static EditText moment_detail_content;
	private Button moment_detail_post;
	/**
	 * Modes passed to GetMomentDetailData. DRAG_INDEX reloads from page 1 and rebuilds the header;
	 * DRAG_MORE fetches the following page and appends its rows.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * Current reply page. It is reset or incremented inside the background task, not when the task
	 * is created.
	 */
	private int page = 1;

	private JSONParser jp = new JSONParser(this);

	private MomentDetailAdapter momentDetailAdapter;
	/**
	 * Replaced by a fresh list at the start of every fetch, so it holds only that fetch's rows.
	 * After a first-page load it becomes the adapter's own list.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	
	private ImageView moment_detail_back;
	private CircularImage moment_detail_photo;
	private LinearLayout moment_detail_photo_layout;
	private TextView moment_detail_username;
	private TextView moment_detail_time;
	private ImageView moment_detail_more;
	
	//HEADER
		private ImageView mdh_item_like_image;
		private TextView mdh_item_message;
		private TextView mdh_item_like_count;
		/**
		 * Static, so it can be reached without an instance; DoCommentSubmit parses its text as an
		 * integer.
		 */
		public static TextView mdh_item_comment_count;
		private LinearLayout mdh_item_like_layout;
		private LinearLayout mdh_item_comment_layout;
		private LinearLayout mdh_item_share;
		private LinearLayout mdh_item_image_linlayout;
		private LinearLayout mdh_likes_layout;
		private LinearLayout mdh_likes_user;
		private TextView mdh_likes_text;
		
	private CommonUtil commonUtil = new CommonUtil(MomentDetail.this);
	
	/**
	 * Absolute URLs of the thread's images, rebuilt by each fetch; the image browser receives this
	 * array together with the tapped index.
	 */
	private String[] imageList;
	/**
	 * Form token sent with likes, deletes and replies. Both GetMomentDetailData and
	 * GetCommentHidden assign it, so the task that finishes last decides the value.
	 */
	private String formhash = "";
	/**
	 * The server's flag for further pages; "0" makes the list report that loading is complete.
	 */
	private String nextpage = "";
	private String noticeid = "";
	private String noticetype = "";
	private String tid = "";
	private String replies = "";
	private String views = "";
	private String liketimes = "";
	private String isliked = "";
	private String forum = "";
	private String authorimage = "";
	private String fid = "";
	private String authorid = "";
	private String author = "";
	private String dateline = "";
	private String subject = "";
	private String image = "";
	private String firstPid = "";
	private String imageCount = "";
	private String imageStrs = "";
	/**
	 * Comes from the intent and stays empty when absent. When it is non-empty, like and comment
	 * results are written back into MomentAdapter.mList, and its value also chooses which menu
	 * entries a non-author sees.
	 */
	private String permiteditthread = "";
	/**
	 * Null until a detail response parses far enough to set it; the first-page result handler
	 * treats null as a failed load.
	 */
	private JSONArray threadlikers;
	private String uid = "";
	private String username = "";
	private String report_message = "";
	
	private String posttime = "";
	private String noticeauthor = "";
	private String noticetrimstr = "";
	private String noticeauthormsg = "";
	private String reppid = "";
	private String reppost = "";
	/**
	 * Static pid of the post a reply targets. Every fetch resets it to the first post's pid, and
	 * it is sent as both reppid and reppost.
	 */
	public static String otherPid = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_moment_detail);
		initAttr();
		if(commonUtil.isNetworkAvailable()){
			new GetMomentDetailData(DRAG_INDEX).execute();
			new GetCommentHidden().execute();
		}
	}

	/**
	 * Takes tid from the intent and falls back to MyApplication.tid unless that is "-1". Otherwise
	 * it shows a toast and calls finish(), which only schedules closing, so the view setup below
	 * still runs.
	 */
	private void initAttr() {
		// Stays false while this detail screen is showing; both back paths set it to true again.
		MyApplication.isList = false;
		tid = this.getIntent().getStringExtra("tid");
		if(tid == null){
			if(!MyApplication.tid.equals("-1")){
				tid = MyApplication.tid;
			}else{
				Toast.makeText(MomentDetail.this, "参数出错", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		// A noticeid extra switches the fetch URL to the variant that also carries noticeid and
		// noticetype.
		if(this.getIntent().getStringExtra("noticeid") != null){
			this.noticeid = this.getIntent().getStringExtra("noticeid");
			this.noticetype = this.getIntent().getStringExtra("noticetype");
		}
		// The logged-in user's id and name, defaulting to empty strings. They drive the owner
		// check in the menu and become the entries added to the card's likes and replies.
		uid = this.getSharedPreferences("userinfo", MODE_PRIVATE).getString("uid", "");
		username = MomentDetail.this.getSharedPreferences("userinfo", MODE_PRIVATE).getString("username", "");
		if(this.getIntent().getStringExtra("permiteditthread") != null){
			this.permiteditthread = this.getIntent().getStringExtra("permiteditthread");
		}
		moment_detail_back = (ImageView) findViewById(R.id.moment_detail_back);
		moment_detail_more = (ImageView) findViewById(R.id.moment_detail_more);
		
		moment_detail_photo_layout = (LinearLayout) findViewById(R.id.moment_detail_photo_layout);
		moment_detail_photo = (CircularImage) findViewById(R.id.moment_detail_photo);
		moment_detail_username = (TextView) findViewById(R.id.moment_detail_username);
		moment_detail_time = (TextView) findViewById(R.id.moment_detail_time);
		
		moment_detail_pro = (RelativeLayout) findViewById(R.id.moment_detail_pro);
		moment_detail_listview = (DragListViewNoRefresh) findViewById(R.id.moment_detail_listview);
		moment_detail_listview.setOnRefreshListener(this);
		moment_detail_bottom = (LinearLayout) findViewById(R.id.moment_detail_bottom);
		moment_detail_content = (EditText) findViewById(R.id.moment_detail_content);
		moment_detail_post = (Button) findViewById(R.id.moment_detail_post);
		moment_detail_post.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Whitespace-only input is rejected with a toast; otherwise the untrimmed text is
				// posted.
				if(moment_detail_content.getText().toString().trim().equals("")){
					Toast.makeText(MomentDetail.this, "请填写评论内容", Toast.LENGTH_SHORT).show();
				}else{
					if (commonUtil.isNetworkAvailable()) {
						new DoCommentSubmit().execute();
					}
				}
			}
		});
		moment_detail_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MyApplication.isList = true;
				// When MyApplication.appOpen is false, IndexActivity is started before this screen
				// finishes, so closing it leads to the main screen.
				if(!MyApplication.appOpen){
					startActivity(new Intent(MomentDetail.this,IndexActivity.class));
				}
				finish();
			}
		});
		moment_detail_more.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// authorid is filled by the detail fetch and is the empty string until one
				// succeeds.
				showEditDialog(authorid);
			}
		});
		initHeader();
	}
	/**
	 * Inflates the header once and attaches it during onCreate, before any adapter is set;
	 * ListView on older Android versions requires addHeaderView to run before setAdapter.
	 */
	private void initHeader(){
		View header = LayoutInflater.from(MomentDetail.this).inflate(R.layout.moment_detail_header, null);
		
		mdh_item_like_image = (ImageView) header.findViewById(R.id.mdh_item_like_image);
		mdh_item_message = (TextView) header.findViewById(R.id.mdh_item_message);
		mdh_item_like_count = (TextView) header.findViewById(R.id.mdh_item_like_count);
		mdh_item_comment_count = (TextView) header.findViewById(R.id.mdh_item_comment_count);
		mdh_item_like_layout = (LinearLayout) header.findViewById(R.id.mdh_item_like_layout);
		mdh_item_comment_layout = (LinearLayout) header.findViewById(R.id.mdh_item_comment_layout);
		mdh_item_share = (LinearLayout) header.findViewById(R.id.mdh_item_share);
		mdh_item_image_linlayout = (LinearLayout) header.findViewById(R.id.mdh_item_image_linlayout);
		mdh_likes_layout = (LinearLayout) header.findViewById(R.id.mdh_likes_layout);
		mdh_likes_user = (LinearLayout) header.findViewById(R.id.mdh_likes_user);
		mdh_likes_text = (TextView) header.findViewById(R.id.mdh_likes_text);
		
		mdh_item_comment_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Points the reply target back at the first post, so the next submitted reply goes
				// to the thread itself.
				otherPid = firstPid;
				moment_detail_content.setFocusable(true);
				moment_detail_content.requestFocus();
				CommonUtil.showSoftKeyBoard(moment_detail_content);
				moment_detail_content.setHint("说说你的看法");
			}
		});
		moment_detail_listview.addHeaderView(header);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MyApplication.isList = true;
		if(!MyApplication.appOpen){
			startActivity(new Intent(MomentDetail.this,IndexActivity.class));
		}
	}
	/**
	 * Fills the header from the fields set by the latest fetch. It is called only by the
	 * first-page branch, after threadlikers is known to be non-null.
	 */
	private void initHeaderData(){
		moment_detail_photo.setImageResource(R.drawable.noavatar_small);
		ImageLoader.getInstance(this).addTask(authorimage, moment_detail_photo);
		// An empty liker list is recognised by its JSON text "[]" and hides the whole likers row.
		if (!threadlikers.toString().equals("[]")) {
			try {
				mdh_likes_layout.setVisibility(View.VISIBLE);
				mdh_likes_user.removeAllViews();
				int likes_length;
				// At most six avatars are shown. For example, 9 likers gives 6 avatars plus the
				// count text ending in 9.
				if(threadlikers.length() > 6){
					likes_length = 6;
				}else{
					likes_length  = threadlikers.length();
				}
				for (int i = 0; i < likes_length; i++) {
					JSONObject c = threadlikers.getJSONObject(i);
					// Final copies let each avatar's click listener open the profile of its own
					// liker.
					final String likeid = c.getString("uid");
					final String likename = c.getString("username");
					View view = LayoutInflater.from(MomentDetail.this).inflate(R.layout.moment_item_likes_image, null);
					CircularImage imageView = (CircularImage) view.findViewById(R.id.likes_userimage);
					imageView.setImageResource(R.drawable.noavatar_small);
					ImageLoader.getInstance(this).addTask(CommonUtil.getImageUrl(likeid, "middle"), imageView);
					imageView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(MomentDetail.this, MyPage.class);
							intent.putExtra("otherUid", likeid);
							intent.putExtra("otherUname", likename);
							startActivity(intent);
						}
					});
					mdh_likes_user.addView(view);
				}
				if(threadlikers.length() > 6){
					mdh_likes_text.setVisibility(View.VISIBLE);
					mdh_likes_text.setText("全部" + threadlikers.length());
					mdh_likes_text.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							
						}
					});
				}else{
					// Hidden again when there are six or fewer likers, because a reload can follow
					// an earlier state that had more.
					mdh_likes_text.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			mdh_likes_layout.setVisibility(View.GONE);
		}

		mdh_item_share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Shares the author name, subject, cover image and a thread link built from tid,
				// with type "2".
				new SharePopup(MomentDetail.this,author + "记录的瞬间",subject,image,"http://app-forum.example/forum.php?mod=viewthread&tid=" + tid,"2",author + "记录的瞬间" + subject + "     还没有安装印画？下载地址：http://app-download.example/get/");
			}
		});
		
		moment_detail_photo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MomentDetail.this, MyPage.class);
				intent.putExtra("otherUid", authorid);
				intent.putExtra("otherUname", author);
				startActivity(intent);
			}
		});

		moment_detail_username.setText(author);
		// The server's date string is parsed as HTML before it is shown.
		moment_detail_time.setText(Html.fromHtml(dateline));
		// Cleared first so that a reload does not stack a second copy of the images.
		mdh_item_image_linlayout.removeAllViews();
		
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// 屏幕宽度，以像素为单位
		final int width = displayMetrics.widthPixels;
		// imageCount is the length of imglistapp as text, so "0" skips the loop.
		if (!imageCount.equals("0")) {
			for (int h = 0; h < imageList.length; h++) {
				View view = LayoutInflater.from(MomentDetail.this).inflate(R.layout.mdh_imageview, null);
				ImageView imageview = (ImageView) view.findViewById(R.id.mdh_image_view);
				// Reserves a near-square slot before the image loads: on a 1080-pixel-wide screen
				// the minimum height is 1040 pixels.
				imageview.setMinimumHeight(width - 40);
				imageview.setImageResource(R.drawable.empty_photo);
				ImageLoader.getInstance(MomentDetail.this).addTask(imageList[h], imageview);
				// A final copy of the loop index, so each listener opens the browser at its own
				// image.
				final int a = h;
				imageview.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						commonUtil.imageBrower(a, imageList);
					}
				});
				mdh_item_image_linlayout.addView(view);
			}
		}
		// A subject equal to this fixed placeholder string is shown as a blank message.
		if (subject.equals("上传图片")) {
			mdh_item_message.setText("");
		} else {
			mdh_item_message.setText(Html.fromHtml(subject));
		}
		// The tag mirrors isliked, with "0" for not liked and "1" for liked; the like handler's
		// write-back reads it.
		if(isliked.equals("0")){
			mdh_item_like_image.setImageResource(R.drawable.like);
			mdh_item_like_count.setTag("0");
		}else{
			mdh_item_like_image.setImageResource(R.drawable.like1);
			mdh_item_like_count.setTag("1");
		}
		mdh_item_like_count.setText(liketimes);
		mdh_item_like_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(commonUtil.isNetworkAvailable()){
					// A full first-page reload starts together with the like request, so the
					// header is redrawn from the server's state.
					new DoLike(MomentDetail.this,mdh_item_like_count,mdh_item_like_image,tid,formhash).execute();
					new GetMomentDetailData(DRAG_INDEX).execute();
					//从记录集的瞬间卡片打开时（带有permiteditthread），把赞过的人回写到那张卡片
					if(!permiteditthread.equals("")) try {
						if(mdh_item_like_count.getTag().toString().equals("0")){
							// MyApplication.clickPosition selects the card in MomentAdapter.mList.
							// Its likesArray is parsed from text into a new JSONArray, and the
							// result is stored back under the same key.
							JSONArray la = new JSONArray(MomentAdapter.mList.get(MyApplication.clickPosition).get("likesArray").toString());
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("uid", uid);
							jsonObject.put("username", username);
							la.put(jsonObject);
							MomentAdapter.mList.get(MyApplication.clickPosition).put("likesArray", la);
						}else{
							JSONArray la = new JSONArray(MomentAdapter.mList.get(MyApplication.clickPosition).get("likesArray").toString());
							JSONArray la2 = new JSONArray();
							for(int i = 0; i < la.length(); i++){
								JSONObject c = la.getJSONObject(i);
								if(!uid.equals(c.getString("uid"))){
									la2.put(c);
								}
							}
							MomentAdapter.mList.get(MyApplication.clickPosition).put("likesArray", la2);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		mdh_item_comment_count.setText(replies);
	}
		/**
		 * Fetches one page of the thread and returns "" or the server's data.result code; the
		 * header fields are overwritten on every page, not only the first.
		 */
		class GetMomentDetailData extends AsyncTask<String, String, String>{
			private int index;

			public GetMomentDetailData(int index) {
				super();
				this.index = index;
			}

			@Override
			protected String doInBackground(String... arg0) {
				String result = "";
				// The page number changes on the background thread before the URL is built, so a
				// DRAG_MORE task after page 2 asks for page 3.
				if(index == DRAG_INDEX)
					page = 1;
				else
					page = page + 1;
				// A new list on every run lets the append branch add only this fetch's rows.
				mapList = new ArrayList<Map<String, Object>>();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String url = "";
				
				if(noticeid.equals("")){
					url = "http://app-forum.example/forum.php?mod=viewthread&tid=" + tid + "&appflag=1&page=" + page;
				}else{
					url = "http://app-forum.example/forum.php?mod=viewthread&tid=" + tid + "&noticeid=" + noticeid + "&noticetype=" + noticetype + "&appflag=1&page=" + page;
				}
				
				JSONObject json = jp.makeHttpRequest(url, "GET",params);
				// A null response returns "", so onPostExecute falls through to the threadlikers
				// check.
				if(json == null){
					return result;
				}
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					replies = data.getString("replies");
					views = data.getString("views");
					liketimes = data.getString("liketimes");
					isliked = data.getString("isliked");
					forum = data.getString("forum");
					fid = data.getString("fid");
					authorid = data.getString("authorid");
					author = data.getString("author");
					authorimage = CommonUtil.getImageUrl(data.getString("authorid").toString(), "middle");
					dateline = data.getString("dateline");
					// details[0] is the thread's opening post: its message becomes the subject and
					// its pid becomes firstPid.
					subject = data.getJSONArray("details").getJSONObject(0).getString("message");
					image = "http://app-forum.example/" + data.getString("image");
					firstPid = data.getJSONArray("details").getJSONObject(0).get("pid").toString();
					otherPid = firstPid;
					JSONArray imglistapp = data.getJSONArray("imglistapp");
					imageCount = imglistapp.length() + "";
					imageList = new String[imglistapp.length()];
					for(int i=0;i<imglistapp.length();i++){
						JSONObject c = imglistapp.getJSONObject(i);
						imageStrs += c.getString("thumb") + ",";
						imageList[i] = "http://app-forum.example/" + c.getString("thumb");
					}
					threadlikers = data.getJSONArray("threadlikers");
					JSONArray list = data.getJSONArray("details");
					for (int i = 0; i < list.length(); i++) {
						// On page 1 the opening post is already shown in the header, so index 0 is
						// skipped; 11 details give 10 rows, while later pages keep every row.
						if(page == 1 && i == 0){
							continue;
						}else{
							JSONObject c = list.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("message", c.get("message"));
							map.put("dateline", c.get("dateline"));
							map.put("authorid", c.get("authorid"));
							map.put("author", c.get("author"));
							map.put("authorimage", CommonUtil.getImageUrl(c.get("authorid").toString(), "middle"));
							map.put("tid", c.get("tid"));
							map.put("fid", c.get("fid"));
							map.put("pid", c.get("pid"));
							map.put("repuid", c.get("repuid"));
							map.put("repusername", c.get("repusername"));
							mapList.add(map);
						}
					}
				} catch (JSONException e) {
					try {
						result = json.getJSONObject("data").getString("result");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				return result;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// "-1" means the thread is gone: a toast is shown, IndexActivity opens if the app
				// is not already open, and the screen closes.
				if(result.equals("-1")){
					Toast.makeText(MomentDetail.this, "此内容已被删除", Toast.LENGTH_SHORT).show();
					if(!MyApplication.appOpen){
						startActivity(new Intent(MomentDetail.this,IndexActivity.class));
					}
					finish();
					return;
				}
				// A first load with no likers array means nothing usable arrived, so only the
				// progress overlay is hidden and the no-network handler runs.
				if(index == DRAG_INDEX && threadlikers == null){
					//首次加载没有取到完整的内容，头部无数据可显示
					moment_detail_pro.setVisibility(View.GONE);
					commonUtil.nonet();
					return;
				}
				if(index == DRAG_INDEX){
					initHeaderData();
					moment_detail_pro.setVisibility(View.GONE);
					// The adapter is created once. Later first-page loads swap in the new list and
					// notify it, which keeps the list view's adapter and header in place.
					if (momentDetailAdapter != null) {
						momentDetailAdapter.mList = mapList;
						momentDetailAdapter.notifyDataSetChanged();
					} else {
						momentDetailAdapter = new MomentDetailAdapter(MomentDetail.this, mapList, formhash);
						moment_detail_listview.setAdapter(momentDetailAdapter);
					}
					moment_detail_listview.onRefreshComplete();
					// Passes true to the list when nextpage is "0" and false otherwise; both
					// branches signal this the same way.
					if (nextpage.equals("0")) {
						moment_detail_listview.onLoadMoreComplete(true);
					} else {
						moment_detail_listview.onLoadMoreComplete(false);
					}
				}else{
					// Appends only this page's rows and relies on momentDetailAdapter having been
					// created by an earlier first-page load.
					momentDetailAdapter.mList.addAll(mapList);
					momentDetailAdapter.notifyDataSetChanged();
					if (nextpage.equals("0")) {
						moment_detail_listview.onLoadMoreComplete(true);
					} else {
						moment_detail_listview.onLoadMoreComplete(false);
					}
				}
			
			}
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			// A first-page reload runs on resume only while MyApplication.refereState is set.
			if(MyApplication.refereState){
				if(commonUtil.isNetworkAvailable()){
					new GetMomentDetailData(DRAG_INDEX).execute();
				}
			}
			// The analytics resume call is paired with the pause call in onPause.
			MobclickAgent.onResume(this);
		}
		@Override
		public void onLoadMore() {
			if(commonUtil.isNetworkAvailable()){
				new GetMomentDetailData(DRAG_MORE).execute();
			}
		}
		
		/**
		 * Builds a bottom popup menu whose visible entries depend on whether the current user is
		 * the author and on permiteditthread.
		 */
		private void showEditDialog(String authorid){
			View menu = LayoutInflater.from(MomentDetail.this).inflate(R.layout.moment_edit_pop, null);
			// A background drawable together with outside-touchable lets a touch outside the
			// full-screen popup dismiss it.
			final PopupWindow pop = new PopupWindow(menu, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
			pop.setFocusable(true);
			pop.setAnimationStyle(R.style.pop_anim); 
	        pop.setBackgroundDrawable(new BitmapDrawable());
	        pop.setOutsideTouchable(true);
			pop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			LinearLayout moment_edit_share = (LinearLayout) menu.findViewById(R.id.moment_edit_share);
			LinearLayout moment_edit_edit = (LinearLayout) menu.findViewById(R.id.moment_edit_edit);
			LinearLayout moment_edit_delete = (LinearLayout) menu.findViewById(R.id.moment_edit_delete);
			LinearLayout moment_edit_report = (LinearLayout) menu.findViewById(R.id.moment_edit_report);
			LinearLayout moment_edit_cancel = (LinearLayout) menu.findViewById(R.id.moment_edit_cancel);
			
			// The author sees every entry except report. For anyone else the edit entry is hidden,
			// share is shown, and permiteditthread decides the rest: "1" shows delete, "" shows
			// neither delete nor report, and any other value shows report.
			if(uid.equals(authorid)){
				moment_edit_report.setVisibility(View.GONE);
				
			}else{
				moment_edit_share.setVisibility(View.VISIBLE);
				moment_edit_edit.setVisibility(View.GONE);
				if(permiteditthread.equals("1")){
					moment_edit_report.setVisibility(View.GONE);
				}else if(permiteditthread.equals("")){
					moment_edit_delete.setVisibility(View.GONE);
					moment_edit_report.setVisibility(View.GONE);
				}else{
					moment_edit_delete.setVisibility(View.GONE);
				}
			}
			
			moment_edit_share.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					new SharePopup(MomentDetail.this,author + "记录的瞬间",subject,image,"http://app-forum.example/forum.php?mod=viewthread&tid=" + tid,"2",author + "记录的瞬间" + subject + "   还没有安装印画？下载地址：http://app-download.example/get/");
					pop.dismiss();
				}
			});
			moment_edit_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					pop.dismiss();
				}
			});			
			moment_edit_edit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(MomentDetail.this,EditMoment.class);
					intent.putExtra("tid", tid);
					startActivity(intent);
					pop.dismiss();
				}
			});
			moment_edit_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showDeleteDialog();
					pop.dismiss();
				}
			});
			moment_edit_report.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					showReportDialog();
					pop.dismiss();
				}
			});
		}
		
	 /**
	  * Confirmation dialog; OK starts DoDelete only when the network is available, and either
	  * button closes the dialog.
	  */
	 public void showDeleteDialog() {
		 View inputDialog = LayoutInflater.from(MomentDetail.this).inflate(R.layout.exit, null);
         AlertDialog.Builder builder = new AlertDialog.Builder(MomentDetail.this);
         final AlertDialog dialog = builder.create();
         dialog.setView(inputDialog,0,0,0,0);
         dialog.show();
         TextView exit_title = (TextView) inputDialog.findViewById(R.id.exit_title);
         TextView exit_message = (TextView) inputDialog.findViewById(R.id.exit_message);
         TextView my_list_detail_detele_cancel = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_cancel);
         TextView my_list_detail_detele_ok = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_ok);
         exit_title.setText("提示");
         exit_message.setText("确定要删除此瞬间吗？");
         my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
         my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(commonUtil.isNetworkAvailable()){
					new DoDelete().execute();
				}
				dialog.dismiss();
			}
		});
	}
	 
		/**
		 * Confirmation dialog; OK opens the reason picker instead of reporting directly.
		 */
		private void showReportDialog(){
			 View inputDialog = LayoutInflater.from(MomentDetail.this).inflate(R.layout.exit, null);
	         AlertDialog.Builder builder = new AlertDialog.Builder(MomentDetail.this);
	         final AlertDialog dialog = builder.create();
	         dialog.setView(inputDialog,0,0,0,0);
	         dialog.show();
	         TextView exit_title = (TextView) inputDialog.findViewById(R.id.exit_title);
	         TextView exit_message = (TextView) inputDialog.findViewById(R.id.exit_message);
	         TextView my_list_detail_detele_cancel = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_cancel);
	         TextView my_list_detail_detele_ok = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_ok);
	         exit_title.setText("举报提醒");
	         exit_message.setText("确定要进行举报操作吗？");
	         my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
	         my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ReportDialog();
					dialog.dismiss();
				}
			});
		}

		/**
		 * Each of the four reason entries copies its own label into report_message before starting
		 * Report, so the label text is what the server receives.
		 */
		private void ReportDialog() {
			View view = getLayoutInflater().inflate(R.layout.report_type, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MomentDetail.this);
			final AlertDialog dialog = builder.create();
			dialog.setView(view, 0, 0, 0, 0);
			dialog.show();
			final TextView report_guanggao = (TextView) view
					.findViewById(R.id.report_guanggao);
			final TextView report_diaoyu = (TextView) view
					.findViewById(R.id.report_diaoyu);
			final TextView report_feibang = (TextView) view
					.findViewById(R.id.report_feibang);
			final TextView report_baoli = (TextView) view
					.findViewById(R.id.report_baoli);
			TextView report_cancle = (TextView) view
					.findViewById(R.id.report_cancle);
			report_guanggao.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					report_message = report_guanggao.getText().toString();
					if (commonUtil.isNetworkAvailable()) {
						new Report().execute();
					}
					dialog.dismiss();
				}
			});
			report_diaoyu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					report_message = report_diaoyu.getText().toString();
					if (commonUtil.isNetworkAvailable()) {
						new Report().execute();
					}
					dialog.dismiss();
				}
			});
			report_feibang.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					report_message = report_feibang.getText().toString();
					if (commonUtil.isNetworkAvailable()) {
						new Report().execute();
					}
					dialog.dismiss();
				}
			});
			report_baoli.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					report_message = report_baoli.getText().toString();
					if (commonUtil.isNetworkAvailable()) {
						new Report().execute();
					}
					dialog.dismiss();
				}
			});
			report_cancle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
		}
	
		/**
		 * Posts the delete with tid and formhash in the URL and submitdelete both in the URL and
		 * in the body; the result is the response's success value, or "" if it is missing.
		 */
		class DoDelete extends AsyncTask<String, String, String> {
			@Override
			protected String doInBackground(String... arg0) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("submitdelete", "1"));
				String url = "http://app-forum.example/forum.php?mod=threaddeletecp&op=delete&tid=" + tid + "&formhash=" + formhash + "&appflag=1&submitdelete=1";
				JSONObject json = jp.makeHttpRequest(url, "POST", params);
				String success = "";
				try {
					success = json.getString("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return success;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// "1" sets MyApplication.detailDetele, shows a toast and closes the screen,
				// opening IndexActivity first when the app is not open.
				if(result.equals("1")){
					MyApplication.detailDetele = true;
					Toast.makeText(MomentDetail.this, "删除成功", Toast.LENGTH_SHORT).show();
					if(!MyApplication.appOpen){
						startActivity(new Intent(MomentDetail.this,IndexActivity.class));
					}
					finish();
				}else{
					Toast.makeText(MomentDetail.this, "删除失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		/**
		 * Posts a reply using the form values from GetCommentHidden, formhash, and otherPid as
		 * both reppid and reppost. A progress dialog stays up until the result arrives.
		 */
		class DoCommentSubmit extends AsyncTask<String, String, String> {
			ProgressDialog pd;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd = new ProgressDialog(MomentDetail.this);
				pd.setMessage("数据提交中...");
				pd.setCanceledOnTouchOutside(false);
				pd.show();
			}
			
			@Override
			protected String doInBackground(String... arg0) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("formhash", formhash));
		        params.add(new BasicNameValuePair("posttime", posttime));
		        params.add(new BasicNameValuePair("noticeauthor", noticeauthor));
		        params.add(new BasicNameValuePair("noticetrimstr", noticetrimstr));
		        params.add(new BasicNameValuePair("noticeauthormsg", noticeauthormsg));
		        params.add(new BasicNameValuePair("reppid", otherPid));
		        params.add(new BasicNameValuePair("reppost", otherPid));
		        params.add(new BasicNameValuePair("message", moment_detail_content.getText().toString()));
				String url = "http://app-forum.example/forum.php?mod=post&action=reply&fid=" + fid + "&tid=" + tid + "&replysubmit=yes" + "&appflag=1";
				JSONObject json = jp.makeHttpRequest(url, "POST", params);
				String success = "";
				try {
					success = json.getJSONObject("data").getString("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return success;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				pd.dismiss();
				if(result.equals("1")){
					//从记录集的瞬间卡片打开时（带有permiteditthread），把新评论回写到那张卡片
					if(!permiteditthread.equals("")) try {
						JSONArray ra = new JSONArray(MomentAdapter.mList.get(MyApplication.clickPosition).get("repliesArray").toString());
						JSONArray ra2 = new JSONArray();
						if(ra.length() > 2){
							
							JSONObject jb = new JSONObject();
							jb.put("authorid", uid);
							jb.put("author", username);
							jb.put("message", moment_detail_content.getText().toString());
							ra2.put(jb);
							for(int i = 0; i < 2; i++){
								JSONObject c = ra.getJSONObject(i);
								ra2.put(c);
							}
							MomentAdapter.mList.get(MyApplication.clickPosition).put("repliesArray", ra2);
						}else{
							JSONObject jb = new JSONObject();
							jb.put("authorid", uid);
							jb.put("author", username);
							jb.put("message", moment_detail_content.getText().toString());
							ra2.put(jb);
							for(int i = 0; i < ra.length(); i++){
								JSONObject c = ra.getJSONObject(i);
								ra2.put(c);
							}
							MomentAdapter.mList.get(MyApplication.clickPosition).put("repliesArray", ra2);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					CommonUtil.hiddenSoftKeyBoard(moment_detail_content);
					// The input is cleared only after its text has been copied into the card entry
					// above.
					moment_detail_content.setText("");
					Toast.makeText(MomentDetail.this, "评论成功", Toast.LENGTH_SHORT).show();
					// Records the displayed count plus one, so "12" becomes 13. parseInt throws if
					// that TextView does not hold a plain integer.
					MyApplication.commentCount = Integer.parseInt(mdh_item_comment_count.getText().toString()) + 1;
					if(commonUtil.isNetworkAvailable()){
						// Reloading page 1 refreshes the header's reply count and the list,
						// including the new reply.
						new GetMomentDetailData(DRAG_INDEX).execute();
					}
				}else{
					Toast.makeText(MomentDetail.this, "评论失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		/**
		 * Fetches the reply form's values into fields for DoCommentSubmit. It returns null and has
		 * no result handler, so failures are only logged.
		 */
		class GetCommentHidden extends AsyncTask<String, String, String> {
			@Override
			protected String doInBackground(String... arg0) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String url = "http://app-forum.example/forum.php?mod=post&action=reply&fid=" + fid + "&tid=" + tid + "&reppost=" + otherPid + "&appflag=1";
				JSONObject object = jp.makeHttpRequest(url, "GET",params);
				try {
					JSONObject data = object.getJSONObject("data");
					formhash = data.getString("formhash");
					posttime = data.getString("posttime");
					noticeauthor = data.getString("noticeauthor");
					noticetrimstr = data.getString("noticetrimstr");
					noticeauthormsg = data.getString("noticeauthormsg");
					reppid = data.getString("reppid");
					reppost = data.getString("reppost");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
		}
		
		/**
		 * Reports the thread with tid as rid, together with fid and the chosen label. The response
		 * is not read, so the success toast appears whenever the task completes.
		 */
		class Report extends  AsyncTask<String,String, String>{
			@Override
			protected String doInBackground(String... arg0) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("reportsubmit", "true"));
				params.add(new BasicNameValuePair("rtype", "post"));
				params.add(new BasicNameValuePair("rid", tid));
				params.add(new BasicNameValuePair("fid", fid));
				params.add(new BasicNameValuePair("message", report_message));
				String url = "http://app-forum.example/misc.php?mod=reportapp&androidflag=1";
				jp.makeHttpRequest(url, "POST", params);
				return null;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Toast.makeText(MomentDetail.this, "举报成功", Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		public void onPause() {
			super.onPause();
			// Closes the analytics session opened in onResume.
			MobclickAgent.onPause(this);
		}
}
