/*
 * Profile page fragment that shows the stored username and big avatar, and opens MyInfoEdit for a
 * result. Its view is built once in onCreate and reused by onCreateView. Two icons switch the host
 * ViewPager to pages 0 and 2; the photo and info views open the editor, and its result codes 111
 * or 333 update the bio text and reload the avatar.
 */
package com.mp.yinhua.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.yinhua.MyInfoEdit;
import com.mp.yinhua.R;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.utils.CommonUtil;

/**
 * 第2页：我的资料（同IndexActivity.view2）
 */
public class fragment2 extends Fragment {
	private View view2;
	private ViewPager index_viewpager;
	private ImageView my_set, my_back, my_photo;
	private TextView my_name, my_info, my_info_text;
	private String uid = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity's content must already be set, because the ViewPager is looked up in
		// it here, before onCreateView runs.
		index_viewpager = (ViewPager) getActivity().findViewById(R.id.index_viewpager);
		// Inflated with attachToRoot false so the same view can be returned later from
		// onCreateView.
		view2 = getActivity().getLayoutInflater().inflate(R.layout.my,
				(ViewGroup) getActivity().findViewById(R.id.index_viewpager), false);
		SharedPreferences sp = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		my_set = (ImageView) view2.findViewById(R.id.my_set);
		my_back = (ImageView) view2.findViewById(R.id.my_back);
		my_photo = (ImageView) view2.findViewById(R.id.my_photo);
		my_name = (TextView) view2.findViewById(R.id.my_name);
		my_info = (TextView) view2.findViewById(R.id.my_info);
		my_info_text = (TextView) view2.findViewById(R.id.my_info_text);
		my_name.setText(sp.getString("username", ""));
		ImageLoader.getInstance().loadImage(CommonUtil.getImageUrl(uid, "big"), my_photo, true);
		my_set.setOnClickListener(new DoClickListener());
		my_back.setOnClickListener(new DoClickListener());
		my_photo.setOnClickListener(new DoClickListener());
		my_info.setOnClickListener(new DoClickListener());
	}

	// 复用onCreate中创建的视图，返回前先清空它原来的父容器
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup p = (ViewGroup) view2.getParent();
		if (p != null) {
			// The view is detached from its old parent before reuse, because a view that still has
			// a parent cannot be added to another container.
			p.removeAllViewsInLayout();
		}
		return view2;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Accepts both codes MyInfoEdit can send; a plain back with no avatar change returns no
		// data and is ignored.
		if ((resultCode == 111 || resultCode == 333) && data != null) {
			my_info_text.setText(data.getStringExtra("intro"));
			// Reloads from the same URL, which MyInfoEdit removed from the caches after an upload,
			// so the new picture is fetched.
			ImageLoader.getInstance().loadImage(CommonUtil.getImageUrl(uid, "big"), my_photo, true);
		}
	}

	class DoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.my_set:
				index_viewpager.setCurrentItem(0);
				break;
			case R.id.my_back:
				index_viewpager.setCurrentItem(2);
				break;
			case R.id.my_photo:
			case R.id.my_info:
				// Request code 111 is sent, but the handler above checks only the result code.
				startActivityForResult(new Intent(getActivity(), MyInfoEdit.class), 111);
				break;
			}
		}
	}
}
