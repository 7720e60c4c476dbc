/*
 * Lists the members of one collection with avatar, name, and a founder or manager badge; tapping a
 * row opens IndexMy for that user. When the logged-in uid matches the founder's entry, a long
 * press on any non-founder row opens a popup. The popup can toggle that member's manager status or
 * remove the member. Each action changes the local map or list and redraws at once, then sends the
 * change through the background Do task, using the formhash and ctid from the constructor.
 * DeleteState records that a removal happened so the host screen can report it.
 */
package com.mp.yinhua.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.page.IndexMy;
import com.mp.yinhua.utils.CircularImage;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录集成员列表：创建者/管理者标识；创建者长按其他成员可以设为/取消管理员或移出记录集。
 */
public class MembersAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * The initial empty list is always replaced in the constructor.
	 */
	public List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	private Context context;
	private CommonUtil commonUtil;
	private JSONParser jp;
	private ImageLoader imageLoader;
	/**
	 * These values are sent with every management request: ctid in the URL query and formhash in
	 * the POST body.
	 */
	private String formhash = "", ctid = "";
	/** 是否移除过成员(Members返回时据此setResult(22)) */
	public boolean DeleteState = false;

	public MembersAdapter(Context context, List<Map<String, String>> list, String formhash, String ctid) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.commonUtil = new CommonUtil(context);
		this.jp = new JSONParser(context);
		this.imageLoader = ImageLoader.getInstance();
		this.formhash = formhash;
		this.ctid = ctid;
		if (list != null && list.size() > 0) {
			this.mList = list;
		} else {
			this.mList = new ArrayList<Map<String, String>>();
		}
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

	/** 当前登录用户是不是这个记录集的创建者 */
	private boolean iAmFounder() {
		// The uid is re-read from the "userinfo" preferences on each call, so it reflects the
		// current login.
		String uid = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
		// This is a linear scan, and the founder must be among the loaded members for it to return
		// true. Example: with uid "7", a row where isfounder is "1" and uid is "7" returns true.
		for (Map<String, String> map : mList) {
			if ("1".equals(map.get("isfounder")) && uid.equals(map.get("uid"))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.members_item, null);
			holder.members_item_photo = (CircularImage) convertView.findViewById(R.id.members_item_photo);
			holder.members_item_name = (TextView) convertView.findViewById(R.id.members_item_name);
			holder.members_item_position = (TextView) convertView.findViewById(R.id.members_item_position);
			holder.members_item_position_image = (ImageView) convertView.findViewById(R.id.members_item_position_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Map<String, String> item = mList.get(position);
		holder.members_item_photo.setImageResource(R.drawable.noavatar_small);
		imageLoader.loadImage(item.get("authorImage"), holder.members_item_photo, true);
		holder.members_item_name.setText(item.get("username"));

		// isfounder is checked first, so a row with both flags set to "1" shows only "创建者".
		if ("1".equals(item.get("isfounder"))) {
			holder.members_item_position.setText("创建者");
			holder.members_item_position_image.setVisibility(View.VISIBLE);
			holder.members_item_position_image.setImageResource(R.drawable.person_one);
		} else if ("1".equals(item.get("isteamworkers"))) {
			holder.members_item_position.setText("管理者");
			holder.members_item_position_image.setVisibility(View.VISIBLE);
			holder.members_item_position_image.setImageResource(R.drawable.person_two);
		} else {
			// Text and badge are reset here so a recycled view does not keep the previous row's
			// role.
			holder.members_item_position.setText("");
			holder.members_item_position_image.setVisibility(View.GONE);
		}

		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, IndexMy.class);
				intent.putExtra("uid", item.get("uid"));
				intent.putExtra("username", item.get("username"));
				context.startActivity(intent);
			}
		});

		convertView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// 只有创建者可以管理，创建者本人不能被管理
				if (iAmFounder() && !"1".equals(item.get("isfounder"))) {
					showPop(item);
					// Returning true consumes the long press, so the row's click listener does not
					// also fire on release.
					return true;
				}
				// Returning false leaves the press unhandled, so the normal click can still open
				// the member's page.
				return false;
			}
		});

		return convertView;
	}

	/**
	 * 显示管理弹窗：设为/取消管理员、移出记录集
	 */
	private void showPop(final Map<String, String> item) {
		View view = LayoutInflater.from(context).inflate(R.layout.members_list_pop, null);
		// The popup fills the screen; taps on the root view or on members_list_pop_layout dismiss
		// it through the shared listener below.
		final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		pop.setBackgroundDrawable(new ColorDrawable(0));
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.pop_anim);

		RelativeLayout members_list_pop_layout = (RelativeLayout) view.findViewById(R.id.members_list_pop_layout);
		TextView members_list_pop_set = (TextView) view.findViewById(R.id.members_list_pop_set);
		TextView members_list_pop_out = (TextView) view.findViewById(R.id.members_list_pop_out);

		// This value is fixed when the popup opens, and both the button label and the request sent
		// depend on it.
		final boolean isAdmin = "1".equals(item.get("isteamworkers"));
		members_list_pop_set.setText(isAdmin ? "取消管理员" : "设为管理员");
		members_list_pop_out.setText("移出记录集");

		OnClickListener dismiss = new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		};
		view.setOnClickListener(dismiss);
		members_list_pop_layout.setOnClickListener(dismiss);

		members_list_pop_set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no network, the button only dismisses the popup.
				if (commonUtil.isNetworkAvailable()) {
					if (isAdmin) {// 取消管理员
						// The local map changes before the request finishes, so the list shows the
						// new role immediately.
						item.put("isteamworkers", "0");
						// The arguments are the targetlevel followed by the member's uid, read in
						// Do as user[0] and user[1].
						new Do().execute("2", item.get("uid"));
					} else {// 设为管理员
						item.put("isteamworkers", "1");
						new Do().execute("1", item.get("uid"));
					}
					notifyDataSetChanged();
				}
				pop.dismiss();
			}
		});

		members_list_pop_out.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {// 移出记录集
					// item is the same map object held in mList, so removing by equality drops
					// this member's entry.
					mList.remove(item);
					DeleteState = true;
					notifyDataSetChanged();
					// The map still holds its uid after being removed from the list, so it can be
					// read here.
					new Do().execute("3", item.get("uid"));
				}
				pop.dismiss();
			}
		});

		// This cast requires the adapter's context to be an Activity.
		pop.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	/** targetlevel：1 设为管理员，2 取消管理员，3 移出成员 */
	class Do extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... user) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("targetlevel", user[0]));
			params.add(new BasicNameValuePair("muids_app", user[1]));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=view&op=managefollowers&ctid="
					+ ctid + "&manageuser=true&appflag=1";
			// The request runs on the background thread; a null JSON response is treated as a
			// failure.
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null) {
				return null;
			}
			try {
				// A missing "data" object or "result" field raises JSONException, which is also
				// reported as null.
				return json.getJSONObject("data").getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only a null result counts as failure and triggers nonet(); a non-null result's
			// content is not inspected, and the local change made earlier is left as it is.
			if (result == null) {
				commonUtil.nonet();
			}
		}
	}

	public final class ViewHolder {
		private CircularImage members_item_photo;
		private TextView members_item_name;
		private TextView members_item_position;
		private ImageView members_item_position_image;
	}
}
