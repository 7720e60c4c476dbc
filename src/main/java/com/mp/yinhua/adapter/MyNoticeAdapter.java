/*
 * Shows the user's notices and routes each tap by notice type to a moment, profile or group
 * screen, clearing the row's new badge locally. A long press stores the row's id, type and
 * position in fields, then showDeletePop asks for confirmation. On OK, when a network is
 * available, the row is removed from mList at once, and DoDelete sends a GET to the server built
 * from those stored fields plus formhash. The fields are shared by every row, so the latest long
 * press decides what is removed and sent.
 */
package com.mp.yinhua.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.fragment.MomentDetail;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.page.IndexFindDetail;
import com.mp.yinhua.page.IndexMy;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class MyNoticeAdapter extends BaseAdapter  {
    private LayoutInflater mInflater;
    private Context context; 
    public List<Map<String, Object>> mList;
    private ImageLoader imageLoader;
    private CommonUtil commonUtil;
    /**
     * Passed in at construction and appended unchanged to every delete URL.
     */
    private String formhash="";  //删除提醒所需
    /**
     * Set together on long press; clickPosition indexes mList when OK is tapped, and clickId and
     * clickType are read by DoDelete when it runs.
     */
    private String clickId="";
    private String clickType="";
    private int clickPosition=0;
    private JSONParser jp;
	public MyNoticeAdapter(Context c,List<Map<String, Object>> pList,String formhash) {
		mInflater = LayoutInflater.from(c);
		context=c;
		this.formhash=formhash;
		// Both helpers are built from the context: jp carries out the delete request, and
		// commonUtil does the network check before it.
		jp=new JSONParser(context);
		commonUtil=new CommonUtil(context);
		imageLoader = ImageLoader.getInstance();
		if(pList!=null&&pList.size()>0) mList=pList;
		else mList = new ArrayList<Map<String, Object>>();
	}

	@Override
	public int getCount() {
		return mList.size();
	}
	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.my_notice_item, null);
			holder.my_notice_item_photo=(ImageView) convertView.findViewById(R.id.my_notice_item_photo);
			holder.my_notice_item_new=(ImageView) convertView.findViewById(R.id.my_notice_item_new);
			holder.my_notice_item_message=(TextView) convertView.findViewById(R.id.my_notice_item_message);
			holder.my_notice_item_time=(TextView) convertView.findViewById(R.id.my_notice_item_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A tap on the avatar opens IndexMy for the notice's author, whatever the notice type.
		imageLoader.loadImage(mList.get(position).get("authorphoto").toString(), holder.my_notice_item_photo,true);
		holder.my_notice_item_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, IndexMy.class);
				intent.putExtra("uid", mList.get(position).get("authorid").toString());
				intent.putExtra("username", mList.get(position).get("author").toString());
				context.startActivity(intent);
			}
		});
		// The badge shows only when "new" is exactly "1"; any other value hides it on the recycled
		// view.
		if(mList.get(position).get("new").toString().equals("1"))
			holder.my_notice_item_new.setVisibility(View.VISIBLE);
		else holder.my_notice_item_new.setVisibility(View.GONE);
		holder.my_notice_item_time.setText(Html.fromHtml(mList.get(position).get("datelineapp").toString()));
		holder.my_notice_item_message.setText(Html.fromHtml(mList.get(position).get("message").toString()));
		// "post", "postreply", "threadlike" and "collectnewthread" open MomentDetail with tid and
		// ctid; "collectnewfollow" opens IndexMy for the author; "collectsetadmin" opens
		// IndexFindDetail for the ctid. Each also passes noticeid and noticetype. An unknown type
		// starts nothing but still clears the badge below.
		convertView.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View arg0) {
				if(mList.get(position).get("type").toString().equals("post")){  //提到我的
					Intent intent = new Intent(context, MomentDetail.class);
					intent.putExtra("tid",mList.get(position).get("tid").toString());
					intent.putExtra("ctid", mList.get(position).get("ctid").toString());
					intent.putExtra("noticeid",mList.get(position).get("id").toString());
					intent.putExtra("noticetype",mList.get(position).get("type").toString());
					context.startActivity(intent);
				}else if(mList.get(position).get("type").toString().equals("postreply")){  //回复我的
					Intent intent = new Intent(context, MomentDetail.class);
					intent.putExtra("tid",mList.get(position).get("tid").toString());
					intent.putExtra("ctid", mList.get(position).get("ctid").toString());
					intent.putExtra("noticeid",mList.get(position).get("id").toString());
					intent.putExtra("noticetype",mList.get(position).get("type").toString());
					context.startActivity(intent);
				}else if(mList.get(position).get("type").toString().equals("threadlike")){  //赞了我的
					Intent intent = new Intent(context, MomentDetail.class);
					intent.putExtra("tid",mList.get(position).get("tid").toString());
					intent.putExtra("ctid", mList.get(position).get("ctid").toString());
					intent.putExtra("noticeid",mList.get(position).get("id").toString());
					intent.putExtra("noticetype",mList.get(position).get("type").toString());
					context.startActivity(intent);
				}else if(mList.get(position).get("type").toString().equals("collectnewfollow")){  //关注我的
					Intent intent = new Intent(context, IndexMy.class);
					intent.putExtra("uid", mList.get(position).get("authorid").toString());
					intent.putExtra("username", mList.get(position).get("author").toString());
					intent.putExtra("noticeid",mList.get(position).get("id").toString());
					intent.putExtra("noticetype",mList.get(position).get("type").toString());
					context.startActivity(intent);
				}else if(mList.get(position).get("type").toString().equals("collectsetadmin")){  //成为群管理员
					Intent intent = new Intent(context, IndexFindDetail.class);
					intent.putExtra("ctid", mList.get(position).get("ctid").toString());
					intent.putExtra("noticeid",mList.get(position).get("id").toString());
					intent.putExtra("noticetype",mList.get(position).get("type").toString());
					context.startActivity(intent);
				}else if(mList.get(position).get("type").toString().equals("collectnewthread")){  //有新活动
					Intent intent = new Intent(context, MomentDetail.class);
					intent.putExtra("tid",mList.get(position).get("tid").toString());
					intent.putExtra("ctid", mList.get(position).get("ctid").toString());
					intent.putExtra("noticeid", mList.get(position).get("id").toString());
					intent.putExtra("noticetype", mList.get(position).get("type").toString());
					context.startActivity(intent);
				}
				// The badge view is hidden and the map's "new" set to "0" together, so the badge
				// stays hidden when the row is bound again.
				if(holder.my_notice_item_new.getVisibility()==View.VISIBLE){
					holder.my_notice_item_new.setVisibility(View.GONE);
					mList.get(position).put("new","0");
				}
			}
		});
		// Returning true consumes the long press, so the ordinary click listener does not also run
		// for the same gesture.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				clickId=mList.get(position).get("id").toString();
				clickType=mList.get(position).get("type").toString();
				clickPosition=position;
				showDeletePop();
				return true;
			}
		});
		return convertView;
	}
	
	public final class ViewHolder {
		private ImageView my_notice_item_photo;  //照片
		private ImageView my_notice_item_new;  //新消息
		private TextView my_notice_item_message; 
		private TextView my_notice_item_time;
	}
	//删除确认弹窗
	private void showDeletePop(){
		// Builds a full-screen popup shown from the window's decor view; it takes focus, and a
		// background drawable is set along with outside-touchable.
		View backview= LayoutInflater.from(context).inflate(R.layout.back_pop, null);
		final PopupWindow mPopWindow = new PopupWindow(backview,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		mPopWindow.setAnimationStyle(R.style.pop_anim);
		mPopWindow.setFocusable(true);
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		// The context is cast to Activity here, so the adapter must be built with an Activity.
		mPopWindow.showAsDropDown(((Activity) context).getWindow().getDecorView());
		final RelativeLayout back_outside=(RelativeLayout) backview.findViewById(R.id.back_outside);
		final TextView back_content=(TextView) backview.findViewById(R.id.back_content);
		final TextView back_cancel=(TextView) backview.findViewById(R.id.back_cancel);
		final TextView back_ok=(TextView) backview.findViewById(R.id.back_ok);
        back_content.setText("确定删除此条提醒？");
        back_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no network, OK only dismisses the popup and the row stays. With a network,
				// the row is removed and the list refreshed before the request starts, so the list
				// does not wait for the server.
				if(commonUtil.isNetworkAvailable()){ //请求数据
					mList.remove(clickPosition);
		    		notifyDataSetChanged();
					new DoDelete().execute();
				}
		    	mPopWindow.dismiss();
			}
		});
        back_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopWindow.dismiss();
			}
		});
        // Taps on the outer area and on Cancel both dismiss; the empty listener on the message
        // text takes its taps and does nothing.
        back_outside.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopWindow.dismiss();
			}
		});
        back_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	/**
	 * Runs the delete request off the UI thread; it reads clickId and clickType when
	 * doInBackground runs, not when the task is created.
	 */
	class DoDelete extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Example: clickId "88" and clickType "post" give SERVER_IP followed by
			// home.php?mod=spacecp&ac=notice&op=delete&noticeid=88&noticetype=post&formhash=<formhash>&appflag=1.
			String url = CommonUtil.SERVER_IP + "home.php?mod=spacecp&ac=notice&op=delete"
					+ "&noticeid=" + clickId  
					+ "&noticetype=" + clickType  
					+ "&formhash=" + formhash
					+ "&appflag=1";
			// The params list is empty because all data travels in the query string; the returned
			// value is not kept, and the task yields null.
			jp.makeHttpRequest(url, "GET", params);
			return null;
		}
	}
}
