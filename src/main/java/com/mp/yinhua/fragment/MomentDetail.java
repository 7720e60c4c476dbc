/*
 * Shows one post with its cover image, mixed text and image body, liker avatars and a paged
 * comment list, and lets the viewer like, share, comment, reply, delete own comments, toggle
 * privacy, edit, or delete or remove the post. GetMomentDetail fetches one page of the thread in
 * the background into shared fields and lists. Its onPostExecute then fills the list header
 * through initHeaderData and feeds MomentCommentAdapter. Posting a comment chains two tasks:
 * GetHidden fetches the reply form fields, then DoComment submits them and appends the new comment
 * locally. Most other actions change the screen and the shared fields at once and then start a
 * background request whose reply is not applied back.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mp.yinhua.R;
import com.mp.yinhua.SharePopup;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.page.IndexMy;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListViewNoFooter;
import com.mp.yinhua.utils.DragListViewNoFooter.OnRefreshLoadingMoreListener;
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
 * Activity for a single post; it also receives the list's pull-to-refresh and load-more callbacks
 * through onRefresh and onLoadMore.
 */
public class MomentDetail extends Activity implements OnRefreshLoadingMoreListener{
	
	private ImageLoader imageLoader;
	
	private CommonUtil commonUtil;
	
	private JSONParser jp;
	
	/**
	 * More-actions sheet, built on the first call to showMorePop and reused after that, so its
	 * item visibility is fixed at that first build.
	 */
	private PopupWindow pop;
	
	/**
	 * Content view of pop, kept so later calls can show the same sheet again at the bottom.
	 */
	private View view;
	
	/**
	 * Progress dialog shown while a comment is sent; GetHidden dismisses it on network failure,
	 * otherwise DoComment does.
	 */
	private Dialog pd;
	
	/**
	 * Post state as strings, with flags as "0"/"1", filled by GetMomentDetail from the server's
	 * data object, plus the intent extras and the logged-in uid and username. Optional values stay
	 * "" when absent, so the request URLs still build. The like, privacy and comment handlers
	 * change isliked, liketimes, isprivate and replies locally before the server answers. pid is
	 * the reply target: the first post's pid by default, or a comment's pid after its row is
	 * tapped.
	 */
	private String tid="",ctid="",formhash="",nextpage="",replies="",liketimes="",isliked="",fid="",authorid="",author="",dateline="",subject="",messageext="",pid="",subjectnoempty="",
			uid="",username="",noticeid="",noticetype="",isprivate="",perdelthreadcollection="";
	
	/**
	 * aidList maps each attachment id to its width, height and full URL. mesList is the first
	 * post's body in order, each entry holding a type and a content; image entries hold an
	 * attachment id. Both are refilled from page 1 only.
	 */
	private List<Map<String, String>> aidList=new ArrayList<Map<String,String>>(),
			mesList=new ArrayList<Map<String,String>>();
	
	/**
	 * Screen width in pixels; every body image is scaled to this width.
	 */
	private int screenWidth=0;
	
	private RelativeLayout moment_detail_first_layout,moment_detail_more_bg;
	
	private LinearLayout moment_detail_content,moment_detail_header_liked_out,moment_detail_header_liked_layout,moment_detail_user_layout,moment_detail_more_edit,
			moment_detail_more_add,moment_detail_more_private,moment_detail_more_delete,moment_detail_more_goout,moment_detail_more_report;
	
	private View moment_detail_more_delete_view;
	
	private ImageView moment_detail_first_image,moment_detail_first_image_view,moment_detail_photo,moment_detail_like_image,moment_detail_share_image,moment_detail_more,moment_detail_back,moment_detail_private;
	
	private TextView moment_detail_first_title,moment_detail_header_comment_count,moment_detail_header_comment_nodata,moment_detail_name,moment_detail_time,moment_detail_more_cancel,moment_detail_more_private_text;
	
	private ProgressBar moment_detail_pro;
	
	private DragListViewNoFooter moment_detail_listview;
	
	/**
	 * Full URLs of the first post's attachments, in the same order as aidList, so an index into
	 * aidList is also the image browser's index.
	 */
	private String[] images;
	
	/**
	 * Current comment page; GetMomentDetail sets it to 1 on a first-page load and adds 1 on
	 * load-more before it builds the URL.
	 */
	private int page=1;
	
	/**
	 * Comments parsed by the latest request. A new list is made each time; page 1 hands it to a
	 * new adapter, and later pages append it to the adapter's list.
	 */
	private List<Map<String, String>> mapList=new ArrayList<Map<String,String>>();
	
	private MomentCommentAdapter momentCommentAdapter;
	
	private EditText moment_detail_bottom_edit;
	
	/**
	 * firstPid is the first post's pid. returnPid is the pid of a comment just posted from this
	 * screen, skipped in later pages so it is not listed twice. ruid, rusername and rmessage
	 * describe the comment being replied to and are stored with the local copy. clickPid is the
	 * comment chosen for deletion.
	 */
	private String firstPid="",returnPid="",ruid="",rusername="",rmessage="",clickPid="";
	
	/**
	 * Adapter position of the comment chosen for deletion; it is removed from the adapter list
	 * once the user confirms.
	 */
	private int clickPosition=0;
	
	/**
	 * Users who liked the post, used to draw at most five avatars; the like button adds or removes
	 * the viewer here before the server confirms.
	 */
	private List<Map<String, String>> likeList=new ArrayList<Map<String,String>>();
	
