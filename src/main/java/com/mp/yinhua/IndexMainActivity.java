/*
 * Builds a five-page swipe screen: it inflates the index layout and creates one instance of each
 * of five fragment classes. It puts them in a list whose order fixes their page positions, and
 * hands a pager adapter to the ViewPager that serves pages straight from that list.
 */
package com.mp.yinhua;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.mp.yinhua.fragment.fragment1;
import com.mp.yinhua.fragment.fragment2;
import com.mp.yinhua.fragment.fragment3;
import com.mp.yinhua.fragment.fragment4;
import com.mp.yinhua.fragment.fragment5;

import java.util.ArrayList;

public class IndexMainActivity extends FragmentActivity {

	/**
	 * Static, so each onCreate overwrites it with the image view of the most recently created
	 * instance.
	 */
	public static ImageView index_image;
	private fragment1 mfragment1;
	private fragment2 mfragment2;
	private fragment3 mfragment3;
	private fragment4 mfragment4;
	private fragment5 mfragment5;

	private ViewPager index_viewpager;
	private ArrayList<Fragment> fragmentList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		index_image = (ImageView) findViewById(R.id.index_image);
		index_viewpager = (ViewPager) findViewById(R.id.index_viewpager);

		mfragment1 = new fragment1();
		mfragment2= new fragment2();
		mfragment3=new fragment3();
		mfragment4=new fragment4();
		mfragment5=new fragment5();
		
		
		// The order of the adds fixes the page positions, with fragment1 at 0 through fragment5 at
		// 4. The list must be filled before setAdapter, because the adapter reads it directly.
		fragmentList = new ArrayList<Fragment>();
		fragmentList.add(mfragment1);
		fragmentList.add(mfragment2);
		fragmentList.add(mfragment3);
		fragmentList.add(mfragment4);
		fragmentList.add(mfragment5);

		index_viewpager.setAdapter(new MyViewPagerAdapter(
				getSupportFragmentManager()));
	}

	/**
	 * Inner, not static, so it reads the enclosing activity's fragmentList on every call.
	 */
	public class MyViewPagerAdapter extends FragmentPagerAdapter {
		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) { // 根据position获取对应的Fragment
			// arg0 ranges from 0 to getCount() - 1, which is 0 to 4 here. It returns the same
			// pre-built instance each time.
			return fragmentList.get(arg0);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

	}

}
