/*
 * Builds the add-collection page once in onCreate, with an edit box that has white hint text and a
 * back icon. onCreateView returns that same view each time. The back icon returns the activity's
 * shared ViewPager to index 3, the collection list page.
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

/**
 * 第5页：添加收藏夹（同IndexActivity.view5）
 */
public class fragment5 extends Fragment {
	private View view5;
	private ViewPager index_viewpager;
	private ImageView add_collection_back;
	private EditText add_collection_edit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pager is found in the host activity, so the activity's content must already be set
		// when this fragment is created.
		index_viewpager = (ViewPager) getActivity().findViewById(R.id.index_viewpager);
		view5 = getActivity().getLayoutInflater().inflate(R.layout.add_collection,
				(ViewGroup) getActivity().findViewById(R.id.index_viewpager), false);
		add_collection_back = (ImageView) view5.findViewById(R.id.add_collection_back);
		add_collection_edit = (EditText) view5.findViewById(R.id.add_collection_edit);
		add_collection_edit.setHintTextColor(Color.parseColor("#ffffff"));
		add_collection_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				index_viewpager.setCurrentItem(3);
			}
		});
	}

	// 复用onCreate中创建的视图，返回前先清空它原来的父容器
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup p = (ViewGroup) view5.getParent();
		if (p != null) {
			// This clears every child of the old parent, so the reused view5 can be attached to
			// the new container.
			p.removeAllViewsInLayout();
		}
		return view5;
	}
}
