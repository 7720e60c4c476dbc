/*
 * Renders the replies under one moment as list rows and handles each row's actions. getView binds
 * each map in mList to a recycled row. Tapping the avatar opens the author's page, tapping the row
 * points MomentDetail's shared input box at that reply, and tapping the more icon copies the row's
 * ids into adapter fields and opens a bottom popup. The popup leads to a delete confirmation that
 * runs DoDelete, or to a report chooser that runs Report; both tasks read the ids captured by the
 * last more-icon tap. After a successful delete the reply is also removed from MomentAdapter's
 * cached replies, and MomentDetail's comment counter is lowered.
 */
package com.mp.yinhua.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.R;
import com.mp.yinhua.userinfo.MyPage;
import com.mp.yinhua.utils.CircularImage;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.ImageLoader;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MomentDetailAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Public so callers can read or replace the rows. Each map must hold every key that getView
	 * and the click handlers read (authorimage, authorid, author, repuid, repusername, dateline,
	 * message, tid, fid, pid), because calling toString on a missing key throws.
	 */
	public List<Map<String, Object>> mList;
	/**
	 * Form token sent with delete requests, supplied by whoever creates the adapter.
	 */
	private String formhash = "";
	private JSONParser jp;
	/**
	 * The logged-in user's id from the userinfo preferences. It is compared with a reply's author
	 * to choose between delete and report, and with reply authors when pruning MomentAdapter's
	 * cache.
	 */
	private String uid = "";
	private String username = "";
	private CommonUtil commonUtil;
	/**
	 * Label of the report option the user tapped; it is set just before Report runs and sent as
	 * the report message.
	 */
	private String report_message = "";
	/**
	 * tid, fid, pid, dMessage and deletePosition hold the reply chosen by the latest more-icon
	 * tap. DoDelete and Report read them when they run, so they always reflect that tap.
	 */
	private String tid = "";
	private String fid = "";
	private String pid = "";
	private String dMessage = "";
	private int deletePosition = 0;

	public MomentDetailAdapter(Context context, List<Map<String, Object>> pList,
			String formhash) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		commonUtil = new CommonUtil(context);
		this.formhash = formhash;
		jp = new JSONParser(context);
		this.uid = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid",
				"");
		this.username = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString(
				"username", "");
		// A null or empty list is replaced by a fresh one so getCount and getItem never see null.
		// A non-empty list is kept by reference, so the caller's list and mList are the same
		// object.
		if (pList != null && pList.size() > 0) {
			mList = pList;
		} else {
			mList = new ArrayList<Map<String, Object>>();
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
		// The position doubles as the id, so ids shift when a row is removed.
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		ViewHolder holder = null;
		// Views are inflated and looked up only for new rows; recycled rows reuse the holder
		// stored in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.moment_detail_item, null);
			holder.mdi_photo = (CircularImage) convertView
					.findViewById(R.id.mdi_photo);
			holder.mdi_name = (TextView) convertView
					.findViewById(R.id.mdi_name);
			holder.mdi_time = (TextView) convertView
					.findViewById(R.id.mdi_time);
			holder.mdi_content = (TextView) convertView
					.findViewById(R.id.mdi_content);
			holder.mdi_more = (ImageView) convertView
					.findViewById(R.id.mdi_more);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Reset to the placeholder first so a recycled row does not show the previous row's avatar
		// while the loader fetches this one.
		holder.mdi_photo.setImageResource(R.drawable.noavatar_small);
		ImageLoader.getInstance(context).addTask(
				mList.get(position).get("authorimage").toString(),
				holder.mdi_photo);
		holder.mdi_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, MyPage.class);
				intent.putExtra("otherUid", mList.get(position).get("authorid")
						.toString());
				intent.putExtra("otherUname", mList.get(position).get("author")
						.toString());
				context.startActivity(intent);
			}
		});
		// A repuid of "0" marks a direct reply, shown as the author alone. Otherwise the name
		// shows the author, the reply label, then the replied-to user, for example A 回复 B.
		if(mList.get(position).get("repuid").toString().equals("0")){
			holder.mdi_name.setText(mList.get(position).get("author")
					.toString());
		}else{
			holder.mdi_name.setText(mList.get(position).get("author")
					.toString() + " 回复 "+ mList.get(position).get("repusername")
					.toString());
		}
		// The dateline is parsed as HTML so any markup in it renders instead of showing as raw
		// tags.
		holder.mdi_time.setText(Html.fromHtml(mList.get(position).get("dateline").toString()));
		holder.mdi_content.setText(mList.get(position).get("message")
				.toString());
		// position is final and captured at each bind, so the listener reads whichever map sits at
		// that index when it is tapped.
		holder.mdi_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tid = mList.get(position).get("tid")
						.toString();
				fid = mList.get(position).get("fid")
						.toString();
				pid = mList.get(position).get("pid")
						.toString();
				dMessage = mList.get(position).get("message")
						.toString();
				// Recorded for DoDelete, which removes this index from mList after the server
				// confirms the delete.
				deletePosition = position;
				showEditDialog(mList.get(position).get("authorid").toString());
			}
		});
		// Tapping a row targets that reply. otherPid tells MomentDetail which post is being
		// answered, and the input box gets focus, the soft keyboard and a hint naming the author.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MomentDetail.otherPid = mList.get(position).get("pid")
						.toString();
				MomentDetail.moment_detail_content.setFocusable(true);
				MomentDetail.moment_detail_content.requestFocus();
				CommonUtil.showSoftKeyBoard(MomentDetail.moment_detail_content);
				MomentDetail.moment_detail_content.setHint("回复"
						+ mList.get(position).get("author").toString() + "说：");
			}
		});
		return convertView;
	}

	/**
	 * Holds one row's views so getView can skip findViewById on recycled rows.
	 */
	public final class ViewHolder {
		private CircularImage mdi_photo;
		private TextView mdi_name;
		private TextView mdi_time;
		private TextView mdi_content;
		private ImageView mdi_more;
	}

	/**
	 * Shows a full-screen bottom popup with the row's actions. The edit entry is always hidden,
	 * and the user sees delete for their own reply or report for anyone else's reply, never both.
	 */
	private void showEditDialog(String authorid) {
		View menu = LayoutInflater.from(context).inflate(
				R.layout.moment_edit_pop, null);
		final PopupWindow pop = new PopupWindow(menu,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.pop_anim);
		// A background drawable together with outside-touchable lets a tap outside the menu
		// dismiss the popup.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.showAtLocation(menu, Gravity.BOTTOM, 0, 0);

		LinearLayout moment_edit_edit = (LinearLayout) menu
				.findViewById(R.id.moment_edit_edit);
		LinearLayout moment_edit_delete = (LinearLayout) menu
				.findViewById(R.id.moment_edit_delete);
		LinearLayout moment_edit_report = (LinearLayout) menu
				.findViewById(R.id.moment_edit_report);
		LinearLayout moment_edit_cancel = (LinearLayout) menu
				.findViewById(R.id.moment_edit_cancel);
		moment_edit_edit.setVisibility(View.GONE);
		if (uid.equals(authorid)) {
			moment_edit_report.setVisibility(View.GONE);
		} else {
			moment_edit_delete.setVisibility(View.GONE);
		}
		moment_edit_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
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
	 * Reuses the exit layout as a yes/no confirmation. OK starts DoDelete only when the network is
	 * available and closes the dialog either way, so an offline tap just closes it.
	 */
	public void showDeleteDialog() {
		View inputDialog = LayoutInflater.from(context).inflate(R.layout.exit,
				null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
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
		exit_message.setText("确定要删除此评论吗？");
		my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (commonUtil.isNetworkAvailable()) {
					new DoDelete().execute();
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Uses the same confirmation layout as delete, but confirming opens the report-type chooser
	 * rather than sending anything.
	 */
	private void showReportDialog() {
		View inputDialog = LayoutInflater.from(context).inflate(R.layout.exit,
				null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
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
	 * Casts context to Activity, so the adapter must be built with an Activity. Each of the four
	 * options stores its own label text in report_message, starts Report when the network is
	 * available, and closes the chooser.
	 */
	private void ReportDialog() {
		View view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.report_type, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
		final TextView report_guanggao = (TextView) view
				.findViewById(R.id.report_guanggao);
		final TextView report_diaoyu = (TextView) view
				.findViewById(R.id.report_diaoyu);
		final TextView report_feibang = (TextView) view
				.findViewById(R.id.report_feibang);
		final TextView report_baoli = (TextView) view.findViewById(R.id.report_baoli);
		TextView report_cancle = (TextView) view.findViewById(R.id.report_cancle);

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

	// report
	class Report extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("reportsubmit", "true"));
			params.add(new BasicNameValuePair("rtype", "post"));
			params.add(new BasicNameValuePair("rid", pid));
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("message", report_message));
			String url = "http://forum.example"
					+ "/misc.php?mod=reportapp&androidflag=1";
			jp.makeHttpRequest(url, "POST", params);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The success toast appears once the request returns, whatever the server replied.
			Toast.makeText(context, "举报成功", Toast.LENGTH_SHORT).show();
		}
	}

	// do delete
	class DoDelete extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("delete", "1"));
			params.add(new BasicNameValuePair("tid", tid));
			params.add(new BasicNameValuePair("pid", pid));
			String url = "http://forum.example" + "/forum.php?mod=post&action=edit&editsubmit=1&appflag=1";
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
			// Only "1" counts as success; an empty or any other value shows the failure toast.
			if (result.equals("1")) {
				try {
					// Keeps MomentAdapter's cached replies for the moment at
					// MyApplication.clickPosition in step. Every reply whose author is the current
					// user and whose text equals dMessage is dropped, so two identical replies by
					// that user both go.
					JSONArray ra = new JSONArray(MomentAdapter.mList.get(
							MyApplication.clickPosition).get("repliesArray")
							.toString());
					JSONArray ra2 = new JSONArray();
					for (int i = 0; i < ra.length(); i++) {
						JSONObject c = ra.getJSONObject(i);
						if (uid.equals(c.getString("authorid"))
								&& dMessage.equals(c.getString("message"))) {

						} else {
							ra2.put(c);
						}
					}
					MomentAdapter.mList.get(MyApplication.clickPosition).put(
							"repliesArray", ra2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
				// deletePosition is the index captured by the latest more-icon tap.
				mList.remove(deletePosition);
				notifyDataSetChanged();
				// The counter text is read back as an integer and lowered by one, so 5 becomes 4,
				// and the same value is stored in MyApplication.commentCount.
				MomentDetail.mdh_item_comment_count.setText(""
						+ (Integer.parseInt(MomentDetail.mdh_item_comment_count
								.getText().toString()) - 1));
				MyApplication.commentCount = Integer
						.parseInt(MomentDetail.mdh_item_comment_count.getText()
								.toString());
			} else {
				Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
