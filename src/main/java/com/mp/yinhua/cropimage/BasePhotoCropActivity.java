/*
 * Base activity for screens that pick, crop and upload an avatar. showPhotoPop opens a bottom
 * popup whose camera or album choice starts an external activity. The result comes back through
 * onActivityResult to CropHelper, which reports through the CropHandler callbacks, such as the
 * subclass's onPhotoCropped. The subclass then calls showCroppedPhoto to display the image and get
 * JPEG bytes, and calls uploadAvatar from a background thread. One CropParams instance is shared
 * by these steps; its uri is the camera target, and its cached file is cleared in onDestroy.
 */
package com.mp.yinhua.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 带裁剪功能的 Activity 基类：拍照/图库/裁剪的返回结果统一交给 CropHelper 处理
 * 另有换头像共用的部分：选择弹窗、显示裁剪结果、上传头像
 */
public abstract class BasePhotoCropActivity extends Activity implements CropHandler {
	/**
	 * Created once per activity; its uri is both the camera output target and the file cleared on
	 * destroy.
	 */
	private CropParams mCropParams = new CropParams();
	private PopupWindow photoPop;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded with its request code; REQUEST_CAMERA and REQUEST_CROP are the
		// codes used in showPhotoPop.
		CropHelper.handleResult(this, requestCode, resultCode, data);
	}

	@Override
	public Activity getContext() {
		return this;
	}

	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	/**
	 * Cancelling keeps the current photo and sends nothing.
	 */
	@Override
	public void onCropCancel() {
	}

	@Override
	public void onCropFailed(String message) {
		MyApplication.ShowToast(this, "图片裁剪失败");
	}

	@Override
	protected void onDestroy() {
		// 清除裁剪缓存文件，避免下次误传旧图
		if (getCropParams() != null) {
			CropHelper.clearCachedCropFile(getCropParams().uri);
		}
		super.onDestroy();
	}

	// 拍照 / 相册 选择图片（裁剪后回调 onPhotoCropped）
	protected void showPhotoPop(View anchor) {
		View view = LayoutInflater.from(this).inflate(R.layout.upload_photo_pop, null);
		// The popup fills the screen, and its background view shares the click listener, so
		// tapping outside the buttons also closes it.
		photoPop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		// A focusable popup receives key events, so back dismisses it.
		photoPop.setFocusable(true);
		photoPop.setAnimationStyle(R.style.pop_anim);
		RelativeLayout upload_photo_pop_bg = (RelativeLayout) view.findViewById(R.id.upload_photo_pop_bg);
		TextView upload_photo_pop_camera = (TextView) view.findViewById(R.id.upload_photo_pop_camera);
		TextView upload_photo_pop_album = (TextView) view.findViewById(R.id.upload_photo_pop_album);
		TextView upload_photo_pop_cancel = (TextView) view.findViewById(R.id.upload_photo_pop_cancel);
		photoPop.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		upload_photo_pop_bg.startAnimation(AnimationUtils.loadAnimation(this, R.anim.upload_pop_anim));
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every tap dismisses the popup; only camera and album then start an activity, so
				// background and cancel just close it.
				photoPop.dismiss();
				if (v.getId() == R.id.upload_photo_pop_camera) {
					// The camera writes its picture to the CropParams uri and returns under
					// REQUEST_CAMERA, while the album path asks for a cropped result directly
					// under REQUEST_CROP.
					startActivityForResult(CropHelper.buildCaptureIntent(getCropParams().uri), CropHelper.REQUEST_CAMERA);
				} else if (v.getId() == R.id.upload_photo_pop_album) {
					startActivityForResult(CropHelper.buildCropFromGalleryIntent(getCropParams()), CropHelper.REQUEST_CROP);
				}
			}
		};
		upload_photo_pop_bg.setOnClickListener(listener);
		upload_photo_pop_camera.setOnClickListener(listener);
		upload_photo_pop_album.setOnClickListener(listener);
		upload_photo_pop_cancel.setOnClickListener(listener);
	}

	// 裁剪好的图片显示到 photo 上，返回 jpeg 数据（读不出图片时返回 null）
	protected byte[] showCroppedPhoto(Uri uri, ImageView photo) {
		Bitmap bitmap = CropHelper.decodeUriAsBitmap(this, uri);
		if (bitmap == null) {
			return null;
		}
		photo.setImageBitmap(bitmap);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Re-encoded as JPEG at quality 75; the returned bytes are the exact upload body.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		return baos.toByteArray();
	}

	// 上传头像（原始jpeg数据，同MyPage），在后台线程调用；
	// 服务器答复 data.success=="1" 才算成功（如登录已失效会答复失败）
	protected boolean uploadAvatar(String formhash, byte[] photoBytes) {
		HttpURLConnection con = null;
		try {
			// The formhash goes in the query string because the body holds only the image bytes.
			URL url = new URL(CommonUtil.SERVER_IP + "forum.php?mod=uploadphoto_android&formhash=" + formhash);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("enctype", "multipart/form-data;boundary=*****");
			// The request carries the application's session cookies as the Cookie header.
			con.setRequestProperty("Cookie", ((MyApplication) getApplication()).getCookies().getCookieHeader());
			// Closing the stream in try-with-resources completes the request body before the
			// response is read.
			try (DataOutputStream ds = new DataOutputStream(con.getOutputStream())) {
				ds.write(photoBytes);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream is = con.getInputStream()) {
				for (int b; (b = is.read()) != -1;) {
					body.write(b);
				}
			}
			// Success needs both HTTP 200 and data.success equal to "1"; any exception, including
			// a non-JSON reply or a missing data object, returns false.
			return con.getResponseCode() == HttpURLConnection.HTTP_OK
					&& new JSONObject(body.toString("UTF-8")).getJSONObject("data").optString("success").equals("1");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Disconnect runs on every path, including failures.
			if (con != null) con.disconnect();
		}
	}
}
