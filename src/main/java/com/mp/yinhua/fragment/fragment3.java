/*
 * Builds the moment list page once in onCreate and returns that same view from every onCreateView.
 * Two icons move the activity's shared ViewPager to other pages. The host activity's layout must
 * already contain index_viewpager when this fragment is created.
 */
package com.mp.yinhua.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.HeaderGridView;

/**
 * 第3页：我的瞬间（同IndexActivity.view3）
 */
public class fragment3 extends Fragment {
	private View view3;
	private ViewPager index_viewpager;
	private HeaderGridView moment_list_gridview;
	private ImageView moment_list_my, moment_list_collection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pager is looked up in the activity, not in this fragment's view, because the
		// navigation clicks switch the activity's pages.
		index_viewpager = (ViewPager) getActivity().findViewById(R.id.index_viewpager);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The pager is passed only for layout params; with attach false, the view is added to a
		// parent when onCreateView returns it.
		view3 = inflater.inflate(R.layout.moment_list,
				(ViewGroup) getActivity().findViewById(R.id.index_viewpager), false);
		moment_list_gridview = (HeaderGridView) view3.findViewById(R.id.moment_list_gridview);
		moment_list_my = (ImageView) view3.findViewById(R.id.moment_list_my);
		moment_list_collection = (ImageView) view3.findViewById(R.id.moment_list_collection);
		View view3_header = inflater.inflate(R.layout.moment_list_header, null);
		EditText moment_list_header_edit = (EditText) view3_header.findViewById(R.id.moment_list_header_edit);
		// The hint in the header's edit box is drawn in white.
		moment_list_header_edit.setHintTextColor(Color.parseColor("#ffffff"));
		moment_list_gridview.addHeaderView(view3_header);
		moment_list_my.setOnClickListener(new DoClickListener());
		moment_list_collection.setOnClickListener(new DoClickListener());
	}

	// 复用onCreate中创建的视图，返回前先清空它原来的父容器
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup p = (ViewGroup) view3.getParent();
		if (p != null) {
			// This clears every child of the old parent, not only view3, so the reused view can be
			// added to a new container without already having a parent.
			p.removeAllViewsInLayout();
		}
		return view3;
	}

	class DoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.moment_list_my:
				// Index 1 is the "my" page and index 3 the collection list; these numbers must
				// match the pager's page order.
				index_viewpager.setCurrentItem(1);
				break;
			case R.id.moment_list_collection:
				index_viewpager.setCurrentItem(3);
				break;
			}
		}
	}
}
