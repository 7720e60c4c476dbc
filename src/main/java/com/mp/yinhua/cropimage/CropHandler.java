/*
 * Callbacks that supply crop parameters and the host activity and receive the crop result,
 * cancellation or failure.
 */
package com.mp.yinhua.cropimage;

import android.app.Activity;
import android.net.Uri;

public interface CropHandler
{

	public CropParams getCropParams();

	public Activity getContext();

	public void onPhotoCropped(Uri uri);

	public void onCropCancel();

	public void onCropFailed(String message);

}
