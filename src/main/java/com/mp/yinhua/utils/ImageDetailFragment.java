/*
 * Shows one image in the image pager. newInstance stores the address in the arguments and onCreate
 * reads it back. onCreateView then picks how to display it: network addresses ending in .gif are
 * embedded in a small HTML page in a WebView so they animate, and everything else goes through the
 * image loader into the ImageView. Both paths hide the progress bar when loading ends, and tapping
 * the ImageView asks an enclosing ImagePagerActivity to toggle its top bar.
 */
package com.mp.yinhua.utils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mp.yinhua.R;
import com.mp.yinhua.imageutils.ImageLoader;

/**
 * 单张大图（gif 用 WebView 显示）
 */
public class ImageDetailFragment extends Fragment {

	private String mImageUrl;
	private ImageView mImageView;
	private WebView idf_webview;
	private ProgressBar progressBar;

	public static ImageDetailFragment newInstance(String imageUrl) {
		ImageDetailFragment f = new ImageDetailFragment();
		Bundle args = new Bundle();
		args.putString("url", imageUrl);
		f.setArguments(args);
		return f;
	}

	/**
	 * Only http and https prefixes count; null and any other form return false.
	 */
	static boolean isNet(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The address is read from the arguments, so it is still there when the system recreates
		// the fragment.
		mImageUrl = getArguments() != null ? getArguments().getString("url") : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ImageView) v.findViewById(R.id.image);
		idf_webview = (WebView) v.findViewById(R.id.idf_webview);
		progressBar = (ProgressBar) v.findViewById(R.id.loading);

		View.OnClickListener toggle = new View.OnClickListener() {
			public void onClick(View view) {
				if (getActivity() instanceof ImagePagerActivity) {
					((ImagePagerActivity) getActivity()).toggleTop();
				}
			}
		};
		mImageView.setOnClickListener(toggle);

		// With no address the empty view is returned, with the progress bar hidden.
		if (mImageUrl == null) {
			progressBar.setVisibility(View.GONE);
			return v;
		}
		progressBar.setVisibility(View.VISIBLE);
		// The suffix test ignores case, so ".GIF" also takes this path, but a local gif does not.
		if (isNet(mImageUrl) && mImageUrl.toLowerCase().endsWith(".gif")) {
			// 动图用 WebView 显示
			mImageView.setVisibility(View.GONE);
			idf_webview.setVisibility(View.VISIBLE);
			idf_webview.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					progressBar.setVisibility(View.GONE);
				}
			});
			String html = "<html><body style=\"margin:0;background:#000;\"><img src=\"" + mImageUrl
					+ "\" style=\"width:100%;\"/></body></html>";
			idf_webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		} else {
			idf_webview.setVisibility(View.GONE);
			mImageView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().loadImage(mImageUrl, mImageView, isNet(mImageUrl), new ImageLoader.OnLoadListener() {
				public void onLoaded(String path, Bitmap bitmap) {
					progressBar.setVisibility(View.GONE);
					// The failure toast is skipped if the fragment is no longer attached.
					if (bitmap == null && getActivity() != null) {
						MyApplication.ShowToast(getActivity(), "图片加载失败");
					}
				}
			});
		}
		return v;
	}
}
