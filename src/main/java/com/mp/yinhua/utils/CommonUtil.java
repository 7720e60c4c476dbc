/*
 * Shared helpers: the constructor keeps a Context for the instance methods and creates the photo
 * and cache directories. The methods check connectivity with a toast on failure, build avatar
 * URLs, read Intent extras, build a spinning loading dialog, show or hide the soft keyboard, open
 * an image pager, and blur bitmaps. Blurring shrinks the image to a quarter, then runs a stack
 * blur as a horizontal pass over every row into a scratch array, followed by a vertical pass over
 * every column back into the pixel array.
 */
package com.mp.yinhua.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.R;

import java.io.File;

/**
 * 公共工具：服务器地址、网络检查、提示、加载框、头像地址、软键盘、模糊、看大图
 */
public class CommonUtil {

	// 服务器地址
	public static String SERVER_IP = "http://forum.example/";
	// 分享时没有图片使用的默认图片
	public static String SHARE_IMAGE = "http://files.example/apk/icon120.png";
	// 上传专辑背景的临时目录（接在 Environment.getDataDirectory() 后面，即应用私有目录 /data/data/com.mp.yinhua/photo/）
	public static String UPDATA_PHOTO = "/data/com.mp.yinhua/photo/";
	// 拍照及图片缓存目录（接在 Environment.getExternalStorageDirectory() 后面）
	public static String IMG_CACH = "/yinhua/ImgCach";

	private Context context;

	public CommonUtil(Context context) {
		this.context = context;
		try {
			// Failures here are only logged, so construction does not throw over directory
			// creation.
			new File(Environment.getDataDirectory() + UPDATA_PHOTO).mkdirs();
			new File(Environment.getExternalStorageDirectory() + IMG_CACH).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 网络是否可用，不可用时给出提示 */
	public boolean isNetworkAvailable() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing service and no active network both end in the toast below and a false
			// result.
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		nonet();
		return false;
	}

	public void nonet() {
		MyApplication.ShowToast(context, "网络连接失败，请稍后重试");
	}

	/** 用户头像地址 size: big / middle / small */
	public static String getImageUrl(String uid, String size) {
		// size and uid are placed into the query string as given.
		return SERVER_IP + "uc_server/avatar.php?uid=" + uid + "&size=" + size;
	}

	/** Intent 里的字符串参数，没有时为空串 */
	public static String getExtra(Intent intent, String key) {
		String value = intent.getStringExtra(key);
		return value == null ? "" : value;
	}

	/** 加载中对话框 */
	public Dialog createDialog() {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progress_dialog);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		// Back can close the dialog, but touching outside it cannot.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		TextView text = (TextView) dialog.findViewById(R.id.pd_text);
		if (text != null) text.setText("加载中...");
		ImageView image = (ImageView) dialog.findViewById(R.id.pd_image);
		if (image != null) {
			// Rotates about its own centre once per second, repeating forever at constant speed.
			RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(1000);
			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setInterpolator(new LinearInterpolator());
			image.startAnimation(rotate);
		}
		return dialog;
	}

