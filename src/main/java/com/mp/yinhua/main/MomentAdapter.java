/*
 * Binds a list of moment records, each a map whose values are read through toString, to rows
 * inflated from moment_item, showing the author, text, an image pager, like and reply previews and
 * row actions. The list lives in the static mList, and every click handler re-reads it by the
 * captured position when the click happens. A record whose tid is "-1" is treated as still being
 * published: a progress bar replaces the more button, and every action shows a toast instead. The
 * more button stores tid and editPosition in fields, and the edit menu, the delete and report
 * dialogs and the Report and DoDelete tasks read them later, so that button must run first. Likes
 * are changed locally in likesArray while DoLike is running.
 */
package com.mp.yinhua.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.R;
import com.mp.yinhua.SharePopup;
import com.mp.yinhua.fragment.EditMoment;
import com.mp.yinhua.uploadimage.Bimp;
import com.mp.yinhua.userinfo.MyPage;
import com.mp.yinhua.utils.CircularImage;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter for moment rows; each row's view lookups are cached in a ViewHolder stored as the
 * row view's tag.
 */
public class MomentAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Static, so every instance reads and changes the same list; each constructor call replaces
	 * it, and DoDelete removes entries from it.
	 */
	public static List<Map<String, Object>> mList;
	/**
	 * Replaced each time a row with images is bound, so it holds only the pager adapter created
	 * most recently.
	 */
	private MyPageAdapter adapter;
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Sent with DoLike and placed in the delete request URL.
	 */
	private String formhash = "";
	/**
	 * Current user's id from the "userinfo" preferences; compared with authorid to build the menu
	 * and used to add or remove the user's own like entry.
	 */
	private String uid = "";
	private String username = "";
	/**
	 * Compared with "1" to let a user delete other people's moments, and passed on to
	 * MomentDetail.
	 */
	private String permiteditthread = "";
	/**
	 * Set by the more button; used by the edit intent, the report request and the delete URL.
	 */
	private String tid = "";
	private String fid = "";
	private String pid = "";
	/**
	 * Text of the chosen report reason, set in ReportDialog just before Report runs.
	 */
	private String report_message = "";
	/**
	 * Index into mList of the moment whose menu was last opened; stays -1 until the more button is
	 * clicked, and DoDelete removes this index.
	 */
	private int editPosition = -1;
	/**
	 * Scratch list of pager pages filled by initListViews during one row bind; set to null before
	 * each row's images so that a new list is created.
	 */
	private ArrayList<View> listViews = null;

	/**
	 * Reads uid and username from the private "userinfo" preferences, with "" as the default. A
	 * null or empty pList is replaced by a new empty list, so getCount returns 0 instead of
	 * throwing.
	 */
	public MomentAdapter(Context context, List<Map<String, Object>> pList,	String formhash, String permiteditthread) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		commonUtil = new CommonUtil(context);
		jp = new JSONParser(context);
		this.formhash = formhash;
		this.permiteditthread = permiteditthread;
		uid = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
		username = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("username", "");
		if (pList != null && pList.size() > 0) {
			mList = pList;
		} else {
			mList = new ArrayList<Map<String, Object>>();
		}
	}

	/**
	 * Holds the views of one row so a recycled row does not repeat its findViewById lookups.
	 */
	public final class ViewHolder {
		private ImageView moment_item_photo;
		private ImageView moment_item_like_image;
		private TextView moment_item_username;
		private TextView moment_item_time;
		private ImageView moment_item_more;
		private TextView moment_item_image_count;
		private TextView moment_item_like_count;
		private TextView moment_item_comment_count;
		private LinearLayout moment_item_like_layout;
		private LinearLayout moment_item_comment_layout;
		private LinearLayout moment_item_share;
		private RelativeLayout moment_item_image_layout;
		private TextView moment_item_message;
		private ViewPager moment_item_viewpager;
		private ProgressBar moment_item_pro;
		private ImageView moment_item_position_image;
		private LinearLayout moment_item_likes_user;
		private LinearLayout moment_item_likes_layout;
		private TextView moment_item_likes_text;
		private LinearLayout moment_item_replies_layout;
		private TextView moment_item_replies_count;
		private LinearLayout moment_item_replies_user;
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
		// The position is used as the id, so ids shift when DoDelete removes an entry.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated and its views are looked up once, then cached as the tag; a
		// recycled row gets its holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.moment_item, null);
			holder.moment_item_photo = (ImageView) convertView.findViewById(R.id.moment_item_photo);
			holder.moment_item_like_image = (ImageView) convertView.findViewById(R.id.moment_item_like_image);
			holder.moment_item_username = (TextView) convertView.findViewById(R.id.moment_item_username);
			holder.moment_item_time = (TextView) convertView.findViewById(R.id.moment_item_time);
			holder.moment_item_more = (ImageView) convertView.findViewById(R.id.moment_item_more);
			holder.moment_item_image_count = (TextView) convertView.findViewById(R.id.moment_item_image_count);
			holder.moment_item_like_count = (TextView) convertView.findViewById(R.id.moment_item_like_count);
			holder.moment_item_comment_count = (TextView) convertView.findViewById(R.id.moment_item_comment_count);
			holder.moment_item_like_layout = (LinearLayout) convertView.findViewById(R.id.moment_item_like_layout);
			holder.moment_item_comment_layout = (LinearLayout) convertView.findViewById(R.id.moment_item_comment_layout);
			holder.moment_item_share = (LinearLayout) convertView.findViewById(R.id.moment_item_share);
			holder.moment_item_image_layout = (RelativeLayout) convertView.findViewById(R.id.moment_item_image_layout);
			holder.moment_item_message = (TextView) convertView.findViewById(R.id.moment_item_message);
			holder.moment_item_viewpager = (ViewPager) convertView.findViewById(R.id.moment_item_viewpager);
			holder.moment_item_pro = (ProgressBar) convertView.findViewById(R.id.moment_item_pro);
			holder.moment_item_position_image = (ImageView) convertView.findViewById(R.id.moment_item_position_image);
			holder.moment_item_likes_user = (LinearLayout) convertView.findViewById(R.id.moment_item_likes_user);
			holder.moment_item_likes_layout = (LinearLayout) convertView.findViewById(R.id.moment_item_likes_layout);
			holder.moment_item_likes_text = (TextView) convertView.findViewById(R.id.moment_item_likes_text);
			holder.moment_item_replies_layout = (LinearLayout) convertView.findViewById(R.id.moment_item_replies_layout);
			holder.moment_item_replies_count = (TextView) convertView.findViewById(R.id.moment_item_replies_count);
			holder.moment_item_replies_user = (LinearLayout) convertView.findViewById(R.id.moment_item_replies_user);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Resets to the placeholder before the async load so that a recycled row does not keep
		// showing the previous author's avatar.
		holder.moment_item_photo.setImageResource(R.drawable.noavatar_small);
		ImageLoader.getInstance().displayImage(mList.get(position).get("authorImage").toString(), holder.moment_item_photo);
		holder.moment_item_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyPage.class);
				intent.putExtra("otherUid", mList.get(position).get("authorid").toString());
				intent.putExtra("otherUname", mList.get(position).get("author").toString());
				context.startActivity(intent);
			}
		});
		holder.moment_item_username.setText(mList.get(position).get("author").toString());
		// authorrole "1" and "2" pick a badge image and "0" hides it; any other value changes
		// neither the badge's visibility nor its image.
		if (mList.get(position).get("authorrole").toString().equals("1")) {
			holder.moment_item_position_image.setVisibility(View.VISIBLE);
			holder.moment_item_position_image.setImageResource(R.drawable.person_one);
		} else if (mList.get(position).get("authorrole").toString().equals("2")) {
			holder.moment_item_position_image.setVisibility(View.VISIBLE);
			holder.moment_item_position_image.setImageResource(R.drawable.person_two);
		} else if (mList.get(position).get("authorrole").toString().equals("0")) {
			holder.moment_item_position_image.setVisibility(View.GONE);
		}
		holder.moment_item_time.setText(Html.fromHtml(mList.get(position).get("dateline").toString()));
		// onlyimage "1" hides the message, but its text is still set below.
		if (mList.get(position).get("onlyimage").toString().equals("1")) {
			holder.moment_item_message.setVisibility(View.GONE);
		} else {
			holder.moment_item_message.setVisibility(View.VISIBLE);
		}
		holder.moment_item_message.setText(Html.fromHtml(mList.get(position).get("subject").toString()));
		// imagecount "0" hides the whole image area, and "1" hides the counter. For example, "3"
		// shows "1/3", and swiping to the third page (index 2) shows "3/3".
		if (!mList.get(position).get("imagecount").toString().equals("0")) {
			holder.moment_item_image_layout.setVisibility(View.VISIBLE);
			if (mList.get(position).get("imagecount").toString().equals("1")) {
				holder.moment_item_image_count.setVisibility(View.GONE);
			} else {
				holder.moment_item_image_count.setVisibility(View.VISIBLE);
			}
			holder.moment_item_image_count.setText("1/" + mList.get(position).get("imagecount").toString());
			// Replaced on every bind so the counter uses this row's position and imagecount.
			holder.moment_item_viewpager.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageSelected(int index) {
					holder.moment_item_image_count.setText((index + 1) + "/" + mList.get(position).get("imagecount").toString());
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}
			});
			// Cleared so that initListViews starts a new page list for this row and does not add
			// to the previous row's pages.
			listViews = null;
			// 刚发布的瞬间使用本地图片
			if (!mList.get(position).get("dateline").toString().equals("刚刚")) {
				// imageArray is a comma-separated list of URLs, one page each; "a.jpg,b.jpg" gives
				// two pages. An empty string still splits into one element, giving one page with
				// an empty URL.
				String[] imageList = mList.get(position).get("imageArray").toString().split(",");
				for (int i = 0; i < imageList.length; i++) {
					initListViews(imageList[i], position);
				}
			} else {
				// A moment whose dateline is "刚刚" is shown from the in-memory Bimp.bmp bitmaps,
				// one page per bitmap.
				for (int i = 0; i < Bimp.bmp.size(); i++) {
					initListViews(Bimp.bmp.get(i), position);
				}
			}
			// If no page was added, listViews is still null and the pager adapter reports a count
			// of 0.
			adapter = new MyPageAdapter(listViews);
			holder.moment_item_viewpager.setAdapter(adapter);
		} else {
			holder.moment_item_image_layout.setVisibility(View.GONE);
		}
		// The tag on the like-count view records whether the moment is liked ("1") or not ("0");
		// the like click handler reads it to decide whether to remove or add the user's entry.
		if (mList.get(position).get("isliked").toString().equals("0")) {
			holder.moment_item_like_image.setImageResource(R.drawable.like);
			holder.moment_item_like_count.setTag("0");
		} else {
			holder.moment_item_like_image.setImageResource(R.drawable.like1);
			holder.moment_item_like_count.setTag("1");
		}
		holder.moment_item_like_count.setText(mList.get(position).get("liketimes").toString());
		// Records the clicked position in MyApplication.clickPosition, then acts only for
		// published moments and only when the network is available.
		holder.moment_item_like_layout.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				MyApplication.clickPosition = position;
				// 判断tid，避免发布后id是-1的情况下点赞等操作
				if (!mList.get(position).get("tid").toString().equals("-1")) {
					if (commonUtil.isNetworkAvailable()) {
						// DoLike receives the count and image views, the tid, formhash and this
						// adapter; the local likesArray change below is made at once, without
						// waiting for the request.
						new DoLike(context, holder.moment_item_like_count, holder.moment_item_like_image, mList.get(position).get("tid").toString(), formhash, MomentAdapter.this).execute();
						try {
							// A tag other than "0" means the moment is currently liked, so every
							// entry with the user's uid is removed; with "0", an entry {uid,
							// username} is appended. notifyDataSetChanged then rebinds the row so
							// the avatar strip is redrawn.
							if (!holder.moment_item_like_count.getTag().toString().equals("0")) {
								JSONArray la = new JSONArray(mList.get(position).get("likesArray").toString());
								JSONArray la2 = new JSONArray();
								// Copies only the entries whose uid differs from the current user,
								// so duplicate entries for the user are all dropped.
								for (int i = 0; i < la.length(); i++) {
									JSONObject c = la.getJSONObject(i);
									if (!uid.equals(c.getString("uid"))) {
										la2.put(c);
									}
								}
								mList.get(position).put("likesArray", la2);
								notifyDataSetChanged();
							} else {
								JSONArray la = new JSONArray(mList.get(position).get("likesArray").toString());
								JSONObject j = new JSONObject();
								j.put("uid", uid);
								j.put("username", username);
								la.put(j);
								mList.get(position).put("likesArray", la);
								notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					Toast.makeText(context, "正在发布请稍后...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		holder.moment_item_comment_count.setText(mList.get(position).get("replies").toString());
		// Opens SharePopup with a title built from the author's name, the subject, the "image"
		// field and a thread link built from tid.
		holder.moment_item_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mList.get(position).get("tid").toString().equals("-1")) {
					new SharePopup(context, mList.get(position).get("author").toString() + "记录的瞬间", mList.get(position).get("subject").toString(), mList.get(position).get("image").toString(), "http://community.example/forum.php?mod=viewthread&tid=" + mList.get(position).get("tid").toString(), "1", "");
				} else {
					Toast.makeText(context, "正在发布请稍后...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// An unpublished moment (tid "-1") shows the progress bar and hides the more button.
		if (!mList.get(position).get("tid").toString().equals("-1")) {
			holder.moment_item_pro.setVisibility(View.GONE);
			holder.moment_item_more.setVisibility(View.VISIBLE);
		} else {
			holder.moment_item_pro.setVisibility(View.VISIBLE);
			holder.moment_item_more.setVisibility(View.GONE);
		}
		// 点赞列表
		if (mList.get(position).get("likesArray").toString().equals("[]")) {
			// Compares the text exactly with "[]"; an empty JSONArray written back by the like
			// handler also prints as "[]", so removing the last like hides the strip.
			holder.moment_item_likes_layout.setVisibility(View.GONE);
		} else {
			try {
				JSONArray likesArray = new JSONArray(mList.get(position).get("likesArray").toString());
				holder.moment_item_likes_layout.setVisibility(View.VISIBLE);
				// 避免出现错误布局
				holder.moment_item_likes_user.removeAllViews();
				// At most 6 avatars are shown; for example, 9 likes show 6 avatars and the text
				// "全部9".
				int likes_length;
				if (likesArray.length() > 6) {
					likes_length = 6;
				} else {
					likes_length = likesArray.length();
				}
				for (int i = 0; i < likes_length; i++) {
					JSONObject c = likesArray.getJSONObject(i);
					final String likeid = c.getString("uid");
					final String likename = c.getString("username");
					View view = LayoutInflater.from(context).inflate(R.layout.moment_item_likes_image, null);
					CircularImage imageView = (CircularImage) view.findViewById(R.id.likes_userimage);
					imageView.setImageResource(R.drawable.noavatar_small);
					// Loads the avatar through the project's own ImageLoader, not the universal
					// loader used above, from a URL built from the liker's uid and the size
					// "middle".
					com.mp.yinhua.utils.ImageLoader.getInstance(context).addTask(CommonUtil.getImageUrl(likeid, "middle"), imageView);
					// Captures this entry's uid and name as finals so each avatar opens its own
					// user's page.
					imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, MyPage.class);
							intent.putExtra("otherUid", likeid);
							intent.putExtra("otherUname", likename);
							context.startActivity(intent);
						}
					});
					holder.moment_item_likes_user.addView(view);
				}
				// The "全部" text appears only above 6 likes; its click listener does nothing.
				if (likesArray.length() > 6) {
					holder.moment_item_likes_text.setVisibility(View.VISIBLE);
					holder.moment_item_likes_text.setText("全部" + likesArray.length());
					holder.moment_item_likes_text.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					});
				} else {
					holder.moment_item_likes_text.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 评论
		if (mList.get(position).get("repliesArray").toString().equals("[]")) {
			holder.moment_item_replies_layout.setVisibility(View.GONE);
		} else {
			// The header uses the "replies" count, which can differ from the number of entries in
			// repliesArray.
			holder.moment_item_replies_layout.setVisibility(View.VISIBLE);
			holder.moment_item_replies_count.setText("查看全部的" + mList.get(position).get("replies").toString() + "条评论");
			// A JSONException, for example an entry without "author", stops the loop, so later
			// replies are not added while earlier ones stay shown.
			try {
				// 评论列表
				JSONArray repliesArray = new JSONArray(mList.get(position).get("repliesArray").toString());
				// 避免出现错误布局
				holder.moment_item_replies_user.removeAllViews();
				// Every entry in repliesArray is shown, with no cap as the likes strip has.
				for (int i = 0; i < repliesArray.length(); i++) {
					JSONObject c = repliesArray.getJSONObject(i);
					String rid = c.getString("authorid");
					// The value is read and discarded, so an entry without "author" still throws.
					c.getString("author");
					String rmessage = c.getString("message");
					View view = LayoutInflater.from(context).inflate(R.layout.moment_item_replies_item, null);
					CircularImage image = (CircularImage) view.findViewById(R.id.replies_item_image);
					TextView replies_item_text = (TextView) view.findViewById(R.id.replies_item_text);
					image.setImageResource(R.drawable.noavatar_small);
					com.mp.yinhua.utils.ImageLoader.getInstance(context).addTask(CommonUtil.getImageUrl(rid, "middle"), image);
					// Messages are rendered as HTML.
					replies_item_text.setText(Html.fromHtml(rmessage));
					holder.moment_item_replies_user.addView(view);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Saves tid and editPosition in fields before opening the menu, because the edit intent,
		// DoDelete and Report read those fields later.
		holder.moment_item_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mList.get(position).get("tid").toString().equals("-1")) {
					tid = mList.get(position).get("tid").toString();
					editPosition = position;
					showEditDialog(mList.get(position).get("authorid").toString());
				} else {
					Toast.makeText(context, "正在发布请稍后...", Toast.LENGTH_SHORT).show();
				}

			}
		});
		// A click on the row opens MomentDetail for this tid and records the position in
		// MyApplication.clickPosition.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mList.get(position).get("tid").toString().equals("-1")) {
					MyApplication.clickPosition = position;
					Intent intent = new Intent(context, MomentDetail.class);
					intent.putExtra("tid", mList.get(position).get("tid").toString());
					intent.putExtra("permiteditthread", permiteditthread);
					context.startActivity(intent);
				} else {
					Toast.makeText(context, "正在发布请稍后...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		return convertView;
	}

	/**
	 * Pager adapter over a fixed list of page views; size is computed when the list is set, so
	 * adding views to the list later does not change getCount until setListViews is called.
	 */
	class MyPageAdapter extends PagerAdapter {
		private ArrayList<View> listViews;

		private int size;

		public MyPageAdapter(ArrayList<View> listViews) {
			this.listViews = listViews;
			size = listViews == null ? 0 : listViews.size();
		}

		public void setListViews(ArrayList<View> listViews) {
			this.listViews = listViews;
			size = listViews == null ? 0 : listViews.size();
		}

		public int getCount() {
			return size;
		}

		/**
		 * POSITION_NONE makes the pager drop and rebuild every page whenever this adapter's data
		 * set changes.
		 */
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * The modulo maps the position into the list; since getCount equals size, positions are
		 * already in range.
		 */
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(listViews.get(arg1 % size));
		}

		public void finishUpdate(View arg0) {
		}

		/**
		 * Adds the page at child index 0 and ignores any exception from addView, for example when
		 * the view already has a parent; the view itself is returned as the page key.
		 */
		public Object instantiateItem(View arg0, int arg1) {
			try {
				((ViewPager) arg0).addView(listViews.get(arg1 % size), 0);
			} catch (Exception e) {
			}
			return listViews.get(arg1 % size);
		}

		/**
		 * Pages are keyed by their own views, matching the object returned by instantiateItem.
		 */
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * Creates listViews on first use, then appends a full-size, center-cropped image page that
	 * shows the placeholder until the universal ImageLoader fills in the URL. Clicking a page
	 * opens the detail screen, like clicking the row.
	 */
	private void initListViews(final String imageUrl, final int position) {
		if (listViews == null) {
			listViews = new ArrayList<View>();
		}
		ImageView img = new ImageView(context);
		img.setImageResource(R.drawable.empty_photo);
		img.setScaleType(ScaleType.CENTER_CROP);
		ImageLoader.getInstance().displayImage(imageUrl, img);
		img.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mList.get(position).get("tid").toString().equals("-1")) {
					MyApplication.clickPosition = position;
					Intent intent = new Intent(context, MomentDetail.class);
					intent.putExtra("tid", mList.get(position).get("tid").toString());
					intent.putExtra("permiteditthread", permiteditthread);
					context.startActivity(intent);
				} else {
					Toast.makeText(context, "正在发布请稍后...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		listViews.add(img);

	}
	
	/**
	 * Same as the URL version, except the bitmap is set at once, so the placeholder is replaced
	 * before the page is shown.
	 */
	private void initListViews(final Bitmap bmp, final int position) {
		if (listViews == null) {
			listViews = new ArrayList<View>();
		}
		ImageView img = new ImageView(context);
		img.setImageResource(R.drawable.empty_photo);
		img.setScaleType(ScaleType.CENTER_CROP);
		img.setImageBitmap(bmp);
		img.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mList.get(position).get("tid").toString().equals("-1")) {
					MyApplication.clickPosition = position;
					Intent intent = new Intent(context, MomentDetail.class);
					intent.putExtra("tid", mList.get(position).get("tid").toString());
					intent.putExtra("permiteditthread", permiteditthread);
					context.startActivity(intent);
				} else {
					Toast.makeText(context, "正在发布请稍后...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		listViews.add(img);

	}

	/**
	 * Shows a full-screen bottom popup whose options depend on the author: on the user's own
	 * moment, edit and delete; on another user's moment with permiteditthread "1", delete only;
	 * otherwise report only. Cancel is always shown, and each option dismisses the popup after
	 * starting its action.
	 */
	private void showEditDialog(final String authorid) {
		View menu = LayoutInflater.from(context).inflate(R.layout.moment_edit_pop, null);
		final PopupWindow pop = new PopupWindow(menu, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.pop_anim);
		// On older platform versions a background drawable is needed for outside touches and the
		// back key to dismiss a PopupWindow.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		// Casts context to Activity to get the window's decor view, so the adapter must be built
		// with an Activity context or this throws ClassCastException.
		pop.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		LinearLayout moment_edit_edit = (LinearLayout) menu.findViewById(R.id.moment_edit_edit);
		LinearLayout moment_edit_delete = (LinearLayout) menu.findViewById(R.id.moment_edit_delete);
		LinearLayout moment_edit_report = (LinearLayout) menu.findViewById(R.id.moment_edit_report);
		LinearLayout moment_edit_cancel = (LinearLayout) menu.findViewById(R.id.moment_edit_cancel);
		if (uid.equals(authorid)) {
			moment_edit_report.setVisibility(View.GONE);
		} else {
			moment_edit_edit.setVisibility(View.GONE);
			//判断是否有权限删除他人，
			if (permiteditthread.equals("1")) {
				moment_edit_report.setVisibility(View.GONE);
			} else {
				moment_edit_delete.setVisibility(View.GONE);
			}
		}
		moment_edit_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		moment_edit_edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// EditMoment receives the tid saved by the more button.
				Intent intent = new Intent(context,EditMoment.class);
				intent.putExtra("tid", tid);
				context.startActivity(intent);
				pop.dismiss();
			}
		});
		moment_edit_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog();
				pop.dismiss();
			}
		});
		moment_edit_report.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showReportDialog();
				pop.dismiss();
			}
		});
	}

	/**
	 * Confirmation dialog built from the exit layout; on confirm, DoDelete starts only when the
	 * network is available, and the dialog closes either way.
	 */
	public void showDeleteDialog() {
		View inputDialog = LayoutInflater.from(context).inflate(R.layout.exit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final AlertDialog dialog = builder.create();
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		TextView exit_title = (TextView) inputDialog.findViewById(R.id.exit_title);// 设置标题
		TextView exit_message = (TextView) inputDialog.findViewById(R.id.exit_message);// 设置信息
		final TextView my_list_detail_detele_cancel = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_cancel);// 取消
		final TextView my_list_detail_detele_ok = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_ok);// 确定
		exit_title.setText("提示");
		exit_message.setText("确定要删除此瞬间吗？");
		// 设置点击事件
		my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					new DoDelete().execute();
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Asks for confirmation, then opens the reason picker in ReportDialog.
	 */
	private void showReportDialog() {
		View inputDialog = LayoutInflater.from(context).inflate(R.layout.exit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final AlertDialog dialog = builder.create();
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		TextView exit_title = (TextView) inputDialog.findViewById(R.id.exit_title);// 设置标题
		TextView exit_message = (TextView) inputDialog.findViewById(R.id.exit_message);// 设置信息
		final TextView my_list_detail_detele_cancel = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_cancel);// 取消
		final TextView my_list_detail_detele_ok = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_ok);// 确定
		exit_title.setText("举报提醒");
		exit_message.setText("确定要进行举报操作吗？");
		my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportDialog();
				dialog.dismiss();
			}
		});
	}

	/**
	 * Each of the four reason views stores its own text in report_message and then starts Report
	 * only when the network is available, so the request sends the label the user tapped.
	 */
	private void ReportDialog() {
		// Uses the Activity's inflater, which again requires context to be an Activity.
		View v = ((Activity) context).getLayoutInflater().inflate(R.layout.report_type, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final AlertDialog dialog = builder.create();
		dialog.setView(v, 0, 0, 0, 0);
		dialog.show();
		final TextView report_guanggao = (TextView) v.findViewById(R.id.report_guanggao);
		final TextView report_diaoyu = (TextView) v.findViewById(R.id.report_diaoyu);
		final TextView report_feibang = (TextView) v.findViewById(R.id.report_feibang);
		final TextView report_baoli = (TextView) v.findViewById(R.id.report_baoli);
		final TextView report_cancle = (TextView) v.findViewById(R.id.report_cancle);
		report_guanggao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				report_message = report_guanggao.getText().toString();
				if (commonUtil.isNetworkAvailable()) {
					new Report().execute();
				}
				dialog.dismiss();
			}
		});
		report_diaoyu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				report_message = report_diaoyu.getText().toString();
				if (commonUtil.isNetworkAvailable()) {
					new Report().execute();
				}
				dialog.dismiss();
			}
		});
		report_feibang.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				report_message = report_feibang.getText().toString();
				if (commonUtil.isNetworkAvailable()) {
					new Report().execute();
				}
				dialog.dismiss();
			}
		});
		report_baoli.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				report_message = report_baoli.getText().toString();
				if (commonUtil.isNetworkAvailable()) {
					new Report().execute();
				}
				dialog.dismiss();
			}
		});
		report_cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	// 举报
	class Report extends AsyncTask<String, String, String> {
		/**
		 * Posts reportsubmit, rtype "post", tid as rid, fid and the chosen reason text; the
		 * response is not read, and null is returned.
		 */
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("reportsubmit", "true"));
			params.add(new BasicNameValuePair("rtype", "post"));
			params.add(new BasicNameValuePair("rid", tid));
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("message", report_message));
			String url = "http://community.example/misc.php?mod=reportapp&androidflag=1";
			jp.makeHttpRequest(url, "POST", params);
			return null;
		}

		/**
		 * The result is always null here, so this toast is shown after every completed request.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Toast.makeText(context, "举报成功", Toast.LENGTH_SHORT).show();
		}
	}

	// 删除
	class DoDelete extends AsyncTask<String, String, String> {
		/**
		 * Posts a delete for the saved tid with formhash in the URL and returns the response's
		 * "success" field; a response without that field leaves the result as "".
		 */
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("submitdelete", "1"));
			String url = "http://community.example/forum.php?mod=threaddeletecp&op=delete&tid=" + tid + "&formhash=" + formhash + "&appflag=1" + "&submitdelete=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String success = "";
			try {
				success = json.getString("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return success;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only "1" removes the entry at editPosition from the shared mList and refreshes the
			// rows; any other value, including "", shows the failure toast and changes nothing.
			if (result.equals("1")) {
				mList.remove(editPosition);
				notifyDataSetChanged();
				Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
