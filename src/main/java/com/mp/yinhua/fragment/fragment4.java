/*
 * Builds the collection list page once in onCreate, with a header row for creating a collection,
 * and reuses that view in onCreateView. The back and add icons move the activity's shared
 * ViewPager to indexes 2 and 4. The header row opens CreateCollection. As with the other pages,
 * the host activity's layout must already hold index_viewpager.
 */
package com.mp.yinhua.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.DragListViewNoFooter;

/**
 * 第4页：我的收藏夹列表（同IndexActivity.view4）
 */
public class fragment4 extends Fragment {
	private View view4;
	private ViewPager index_viewpager;
	private ImageView collection_list_back, collection_list_add;
	private DragListViewNoFooter collection_list_listview;
	private RelativeLayout collection_list_header_create;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		index_viewpager = (ViewPager) getActivity().findViewById(R.id.index_viewpager);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The view is inflated with the pager only for its layout params and is not attached;
		// onCreateView hands it to the pager.
		view4 = inflater.inflate(R.layout.collection_list,
				(ViewGroup) getActivity().findViewById(R.id.index_viewpager), false);
		collection_list_back = (ImageView) view4.findViewById(R.id.collection_list_back);
		collection_list_add = (ImageView) view4.findViewById(R.id.collection_list_add);
		collection_list_listview = (DragListViewNoFooter) view4.findViewById(R.id.collection_list_listview);
		// The header is inflated without a parent so that the list view can own it through
		// addHeaderView.
		View view4_header = inflater.inflate(R.layout.collection_list_header, null);
		collection_list_header_create = (RelativeLayout) view4_header.findViewById(R.id.collection_list_header_create);
		collection_list_listview.addHeaderView(view4_header);
		// Each clickable view gets its own listener instance, but all of them branch on the view
		// id; an id that is not listed does nothing.
		collection_list_back.setOnClickListener(new DoClickListener());
		collection_list_add.setOnClickListener(new DoClickListener());
		collection_list_header_create.setOnClickListener(new DoClickListener());
	}

	// 复用onCreate中创建的视图，返回前先清空它原来的父容器
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup p = (ViewGroup) view4.getParent();
		if (p != null) {
			// This empties the old parent completely so the same view4 can be attached again when
			// the fragment's view is recreated.
			p.removeAllViewsInLayout();
		}
		return view4;
	}

	class DoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.collection_list_back:
				// fragment3 and fragment5 both send the pager to index 3, which is this page; 2
				// and 4 are the pages on either side of it.
				index_viewpager.setCurrentItem(2);
				break;
			case R.id.collection_list_add:
				index_viewpager.setCurrentItem(4);
				break;
			case R.id.collection_list_header_create:
				startActivity(new Intent(getActivity(), CreateCollection.class));
				break;
			}
		}
	}
}
