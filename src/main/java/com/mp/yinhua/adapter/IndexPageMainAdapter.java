/*
 * Renders a feed of posts as list rows, where each row is a map with keys such as author,
 * dateline, subject, message, images, collections, liketimes and tid. getView binds each row
 * through a cached ViewHolder. It wires taps to open the author's page, the detail screen, a share
 * popup, a like toggle and a "more" menu. The row's more button copies authorid, tid, isprivate
 * and the position into fields before calling showMorePop, and every menu action reads those
 * fields. Privacy changes, deletions and collection removals first edit mList and redraw, then run
 * an AsyncTask that POSTs to the server.
 */
package com.mp.yinhua.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.SharePopup;
import com.mp.yinhua.fragment.CreateMomentAddCollection;
import com.mp.yinhua.fragment.DoLikeTheme;
import com.mp.yinhua.fragment.EditMoment;
import com.mp.yinhua.fragment.MomentDetail;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.page.IndexMy;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.mp.yinhua.utils.MyLinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class IndexPageMainAdapter extends BaseAdapter {

	private LayoutInflater mInflater;	
	private Context context;
	private String formhash = "";
	private ImageLoader imageLoader;
	/**
	 * Public and edited in place by the like, privacy and removal handlers. When the caller passes
	 * a non-empty list, the caller's own list is the one being changed.
	 */
	public List<Map<String, Object>> mList;
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Id of the logged-in user, read once from the "userinfo" preferences. It is compared with
	 * authorid to decide whether the more menu shows owner or non-owner actions.
	 */
	private String uid = "";
	private String authorid = "";
	/**
	 * The next fields hold the views of the most recently opened more popup; each showMorePop call
	 * overwrites them.
	 */
	private View view;
	private PopupWindow pop;
	private RelativeLayout moment_detail_more_bg;
	private TextView moment_detail_more_cancel;
	private LinearLayout moment_detail_more_edit;
	private LinearLayout moment_detail_more_add;
	private LinearLayout moment_detail_more_private;
	private TextView moment_detail_more_private_text;
	private LinearLayout moment_detail_more_delete;
	private LinearLayout moment_detail_more_goout;
	private LinearLayout moment_detail_more_report;
	private View moment_detail_more_delete_view;
	private String ctid = "";
	/**
	 * tid and perm, like authorid, describe the row whose more button was last tapped. The popup
	 * listeners and the background tasks read these fields, not the row position.
	 */
	private String tid = "";
	private String perm = "";
	/**
	 * "1" combined with a non-empty ctid lets a non-author delete or remove posts from the
	 * collection.
	 */
	private String permiteditthread = "";
	/**
	 * Index of the last row tapped by comment, more or body. It stays -1 until then, and the popup
	 * actions use it to update or remove the entry in mList.
	 */
	public int clickPosition = -1;
	
	public IndexPageMainAdapter(Context context,List<Map<String, Object>> pList,String formhash,String ctid,String permiteditthread) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.formhash = formhash;
		this.imageLoader = ImageLoader.getInstance();
		this.ctid = ctid;
		this.permiteditthread = permiteditthread;
		SharedPreferences preferences = context.getSharedPreferences("userinfo",Context.MODE_PRIVATE);
		uid = preferences.getString("uid", "");
		jp = new JSONParser(context);
		commonUtil = new CommonUtil(context);
		// A null or empty input gets a fresh list, so getCount returns 0 instead of failing, and
		// later edits don't reach the caller's list.
		if(pList != null && pList.size() > 0){
			this.mList = pList;
		}else{
			this.mList = new ArrayList<Map<String,Object>>();
		}
	}
	@Override
	public int getCount() {
		return mList.size();
	}
	@Override
	public Object getItem(int arg0) {
		return mList.get(arg0);
	}
	@Override
	public long getItemId(int arg0) {
		// The position serves as the id, so ids are stable only while the list is not reordered or
		// shortened.
		return arg0;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		
		ViewHolder holder;
	    // Rows are recycled: child views are looked up once, when a row is first inflated, and
	    // kept in a ViewHolder stored as the view's tag.
	    if (convertView == null) {
	       holder = new ViewHolder();	      
	       convertView = mInflater.inflate(R.layout.index_page_main_item, null);
	       holder.ipmi_private = (ImageView)convertView.findViewById(R.id.ipmi_private);
	       holder.ipmi_more = (ImageView)convertView.findViewById(R.id.ipmi_more);
	       holder.ipmi_photo = (ImageView)convertView.findViewById(R.id.ipmi_photo);
	       holder.ipmi_name = (TextView)convertView.findViewById(R.id.ipmi_name);
	       holder.ipmi_time = (TextView)convertView.findViewById(R.id.ipmi_time);
	       holder.ipmi_title = (TextView)convertView.findViewById(R.id.ipmi_title);
	       holder.ipmi_message = (TextView)convertView.findViewById(R.id.ipmi_message);
	       holder.ipmi_image_outlayout = (HorizontalScrollView)convertView.findViewById(R.id.ipmi_image_outlayout);
	       holder.ipmi_collection_outlayout = (LinearLayout)convertView.findViewById(R.id.ipmi_collection_outlayout);
	       holder.ipmi_image_layout = (LinearLayout)convertView.findViewById(R.id.ipmi_image_layout);
	       holder.ipmi_collection_layout = (MyLinearLayout)convertView.findViewById(R.id.ipmi_collection_layout);
	       holder.ipmi_share_layout = (RelativeLayout)convertView.findViewById(R.id.ipmi_share_layout);
	       holder.ipmi_comment_layout = (RelativeLayout)convertView.findViewById(R.id.ipmi_comment_layout);
	       holder.ipmi_like_layout = (RelativeLayout)convertView.findViewById(R.id.ipmi_like_layout);
	       holder.ipmi_comment_count = (TextView)convertView.findViewById(R.id.ipmi_comment_count);
	       holder.ipmi_like_text = (TextView)convertView.findViewById(R.id.ipmi_like_text);
	       holder.ipmi_like_count = (TextView)convertView.findViewById(R.id.ipmi_like_count);
	       convertView.setTag(holder);	       
		}else{
	       holder = (ViewHolder) convertView.getTag();
		}
		
      	// Resets to the placeholder before the asynchronous load, so a recycled row does not keep
      	// showing the previous author's photo while the new one loads.
      	holder.ipmi_photo.setImageResource(R.drawable.nophoto);
      	imageLoader.loadImage(mList.get(position).get("authorphoto").toString(), holder.ipmi_photo,true);
      	
      	holder.ipmi_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context,IndexMy.class);
				intent.putExtra("uid", mList.get(position).get("authorid").toString());
				intent.putExtra("username", mList.get(position).get("author").toString());
				context.startActivity(intent);
			}
      	});
      	
      	holder.ipmi_name.setText(Html.fromHtml(mList.get(position).get("author").toString()));
      	holder.ipmi_time.setText(Html.fromHtml(mList.get(position).get("dateline").toString()));
      	// The flag must be exactly "1" to show the subject; any other value hides the title view.
      	if(mList.get(position).get("subjectnoempty").toString().equals("1")){
      		holder.ipmi_title.setVisibility(View.VISIBLE);
      		holder.ipmi_title.setText(mList.get(position).get("subject").toString());
      	}else{
      		holder.ipmi_title.setVisibility(View.GONE);
      	}
      	
      	// "0" means the post has text, so the message is shown as HTML; any other value hides it.
      	if(mList.get(position).get("onlyimage").toString().equals("0")){
      		holder.ipmi_message.setVisibility(View.VISIBLE);
      		holder.ipmi_message.setText(Html.fromHtml(mList.get(position).get("message").toString()));
      	}else{
      		holder.ipmi_message.setVisibility(View.GONE);
      	}
      	
      	// The images entry is expected to be a list of maps with "width", "height" and "url"
      	// string values.
      	final List<Map<String, String>> imageList = (List<Map<String,String>>) mList.get(position).get("images");
      	if(imageList.size() > 0){
      		holder.ipmi_image_outlayout.setVisibility(View.VISIBLE);
      		// Clears thumbnails left from the row this view showed before recycling; without it,
      		// images would pile up.
      		holder.ipmi_image_layout.removeAllViews();
      		for(int i = 0;i<imageList.size();i++){
      			View view = mInflater.inflate(R.layout.index_page_main_item_image, null);
      			ImageView ipmii_imageView = (ImageView)view.findViewById(R.id.ipmii_imageView);
      			int width = Integer.parseInt(imageList.get(i).get("width"));
      			int height = Integer.parseInt(imageList.get(i).get("height"));
      			ViewGroup.LayoutParams params = ipmii_imageView.getLayoutParams();
      			// Every thumbnail is drawn 500 px tall, with the width scaled to keep the aspect
      			// ratio using integer division. For example, 800x400 becomes 1000x500, and 300x400
      			// becomes 375x500.
      			params.width = width*500/height;
      			params.height = 500;
      			imageLoader.loadImage(imageList.get(i).get("url"), ipmii_imageView,true);
      			// A final copy of the loop index, so each thumbnail's listener opens the image
      			// browser at its own position.
      			final int a = i;
      			ipmii_imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The URL array is built when the thumbnail is tapped, from the same
						// imageList captured for this row, so the browser can page through all of
						// the post's images.
						String [] urls = new String [imageList.size()];
						for(int j = 0;j<imageList.size();j++){
							urls[j] = imageList.get(j).get("url");
						}
	      				commonUtil.imageBrower(a, urls);
					}
				});
      			holder.ipmi_image_layout.addView(view);
      		}
      		
      	}else{
      		holder.ipmi_image_outlayout.setVisibility(View.GONE);
      	}
      	
      	if(mList.get(position).get("isprivate").toString().equals("1")){
      		holder.ipmi_private.setVisibility(View.VISIBLE);
      	}else{
      		holder.ipmi_private.setVisibility(View.GONE);
      	}
      	
      	final List<Map<String, String>> collectionList = (List<Map<String,String>>) mList.get(position).get("collections");
      	if(collectionList.size() > 0){
      		holder.ipmi_collection_outlayout.setVisibility(View.VISIBLE);
      		// Cleared for the same recycling reason as the image strip.
      		holder.ipmi_collection_layout.removeAllViews();
      		for(int i = 0;i<collectionList.size();i++){
          		View view = mInflater.inflate(R.layout.index_page_main_item_text, null);
          		TextView ipmit_textView = (TextView)view.findViewById(R.id.ipmit_textView);
          		// Names are joined with a grey comma after every entry except the last. For
          		// example, ["A","B"] renders as "A," then "B".
          		if(i == collectionList.size() - 1){
          			ipmit_textView.setText(Html.fromHtml(collectionList.get(i).get("name")));
          		}else{
          			ipmit_textView.setText(Html.fromHtml(collectionList.get(i).get("name") + "<font color='#666666'>,</font>"));
          		}
          		holder.ipmi_collection_layout.addView(view);
          	}
      	}else{
      		holder.ipmi_collection_outlayout.setVisibility(View.GONE);
      	}
      	
      	holder.ipmi_comment_count.setText(mList.get(position).get("replies").toString());
      	holder.ipmi_comment_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Records which row opened the detail screen; the public clickPosition stays
				// readable after the result with request code 222 comes back.
				clickPosition = position;
				Intent intent = new Intent(context,MomentDetail.class);
				intent.putExtra("tid", mList.get(position).get("tid").toString());
				intent.putExtra("ctid", ctid);
				// The extra "comment" = "1" is what separates this entry point from the plain row
				// tap further down, which sends only tid and ctid.
				intent.putExtra("comment", "1");
				((Activity) context).startActivityForResult(intent, 222);
			}
      	});
      	
      	holder.ipmi_like_count.setText(mList.get(position).get("liketimes").toString());
      	// The liked state is copied into the TextView's tag as "1" or "0". The click handler reads
      	// the tag, not the map, to decide which way to toggle.
      	if(mList.get(position).get("isliked").toString().equals("1")){
      		holder.ipmi_like_text.setText("已赞");
      		holder.ipmi_like_text.setTag("1");
      	}else{
      		holder.ipmi_like_text.setText("赞");
      		holder.ipmi_like_text.setTag("0");
      	}
      	// A final alias so the anonymous listener can reach this row's views.
      	final ViewHolder holder1 = holder;
      	holder.ipmi_like_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Unliking decreases the shown count by one (for example, "5" becomes "4" and
				// liketimes is set to "4"). An empty count or "0" is shown as "0" and liketimes is
				// left unchanged. The view and mList change before DoLikeTheme sends the request.
				if(holder1.ipmi_like_text.getTag().toString().equals("1")){
					holder1.ipmi_like_text.setText("赞");
					holder1.ipmi_like_text.setTag("0");
					mList.get(position).put("isliked", "0");
					if(holder1.ipmi_like_count.getText().toString().equals("") || holder1.ipmi_like_count.getText().toString().equals("0")){
						holder1.ipmi_like_count.setText("0");
					}else{
						int a = Integer.parseInt(holder1.ipmi_like_count.getText().toString()) - 1;
        				holder1.ipmi_like_count.setText(a+"");
        				mList.get(position).put("liketimes", a+"");
					}
					new DoLikeTheme(context,false,mList.get(position).get("tid").toString(),formhash).execute();
				}else{
					holder1.ipmi_like_text.setText("已赞");
					holder1.ipmi_like_text.setTag("1");
					mList.get(position).put("isliked", "1");
					// Liking turns an empty or "0" count into "1"; otherwise it adds one, for
					// example "4" becomes "5". The result is stored back as liketimes.
					if(holder1.ipmi_like_count.getText().toString().equals("") || holder1.ipmi_like_count.getText().toString().equals("0")){
						holder1.ipmi_like_count.setText("1");
						mList.get(position).put("liketimes", "1");
					}else{
						int a = Integer.parseInt(holder1.ipmi_like_count.getText().toString()) + 1;
        				holder1.ipmi_like_count.setText(a+"");
        				mList.get(position).put("liketimes", a+"");
					}
					new DoLikeTheme(context,true,mList.get(position).get("tid").toString(),formhash).execute();
				}
			}
      	});
      	
      	holder.ipmi_share_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// When the post has no subject or no text, a fixed promotional phrase is used
				// instead. The shared image is the first thumbnail, or CommonUtil.SHARE_IMAGE when
				// there are none.
				String title = "";
  	      		if(mList.get(position).get("subjectnoempty").toString().equals("1")){
  	      			title = mList.get(position).get("subject").toString();
  	      		}else{
  	      			title = "美好瞬间，快来欣赏吧";
  	      		}
  	      		String message = "";
  	      		if(mList.get(position).get("onlyimage").toString().equals("0")){
  	      			message = mList.get(position).get("message").toString();
  	      		}else{
  	      			message = "美好瞬间，快来欣赏吧";
  	      		}
  	      		String image_url = "";
  	      		if(imageList.size() > 0){
  	      			image_url = imageList.get(0).get("url");
  	      		}else{
  	      			image_url = CommonUtil.SHARE_IMAGE;
  	      		}
  	      		// The shared link is the server's web view of the thread, built from tid with
  	      		// isfrommobile=1.
  	      		String detail_url = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + mList.get(position).get("tid").toString() + "&isfrommobile=1";
  	      		new SharePopup(context, title, message, image_url, detail_url);
			}
      	});
      	
      	holder.ipmi_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// These assignments must come before showMorePop, because the menu's visibility
				// rules and every action inside it read these fields.
				clickPosition = position;
				authorid = mList.get(position).get("authorid").toString();
				tid = mList.get(position).get("tid").toString();
				perm = mList.get(position).get("isprivate").toString();
				showMorePop();
			}
      	});
      	
      	convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				clickPosition = position;
				Intent intent = new Intent(context,MomentDetail.class);
				intent.putExtra("tid", mList.get(position).get("tid").toString());
				intent.putExtra("ctid", ctid);
				((Activity) context).startActivityForResult(intent, 222);
			}
      	});
	    return convertView;
	}
	
	//更多操作
	private void showMorePop() {
		// Each call inflates a fresh view and PopupWindow, replacing the ones kept in the fields.
		view = LayoutInflater.from(context).inflate(R.layout.moment_detail_more, null);
		pop = new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,false);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.pop_anim); 
		moment_detail_more_bg = (RelativeLayout)view.findViewById(R.id.moment_detail_more_bg);
		moment_detail_more_cancel = (TextView)view.findViewById(R.id.moment_detail_more_cancel);
		moment_detail_more_edit = (LinearLayout)view.findViewById(R.id.moment_detail_more_edit);
		moment_detail_more_add = (LinearLayout)view.findViewById(R.id.moment_detail_more_add);
		moment_detail_more_private = (LinearLayout)view.findViewById(R.id.moment_detail_more_private);
		moment_detail_more_private_text = (TextView)view.findViewById(R.id.moment_detail_more_private_text);
		moment_detail_more_delete = (LinearLayout)view.findViewById(R.id.moment_detail_more_delete);
		moment_detail_more_goout = (LinearLayout)view.findViewById(R.id.moment_detail_more_goout);
		moment_detail_more_report = (LinearLayout)view.findViewById(R.id.moment_detail_more_report);
		moment_detail_more_delete_view = view.findViewById(R.id.moment_detail_more_delete_view);
		
		// For the author, report is hidden, and the privacy entry is labelled by the current perm:
		// "0" offers to make the post private, and anything else offers to make it visible to
		// members.
		if(uid.equals(authorid)){
			moment_detail_more_report.setVisibility(View.GONE);
			if(perm.equals("0")){
				moment_detail_more_private_text.setText("设为私密");
			}else{
				moment_detail_more_private_text.setText("成员可见");
			}
		}else{
			// A non-author loses edit, add, privacy and remove. Delete appears only inside a
			// collection (non-empty ctid) when permiteditthread is "1".
			moment_detail_more_edit.setVisibility(View.GONE);
			moment_detail_more_add.setVisibility(View.GONE);
			moment_detail_more_private.setVisibility(View.GONE);
			moment_detail_more_goout.setVisibility(View.GONE);
			if(!ctid.equals("") && permiteditthread.equals("1")){
				moment_detail_more_delete.setVisibility(View.VISIBLE);
				moment_detail_more_delete_view.setVisibility(View.VISIBLE);
			}else{
				moment_detail_more_delete.setVisibility(View.GONE);
			}
		}
        // The popup fills the screen and is anchored at the bottom of the activity's decor view,
        // and the background then plays the slide-in animation.
        pop.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.upload_pop_anim);
		moment_detail_more_bg.startAnimation(anim);
		
		// Tapping the background outside the menu closes it.
		moment_detail_more_bg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pop.dismiss();
			}
		});
		
		moment_detail_more_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pop.dismiss();
			}
		});
		
		moment_detail_more_edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent moreIntent = new Intent(context, EditMoment.class);
				moreIntent.putExtra("tid", tid);
				context.startActivity(moreIntent);
				pop.dismiss();
			}
		});
		
		moment_detail_more_report.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MyApplication.ShowToast(context, "举报成功");
				pop.dismiss();
			}
		});
		
		moment_detail_more_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context,CreateMomentAddCollection.class);
				intent.putExtra("tid", tid);
				context.startActivity(intent);
				pop.dismiss();
			}
		});
		
		moment_detail_more_private.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//切换私密状态
				if(commonUtil.isNetworkAvailable()){
					if(perm.equals("0")){
						mList.get(clickPosition).put("isprivate", "1");
						notifyDataSetChanged();
						new SetPrivate().execute("1");
					}else{
						mList.get(clickPosition).put("isprivate", "0");
						notifyDataSetChanged();
						new SetPrivate().execute("0");
					}
				}
				pop.dismiss();
			}
		});
		
		moment_detail_more_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//删除
				showDeletePop();
				pop.dismiss();
			}
		});
		
		moment_detail_more_goout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//移出
				showGoOutPop();
				pop.dismiss();
			}
		});
	}
	
	/**
	 * POSTs formhash, submitsetting=1 and the new private value ("1" or "0") to the thread
	 * settings endpoint for the current tid. The response is discarded and the task returns null.
	 */
	class SetPrivate extends AsyncTask<String , String, String>{
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("submitsetting", "1"));
			params.add(new BasicNameValuePair("private", arg0[0]));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=threadsettingcp&op=setting&tid=" + tid + "&appflag=1";
			jp.makeHttpRequest(url, "POST", params);
			return null;
		}	
	}
	
	//确定要彻底删除该记录吗？
	private void showDeletePop() {
		// A confirmation popup. setOutsideTouchable together with a background drawable lets
		// touches outside the content dismiss it.
		View view = LayoutInflater.from(context).inflate(R.layout.back_pop, null);
		final PopupWindow deletepop = new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,false);
		deletepop.setAnimationStyle(R.style.pop_anim); 
		deletepop.setFocusable(true);
		deletepop.setOutsideTouchable(true);	
		deletepop.setBackgroundDrawable(new BitmapDrawable());
		deletepop.showAsDropDown(((Activity) context).getWindow().getDecorView());

		RelativeLayout back_outside = (RelativeLayout)view.findViewById(R.id.back_outside);
		TextView back_content = (TextView)view.findViewById(R.id.back_content);
		TextView back_cancel = (TextView)view.findViewById(R.id.back_cancel);
		TextView back_ok = (TextView)view.findViewById(R.id.back_ok);
		back_content.setText("确定要彻底删除该记录吗？");
		back_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This uses the same test that made delete visible to non-authors: for them,
				// confirming removes the post from the collection through DoGoOut. The author's
				// delete removes the whole thread through DoDelete.
				if(!uid.equals(authorid) && !ctid.equals("") && permiteditthread.equals("1")){
					if(commonUtil.isNetworkAvailable()){
						// The row is removed locally before the request runs. With no network, the
						// confirmation stays open and nothing is removed.
						mList.remove(clickPosition);
						notifyDataSetChanged();
						new DoGoOut().execute();
						deletepop.dismiss();
					}
				}else{
					if(commonUtil.isNetworkAvailable()){
						mList.remove(clickPosition);
						notifyDataSetChanged();
						new DoDelete().execute();
						deletepop.dismiss();
					}
				}
			}
		});
		back_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				deletepop.dismiss();
			}
		});
		back_outside.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				deletepop.dismiss();
			}
		});
		// An empty listener makes the message text clickable, so taps on it are consumed and do
		// not reach back_outside, which would dismiss.
		back_content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

			}
		});
	}
	
	/**
	 * Deletes the thread in tid. formhash and submitdelete go in the query string, and
	 * submitdelete is also sent in the POST body. The returned JSON is printed to standard output.
	 */
	class DoDelete extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("submitdelete", "1"));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=threaddeletecp&op=delete&tid=" + tid + "&formhash=" + formhash + "&appflag=1&submitdelete=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			System.out.println(json.toString());
			return null;
		}
		
	}
	
	//移出
	private void showGoOutPop() {
		// Same confirmation layout as showDeletePop, but confirming always takes the
		// collection-removal path.
		View view = LayoutInflater.from(context).inflate(R.layout.back_pop, null);
		final PopupWindow deletepop = new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,false);
		deletepop.setAnimationStyle(R.style.pop_anim); 
		deletepop.setFocusable(true);
		deletepop.setOutsideTouchable(true);	
		deletepop.setBackgroundDrawable(new BitmapDrawable());
		deletepop.showAsDropDown(((Activity) context).getWindow().getDecorView());

		RelativeLayout back_outside = (RelativeLayout)view.findViewById(R.id.back_outside);
		TextView back_content = (TextView)view.findViewById(R.id.back_content);
		TextView back_cancel = (TextView)view.findViewById(R.id.back_cancel);
		TextView back_ok = (TextView)view.findViewById(R.id.back_ok);
		back_content.setText("确定移出？");
		back_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(commonUtil.isNetworkAvailable()){
					mList.remove(clickPosition);
					notifyDataSetChanged();
					new DoGoOut().execute();
					deletepop.dismiss();
				}
			}
		});
		back_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				deletepop.dismiss();
			}
		});
		back_outside.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				deletepop.dismiss();
			}
		});
		back_content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

			}
		});
	}
	
	/**
	 * Removes thread tid from collection ctid by POSTing formhash, ctid and delthread to the
	 * collection edit endpoint, then prints the JSON reply.
	 */
	class DoGoOut extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("ctid", ctid));
			params.add(new BasicNameValuePair("delthread", tid));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=edit&op=delthread&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			System.out.println(json.toString());
			return null;
		}
	}
	
	
	/**
	 * Holds the child views of one inflated row so getView can rebind a recycled row without
	 * searching for them again.
	 */
	private final class ViewHolder {
		private ImageView ipmi_private;
		private ImageView ipmi_more;
	    private ImageView ipmi_photo;
	    private TextView ipmi_name;
	    private TextView ipmi_time;
	    private TextView ipmi_title;
	    private TextView ipmi_message;
	    private HorizontalScrollView ipmi_image_outlayout;
	    private LinearLayout ipmi_collection_outlayout;
	    private LinearLayout ipmi_image_layout;
	    private MyLinearLayout ipmi_collection_layout; 
	    private RelativeLayout ipmi_share_layout;
	    private RelativeLayout ipmi_comment_layout;
	    private RelativeLayout ipmi_like_layout;
	    private TextView ipmi_comment_count;
	    private TextView ipmi_like_text;
	    private TextView ipmi_like_count;
	}
}