	/**
	 * Header redraw flag: "0" before the first load, "1" once the header is drawn, "2" after
	 * opening the edit screen. GetMomentDetail redraws the header only on "0" or "2", and onResume
	 * reloads only on "2", so a pull-to-refresh keeps the old header.
	 */
	private String firstLoad="0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.moment_detail);
		this.overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		// initAttr must run before any task starts, because the tasks read tid and use jp and
		// commonUtil.
		initAttr();
		// Without a network nothing is fetched and the layout stays empty; pulling to refresh can
		// start the load later.
		if (commonUtil.isNetworkAvailable()) {
			new GetMomentDetail(1).execute();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the reverse slide after the default back handling, matching the explicit close
		// paths in this class.
		this.overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
	
	/**
	 * Reads identity and intent extras, finds the views and wires their listeners.
	 */
	private void initAttr() {
		jp=new JSONParser(this);
		commonUtil=new CommonUtil(this);
		imageLoader=ImageLoader.getInstance();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth=dm.widthPixels;
		// Both values default to "" when nothing is stored under "userinfo".
		uid=getSharedPreferences("userinfo", MODE_PRIVATE).getString("uid", "");
		username=getSharedPreferences("userinfo", MODE_PRIVATE).getString("username", "");
		// tid has no default; every request URL and the share link include it.
		tid=getIntent().getStringExtra("tid");
		if (getIntent().getStringExtra("ctid")!=null) {
			ctid=getIntent().getStringExtra("ctid");
		}
		// noticetype is read only together with noticeid, so both stay "" when no notice is
		// passed.
		if (getIntent().getStringExtra("noticeid")!=null) {
			noticeid=getIntent().getStringExtra("noticeid");
			noticetype=getIntent().getStringExtra("noticetype");
		}
		
		moment_detail_back=(ImageView) findViewById(R.id.moment_detail_back);
		moment_detail_photo=(ImageView) findViewById(R.id.moment_detail_photo);
		moment_detail_like_image=(ImageView) findViewById(R.id.moment_detail_like_image);
		moment_detail_name=(TextView) findViewById(R.id.moment_detail_name);
		moment_detail_time=(TextView) findViewById(R.id.moment_detail_time);
		moment_detail_private=(ImageView) findViewById(R.id.moment_detail_private);
		
		moment_detail_more=(ImageView) findViewById(R.id.moment_detail_more);
		moment_detail_share_image=(ImageView) findViewById(R.id.moment_detail_share_image);
		moment_detail_user_layout=(LinearLayout) findViewById(R.id.moment_detail_user_layout);
		
		moment_detail_pro=(ProgressBar) findViewById(R.id.moment_detail_pro);
		
		moment_detail_listview=(DragListViewNoFooter) findViewById(R.id.moment_detail_listview);
		// Pulling down calls onRefresh on this activity, and reaching the end calls onLoadMore.
		moment_detail_listview.setOnRefreshListener(this);
		
		moment_detail_bottom_edit=(EditText) findViewById(R.id.moment_detail_bottom_edit);
		
		moment_detail_bottom_edit.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's send action submits. Blank or whitespace-only text just
				// shows a toast. Otherwise the progress dialog opens and GetHidden starts the
				// two-step post. Returning false lets the editor go on with its default handling
				// of the action.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					if(moment_detail_bottom_edit.getText().toString().trim().equals("")){
						MyApplication.ShowToast(MomentDetail.this, "请输入内容后进行回复");
					}else {
						if (commonUtil.isNetworkAvailable()) {
							pd=commonUtil.createDialog();
							pd.show();
							new GetHidden().execute();
						}
					}
				}
				return false;
			}
			
		});
		moment_detail_bottom_edit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				moment_detail_bottom_edit.setCursorVisible(true);
			}

		});
		
		// Must come after the list view is found, because initHeader adds the header to it.
		initHeader();
		
		moment_detail_back.setOnClickListener(new DoClickListener());
		moment_detail_user_layout.setOnClickListener(new DoClickListener());
		
		// A "comment" extra opens the keyboard at once so the user can start typing a reply to the
		// post.
		if (getIntent().getStringExtra("comment")!=null) {
			commonUtil.showSoftKeyBoard(moment_detail_bottom_edit);
			moment_detail_bottom_edit.setCursorVisible(true);
		}
		
	}

	/**
	 * Inflates the header once and adds it to the list; initHeaderData fills its views later. As a
	 * list header, it scrolls with the comments and counts as one list position.
	 */
	private void initHeader() {
		View header = LayoutInflater.from(this).inflate(R.layout.moment_detail_header, null);
		
		moment_detail_first_layout=(RelativeLayout) header.findViewById(R.id.moment_detail_first_layout);
		moment_detail_first_image=(ImageView) header.findViewById(R.id.moment_detail_first_image);
		moment_detail_first_image_view=(ImageView) header.findViewById(R.id.moment_detail_first_image_view);
		moment_detail_first_title=(TextView) header.findViewById(R.id.moment_detail_first_title);
		moment_detail_content=(LinearLayout) header.findViewById(R.id.moment_detail_content);
		
		moment_detail_header_liked_out=(LinearLayout) header.findViewById(R.id.moment_detail_header_liked_out);
		moment_detail_header_liked_layout=(LinearLayout) header.findViewById(R.id.moment_detail_header_liked_layout);
		
		moment_detail_header_comment_count=(TextView) header.findViewById(R.id.moment_detail_header_comment_count);
		moment_detail_header_comment_nodata=(TextView) header.findViewById(R.id.moment_detail_header_comment_nodata);
		
		moment_detail_listview.addHeaderView(header);
	}
	
	/**
	 * Draws the post from the shared fields: the privacy lock, up to five liker avatars, the
	 * comment count or empty notice, the author row, the like icon and the body. The first body
	 * entry becomes the cover in the fixed header slot, with the title over it. Later entries
	 * become image or text views, added in order.
	 */
	private void initHeaderData() {
		if (isprivate.equals("1")) {
			moment_detail_private.setVisibility(View.VISIBLE);
		}else {
			moment_detail_private.setVisibility(View.GONE);
		}
		// liketimes is a string, and both "" and "0" hide the liker row.
		if(!liketimes.equals("") && !liketimes.equals("0")){
			moment_detail_header_liked_out.setVisibility(View.VISIBLE);
			moment_detail_header_liked_layout.removeAllViews();
			LayoutInflater layout = LayoutInflater.from(this);
			int likesize=0;
			// Caps the row at five avatars: 8 likers draw 5, and tapping the row opens the full
			// list for tid.
			if (likeList.size()>5) {
				likesize=5;
			}else {
				likesize=likeList.size();
			}
			for (int i = 0; i < likesize; i++) {
				View view=layout.inflate(R.layout.moment_detail_photo, null);
				ImageView moment_detail_photo_view=(ImageView) view.findViewById(R.id.moment_detail_photo_view);
				moment_detail_photo_view.setImageResource(R.drawable.nophoto);
				imageLoader.loadImage(likeList.get(i).get("userphoto"), moment_detail_photo_view, true);
				moment_detail_header_liked_layout.addView(view);
			}
			
			moment_detail_header_liked_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(MomentDetail.this, LikesUser.class);
					intent.putExtra("tid", tid);
					startActivity(intent);
				}
			});
		}else {
			moment_detail_header_liked_out.setVisibility(View.GONE);
		}
		
		// A replies value of "" or "0" shows the no-comments notice instead of the count.
		if(!replies.equals("") && !replies.equals("0")){
			moment_detail_header_comment_count.setVisibility(View.VISIBLE);
			moment_detail_header_comment_count.setText("评论"+replies);
			moment_detail_header_comment_nodata.setVisibility(View.GONE);
		}else {
			moment_detail_header_comment_count.setVisibility(View.GONE);
			moment_detail_header_comment_nodata.setVisibility(View.VISIBLE);
		}
		
		imageLoader.loadImage(commonUtil.getImageUrl(authorid, "big"), moment_detail_photo,true);
		moment_detail_name.setText(author);
		moment_detail_time.setText(Html.fromHtml(dateline));
		if (isliked.equals("1")) {
			moment_detail_like_image.setImageResource(R.drawable.liked);
		}else {
			moment_detail_like_image.setImageResource(R.drawable.like_bai);
		}
		LayoutInflater layout = LayoutInflater.from(this);
		moment_detail_content.removeAllViews();
		for (int i = 0; i < mesList.size(); i++) {
			int width=0;
			int height=0;
			int showWidth=screenWidth;
			// The first entry is taken as the cover without checking its type. It is matched by
			// attachment id against aidList, and if no attachment matches, the cover slot stays as
			// it was.
			if (i==0) {
				for (int j = 0; j < aidList.size(); j++) {
					if (aidList.get(j).get("aid").equals(mesList.get(i).get("content"))) {
						// An empty width leaves the layout's own size in place.
						if (!aidList.get(j).get("width").toString().equals("")) {
							width=Integer.parseInt(aidList.get(j).get("width").toString());
							height=Integer.parseInt(aidList.get(j).get("height").toString());
							// Scale to screen width, keeping the aspect ratio
							LayoutParams linearParams = moment_detail_first_image.getLayoutParams();
							linearParams.width = showWidth;
							// Integer arithmetic: an 800x600 image on a 1080 px screen gets
							// 1080*600/800 = 810 px. The outer layout gets the same size so the
							// title overlay fits the image.
							linearParams.height = showWidth*height/width;
							LayoutParams linearParams2 = moment_detail_first_layout.getLayoutParams();
							linearParams2.width = showWidth;
							linearParams2.height = showWidth*height/width;
						}
						imageLoader.loadImage(aidList.get(j).get("url"), moment_detail_first_image, true);
						moment_detail_first_image.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// Always opens the browser at position 0, whatever attachment
								// index matched.
								commonUtil.imageBrower(0, images);
							}
						});
						// A subjectnoempty of "0" hides the title overlay, but the text is still
						// set.
						if (subjectnoempty.equals("0")) {
							moment_detail_first_title.setVisibility(View.GONE);
						}else {
							moment_detail_first_title.setVisibility(View.VISIBLE);
						}
						moment_detail_first_title.setText(subject);
						break;
					}
				}
			}else {
				// An image entry needs a matching attachment; if none matches, its inflated view
				// is never added, so the entry is dropped.
				if (mesList.get(i).get("type").equals("image")) {
					View view=layout.inflate(R.layout.moment_detail_image, null);
					ImageView imageView=(ImageView) view.findViewById(R.id.moment_detail_image_view);
					for (int j = 0; j < aidList.size(); j++) {
						if (aidList.get(j).get("aid").equals(mesList.get(i).get("content"))) {
							if (!aidList.get(j).get("width").toString().equals("")) {
								width=Integer.parseInt(aidList.get(j).get("width").toString());
								height=Integer.parseInt(aidList.get(j).get("height").toString());
								// Scale to screen width, keeping the aspect ratio
								LayoutParams linearParams = imageView.getLayoutParams();
								linearParams.width = showWidth;
								linearParams.height = showWidth*height/width;
							}
							imageLoader.loadImage(aidList.get(j).get("url"), imageView, true);
							// j is copied into a final local for the click handler; because images
							// follows aidList order, the browser opens at this attachment.
							final int index=j;
							view.setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
									commonUtil.imageBrower(index, images);
								}
							});
							moment_detail_content.addView(view);
							break;
						}
					}
				}else {
					TextView textView=(TextView) layout.inflate(R.layout.moment_detail_text, null);
					textView.setText(mesList.get(i).get("content"));
					moment_detail_content.addView(textView);
				}
			}
		}
		// These buttons get listeners only once data has loaded, so taps before the first load do
		// nothing.
		moment_detail_more.setOnClickListener(new DoClickListener());
		moment_detail_like_image.setOnClickListener(new DoClickListener());
		moment_detail_share_image.setOnClickListener(new DoClickListener());
	}
	
	/**
	 * Shows the bottom action sheet. Item visibility is set only on the first build, from whether
	 * the viewer is the author (uid equals authorid), from ctid and from perdelthreadcollection as
	 * they were then. Click listeners are attached again on every show.
	 */
	private void showMorePop(){
        if(pop==null){
            view = LayoutInflater.from(this).inflate(R.layout.moment_detail_more, null);
            pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
            pop.setFocusable(true);
            pop.setAnimationStyle(R.style.pop_anim);

            moment_detail_more_bg=(RelativeLayout) view.findViewById(R.id.moment_detail_more_bg);
            moment_detail_more_cancel=(TextView) view.findViewById(R.id.moment_detail_more_cancel);
            moment_detail_more_edit=(LinearLayout) view.findViewById(R.id.moment_detail_more_edit);
            moment_detail_more_add=(LinearLayout) view.findViewById(R.id.moment_detail_more_add);
            moment_detail_more_private=(LinearLayout) view.findViewById(R.id.moment_detail_more_private);
            moment_detail_more_private_text=(TextView) view.findViewById(R.id.moment_detail_more_private_text);
            moment_detail_more_delete=(LinearLayout) view.findViewById(R.id.moment_detail_more_delete);
            moment_detail_more_goout=(LinearLayout) view.findViewById(R.id.moment_detail_more_goout);
            moment_detail_more_report=(LinearLayout) view.findViewById(R.id.moment_detail_more_report);
            moment_detail_more_delete_view=view.findViewById(R.id.moment_detail_more_delete_view);
            
            // The author gets edit, add to collection, privacy, delete and remove, with report
            // hidden; the privacy label names the action a tap will take.
            if (uid.equals(authorid)) {
            	moment_detail_more_report.setVisibility(View.GONE);
            	
            	if (isprivate.equals("0")) {
            		moment_detail_more_private_text.setText("设为私密");
        		}else {
        			moment_detail_more_private_text.setText("成员可见");
        		}
			}else {
				// Other viewers keep report, plus delete only when the post was opened from a
				// collection (ctid set) and perdelthreadcollection is "1". That delete then
				// removes the post from the collection; see showDeletePop.
				moment_detail_more_edit.setVisibility(View.GONE);
				moment_detail_more_add.setVisibility(View.GONE);
				moment_detail_more_private.setVisibility(View.GONE);
				moment_detail_more_goout.setVisibility(View.GONE);
				
				if (ctid.equals("")) {
					moment_detail_more_delete.setVisibility(View.GONE);
				}else {
					if (perdelthreadcollection.equals("1")) {
						moment_detail_more_delete.setVisibility(View.VISIBLE);
						moment_detail_more_delete_view.setVisibility(View.VISIBLE);
					}else {
						moment_detail_more_delete.setVisibility(View.GONE);
					}
				}
			}
        }

        pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.upload_pop_anim);
		// Animates only the sheet background; the window itself uses pop_anim.
		moment_detail_more_bg.startAnimation(anim);
        
		moment_detail_more_bg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		
		moment_detail_more_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		
		moment_detail_more_edit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Marks the header for redraw, so that on return onResume reloads page 1 and
				// GetMomentDetail rebuilds the header with the edited content.
				firstLoad="2";
				Intent moreIntent=new Intent(MomentDetail.this,EditMoment.class);
				moreIntent.putExtra("tid", tid);
				moreIntent.putExtra("fid", fid);
				moreIntent.putExtra("pid", pid);
				startActivity(moreIntent);
				pop.dismiss();
			}
		});
		
		moment_detail_more_report.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyApplication.ShowToast(MomentDetail.this, "举报成功");
				pop.dismiss();
			}
		});
		
		moment_detail_more_add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(MomentDetail.this, CreateMomentAddCollection.class);
				intent.putExtra("tid", tid);
				startActivity(intent);
				pop.dismiss();
			}
		});
		
		moment_detail_more_private.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					// Flips isprivate and shows the new state at once, also storing it in
					// MyApplication.privateState. SetPrivate sends the new value, and its reply is
					// ignored. Without a network nothing changes, but the sheet still closes.
					if (isprivate.equals("0")) {
						isprivate="1";
						MyApplication.privateState="1";
						moment_detail_more_private_text.setText("成员可见");
						moment_detail_private.setVisibility(View.VISIBLE);
						new SetPrivate().execute("1");
					}else {
						isprivate="0";
						MyApplication.privateState="0";
						moment_detail_more_private_text.setText("设为私密");
						moment_detail_private.setVisibility(View.GONE);
						new SetPrivate().execute("0");
					}
				}
				pop.dismiss();
			}
		});
		
		moment_detail_more_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDeletePop();
				pop.dismiss();
			}
		});
		
		moment_detail_more_goout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showGoOutPop();
				pop.dismiss();
			}
		});
    }
	
	/**
	 * Confirm dialog for deleting the post. On confirm it sets result code 222, starts the request
	 * and finishes right away, without waiting for the reply.
	 */
	private void showDeletePop(){
		View view = LayoutInflater.from(MomentDetail.this).inflate(R.layout.back_pop, null);
		final PopupWindow deletepop=new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,false);
		deletepop.setAnimationStyle(R.style.pop_anim);
		deletepop.setFocusable(true);
		deletepop.setOutsideTouchable(true);
		// Giving the window a background drawable, together with outside touch, lets a tap outside
		// the window close it.
		deletepop.setBackgroundDrawable(new BitmapDrawable());
		deletepop.showAsDropDown(view);
		
		RelativeLayout back_outside=(RelativeLayout) view.findViewById(R.id.back_outside);
		TextView back_content=(TextView) view.findViewById(R.id.back_content);
		TextView back_cancel=(TextView) view.findViewById(R.id.back_cancel);
		TextView back_ok=(TextView) view.findViewById(R.id.back_ok);
		
		back_content.setText("确定要彻底删除该记录吗？");
		
		back_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					// With no collection (ctid "") or without the collection delete flag, DoDelete
					// deletes the whole thread and the result carries delete=1. Otherwise DoGoOut
					// only removes the post from collection ctid, and the result has no extra, so
					// the two cases differ only by that extra.
					if (ctid.equals("") || !perdelthreadcollection.equals("1")) {
						Intent intent=new Intent();
						intent.putExtra("delete", "1");
						MomentDetail.this.setResult(222,intent);
						new DoDelete().execute();
						deletepop.dismiss();
						finish();
						overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
					}else {
						Intent intent=new Intent();
						MomentDetail.this.setResult(222,intent);
						new DoGoOut().execute();
						deletepop.dismiss();
						finish();
						overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
					}
				}
			}
		});
		
		back_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deletepop.dismiss();
			}
		});
		
		back_outside.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deletepop.dismiss();
			}
		});
		// The empty listener makes the message clickable, so a tap on it is consumed by the
		// message and not passed to its parent.
		back_content.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	}
	
	/**
	 * Same dialog as showDeletePop, but confirming always removes the post from collection ctid
	 * through DoGoOut and returns result 222 with no extra.
	 */
	private void showGoOutPop(){
		View view = LayoutInflater.from(MomentDetail.this).inflate(R.layout.back_pop, null);
		final PopupWindow deletepop=new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,false);
		deletepop.setAnimationStyle(R.style.pop_anim);
		deletepop.setFocusable(true);
		deletepop.setOutsideTouchable(true);
		deletepop.setBackgroundDrawable(new BitmapDrawable());
		deletepop.showAsDropDown(view);
		
		RelativeLayout back_outside=(RelativeLayout) view.findViewById(R.id.back_outside);
		TextView back_content=(TextView) view.findViewById(R.id.back_content);
		TextView back_cancel=(TextView) view.findViewById(R.id.back_cancel);
		TextView back_ok=(TextView) view.findViewById(R.id.back_ok);
		
		back_content.setText("确定移出？");
		
		back_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					Intent intent=new Intent();
					MomentDetail.this.setResult(222,intent);
					new DoGoOut().execute();
					deletepop.dismiss();
					finish();
					overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
				}
			}
		});
		
		back_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deletepop.dismiss();
			}
		});
		
		back_outside.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deletepop.dismiss();
			}
		});
		back_content.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	}

	/**
	 * Reloads page 1 only when returning from the edit screen (firstLoad "2"); onCreate starts the
	 * first load itself.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (firstLoad.equals("2") && commonUtil.isNetworkAvailable()) {
			new GetMomentDetail(1).execute();
		}
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * One handler for the header and toolbar buttons, chosen by view id; it holds no state, so
	 * each view can get its own instance.
	 */
	class DoClickListener implements View.OnClickListener {
		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.moment_detail_back:
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
				break;
			case R.id.moment_detail_user_layout:
				Intent userIntent=new Intent(MomentDetail.this, IndexMy.class);
				userIntent.putExtra("uid", authorid);
				userIntent.putExtra("username", author);
				startActivity(userIntent);
				break;
			case R.id.moment_detail_more:
				showMorePop();
				break;
			case R.id.moment_detail_like_image:
				// Like toggle that updates first: the icon, count, likeList and avatar row change
				// at once, then DoLikeTheme sends the new state with formhash. Example: liketimes
				// "3" while liked becomes "2", with MyApplication.likeCount 2 and likeState 0. An
				// empty liketimes just becomes "0" or "1", and MyApplication is not touched.
				if (isliked.equals("1")) {
					isliked="0";
					moment_detail_like_image.setImageResource(R.drawable.like_bai);
					if(liketimes.equals("")){
						liketimes="0";
					}else {
						int newLikeCount=Integer.parseInt(liketimes)-1;
						liketimes=newLikeCount+"";
						MyApplication.likeCount=newLikeCount;
						MyApplication.likeState=0;
					}
					// Removes only the first entry carrying the viewer's uid.
					for (int i = 0; i < likeList.size(); i++) {
						if (uid.equals(likeList.get(i).get("uid"))) {
							likeList.remove(i);
							break;
						}
					}
					new DoLikeTheme(MomentDetail.this,false,tid,formhash).execute();
				}else {
					isliked="1";
					moment_detail_like_image.setImageResource(R.drawable.liked);
					if(liketimes.equals("")){
						liketimes="1";
					}else {
						int newLikeCount=Integer.parseInt(liketimes)+1;
						liketimes=newLikeCount+"";
						MyApplication.likeCount=newLikeCount;
						MyApplication.likeState=1;
					}
					Map<String, String> map=new HashMap<String, String>();
					map.put("uid", uid);
					map.put("userphoto", commonUtil.getImageUrl(uid, "middle"));
					map.put("username", username);
					likeList.add(map);
					new DoLikeTheme(MomentDetail.this,true,tid,formhash).execute();
				}
				// Redraws the avatar row the same way initHeaderData does, capped at five.
				if(!liketimes.equals("") && !liketimes.equals("0")){
					moment_detail_header_liked_out.setVisibility(View.VISIBLE);
					moment_detail_header_liked_layout.removeAllViews();
					LayoutInflater layout = LayoutInflater.from(MomentDetail.this);
					int likesize=0;
					if (likeList.size()>5) {
						likesize=5;
					}else {
						likesize=likeList.size();
					}
					for (int i = 0; i < likesize; i++) {
						View view=layout.inflate(R.layout.moment_detail_photo, null);
						ImageView moment_detail_photo_view=(ImageView) view.findViewById(R.id.moment_detail_photo_view);
						moment_detail_photo_view.setImageResource(R.drawable.nophoto);
						imageLoader.loadImage(likeList.get(i).get("userphoto"), moment_detail_photo_view, true);
						moment_detail_header_liked_layout.addView(view);
					}
					
					moment_detail_header_liked_layout.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(MomentDetail.this, LikesUser.class);
							intent.putExtra("tid", tid);
							startActivity(intent);
						}
					});
				}else {
					moment_detail_header_liked_out.setVisibility(View.GONE);
				}
				break;
			case R.id.moment_detail_share_image:
				// Falls back to a default image when the post has no attachments, and to a default
				// title unless subjectnoempty is neither "0" nor ""; the link opens the thread
				// page for tid.
				String shareImage=CommonUtil.SHARE_IMAGE;
				if (images!=null && images.length>0) {
					shareImage=images[0];
				}
				String shareTitle="美好瞬间，快来欣赏吧";
				if (!subjectnoempty.equals("0") && !subjectnoempty.equals("")) {
					shareTitle=subject;
				}
				// The SharePopup constructor is called only for what it does; the reference is not
				// kept.
				@SuppressWarnings("unused")
				SharePopup share=new SharePopup(MomentDetail.this, shareTitle, "美好瞬间，快来欣赏吧", shareImage, CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid+"&isfrommobile=1");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Pull-to-refresh reloads the first page.
	 */
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetMomentDetail(1).execute();
		}
	}

	/**
	 * Load-more fetches the page after the current one.
	 */
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetMomentDetail(2).execute();
		}
	}
	
	/**
	 * Loads one page of the thread. An index of 1 means the first page (initial load, refresh, or
	 * return from edit), and any other value means the next page. The background step writes the
	 * shared fields directly, then onPostExecute updates the header and list on the UI thread.
	 */
	class GetMomentDetail extends AsyncTask<String, String, String> {
		private boolean Net=true;
		private String success="";
		private int index;
		
		public GetMomentDetail(int index) {
			this.index = index;
		}

		protected String doInBackground(String... urls) {
			if (index==1) {
				page=1;
				returnPid="";// 重新加载第一页：刚发表的评论已在其中，不再跳过
			}else {
				page=page+1;
			}
			// New lists are assigned instead of clearing the old ones, so an adapter holding the
			// previous mapList keeps its items. likeList is rebuilt from every page's likers,
			// while mesList is refilled only on page 1.
			mapList=new ArrayList<Map<String,String>>();
			likeList=new ArrayList<Map<String,String>>();
			mesList=new ArrayList<Map<String,String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url=CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid+"&appflag=1&ctid="+ctid+"&noticeid="+noticeid+"&noticetype="+noticetype+"&page="+page;
			JSONObject json =jp.makeHttpRequest(url, "GET", params);
			// A null reply marks a network failure, which onPostExecute reports through nonet.
			if (json==null) {
				Net=false;
			}else {
				try {
					JSONObject data=json.getJSONObject("data");
					// A data object with a single key carries only result. The next getString then
					// throws, the catch skips the rest, and the fields keep their earlier values.
					if (data.length()==1) {
						success=data.getString("result");
					}
					
					formhash=data.getString("formhash");
					nextpage=data.getString("nextpage");
					replies=data.getString("replies");
					liketimes=data.getString("liketimes");
					isliked=data.getString("isliked");
					fid=data.getString("fid");
					authorid=data.getString("authorid");
					author=data.getString("author");
					dateline=data.getString("dateline");
					subject=data.getString("subject");
					subjectnoempty=data.getString("subjectnoempty");
					isprivate=data.getString("isprivate");
					perdelthreadcollection=data.getString("perdelthreadcollection");
					
					JSONArray threadlikers=data.getJSONArray("threadlikers");
					for (int i = 0; i < threadlikers.length(); i++) {
						JSONObject c=threadlikers.getJSONObject(i);
						Map<String, String> map=new HashMap<String, String>();
						map.put("uid", c.getString("uid"));
						map.put("userphoto", commonUtil.getImageUrl(c.getString("uid"), "middle"));
						map.put("username", c.getString("username"));
						likeList.add(map);
					}
					
					JSONArray details=data.getJSONArray("details");
					if (page==1) {// 第2页起的 details 都是评论，不能覆盖正文的 pid 和图片
					// details[0] is the first post; its pid, attachments and body come from here.
					JSONObject d=details.getJSONObject(0);
					messageext=d.getString("messageext");
					pid=d.getString("pid");
					
					JSONArray attachments=d.getJSONArray("attachments");
					images=new String[attachments.length()];
					aidList=new ArrayList<Map<String,String>>();
					for (int i = 0; i < attachments.length(); i++) {
						JSONObject c=attachments.getJSONObject(i);
						Map<String, String> map=new HashMap<String, String>();
						map.put("aid", c.getString("aid"));
						map.put("height", c.getString("height"));
						map.put("width", c.getString("width"));
						map.put("url", CommonUtil.SERVER_IP+c.getString("url"));
						images[i]=CommonUtil.SERVER_IP+c.getString("url");
						aidList.add(map);
					}
					
					JSONArray messageextarray=d.getJSONArray("messageextarray");
					for (int i = 0; i < messageextarray.length(); i++) {
						JSONObject c=messageextarray.getJSONObject(i);
						Map<String, String> map=new HashMap<String, String>();
						map.put("type", c.getString("type"));
						map.put("content", c.getString("content"));
						mesList.add(map);
					}
					}
					
					// On page 1, details[0] sets firstPid and resets pid, which also drops any
					// reply target chosen before a refresh; every other entry is a comment.
					for (int i = 0; i < details.length(); i++) {
						JSONObject c=details.getJSONObject(i);
						if (i==0 && page==1) {
							firstPid=c.getString("pid");
							pid=firstPid;
						}else {
							Map<String, String> map2=new HashMap<String, String>();
							map2.put("message", c.getString("message"));
							map2.put("author", c.getString("author"));
							map2.put("dateline", c.getString("dateline"));
							map2.put("authorid", c.getString("authorid"));
							map2.put("authorphoto", commonUtil.getImageUrl(c.getString("authorid"), "big"));
							map2.put("pid", c.getString("pid"));
							map2.put("repuid", c.getString("repuid"));
							map2.put("repusername", c.getString("repusername"));
							map2.put("repmessage", c.getString("repmessage"));
							// Skips the comment this screen already appended after posting, so a
							// later page that holds it does not list it twice.
							if (!c.getString("pid").equals(returnPid)) {
								mapList.add(map2);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net==true) {
				// A result of "-1" means the post is gone, so a toast is shown and the activity
				// finishes.
				if (success.equals("-1")) {
					MyApplication.ShowToast(MomentDetail.this, "该内容已被作者删除");
					finish();
					overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
				}
				if (index==1) {
					if(moment_detail_pro.getVisibility()==View.VISIBLE){
						moment_detail_pro.setVisibility(View.GONE);
					}
					
					// The header is redrawn only on the first load or after an edit.
					if (firstLoad.equals("0") || firstLoad.equals("2")) {
						firstLoad="1";
						initHeaderData();
					}
					
					// Page 1 always replaces the adapter with one bound to the new mapList.
					momentCommentAdapter=new MomentCommentAdapter(mapList);
					moment_detail_listview.setAdapter(momentCommentAdapter);
					moment_detail_listview.onRefreshComplete();
					// A nextpage of "0" tells the list there is nothing more to load; any other
					// value keeps load-more enabled.
					if (nextpage.equals("0")) {
						moment_detail_listview.onLoadMoreComplete(true);
					}else {
						moment_detail_listview.onLoadMoreComplete(false);
					}
				}else {
					// Appends to the current adapter, which exists once page 1 has loaded.
					momentCommentAdapter.mList.addAll(mapList);
					momentCommentAdapter.notifyDataSetChanged();
					if (nextpage.equals("0")) {
						moment_detail_listview.onLoadMoreComplete(true);
					}else {
						moment_detail_listview.onLoadMoreComplete(false);
					}
				}
			}else {
				commonUtil.nonet();
			}
			
		}
	}
	
	/**
	 * Binds comment maps to rows. mList is public so the activity can append loaded or posted
	 * comments and remove deleted ones, calling notifyDataSetChanged afterwards.
	 */
	class MomentCommentAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		private ImageLoader imageLoader;
		
		public List<Map<String, String>> mList;
		
		public MomentCommentAdapter(List<Map<String, String>> pList) {
			mInflater = LayoutInflater.from(MomentDetail.this);
			imageLoader=ImageLoader.getInstance();
			// A null or empty input gets a fresh list of its own, so later appends never touch the
			// caller's list.
			if (pList != null && pList.size() > 0) {
				mList = pList;
			} else {
                mList = new ArrayList<Map<String, String>>();
			}
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int index) {
			return mList.get(index);
		}

		/**
		 * The position doubles as the row id, since comments carry no numeric id here.
		 */
		public long getItemId(int index) {
			return index;
		}

		/**
		 * Reuses rows through the ViewHolder tag and rebinds everything each time, including
		 * listeners, which capture this position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.moment_comment_item, null);

				holder.moment_comment_item_photo = (ImageView) convertView.findViewById(R.id.moment_comment_item_photo);
				holder.moment_comment_item_name = (TextView) convertView.findViewById(R.id.moment_comment_item_name);
				holder.moment_comment_item_time = (TextView) convertView.findViewById(R.id.moment_comment_item_time);
				
				holder.moment_comment_item_recomment = (TextView) convertView.findViewById(R.id.moment_comment_item_recomment);
				holder.moment_comment_item_comment = (TextView) convertView.findViewById(R.id.moment_comment_item_comment);
				holder.moment_comment_item_view= convertView.findViewById(R.id.moment_comment_item_view);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Sets the placeholder before the async load, so a reused row does not show the
			// previous author's photo while the new one loads.
			holder.moment_comment_item_photo.setImageResource(R.drawable.nophoto);
			imageLoader.loadImage(mList.get(position).get("authorphoto").toString(), holder.moment_comment_item_photo, true);
			holder.moment_comment_item_name.setText(mList.get(position).get("author").toString());
			holder.moment_comment_item_time.setText(Html.fromHtml(mList.get(position).get("dateline").toString()));
			
			holder.moment_comment_item_photo.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(MomentDetail.this, IndexMy.class);
					intent.putExtra("uid", mList.get(position).get("authorid").toString());
					intent.putExtra("username", mList.get(position).get("author").toString());
					startActivity(intent);
				}
			});
			
			holder.moment_comment_item_name.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(MomentDetail.this, IndexMy.class);
					intent.putExtra("uid", mList.get(position).get("authorid").toString());
					intent.putExtra("username", mList.get(position).get("author").toString());
					startActivity(intent);
				}
			});
			
			// A repuid of "0" or "" marks a plain comment, so the quoted reply line is hidden.
			// Otherwise it shows the replied-to user and message, or a deleted-original notice
			// when repmessage is the literal text "null".
			if (mList.get(position).get("repuid").equals("0") || mList.get(position).get("repuid").equals("")) {
				holder.moment_comment_item_recomment.setVisibility(View.GONE);
			}else {
				holder.moment_comment_item_recomment.setVisibility(View.VISIBLE);
				if(mList.get(position).get("repmessage").toString().equals("null")){
					holder.moment_comment_item_recomment.setText(Html.fromHtml("<font color='#ff6666'>原内容已被作者删除</font>"));
				}else {
					holder.moment_comment_item_recomment.setText(Html.fromHtml("<font color='#ff6666'>"+mList.get(position).get("repusername").toString()+"</font>"
							+"   "+mList.get(position).get("repmessage").toString()));
				}
				// The empty listener makes the quote clickable, so tapping it does not trigger the
				// row's reply handler.
				holder.moment_comment_item_recomment.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
			}
			holder.moment_comment_item_comment.setText(Html.fromHtml(mList.get(position).get("message").toString()));
			// Hides the divider under the last comment only.
			if (position==mList.size()-1) {
				holder.moment_comment_item_view.setVisibility(View.GONE);
			}else {
				holder.moment_comment_item_view.setVisibility(View.VISIBLE);
			}
			
			// Tapping a row makes that comment the reply target: pid, ruid, rusername and rmessage
			// are set for GetHidden and DoComment, and the editor is cleared and hinted with the
			// author's name.
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					commonUtil.showSoftKeyBoard(moment_detail_bottom_edit);
					moment_detail_bottom_edit.setText("");
					moment_detail_bottom_edit.setHint("回复 "+mList.get(position).get("author").toString());
					moment_detail_bottom_edit.setFocusable(true);
					moment_detail_bottom_edit.requestFocus();
					pid=mList.get(position).get("pid").toString();
					ruid=mList.get(position).get("authorid").toString();
					rusername=mList.get(position).get("author").toString();
					rmessage=mList.get(position).get("message").toString();
				}
			});
			
			convertView.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Only the viewer's own comments open the delete dialog. Returning true
					// consumes the long press, while false lets it continue to other handlers.
					if (uid.equals(mList.get(position).get("authorid").toString())) {
						clickPid=mList.get(position).get("pid").toString();
						clickPosition=position;
						showCommentDeletePop();
						return true;
					}
					
					return false;
				}
			});

			return convertView;
		}

		public final class ViewHolder {
			private ImageView moment_comment_item_photo;
			private TextView moment_comment_item_name,moment_comment_item_time,moment_comment_item_recomment,moment_comment_item_comment;
			private View moment_comment_item_view;
		}
	}
	
	/**
	 * Reply form fields returned by GetHidden and sent back by DoComment.
	 */
	private String posttime="",noticeauthor="",noticetrimstr="",noticeauthormsg="",reppid="",reppost="";
	
	/**
	 * First step of posting: fetches the reply form for the current target pid and stores its
	 * fields. When the request returns, even if parsing fails, it starts DoComment; on network
	 * failure it closes the dialog instead.
	 */
	class GetHidden extends AsyncTask<String, String, String> {
		private boolean Net=true;

		protected String doInBackground(String... urls) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url=CommonUtil.SERVER_IP+"forum.php?mod=post&action=reply&fid="+fid+"&tid="+tid+"&reppost="+pid+"&appflag=1";
			JSONObject json =jp.makeHttpRequest(url, "GET", params);
			if (json==null) {
				Net=false;
			}else {
				try {
					JSONObject data=json.getJSONObject("data");

					posttime=data.getString("posttime");
					noticeauthor=data.getString("noticeauthor");
					noticetrimstr=data.getString("noticetrimstr");
					noticeauthormsg=data.getString("noticeauthormsg");
					reppid=data.getString("reppid");
					reppost=data.getString("reppost");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net==true) {
				new DoComment().execute();
			}else {
				pd.dismiss();
				commonUtil.nonet();
			}
		}
	}
	
	class DoComment extends AsyncTask<String, String, String> {
		private String success="";
		private boolean Net=true;

		protected String doInBackground(String... urls) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("posttime", posttime));
			params.add(new BasicNameValuePair("noticeauthor", noticeauthor));
			params.add(new BasicNameValuePair("noticetrimstr", noticetrimstr));
			params.add(new BasicNameValuePair("noticeauthormsg", noticeauthormsg));
			// Reference comparison: true while pid still holds the String last assigned from
			// firstPid, after a page-1 load or a successful post, and then the form's own reppid
			// and reppost are sent. After a row tap, that comment's pid is sent as both.
			if (pid==firstPid) {
				params.add(new BasicNameValuePair("reppid", reppid));
				params.add(new BasicNameValuePair("reppost", reppost));
			}else {
				params.add(new BasicNameValuePair("reppid", pid));
				params.add(new BasicNameValuePair("reppost", pid));
			}
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("tid", tid));
			params.add(new BasicNameValuePair("message", moment_detail_bottom_edit.getText().toString()));
			String url=CommonUtil.SERVER_IP+"forum.php?mod=post&action=reply&fid="+fid+"&tid="+tid+"&replysubmit=yes&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json==null) {
				Net=false;
			}else {
				try {
					JSONObject data=json.getJSONObject("data");
					// Only success "1" counts; the new comment's pid goes into returnPid so later
					// pages skip the server's copy.
					success=data.getString("success");
					if (success.equals("1")) {
						returnPid=data.getString("pid");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog closes first, whatever the outcome.
			pd.dismiss();
			if (Net==true) {
				if (success.equals("1")) {
					MyApplication.ShowToast(MomentDetail.this, "评论成功");
					// Appends a local copy instead of reloading: the viewer as author, a fixed
					// relative time label, returnPid as its pid, and the current reply target
					// fields.
					Map<String, String> map=new HashMap<String, String>();
					map.put("message", moment_detail_bottom_edit.getText().toString());
					map.put("author", username);
					map.put("dateline", "1秒前");
					map.put("authorid", uid);
					map.put("authorphoto", commonUtil.getImageUrl(uid, "big"));
					map.put("pid", returnPid);
					map.put("repuid", ruid);
					map.put("repusername", rusername);
					map.put("repmessage", rmessage);
					momentCommentAdapter.mList.add(map);
					momentCommentAdapter.notifyDataSetChanged();
					if(momentCommentAdapter.mList.size()>0){
						// getCount includes the header, so this scrolls to the very end where the
						// new row sits.
						moment_detail_listview.smoothScrollToPosition(moment_detail_listview.getCount());
					}
					moment_detail_bottom_edit.setText("");
					// Resets the reply target to the first post for the next comment.
					pid=firstPid;
					ruid="";
					rusername="";
					rmessage="";
					
					if(!replies.equals("") && !replies.equals("0")){
						// Example: "5" becomes "6", and "" or "0" becomes "1".
						replies=(Integer.parseInt(replies)+1)+"";
					}else {
						replies="1";
					}
					moment_detail_header_comment_count.setVisibility(View.VISIBLE);
					moment_detail_header_comment_count.setText("评论"+replies);
					moment_detail_header_comment_nodata.setVisibility(View.GONE);
				}else {
					MyApplication.ShowToast(MomentDetail.this, "评论失败");
				}
			}else {
				commonUtil.nonet();
			}
		}
	}
	
	/**
	 * Deletes the whole thread; it is sent while the activity finishes, so the reply is only
	 * printed.
	 */
	class DoDelete extends AsyncTask<String, String, String> {

		protected String doInBackground(String... urls) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("submitdelete", "1"));
			String url=CommonUtil.SERVER_IP+"forum.php?mod=threaddeletecp&op=delete&tid="+tid+"&formhash="+formhash+"&appflag=1&submitdelete=1";
			JSONObject json =jp.makeHttpRequest(url, "POST", params);
			if (json!=null) {
				System.out.println(json.toString());
			}
			return null;
		}
		
	}
	
	/**
	 * Removes thread tid from collection ctid; the reply is only printed.
	 */
	class DoGoOut extends AsyncTask<String, String, String> {

		protected String doInBackground(String... urls) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("ctid", ctid));
			params.add(new BasicNameValuePair("delthread", tid));
			String url=CommonUtil.SERVER_IP+"forum.php?mod=collection&action=edit&op=delthread&appflag=1";
			JSONObject json =jp.makeHttpRequest(url, "POST", params);
			if (json!=null) {
				System.out.println(json.toString());
			}
			return null;
		}
		
	}
	
	/**
	 * urls[0] is the new private flag, "1" or "0", as passed by the privacy toggle.
	 */
	class SetPrivate extends AsyncTask<String, String, String> {

		protected String doInBackground(String... urls) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("submitsetting", "1"));
			params.add(new BasicNameValuePair("private", urls[0]));
			String url=CommonUtil.SERVER_IP+"forum.php?mod=threadsettingcp&op=setting&tid="+tid+"&appflag=1";
			jp.makeHttpRequest(url, "POST", params);
			return null;
		}
	}
	
	/**
	 * Confirm dialog for the comment saved in clickPid and clickPosition by the long-press
	 * handler. This local pop is separate from the field used by showMorePop. Confirming updates
	 * the count, removes the row and sends the delete, and the dialog closes either way.
	 */
	private void showCommentDeletePop(){
		View view = LayoutInflater.from(MomentDetail.this).inflate(R.layout.back_pop, null);
		final PopupWindow pop=new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(view);
		
		RelativeLayout back_outside=(RelativeLayout) view.findViewById(R.id.back_outside);
		TextView back_content=(TextView) view.findViewById(R.id.back_content);
		TextView back_cancel=(TextView) view.findViewById(R.id.back_cancel);
		TextView back_ok=(TextView) view.findViewById(R.id.back_ok);
		
		back_content.setText("确定删除此条评论？");
		
		back_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					// Example: "1" becomes "0", which switches to the empty notice, and "" or "0"
					// stays "0".
					if(!replies.equals("") && !replies.equals("0")){
						replies=(Integer.parseInt(replies)-1)+"";
					}else {
						replies="0";
					}
					if(!replies.equals("") && !replies.equals("0")){
						moment_detail_header_comment_count.setVisibility(View.VISIBLE);
						moment_detail_header_comment_count.setText("评论"+replies);
						moment_detail_header_comment_nodata.setVisibility(View.GONE);
					}else {
						moment_detail_header_comment_count.setVisibility(View.GONE);
						moment_detail_header_comment_nodata.setVisibility(View.VISIBLE);
					}
					// Removes by the position stored at long-press time.
					momentCommentAdapter.mList.remove(clickPosition);
					momentCommentAdapter.notifyDataSetChanged();
					new DoDeleteComment().execute();
				}
				pop.dismiss();
			}
		});
		
		back_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		
		back_outside.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		back_content.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	}
	
	/**
	 * Sends the edit form with delete=1 for clickPid; the reply is ignored.
	 */
	class DoDeleteComment extends AsyncTask<String, String, String> {

		protected String doInBackground(String... urls) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("tid", tid));
			params.add(new BasicNameValuePair("pid", clickPid));
			params.add(new BasicNameValuePair("delete", "1"));
			String url=CommonUtil.SERVER_IP+"forum.php?mod=post&action=edit&editsubmit=1&appflag=1";
			jp.makeHttpRequest(url, "POST", params);
			return null;
		}
	}

}
