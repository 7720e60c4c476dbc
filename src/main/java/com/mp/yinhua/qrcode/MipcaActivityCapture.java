/*
 * Shows a camera preview and scans its frames for a QR code. onPreviewFrame keeps only the newest
 * frame under a lock and starts the single decode thread if it is idle. That thread decodes the
 * latest pending frame again and again until none is left or one succeeds. A decoded text is
 * posted to the main thread, returned as the "result" extra with RESULT_OK, and the activity
 * finishes. The camera opens in onResume and is released in onPause, and the preview starts once
 * both the camera and the surface exist, whichever comes second.
 */
package com.mp.yinhua.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.mp.yinhua.R;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 二维码扫描：相机预览帧（NV21）在后台线程用 zxing 解码，
 * 成功后 setResult(RESULT_OK, intent{"result": 扫描内容}) 并关闭
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final int REQUEST_CAMERA_PERMISSION = 1;

	private SurfaceView preview_view;
	private ViewfinderView viewfinder_view;
	private Button button_back;
	private TextView textview_title;

	private Camera camera;
	private boolean hasSurface = false;
	private boolean permissionAsked = false;

	// 解码线程：只保留最新的一帧，解码失败再取下一帧
	private ExecutorService decodeExecutor;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final MultiFormatReader reader = new MultiFormatReader();
	private final Object lock = new Object();
	/**
	 * pendingData, its size and decoding are guarded by lock. done is volatile because the decode
	 * thread sets it and the frame callback reads it.
	 */
	private byte[] pendingData;
	private int pendingWidth, pendingHeight;
	private boolean decoding = false;
	private volatile boolean done = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		preview_view = (SurfaceView) findViewById(R.id.preview_view);
		viewfinder_view = (ViewfinderView) findViewById(R.id.viewfinder_view);
		button_back = (Button) findViewById(R.id.button_back);
		textview_title = (TextView) findViewById(R.id.textview_title);
		textview_title.setText("扫一扫");
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		preview_view.getHolder().addCallback(this);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// The reader looks only for QR codes and decodes their text as UTF-8.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		reader.setHints(hints);
		decodeExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "qrcode-decode");
				t.setDaemon(true);
				return t;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a finish, such as a denied permission, the camera is not opened again.
		if (!isFinishing()) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		// The camera is released and the pending frame dropped before the pause, so no old frame
		// is decoded after resuming.
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// shutdownNow interrupts the decode thread; the executor is not used again afterwards.
		decodeExecutor.shutdownNow();
		super.onDestroy();
	}

	private void openCamera() {
		// Already open from an earlier resume with no pause between, so there is nothing to do.
		if (camera != null) return;
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
			// 没有相机权限时先申请
			if (Build.VERSION.SDK_INT >= 23 && !permissionAsked
					&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				// Permission is asked at most once per instance. The dialog pauses this activity,
				// and the next onResume retries Camera.open. Any other failure falls through to
				// the toast and finish.
				permissionAsked = true;
				requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
				return;
			}
		}
		if (camera == null) {
			Toast.makeText(this, "无法打开相机，请检查相机权限", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			List<String> modes = parameters.getSupportedFocusModes();
			// Continuous focus is set only where it is supported; a parameter error is logged and
			// the preview still starts.
			if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// The callback is set before the preview starts, so frames arrive from the first preview
		// frame on.
		camera.setPreviewCallback(this);
		// If the surface does not exist yet, surfaceCreated starts the preview.
		if (hasSurface) {
			startPreview(preview_view.getHolder());
		}
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			// 后置相机一般横向安装，按屏幕方向旋转预览
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
			// Display rotation maps to preview rotation as follows: 0 gives 90, 90 gives 0, 180
			// gives 270, and 270 gives (90 - 270 + 360) % 360 = 180.
			camera.setDisplayOrientation((90 - degrees + 360) % 360);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is removed before stopping, so no frame is handled for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		synchronized (lock) {
			pendingData = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A denial, or an empty result from an interrupted request, closes the scanner.
		if (requestCode == REQUEST_CAMERA_PERMISSION
				&& (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			Toast.makeText(this, "无法打开相机，请检查相机权限", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (data == null || done) return;
		Camera c = cam != null ? cam : camera;
		if (c == null) return;
		Camera.Size size;
		try {
			size = c.getParameters().getPreviewSize();
		} catch (RuntimeException e) {
			return;
		}
		// A frame must hold at least width × height luminance bytes, so 640×480 needs at least
		// 307,200.
		if (size == null || data.length < size.width * size.height) return;
		synchronized (lock) {
			// A newer frame replaces an undecoded one. A task is submitted only when the decoder
			// is idle, so at most one runs.
			pendingData = data;
			pendingWidth = size.width;
			pendingHeight = size.height;
			if (decoding) return;
			decoding = true;
		}
		decodeExecutor.execute(decodeTask);
	}

	private final Runnable decodeTask = new Runnable() {
		@Override
		public void run() {
			while (true) {
				byte[] data;
				int width, height;
				synchronized (lock) {
					// decoding is cleared under the same lock onPreviewFrame checks, so a frame
					// stored just before this is either taken here or starts a new task.
					if (pendingData == null || done) {
						decoding = false;
						return;
					}
					data = pendingData;
					width = pendingWidth;
					height = pendingHeight;
					// Clearing the slot marks the frame as taken, so the loop ends when no newer
					// frame arrived during decoding.
					pendingData = null;
				}
				final String text = decode(data, width, height);
				if (text != null) {
					// done is set before posting, so the frame callback and this loop stop taking
					// frames.
					done = true;
					synchronized (lock) {
						decoding = false;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							handleDecode(text);
						}
					});
					return;
				}
			}
		}
	};

	// 整帧解码（二维码与方向无关，不需要旋转）
	private String decode(byte[] data, int width, int height) {
		try {
			// The whole frame's luminance plane is used, from left 0 and top 0 at full width and
			// height, without mirroring.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The reader is reset after every attempt, so no state from decodeWithState carries
			// over to the next frame.
			reader.reset();
		}
	}

	private void handleDecode(String text) {
		// A result that arrives after the user has left is dropped.
		if (isFinishing()) return;
		Intent resultIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("result", text);
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// If the camera opened before the surface existed, the preview starts here.
		if (!hasSurface) {
			hasSurface = true;
			if (camera != null) {
				startPreview(holder);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared; the camera itself is released in onPause.
		hasSurface = false;
	}
}
