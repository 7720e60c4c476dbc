// Stand-in for the TuSDK photo editor (org.lasque.tusdk), NOT the real SDK: the proprietary
// SDK is served by no registry, so only the members the app calls exist here, with plain behaviour.
package org.lasque.tusdk.impl.components;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.modules.components.TuSdkComponent.TuSdkComponentDelegate;

/**
 * No editor UI: showComponent() hands the picture back unchanged through the delegate.
 */
public class TuEditComponent {

	private final Activity activity;
	private final TuSdkComponentDelegate delegate;
	private final ComponentOption option = new ComponentOption();
	private Bitmap image;
	private Object imageSqlInfo;
	private File tempFilePath;

	public TuEditComponent(Activity activity, TuSdkComponentDelegate delegate) {
		this.activity = activity;
		this.delegate = delegate;
	}

	public ComponentOption componentOption() {
		return option;
	}

	public TuEditComponent setImage(Bitmap image) {
		this.image = image;
		return this;
	}

	public TuEditComponent setImageSqlInfo(Object imageSqlInfo) {
		this.imageSqlInfo = imageSqlInfo;
		return this;
	}

	public TuEditComponent setTempFilePath(File tempFilePath) {
		this.tempFilePath = tempFilePath;
		return this;
	}

	public TuEditComponent setAutoDismissWhenCompleted(boolean autoDismiss) {
		return this;
	}

	public void showComponent() {
		TuSdkResult result = new TuSdkResult();
		result.image = image;
		result.imageSqlInfo = imageSqlInfo;
		File file = tempFilePath;
		// like the real SDK with saveToTemp: a temp file when the caller gave none
		if (file == null && option.entry.saveToTemp && image != null) {
			File dir = activity != null ? activity.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
			file = new File(dir, "tusdk_" + System.currentTimeMillis() + ".jpg");
		}
		if (file != null && image != null) {
			writeJpeg(image, file);
		}
		result.imageFile = file;
		if (delegate != null) delegate.onComponentFinished(result, null, null);
	}

	private static void writeJpeg(Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static class ComponentOption {
		private final EditEntryOption entry = new EditEntryOption();

		public EditEntryOption editEntryOption() {
			return entry;
		}
	}

	public static class EditEntryOption {
		boolean saveToAlbum;
		boolean saveToTemp;

		public void setSaveToAlbum(boolean saveToAlbum) {
			this.saveToAlbum = saveToAlbum;
		}

		public void setSaveToTemp(boolean saveToTemp) {
			this.saveToTemp = saveToTemp;
		}
	}
}
