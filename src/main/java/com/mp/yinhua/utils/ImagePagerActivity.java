/*
 * A full-screen image viewer: it pages through the URL array passed in the intent with one
 * ImageDetailFragment per page, shows a position counter and an optional caption, and saves the
 * current image. The page index comes from the intent, saved state overrides it after recreation,
 * and it is clamped to the array. The page listener keeps the index in step, so saveImage copies
 * the image on screen. Saving copies a file that is already loaded, so it stops with a message
 * until that image is cached.
 */
package com.mp.yinhua.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.imageutils.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 全屏查看图片（可左右滑动、保存）
 */
public class ImagePagerActivity extends FragmentActivity {

	/**
	 * Intent extras: the start index, a String[] of image URLs or paths, and optional caption
	 * text.
	 */
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	public static final String EXTRA_IMAGE_URLS = "image_urls";
	public static final String EXTRA_IMAGE_TEXT = "image_text";
	private static final String STATE_POSITION = "STATE_POSITION";

	private ViewPager mPager;
	private TextView indicator;
	private View image_detail_pager_top;
	private String[] urls;
	private int pagerPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);

		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		urls = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);
		// A missing array becomes empty, so the counter and saving both handle zero images.
		if (urls == null) urls = new String[0];
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION, pagerPosition);
		}
		// An out-of-range index, such as 5 for three images, falls back to the first page.
		if (pagerPosition < 0 || pagerPosition >= urls.length) pagerPosition = 0;

		mPager = (ViewPager) findViewById(R.id.pager);
		indicator = (TextView) findViewById(R.id.indicator);
		image_detail_pager_top = findViewById(R.id.image_detail_pager_top);
		TextView image_detail_pager_text = (TextView) findViewById(R.id.image_detail_pager_text);
		String text = getIntent().getStringExtra(EXTRA_IMAGE_TEXT);
		if (text != null && image_detail_pager_text != null) image_detail_pager_text.setText(text);

		mPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), urls));
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pagerPosition = position;
				updateIndicator();
			}
		});
		mPager.setCurrentItem(pagerPosition);
		// Shown once here so the counter is right even if no page-change event arrives for the
		// starting page.
		updateIndicator();

		findViewById(R.id.image_detail_pager_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.image_detail_pager_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveImage();
			}
		});
	}

	private void updateIndicator() {
		// Shows a 1-based position: page index 2 of 5 reads 3/5, and no images reads 0/0.
		indicator.setText((urls.length == 0 ? 0 : pagerPosition + 1) + "/" + urls.length);
	}

	/** 点击图片时显示/隐藏顶部栏 */
	public void toggleTop() {
		if (image_detail_pager_top == null) return;
		image_detail_pager_top.setVisibility(image_detail_pager_top.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/** 保存当前图片到相册目录 */
	private void saveImage() {
		if (urls.length == 0) return;
		String url = urls[pagerPosition];
		ImageLoader loader = ImageLoader.getInstance();
		// Network URLs are read from the file getDiskCacheDir gives for loader.md5(url); other
		// entries are treated as local file paths.
		File src = ImageDetailFragment.isNet(url) ? loader.getDiskCacheDir(this, loader.md5(url)) : new File(url);
		if (!src.exists() || src.length() == 0) {
			MyApplication.ShowToast(this, "图片还未加载完成");
			return;
		}
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "yinhua");
		// mkdirs returns false for a directory that already exists, which is fine; otherwise the
		// app's own Pictures directory, or a folder in internal storage, is used.
		if (!dir.mkdirs() && !dir.isDirectory()) {
			dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (dir == null) dir = new File(getFilesDir(), "pictures");
			dir.mkdirs();
		}
		// The extension follows the URL's ending and defaults to .jpg; the md5 name means that
		// saving the same image again overwrites the earlier copy.
		String ext = ".jpg";
		String lower = url.toLowerCase();
		if (lower.endsWith(".png")) ext = ".png";
		else if (lower.endsWith(".gif")) ext = ".gif";
		File dest = new File(dir, loader.md5(url) + ext);
		try {
			try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			}
			// Asks the media scanner to index the new file so it shows up in gallery apps.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
			MyApplication.ShowToast(this, "图片已保存到" + dir.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			MyApplication.ShowToast(this, "保存失败");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read from the pager itself, so the page on screen survives recreation.
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		private String[] fileList;

		public ImagePagerAdapter(FragmentManager fm, String[] fileList) {
			super(fm);
			this.fileList = fileList;
		}

		@Override
		public int getCount() {
			return fileList == null ? 0 : fileList.length;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentStatePagerAdapter builds each page from its URL on demand and does not keep
			// distant pages alive.
			return ImageDetailFragment.newInstance(fileList[position]);
		}
	}
}
