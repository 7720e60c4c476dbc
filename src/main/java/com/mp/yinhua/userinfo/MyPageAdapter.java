/*
 * Binds a list of posts, each a map of string values, to rows that show the avatar, author, time,
 * text, a swipeable image pager, like and reply counts, an optional collection link, a share
 * button and a menu. getView fills each row from mList and attaches click handlers that open other
 * activities, start DoLike, share, or open the menu popup. Opening the menu stores the row's tid
 * and index in the fields tid and editPosition. The edit, delete and report paths read those
 * fields later, including inside the background tasks DoDelete and Report. Image pages are
 * collected by initListViews into the shared listViews field, which getView clears before each
 * image row and hands to a fresh MyPageAdapter2.
 */
package com.mp.yinhua.userinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.R;
import com.mp.yinhua.SharePopup;
import com.mp.yinhua.main.DoLike;
import com.mp.yinhua.main.Moment;
import com.mp.yinhua.main.MomentDetail;
import com.mp.yinhua.fragment.EditMoment;
import com.mp.yinhua.uploadimage.Bimp;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPageAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Each row map is read with get(key).toString() for keys such as "tid", "author", "imagecount"
	 * and "isliked", so a row missing any key that getView reads throws NullPointerException while
	 * binding. The field is public, so a caller that changes it must call notifyDataSetChanged.
	 */
	public List<Map<String, Object>> mList;
	private Context context;
	/**
	 * Passed to DoLike and appended to the delete request URL.
	 */
	private String formhash = "";
	private CommonUtil commonUtil;
	private JSONParser jp;
	/**
	 * Loaded once from the "userinfo" preferences in the constructor and compared with a row's
	 * authorid to choose the menu items. It stays empty when nothing is stored.
	 */
	private String uid = "";
	/**
	 * Holds the tid of the row whose menu was opened last. The edit intent, DoDelete and Report
	 * all read this field rather than the row itself.
	 */
	private String tid = "";
	/**
	 * Set to the displayed text of the chosen report option just before Report is started.
	 */
	private String report_message = "";
	/**
	 * Stays -1 until a menu is opened. DoDelete removes the row at this index from mList when the
	 * server reports success.
	 */
	private int editPosition = -1;
	/**
	 * Only the adapter of the most recently bound image row. Each row's pager gets its own
	 * instance.
	 */
	private MyPageAdapter2 adapter;
	/**
	 * Scratch list of page views. initListViews creates it lazily, and getView sets it to null
	 * before each image row so pages from one row are not carried into the next.
	 */
	private ArrayList<View> listViews = null;

	/**
	 * A non-empty pList is used directly as the backing list. A null or empty one is replaced by a
	 * new list, so later additions to an empty caller list are not seen here.
	 */
	public MyPageAdapter(Context context, List<Map<String, Object>> pList,
			String formhash) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		commonUtil = new CommonUtil(context);
		jp = new JSONParser(context);
		SharedPreferences sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		this.formhash = formhash;
		if (pList != null && pList.size() > 0) {
			mList = pList;
		} else {
			mList = new ArrayList<Map<String, Object>>();
		}
	}

	/**
	 * 组件集合，对应my_page_item.xml中的控件
	 */
	public final class ViewHolder {
		private ImageView my_page_item_photo;
		private TextView my_page_item_username;
		private TextView my_page_item_time;
		private ImageView my_page_item_more;
		private TextView my_page_item_message;
		private RelativeLayout my_page_item_image_layout;
		private ViewPager my_page_item_viewpager;
		private TextView my_page_item_image_count;
		private TextView my_page_item_like_count;
		private TextView my_page_item_comment_count;
		private ImageView my_page_item_like_image;
		private LinearLayout my_page_item_like_layout;
		private LinearLayout my_page_item_comment_layout;
		private LinearLayout my_page_item_share;
		private TextView my_page_item_follow;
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
		// The position itself serves as the id, so ids are not stable after a row is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.my_page_item, null);
			holder.my_page_item_photo = (ImageView) convertView
					.findViewById(R.id.my_page_item_photo);
			holder.my_page_item_like_image = (ImageView) convertView
					.findViewById(R.id.my_page_item_like_image);
			holder.my_page_item_username = (TextView) convertView
					.findViewById(R.id.my_page_item_username);
			holder.my_page_item_time = (TextView) convertView
					.findViewById(R.id.my_page_item_time);
			holder.my_page_item_more = (ImageView) convertView
					.findViewById(R.id.my_page_item_more);
			holder.my_page_item_image_count = (TextView) convertView
					.findViewById(R.id.my_page_item_image_count);
			holder.my_page_item_like_count = (TextView) convertView
					.findViewById(R.id.my_page_item_like_count);
			holder.my_page_item_comment_count = (TextView) convertView
					.findViewById(R.id.my_page_item_comment_count);
			holder.my_page_item_like_layout = (LinearLayout) convertView
					.findViewById(R.id.my_page_item_like_layout);
			holder.my_page_item_comment_layout = (LinearLayout) convertView
					.findViewById(R.id.my_page_item_comment_layout);
			holder.my_page_item_share = (LinearLayout) convertView
					.findViewById(R.id.my_page_item_share);
			holder.my_page_item_image_layout = (RelativeLayout) convertView
					.findViewById(R.id.my_page_item_image_layout);
			holder.my_page_item_message = (TextView) convertView
					.findViewById(R.id.my_page_item_message);
			holder.my_page_item_follow = (TextView) convertView
					.findViewById(R.id.my_page_item_follow);
			holder.my_page_item_viewpager = (ViewPager) convertView
					.findViewById(R.id.my_page_item_viewpager);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The placeholder is set first so a recycled row does not show the previous author's
		// avatar while the new one loads.
		holder.my_page_item_photo.setImageResource(R.drawable.noavatar_small);
		ImageLoader.getInstance().displayImage(
				mList.get(position).get("authorImage").toString(),
				holder.my_page_item_photo);
		holder.my_page_item_username.setText(mList.get(position).get("author")
				.toString());
		holder.my_page_item_time.setText(Html.fromHtml(mList.get(position).get(
				"dateline").toString()));

		// 判断是否只发图片
		if (mList.get(position).get("onlyimage").toString().equals("1")) {
			holder.my_page_item_message.setVisibility(View.GONE);
		} else {
			holder.my_page_item_message.setVisibility(View.VISIBLE);
		}
		holder.my_page_item_message.setText(Html.fromHtml(mList.get(position)
				.get("subject").toString()));
		// An "imagecount" of "0" hides the whole image area. The "n/total" label is hidden for
		// exactly one image. For "3" it starts at "1/3", and selecting page index 1 shows "2/3".
		if (!mList.get(position).get("imagecount").toString().equals("0")) {
			holder.my_page_item_image_layout.setVisibility(View.VISIBLE);
			if (mList.get(position).get("imagecount").toString().equals("1")) {
				holder.my_page_item_image_count.setVisibility(View.GONE);
			} else {
				holder.my_page_item_image_count.setVisibility(View.VISIBLE);
			}
			holder.my_page_item_image_count.setText("1/"
					+ mList.get(position).get("imagecount").toString());
			holder.my_page_item_viewpager
					.setOnPageChangeListener(new OnPageChangeListener() {
						@Override
						public void onPageSelected(int page) {
							holder.my_page_item_image_count.setText(page
									+ 1
									+ "/"
									+ mList.get(position).get("imagecount")
											.toString());
						}

						@Override
						public void onPageScrolled(int arg0, float arg1,
								int arg2) {
						}

						@Override
						public void onPageScrollStateChanged(int arg0) {
						}
					});
			listViews = null;
			// 刚发布的瞬间使用本地图片
			if (!mList.get(position).get("dateline").toString().equals("刚刚")) {
				String[] images = mList.get(position).get("imageArray")
						.toString().split(",");
				for (int i = 0; i < images.length; i++) {
					initListViews(images[i], position);
				}
			} else {
				for (int i = 0; i < Bimp.bmp.size(); i++) {
					initListViews(Bimp.bmp.get(i), position);
				}
			}
			// A new adapter is built on every bind, so swiping position is not kept when a row is
			// rebound.
			adapter = new MyPageAdapter2(listViews);// 构造adapter
			holder.my_page_item_viewpager.setAdapter(adapter);// 设置适配器
		} else {
			holder.my_page_item_image_layout.setVisibility(View.GONE);
		}

		// 判断是否点赞
		if (mList.get(position).get("isliked").toString().equals("0")) {
			holder.my_page_item_like_image.setImageResource(R.drawable.like);
			holder.my_page_item_like_count.setTag("0");
		} else {
			holder.my_page_item_like_image.setImageResource(R.drawable.like1);
			holder.my_page_item_like_count.setTag("1");
		}
		holder.my_page_item_like_count.setText(mList.get(position)
				.get("liketimes").toString()); // 点赞总数
		holder.my_page_item_like_layout
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without a network connection the tap does nothing and shows no message.
						if (commonUtil.isNetworkAvailable()) {
							new DoLike(context, holder.my_page_item_like_count,
									holder.my_page_item_like_image, mList
											.get(position).get("tid")
											.toString(), formhash,
									MyPageAdapter.this).execute();
						}
					}
				});

		holder.my_page_item_comment_count.setText(mList.get(position)
				.get("replies").toString()); // 回复总数

		// 判断是否属于记录集
		if (!mList.get(position).get("ctid").toString().equals("0")) {
			holder.my_page_item_follow.setVisibility(View.VISIBLE);
			holder.my_page_item_follow.setText(Html
					.fromHtml("记录集 ：<font color=\"#ff6666\">"
							+ mList.get(position).get("cname").toString()
							+ "</font>"));
			holder.my_page_item_follow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MyApplication.clickPosition = position;
					Intent intent = new Intent(context, Moment.class);
					intent.putExtra("ctid", mList.get(position).get("ctid")
							.toString());
					context.startActivity(intent);
				}
			});
		} else {
			holder.my_page_item_follow.setVisibility(View.GONE);
		}

		// tid and editPosition are stored before the menu opens because the menu handlers and the
		// tasks they start read these fields, not the row.
		holder.my_page_item_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tid = mList.get(position).get("tid").toString();
				editPosition = position;
				showEditDialog(mList.get(position).get("authorid").toString());
			}
		});

		// The share title is the author name plus a fixed suffix, and the link is the thread URL
		// built from the row's tid.
		holder.my_page_item_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new SharePopup(context, mList.get(position).get("author")
						.toString()
						+ "记录的瞬间", mList.get(position).get("subject")
						.toString(), mList.get(position).get("image")
						.toString(), "http://yinhua.example/forum.php?mod=viewthread&tid="
						+ mList.get(position).get("tid").toString(), "1", "");
			}
		});

		// Tapping anywhere else on the row records the position and opens the detail screen for
		// its tid.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.clickPosition = position;
				Intent intent = new Intent(context, MomentDetail.class);
				intent.putExtra("tid", mList.get(position).get("tid")
						.toString());
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Builds one pager page for a remote image. The placeholder shows until ImageLoader finishes,
	 * and CENTER_CROP fills the pager. Tapping the page opens the same detail screen as tapping
	 * the row.
	 */
	private void initListViews(String url, final int position) {
		if (listViews == null)
			listViews = new ArrayList<View>();// 构造页卡集合
		ImageView img = new ImageView(context);// 构造ImageView对象
		img.setImageResource(R.drawable.empty_photo);
		img.setScaleType(ScaleType.CENTER_CROP);
		ImageLoader.getInstance().displayImage(url, img);
		img.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.clickPosition = position;
				Intent intent = new Intent(context, MomentDetail.class);
				intent.putExtra("tid", mList.get(position).get("tid")
						.toString());
				context.startActivity(intent);
			}
		});
		listViews.add(img);
	}

	/**
	 * Same as the URL version, but the local bitmap replaces the placeholder immediately instead
	 * of loading asynchronously.
	 */
	private void initListViews(Bitmap bm, final int position) {
		if (listViews == null)
			listViews = new ArrayList<View>();// 构造页卡集合
		ImageView img = new ImageView(context);// 构造ImageView对象
		img.setImageResource(R.drawable.empty_photo);
		img.setScaleType(ScaleType.CENTER_CROP);
		img.setImageBitmap(bm);
		img.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.clickPosition = position;
				Intent intent = new Intent(context, MomentDetail.class);
				intent.putExtra("tid", mList.get(position).get("tid")
						.toString());
				context.startActivity(intent);
			}
		});
		listViews.add(img);
	}

	/**
	 * Pager adapter over a fixed list of page views. size is captured when the list is set, so
	 * changes to the list itself are not seen until setListViews is called.
	 */
	class MyPageAdapter2 extends PagerAdapter {

		private ArrayList<View> listViews;

		private int size;

		public MyPageAdapter2(ArrayList<View> listViews) {// 构造方法，参数是页卡集合
			this.listViews = listViews;
			size = listViews == null ? 0 : listViews.size();
		}

		public void setListViews(ArrayList<View> listViews) {// 替换页卡集合
			this.listViews = listViews;
			size = listViews == null ? 0 : listViews.size();
		}

		@Override
		public int getCount() {// 返回数量
			return size;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager treat every page as changed on
			// notifyDataSetChanged and rebuild them all.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {// 销毁view对象
			((ViewPager) arg0).removeView(listViews.get(arg1 % size));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {// 返回view对象
			// Any exception from addView is swallowed, such as the one thrown when the view still
			// has a parent, and the same view is returned either way.
			try {
				((ViewPager) arg0).addView(listViews.get(arg1 % size), 0);
			} catch (Exception e) {
			}
			return listViews.get(arg1 % size);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key object is its own view, so identity comparison is enough.
			return arg0 == arg1;
		}
	}

	/**
	 * context must be an Activity, or the cast throws ClassCastException. The background drawable
	 * lets outside touches dismiss the popup. The post's author sees edit and delete, and anyone
	 * else sees only report. Each choice dismisses the popup after acting.
	 */
	private void showEditDialog(String authorid) {
		View menu = LayoutInflater.from(context).inflate(
				R.layout.moment_edit_pop, null);
		final PopupWindow pop = new PopupWindow(menu, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0,
				0);
		LinearLayout moment_edit_edit = (LinearLayout) menu
				.findViewById(R.id.moment_edit_edit);
		LinearLayout moment_edit_delete = (LinearLayout) menu
				.findViewById(R.id.moment_edit_delete);
		LinearLayout moment_edit_report = (LinearLayout) menu
				.findViewById(R.id.moment_edit_report);
		LinearLayout moment_edit_cancel = (LinearLayout) menu
				.findViewById(R.id.moment_edit_cancel);
		if (uid.equals(authorid)) {
			moment_edit_report.setVisibility(View.GONE);
		} else {
			moment_edit_edit.setVisibility(View.GONE);
			moment_edit_delete.setVisibility(View.GONE);
		}
		moment_edit_edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, EditMoment.class);
				intent.putExtra("tid", tid);
				context.startActivity(intent);
				pop.dismiss();
			}
		});
		moment_edit_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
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
	 * Reuses the "exit" layout as a confirm dialog and retitles it. The children are looked up
	 * after show(), from the inflated view passed to setView. Confirming starts DoDelete only when
	 * the network is available, and the dialog closes either way.
	 */
	public void showDeleteDialog() {
		View inputDialog = LayoutInflater.from(context).inflate(R.layout.exit,
				null);
		Builder builder = new Builder(context);
		final AlertDialog dialog = builder.create();
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		TextView exit_title = (TextView) inputDialog
				.findViewById(R.id.exit_title);
		TextView exit_message = (TextView) inputDialog
				.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel = (TextView) inputDialog
				.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView) inputDialog
				.findViewById(R.id.my_list_detail_detele_ok);
		exit_title.setText("提示");
		exit_message.setText("确定要删除此瞬间吗？");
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
	 * Sends tid and formhash in the URL with submitdelete both in the URL and the POST body. The
	 * result is the response's "success" string, or an empty string when that key is missing.
	 */
	class DoDelete extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("submitdelete", "1"));
			String gsonUrl = "http://yinhua.example/forum.php?mod=threaddeletecp&op=delete&tid="
					+ tid
					+ "&formhash="
					+ formhash
					+ "&appflag=1&submitdelete=1";
			JSONObject json = jp.makeHttpRequest(gsonUrl, "POST", params);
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
			// Only "1" counts as success. The row at editPosition is then removed and the list
			// refreshed, and anything else shows the failure toast.
			if (result.equals("1")) {
				mList.remove(editPosition);
				notifyDataSetChanged();
				Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * First confirmation step for reporting. OK opens the report type chooser, and both buttons
	 * close this dialog.
	 */
	private void showReportDialog() {
		View inputDialog = LayoutInflater.from(context).inflate(R.layout.exit,
				null);
		Builder builder = new Builder(context);
		final AlertDialog dialog = builder.create();
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		TextView exit_title = (TextView) inputDialog
				.findViewById(R.id.exit_title);
		TextView exit_message = (TextView) inputDialog
				.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel = (TextView) inputDialog
				.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView) inputDialog
				.findViewById(R.id.my_list_detail_detele_ok);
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
	 * Needs an Activity context for its layout inflater. Each of the four options copies its own
	 * displayed text into report_message and starts Report when the network is available. Every
	 * option, including cancel, closes the dialog.
	 */
	private void ReportDialog() {
		View view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.report_type, null);
		Builder builder = new Builder(context);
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
		TextView report_cancle = (TextView) view.findViewById(R.id.report_cancle);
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

	/**
	 * Posts the report for the current tid with type "post" and the chosen message. The response
	 * is not read, and the success toast appears whatever the server returned.
	 */
	class Report extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("reportsubmit", "true"));
			params.add(new BasicNameValuePair("rtype", "post"));
			params.add(new BasicNameValuePair("rid", tid));
			params.add(new BasicNameValuePair("message", report_message));
			String gsonUrl = "http://yinhua.example/misc.php?mod=reportapp&androidflag=1";
			jp.makeHttpRequest(gsonUrl, "POST", params);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Toast.makeText(context, "举报成功", Toast.LENGTH_SHORT).show();
		}
	}
}
