/*
 * Builds a bottom share sheet and turns each of its buttons into a system intent. The five app
 * buttons send plain text through an ACTION_SEND chooser, and the other two open an SMS composer
 * or an email composer. The constructor turns every text field into a non-null string and then
 * shows the sheet at once, so creating the object is the whole call. When the context is not a
 * running Activity, no sheet appears and a generic chooser opens directly. All outgoing text comes
 * from getShareText, and every launch goes through start.
 */
package com.mp.yinhua;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.mp.yinhua.utils.MyApplication;

/**
 * 分享弹出框：QQ、QQ空间、微信、朋友圈、新浪微博、短信、邮件
 * 第三方社交应用不在本程序内，统一交给系统分享（ACTION_SEND）
 */
public class SharePopup {
	private Context context;
	private String title, content, targetUrl;
	/**
	 * Only sendMessage reads this field, and only the value "2" changes its behaviour: it selects
	 * the ready-made SMS text in message.
	 */
	private String type = "";// 分享类型 "1"/"2"
	private String message = "";// 短信内容
	private PopupWindow pop;

	/**
	 * type and message default to empty here, so an SMS started from this constructor always
	 * carries the composed share text.
	 */
	public SharePopup(Context context, String title, String content, String imageUrl, String targetUrl) {
		this(context, title, content, imageUrl, targetUrl, "", "");
	}

	// imageUrl：分享图片地址，系统文字分享用不到
	public SharePopup(Context context, String title, String content, String imageUrl, String targetUrl,
			String type, String message) {
		this.context = context;
		// Nulls become "" here, so getShareText and the equals/contains checks below never meet a
		// null.
		this.title = title == null ? "" : title;
		this.content = content == null ? "" : content;
		this.targetUrl = targetUrl == null ? "" : targetUrl;
		this.type = type == null ? "" : type;
		this.message = message == null ? "" : message;
		show();
	}

	private void show() {
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			// 没有窗口可依附时直接调用系统分享
			send("分享");
			return;
		}
		View view = LayoutInflater.from(context).inflate(R.layout.share_popup, null);
		// The popup covers the whole screen, so taps on the backdrop views land inside it.
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.pop_anim);
		View share_layout = view.findViewById(R.id.share_layout);
		View share_dialog_bg = view.findViewById(R.id.share_dialog_bg);
		View share_bottom_layout = view.findViewById(R.id.share_bottom_layout);
		// One listener serves every view. share_layout and share_dialog_bg match no case in the
		// switch, so tapping them only dismisses the sheet.
		View.OnClickListener listener = new DoClickListener();
		share_layout.setOnClickListener(listener);
		share_dialog_bg.setOnClickListener(listener);
		view.findViewById(R.id.share_qq).setOnClickListener(listener);
		view.findViewById(R.id.share_qzone).setOnClickListener(listener);
		view.findViewById(R.id.share_weixin).setOnClickListener(listener);
		view.findViewById(R.id.share_pengyouquan).setOnClickListener(listener);
		view.findViewById(R.id.share_sina).setOnClickListener(listener);
		view.findViewById(R.id.share_message).setOnClickListener(listener);
		view.findViewById(R.id.share_email).setOnClickListener(listener);
		// The sheet is anchored to the decor view at the bottom. The button panel then gets its
		// own slide-up animation, in addition to the window animation pop_anim.
		pop.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		share_bottom_layout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.upload_pop_anim));
	}

	class DoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Each case launches its intent before the dismiss below runs, so the sheet closes
			// only after the chooser or composer has been requested.
			switch (v.getId()) {
			case R.id.share_qq:
				send("分享到QQ");
				break;
			case R.id.share_qzone:
				send("分享到QQ空间");
				break;
			case R.id.share_weixin:
				send("分享到微信");
				break;
			case R.id.share_pengyouquan:
				send("分享到朋友圈");
				break;
			case R.id.share_sina:
				send("分享到新浪微博");
				break;
			case R.id.share_message:
				sendMessage();
				break;
			case R.id.share_email:
				sendEmail();
				break;
			default:
				break;
			}
			// pop is still null when show() took the direct-chooser path, so the check avoids
			// dereferencing it.
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
		}
	}

	// 分享的文字：标题 + 内容 + 链接
	private String getShareText() {
		// Example: title "A", content "B", targetUrl "u" gives "A\nB\nu". Content equal to the
		// title is dropped, and so is a URL already contained in the content. Newlines go only
		// between non-empty parts, so all-empty input yields "".
		StringBuilder sb = new StringBuilder(title);
		if (!content.equals("") && !content.equals(title)) {
			sb.append(sb.length() > 0 ? "\n" : "").append(content);
		}
		if (!targetUrl.equals("") && !content.contains(targetUrl)) {
			sb.append(sb.length() > 0 ? "\n" : "").append(targetUrl);
		}
		return sb.toString();
	}

	private void send(String chooserTitle) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, getShareText());
		// The title goes both into EXTRA_SUBJECT and, through getShareText, into the first line of
		// EXTRA_TEXT.
		start(Intent.createChooser(intent, chooserTitle));
	}

	private void sendMessage() {
		// 类型"2"带有现成的短信内容
		String body = type.equals("2") && !message.equals("") ? message : getShareText();
		// smsto: with no number opens the SMS composer with a blank recipient, and "sms_body"
		// pre-fills the message text.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", body);
		start(intent);
	}

	private void sendEmail() {
		// A mailto: data URI limits the matching apps to email clients.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, getShareText());
		start(intent);
	}

	private void start(Intent intent) {
		// Starting an Activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
		// without it startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			MyApplication.ShowToast(context, "没有可以分享的应用");
		}
	}
}
