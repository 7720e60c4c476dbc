/*
 * Takes the results of picking from the gallery, taking a photo and running the system crop
 * through one handler. A gallery or camera result first becomes a file at params.uri. A crop
 * activity is then started on that same uri, and the crop's own result reports the uri back
 * through onPhotoCropped. handleResult needs the handler to supply non-null params and a non-null
 * activity. The crop is launched with REQUEST_CROP_PHOTO, which brings the flow back into
 * handleResult's last case. The intent builders and file helpers are static and share no state.
 */
package com.mp.yinhua.cropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照/图库选图 → 系统裁剪 → 回调 CropHandler
 */
public class CropHelper {

	public static final String TAG = "CropHelper";

	// 图库选图（调用方写死 127）
	public static final int REQUEST_CROP = 127;
	// 拍照（调用方写死 128）
	public static final int REQUEST_CAMERA = 128;
	// 系统裁剪
	public static final int REQUEST_CROP_PHOTO = 129;

	public static final String ACTION_CROP = "com.android.camera.action.CROP";

	/**
	 * 处理拍照、图库、裁剪的返回结果（BasePhotoCropActivity.onActivityResult 调用）
	 */
	public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent data) {
		if (handler == null) return;
		// Other request codes are ignored, so a host activity can forward every result here
		// without filtering.
		if (requestCode != REQUEST_CROP && requestCode != REQUEST_CAMERA && requestCode != REQUEST_CROP_PHOTO) return;
		if (resultCode == Activity.RESULT_CANCELED) {
			handler.onCropCancel();
			return;
		}
		// Result codes other than OK and CANCELED end here with no callback at all.
		if (resultCode != Activity.RESULT_OK) return;
		CropParams params = handler.getCropParams();
		if (params == null) {
			handler.onCropFailed("CropHandler's params MUST NOT be null!");
			return;
		}
		Activity context = handler.getContext();
		if (context == null) {
			handler.onCropFailed("CropHandler's context MUST NOT be null!");
			return;
		}
		switch (requestCode) {
		case REQUEST_CROP:
			// 图库返回的图片先复制到缓存文件，再裁剪
			Uri picked = data == null ? null : data.getData();
			// A missing intent and an intent without data both count as a failed pick.
			if (picked == null) {
				handler.onCropFailed("没有获取到图片");
				return;
			}
			// If the picked uri already is the cache uri, the copy is skipped; otherwise a failed
			// copy stops the flow before any crop starts.
			if (!picked.equals(params.uri) && !copyUri(context, picked, params.uri)) {
				handler.onCropFailed("图片读取失败");
				return;
			}
			startCrop(handler, params);
			break;
		case REQUEST_CAMERA:
			// 相机没有写文件、只返回缩略图时，把缩略图存到缓存文件
			File file = new File(params.uri.getPath());
			// params.uri is read as a file path here. The "data" extra is checked with instanceof,
			// so a missing or non-Bitmap thumbnail falls through to the existence check.
			if (!file.exists() && data != null && data.getParcelableExtra("data") instanceof Bitmap) {
				saveBitmap((Bitmap) data.getParcelableExtra("data"), file);
			}
			if (!file.exists()) {
				handler.onCropFailed("拍照失败");
				return;
			}
			startCrop(handler, params);
			break;
		case REQUEST_CROP_PHOTO:
			Log.d(TAG, "Photo cropped!");
			// The crop writes to params.uri through EXTRA_OUTPUT, so the result is reported with
			// the same uri the flow started with.
			handler.onPhotoCropped(params.uri);
			break;
		}
	}

	private static void startCrop(CropHandler handler, CropParams params) {
		try {
			// Using REQUEST_CROP_PHOTO makes the crop's result come back through handleResult.
			handler.getContext().startActivityForResult(buildCropFromUriIntent(params), REQUEST_CROP_PHOTO);
		} catch (RuntimeException e) {
			// 没有系统裁剪（或无法启动）时直接使用未裁剪的图片
			handler.onPhotoCropped(params.uri);
		}
	}

	/**
	 * Returns true only when a file existed at the uri's path and was deleted; a null uri, a null
	 * path or a missing file gives false.
	 */
	public static boolean clearCachedCropFile(Uri uri) {
		if (uri == null || uri.getPath() == null) return false;
		File file = new File(uri.getPath());
		if (file.exists()) {
			boolean result = file.delete();
			if (result) Log.i(TAG, "Cached crop file cleared.");
			return result;
		}
		return false;
	}

	public static Intent buildCropFromUriIntent(CropParams params) {
		return buildCropIntent(ACTION_CROP, params);
	}

	/** 图库选图（返回后在 handleResult 里裁剪） */
	public static Intent buildCropFromGalleryIntent(CropParams params) {
		// Only the MIME type is set; the picked uri comes back as the result's data, and
		// handleResult copies it.
		return new Intent(Intent.ACTION_GET_CONTENT).setType(params.type);
	}

	/** 拍照，照片写到 uri */
	public static Intent buildCaptureIntent(Uri uri) {
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
	}

	/**
	 * Input and output are the same uri, so the crop overwrites its source file; the read and
	 * write grants let the crop activity open it.
	 */
	public static Intent buildCropIntent(String action, CropParams params) {
		return new Intent(action, null)
				.setDataAndType(params.uri, params.type)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
				.putExtra("crop", params.crop)
				.putExtra("scale", params.scale)
				.putExtra("aspectX", params.aspectX)
				.putExtra("aspectY", params.aspectY)
				.putExtra("outputX", params.outputX)
				.putExtra("outputY", params.outputY)
				.putExtra("return-data", params.returnData)
				.putExtra("outputFormat", params.outputFormat)
				.putExtra("noFaceDetection", params.noFaceDetection)
				.putExtra("scaleUpIfNeeded", params.scaleUpIfNeeded)
				.putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
	}

	public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
		InputStream in = null;
		// Returns null when the stream cannot be opened or decoding throws; the stream is closed
		// in every case.
		try {
			in = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	// 把选中的图片复制到缓存文件
	private static boolean copyUri(Context context, Uri from, Uri to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File file = new File(to.getPath());
			// Parent folders are created first so the FileOutputStream below does not fail on a
			// missing directory.
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			in = context.getContentResolver().openInputStream(from);
			// A null stream from the resolver is treated as a failure, the same as an exception.
			if (in == null) return false;
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			// Copies 4096 bytes at a time until read returns -1 at end of stream.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	private static void saveBitmap(Bitmap bm, File file) {
		FileOutputStream out = null;
		try {
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			// JPEG at quality 90. An IOException is only logged, so the caller learns of success
			// by checking whether the file exists.
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	/**
	 * Skips null and ignores a failing close, so it can run in finally blocks without replacing
	 * the method's result.
	 */
	private static void close(java.io.Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}
}
