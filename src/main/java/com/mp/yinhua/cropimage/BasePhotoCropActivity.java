package com.mp.yinhua.cropimage;

import android.app.Activity;
import android.content.Intent;

/**
 * 带裁剪功能的 Activity 基类：拍照/图库/裁剪的返回结果统一交给 CropHelper 处理
 */
public abstract class BasePhotoCropActivity extends Activity implements CropHandler {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CropHelper.handleResult(this, requestCode, resultCode, data);
	}

	@Override
	public Activity getContext() {
		return this;
	}

	@Override
	protected void onDestroy() {
		// 清除裁剪缓存文件，避免下次误传旧图
		if (getCropParams() != null) {
			CropHelper.clearCachedCropFile(getCropParams().uri);
		}
		super.onDestroy();
	}
}