	public static void showSoftKeyBoard(final EditText editText) {
		if (editText == null) return;
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		// The keyboard request runs on the view's thread 200 ms after the focus request, not
		// immediately.
		editText.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 200);
	}

	public static void hiddenSoftKeyBoard(EditText editText) {
		if (editText == null) return;
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/** 查看大图 */
	public void imageBrower(int position, String[] urls) {
		if (urls == null || urls.length == 0) return;
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra(ImagePagerActivity.EXTRA_IMAGE_URLS, urls);
		intent.putExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, position);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 模糊（先缩小再模糊） */
	public Bitmap blur(Bitmap bitmap) {
		if (bitmap == null) return null;
		// E.g. 400 x 300 becomes 100 x 75; each side is kept at least 1 pixel.
		int w = Math.max(1, bitmap.getWidth() / 4), h = Math.max(1, bitmap.getHeight() / 4);
		Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
		return fastblur(small, 8);
	}

	/** Stack Blur（Mario Klingemann）：先逐行、再逐列各模糊一趟 */
	public Bitmap fastblur(Bitmap sentBitmap, int radius) {
		if (sentBitmap == null) return null;
		Bitmap.Config config = sentBitmap.getConfig() != null ? sentBitmap.getConfig() : Bitmap.Config.ARGB_8888;
		// Works on a mutable copy, so the input bitmap is left unchanged; a radius below 1 returns
		// the copy unblurred.
		Bitmap bitmap = sentBitmap.copy(config, true);
		if (bitmap == null) bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1 || bitmap == null) return bitmap;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);

		// dv maps a weighted channel sum to its average. The triangular weights, rising from 1 to
		// radius+1 and back, total (radius+1)^2, so for radius 8 divsum is 81 and dv[sum] = sum /
		// 81. The 256 * divsum entries cover the largest sum, 255 * 81.
		int div = radius + radius + 1;
		int divsum = (div + 1) >> 1;
		divsum *= divsum;
		int dv[] = new int[256 * divsum];
		for (int i = 0; i < 256 * divsum; i++) {
			dv[i] = (i / divsum);
		}
		// A ring buffer of RGB entries for the current window, passed to every line of both passes
		// and refilled at the start of each line.
		int[][] stack = new int[div][3];

		// 横向结果（只有RGB）暂存在rgb里，纵向再写回pix
		int[] rgb = new int[w * h];
		for (int y = 0; y < h; y++) {
			blurLine(pix, rgb, y * w, 1, w, radius, dv, stack);
		}
		for (int x = 0; x < w; x++) {
			// Alpha in pix survives because blurLine keeps the top byte of out; rgb starts zeroed,
			// so its alpha stays 0 and is never used.
			blurLine(rgb, pix, x, w, h, radius, dv, stack);
		}

		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/** Stack Blur 的一趟：in 中从 start 起每隔 step 的 len 个点，模糊后写到 out 的同一位置（保留 out 原来的透明度） */
	private static void blurLine(int[] in, int[] out, int start, int step, int len, int radius, int[] dv, int[][] stack) {
		int div = radius + radius + 1;
		int r1 = radius + 1;
		int last = len - 1;
		int rsum = 0, gsum = 0, bsum = 0;
		int rinsum = 0, ginsum = 0, binsum = 0;
		int routsum = 0, goutsum = 0, boutsum = 0;
		int p, rbs;
		int[] sir;

		// Fills the window around index 0, with positions before the line start repeating the
		// first pixel. The weight is radius+1 at the centre and falls by 1 per step; entries with
		// i <= 0 form the outgoing half and i > 0 the incoming half.
		for (int i = -radius; i <= radius; i++) {
			p = in[start + Math.min(last, Math.max(i, 0)) * step];
			sir = stack[i + radius];
			sir[0] = (p & 0xff0000) >> 16;
			sir[1] = (p & 0x00ff00) >> 8;
			sir[2] = (p & 0x0000ff);
			rbs = r1 - Math.abs(i);
			rsum += sir[0] * rbs;
			gsum += sir[1] * rbs;
			bsum += sir[2] * rbs;
			if (i > 0) {
				rinsum += sir[0];
				ginsum += sir[1];
				binsum += sir[2];
			} else {
				routsum += sir[0];
				goutsum += sir[1];
				boutsum += sir[2];
			}
		}
		int stackpointer = radius;

		for (int x = 0, yi = start; x < len; x++, yi += step) {
			// Writes the average for position x, then slides the window by one. The outgoing half
			// is subtracted, and the oldest entry is replaced by the pixel r1 ahead, clamped to
			// the last pixel. The incoming half is then added, and the new centre entry moves from
			// the incoming sum to the outgoing sum.
			out[yi] = (0xff000000 & out[yi]) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];

			rsum -= routsum;
			gsum -= goutsum;
			bsum -= boutsum;

			// The oldest slot in the ring lies radius behind the centre; adding div keeps the
			// index non-negative.
			sir = stack[(stackpointer - radius + div) % div];

			routsum -= sir[0];
			goutsum -= sir[1];
			boutsum -= sir[2];

			p = in[start + Math.min(x + r1, last) * step];

			sir[0] = (p & 0xff0000) >> 16;
			sir[1] = (p & 0x00ff00) >> 8;
			sir[2] = (p & 0x0000ff);

			rinsum += sir[0];
			ginsum += sir[1];
			binsum += sir[2];

			rsum += rinsum;
			gsum += ginsum;
			bsum += binsum;

			stackpointer = (stackpointer + 1) % div;
			sir = stack[stackpointer];

			routsum += sir[0];
			goutsum += sir[1];
			boutsum += sir[2];

			rinsum -= sir[0];
			ginsum -= sir[1];
			binsum -= sir[2];
		}
	}
}
