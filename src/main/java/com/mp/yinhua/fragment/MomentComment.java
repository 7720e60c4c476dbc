/*
 * Shows the comments of one forum thread, picked by the tid and ctid intent extras, and lets the
 * signed-in user add, reply to and delete comments. GetMomentDetail fetches pages of the thread.
 * On page 1 the first entry is kept only as firstPid, and the remaining entries fill the adapter.
 * Posting runs as a chain: the submit button opens a dialog and starts GetHidden, which stores
 * reply form fields in activity fields. GetHidden then starts DoComment, which posts those fields
 * with formhash and the typed text and appends the new row locally. The reply target fields pid,
 * ruid, rusername and rmessage are set by the bottom bar or by a row tap before submit.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.page.IndexMy;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListViewNoFooter;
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
 * Implements the list's refresh and load-more callbacks, which start GetMomentDetail with index 1
 * and index 2.
 */
public class MomentComment extends Activity implements DragListViewNoFooter.OnRefreshLoadingMoreListener {

	private ImageView moment_comment_back;
	private RelativeLayout moment_comment_bottom_layout;
	private DragListViewNoFooter moment_comment_listview;
	private RelativeLayout moment_comment_bottom_edit_layout;
	private TextView moment_comment_bottom_edit_submit;
	private EditText moment_comment_bottom_edit_edit;
	private LinearLayout moment_comment_bottom_text_layout;
	private LinearLayout moment_comment_outside_layout;
	private TextView moment_comment_old;

	private RelativeLayout moment_comment_header_layout;
	private TextView moment_comment_header_count;

	private CommonUtil commonUtil;
	/**
	 * Read on every detail load and sent with both the comment post and the delete post; it stays
	 * empty until a load succeeds.
	 */
	private String formhash = "";
	/**
	 * The value "0" from the server means there are no more pages, which ends load-more on the
	 * list.
	 */
	private String nextpage = "";
	private String authorid = "", author = "";
	/**
	 * Number of the last requested page; an index-1 load resets it to 1 and each load-more
	 * increments it before its request.
	 */
	private int page = 1;
	/**
	 * Rows parsed by the latest detail load; each load replaces it with a new list, and on an
	 * index-1 load a non-empty list becomes the adapter's own list.
	 */
	private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
	private MomentCommentAdapter momentCommentAdapter;

	private JSONParser jp;

	/**
	 * fid comes from the detail response and goes into both reply URLs; firstPid is the pid of the
	 * thread's main post, and pid is the post the next comment replies to.
	 */
	private String fid = "", firstPid = "", pid = "", tid = "", ctid = "";
	/**
	 * Reply form fields filled by GetHidden and posted unchanged by DoComment.
	 */
	private String posttime = "", noticeauthor = "", noticetrimstr = "",
			noticeauthormsg = "", reppid = "", reppost = "";
	/**
	 * Empty unless the screen was opened from a notice; both are sent with every detail request.
	 */
	private String noticeid = "", noticetype = "";
	/**
	 * Author id, name and text of the comment being replied to, copied into the local row added
	 * after a successful post; all empty for a reply to the main post.
	 */
	private String ruid = "", rusername = "", rmessage = "";
	private String uid = "";
	private String username = "";
	/**
	 * Like count as text; "0" or empty hides the like header.
	 */
	private String liketimes = "";

	private Dialog pd;

	/**
	 * Position and pid of the row chosen for deletion by a long press, set just before the delete
	 * popup opens.
	 */
	private int clickPosition = 0;
	private String clickPid = "";

	// 刚发表评论的pid，加载列表时跳过该条以免重复显示
	private String returnPid = "";

	/**
	 * initAttr must run before the first load, because GetMomentDetail uses jp, commonUtil, tid
	 * and ctid set there; the first load starts only when a network is available.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moment_comment);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		initAttr();
		if (commonUtil.isNetworkAvailable()) {
			new GetMomentDetail(1).execute();
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	/**
	 * Reads the stored login, the intent extras and the views, then wires the bottom bar, the
	 * submit button and the keyboard watcher; initHeader runs after the list view is found because
	 * it adds a header to it.
	 */
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		SharedPreferences sp = this.getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		// uid is compared with each row's authorid to decide whether a long press offers deletion;
		// it is empty when no login is stored.
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");

