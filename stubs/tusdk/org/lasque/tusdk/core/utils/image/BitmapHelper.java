// Stand-in for the TuSDK photo editor (org.lasque.tusdk), NOT the real SDK: the proprietary
// SDK is served by no registry, so only the members the app calls exist here, with plain behaviour.
package org.lasque.tusdk.core.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapHelper {

	/** Decodes the file; null when it is missing or not an image. */
	public static Bitmap getBitmap(File file) {
		if (file == null || !file.isFile()) return null;
		return BitmapFactory.decodeFile(file.getPath());
	}
}
