package com.mp.yinhua.service;

import java.io.File;
import java.io.FileNotFoundException;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

/**
 * 把下载好的安装包以 content:// 地址交给系统安装界面（目标 SDK 24 起不能把 file:// 地址交给别的应用），
 * 只读，只给出 UpdateService 刚下载的那个文件
 */
public class ApkProvider extends ContentProvider {

	public static Uri uriFor(Context context, File apk) {
		// The file name is encoded with Uri.encode, so a space becomes %20; getLastPathSegment
		// decodes it back for the comparison in openFile.
		return Uri.parse("content://" + context.getPackageName() + ".apk/" + Uri.encode(apk.getName()));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "application/vnd.android.package-archive";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File apk = UpdateService.apkFile;
		// apkFile is null until a download completes, so any request before then fails with
		// FileNotFoundException.
		if (apk == null || !apk.getName().equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