		tid = getIntent().getStringExtra("tid");
		ctid = getIntent().getStringExtra("ctid");

		// 是否 是from通知
		if (getIntent().getStringExtra("noticeid") != null) {
			// Only for notice launches, a link to MomentDetail for the same tid and ctid is shown.
			noticeid = getIntent().getStringExtra("noticeid");
			noticetype = getIntent().getStringExtra("noticetype");

			moment_comment_old = (TextView) findViewById(R.id.moment_comment_old);
			moment_comment_old.setVisibility(View.VISIBLE);
			moment_comment_old.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(MomentComment.this,
							MomentDetail.class);
					intent.putExtra("tid", tid);
					intent.putExtra("ctid", ctid);
					startActivity(intent);
				}
			});
		}

		moment_comment_outside_layout = (LinearLayout) findViewById(R.id.moment_comment_outside_layout);
		moment_comment_back = (ImageView) findViewById(R.id.moment_comment_back);
		moment_comment_bottom_layout = (RelativeLayout) findViewById(R.id.moment_comment_bottom_layout);
		moment_comment_listview = (DragListViewNoFooter) findViewById(R.id.moment_comment_listview);
		// Pull-to-refresh and load-more on this list call onRefresh and onLoadMore below.
		moment_comment_listview.setOnRefreshListener(this);

		moment_comment_bottom_edit_layout = (RelativeLayout) findViewById(R.id.moment_comment_bottom_edit_layout);
		moment_comment_bottom_edit_submit = (TextView) findViewById(R.id.moment_comment_bottom_edit_submit);
		moment_comment_bottom_edit_edit = (EditText) findViewById(R.id.moment_comment_bottom_edit_edit);
		moment_comment_bottom_text_layout = (LinearLayout) findViewById(R.id.moment_comment_bottom_text_layout);

		initHeader();

		moment_comment_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});

		// Tapping the collapsed bar starts a comment on the main post: it swaps in the edit bar,
		// clears the text and resets the reply target to firstPid with no quoted comment.
		moment_comment_bottom_text_layout
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						moment_comment_bottom_text_layout
								.setVisibility(View.GONE);
						moment_comment_bottom_edit_layout
								.setVisibility(View.VISIBLE);
						commonUtil
								.showSoftKeyBoard(moment_comment_bottom_edit_edit);

						moment_comment_bottom_text_layout
								.setVisibility(View.GONE);

						moment_comment_bottom_edit_edit.setText("");
						moment_comment_bottom_edit_edit.setHint("我来说说");
						moment_comment_bottom_edit_edit.setFocusable(true);
						moment_comment_bottom_edit_edit.requestFocus();

						// Assigning the firstPid object itself lets DoComment's identity check
						// choose the server-given reply fields.
						pid = firstPid;
						ruid = "";
						rusername = "";
						rmessage = "";

					}
				});

		// Blank or whitespace-only text is refused with a toast; otherwise the progress dialog
		// opens and GetHidden starts the two-step post. Nothing happens without a network.
		moment_comment_bottom_edit_submit
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (moment_comment_bottom_edit_edit.getText()
								.toString().trim().equals("")) {
							MyApplication.ShowToast(MomentComment.this,
									"请输入内容后进行回复");
						} else {
							if (commonUtil.isNetworkAvailable()) {
								pd = commonUtil.createDialog();
								pd.show();

								new GetHidden().execute();
							}
						}
					}
				});

		// Runs on every layout pass and infers the keyboard state from how much shorter the
		// content layout is than the root view.
		moment_comment_outside_layout.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// For example, a 1920-pixel root over a 1200-pixel layout gives 720, which
						// counts as keyboard open; a gap of 100 or less counts as closed.
						int heightDiff = moment_comment_outside_layout
								.getRootView().getHeight()
								- moment_comment_outside_layout.getHeight();
						if (heightDiff > 100) { // 说明键盘是弹出状态

							// Acts only while the collapsed bar is still showing: it hides the bar
							// and moves focus to the edit box.
							if (moment_comment_bottom_text_layout
									.getVisibility() == View.VISIBLE) {
								moment_comment_bottom_text_layout
										.setVisibility(View.GONE);

								moment_comment_bottom_edit_edit
										.setFocusable(true);
								moment_comment_bottom_edit_edit.requestFocus();
								commonUtil
										.showSoftKeyBoard(moment_comment_bottom_edit_edit);
							}
						} else { // 键盘隐藏状态
							// When the keyboard closes only the collapsed bar is shown again; the
							// edit bar's visibility is left as it is.
							if (moment_comment_bottom_text_layout
									.getVisibility() == View.GONE) {
								moment_comment_bottom_text_layout
										.setVisibility(View.VISIBLE);
							}
						}
					}
				});
	}

	/**
	 * The header holds the like count; it is added before any adapter is set, which ListView
	 * requires on older Android versions.
	 */
	private void initHeader() {
		View view = LayoutInflater.from(MomentComment.this).inflate(
				R.layout.moment_comment_header, null);
		moment_comment_header_layout = (RelativeLayout) view
				.findViewById(R.id.moment_comment_header_layout);
		moment_comment_header_count = (TextView) view
				.findViewById(R.id.moment_comment_header_count);

		moment_comment_listview.addHeaderView(view);
	}

	/**
	 * Clearing returnPid lets a comment posted earlier come back from the server, since a full
	 * reload rebuilds the list from scratch.
	 */
	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			returnPid = "";
			new GetMomentDetail(1).execute();
		}
	}

	/**
	 * Appends the next page; returnPid stays set, so a comment posted in this session and already
	 * added locally is skipped if it shows up on a later page.
	 */
	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetMomentDetail(2).execute();
		}
	}

	/**
	 * Full-screen confirm popup: tapping the outside area or cancel closes it, while taps on the
	 * message text do nothing.
	 */
	private void showDeletePop() {
		View view = LayoutInflater.from(MomentComment.this).inflate(
				R.layout.back_pop, null);
		final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		// A background drawable is set so outside touches can dismiss the popup, which PopupWindow
		// needs on older Android versions.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(view);

		RelativeLayout back_outside = (RelativeLayout) view
				.findViewById(R.id.back_outside);
		TextView back_content = (TextView) view
				.findViewById(R.id.back_content);
		TextView back_cancel = (TextView) view.findViewById(R.id.back_cancel);
		TextView back_ok = (TextView) view.findViewById(R.id.back_ok);

		back_content.setText("确定删除此条评论？");

		back_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The row is removed before the request and stays removed whatever the server
				// answers; without a network nothing is removed, but the popup still closes.
				if (commonUtil.isNetworkAvailable()) {
					// clickPosition indexes mList, which does not include the list header, so it
					// matches the position that getView received.
					momentCommentAdapter.mList.remove(clickPosition);
					momentCommentAdapter.notifyDataSetChanged();

					new DoDelete().execute();
				}
				pop.dismiss();
			}
		});

		back_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pop.dismiss();
			}
		});

		back_outside.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pop.dismiss();
			}
		});

		back_content.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});
	}

	/**
	 * 获取详情内容
	 * */

	class GetMomentDetail extends AsyncTask<String, String, String> {

		/**
		 * Index 1 means a fresh load of page 1 that replaces the adapter; any other value loads
		 * the next page and appends it.
		 */
		private int index = 1;
		/**
		 * Cleared when the request returns no JSON; onPostExecute then shows the no-network
		 * message.
		 */
		private boolean Net = true;

		public GetMomentDetail(int index) {
			this.index = index;
		}

		/**
		 * Writes activity fields such as page, mapList, formhash and nextpage from the background
		 * thread, and onPostExecute reads them back on the main thread.
		 */
		@Override
		protected String doInBackground(String... arg0) {

			// For example, two load-mores after a refresh request pages 2 and 3; page advances
			// even if the request then fails.
			if (index == 1) {
				page = 1;
			} else {
				page++;
			}

			// A new list each time, so this load does not clear the list that an earlier load
			// handed to the adapter.
			mapList = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=viewthread&tid=" + tid
					+ "&appflag=1&ctid=" + ctid + "&page=" + page
					+ "&noticeid=" + noticeid + "&noticetype=" + noticetype;
			// GET with an empty parameter list, so every argument travels in the URL, including
			// empty noticeid and noticetype when the screen was not opened from a notice.
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					// A missing key throws JSONException, which stops parsing; fields and rows
					// read before that point are kept, and Net stays true.
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					liketimes = data.getString("liketimes");
					fid = data.getString("fid");
					authorid = data.getString("authorid");
					author = data.getString("author");

					JSONArray details = data.getJSONArray("details");
					for (int i = 0; i < details.length(); i++) {
						JSONObject c = details.getJSONObject(i);

						// On page 1 the first detail is the main post: its pid becomes both
						// firstPid and the current reply target, and it is never listed. The first
						// entry of any later page is listed.
						if (i == 0 && page == 1) {
							firstPid = pid = c.getString("pid");
						} else {

							Map<String, String> map = new HashMap<String, String>();
							map.put("message", c.getString("message"));
							map.put("author", c.getString("author"));
							map.put("dateline", c.getString("dateline"));
							map.put("authorid", c.getString("authorid"));
							// The avatar URL is built from the author id rather than read from the
							// response.
							map.put("authorphoto", commonUtil.getImageUrl(
									c.getString("authorid"), "big"));
							map.put("pid", c.getString("pid"));
							map.put("repuid", c.getString("repuid"));
							map.put("repusername", c.getString("repusername"));
							map.put("repmessage", c.getString("repmessage"));

							// 跳过刚发表、已在本地列表中的评论
							if (!c.getString("pid").equals(returnPid)) {
								mapList.add(map);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * Runs on the main thread and applies the parsed data to the views.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				if (index == 1) {

					// The like header is only updated on index-1 loads.
					if (liketimes.equals("0") || liketimes.equals("")) {
						moment_comment_header_layout.setVisibility(View.GONE);
					} else {
						moment_comment_header_layout.setVisibility(View.VISIBLE);
						moment_comment_header_count.setText(liketimes + " 人赞过");
						moment_comment_header_layout
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View arg0) {
										Intent intent = new Intent(
												MomentComment.this,
												LikesUser.class);
										intent.putExtra("tid", tid);
										startActivity(intent);
									}
								});
					}

					// A new adapter replaces the old one, so rows added locally since the last
					// load are dropped and come back only as the server lists them.
					momentCommentAdapter = new MomentCommentAdapter(mapList);
					moment_comment_listview.setAdapter(momentCommentAdapter);
					moment_comment_listview.onRefreshComplete();
					// nextpage "0" tells the list there are no more pages; any other value keeps
					// load-more enabled.
					if (nextpage.equals("0")) {
						moment_comment_listview.onLoadMoreComplete(true);
					} else {
						moment_comment_listview.onLoadMoreComplete(false);
					}
				} else {

					// Appends to the adapter's own list; a load-more before any index-1 load has
					// set an adapter has no list to append to.
					momentCommentAdapter.mList.addAll(mapList);
					momentCommentAdapter.notifyDataSetChanged();
					if (nextpage.equals("0")) {
						moment_comment_listview.onLoadMoreComplete(true);
					} else {
						moment_comment_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Binds comment maps to rows; every map must hold all the keys read below, since a missing key
	 * returns null and the following toString or equals call throws.
	 */
	class MomentCommentAdapter extends BaseAdapter {

		/**
		 * Public so the activity can append, add and remove rows directly, each change followed by
		 * notifyDataSetChanged.
		 */
		public List<Map<String, String>> mList;
		private LayoutInflater mInflater = LayoutInflater
				.from(MomentComment.this);

		private ImageLoader imageLoader = ImageLoader.getInstance();

		/**
		 * A null or empty input is replaced by a new list, so mList is never null; a non-empty
		 * list is shared, not copied.
		 */
		public MomentCommentAdapter(List<Map<String, String>> pList) {
			if (pList != null && pList.size() > 0) {
				mList = pList;
			} else {
				mList = new ArrayList<Map<String, String>>();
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
			return arg0;
		}

		/**
		 * Reuses rows through the ViewHolder stored as the view's tag; every listener is set again
		 * on each bind because a recycled row now stands for a different position.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup arg2) {

			final MomentCommentAdapter.ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.moment_comment_item, null);

				holder.moment_comment_item_photo = (ImageView) convertView
						.findViewById(R.id.moment_comment_item_photo);
				holder.moment_comment_item_name = (TextView) convertView
						.findViewById(R.id.moment_comment_item_name);
				holder.moment_comment_item_time = (TextView) convertView
						.findViewById(R.id.moment_comment_item_time);
				holder.moment_comment_item_recomment = (TextView) convertView
						.findViewById(R.id.moment_comment_item_recomment);
				holder.moment_comment_item_comment = (TextView) convertView
						.findViewById(R.id.moment_comment_item_comment);
				holder.moment_comment_item_view = convertView
						.findViewById(R.id.moment_comment_item_view);

				convertView.setTag(holder);
			} else {
				holder = (MomentCommentAdapter.ViewHolder) convertView.getTag();
			}

			// The placeholder is set first so a recycled row does not show the previous author's
			// photo while the new one loads.
			holder.moment_comment_item_photo
					.setImageResource(R.drawable.nophoto);
			imageLoader.loadImage(mList.get(position).get("authorphoto")
					.toString(), holder.moment_comment_item_photo, true);
			holder.moment_comment_item_name.setText(mList.get(position)
					.get("author").toString());
			holder.moment_comment_item_time.setText(Html.fromHtml(mList.get(
					position).get("dateline").toString()));

			holder.moment_comment_item_photo
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(MomentComment.this,
									IndexMy.class);
							intent.putExtra("uid", mList.get(position)
									.get("authorid").toString());
							intent.putExtra("username", mList.get(position)
									.get("author").toString());
							startActivity(intent);
						}
					});

			holder.moment_comment_item_name
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(MomentComment.this,
									IndexMy.class);
							intent.putExtra("uid", mList.get(position)
									.get("authorid").toString());
							intent.putExtra("username", mList.get(position)
									.get("author").toString());
							startActivity(intent);
						}
					});

			// The quote line shows only when repuid is neither "0" nor empty; a repmessage equal
			// to the text "null" is shown as a deleted-original notice.
			if (!mList.get(position).get("repuid").equals("0")
					&& !mList.get(position).get("repuid").equals("")) {
				holder.moment_comment_item_recomment.setVisibility(View.VISIBLE);
				if (mList.get(position).get("repmessage").toString()
						.equals("null")) {
					holder.moment_comment_item_recomment
					.setText(Html
							.fromHtml("<font color='#ff6666'>原内容已被作者删除</font>"));
				} else {
					// The quoted author's name in red, followed by the quoted text, all parsed as
					// HTML.
					holder.moment_comment_item_recomment
							.setText(Html.fromHtml("<font color='#ff6666'>"
									+ mList.get(position).get("repusername")
											.toString() + "</font>   "
									+ mList.get(position).get("repmessage")
											.toString()));
				}
				// The empty listener makes the quote consume its own taps, so they do not start
				// the row's reply action.
				holder.moment_comment_item_recomment
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
							}
						});
			} else {
				holder.moment_comment_item_recomment.setVisibility(View.GONE);
			}

			holder.moment_comment_item_comment.setText(Html.fromHtml(mList
					.get(position).get("message").toString()));

			// The divider is hidden only on the last row; with 3 rows, position 2 hides it.
			if (position == mList.size() - 1) {
				holder.moment_comment_item_view.setVisibility(View.GONE);
			} else {
				holder.moment_comment_item_view.setVisibility(View.VISIBLE);
			}

			// Tapping a row opens the edit bar to reply to that comment: its pid becomes the reply
			// target, and its author and text are kept for the local row added after posting.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					moment_comment_bottom_text_layout
							.setVisibility(View.GONE);
					moment_comment_bottom_edit_layout
							.setVisibility(View.VISIBLE);
					commonUtil
							.showSoftKeyBoard(moment_comment_bottom_edit_edit);

					moment_comment_bottom_text_layout
							.setVisibility(View.GONE);

					moment_comment_bottom_edit_edit.setText("");
					moment_comment_bottom_edit_edit.setHint("回复 "
							+ mList.get(position).get("author").toString());
					moment_comment_bottom_edit_edit.setFocusable(true);
					moment_comment_bottom_edit_edit.requestFocus();

					// DoComment sends this pid as both reppid and reppost unless it is the same
					// object as firstPid.
					pid = mList.get(position).get("pid").toString();
					ruid = mList.get(position).get("authorid").toString();
					rusername = mList.get(position).get("author").toString();
					rmessage = mList.get(position).get("message").toString();
				}
			});

			// A long press offers deletion only on the user's own comments; returning false for
			// other rows leaves the press unhandled.
			convertView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					if (uid.equals(mList.get(position).get("authorid")
							.toString())) {
						clickPid = mList.get(position).get("pid").toString();
						clickPosition = position;
						showDeletePop();
						return true;
					}
					return false;
				}
			});

			return convertView;
		}

		/**
		 * Caches a row's child views so findViewById runs only once per inflated row.
		 */
		public final class ViewHolder {
			private ImageView moment_comment_item_photo;
			private TextView moment_comment_item_name;
			private TextView moment_comment_item_time;
			private TextView moment_comment_item_recomment;
			private TextView moment_comment_item_comment;
			private View moment_comment_item_view;
		}

	}

	/**
	 * First step of posting: a GET of the reply form for the current target pid, whose fields are
	 * stored for DoComment.
	 */
	class GetHidden extends AsyncTask<String, String, String> {

		private boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=post&action=reply&fid="
					+ fid + "&tid=" + tid + "&reppost=" + pid + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			// Only a null response stops the chain; after a JSONException the older field values
			// remain and DoComment still runs.
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					posttime = data.getString("posttime");
					noticeauthor = data.getString("noticeauthor");
					noticetrimstr = data.getString("noticetrimstr");
					noticeauthormsg = data.getString("noticeauthormsg");
					reppid = data.getString("reppid");
					reppost = data.getString("reppost");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * On success the dialog stays open; DoComment closes it.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				new DoComment().execute();
			} else {
				pd.dismiss();
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Second step of posting: sends the stored form fields and the edit box text as a POST.
	 */
	class DoComment extends AsyncTask<String, String, String> {

		private String success = "";
		private boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("posttime", posttime));
			params.add(new BasicNameValuePair("noticeauthor", noticeauthor));
			params.add(new BasicNameValuePair("noticetrimstr", noticetrimstr));
			params.add(new BasicNameValuePair("noticeauthormsg", noticeauthormsg));
			// Reference comparison: true while pid still holds the very string assigned from
			// firstPid on first load or by the bottom-bar tap; then GetHidden's reply fields are
			// sent, otherwise the chosen comment's pid fills both.
			if(pid == firstPid){
				params.add(new BasicNameValuePair("reppid", reppid));
				params.add(new BasicNameValuePair("reppost", reppost));
			}else{
				params.add(new BasicNameValuePair("reppid", pid));
				params.add(new BasicNameValuePair("reppost", pid));
			}
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("tid", tid));
			params.add(new BasicNameValuePair("message",
					moment_comment_bottom_edit_edit.getText().toString()));

			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=post&action=reply&fid=" + fid + "&tid="
					+ tid + "&replysubmit=yes&appflag=1";

			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// Only success "1" counts as posted; returnPid then holds the new post's pid
					// so that later loads skip it.
					success = data.getString("success");
					
					if(success.equals("1")){
						returnPid = data.getString("pid");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}


			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog closes whatever the outcome of this step.
			pd.dismiss();
			if (Net) {
				if (success.equals("1")) {
					MyApplication.ShowToast(MomentComment.this, "评论成功");

					// The new comment is added locally with the user's own name, id and avatar and
					// the current reply target, so it appears without a reload.
					Map<String, String> map = new HashMap<String, String>();
					map.put("message", moment_comment_bottom_edit_edit
							.getText().toString());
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

					// Scrolls toward the end of the list, where the new row was appended.
					if (momentCommentAdapter.mList.size() > 0) {
						moment_comment_listview
								.smoothScrollToPosition(moment_comment_listview
										.getCount());
					}
				} else {
					MyApplication.ShowToast(MomentComment.this, "评论失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Posts the delete for clickPid with formhash; the response is not read, and the row already
	 * removed from the adapter reappears only if a later refresh still lists it.
	 */
	class DoDelete extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("tid", tid));
			params.add(new BasicNameValuePair("pid", clickPid));
			params.add(new BasicNameValuePair("delete", "1"));

			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=post&action=edit&editsubmit=1&appflag=1";
			jp.makeHttpRequest(url, "POST", params);

			return null;
		}
	}

	/**
	 * Reports the screen's resume to Umeng analytics; it is paired with the call in onPause.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
